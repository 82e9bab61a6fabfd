/*
 * Builds an array element access argument in one of two forms, chosen by the global setting for
 * the method-call description output format. When that format is on, the numbered form is built
 * with a call number taken from the current trace and is registered in that trace. Otherwise the
 * unnumbered form is built.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.array;

import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.xtest.flowanalysis.precondition.engine.ConditionCreatorDataPack;
import com.ellelia.xtest.flowanalysis.precondition.trace.Trace;
import com.ellelia.xtest.language.api.IModelGeneralType;

public class ArrayElementAccessArgumentProvider
{
  public static final Argument createArrayElementAccessArgument(VariableDescriptionArgument arrayArgument,
                                                                Argument indexArgument, IModelGeneralType type,
                                                                ConditionCreatorDataPack dataPack) {
    if (FAGlobalProperties.INSTANCE.shouldUtaUseMethodCallDescOutputFormat()) {
      Trace trace = dataPack.getTrace();
      // The call number is the trace stack size at creation time; for example, with three entries
      // on the stack, the argument gets call number 3.
      int callNumber = trace.getTraceStackSize();
      ArrayElementAccessArgumentNew argument = new ArrayElementAccessArgumentNew(arrayArgument,
                                                                                 indexArgument,
                                                                                 type, callNumber);
      trace.putArrayElementAccessArgument(argument);
      return argument;
    }
    // The unnumbered form carries no call number and is not registered in the trace.
    return new ArrayElementAccessArgumentOld(arrayArgument, indexArgument, type);
  }
}
