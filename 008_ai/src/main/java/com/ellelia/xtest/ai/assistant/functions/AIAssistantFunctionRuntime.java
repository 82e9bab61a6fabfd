/*
 * Runs one assistant function call by filling prompt templates with placeholder values and
 * wrapping the text in results. Functions call putResult, then buildMessageAndForward or
 * buildMessageAndRespondToUser, which differ only in whether further tool calls are disallowed.
 * Transfers, resets and agent lookups take effect only when the prompts are an IAIMultiAgent;
 * otherwise they fail, do nothing or give an empty value.
 */
package com.ellelia.xtest.ai.assistant.functions;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ellelia.xtest.ai.assistant.conversation.IAIMultiAgent;
import com.ellelia.xtest.common.api.ai.assistant.IAIAssistantFunctionContext;
import com.ellelia.xtest.common.api.ai.assistant.IAIAssistantFunctionResult;
import com.ellelia.xtest.common.api.ai.assistant.IAIAssistantFunctionRuntime;
import com.ellelia.xtest.common.api.ai.assistant.IConversationPrompts;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AIAssistantFunctionRuntime implements IAIAssistantFunctionRuntime {

  private final IAIAssistantFunctionContext _context;
  private final IConversationPrompts _prompts;
  private final String _functionName;
  /**
   * Keys are stored without the leading $. A later putResult with the same key overwrites the
   * value for every later build in this runtime.
   */
  private final Map<String, String> _result = new HashMap<>();
  private final IParasoftServiceContext _serviceContext;

  public AIAssistantFunctionRuntime(IAIAssistantFunctionContext context, IConversationPrompts prompts, String functionName, IParasoftServiceContext serviceContext) {
    this._context = context;
    this._prompts = prompts;
    this._functionName = functionName;
    this._serviceContext = serviceContext;

    // Seeded so every template can use $FUNCTION_NAME.
    putResult("FUNCTION_NAME", functionName);
  }

  @Override
  public IAIAssistantFunctionResult buildMessageAndForward(String formattedResultKey) {
    return new AIAssistantFunctionResult(getFunctionResultString(formattedResultKey), false);
  }

  @Override
  public IAIAssistantFunctionResult buildMessageAndRespondToUser(String formattedResultKey) {
    return new AIAssistantFunctionResult(getFunctionResultString(formattedResultKey), true);
  }

  /**
   * True only if the transfer to the candidates succeeds and, when a fallback agent is found for
   * userPrompt, the second transfer to it also succeeds. Any exception counts as failure, and the
   * set is copied to a list in its iteration order.
   */
  @Override
  public boolean doTransfer(Set<String> newAgentCandidates, String userPrompt) {
    if(_prompts instanceof IAIMultiAgent multiAgent){
      try {
        if(!multiAgent.doTransfer(new ArrayList<>(newAgentCandidates))){
          return false;
        }

        String fallbackNewAgent = multiAgent.getFallbackAgent(userPrompt, _serviceContext);
        if(fallbackNewAgent != null){
          if(!multiAgent.doTransfer(Arrays.asList(fallbackNewAgent))){
            return false;
          }
        }
      } catch (Exception e) {
        // fail and report failure to user
        return false;
      }
    } else {
      return false;
    }
    
    return true;
  }
  
  public void forceResetWhenCallFinish() {
    if (_prompts instanceof IAIMultiAgent multiAgent) {
      multiAgent.forceResetWhenCallFinish();
    }
  }

  @Override
  public IAIAssistantFunctionResult forwardUserPrompt(String userPrompt) {
    return new AIAssistantFunctionResult(getFormattedPrompt(userPrompt), false);
  }

  @Override
  public IAIAssistantFunctionContext getContext() {
    return _context;
  }

  public String getCurrentAgent() {
    return _prompts instanceof IAIMultiAgent multiAgent ? multiAgent.getCurrentAgent() : "";
  }

  public String getFormattedPrompt(String userPrompt) {
    return _prompts.getFormattedPrompt(userPrompt);
  }

  /**
   * Each $KEY in the template is replaced by its value. For example, a template of Moving on:
   * $USER_PROMPT with USER_PROMPT set to run tests gives Moving on: run tests. A missing template
   * yields a fixed apology instead.
   */
  public String getFunctionResultString(String formattedResultKey) {
    String result = _prompts.getFunctionResultString(_functionName, formattedResultKey);
    if (result == null) {
      Logger.getLogger().debug("Missing property in the requestPrompts file: result." + _functionName + "." + formattedResultKey);
      return "Sorry, something went wrong. Please start a new run.";
    }
    for (Map.Entry<String, String> entry : _result.entrySet()) {
      result = result.replace("$" + entry.getKey(), entry.getValue());
    }
    return result;
  }

  public IConversationPrompts getPrompts() {
    return _prompts;
  }

  /**
   * A new Jackson ObjectMapper is built on each call. Malformed JSON, or an unknown property under
   * Jackson defaults, gives null, which callers treat as failure.
   */
  @Override
  public <T> T parse(String arguments, Class<T> valueType) {
    try {
      ObjectMapper mapper = new ObjectMapper();
      return mapper.readValue(arguments, valueType);
    } catch (JsonProcessingException e) {
      Logger.getLogger().debug("Failed to parse arguments: " + arguments);
      return null;
    }
  }

  @Override
  public void putResult(String key, String value) {
    _result.put(key, value);
  }

  public void setRequiredFunction(String requiredFunction) {
    _prompts.setRequiredFunction(requiredFunction);
  }

  /**
   * Mutates the given set. Disabled agents are removed first and required agents added afterwards,
   * so a required agent stays even if it is also disabled.
   */
  @Override
  public void validateTransferAgents(Set<String> newAgentCandidates) {
    if(_prompts instanceof IAIMultiAgent multiAgent){
      newAgentCandidates.removeAll(multiAgent.getDisabledAgents());
      newAgentCandidates.addAll(multiAgent.getRequiredAgents());
    }
  }
  
  /**
   * Returns null when abort is not TRUE, including null, and when whatToDoNext is blank without
   * abortEvenIfNoWhatToDoNext. A non-blank whatToDoNext is moved to the initial agent and
   * forwarded, or the failure text is forwarded instead, with tool calls still allowed.
   */
  public IAIAssistantFunctionResult doAbort(Boolean abort, String whatToDoNext, boolean abortEvenIfNoWhatToDoNext) {
    if (!Boolean.TRUE.equals(abort)) {
      return null;
    }

    if (abortEvenIfNoWhatToDoNext && UString.isEmptyTrimmed(whatToDoNext)) {
      // nothing to continue with, so reset and ask the user what to do next
      forceResetWhenCallFinish();
      
      return buildMessageAndRespondToUser("askWhatNext");
    }

    String formattedPrompt = null;
    if (UString.isNonEmptyTrimmed(whatToDoNext)) {
      Set<String> newAgentCandidates = getInitAgentSet();
      if (doTransfer(newAgentCandidates, whatToDoNext)) {
        formattedPrompt = getFormattedPrompt(whatToDoNext);
      } else {
        formattedPrompt = getFunctionResultString("failure");
      }
    }
    return formattedPrompt == null ? null : new AIAssistantFunctionResult(formattedPrompt, false);
  }

  /**
   * Holds only the initial agent, and stays empty when the prompts are not multi-agent.
   */
  private Set<String> getInitAgentSet() {
    Set<String> initAgentSet = new HashSet<>();
    if (_prompts instanceof IAIMultiAgent multiAgent) {
      initAgentSet.add(multiAgent.getInitAgent());
    }
    return initAgentSet;
  }

  /**
   * With structured output, the message goes straight to the context and the result carries no
   * text. Otherwise it fills the tellUser template as $MESSAGE_TO_USER. Both ways stop further
   * tool calls.
   */
  public IAIAssistantFunctionResult outputToUser(String messageToUser) {
    if (_prompts.useStructuredOutput()) {
      _context.showMessage(messageToUser);
      return new AIAssistantFunctionResult(null, true);
    } else {
      putResult("MESSAGE_TO_USER", messageToUser);

      return buildMessageAndRespondToUser("tellUser");
    }
  }
}
