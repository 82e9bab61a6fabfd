package com.ellelia.xtest.flowanalysis.analyser.symbolic.strings;

import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;

/**
 * Support for string operations
 */
public interface IStringOperations {

   /**
    * Converts an integer constant to a string constant.
    */
   @SuppressWarnings("javadoc")
   public StringConstant convertToString(IntegerConstant constant);

   /**
    * Converts a string constant to an integer constant.
    */
   @SuppressWarnings("javadoc")
   public IntegerConstant convertToInteger(StringConstant constant);

}
