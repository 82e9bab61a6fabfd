package com.ellelia.xtest.testimpact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ellelia.xtest.testimpact.dto.IModifiedDTO;
import com.ellelia.xtest.testimpact.dto.IProcessedDTO;
import com.ellelia.xtest.testimpact.reports.resource.Resource;
import com.ellelia.xtest.testimpact.utils.FileHash;

public class TIAServiceTest {

  private static final String CALC_TEST = "demo#CalcTest#com.acme.CalcTest#testAdd";
  private static final String UTIL_TEST = "demo#UtilTest#com.acme.UtilTest#testTrim";

  @Rule
  public TemporaryFolder _folder = new TemporaryFolder();

  /**
   * The job: sources checked out elsewhere than where the reference run recorded them; Calc.java
   * changed since then, Util.java did not. Only the test that covered Calc.java is affected.
   */
  @Test
  public void listsTestsAffectedByModifiedSources() throws Exception {
    File root = _folder.newFolder( "demo" );
    File calc = write( root, "src/com/acme/Calc.java", "class Calc { int add(int a, int b) { return a - b; } }" );
    File util = write( root, "src/com/acme/Util.java", "class Util { }" );
    File calcTest = write( root, "test/com/acme/CalcTest.java", "class CalcTest { }" );
    File utilTest = write( root, "test/com/acme/UtilTest.java", "class UtilTest { }" );
    // The recorded root differs from the temporary checkout, so files must be matched by the path
    // below demo/.
    String remote = "file:/agent/work/demo/";

    // Calc is recorded with hash 12345, which differs from its content, so it counts as modified;
    // Util carries its current hash. Each source is covered by exactly one test.
    File coverage = write( _folder.getRoot(), "coverage.xml",
      "<Coverage ver=\"3\"><Locations>"
        + "<Loc locRef=\"1\" uri=\"" + remote + "src/com/acme/Calc.java\" hash=\"12345\"/>"
        + "<Loc locRef=\"2\" uri=\"" + remote + "src/com/acme/Util.java\" hash=\"" + FileHash.hashFile( util ) + "\"/>"
        + "</Locations><CoverageData>"
        + "<CvgData locRef=\"1\"><Dynamic><DynCvg><CtxCvg test=\"" + CALC_TEST + "\"/></DynCvg></Dynamic></CvgData>"
        + "<CvgData locRef=\"2\"><Dynamic><DynCvg><CtxCvg test=\"" + UTIL_TEST + "\"/></DynCvg></Dynamic></CvgData>"
        + "</CoverageData></Coverage>" );
    // Both test files carry their current hashes, so no test source counts as modified, and
    // UTIL_TEST failing must not make it affected.
    File report = write( _folder.getRoot(), "report.xml",
      "<ResultsSession><Locations>"
        + "<Loc locRef=\"10\" uri=\"" + remote + "test/com/acme/CalcTest.java\" hash=\"" + FileHash.hashFile( calcTest ) + "\"/>"
        + "<Loc locRef=\"11\" uri=\"" + remote + "test/com/acme/UtilTest.java\" hash=\"" + FileHash.hashFile( utilTest ) + "\"/>"
        + "</Locations><Exec><ExecutedTestsDetails><Project id=\"demo\">"
        + "<TestSuite id=\"suite\" name=\"All\" locRef=\"12\">"
        + "<Test id=\"" + CALC_TEST + "\" name=\"testAdd\" locRef=\"10\" fail=\"0\" err=\"0\"/>"
        + "<Test id=\"" + UTIL_TEST + "\" name=\"testTrim\" locRef=\"11\" fail=\"1\" err=\"0\"/>"
        + "</TestSuite></Project></ExecutedTestsDetails></Exec></ResultsSession>" );

    IProcessedDTO result = new TIAService().runTiaAnalysis( root.getPath(), coverage.getPath(), report.getPath() );

    IModifiedDTO modified = result.getModifiedDTO();
    // Expected URIs are the local files' File.toURI form, not the recorded agent URIs.
    assertEquals( Collections.singletonList( calc.toURI().toString() ), uris( modified.getModifiedResources() ) );
    assertEquals( Collections.singleton( CALC_TEST ), modified.getModifiedRelatedTests() );
    // The affected test resource is the file behind CALC_TEST's locRef 10.
    assertEquals( Collections.singletonList( calcTest.toURI().toString() ), uris( modified.getAffectedTestResources() ) );
    assertTrue( modified.getModifiedTestResources().isEmpty() );
    // Both report tests are listed, whatever their pass or fail state.
    assertEquals( 2, result.getReportDTO().getExistingReportTests().size() );
    assertEquals( "demo", result.getReportDTO().getExistingReportSuites().get( 0 ).getProject() );
  }

