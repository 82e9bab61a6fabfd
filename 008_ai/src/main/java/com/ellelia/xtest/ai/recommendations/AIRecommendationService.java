/*
 * Builds AI fix and translation requests and runs them against the AI service found through the
 * service context. Each public entry point delegates to an Impl method that looks up the service
 * and drives a 100-unit progress monitor, checking for cancellation between steps. That method
 * then builds the conversation and hands it to an ICallAI strategy, which either waits for the
 * whole answer or streams chunks to a listener. init must supply the prompts provider before any
 * request, because both Impl methods read it without a null check.
 */
package com.ellelia.xtest.ai.recommendations;

import com.ellelia.xtest.ai.AIMessage;
import com.ellelia.xtest.common.api.ai.AIAuthorizationException;
import com.ellelia.xtest.common.api.ai.AIException;
import com.ellelia.xtest.common.api.ai.IAIMessage;
import com.ellelia.xtest.common.api.ai.IAIService;
import com.ellelia.xtest.common.api.ai.recommendations.AIRecommendation;
import com.ellelia.xtest.common.api.ai.recommendations.ExecutionException;
import com.ellelia.xtest.common.api.ai.recommendations.IAIRecommendationService;
import com.ellelia.xtest.common.api.ai.recommendations.IAIViolationData;
import com.ellelia.xtest.common.api.ai.recommendations.IPromptsProvider;
import com.ellelia.xtest.common.api.ai.recommendations.IRecommendationListener;
import com.ellelia.xtest.common.api.ai.recommendations.OpenAIRequestData;
import com.ellelia.xtest.common.api.ai.recommendations.OpenAITranslationRequest;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.IOException;
import java.util.List;

public class AIRecommendationService implements IAIRecommendationService {
  
  private final IParasoftServiceContext _context;
  /**
   * Set by init and read by every request path; it stays null until init runs.
   */
  private IPromptsProvider _promptsProvider = null;

  //Leave some space for rule prompt and violation message
  private static final int _PROMPT_MAX_SIZE = 10240;

  protected AIRecommendationService(IParasoftServiceContext context) {
    _context = context;
  }

  /**
   * Only the first call stores the provider; later calls return without replacing it, even when
   * given a different one.
   */
  @Override
  public void init(IPromptsProvider cache) throws ExecutionException {
    if (_promptsProvider != null) {
      return; //already initialized
    }

    _promptsProvider = cache;
  }

  
  /**
   * The strategy pushes the answer to the listener as it arrives, then returns the stream result
   * instead of the text.
   */
  private ICallAI streamRecommendation(final IRecommendationListener listener) {
    return (conversation, aiService, progress) -> {
      runPrompt(conversation, listener, aiService, progress);
      return AIRecommendation.stream();
    };
  }

  @Override
  public AIRecommendation getFixRecommendation(final OpenAIRequestData request, final IProgressMonitor progressMonitor) throws AIAuthorizationException {
    return getFixRecommendationImpl(request, progressMonitor, (conversation, aiService, progress) -> {
      // Blocking variant: a null or whitespace-only answer becomes a failure with the empty-answer
      // message rather than an empty fix.
      String fix = runPrompt(conversation, aiService);
      return fix != null && !fix.trim().isEmpty()
          ? AIRecommendation.ok(fix)
          : AIRecommendation.fail(Messages.EMPTY_ANSWER);
    });
  }

  @Override
  public AIRecommendation getStreamFixRecommendation(final OpenAIRequestData request,
                                                     final IRecommendationListener listener,
                                                     final IProgressMonitor progressMonitor)
      throws AIAuthorizationException 
  {
    return getFixRecommendationImpl(request, progressMonitor, streamRecommendation(listener));
  }

  @Override
  public AIRecommendation getStreamRecommendationTranslation(OpenAITranslationRequest request, IRecommendationListener listener,
                                                             IProgressMonitor progressMonitor)
      throws AIAuthorizationException 
  {
    return getRecommendationTranslationImpl(request, progressMonitor, streamRecommendation(listener));
  }

