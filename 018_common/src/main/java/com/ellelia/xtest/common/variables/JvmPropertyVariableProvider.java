/*
 * Exposes JVM system properties through the jvm_prop dynamic variable. The argument names the
 * property, while the variable name and context play no part.
 */
package com.ellelia.xtest.common.variables;

import com.ellelia.xtest.common.api.variables.IDynamicVariableProvider;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * JvmPropertyVariableProvider.
 */
public class JvmPropertyVariableProvider extends AbstractDynamicVariableProvider
                implements IDynamicVariableProvider {
        public JvmPropertyVariableProvider() {
                super( IVariablesConstants.JVM_PROPERTY_VARIABLE,
                                Messages.JVM_PROPERTY_VARIABLE_DESC,
                                null,
                                new JvmPropertyVariableResolver() );
        }

        //
        // Nested classes
        //

        private static final class JvmPropertyVariableResolver
                        extends AbstractDynamicVariableResolver {

                @Override
                public String resolveValue( String sVariableName, String sArgument,
                                IParasoftServiceContext context ) {
                        // Guards System.getProperty, which throws on a null or empty key. A
                        // missing or empty argument therefore resolves to null instead of raising
                        // an exception.
                        if( UString.isEmpty( sArgument ) ) {
                                return null;
                        }
                        // A property that is not set also yields null.
                        return System.getProperty( sArgument );
                }
        }
}
