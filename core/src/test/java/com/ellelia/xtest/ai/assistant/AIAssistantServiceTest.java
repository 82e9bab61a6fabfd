package com.ellelia.xtest.ai.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellelia.stubs.llm.OpenAIStyleServer;
import com.ellelia.xtest.ai.assistant.documents.DocumentationTestQueries;
import com.ellelia.xtest.common.api.ai.AIException;
import com.ellelia.xtest.common.api.ai.assistant.IAIAssistantConfiguration;
import com.ellelia.xtest.common.api.ai.assistant.IAIAssistantService;
import com.ellelia.xtest.common.api.ai.assistant.IAssistantChat;
import com.ellelia.xtest.common.api.ai.assistant.IAssistantChatListener;
import com.ellelia.xtest.common.api.ai.assistant.IDocumentationRetriever;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.progress.ProgressMonitor;
import com.ellelia.xtest.common.services.simulator.OSGiServicesProviderSimulator;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A chat with the registered assistant: the transfer agent hands the prompt to the documentation
 * agent, which answers it with the documentation page found through the embeddings. Chat and
 * embeddings come from the OpenAI-style endpoint stand-in named in the LLM settings.
 */
public class AIAssistantServiceTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private OSGiServicesProviderSimulator _services;
  private OpenAIStyleServer _llm;

  @Before
  public void setUp() throws Exception {
    // Collects the folder above each plugin folder that has an OSGI-INF; the set drops repeats and
    // keeps class path order. Each OSGI-INF must be a folder on disk, because a jar entry URL
    // cannot become a File.
    Set<File> pluginDirs = new LinkedHashSet<File>();
    for( URL url : Collections.list( getClass().getClassLoader().getResources( "OSGI-INF" ) ) ) {
      pluginDirs.add( new File( url.toURI() ).getParentFile().getParentFile() );
    }
    _services = new OSGiServicesProviderSimulator( pluginDirs.toArray( new File[0] ), _tmp.newFolder( "storage" ), null );
    _services.install();
    // Port 0 lets the server take a free port, read back by getBaseUrl. No API key is required,
    // and the settings below name none. Both model names must match the model settings.
    _llm = new OpenAIStyleServer( 0, null, Arrays.asList( "chat-model", "embedding-model" ) );
    _llm.start();
  }

  /**
   * Runs even after a failed test, so the server port and the registered services are released.
   */
  @After
  public void tearDown() {
    _llm.close();
    _services.uninstall();
  }

  @Test
  public void questionIsAnsweredWithTheMatchingDocumentationPage() throws Exception {
    // Three pages on separate topics; only suppress.txt matches the question asked below.
    File docs = _tmp.newFolder( "docs" );
    write( new File( docs, "suppress.txt" ), "Suppressions\nTo suppress a rule for one file, add a suppression comment with the rule id.\n" );
    write( new File( docs, "reports.txt" ), "Reports\nThe HTML report lists the violations found, grouped by file and rule.\n" );
    write( new File( docs, "license.txt" ), "Licensing\nA network license is taken from the license server when a run starts.\n" );
    // The configuration is registered before the service is looked up, so the assistant builds its
    // documentation from the folder above.
    _services.registerService( IAIAssistantConfiguration.class, new AbstractAIAssistantConfiguration() {
      @Override
      protected File getDocumentsLocation() {
        return docs;
      }

      @Override
      protected ProductInfo getProductInfo() {
        return new ProductInfo( "the tool" );
      }

      @Override
      protected DocumentationTestQueries getDocumentationTestQueries() {
        return new DocumentationTestQueries( "Which violations does the report list?", "Is sugar bad for you?" );
      }
    } );
    // The provider "other.llm" selects the settings prefixed "other.llm.". Local storage stays
    // inside the temporary folder.
    Properties prefs = new Properties();
    prefs.setProperty( "llm.enabled", "true" );
    prefs.setProperty( "llm.provider", "other.llm" );
    prefs.setProperty( "other.llm.base.url", _llm.getBaseUrl() );
    prefs.setProperty( "other.llm.model", "chat-model" );
    prefs.setProperty( "other.llm.embedding.model", "embedding-model" );
    prefs.setProperty( "local.storage.dir", _tmp.getRoot().getAbsolutePath() );
    IParasoftServiceContext context = () -> prefs;

    IAIAssistantService service = ServiceUtil.getService( IAIAssistantService.class, context );
    // The service is looked up and initialized with the same context before a chat is created.
    service.initialize( context );
    RunListener runListener = new RunListener();
    IAssistantChat chat = service.createAssistantChat( context, runListener );
    ChatListener chatListener = new ChatListener();
    chat.streamChat( "How do I suppress a rule for one file?", chatListener, new ProgressMonitor() );

    // The prompt must go through the transfer agent first and then the documentation agent, each
    // reported once.
    assertEquals( Arrays.asList( "transferAgent", "documentationAgent" ), chatListener._agents );
    assertEquals( Arrays.asList( "suppress.txt" ), runListener._docFiles );
    assertTrue( chatListener._bCompleted );
    String sAnswer = chatListener._answer.toString();
    // The answer quotes, line by line after "> ", what the model received. These lines show the
    // page text and the question both went into the prompt.
    assertTrue( sAnswer, sAnswer.contains( "> To suppress a rule for one file, add a suppression comment with the rule id.\n" ) );
    assertTrue( sAnswer, sAnswer.contains( "> Question: How do I suppress a rule for one file?\n" ) );
  }

  private static void write( File file, String sText ) throws Exception {
    Files.write( file.toPath(), sText.getBytes( StandardCharsets.UTF_8 ) );
  }

  private static class ChatListener implements IAssistantChatListener {
    private final StringBuilder _answer = new StringBuilder();
    private final List<String> _agents = new ArrayList<>();
    private boolean _bCompleted;

    @Override
    public void textDeltaReceived( String sTextDelta ) {
      _answer.append( sTextDelta );
    }

    @Override
    public void notifyCompleted() {
      _bCompleted = true;
    }

    @Override
    public void notifyFailed( AIException aie, IProgressMonitor monitor ) {
      // Any reported failure ends the test with its message.
      fail( aie.getMessage() );
    }

    @Override
    public void setAgentUsed( String sAgent ) {
      _agents.add( sAgent );
    }

    @Override
    public boolean isCanceled() {
      return false;
    }
  }

  private static class RunListener implements IDocumentationRetriever.IClientRunEventListener {
    /**
     * Starts empty, so the assertion fails if no documentation file is ever reported.
     */
    private List<String> _docFiles = Collections.emptyList();

    @Override
    public void setDocFilesUsed( List<String> docFiles ) {
      // Empty lists are ignored, so a later call without pages does not wipe out the files
      // recorded earlier.
      if( !docFiles.isEmpty() ) {
        _docFiles = docFiles;
      }
    }

    @Override
    public int getPageLimit() {
      // Allows two of the three pages; the question must still pick only one.
      return 2;
    }

    @Override
    public String getUserLanguage() {
      return "English";
    }

    @Override
    public boolean isUserLanguageSet() {
      return true;
    }

    @Override
    public void notifyBuildingDocs() {
    }

    @Override
    public void setRAGState( String sState ) {
    }

    @Override
    public void showMessage( String sMessage ) {
    }

    @Override
    public boolean isCanceled() {
      return false;
    }

    @Override
    public void setFunctionUsed( String sFunctionName ) {
    }

    @Override
    public void setUserLanguage( String sLanguage ) {
    }
  }
}
