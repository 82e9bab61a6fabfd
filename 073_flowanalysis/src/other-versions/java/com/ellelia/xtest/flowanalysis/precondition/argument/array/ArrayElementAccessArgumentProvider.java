/*
 * Chooses which array-access representation to build from the global method-call-description
 * format flag. With the flag on, the call number is the trace's current stack size and the new
 * argument is registered in that trace. With it off, the call-number-free
 * ArrayElementAccessArgumentOld is returned and dataPack is never read.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.array;

import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.precondition.ConditionCreatorDataPack;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.xtest.flowanalysis.precondition.json.trace.Trace;
import com.ellelia.xtest.language.api.IModelGeneralType;

public class ArrayElementAccessArgumentProvider {

  public static final Argument createArrayElementAccessArgument(VariableDescriptionArgument arrayArgument, Argument indexArgument, IModelGeneralType type, ConditionCreatorDataPack dataPack) {
    if (FAGlobalProperties.INSTANCE.shouldUtaUseMethodCallDescOutputFormat()) {
      Trace trace = dataPack.getTrace();
      int callNumber = trace.getTraceStackSize();
      ArrayElementAccessArgumentNew argument = new ArrayElementAccessArgumentNew(arrayArgument, indexArgument, type, callNumber);
      // Registration happens before the return, so the trace holds the same instance the caller
      // receives.
      trace.putArrayElementAccessArgument(argument);
      return argument;
    } else {
      return new ArrayElementAccessArgumentOld(arrayArgument, indexArgument, type);
    }
  }

}
