/*
 * Supplies the scontrol_branch dynamic variable. A local setting named scontrol.branch takes
 * precedence. Otherwise the value is built from the branches stored in the context under
 * BRANCHES_IN_SCOPE_CONTEXT_DATA. Both paths log the chosen value at debug level, and a null
 * context yields null.
 */
package com.ellelia.xtest.common.variables;

import com.ellelia.xtest.common.api.variables.IDynamicVariableProvider;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * ScontrolBranchVariableProvider.
 */
public class ScontrolBranchVariableProvider extends AbstractDynamicVariableProvider
                implements IDynamicVariableProvider {

        public ScontrolBranchVariableProvider() {
                super( IVariablesConstants.SCONTROL_BRANCH_VARIABLE,
                                Messages.SCONTROL_BRANCH_VARIABLE_DESC,
                                null,
                                new CodeBranchVariableResolver() );

        }

        //
        // Nested classes
        //

        private static final class CodeBranchVariableResolver
                        extends AbstractDynamicVariableResolver {

                @Override
                public String resolveValue(
                        String sVariableName,
                        String sArgument,
                        IParasoftServiceContext context ) {
                        if( context == null ) {
                                return null;
                        }
                        // Any non-null setting, even an empty one, is returned before the context
                        // data is consulted.
                        String sCodeBranch = getResolvedLocalSettingsValue( context, sVariableName,
                                        sArgument, "scontrol.branch" );
                        if( sCodeBranch != null ) {
                                // Both paths log the same message, so the log does not show
                                // whether the value came from the setting or from the branch data.
                                Logger.getLogger().debug(
                                                "Source Control Branch from context: " + sCodeBranch );
                                return sCodeBranch;
                        }
                        // valuesToString turns the branches recorded under this key into one
                        // string. Its result is logged and returned unchanged.
                        String sCBranch = VariablesResolverUtil.valuesToString( context,
                                        IVariablesConstants.BRANCHES_IN_SCOPE_CONTEXT_DATA );
                        Logger.getLogger().debug(
                                        "Source Control Branch from context: " + sCBranch );
                        return sCBranch;
                }
        }
}
