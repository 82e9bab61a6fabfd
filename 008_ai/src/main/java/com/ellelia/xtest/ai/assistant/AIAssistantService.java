/*
 * Builds assistant chats from the first assistant configuration and routes the model's tool calls
 * to assistant functions. createAssistantChat gathers functions into a map keyed by name, starting
 * with the agent-transfer function and then adding the configuration's own. It builds prompts with
 * an optional documentation provider. For each function it registers a call adapter on the chat,
 * plus a multi-call adapter for functions that handle several tool calls at once. Each adapter
 * runs its function with a runtime from one shared function context, reports the function name to
 * the run listener, and stops further tool calls when a result asks for that.
 */
package com.ellelia.xtest.ai.assistant;

import com.ellelia.xtest.ai.assistant.conversation.IFunctionCall;
import com.ellelia.xtest.ai.assistant.conversation.IMultiFunctionCall;
import com.ellelia.xtest.ai.assistant.functions.DoAgentTransfer;
import com.ellelia.xtest.ai.assistant.functions.IAIAssistantMultiFunctionHandler;
import com.ellelia.xtest.common.api.ai.IAIFunctionCallResult;
import com.ellelia.xtest.common.api.ai.IAIToolCallResult;
import com.ellelia.xtest.common.api.ai.assistant.IAIAssistantConfiguration;
import com.ellelia.xtest.common.api.ai.assistant.IAIAssistantFunction;
import com.ellelia.xtest.common.api.ai.assistant.IAIAssistantFunctionContext;
import com.ellelia.xtest.common.api.ai.assistant.IAIAssistantFunctionResult;
import com.ellelia.xtest.common.api.ai.assistant.IAIAssistantService;
import com.ellelia.xtest.common.api.ai.assistant.IAssistantChat;
import com.ellelia.xtest.common.api.ai.assistant.IConversationPrompts;
import com.ellelia.xtest.common.api.ai.assistant.IDocumentationProvider;
import com.ellelia.xtest.common.api.ai.assistant.IDocumentationRetriever;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AI Assistant Service implementation.
 */
public class AIAssistantService implements IAIAssistantService {

  /**
   * Keyed by getName(): a later function with the same name replaces an earlier one, so a
   * configuration function named like DoAgentTransfer overrides it.
   */
  private static void register(IAIAssistantFunction f, Map<String,IAIAssistantFunction> functions) {
    functions.put(f.getName(), f);
  }
  
  @Override
  public IAssistantChat createAssistantChat(IParasoftServiceContext context, IDocumentationRetriever.IClientRunEventListener listener ) {
    Map<String,IAIAssistantFunction> functions = new HashMap<>();
    register( new DoAgentTransfer(), functions );

    // Only the first configuration is used; an empty list makes get(0) throw.
    IAIAssistantConfiguration config =  AIAssistantUtil.getAIAssistantConfigurations(context).get(0);
    IDocumentationRetriever retriever = config.getDocumentationRetriever();
    IDocumentationProvider  docProvider = null;
    // Without a retriever, the prompts are built with a null documentation provider.
    if (retriever != null) {
      docProvider = new AIAssistantDocumentationProvider( config.getDocumentationRetriever(), listener, context);
    }

    IConversationPrompts chatPrompts = config.getPrompts(docProvider);

    List<IAIAssistantFunction> configFunctions = config.getFunctions();
    if( configFunctions != null ) {
      configFunctions.forEach( f->register(f,functions) );
    }

    IAssistantChat assistantChat = new AIAssistantChat(chatPrompts, context);
    // One function context, carrying the run listener, is shared by every function registered on
    // this chat.
    IAIAssistantFunctionContext functionContext = config.createContext();
    functionContext.setRunListener(listener);
    functions.forEach((name,f)->{
      // The adapter captures the name under which the function was registered, so the runtime and
      // listener see that key.
      IFunctionCall fc = (args,prompts) -> applyFunctionCall(name, args, f, functionContext, prompts, listener, context);
      assistantChat.register(name, fc);
      if( f instanceof IAIAssistantMultiFunctionHandler ) {
        // The multi-call adapter passes chatPrompts captured at creation rather than the prompts
        // argument supplied by the chat, whereas the single-call adapter uses the supplied
        // prompts.
        IMultiFunctionCall mfc = (toolCalls,prompts) -> applyMultiFunctionCall(name, toolCalls, (IAIAssistantMultiFunctionHandler)f, functionContext, chatPrompts, listener, context);
        assistantChat.register(name, mfc);
      }
    });

    return assistantChat;
  }

