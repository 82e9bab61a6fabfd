package com.ellelia.xtest.scontrol.internal.ccvs.ext;

import static org.junit.Assert.assertEquals;

import com.ellelia.xtest.scontrol.internal.ccvs.CVSRepositoryCredentials;
import com.ellelia.xtest.scontrol.internal.ccvs.CVSRepositoryProperties;

import org.junit.Test;

/**
 * Placeholders of the external shell parameters are expanded from the credentials.
 */
public class CVSExtShellConnectionTest {

  @Test
  public void customCredentialsFillEachPlaceholderWithItsOwnValue() {
    CVSExtCredentials ext = new CVSExtCredentials( "extuser", "secret", "id_key", "phrase", true );
    CVSRepositoryCredentials creds = new CVSRepositoryCredentials( "cvsuser", "cvspass", false, ext );
    CVSRepositoryProperties props = new CVSRepositoryProperties( ":ext:cvsuser@host1:/repo" );
    assertEquals( "ssh -l extuser -i id_key -p secret host1",
      CVSExtShellConnection.getExpandCommandLineParams( "ssh -l {extuser} -i {keyfile} -p {extpassword} {host}", props,
        creds ) );
  }
}
