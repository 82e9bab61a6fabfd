/*
 * Provides three static variables, host_name, os and arch, computed once when the provider builds
 * its list. Each is given a non-null value, so they always resolve to a string.
 */
package com.ellelia.xtest.common.variables;

import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.common.api.variables.IVariable;

import java.util.ArrayList;
import java.util.List;

/**
 * StaticVariablesResolver.
 */
public class StaticVariablesResolver extends VariablesResolver {

        public StaticVariablesResolver() {
                super( new StaticVariablesProvider() );
        }

        //
        // Private area
        //

        private static final class StaticVariablesProvider extends AbstractVariablesProvider {
                public StaticVariablesProvider() {
                }

                @Override
                protected synchronized List<IVariable> createVariables() {
                        List<IVariable> variables = new ArrayList<IVariable>();

                        // getHostName receives "localhost" as the default value for host_name.
                        variables.add( new StaticVariable(
                                        IVariablesConstants.HOST_NAME_VARIABLE,
                                        SystemInfoUtil.getHostName( "localhost" ) ) ); //$NON-NLS-1$

                        String sOsName = USystem.getOSName();
                        String sArch = USystem.getOSArch();

                        // A null OS name or arch becomes "", whereas exec_env returns null when
                        // either is missing. The list order is always host_name, then os, then
                        // arch.
                        variables.add( new StaticVariable( IVariablesConstants.OS_VARIABLE,
                                        sOsName != null ? sOsName : "" ) ); //$NON-NLS-1$
                        variables.add( new StaticVariable( IVariablesConstants.ARCH_VARIABLE,
                                        sArch != null ? sArch : "" ) ); //$NON-NLS-1$

                        return variables;
                }
        }
}
