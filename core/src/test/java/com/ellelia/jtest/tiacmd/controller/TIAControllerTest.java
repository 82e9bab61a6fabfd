package com.ellelia.jtest.tiacmd.controller;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ellelia.jtest.tiacmd.utils.FileHash;

public class TIAControllerTest {

  @Rule
  public TemporaryFolder _folder = new TemporaryFolder();

  /**
   * The job run for two modules in one build: the second module's changed source is found, though
   * the first module holds an unchanged file of the same recorded path.
   */
  @Test
  public void laterRunChecksItsOwnSources() throws Exception {
    // Both roots hold "demo/src/Calc.java", the path the coverage records under "/agent/demo". The
    // recorded hash is that of the unchanged file in "a".
    File oldCalc = write( _folder.newFolder( "a", "demo" ), "src/Calc.java", "class Calc { }" );
    File newRoot = _folder.newFolder( "b", "demo" );
    write( newRoot, "src/Calc.java", "class Calc { int x; }" );
    File coverage = write( _folder.getRoot(), "coverage.xml", "<Coverage><Locations><Loc locRef=\"1\""
      + " uri=\"file:/agent/demo/src/Calc.java\" hash=\"" + FileHash.hashFile( oldCalc ) + "\"/></Locations></Coverage>" );
    File report = write( _folder.getRoot(), "report.xml", "<ResultsSession/>" );

    // The first run's result is not checked. It only must leave nothing behind that makes the
    // second run compare the files of "a".
    new TIAController( oldCalc.getParentFile().getParent(), coverage.getPath(), report.getPath() ).runAnalysis();

    // Exactly one resource is modified: the Calc of "b", whose text differs from the recorded
    // hash.
    assertEquals( 1, new TIAController( newRoot.getPath(), coverage.getPath(), report.getPath() ).runAnalysis()
      .getModifiedDTO().getModifiedResources().size() );
  }

  private static File write( File dir, String path, String text ) throws Exception {
    File file = new File( dir, path );
    // The result of mkdirs is not checked; Files.write fails if the folder is still missing.
    file.getParentFile().mkdirs();
    Files.write( file.toPath(), text.getBytes( StandardCharsets.UTF_8 ) );
    return file;
  }
}