  private static String applyFunctionCall(
    String name,
    String args,
    IAIAssistantFunction f,
    IAIAssistantFunctionContext context,
    IConversationPrompts prompts,
    IDocumentationRetriever.IClientRunEventListener listener,
    IParasoftServiceContext serviceContext)
  {
    // The runtime is built per call from the shared context, using the current prompts and the
    // function name.
    IAIAssistantFunctionResult result = f.apply( context.getFunctionRuntime(prompts, name, serviceContext), args);
    listener.setFunctionUsed(name);
    // A result can end tool calling for the conversation through isDisallowMoreToolCalls.
    if(result.isDisallowMoreToolCalls()) {
      prompts.dontInvokeMoreToolCall();
    }
    return result.getReturnValue();
  }

  private static String[] applyMultiFunctionCall(
    String name,
    List<IAIToolCallResult> toolCalls,
    IAIAssistantMultiFunctionHandler f,
    IAIAssistantFunctionContext context, 
    IConversationPrompts prompts,
    IDocumentationRetriever.IClientRunEventListener listener,
    IParasoftServiceContext serviceContext) 
  {
    // The handler gets all tool calls at once; results are read by tool-call position, so it
    // returns at least one result per call.
    IAIAssistantFunctionResult[] results = f.apply( context.getFunctionRuntime(prompts, name, serviceContext), toolCalls);
    final String[] returnValues = new String[toolCalls.size()];
    for( int i = 0; i < returnValues.length; i++ ) {
      IAIToolCallResult toolCall = toolCalls.get(i);
      IAIFunctionCallResult functionCallResult = toolCall.getFunctionCallResult();
      // The listener hears the name once per tool call that carries a function-call result; calls
      // without one still get a return value.
      if( functionCallResult != null ) {
        listener.setFunctionUsed(name);
      }
      if( results[i].isDisallowMoreToolCalls() ) {
        prompts.dontInvokeMoreToolCall();
      }
      // returnValues[i] answers toolCalls.get(i); for example, three tool calls yield a
      // three-element array in the same order.
      returnValues[i] = results[i].getReturnValue();
    }

    return returnValues;
  }

  /**
   * Convert markdown to HTML. 
   * @param contents - markdown content
   * @return content convert to HTML. 
   */
  @Override
  public String markdownToHTML(String contents) {
    return AIAssistantUtil.convertMarkdownToHTML(contents);
  }

  /**
   *  Initializes the AI Assistant configurations.
   */
  @Override
  public void initialize(IParasoftServiceContext context) {
    // Sets up, through AIAssistantUtil, the configurations that getConfigurations and
    // createAssistantChat later read.
    AIAssistantUtil.initializeAIAssistantConfigurations(context);
  }
  
  /**
   * Method to do company branding
   */
  @Override
  public String doCompanySubstitution(StringBuilder html, String httpLinkAdd) {
    return AIAssistantUtil.doCompanySubstitution(html, httpLinkAdd);
  }

  /**
   * Method to retrieve AI Assistant configurations
   * @return AI Assistant configurations that can be used.
   */
  @Override
  public List<IAIAssistantConfiguration> getConfigurations(IParasoftServiceContext context) {
    return AIAssistantUtil.getAIAssistantConfigurations(context);
  }

}
