package com.ellelia.xtest.scontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellelia.xtest.common.services.simulator.OSGiServicesProviderSimulator;
import com.ellelia.xtest.scontrol.api.IScmService;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.ExplainedSourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.IEditableSourceControl;
import com.ellelia.xtest.scontrol.api.scanner.IScannableSourceControl;
import com.ellelia.xtest.scontrol.internal.SourceControlManager;
import com.ellelia.xtest.scontrol.internal.mercurial.cmd.HgUpdate;
import com.ellelia.xtest.scontrol.internal.perforce.cmd.Env;
import com.ellelia.xtest.scontrol.internal.perforce.cmd.P4Command;
import com.ellelia.xtest.scontrol.internal.serena.cmd.SDListWorksetDirs;
import com.ellelia.xtest.scontrol.internal.serena.cmd.SDListWorksetDirs.WSRoot;
import com.ellelia.xtest.scontrol.internal.svn.cmd.SVNCheckout;
import com.ellelia.xtest.scontrol.internal.svn.cmd.SVNDiffPaths;
import com.ellelia.xtest.scontrol.preferences.RepositoryDescriptionReader;
import com.ellelia.xtest.scontrol.preferences.SourceControlPreferences;
import com.ellelia.xtest.scontrol.tfs.api.IElementsFactory;
import com.ellelia.xtest.scontrol.tfs.api.ITeamProjectCollection;
import com.ellelia.xtest.scontrol.tfs.api.IVersionControlClient;
import com.ellelia.xtest.scontrol.tfs.api.IWorkspace;
import com.ellelia.xtest.scontrol.tfs.api.TFSGetRequest;
import com.ellelia.xtest.scontrol.tfs.internal.TFSRepositoryCredentials;
import com.ellelia.xtest.scontrol.tfs.internal.TFSRepositoryProperties;
import com.ellelia.xtest.scontrol.tfs.internal.TFSSourceControl;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The source control service is found through ServiceUtil (its component descriptors), recognizes
 * the repositories of git and Subversion working copies and, without the Source-Control licence
 * feature, refuses their source control. Scanning, settings and the demo source control work
 * without it.
 */
public class ScmServiceTest {

  @ClassRule
  public static TemporaryFolder _tmp = new TemporaryFolder();

  private static OSGiServicesProviderSimulator _services;

  @BeforeClass
  public static void setUp() throws Exception {
    System.setProperty( "scontrol.disk.caches.skip", "true" );
    Set<File> pluginDirs = new LinkedHashSet<File>();
    for( URL url : Collections.list( ScmServiceTest.class.getClassLoader().getResources( "OSGI-INF" ) ) ) {
      pluginDirs.add( new File( url.toURI() ).getParentFile().getParentFile() );
    }
    _services = new OSGiServicesProviderSimulator( pluginDirs.toArray( new File[0] ), _tmp.newFolder( "storage" ), null );
    _services.install();
  }

  @AfterClass
  public static void tearDown() {
    _services.uninstall();
  }

  @Test
  public void gitWorkingCopyIsRecognizedAndRefusedWithoutLicence() throws Exception {
    File repo = gitRepository();
    IScmService service = ServiceUtil.getService( IScmService.class, context( "scontrol.rep1.type", "git",
      "scontrol.rep1.git.workspace", repo.getAbsolutePath() ) );
    assertTrue( service.isEnabled() );
    File file = new File( repo, "a.c" );
    assertRefused( service, file );
    // a missing file has no source control
    assertNull( service.getSourceControl( new File( repo, "missing.c" ) ) );

    RepositoryDescription desc = service.recognizeRepository( file, repo );
    assertEquals( "git", desc.getVendorId() );
    ISourceControl scontrol = service.getSourceControl( desc );
    assertTrue( scontrol.getStatus( file ).isModified() );
    assertEquals( 2, scontrol.getHistory( file ).getCount() );
    assertEquals( "Ann", scontrol.getLastAuthor( file ) );
  }

  @Test
  public void gitStagedFilesChangedAgainOrRenamedAreModified() throws Exception {
    File repo = gitRepository();
    File file = new File( repo, "a.c" );
    run( repo, "git", "add", "a.c" );
    write( file, "int a;\nint a2;\nint a3;\nint a4;\n" );
    run( repo, "git", "mv", "b.c", "c.c" );
    IScmService service = ServiceUtil.getService( IScmService.class, context( "scontrol.rep1.type", "git",
      "scontrol.rep1.git.workspace", repo.getAbsolutePath() ) );
    ISourceControl scontrol = service.getSourceControl( service.recognizeRepository( file, repo ) );
    assertTrue( scontrol.getStatus( file ).isModified() );
    File renamed = new File( repo, "c.c" );
    assertTrue( scontrol.getStatus( new File[]{ new File( repo, "b.c" ), renamed }, null ).isModified( renamed ) );
  }

