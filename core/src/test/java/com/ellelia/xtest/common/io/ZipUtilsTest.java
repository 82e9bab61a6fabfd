package com.ellelia.xtest.common.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilsTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  @Test( expected = IOException.class )
  public void anEntryThatCannotBeWrittenIsReportedToTheCaller() throws Exception {
    File zipFile = _tmp.newFile( "a.zip" );
    try( ZipOutputStream out = new ZipOutputStream( new FileOutputStream( zipFile ) ) ) {
      out.putNextEntry( new ZipEntry( "sub/a.txt" ) );
      out.write( "text".getBytes( StandardCharsets.UTF_8 ) );
    }
    File dest = _tmp.newFolder( "out" );
    try( ZipFile zip = new ZipFile( zipFile ) ) {
      // the folder "sub" was not made, so the file cannot be opened
      ZipUtils.saveFile( dest.getPath(), zip, zip.getEntry( "sub/a.txt" ), "sub/a.txt" );
    }
  }
}
