/*
 * Answers the single dynamic variable jtest.installdir with a directory path supplied through
 * setInstallDir. The path sits in a static field, so a value set through any instance is seen by
 * every instance and by every resolver that getResolver hands out; until it is set, resolution
 * yields null.
 */
package com.ellelia.jtest.common.variables;

import com.ellelia.xtest.common.api.variables.IDynamicVariableProvider;
import com.ellelia.xtest.common.api.variables.IDynamicVariableResolver;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class ConfigurationVariableProvider implements IDynamicVariableProvider {
    public static final String COMPONENT_NAME = "com.ellelia.jtest.common.variables.ConfigurationVariableProvider";

    private static String _sInstallDir = null;

    /* (non-Javadoc)
     * @see com.ellelia.xtest.common.api.variables.IDynamicVariableProvider#getDescription()
     */
    @Override
    public String getDescription() {
        return "Resolves variable used in defalt.properties -  Jtest configuration file";
    }

    /* (non-Javadoc)
     * @see com.ellelia.xtest.common.api.variables.IDynamicVariableProvider#getExampleUsage()
     */
    @Override
    public String getExampleUsage() {
        return "${jtest.jtesthome}/rules/user <-path to rule wizard rule files given rlative to Jtest instalation directory.";
    }

    /* (non-Javadoc)
     * @see com.ellelia.xtest.common.api.variables.IDynamicVariableProvider#getResolver()
     */
    @Override
    public IDynamicVariableResolver getResolver() {
        // Each call builds a new anonymous resolver, but each one reads the static field at
        // resolve time, so a later setInstallDir is still seen by resolvers created earlier. Any
        // name other than jtest.installdir resolves to null, and sArgument and context are
        // ignored.
        return new IDynamicVariableResolver() {
            @Override
            public String resolveValue( String sVariableName, String sArgument, IParasoftServiceContext context ) {
                if ( "jtest.installdir".equals( sVariableName ) ) {
                    return _sInstallDir;
                }
                return null;
            }
        };
    }

    /* (non-Javadoc)
     * @see com.ellelia.xtest.common.api.variables.IDynamicVariableProvider#getVariableName()
     */
    @Override
    public String getVariableName() {
        return "jtest.installdir";
    }

    /**
     * Set path to installation directory.
     * 
     * @param sInstallDir
     */
    public void setInstallDir( String sInstallDir ) {
        _sInstallDir = sInstallDir;
    }
}
