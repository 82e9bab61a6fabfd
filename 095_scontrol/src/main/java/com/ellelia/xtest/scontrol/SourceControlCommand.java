/*
 * Gives source control commands access to VCMCommand's process handling. Each member forwards
 * straight to the same member of VCMCommand without adding behaviour, and executeCommand and the
 * output getters are declared public. Concrete commands extend this abstract class.
 */
package com.ellelia.xtest.scontrol;

import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.VCMCommand;

import java.util.List;

public abstract class SourceControlCommand extends VCMCommand {

   @Override
   protected void setRunDirectory(String sRunDirectory) {
      super.setRunDirectory(sRunDirectory);
   }
   
   @Override
   public int executeCommand() throws SourceControlException {
      return super.executeCommand();
   }
   
   @Override
   public String getStdOut() {
      return super.getStdOut();
   }

   @Override
   public String getStdErr() {
      return super.getStdErr();
   }

   public static List<String> getLines(String sOutput) {
      return VCMCommand.getLines(sOutput);
   }
   
   public static String quote(String sPath) {
      return VCMCommand.quote(sPath);
   }

   public static void logCommand(String[] asMaskedCommand, Object commandId) {
      VCMCommand.logCommand(asMaskedCommand, commandId);
   }

}
