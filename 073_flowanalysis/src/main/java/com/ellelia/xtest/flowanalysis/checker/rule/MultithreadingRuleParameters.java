/*
 * Sets up resource-tracking parameters for multithreading checks. Each ModelMethodsCustomization
 * ties one model aspect to a function that builds a preference key from an API index. The aspects
 * covered are acquire, thread creation, release, sleep, lock destruction, double lock and
 * condition wait. The constructor also passes two flags and an identifier string to
 * ResourceLeaksParameters. Memory resources are excluded by the override at the end.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.flowanalysis.checker.preferences.UFlowAnalysisPreferences;
import com.ellelia.xtest.language.api.models.ModelAspectId;

public class MultithreadingRuleParameters extends ResourceLeaksParameters {

    public MultithreadingRuleParameters() {
        super(false, true,
            new ModelMethodsCustomization[] {
            new ModelMethodsCustomization( ModelAspectId.OPEN_RESOURCE_MODEL ) {
                @Override
                protected String getPreferencesKey( int apiIndex ) {
                    return UFlowAnalysisPreferences.getAquireMethodsPreferenceKey( apiIndex );
                }
            }, 
            new ModelMethodsCustomization( ModelAspectId.HANDLER ) {
                @Override
                protected String getPreferencesKey( int apiIndex ) {
                    return UFlowAnalysisPreferences.getThreadCreatingFunctionsPreferenceKey( apiIndex );
                }
            }, 
            new ModelMethodsCustomization( ModelAspectId.CLOSE_RESOURCE_MODEL ) {
                @Override
                protected String getPreferencesKey( int apiIndex ) {
                    return UFlowAnalysisPreferences.getReleaseMethodsPreferenceKey( apiIndex );
                }
            },
            
            new ModelMethodsCustomization( ModelAspectId.FORBIDDEN_METHOD_MODEL ) {
                @Override
                protected String getPreferencesKey( int apiIndex ) {
                    return UFlowAnalysisPreferences.getSleepMethodsPreferenceKey( apiIndex );
                }
            },
            new ModelMethodsCustomization( ModelAspectId.DESTROY_LOCK_MODEL ) {
                @Override
                protected String getPreferencesKey( int apiIndex ) {
                    return UFlowAnalysisPreferences.getDestroyLockMethodsPreferenceKey( apiIndex );
                }
            },
            
            new ModelMethodsCustomization( ModelAspectId.DOUBLE_LOCK ) {
                @Override
                protected String getPreferencesKey( int apiIndex ) {
                    return UFlowAnalysisPreferences.getAquireMethodsPreferenceKey( apiIndex );
                }
            },
            
            new ModelMethodsCustomization( ModelAspectId.WAIT_COND_LOCK_MODEL ) {
                @Override
                protected String getPreferencesKey( int apiIndex ) {
                    return UFlowAnalysisPreferences.getConditionVariableWaitMethodsPreferenceKey( apiIndex );
                }
            }
            }

                ,"com.ellelia.xtest.checker.flowanalysis.multithreading.apis" //$NON-NLS-1$
        );
    }

    /**
     * Always false, so memory resources are left out of multithreading processing.
     */
    @Override
    public boolean shouldProcessMemoryResource() {
        return false;
    }
}