  @Test
  public void gitRemoveThatGitRefusesKeepsTheFile() throws Exception {
    File repo = gitRepository();
    IScmService service = ServiceUtil.getService( IScmService.class, context( "scontrol.rep1.type", "git",
      "scontrol.rep1.git.workspace", repo.getAbsolutePath() ) );
    File file = new File( repo, "a.c" );
    RepositoryDescription desc = service.recognizeRepository( file, repo );
    IEditableSourceControl scontrol = (IEditableSourceControl)service.getSourceControl( desc );
    try {
      // git rm refuses a file with local modifications
      scontrol.remove( file, "remove a" );
      fail( "failed git rm not reported" );
    }
    catch( SourceControlException e ) {
      assertTrue( file.exists() );
    }
  }

  @Test
  public void svnWorkingCopyIsRecognizedAndRefusedWithoutLicence() throws Exception {
    File dir = _tmp.newFolder( "svn" );
    run( dir, "svnadmin", "create", "repo" );
    String sUrl = new File( dir, "repo" ).toURI().toString().replace( "file:/", "file:///" );
    run( dir, "svn", "mkdir", "-q", sUrl + "/trunk", "-m", "init" );
    run( dir, "svn", "checkout", "-q", sUrl + "/trunk", "wc" );
    File wc = new File( dir, "wc" );
    File file = write( new File( wc, "x.c" ), "int x;\n" );
    run( wc, "svn", "add", "-q", "x.c" );
    run( wc, "svn", "commit", "-q", "-m", "add x", "--username", "bob" );
    write( file, "int x;\nint y;\n" );

    IScmService service = ServiceUtil.getService( IScmService.class, context( "scontrol.rep1.type", "svn",
      "scontrol.rep1.svn.url", sUrl ) );
    assertRefused( service, file );
    RepositoryDescription desc = service.recognizeRepository( file, wc );
    assertEquals( "svn", desc.getVendorId() );
    ISourceControl scontrol = service.getSourceControl( desc );
    assertEquals( "trunk/x.c", scontrol.getRepositoryPath( file ).toExternalForm() );
    assertEquals( "bob", scontrol.getLastAuthor( file ) );
    assertEquals( 1, scontrol.diff( file ).size() );
  }

  @Test
  public void svnDiffOfSeveralFilesKeepsSameNamedFilesOfSubfoldersApart() throws Exception {
    File dir = _tmp.newFolder( "svndiff" );
    run( dir, "svnadmin", "create", "repo" );
    String sUrl = new File( dir, "repo" ).toURI().toString().replace( "file:/", "file:///" );
    run( dir, "svn", "mkdir", "-q", sUrl + "/trunk", "-m", "init" );
    run( dir, "svn", "checkout", "-q", sUrl + "/trunk", "wc" );
    File wc = new File( dir, "wc" );
    File sub = new File( wc, "sub" );
    assertTrue( sub.mkdir() );
    File a = write( new File( wc, "a.c" ), "a\nb\nc\n" );
    File b = write( new File( wc, "b.c" ), "b\n" );
    write( new File( sub, "a.c" ), "a\nb\nc\n" );
    run( wc, "svn", "add", "-q", "a.c", "b.c", "sub" );
    run( wc, "svn", "commit", "-q", "-m", "add" );
    write( a, "A\nb\nc\n" );
    write( new File( sub, "a.c" ), "a\nb\nC\n" );

    IScmService service = ServiceUtil.getService( IScmService.class, context( "scontrol.rep1.type", "svn",
      "scontrol.rep1.svn.url", sUrl ) );
    AbstractSourceControl scontrol = (AbstractSourceControl)service.getSourceControl( service.recognizeRepository( a, wc ) );
    assertEquals( "[1,1c1,1]", scontrol.diff( new File[]{ a, b }, null ).get( a ).toString() );
  }

  @Test
  public void svnCheckoutFillsTheDestinationAndDiffPathsKeepsWholeNames() throws Exception {
    File dir = _tmp.newFolder( "svnco" );
    run( dir, "svnadmin", "create", "repo" );
    String sUrl = new File( dir, "repo" ).toURI().toString().replace( "file:/", "file:///" );
    run( dir, "svn", "mkdir", "-q", sUrl + "/trunk", sUrl + "/b", "-m", "init" );
    run( dir, "svn", "import", "-q", write( new File( dir, "f" ), "int x;\n" ).getPath(), sUrl + "/trunk/R&D.c", "-m", "add" );
    SourceControlPreferences prefs = new SourceControlPreferences( context() );
    File dest = _tmp.newFolder( "dest" );
    new SVNCheckout( sUrl + "/trunk", dest, null, null, prefs ).executeCommand();
    assertTrue( new File( dest, "R&D.c" ).isFile() );
    // the parser may hand the path over in pieces around "&amp;"
    List<SVNDiffPaths.DiffInfoContainer> diff = new SVNDiffPaths( sUrl + "/trunk", sUrl + "/b", null, null, prefs ).diff();
    assertEquals( 1, diff.size() );
    assertTrue( diff.get( 0 ).sUrl, diff.get( 0 ).sUrl.endsWith( "/R&D.c" ) );
  }

