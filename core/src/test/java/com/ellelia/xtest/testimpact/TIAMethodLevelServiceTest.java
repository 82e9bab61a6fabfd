package com.ellelia.xtest.testimpact;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;

public class TIAMethodLevelServiceTest {

  @Rule
  public TemporaryFolder _folder = new TemporaryFolder();

  /**
   * The job: four sources changed since the baseline, whose report also holds a location without
   * a URI (its content puts it before some of the others in the matching order). That location is
   * skipped, and all four modified sources are still found.
   */
  @Test
  public void locationWithoutUriDoesNotHideModifiedSources() throws Exception {
    File root = _folder.newFolder( "demo" );
    // Loc 0 has no uri attribute; it must be skipped without ending the scan.
    StringBuilder locs = new StringBuilder( "<Loc locRef=\"0\" hash=\"9\"/>" );
    for( int i = 1; i <= 4; i++ ) {
      File src = new File( root, "src/C" + i + ".java" );
      src.getParentFile().mkdirs();
      Files.write( src.toPath(), ("class C" + i + " { }").getBytes( StandardCharsets.UTF_8 ) );
      // Recorded hashes 1 to 4 differ from the files' own, so all four count as modified. The URIs
      // lie under another machine's folder and must still map to root.
      locs.append( "<Loc locRef=\"" + i + "\" uri=\"file:/agent/demo/src/C" + i + ".java\" hash=\"" + i + "\"/>" );
    }
    File baseline = _folder.newFile( "coverage.xml" );
    Files.write( baseline.toPath(),
      ("<Coverage ver=\"2\"><Locations>" + locs + "</Locations></Coverage>").getBytes( StandardCharsets.UTF_8 ) );

    assertEquals( 4, new TIAMethodLevelService()
      .getModifiedFileLocations( baseline.toURI().toURL(), Collections.singleton( root.toPath() ),
                                 EmptyProgressMonitor.getInstance() )
      .getModifiedResourcesMapping().size() );
  }
}
