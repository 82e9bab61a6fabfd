/*
 * Builds an AI fix recommendation for a rule violation. Both public entry points go through
 * getFixRecommendationImpl, which looks up the AI service, asks the prompts provider for the fix
 * prompt, extracts the source code within a size budget and builds the conversation. It then hands
 * the conversation to an ICallAI strategy, which either waits for the whole answer or streams
 * chunks to a listener. init must run first, because every later step uses the prompts provider
 * and code extractor it stores.
 */
package com.ellelia.xtest.common.ai.recommendations;

import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.ai.openai.AIMessage;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.ai.AIAuthorizationException;
import com.ellelia.xtest.common.api.ai.AIException;
import com.ellelia.xtest.common.api.ai.IAIMessage;
import com.ellelia.xtest.common.api.ai.IAIService;
import com.ellelia.xtest.common.api.ai.recommendations.AIRecommendation;
import com.ellelia.xtest.common.api.ai.recommendations.ExecutionException;
import com.ellelia.xtest.common.api.ai.recommendations.IAIRecommendationService;
import com.ellelia.xtest.common.api.ai.recommendations.ICodeExtractor;
import com.ellelia.xtest.common.api.ai.recommendations.IPromptsProvider;
import com.ellelia.xtest.common.api.ai.recommendations.IRecommendationListener;
import com.ellelia.xtest.common.api.ai.recommendations.OpenAIRequestData;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class AIRecommendationService implements IAIRecommendationService {

  private final IParasoftServiceContext _context;
  /**
   * Stays null until init runs; its being non-null is what makes later init calls do nothing.
   */
  private IPromptsProvider _promptsProvider = null;
  private ICodeExtractor _codeExtractor = null;

  /**
   * Character budget shared by the rule prompt, the violation message and the extracted code;
   * getMaxCodeSize gives the code whatever is left.
   */
  private static final int _PROMPT_MAX_SIZE = 10240;

  protected AIRecommendationService( IParasoftServiceContext context ) {
    _context = context;
  }

  @Override
  public void init( IPromptsProvider cache, ICodeExtractor codeExtractor ) throws ExecutionException {
    // Once a non-null prompts provider is stored, later calls leave both fields unchanged, even
    // when given different arguments.
    if( _promptsProvider != null ) {
      return;
    }
    _promptsProvider = cache;
    _codeExtractor = codeExtractor;
  }

  @Override
  public AIRecommendation getStreamFixRecommendation( OpenAIRequestData request, IRecommendationListener listener, IProgressMonitor progressMonitor ) throws AIAuthorizationException {
    // The streamed text reaches the caller only through the listener, so the returned stream()
    // result carries no answer text.
    return getFixRecommendationImpl( request, progressMonitor, ( conversation, aiService, progress ) -> {
      runPrompt( conversation, listener, aiService, progress );
      return AIRecommendation.stream();
    } );
  }

  @Override
  public AIRecommendation getFixRecommendation( OpenAIRequestData request, IProgressMonitor progressMonitor ) throws AIAuthorizationException {
    return getFixRecommendationImpl( request, progressMonitor, ( List<IAIMessage> conversation, IAIService aiService, IProgressMonitor progress ) -> {
      String fix = runPrompt( conversation, aiService );
      // An answer that is null or only whitespace becomes a failure with EMPTY_ANSWER rather than
      // an empty fix.
      return fix != null && !fix.trim().isEmpty() ?
          AIRecommendation.ok( fix ) :
          AIRecommendation.fail( Messages.EMPTY_ANSWER );
    } );
  }

  /**
   * The last step of getFixRecommendationImpl, supplied by the caller, which turns the prepared
   * conversation into a recommendation.
   */
  interface ICallAI {
    AIRecommendation callAI( List<IAIMessage> aiMessages,
        IAIService aiService,
        IProgressMonitor progressMonitor ) throws AIAuthorizationException, ExecutionException, AIException;
  }

  private AIRecommendation getFixRecommendationImpl(
      OpenAIRequestData request,
      IProgressMonitor progressMonitor,
      ICallAI function ) throws AIAuthorizationException {

    ITestableInput testableInput = request.testableInput;
    IAIService aiService = getAIService();
    // This returns before startTask, so in this case endTask is never called on the monitor.
    if( aiService == null ) {
      return AIRecommendation.fail( Messages.SERVICE_NOT_AVAILABLE );
    }
    // The 100 units are spent as 10 on start, 30 on the prompt, 20 on code extraction and 40
    // handed to the AI call's sub-monitor.
    progressMonitor.startTask( "", 100 );
    try {
      if( progressMonitor.isCanceled() ) {
        return AIRecommendation.cancelled();
      }
      progressMonitor.ticks( 10 );

      progressMonitor.currentDetail( Messages.PREPARING_QUERY, true );
      final String rulePrompt = _promptsProvider.getFixPrompt( request, aiService );
      progressMonitor.ticks( 30 );
      if( progressMonitor.isCanceled() ) {
        return AIRecommendation.cancelled();
      }

      progressMonitor.currentDetail( Messages.EXTRACTING_CODE, true );
      // The code budget depends on the prompt and violation lengths: for example, a 2000-character
      // prompt and a 240-character violation leave 10240 - 2000 - 240 = 8000 characters.
      String methodBody = getCode( testableInput, request.sourceRange, getMaxCodeSize( rulePrompt, request.ruleData.getViolationMessage() ) );
      progressMonitor.ticks( 20 );
      if( progressMonitor.isCanceled() ) {
        return AIRecommendation.cancelled();
      }

      progressMonitor.currentDetail( Messages.QUERYING_AI, true );
      List<IAIMessage> aiConversation = getConversation( rulePrompt, methodBody, request.ruleData.getViolationMessage() );
      // The strategy receives a sub-monitor for the remaining 40 units, so its own progress and
      // cancellation stay within this task.
      AIRecommendation result = function.callAI( aiConversation, aiService, progressMonitor.subTask( 40 ) );

      progressMonitor.currentDetail( "", true );
      return result;
    }
    catch( AIAuthorizationException e ) {
      throw e;
    }
    catch( ExecutionException | IOException | AIException e ) {
      return AIRecommendation.fail( e.getMessage() );
    }
    finally {
      // Every exit after startTask ends the task here, including the cancellation returns.
      progressMonitor.endTask();
    }
  }

  protected IAIService getAIService() {
    return ServiceUtil.getService( IAIService.class, _context );
  }

  protected IPromptsProvider getPromptsCache() {
    return _promptsProvider;
  }

  protected AIMessage prepareFixPrompt( String rulePrompt, String methodBody, String violation ) throws ExecutionException {
    // Only {code} is required; any {violation} tags are filled in if present, and String.replace
    // substitutes every occurrence of each tag.
    final int index = rulePrompt.indexOf( "{code}" );
    if( index < 0 ) {
      throw new ExecutionException( "Invalid rule prompt format. Tag {code} was not found." );
    }

    final String fixPrompt = rulePrompt
        .replace( "{code}", methodBody )
        .replace( "{violation}", violation );

    return new AIMessage( "user", fixPrompt );
  }

  /**
   * The result is not clamped, so a prompt and violation longer than 10240 characters together
   * give a negative size that is passed on unchanged.
   */
  private int getMaxCodeSize( String rulePrompt, String violationMessage ) {
    return _PROMPT_MAX_SIZE - rulePrompt.length() - violationMessage.length();
  }

  /**
   * Every failure is reported as an ExecutionException. A null or missing file is also logged as a
   * warning, and extracted code that is null or only whitespace is rejected.
   */
  protected String getCode( ITestableInput testableInput, ISourceRange sourceRange, int maxSize ) throws ExecutionException {
    File file = TestableInputUtil.getFile( testableInput );
    if( file == null ) {
      Logger.getLogger().warnTrace( "Got null path." );
      throw new ExecutionException( "Failed to extract code" );
    }
    if( !file.exists() ) {
      Logger.getLogger().warnTrace( new StringBuilder()
                                        .append( "File does not exists:" )
                                        .append( file.getAbsolutePath() ).toString() );
      throw new ExecutionException( "Failed to extract code, source file cannot be found." );
    }
    String code;
    try {
      code = _codeExtractor.extractCode( file.getAbsolutePath(), sourceRange, maxSize );
    }
    catch( ICodeExtractor.ExtractException e ) {
      throw new ExecutionException( "Failed to extract code", e );
    }
    if( code != null && !code.trim().isEmpty() ) {
      return code;
    }
    throw new ExecutionException( "Cannot obtain method body." );
  }

  protected List<IAIMessage> getConversation( String rulePrompt, String methodBody, String violation ) throws ExecutionException {
    try {
      // The template conversation is parsed into messages first, and the filled-in fix prompt is
      // appended after them as the final user message.
      List<IAIMessage> aiConversation = PromptUtil.readPromptFile( _promptsProvider.getFixPromptConversation() );
      aiConversation.add( prepareFixPrompt( rulePrompt, methodBody, violation ) );
      return aiConversation;
    }
    catch( IOException e ) {
      Logger.getLogger().warn( e );
      throw new ExecutionException( "Running fix prompt failed, reason: " + e.getMessage(), e );
    }
  }

  /**
   * Temperature 0.0 is used for both the blocking and the streaming calls.
   */
  protected String runPrompt( List<IAIMessage> aiMessages, IAIService aiService ) throws AIException {
    return PromptUtil.runPrompt( aiMessages, aiService, 0.0 );
  }

  protected void runPrompt( List<IAIMessage> aiMessages, IRecommendationListener listener, IAIService aiService, IProgressMonitor progress ) throws AIException {
    PromptUtil.runPrompt( aiMessages, listener, aiService, 0.0, progress );
  }

}
