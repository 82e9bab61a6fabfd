/*
 * Exposes the setting dynamic variable, which reads whatever local setting the argument names. It
 * needs both a context and a non-empty argument, and otherwise resolves to null.
 */
package com.ellelia.xtest.common.variables;

import com.ellelia.xtest.common.api.variables.IDynamicVariableProvider;
import com.ellelia.xtest.common.api.variables.IDynamicVariableResolver;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Provide the settings variable provider.
 */
public class LocalSettingVariableProvider extends AbstractDynamicVariableProvider
                implements IDynamicVariableProvider {

        /**
         * Constructor.
         */
        public LocalSettingVariableProvider() {
                // The description is a literal string rather than an entry from Messages, so it is
                // not localized like the other providers' descriptions.
                super( IVariablesConstants.SETTING_VARIABLE,
                                "Setting variable provider",
                                null,
                                new LocalSettingVariableResolver() );
        }

        /**
         * Package-private rather than private, so other classes in this package can create this
         * resolver.
         */
        static final class LocalSettingVariableResolver extends AbstractDynamicVariableResolver
                        implements IDynamicVariableResolver {

                @Override
                public String resolveValue( String variableName, String sArgument,
                                IParasoftServiceContext context ) {
                        if( context == null ) {
                                return null;
                        }
                        if( UString.isEmpty( sArgument ) ) {
                                return null;
                        }
                        // The argument is passed twice, once as the argument and once as the
                        // setting key, so the key looked up is exactly what the argument contains.
                        return getResolvedLocalSettingsValue( context, variableName, sArgument,
                                        sArgument );
                }
        }
}
