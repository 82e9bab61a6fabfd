package com.ellelia.xtest.common.vm;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VMUtilTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  /** More stderr than a pipe holds, written before stdout, does not hang the call. */
  @Test( timeout = 20000 )
  public void muchStderrBeforeStdoutIsReportedAsAFailure() throws Exception {
    File script = _tmp.newFile( "noisy.sh" );
    Files.write( script.toPath(),
      "yes warning | head -c 100000 >&2\necho done\n".getBytes( StandardCharsets.US_ASCII ) );
    try {
      VMUtil.exec( "sh " + script.getAbsolutePath(), false );
      fail();
    } catch( Exception e ) {
      assertTrue( e.getMessage().contains( "failed to execute!\nResult returned:\nwarning\n" ) );
    }
  }
}
