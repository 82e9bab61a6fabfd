/*
 * Names VM detection strategies, each paired with a tag. findStrategy trims the value and matches
 * it to a tag ignoring case, returning null for null or unknown input.
 */
package com.ellelia.xtest.common.vm;

/**
 * Vitual machine identifying strategies.
 */
public enum EVMStrategy {
    
    ALL_VM("true"), AZURE_VM("azure"), AWS_VM("aws"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    DOCKER_VM("docker"), KUBERNETES_VM("kubernetes"); //$NON-NLS-1$ //$NON-NLS-2$
    
    EVMStrategy( String sTag ) {
        _sTag = sTag;
    }
    
    public static EVMStrategy findStrategy( /* @Nullable */ String sValue ) {
        if( sValue == null ) {
            return null;
        }
        sValue = sValue.trim();
        for( EVMStrategy eStrategy : values() ) {
            if( eStrategy._sTag.equalsIgnoreCase( sValue ) ) {
                return eStrategy;
            }
        }
        return null;
    }
    
    private final String _sTag;

    /**
     * The system property name is this setting name with a fixed prefix.
     */
    public static final String STRATEGY_SETTING = "cloudvm"; //$NON-NLS-1$
    public static final String STRATEGY_SYSTEM_PROPERTY = "parasoft." + STRATEGY_SETTING; //$NON-NLS-1$
}
