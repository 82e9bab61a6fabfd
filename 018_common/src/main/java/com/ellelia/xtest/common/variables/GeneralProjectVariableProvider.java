/*
 * Registers general_project as a dynamic variable that uses the DTP project resolver and
 * description, so both variable names resolve through the same logic.
 */
package com.ellelia.xtest.common.variables;

import com.ellelia.xtest.common.api.variables.IDynamicVariableProvider;

/**
 * GeneralProjectVariableProvider.
 */
public class GeneralProjectVariableProvider extends AbstractDynamicVariableProvider
                implements IDynamicVariableProvider {

        public GeneralProjectVariableProvider() {
                super( IVariablesConstants.GENERAL_PROJECT_VARIABLE,
                                Messages.DTP_PROJECT_VARIABLE_DESC,
                                null,
                                new DtpProjectVariableProvider.DtpProjectVariableResolver() );
        }

}
