/*
 * Answers the single dynamic variable jtest.workspace.dir with a directory path supplied through
 * setWorkspaceDir. The path sits in a static field, so a value set through any instance is seen by
 * every instance and by every resolver that getResolver returns; until it is set, resolution
 * yields null.
 */
package com.ellelia.jtest.common.variables;

import com.ellelia.xtest.common.api.variables.IDynamicVariableProvider;
import com.ellelia.xtest.common.api.variables.IDynamicVariableResolver;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class WorkspaceVariableProvider implements IDynamicVariableProvider {
    public static final String COMPONENT_NAME = "com.ellelia.jtest.common.variables.WorkspaceVariableProvider";

    private static String _sWorkspaceDir = null;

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
        return "${jtest.workspace.dir}/.jtest <- path where all temporary data are stored.";
    }

    /* (non-Javadoc)
     * @see com.ellelia.xtest.common.api.variables.IDynamicVariableProvider#getResolver()
     */
    @Override
    public IDynamicVariableResolver getResolver() {
        // Each call builds a new anonymous resolver, but each one reads the static field when it
        // resolves, so a later setWorkspaceDir is still seen by resolvers created earlier. Other
        // names resolve to null, and sArgument and context are not used.
        return new IDynamicVariableResolver() {
            @Override
            public String resolveValue( String sVariableName, String sArgument, IParasoftServiceContext context ) {
                if ( "jtest.workspace.dir".equals( sVariableName ) ) {
                    return _sWorkspaceDir;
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
        return "jtest.workspace.dir";
    }

    /**
     * Set path to workspace directory.
     * 
     * @param sWorkspaceDir
     */
    public void setWorkspaceDir( String sWorkspaceDir ) {
        _sWorkspaceDir = sWorkspaceDir;
    }
}