  private AIRecommendation getRecommendationTranslationImpl(final OpenAITranslationRequest request, final IProgressMonitor progressMonitor, final ICallAI function) 
      throws AIAuthorizationException
  {
    IAIService aiService = getAIService();
    if (aiService == null) {
      return AIRecommendation.fail(Messages.SERVICE_NOT_AVAILABLE);
    }

    // Ticks of 15 and 35 plus the 50-unit subtask for the AI call add up to the 100 units started
    // here.
    progressMonitor.startTask("", 100);
    try {
      if (progressMonitor.isCanceled()) {
        return AIRecommendation.cancelled();
      }

      progressMonitor.ticks(15);
      progressMonitor.currentDetail(Messages.PREPARING_QUERY, true);
      String translationPrompt = _promptsProvider.getTranslationPrompt(request);

      progressMonitor.ticks(35);

      if (progressMonitor.isCanceled()) {
        return AIRecommendation.cancelled();
      }

      progressMonitor.currentDetail(Messages.QUERYING_AI, true);
      List<IAIMessage> aiConversation = getTranslateConversation(translationPrompt, request);

      if (progressMonitor.isCanceled()) {
        return AIRecommendation.cancelled();
      }

      AIRecommendation result = function.callAI(aiConversation, aiService, progressMonitor.subTask(50));
      progressMonitor.currentDetail("", true);
      return result;
    }
    catch (AIAuthorizationException e) {
      throw e;
    }
    catch (ExecutionException | IOException | AIException e) {
      return AIRecommendation.fail(e.getMessage());
    }
    finally {
      // Runs on every path after startTask, including cancellations and failures; the
      // missing-service return above never starts the task, so it needs no endTask.
      progressMonitor.endTask();
    }
  }

  private AIRecommendation getFixRecommendationImpl(final OpenAIRequestData request, final IProgressMonitor progressMonitor, final ICallAI function) 
      throws AIAuthorizationException
  {
    IAIService aiService = getAIService();
    if (aiService == null) {
      return AIRecommendation.fail(Messages.SERVICE_NOT_AVAILABLE);
    }

    // Progress here is 10 + 30 + 20 ticks plus a 40-unit subtask for the AI call, for a total of
    // 100.
    progressMonitor.startTask("", 100);
    try {
      if (progressMonitor.isCanceled()) {
        return AIRecommendation.cancelled();
      }

      progressMonitor.ticks(10);
      progressMonitor.currentDetail(Messages.PREPARING_QUERY, true);
      String rulePrompt = _promptsProvider.getFixPrompt(request);

      progressMonitor.ticks(30);

      if (progressMonitor.isCanceled()) {
        return AIRecommendation.cancelled();
      }

      progressMonitor.currentDetail(Messages.EXTRACTING_CODE, true);
      // The code budget is what the 10240-character limit leaves after the rule prompt and
      // violation message: a 1000-character prompt and a 240-character message leave 10240 - 1000
      // - 240 = 9000 characters.
      int maxSize = getMaxCodeSize(rulePrompt, request.violationData.getViolationMessage());
      // Throws ExecutionException if the range is missing, the code is empty or the plain code
      // exceeds the budget, and the catch below turns that into a failed recommendation.
      String decoratedMethodBody = getDecoratedCode(request.violationData, request.codeLines, maxSize);

      progressMonitor.ticks(20);

      if (progressMonitor.isCanceled()) {
        return AIRecommendation.cancelled();
      }

      progressMonitor.currentDetail(Messages.QUERYING_AI, true);
      List<IAIMessage> aiConversation = getConversation(rulePrompt, decoratedMethodBody, request.violationData.getViolationMessage());
      AIRecommendation result = function.callAI(aiConversation, aiService, progressMonitor.subTask(40));
      progressMonitor.currentDetail("", true);
      return result;
    }
    catch (AIAuthorizationException e) {
      throw e;
    }
    catch (ExecutionException | IOException | AIException e) {
      return AIRecommendation.fail(e.getMessage());
    }
    finally {
      progressMonitor.endTask();
    }
  }

  /**
   * Both Impl methods treat a null result as an unavailable service and fail before starting
   * progress.
   */
  protected IAIService getAIService() {
    return ServiceUtil.getService(IAIService.class, _context);
  }

  protected IPromptsProvider getPromptsCache() {
    return _promptsProvider;
  }

  /**
   * Substitutes the code and violation message into the rule prompt and wraps the result as one
   * user message. The prompt must contain {code}; a prompt without {violation} passes through that
   * step unchanged.
   */
  protected AIMessage prepareFixPrompt(String rulePrompt, String methodBody, String violation) throws ExecutionException {
    
    int i = rulePrompt.indexOf("{code}");
    if( i < 0 ) {
      throw new ExecutionException("Invalid rule prompt format. Tag {code} was not found.");
    }

    String fixPrompt = rulePrompt.replace("{code}", methodBody).replace("{violation}", violation);
    return new AIMessage("user", fixPrompt);
  }

