/*
 * Keeps a multi-turn chat with the AI service. Each request carries the system prompt, the stored
 * history and the new messages. Tool calls the model asks for go to registered handlers, and their
 * results are sent back until the model gives a final answer. stream and call(String,
 * IAIResponseHandler, IProgressMonitor) wrap the request in an IChatCompletion worker.
 * call(String, worker) builds the messages, call(List, worker) sends them and moves them with the
 * reply into history, and getResponseMessage recurses while handlers produce follow-up messages.
 * removeOlderMessages trims history and the prompt log together.
 */
package com.ellelia.xtest.ai.assistant.conversation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ellelia.xtest.ai.AIChatParameters;
import com.ellelia.xtest.ai.AIFunction;
import com.ellelia.xtest.ai.AIMessage;
import com.ellelia.xtest.ai.AISchemaResponseFormat;
import com.ellelia.xtest.ai.AITool;
import com.ellelia.xtest.ai.AIToolChoice;
import com.ellelia.xtest.ai.AIUtil;
import com.ellelia.xtest.ai.assistant.AIAssistantUtil;
import com.ellelia.xtest.common.SafeRunnable;
import com.ellelia.xtest.common.ai.ILlmPreferences;
import com.ellelia.xtest.common.ai.LlmPreferences;
import com.ellelia.xtest.common.ai.LlmPreferencesUtil;
import com.ellelia.xtest.common.api.ai.AIConfigException;
import com.ellelia.xtest.common.api.ai.AIException;
import com.ellelia.xtest.common.api.ai.AIOpenAIPreferencesException;
import com.ellelia.xtest.common.api.ai.AIRateLimitException;
import com.ellelia.xtest.common.api.ai.AISecureConnectionException;
import com.ellelia.xtest.common.api.ai.IAIChatParameters;
import com.ellelia.xtest.common.api.ai.IAIChatResponse;
import com.ellelia.xtest.common.api.ai.IAIChoice;
import com.ellelia.xtest.common.api.ai.IAIFunctionCallResult;
import com.ellelia.xtest.common.api.ai.IAIMessage;
import com.ellelia.xtest.common.api.ai.IAIResponseFormat;
import com.ellelia.xtest.common.api.ai.IAIStreamResult;
import com.ellelia.xtest.common.api.ai.IAITool;
import com.ellelia.xtest.common.api.ai.IAIToolCallResult;
import com.ellelia.xtest.common.api.ai.IAIToolChoice;
import com.ellelia.xtest.common.api.ai.assistant.IAssistantChatListener;
import com.ellelia.xtest.common.api.ai.assistant.IConversationPrompts;
import com.ellelia.xtest.common.api.ai.assistant.IExamplePrompts;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.common.text.StringUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Conversation {

   /**
    * Gives the system prompt, tool definitions, required function, temperature and the switches
    * that decide whether tool calls run. It is queried on every request and round rather than
    * cached, so its answers can change between rounds.
    */
   private final IConversationPrompts _prompts;
   /**
    * Single-call handlers keyed by function name, filled by register. They are used when the model
    * requests that function, or when a structured-output reply arrives for the required function.
    */
   private final Map<String, IFunctionCall> _functionCalls = new HashMap<>();
   /**
    * Handlers that answer a whole batch of tool calls at once, keyed by the function name of the
    * first call in the batch.
    */
   private final Map<String, IMultiFunctionCall> _multiFunctionCalls = new HashMap<>();
   /**
    * Rounds within the current prompt whose tool calls named an unknown function or a non-function
    * tool. A fourth such round aborts the prompt, and a completed prompt resets it to 0.
    */
   private int _invalidFunctionCallCount = 0;
   /**
    * Consecutive rounds in which a structured-output handler returned text while the same function
    * stayed required. Once it exceeds 2, further tool calls are switched off; it is reset after
    * each completed prompt.
    */
   private int _requiredFunctionRetryCount = 0;

   private final List<IAIMessage> _history = new ArrayList<>(); // only success history will be put in
   private final List<IAIMessage> _pending = new ArrayList<>(); // store temporary messages until all response is success
   /**
    * One entry per prompt that completed. Its size is the call count, and removeOlderMessages
    * trims it in step with _history.
    */
   private final List<String> _userPromptHistory = new ArrayList<>();

   private final IParasoftServiceContext _context;
   /**
    * Finish reason that makes call(List, worker) return at once without storing anything in
    * history.
    */
   private final static String STREAMED_RESULT_FAIL = "streamed_result_fail"; //$NON-NLS-1$

   public Conversation( IConversationPrompts prompts, IParasoftServiceContext context ) {

      _prompts = prompts;
      _context = context;
   }

   /**
    * Looked up through the service context on every call instead of being kept in a field; being
    * protected, it can be overridden.
    */
   protected ILlmPreferences getLlmPreferences() {

      return LlmPreferences.get( _context );
   }

   /**
    * Returns the AI provider configured in the preferences used by this conversation.
    *
    * @return  The provider.
    */
   public String getProvider() {

      ILlmPreferences prefs = getLlmPreferences();
      return prefs.getProvider();
   }

   /**
    * Reads a field as text. A missing field gives null, a JSON string gives its bare value, and
    * any other node, such as a parameters object, gives its JSON serialization, which callers can
    * parse again.
    */
   private static String getFieldValue( JsonNode node, String field ) {

      if( !node.has( field ) ) {
         return null;
      }
      JsonNode child = node.get( field );
      if( child.isTextual() ) {
         return child.textValue();
      }
      return child.toString();
   }

   /**
    * An IFunctionCall or IMultiFunctionCall is registered to a specified function name,
    * then it will be applied when invoking this function.
    */
   public void register( String functionName, Object functionCall ) {

      // The multi-call check comes first, so an object implementing both interfaces is registered
      // only as a multi-call handler. Objects of neither type are ignored, and a repeated name
      // replaces the earlier handler.
      if( functionCall instanceof IMultiFunctionCall ) {
         _multiFunctionCalls.put( functionName, (IMultiFunctionCall)functionCall );
      }
      else if( functionCall instanceof IFunctionCall ) {
         _functionCalls.put( functionName, (IFunctionCall)functionCall );
      }
   }

   /**
    * Runs the blocking chat request on its own single-thread executor so cancellation can be
    * honoured. A watcher thread polls the monitor every 100 ms and cancels the future with
    * interruption, while this thread waits on the result.
    */
   protected IAIChatResponse doChatCompletion( IAIChatParameters request, IProgressMonitor monitor ) throws AIException {

      final ExecutorService executor = Executors.newSingleThreadExecutor();
      final Future<IAIChatResponse> futureResponse = executor.submit( () -> {
         return AIUtil.getAIService( _context ).getChat( request );
      } );
      // Shutting down right after submit lets the executor's thread end once the request finishes;
      // the submitted task still runs.
      executor.shutdown();

      new Thread( new SafeRunnable() {

         @Override
         public void runImpl() {

            while( !futureResponse.isDone() ) {
               if( monitor.isCanceled() ) {
                  futureResponse.cancel( true );
               }
               try {
                  Thread.sleep( 100 );
               }
               catch( InterruptedException ie ) {
                  Thread.currentThread().interrupt();
               }
            }
         }
      } ).start();
      try {
         return futureResponse.get();
      }
      catch( CancellationException e ) {
         // A cancelled future surfaces here as CancellationException and becomes the
         // job-cancellation exception.
         throw AIUtil.getJobCancelationException();
      }
      catch( ExecutionException | InterruptedException e ) {
         // An AIException thrown by the service is unwrapped and rethrown with its own type; other
         // failures and interruption are wrapped as execution exceptions.
         if( e.getCause() instanceof AIException ) {
            throw (AIException)e.getCause();
         }
         throw AIUtil.getAIExecutionException( e );
      }
   }

   /**
    * Sends the prompt and relays the answer to the listener as streamed text deltas. When the
    * request forces a function or a JSON schema, a regular request is made instead.
    */
   public void stream( String userPrompt, IAssistantChatListener assistantListener, IProgressMonitor monitor )
      throws AIException {

      // The same worker serves every round of tool handling for this prompt, so each execute
      // overwrites the mode, choice and listener of the previous round.
      IChatCompletion worker = new IChatCompletion() {

         private boolean _useRegularChat;
         private IAIChoice _choice;
         private AIStreamResultListener _listener;

         @Override
         public void execute( IAIChatParameters request ) throws AIException {

            validateConfiguration();

            IAIToolChoice toolChoice = request.getToolChoice();
            IAIResponseFormat responseFormat = request.getResponseFormat();
            // A request whose tool choice has type function, or whose response format is
            // json_schema, goes through doChatCompletion and is never streamed.
            _useRegularChat = (toolChoice != null && "function".equals( toolChoice.getType() )) || //$NON-NLS-1$
               (responseFormat != null && "json_schema".equals( responseFormat.getType() )); //$NON-NLS-1$
            if( _useRegularChat ) {
               IAIChatResponse response = doChatCompletion( request, monitor );
               // Only the first choice of the response is used.
               _choice = response.getChoices().get( 0 );
            }
            else {
               _listener = new AIStreamResultListener( assistantListener, monitor );
               IAIStreamResult result = AIUtil.getAIService( _context ).streamChat( request );
               result.execute( _listener, monitor );
            }
         }

         // Fails before any request is sent when AI is disabled in the preferences or no chat
         // model is configured.
         private void validateConfiguration() throws AIException {

            ILlmPreferences prefs = getLlmPreferences();
            if( !prefs.isEnabled() ) {
               throw AIUtil.getDisabledAIException();
            }
            if( !LlmPreferencesUtil.isChatModelConfigured( prefs ) ) {
               throw AIAssistantUtil.createIncompleteConfigurationException( prefs );
            }
         }

         @Override
         public boolean isCanceled() {
            return monitor.isCanceled();
         }

         @Override
         public IAIMessage getResponseMessage() {

            if( _useRegularChat ) {
               // Reads from whichever path the last execute took; before any execute the choice
               // and listener are null, so null is returned.
               return _choice != null ? _choice.getMessage() : null;
            }
            return _listener != null ? _listener.getResponseMessage() : null;
         }

         @Override
         public String getFinishReason() {

            if( _useRegularChat ) {
               return _choice != null ? _choice.getFinishReason() : null;
            }
            return _listener != null ? _listener.getFinishReason() : null;
         }

         @Override
         public void notifyAgent( String agentName ) {

            assistantListener.setAgentUsed( agentName );
         }

         @Override
         public void showMessage( String message ) {

            // Blank messages aren't forwarded, but in regular mode completion is still signalled,
            // which is how showMessage("") ends a structured-output turn.
            if( UString.isNonEmptyTrimmed( message ) ) {
               assistantListener.textDeltaReceived( message );
            }
            if( _useRegularChat ) {
               // Only the regular path signals completion here.
               assistantListener.notifyCompleted();
            }
         }
      };
      call( userPrompt, worker );
   }

   /**
    * Runs one user prompt to its final answer: formats it, sends it, follows tool calls through
    * getResponseMessage, and records the prompt only if all of that succeeds.
    */
   protected IAIMessage call( String userPrompt, IChatCompletion worker ) throws AIException {

      _prompts.notifyCallStart();

      String prompt = _prompts.getFormattedPrompt( userPrompt );
      List<IAIMessage> requestMessages = new ArrayList<>();
      // When the last stored message carries tool calls, each of them gets a reply here, so the
      // assistant's tool calls are followed by answers before the new prompt.
      List<IAIToolCallResult> lastMessageToolCallResults = _history.isEmpty() ? null : _history.get( _history.size() - 1 ).getToolCallResults();
      if( lastMessageToolCallResults != null ) {
         int index = 0;
         int count = lastMessageToolCallResults.size();
         for( IAIToolCallResult result : lastMessageToolCallResults ) {
            // Every reply but the last says Done and the last one carries the prompt; with three
            // results the contents are Done, Done, prompt.
            requestMessages.add( new AIMessage( index < count - 1 ? "Done" : prompt, result ) );
            index++;
         }
      }
      else {
         requestMessages.add( new AIMessage( "user", prompt ) );
      }
      IAIMessage responseMessage;
      try {
         call( requestMessages, worker );
         responseMessage = getResponseMessage( worker );
      }
      finally {
         // Runs even on failure, pairing with notifyCallStart above.
         _prompts.notifyCallFinish();
      }

      // The counters and the prompt log change only when the whole exchange succeeded; an
      // exception skips these lines.
      _invalidFunctionCallCount = 0;
      _requiredFunctionRetryCount = 0;

      _userPromptHistory.add( userPrompt );
      return responseMessage;
   }

   /**
    * Checks the worker's latest reply and, when it calls tools or answers a required function,
    * runs the matching handlers. Their results are sent as the next round, and the method recurses
    * until no new messages are produced, returning the last reply.
    */
   private IAIMessage getResponseMessage( IChatCompletion worker ) throws AIException {

      IAIMessage responseMessage = worker.getResponseMessage();
      if( responseMessage == null ) {
         throw AIUtil.getNoResultException();
      }

      // A refusal is shown and returned without running any tools.
      String refusal = responseMessage.getRefusal();
      if( UString.isNonEmptyTrimmed( refusal ) ) {
         worker.showMessage( refusal );
         return responseMessage;
      }

      if( !_prompts.canInvokeToolCall() ) {
         return responseMessage;
      }

      String finishReason = worker.getFinishReason();
      String requiredFunction = _prompts.getRequiredFunction();
      // A required function that finishes with stop is processed too. This covers
      // structured-output replies that carry the result in their content instead of as tool calls.
      if( "tool_calls".equals( finishReason ) || (requiredFunction != null && "stop".equals( finishReason )) ) { //$NON-NLS-1$ //$NON-NLS-2$
         boolean handleStructureOutput = _prompts.useStructuredOutput() && requiredFunction != null;
         boolean removeRequiredFuncMsgPair = _prompts.shouldRemoveFromHistory( requiredFunction );
         List<IAIMessage> newMessages = new ArrayList<>();

         List<IAIToolCallResult> toolCallResults = responseMessage.getToolCallResults();
         if( UCollection.isNonEmpty( toolCallResults ) ) {
            // One-element array used as an out parameter that handleToolCalls sets when a call is
            // invalid.
            boolean[] invalidFunctionCall = new boolean[1];
            String functionName = "";
            // The first call's function name selects the batch handler below.
            IAIToolCallResult result = toolCallResults.get( 0 );
            IAIFunctionCallResult functionCallResult = result.getFunctionCallResult();
            if( functionCallResult != null ) {
               functionName = functionCallResult.getName();
            }
            int toolCallResultCount = toolCallResults.size();
            // A single call is applied directly. When there are several and the prompts can't
            // handle multiple calls, only the first is applied and the others get a note.
            if( toolCallResultCount == 1 ) {
               handleToolCalls( toolCallResults, false, newMessages, invalidFunctionCall );
            }
            else if( !_prompts.canHandleMultipleToolCalls() ) {
               handleToolCalls( toolCallResults, true, newMessages, invalidFunctionCall );
            }
            else {
               // A batch handler must return at least one value per tool call; value i becomes the
               // reply to call i.
               if( _multiFunctionCalls.containsKey( functionName ) ) {
                  IMultiFunctionCall handler = _multiFunctionCalls.get( functionName );
                  String[] returnValues = handler.apply( toolCallResults, _prompts );
                  for( int i = 0; i < toolCallResultCount; i++ ) {
                     newMessages.add( new AIMessage( returnValues[i], toolCallResults.get( i ) ) );
                  }
               }
               else {
                  handleToolCalls( toolCallResults, false, newMessages, invalidFunctionCall );
               }
            }
            if( invalidFunctionCall[0] ) {
               // The counter spans the rounds of one prompt, so the fourth round with an invalid
               // call throws the no-result exception.
               if( ++_invalidFunctionCallCount > 3 ) {
                  // Give up after repeated invalid function calls
                  throw AIUtil.getNoResultException();
               }
            }
         }
         // With structured output the reply carries the function's arguments as JSON content, so
         // the required function's handler is applied to that content rather than to tool-call
         // arguments.
         if( handleStructureOutput ) {
            IFunctionCall function = _functionCalls.get( requiredFunction );
            String responseContent = responseMessage.getContent();
            if( function != null && UString.isNonEmptyTrimmed( responseContent ) ) {
               String functionCallInvoke = function.apply( responseContent, _prompts );
               // A non-blank return is sent back as the next user message; a blank one ends the
               // turn through showMessage.
               if( UString.isNonEmptyTrimmed( functionCallInvoke ) ) {
                  String nextRequiredFunction = _prompts.getRequiredFunction();
                  // Counts consecutive rounds in which the same function stays required. With the
                  // count at 2 and the same function still required, it becomes 3, which exceeds 2
                  // and stops further tool calls. A different or absent required function resets
                  // it to 0.
                  int i = requiredFunction.equals( nextRequiredFunction ) ? ++_requiredFunctionRetryCount : 0;
                  _requiredFunctionRetryCount = i;
                  if( _requiredFunctionRetryCount > 2 ) {
                     _prompts.dontInvokeMoreToolCall();
                  }
                  newMessages.add( new AIMessage( "user", functionCallInvoke ) ); //$NON-NLS-1$
               }
               else {
                  worker.showMessage( "" ); //$NON-NLS-1$
               }

               if( removeRequiredFuncMsgPair ) {
                  // Remove current assistant message from message history and also its previous user message.
                  // This used for required function call with Structured Output option enabled.
                  removeMessagePair( responseMessage );
               }
            }
         }

         // The new round's messages are sent and the reply is checked again, so chains of tool
         // calls unwind by recursion.
         if( UCollection.isNonEmpty( newMessages ) ) {
            try {
               call( newMessages, worker );
            }
            catch( AIException e ) {
               // On failure the messages of the failed round are still kept in history after the
               // reply they respond to, and then the error propagates.
               _history.addAll( _pending );
               _pending.clear();
               throw e;
            }
            return responseMessage = getResponseMessage( worker );
         }
      }

      return responseMessage;
   }

   /**
    * Produces exactly one reply per tool call, in order. Non-function tools and unknown functions
    * get an error reply and set the invalid flag. Calls after the first (with onlyApplyFirst), or
    * every call once tool calls are disallowed, get a note, and known functions get their
    * handler's return value.
    */
   private void handleToolCalls( List<IAIToolCallResult> toolCallResults, boolean onlyApplyFirst,
      List<IAIMessage> newMessages, boolean[] invalidFunctionCall ) {

      int toolCallResultCount = toolCallResults.size();
      for( int i = 0; i < toolCallResultCount; i++ ) {
         IAIToolCallResult result = toolCallResults.get( i );
         IAIFunctionCallResult functionCallResult = result.getFunctionCallResult();
         if( functionCallResult == null ) {
            // Tool calls other than function calls are not supported
            invalidFunctionCall[0] = true;
            newMessages.add( new AIMessage( "A tool call without function is not supported", result ) ); //$NON-NLS-1$
            continue;
         }

         // LLM may call this function more than once in this tool-calls.
         // When complicated operations are involved, simplify them to a single function call.
         String functionName = functionCallResult.getName();
         if( _prompts.isDisallowMoreToolCall() || (i > 0 && onlyApplyFirst) ) {
            newMessages.add( new AIMessage( "The previous message already replied with the necessary result", result ) ); //$NON-NLS-1$
         }
         else if( _functionCalls.containsKey( functionName ) ) {
            IFunctionCall function = _functionCalls.get( functionName );
            // The handler receives the arguments as JSON text, and its return value becomes the
            // reply content.
            String functionCallInvoke = function.apply( functionCallResult.getArguments().toString(), _prompts );
            newMessages.add( new AIMessage( functionCallInvoke, result ) );
         }
         else {
            invalidFunctionCall[0] = true;
            newMessages.add( new AIMessage( "This function is not supported: " + functionName, result ) );
         }
      }

   }

   /**
    * Removes the user/assistant message pair where the assistant message is the specified assistant message.
    * It's expected that the messages are next to each other.
    */
   private void removeMessagePair( IAIMessage assistantMsg ) {

      // Uses the last occurrence of the message. If it isn't in the history the index is -1 and
      // nothing is removed; otherwise the pair is removed only when a user message directly
      // precedes it.
      int assistantIndex = _history.lastIndexOf( assistantMsg );
      int userIndex = assistantIndex - 1;
      if( userIndex >= 0 && "user".equals( _history.get( userIndex ).getRole() ) ) {
         _history.subList( userIndex, assistantIndex + 1 ).clear();
      }
   }

   /**
    * Sends one request made of the system prompt, the full history and the new messages, with
    * either tool definitions or a JSON schema response format. On success the new messages and the
    * reply are appended to history.
    */
   protected void call( List<IAIMessage> newMessages, IChatCompletion worker ) throws AIException {

      double temperature = _prompts.getTemperature();
      String systemPrompt = _prompts.getSystemPrompt();

      // Keep the new messages pending until the response succeeds
      _pending.clear();
      _pending.addAll( newMessages );

      List<IAIMessage> messages = new ArrayList<>();
      if( UString.isNonEmptyTrimmed( systemPrompt ) ) {
         messages.add( new AIMessage( "system", systemPrompt ) );
      }
      messages.addAll( _history );
      messages.addAll( newMessages );

      AIChatParameters params = new AIChatParameters().withMessages( messages )
         .withTemperature( temperature );
      String requiredFunction = _prompts.getRequiredFunction();
      ObjectNode structuredOutputSchema = getStructuredOutputSchema();
      // Without a schema every configured tool is offered, and a required function is forced
      // through the tool choice. With a schema no tools are sent, and the required function's
      // parameters schema is sent as the response format.
      if( structuredOutputSchema == null ) {
         List<IAITool> tools = new ArrayList<>();
         for( JsonNode toolCall : (ArrayNode)_prompts.getToolCalls() ) {
            String name = getFieldValue( toolCall, "name" ); //$NON-NLS-1$
            String desc = getFieldValue( toolCall, "description" ); //$NON-NLS-1$
            String parameters = getFieldValue( toolCall, "parameters" ); //$NON-NLS-1$
            // The parameters text is parsed back into a JSON object for the function definition.
            AIFunction function = new AIFunction( name, desc, new JSONObject( parameters ) );
            tools.add( new AITool( function ) );
         }
         params.withTools( tools );
         if( requiredFunction != null ) {
            params.withToolChoice( new AIToolChoice( requiredFunction ) );
         }
      }
      else {
         params.withResponseFormat( new AISchemaResponseFormat( requiredFunction, true,
            new JSONObject( structuredOutputSchema.toString() ) ) );
      }

      // Multi-agent prompts report the active agent to the worker before each request.
      if( _prompts instanceof IAIMultiAgent ) {
         worker.notifyAgent( ((IAIMultiAgent)_prompts).getCurrentAgent() );
      }
      // Before the time-consuming request is sent
      if( worker.isCanceled() ) {
         throw AIUtil.getJobCancelationException();
      }

      try {
         // Provider and connection exceptions are rethrown as new exceptions of the right kind;
         // other AI exceptions keep their type, and anything else is wrapped as an execution exception.
         worker.execute( params );
      }
      catch( AIOpenAIPreferencesException e ) {
         throw new AIConfigException( e.getOpenAIPreferencesMessage(), e.getLocalizedMessage() );
      }
      catch( AIRateLimitException e ) {
         throw new AIRateLimitException( e.getLocalizedMessage(), e );
      }
      catch( AISecureConnectionException e ) {
         throw new AISecureConnectionException( e.getLocalizedMessage(), e );
      }
      catch( AIException e ) {
         throw e;
      }
      catch( Exception e ) {
         throw AIUtil.getAIExecutionException( e );
      }

      String finishReason = worker.getFinishReason();
      // When exception occurred, this may be set to "streamed_result_fail" but will be skipped directly for further
      // process. So we won't add the content into history after this.
      if( STREAMED_RESULT_FAIL.equals( finishReason ) ) {
         return;
      }
      // A length finish means the reply was cut off, so it is rejected instead of stored.
      if( "length".equals( finishReason ) ) { //$NON-NLS-1$
         throw AIUtil.getIncompleteResultException();
      }
      // After the stream is completed
      if( worker.isCanceled() ) {
         throw AIUtil.getJobCancelationException();
      }

      IAIMessage responseMessage = worker.getResponseMessage();
      if( responseMessage == null ) {
         throw AIUtil.getNoResultException();
      }
      String content = responseMessage.getContent();
      // Null content is stored as an empty string, so later reads of history content don't get
      // null.
      if( content == null ) {
         content = ""; //$NON-NLS-1$
         responseMessage.setContent( content );
      }

      // The response succeeded, so the pending messages go into the history
      _history.addAll( _pending );
      _pending.clear();
      _history.add( responseMessage );
   }

   /**
    * Uses the parameters object of the first tool definition as the schema. Returns null when
    * structured output is off, no function is required or no tools are defined, and call(List,
    * worker) then offers tools instead.
    */
   private ObjectNode getStructuredOutputSchema() {

      // Only supports single required function with valid parameters
      if( _prompts.useStructuredOutput() && _prompts.getRequiredFunction() != null ) {
         ArrayNode toolCalls = (ArrayNode)_prompts.getToolCalls();
         return toolCalls.isEmpty() ? null : (ObjectNode)toolCalls.get( 0 ).get( "parameters" ); //$NON-NLS-1$
      }
      return null;
   }

   public int getCallCount() {

      // Counts completed prompts, not requests; tool-call rounds don't add to it.
      return getUserPromptHistoryInternal().size();
   }

   /**
    * Returns the history of the conversation.
    *
    * @return  The list of messages in {@link AIMessage} format, after the initial prompt.
    */
   protected List<IAIMessage> getHistory() {

      // The live list is returned, so removeOlderMessages and subclasses change the conversation
      // through it.
      return _history;
   }

   /**
    * Removes some messages that are earlier in the history, to prevent exceeding
    * the context limit for the ai service.
    */
   public boolean removeOlderMessages() {

      // Returns false when nothing has been asked yet. Otherwise a quarter of the prompts, at
      // least one, are removed oldest first from both the history and the prompt log.
      int callCount = getCallCount();
      if( callCount == 0 ) {
         return false;
      }
      // avoid removing too few user messages.
      int userMessagesToRemove = callCount / 4;
      if( userMessagesToRemove == 0 ) {
         userMessagesToRemove = 1;
      }
      // should be greater than 0 as callCount is greater than 0.
      int userMessageEncountered = 0;
      int beginIndex = 1;
      int index = 0;
      // get the index
      List<IAIMessage> history = getHistory();
      // The loop stops on the user message just past those to remove. With 8 prompts and history U
      // A U A U A ..., 2 are removed: the first U is at 0, the third U at 4 stops the loop, and
      // entries 0 to 3 are cleared. Without such a message, index ends at the history size.
      for( IAIMessage msg : history ) {
         if( "user".equals( msg.getRole() ) ) { //$NON-NLS-1$
            if( userMessageEncountered == 0 ) {
               beginIndex = index;
            }
            if( userMessagesToRemove == userMessageEncountered++ ) {
               break;
            }
         }
         index++;
      }

      // removing first user message and the assistant reply after it.
      // Clear all of the user message and assistant reply up till the endIndex user message
      history.subList( beginIndex, index ).clear();
      // The prompt log loses the same number of oldest entries, keeping getCallCount in step with
      // the history.
      getUserPromptHistoryInternal().subList( 0, userMessagesToRemove ).clear();

      return true;
   }

   public IExamplePrompts getExamplePrompts() {

      return _prompts.getExamplePrompts();
   }

   public double getTemperature( int callCount ) {

      return _prompts.getTemperature();
   }

   public List<String> getUserPromptHistory() {

      // A copy, so callers can't alter the log used for call counting.
      return new ArrayList<>( getUserPromptHistoryInternal() );
   }

   protected List<String> getUserPromptHistoryInternal() {

      return _userPromptHistory;
   }

   /**
    * Non-streaming entry point where each round is a plain request. The final reply is passed to
    * the handler unless it is a refusal, which is thrown as an AIException.
    */
   public void call( String userPrompt, IAIResponseHandler responseHandler, IProgressMonitor monitor )
      throws AIException {

      IChatCompletion worker = new IChatCompletion() {

         private IAIChoice choice;

         @Override
         public void execute( IAIChatParameters request ) throws AIException {

            IAIChatResponse response = doChatCompletion( request, monitor );
            choice = response.getChoices().get( 0 );
         }

         @Override
         public boolean isCanceled() {
            return monitor.isCanceled();
         }

         @Override
         public IAIMessage getResponseMessage() {
            return choice != null ? choice.getMessage() : null;
         }

         @Override
         public String getFinishReason() {
            return choice != null ? choice.getFinishReason() : null;
         }

         @Override
         public void notifyAgent( String agentName ) {}

         @Override
         public void showMessage( String message ) {}
      };
      IAIMessage responseMessage = call( userPrompt, worker );
      if( responseMessage != null ) {
         String refusal = responseMessage.getRefusal();
         if( StringUtil.hasContent( refusal ) ) {
            throw new AIException( refusal );
         }
         responseHandler.handle( responseMessage );
      }
   }
}
