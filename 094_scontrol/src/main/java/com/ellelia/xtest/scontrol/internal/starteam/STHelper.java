/*
 * Gives fixed StarTeam answers: any revision's branch is HEAD, edits need no checkout, and the
 * annotate calculator is used.
 */
package com.ellelia.xtest.scontrol.internal.starteam;

import com.ellelia.xtest.scontrol.AbstractSourceControlHelper;

public class STHelper extends AbstractSourceControlHelper {

   @Override
   public String getBranchName( final String sRevision ) {
      return "HEAD";
   }


   @Override
   public boolean needsCheckoutBeforeEdit() {
      return false;
   }


   @Override
   public boolean isUsingAnnotateCalculator() {
      return true;
   }
}
