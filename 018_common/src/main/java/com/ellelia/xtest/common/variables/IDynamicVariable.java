package com.ellelia.xtest.common.variables;

import com.ellelia.xtest.common.api.variables.IVariable;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Dynamic variable
 */
public interface IDynamicVariable extends IVariable {

        /**
         * Gets value of this variable.
         * 
         * @param sVariableName the sVariableName
         * @param context the context
         * @return the value
         */
        public String getValue( String sVariableName, IParasoftServiceContext context );
}
