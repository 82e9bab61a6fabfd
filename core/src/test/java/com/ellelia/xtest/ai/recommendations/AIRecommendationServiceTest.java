package com.ellelia.xtest.ai.recommendations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellelia.stubs.llm.OpenAIStyleServer;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.common.api.ai.AIAuthorizationException;
import com.ellelia.xtest.common.api.ai.recommendations.AIRecommendation;
import com.ellelia.xtest.common.api.ai.recommendations.IAIRecommendationService;
import com.ellelia.xtest.common.api.ai.recommendations.IPromptsProvider;
import com.ellelia.xtest.common.api.ai.recommendations.IRecommendationListener;
import com.ellelia.xtest.common.api.ai.recommendations.OpenAIRequestData;
import com.ellelia.xtest.common.api.ai.recommendations.OpenAITranslationRequest;
import com.ellelia.xtest.common.progress.ProgressMonitor;
import com.ellelia.xtest.common.services.simulator.OSGiServicesProviderSimulator;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A fix recommendation is asked of the registered recommendation service for a violation; the AI
 * service behind it calls the OpenAI-style endpoint named in the LLM settings (the stand-in).
 */
public class AIRecommendationServiceTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private OSGiServicesProviderSimulator _services;
  private OpenAIStyleServer _llm;

  @Before
  public void setUp() throws Exception {
    Set<File> pluginDirs = new LinkedHashSet<File>();
    for( URL url : Collections.list( getClass().getClassLoader().getResources( "OSGI-INF" ) ) ) {
      pluginDirs.add( new File( url.toURI() ).getParentFile().getParentFile() );
    }
    _services = new OSGiServicesProviderSimulator( pluginDirs.toArray( new File[0] ), _tmp.newFolder( "storage" ), null );
    _services.install();
    // The server accepts only "key-1", so a service set up with any other key is refused.
    _llm = new OpenAIStyleServer( 0, "key-1", Arrays.asList( "chat-model" ) );
    _llm.start();
  }

  @After
  public void tearDown() {
    _llm.close();
    _services.uninstall();
  }

  @Test
  public void fixRecommendationIsTheAnswerToTheViolationPrompt() throws Exception {
    IAIRecommendationService service = getService( "key-1" );
    AIRecommendation recommendation = service.getFixRecommendation( request(), new ProgressMonitor() );

    assertTrue( recommendation.failReason, recommendation.isOk() );
    String sText = recommendation.recommendation;
    // Two messages are sent: the system text from getFixPromptConversation and the user prompt
    // from getFixPrompt.
    assertTrue( sText, sText.contains( "to 2 message(s) (system, user)" ) );
    // The service fills {violation} with the rule message and {code} with the numbered code.
    assertTrue( sText, sText.contains( "> Fix EXC.EMPTY: Avoid empty catch blocks\n" ) );
    assertTrue( sText, sText.contains( "> 12 } catch (Exception e) {\n> [ Avoid empty catch blocks ]\n> 13 }\n" ) );

    StringBuilder streamed = new StringBuilder();
    // An array, because the anonymous listener can capture only effectively final locals, but its
    // element can still be set.
    boolean[] completed = new boolean[1];
    AIRecommendation stream = service.getStreamFixRecommendation( request(), new IRecommendationListener() {
      @Override
      public void nextChunk( String sLine ) {
        streamed.append( sLine );
      }

      @Override
      public void completed() {
        completed[0] = true;
      }

      @Override
      public void failed( String sReason ) {
        fail( sReason );
      }
    }, new ProgressMonitor() );
    assertTrue( stream.isStream() );
    // The stream finishes before the call returns, and the joined chunks must equal the answer
    // given without streaming.
    assertTrue( completed[0] );
    assertEquals( sText, streamed.toString() );
  }

  @Test
  public void streamedJapaneseTextIsTheAnswer() throws Exception {
    // 400 copies of a 19-character sentence make 7600 multibyte characters, about 22800 bytes in
    // UTF-8. This is long enough that chunks split inside the text, and no character may be lost
    // or broken at a split.
    StringBuilder comment = new StringBuilder( "  // " );
    for( int i = 0; i < 400; i++ ) {
      comment.append( "空のキャッチブロックは例外を隠します。" );
    }
    OpenAIRequestData request = request( Arrays.asList( "try {", comment.toString(), "} catch (Exception e) {", "}" ) );
    IAIRecommendationService service = getService( "key-1" );
    String sText = service.getFixRecommendation( request, new ProgressMonitor() ).recommendation;
    assertTrue( sText, sText.contains( comment ) );

    StringBuilder streamed = new StringBuilder();
    service.getStreamFixRecommendation( request, new IRecommendationListener() {
      @Override
      public void nextChunk( String sLine ) {
        streamed.append( sLine );
      }

      @Override
      public void completed() {
      }

      @Override
      public void failed( String sReason ) {
        fail( sReason );
      }
    }, new ProgressMonitor() );
    assertEquals( sText, streamed.toString() );
  }

  @Test
  public void aBadKeyIsThrownAndAnUnreachableEndpointFails() throws Exception {
    // A wrong key is thrown as an AIAuthorizationException, while an unreachable endpoint only
    // yields a failed recommendation.
    try {
      getService( "key-2" ).getFixRecommendation( request(), new ProgressMonitor() );
      fail( "a wrong API key must be reported" );
    } catch( AIAuthorizationException e ) {
      assertTrue( e.getMessage(), e.getMessage().contains( "API key is incorrect" ) );
    }

    IAIRecommendationService service = getService( "key-1" );
    // The server is closed after the service is set up, so only the request itself cannot connect.
    _llm.close();
    AIRecommendation recommendation = service.getFixRecommendation( request(), new ProgressMonitor() );
    assertTrue( recommendation.isFailed() );
    assertEquals( "Unable to connect to the LLM provider.", recommendation.failReason );
  }

  /**
   * Each call builds new settings with the given key, and the prompts are handed in before the
   * service is used.
   */
  private IAIRecommendationService getService( String sApiKey ) throws Exception {
    Properties prefs = new Properties();
    prefs.setProperty( "llm.enabled", "true" );
    prefs.setProperty( "llm.provider", "other.llm" );
    prefs.setProperty( "other.llm.base.url", _llm.getBaseUrl() );
    prefs.setProperty( "other.llm.api.key", sApiKey );
    prefs.setProperty( "other.llm.model", "chat-model" );
    prefs.setProperty( "local.storage.dir", _tmp.getRoot().getAbsolutePath() );
    IParasoftServiceContext context = () -> prefs;
    IAIRecommendationService service = ServiceUtil.getService( IAIRecommendationService.class, context );
    service.init( new PromptsProvider() );
    return service;
  }

  private static OpenAIRequestData request() {
    return request( Arrays.asList( "try {", "  run();", "} catch (Exception e) {", "}" ) );
  }

  private static OpenAIRequestData request( List<String> code ) {
    Map<Integer, LinkedHashSet<String>> annotations = Collections.singletonMap( 12,
      new LinkedHashSet<>( Arrays.asList( "Avoid empty catch blocks" ) ) );
    ViolationData violation = new ViolationData( "EXC.EMPTY", "Avoid empty catch blocks", new SourceRange( 10, 0, 13, 0 ),
      annotations );
    return new OpenAIRequestData( violation, code );
  }

  /**
   * The prompts a caller hands in: a system message and the rule's fix prompt.
   */
  private static class PromptsProvider implements IPromptsProvider {
    @Override
    public String getFixPrompt( OpenAIRequestData data ) {
      // {violation} and {code} are left for the service to fill in.
      return "Fix " + data.violationData.getRuleId() + ": {violation}\nCode:\n{code}";
    }

    @Override
    public String getFixPromptConversation() {
      // The header marks the following text as a system message; the fix prompt is sent after it
      // as the user message.
      return "PROMPTHEADER ROLE=system\nYou fix coding standard violations.\n";
    }

    @Override
    public String getTranslationPrompt( OpenAITranslationRequest request ) {
      return request.getContentToTranslate();
    }

    @Override
    public String getTranslationPromptConversation( OpenAITranslationRequest request ) {
      return "PROMPTHEADER ROLE=system\nYou translate into " + request.getTargetLanguage() + ".\n";
    }
  }
}