  /**
   * Reaches zero or below when the prompt and message together take 10240 characters or more, and
   * getDecoratedCode then rejects any code of one or more characters.
   */
  private int getMaxCodeSize(String rulePrompt, String violationMessage) {
    return _PROMPT_MAX_SIZE - rulePrompt.length() - violationMessage.length();
  }

  /**
   * Prefers the numbered, annotated snippet but falls back to the plain lines joined by the
   * platform line separator. The plain form is checked against maxSize first, so whichever text is
   * returned fits within maxSize.
   */
  protected String getDecoratedCode( IAIViolationData violationData, List<String> codeLines, int maxSize ) throws ExecutionException {

    if( violationData.getCtxSourceRange() == null ) {
      throw new ExecutionException( "Violation scope range cannot be null!" );
    }

    if( codeLines == null || codeLines.isEmpty() ) {
      throw new ExecutionException( "Extracted code cannot be empty!" );
    }

    String undecoratedCode = String.join(System.lineSeparator(), codeLines);
      
    if( undecoratedCode.length() > maxSize ) {
      throw new ExecutionException( "Extracted code is too long!" );
    }

    // Decoration numbers lines from the violation's own context range; if the result exceeds
    // maxSize, a warning is logged and the plain code is used instead.
    String decoratedCode = AICodeSnippetDecorator.decorate(violationData, codeLines, violationData.getCtxSourceRange());
    if( decoratedCode.length() > maxSize ) {
      Logger.getLogger().warn( "Decorated code snippet is too long! Using code without decoration...");
      return undecoratedCode;
    }

    return decoratedCode;
  }

  /**
   * Starts from the conversation read from the provider's fix prompt file and appends the
   * filled-in fix prompt as the final user message. An IOException while reading is logged and
   * rethrown as ExecutionException.
   */
  protected List<IAIMessage> getConversation(String rulePrompt, String methodBody, String violation) throws ExecutionException {
    try {
      List<IAIMessage> aiConversation = PromptUtil.readPromptFile(_promptsProvider.getFixPromptConversation());
      aiConversation.add(prepareFixPrompt(rulePrompt, methodBody, violation));
    
      return aiConversation;
    } catch (IOException e) {
      Logger.getLogger().warn(e);
      throw new ExecutionException("Running fix prompt failed, reason: " + e.getMessage(), e);
    }
  }

  /**
   * Works like getConversation for translation: it rejects a null or empty prompt, then appends it
   * unchanged as the last user message after the conversation read for this request.
   */
  protected List<IAIMessage> getTranslateConversation( String translatePrompt, OpenAITranslationRequest request ) throws ExecutionException {
    if( translatePrompt == null || translatePrompt.isEmpty() ) {
      throw new ExecutionException( "Prompt to be translated cannot be empty!" );
    }

    try {
      List<IAIMessage> aiConversation = PromptUtil.readPromptFile(_promptsProvider.getTranslationPromptConversation(request));
      aiConversation.add(new AIMessage("user", translatePrompt));
    
      return aiConversation;
    } catch (IOException e) {
      Logger.getLogger().warn(e);
      throw new ExecutionException("Running translation prompt failed, reason: " + e.getMessage(), e);
    }
  }

  /**
   * Both overloads pass the same 0.0 argument to PromptUtil; this one returns the whole answer,
   * and the other feeds chunks to the listener and returns nothing.
   */
  protected String runPrompt(List<IAIMessage> aiMessages, IAIService aiService) throws AIException {
    return PromptUtil.runPrompt(aiMessages, aiService, 0.0);
  }

  protected void runPrompt(List<IAIMessage> aiMessages, IRecommendationListener listener, IAIService aiService,
                           IProgressMonitor progress)
      throws AIException
  {
    PromptUtil.runPrompt(aiMessages, listener, aiService, 0.0, progress);
  }

  /**
   * The final step of a request: it receives the finished conversation, the looked-up service and
   * a progress subtask, and produces the recommendation returned to the caller.
   */
  interface ICallAI {

    AIRecommendation callAI(List<IAIMessage> conversation, IAIService aiService, IProgressMonitor progress)
        throws AIAuthorizationException, ExecutionException, AIException;
    
  }
}
