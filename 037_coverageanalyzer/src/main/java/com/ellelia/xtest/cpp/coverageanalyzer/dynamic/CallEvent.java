/*
 * A distinct event type holding only the inherited ids; its debug override just delegates, so its
 * dumps match FunctionMemberEvent.
 */
package com.ellelia.xtest.cpp.coverageanalyzer.dynamic;

import java.util.Properties;

public class CallEvent extends FunctionMemberEvent {

   public CallEvent(int ID, int pid, int staticDataFileId,int functionCallID, int functionDefID) {
      super(ID, pid, staticDataFileId, functionCallID, functionDefID);
   }

   @Override
   protected void debugGetFields(Properties props) {
      super.debugGetFields(props);
   }
}
