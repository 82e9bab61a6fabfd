package com.ellelia.xtest.cpp.util.scope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultProjectDataComputerTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  /** A module naming a file not yet generated sits in a directory that another module covers. */
  @Test
  public void filesBesideAMissingFileModuleMapToTheDirectoryModule() throws Exception {
    // The path is made canonical so that the configured paths and the looked-up files are spelled
    // the same way.
    File dir = _tmp.newFolder( "src" ).getCanonicalFile();
    Properties config = new Properties();
    config.setProperty( "cpptest.scope.module.app", dir.getPath() );
    // gen.c is never created, and the module key itself contains a slash.
    config.setProperty( "cpptest.scope.module.gen/gen.c", new File( dir, "gen.c" ).getPath() );
    DefaultProjectDataComputer computer = new DefaultProjectDataComputer( config );

    FileProjectInfo gen = computer.getFileProjectInfo( new File( dir, "gen.c" ) );
    FileProjectInfo main = computer.getFileProjectInfo( new File( dir, "main.c" ) );

    assertEquals( "gen", gen.getProjectInfo().getProjectName() );
    // main.c lies in the same directory as gen.c, yet it must still map to the directory module
    // "app".
    assertNotNull( main );
    assertEquals( "app", main.getProjectInfo().getProjectName() );
    assertEquals( "main.c", main.getProjectRelativeFilePath() );
  }
}