  @Test
  public void p4PasswordIsNotOnTheCommandLine() throws Exception {
    File p4 = write( new File( _tmp.newFolder( "p4" ), "p4" ), "#!/bin/sh\necho \"$@ $P4PASSWD\"\n" );
    assertTrue( p4.setExecutable( true ) );
    SourceControlPreferences prefs = new SourceControlPreferences( context() );
    prefs.setClientSettings( "perforce", p4.getAbsolutePath() );
    Env env = new Env();
    env.setPassword( "secret" );
    P4Command command = new P4Command( env, prefs, null );
    command.exec( new String[]{ "info" } );
    assertEquals( "-s info secret", command.getStdOut().trim() );
  }

  @Test
  public void hgUpdateOfASubdirectoryPassesNoPathAsRevision() throws Exception {
    File hg = write( new File( _tmp.newFolder( "hg" ), "hg" ), "#!/bin/sh\necho \"$@\"\n" );
    assertTrue( hg.setExecutable( true ) );
    SourceControlPreferences prefs = new SourceControlPreferences( context() );
    prefs.setClientSettings( "hg", hg.getAbsolutePath() );
    File ws = _tmp.newFolder( "hgws" );
    File sub = new File( ws, "sub" );
    assertTrue( sub.mkdir() );
    HgUpdate update = new HgUpdate( prefs, ws.getAbsolutePath(), sub, false );
    update.executeCommand();
    assertEquals( "update", update.getStdOut().trim() );
  }

  @Test
  public void tfsUpdateGetsTheLatestVersion() throws Exception {
    List<TFSGetRequest> requests = new ArrayList<TFSGetRequest>();
    IWorkspace workspace = fake( IWorkspace.class, "get", requests );
    IVersionControlClient client = fake( IVersionControlClient.class, "getWorkspace", workspace );
    ITeamProjectCollection collection = fake( ITeamProjectCollection.class, "getVersionControlClient", client );
    RepositoryDescription desc = new RepositoryDescription( new TFSRepositoryProperties( "http://tfs:8080/tfs/c" ),
      new TFSRepositoryCredentials() );
    new TFSSourceControl( desc, new SourceControlPreferences( context() ),
      fake( IElementsFactory.class, "getTeamProjectCollection", collection ) ).update( _tmp.getRoot(), false, null );
    assertTrue( requests.get( 0 ).getVersionSpec().isLatest() );
  }

  @Test
  public void gitHistoryIsScanned() throws Exception {
    File repo = gitRepository();
    IParasoftServiceContext context = context( "scontrol.rep1.type", "git", "scontrol.rep1.git.workspace",
      repo.getAbsolutePath() );
    SourceControlManager manager = new SourceControlManager( context );
    RepositoryDescription desc = manager.recognizeRepository( repo.getAbsolutePath(), repo.getAbsolutePath() );
    IScannableSourceControl scanner = manager.getSourceScanner( desc );
    String sRepositoryPath = scanner.getRepositoryPath( repo.getAbsolutePath() );
    final List<String> scanned = new ArrayList<String>();
    scanner.scanHistory( ( sPath, sRevision, date, sAuthor, sComment, bAdded, bDeleted ) -> scanned
      .add( sPath + ' ' + sAuthor + ' ' + sComment + (bAdded ? " added" : "") ), sRepositoryPath, "main", 0, 0 );
    Collections.sort( scanned );
    assertEquals( "[a.c Ann first added, a.c Ann second, b.c Ann first added]", scanned.toString() );
  }

  @Test
  public void repositorySettingsAreReadAndCheckedForMistakes() throws Exception {
    Properties settings = new Properties();
    settings.setProperty( "scontrol.rep1.type", "git" );
    settings.setProperty( "scontrol.rep1.git.workspace", "/ws" );
    settings.setProperty( "scontrol.rep2.type", "svn" ); // url missing
    settings.setProperty( "scontrol.rep3.type", "nosuchscm" );
    settings.setProperty( "scontrol.git.exec", "/opt/git/bin/git" );
    RepositoryDescriptionReader reader = new RepositoryDescriptionReader();
    String[] asProblems = reader.read( settings );

    RepositoryDescription[] descs = reader.getRepositoryDescriptions();
    assertEquals( 1, descs.length );
    assertEquals( "(git) Local: /ws", descs[0].toString() );
    assertEquals( 2, asProblems.length );
    List<String> problems = new ArrayList<String>();
    Collections.addAll( problems, asProblems );
    Collections.sort( problems );
    assertTrue( problems.get( 0 ), problems.get( 0 ).startsWith( "Repository scontrol.rep2 (svn) lacks the required settings" ) );
    assertTrue( problems.get( 0 ), problems.get( 0 ).contains( "scontrol.rep2.svn.url" ) );
    assertEquals( "Unsupported source control type nosuchscm in setting scontrol.rep3.", problems.get( 1 ) );
  }

