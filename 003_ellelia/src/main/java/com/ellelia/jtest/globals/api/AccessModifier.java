package com.ellelia.jtest.globals.api;

import com.ellelia.jtest.parser.api.utils.XModifierUtil;

import java.util.Optional;

/**
 * Represents all possible access modifiers in Java language: private, package-private, protected, public.
 */
public enum AccessModifier {
    /**
     * value orders the modifiers from most open (4) to least (1); isLessAccessible relies on this.
     */
    PUBLIC( 4, "\"public\"" ),
    PROTECTED( 3, "\"protected\"" ),
    PACKAGE_PRIVATE( 2, "\"package-private\"" ),
    PRIVATE( 1, "\"private\"" );
    
    public final int                          value;
    
    /**
     * Quoted name of the access modifier.
     */
    public final String                       accessStringValue;
    
    AccessModifier(int value, String accessStringValue) {
        this.value = value;
        this.accessStringValue = accessStringValue;
    }
    
    /**
     * @param parserModifier modifier attribute returned by IXMethodDeclaration.getModifiers()
     * @return AccessModifier or empty Optional if @param parserModifier can't be mapped to AccessModifier.
     */
    static public Optional<AccessModifier> create( int parserModifier ) {
        // Checked from most to least open, so the first matching test sets the result.
        if( XModifierUtil.isPublic( parserModifier ) ) {
            return Optional.of( AccessModifier.PUBLIC );
        } else if( XModifierUtil.isProtected( parserModifier ) ) {
            return Optional.of( AccessModifier.PROTECTED );
        } else if( XModifierUtil.isPackagePrivate( parserModifier ) ) {
            return Optional.of( AccessModifier.PACKAGE_PRIVATE );
        } else if( XModifierUtil.isPrivate( parserModifier ) ) {
            return Optional.of( AccessModifier.PRIVATE );
        }
        // Empty when none of the four tests matches parserModifier.
        return Optional.empty();
    }
    
    public boolean isPrivate() {
        return this == PRIVATE;
    }
    
    public boolean isPackagePrivate() {
        return this == PACKAGE_PRIVATE;
    }
    
    public boolean isProtected() {
        return this == PROTECTED;
    }
    
    public boolean isPublic() {
        return this == PUBLIC;
    }
    
    /**
     * True when this modifier is at most as open as maxAccessModifier, equal included; e.g.
     * PROTECTED (3) against PUBLIC (4) gives true.
     */
    public boolean isLessAccessible( AccessModifier maxAccessModifier ) {
        return maxAccessModifier.value >= this.value;
    }
}
