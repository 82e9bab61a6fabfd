package com.ellelia.xtest.common.variables;

/**
 * StaticVariable.
 */
public class StaticVariable extends AbstractVariable implements IStaticVariable {

        /**
         * Construct static varibale with a name and value.
         * 
         * @param sName name of varibale
         * @param sValue value of variable
         * @param bIgnoreCase ignore case
         */
        public StaticVariable( String sName, String sValue, boolean bIgnoreCase ) {
                // A static variable has no description and no resolver, and its value is fixed
                // when it is built.
                super( sName, null, null, bIgnoreCase );
                _sValue = sValue;
        }

        /**
         * Construct static varibale with a name and value
         * 
         * @param sName varibale name
         * @param sValue varibale value
         */
        public StaticVariable( String sName, String sValue ) {
                // This constructor makes the name case-sensitive.
                this( sName, sValue, false );
        }

        @Override
        public String getValue() {
                return _sValue;
        }

        //
        // Private area
        //

        private String _sValue = null;
}
