package com.ellelia.xtest.flowanalysis.api.cfg;

import com.ellelia.xtest.flowanalysis.api.cfg.expr.Constant;

public interface ISwitchStatement extends IConditional {

    /**
     * Successor taken when no case matches the value.
     */
    IControlFlowElement getDefaultFlowElement();

    /**
     * All explicit cases of this switch.
     */
    SwitchCase[] getCases();

   /**
    * Returns one of the cases depending on the given value
    *
    * @param value a possible value for the switch expression
    * @return a switch case or null if no specific case is associated with the value
    */
    SwitchCase getCase(Constant value);
}
