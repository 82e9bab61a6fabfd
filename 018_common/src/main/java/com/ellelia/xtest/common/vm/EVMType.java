package com.ellelia.xtest.common.vm;

/**
 * xtest virtual machine types.
 */
public enum EVMType {
    
    /**
     * Each constant carries a display name that toString returns, so log messages show "Docker
     * Swarm" instead of the constant name.
     */
    Azure( "Azure" ), //$NON-NLS-1$
    AWS( "AWS" ), //$NON-NLS-1$
    Docker("Docker"), //$NON-NLS-1$
    Docker_Engine( "Docker Engine" ), //$NON-NLS-1$
    Docker_Swarm( "Docker Swarm" ), //$NON-NLS-1$
    Kubernetes( "Kubernetes" ); //$NON-NLS-1$
    
    /* package */ EVMType( String displayName ) {
         this.displayName = displayName;
    }
    
    @Override
    public String toString() {
        return displayName;
    }
    
    public final String displayName;
}