  /**
   * The job run twice in one process, on two checkouts: the second run maps the resources to its
   * own sources, not to those of the first run.
   */
  @Test
  public void laterRunMapsResourcesToItsOwnSources() throws Exception {
    // Both roots end in demo, so the recorded path fits either; the second run must map to
    // newRoot.
    File oldRoot = _folder.newFolder( "old", "demo" );
    File newRoot = _folder.newFolder( "new", "demo" );
    write( oldRoot, "src/com/acme/Calc.java", "class Calc { }" );
    File calc = write( newRoot, "src/com/acme/Calc.java", "class Calc { int x; }" );
    File coverage = write( _folder.getRoot(), "coverage.xml", "<Coverage ver=\"3\"><Locations>"
      + "<Loc locRef=\"1\" uri=\"file:/agent/work/demo/src/com/acme/Calc.java\" hash=\"12345\"/>"
      + "</Locations><CoverageData/></Coverage>" );
    File report = write( _folder.getRoot(), "report.xml", "<ResultsSession/>" );

    new TIAService().runTiaAnalysis( oldRoot.getPath(), coverage.getPath(), report.getPath() );
    IModifiedDTO modified =
      new TIAService().runTiaAnalysis( newRoot.getPath(), coverage.getPath(), report.getPath() ).getModifiedDTO();

    assertEquals( Collections.singletonList( calc.toURI().toString() ), uris( modified.getModifiedResources() ) );
  }

  /**
   * Scope artifacts given relative to the working directory, climbing to its parents: the modified
   * source is reported under its plain path, as the same file given absolute would be.
   */
  @Test
  public void relativeScopeArtifactsGivePlainPaths() throws Exception {
    File root = _folder.newFolder( "demo" );
    File calc = write( root, "src/com/acme/Calc.java", "class Calc { int x; }" );
    File util = write( root, "src/com/acme/Util.java", "class Util { }" );
    String remote = "file:/agent/work/demo/src/com/acme/";
    File coverage = write( _folder.getRoot(), "coverage.xml", "<Coverage ver=\"3\"><Locations>"
      + "<Loc locRef=\"1\" uri=\"" + remote + "Calc.java\" hash=\"12345\"/>"
      + "<Loc locRef=\"2\" uri=\"" + remote + "Util.java\" hash=\"" + FileHash.hashFile( util ) + "\"/>"
      + "</Locations><CoverageData/></Coverage>" );
    File report = write( _folder.getRoot(), "report.xml", "<ResultsSession/>" );
    // Relative paths depend on the JVM working directory and climb out of it with "..". Relativize
    // throws if it and the temporary folder have different roots.
    Path cwd = Paths.get( "" ).toAbsolutePath();
    List<String> scope = Arrays.asList( cwd.relativize( calc.toPath() ).toString(), cwd.relativize( util.toPath() ).toString() );

    IModifiedDTO modified =
      new TIAService().runTiaAnalysis( root.getPath(), scope, coverage.getPath(), report.getPath() ).getModifiedDTO();

    // The source is expected under its absolute file URI, the same as for an absolute scope entry.
    assertEquals( Collections.singletonList( calc.toURI().toString() ), uris( modified.getModifiedResources() ) );
  }

  @Test( expected = IllegalStateException.class )
  public void missingSourcesRootIsRefused() throws Exception {
    // Here coverage.xml and report.xml name no files; the test expects IllegalStateException for
    // the missing root.
    new TIAService().runTiaAnalysis( new File( _folder.getRoot(), "missing" ).getPath(), "coverage.xml", "report.xml" );
  }

  private static java.util.List<String> uris( java.util.List<Resource> resources ) {
    return resources.stream().map( Resource::getUri ).collect( Collectors.toList() );
  }

  /**
   * Creates missing parent folders and replaces any existing file.
   */
  private static File write( File dir, String path, String text ) throws Exception {
    File file = new File( dir, path );
    file.getParentFile().mkdirs();
    Files.write( file.toPath(), text.getBytes( StandardCharsets.UTF_8 ) );
    return file;
  }
}