  @Test
  public void demoSourceControlReadsItsLogFiles() throws Exception {
    File dir = _tmp.newFolder( "demo" );
    File file = write( new File( dir, "A.java" ), "class A {}\n" );
    write( new File( dir, ".ldr\\.A.java.log" ), "<log>"
      + "<rev name=\"1.1\" author=\"ann\" date=\"2020-01-02 10:00:00\" comment=\"first\"><![CDATA[class A\n]]></rev>"
      + "<rev name=\"1.2\" author=\"bob\" date=\"2020-02-03 11:00:00\" comment=\"second\"><![CDATA[class A {}\n]]></rev>"
      + "</log>" );
    IScmService service = ServiceUtil.getService( IScmService.class, context( "scontrol.rep1.type", "demo",
      "scontrol.rep1.demo.dir", dir.getAbsolutePath(), "scontrol.rep1.demo.user", "ann" ) );
    RepositoryDescription desc = service.recognizeRepository( file, dir );
    assertNotNull( desc );
    ISourceControl scontrol = service.getSourceControl( desc );
    assertEquals( 2, scontrol.getHistory( file ).getCount() );
    assertEquals( "1.2", scontrol.getWorkingRevision( file ) );
    assertTrue( scontrol.getStatus( file ).isControlled() );
    assertTrue( scontrol.diff( file ).isEmpty() );
  }

  @Test
  public void serenaListingKeepsSubdirectoryNamedLikeAHeader() throws Exception {
    WSRoot root = SDListWorksetDirs.parseOutput( null, "  Workset: \"PROD:WS1\"\n  Directory: \"/ws\"\n/ws:\n"
      + "  Directories:\n    projects/\n    src/\n", "" );
    assertNotNull( root.getChildDir( "projects" ) );
  }

  private static void assertRefused( IScmService service, File file ) throws Exception {
    try {
      service.getSourceControl( file );
      fail( "source control given without licence" );
    }
    catch( ExplainedSourceControlException e ) {
      assertEquals( "Source control integration is not licensed.", e.getMessage() );
    }
  }

  private static File gitRepository() throws Exception {
    File repo = _tmp.newFolder();
    run( repo, "git", "init", "-q", "-b", "main" );
    write( new File( repo, "a.c" ), "int a;\n" );
    write( new File( repo, "b.c" ), "int b;\n" );
    run( repo, "git", "add", "." );
    commit( repo, "first" );
    write( new File( repo, "a.c" ), "int a;\nint a2;\n" );
    commit( repo, "second" );
    write( new File( repo, "a.c" ), "int a;\nint a2;\nint a3;\n" );
    return repo;
  }

  private static void commit( File repo, String sMessage ) throws Exception {
    run( repo, "git", "-c", "user.name=Ann", "-c", "user.email=ann@example.com", "commit", "-q", "-a", "-m", sMessage );
  }

  private static IParasoftServiceContext context( String... asKeysAndValues ) {
    Properties prefs = new Properties();
    for( int i = 0; i < asKeysAndValues.length; i += 2 ) {
      prefs.setProperty( asKeysAndValues[i], asKeysAndValues[i + 1] );
    }
    return () -> prefs;
  }

  /** A stand-in whose method sName returns result; "get" adds its argument to the list result. */
  @SuppressWarnings( "unchecked" )
  private static <T> T fake( Class<T> type, String sName, Object result ) {
    return (T)Proxy.newProxyInstance( type.getClassLoader(), new Class<?>[]{ type }, ( proxy, method, args ) -> {
      if( !sName.equals( method.getName() ) ) {
        return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
      }
      if( "get".equals( sName ) ) {
        ((List<Object>)result).add( args[0] );
        return null;
      }
      return result;
    } );
  }

  private static File write( File file, String sText ) throws Exception {
    Files.write( file.toPath(), sText.getBytes( StandardCharsets.UTF_8 ) );
    return file;
  }

  private static void run( File dir, String... asCommand ) throws Exception {
    Process process = new ProcessBuilder( asCommand ).directory( dir ).redirectErrorStream( true ).start();
    String sOutput = new String( process.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
    assertEquals( String.join( " ", asCommand ) + ": " + sOutput, 0, process.waitFor() );
  }
}
