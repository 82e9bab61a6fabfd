package com.ellelia.xtest.common.variables;

import com.ellelia.xtest.common.api.variables.IVariable;

/**
 * Static variable. Value is not recognized under runtime.
 */
public interface IStaticVariable extends IVariable {

        /**
         * Returns value of static variable
         * 
         * @return the value
         */
        public String getValue();
}
