package com.ellelia.xtest.common.io;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipFileReaderWriterTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  /** An archive with explicit directory entries, as most zip tools write them, extracts its files. */
  @Test
  public void extractsArchiveWithDirectoryEntries() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try( ZipOutputStream zos = new ZipOutputStream( bytes ) ) {
      // The data-less "dir/" entry comes before its file. Extraction must create the folder, not
      // write a file named dir.
      zos.putNextEntry( new ZipEntry( "dir/" ) );
      zos.closeEntry();
      zos.putNextEntry( new ZipEntry( "dir/a.txt" ) );
      zos.write( "alpha".getBytes( StandardCharsets.UTF_8 ) );
      zos.closeEntry();
    }
    File root = _tmp.newFolder( "out" );
    // Extracts straight from the in-memory bytes into root.
    new ZipFileReaderWriter().extract( new ByteArrayInputStream( bytes.toByteArray() ), null,
                                       root.getPath(), false );
    // Entry names use '/', while the extracted path uses the platform separator.
    File extracted = new File( root, "dir" + File.separator + "a.txt" );
    assertEquals( "alpha", new String( Files.readAllBytes( extracted.toPath() ), StandardCharsets.UTF_8 ) );
  }
}
