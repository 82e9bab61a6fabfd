/*
 * Supplies the exec_env dynamic variable. A local setting named exec.env wins when present.
 * Otherwise the value is the OS name and architecture joined by an underscore, and a null context
 * yields null.
 */
package com.ellelia.xtest.common.variables;

import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.common.api.variables.IDynamicVariableProvider;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * ExecEnvVariableProvider.
 */
public class ExecEnvVariableProvider extends AbstractDynamicVariableProvider
                implements IDynamicVariableProvider {

        public ExecEnvVariableProvider() {
                super( IVariablesConstants.EXEC_ENV_VARIABLE,
                                Messages.EXEC_ENV_VARIABLE_DESC,
                                null,
                                new ExecEnvVariableResolver() );
        }

        //
        // Nested classes
        //

        private static final class ExecEnvVariableResolver extends AbstractDynamicVariableResolver {

                @Override
                public String resolveValue(
                        String sVariableName,
                        String sArgument,
                        IParasoftServiceContext context ) {
                        // Without a context, not even the OS-based fallback is computed, so the
                        // result is null.
                        if( context == null ) {
                                return null;
                        }
                        String sExecEnv = getResolvedLocalSettingsValue( context,
                                        sVariableName,
                                        sArgument,
                                        "exec.env" );
                        // Any non-null setting value is returned as is, including an empty string.
                        if( sExecEnv != null ) {
                                return sExecEnv;
                        }
                        String sOsName = USystem.getOSName();
                        String sArch = USystem.getOSArch();
                        if( sOsName != null && sArch != null ) {
                                // For example, OS name "linux" and arch "amd64" give
                                // "linux_amd64". If either part is null, the result stays null.
                                sExecEnv = sOsName + "_" + sArch;
                        }
                        return sExecEnv;
                }
        }
}
