/*
 * StarTeam credentials that only pass the user name and password to DefaultCredentials.
 */
package com.ellelia.xtest.scontrol.internal.starteam;

import com.ellelia.xtest.scontrol.DefaultCredentials;

public class STRepositoryCredentials extends DefaultCredentials {

   public STRepositoryCredentials( String sUser, String sPassword ) {
      super( sUser, sPassword );
   }

}
