/*
 * Supplies the project_module dynamic variable. A local setting named project.module takes
 * precedence. Otherwise the value is built from the projects stored in the context under
 * PROJECTS_IN_SCOPE_CONTEXT_DATA, and a null context yields null.
 */
package com.ellelia.xtest.common.variables;

import com.ellelia.xtest.common.api.variables.IDynamicVariableProvider;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * ProjectModuleVariableProvider.
 */
public class ProjectModuleVariableProvider extends AbstractDynamicVariableProvider
                implements IDynamicVariableProvider {
        public ProjectModuleVariableProvider() {
                super( IVariablesConstants.PROJECT_MODULE_VARIABLE,
                                Messages.PROJECT_MODULE_VARIABLE_DESC,
                                null,
                                new ModuleNameVariableResolver() );
        }

        //
        // Nested classes
        //

        private static final class ModuleNameVariableResolver
                        extends AbstractDynamicVariableResolver {

                @Override
                public String resolveValue(
                        String sVariableName,
                        String sArgument,
                        IParasoftServiceContext context ) {
                        // Both the setting lookup and the fallback need the context, so without
                        // one the result is null.
                        if( context == null ) {
                                return null;
                        }
                        String sModuleName = getResolvedLocalSettingsValue( context,
                                        sVariableName,
                                        sArgument,
                                        "project.module" );
                        // Any non-null setting, even an empty one, overrides the projects from the
                        // context.
                        if( sModuleName != null ) {
                                return sModuleName;
                        }
                        // valuesToString turns the projects recorded under this key into one
                        // string. Whatever it returns for absent data is the final result.
                        return VariablesResolverUtil.valuesToString( context,
                                        IVariablesConstants.PROJECTS_IN_SCOPE_CONTEXT_DATA );
                }
        }
}
