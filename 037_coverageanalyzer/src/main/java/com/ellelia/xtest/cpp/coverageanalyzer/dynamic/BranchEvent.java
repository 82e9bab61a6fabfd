/*
 * An event type with no state of its own; it reuses every field and the debug listing of
 * FunctionMemberEvent.
 */
package com.ellelia.xtest.cpp.coverageanalyzer.dynamic;

import java.util.Properties;

public class BranchEvent extends FunctionMemberEvent {

   public BranchEvent(int ID, int pid, int staticDataFileId, int functionCallID, int functionDefID) {
      super(ID, pid, staticDataFileId, functionCallID, functionDefID);
   }

   @Override
   protected void debugGetFields(Properties props) {
      super.debugGetFields(props);
   }
}
