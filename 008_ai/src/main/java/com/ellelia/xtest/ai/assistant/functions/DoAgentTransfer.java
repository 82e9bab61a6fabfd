/*
 * Implements the do_agent_transfer tool, which moves the conversation to another agent and
 * forwards the user's prompt to it. A single call parses JSON arguments, picks the candidate
 * agents, records the prompt and language, and asks the runtime to transfer. The batch apply takes
 * every tool call of one response and performs at most one real transfer. Other transfers to the
 * same first agent get their forwarded prompt as their result, while other tools and transfers to
 * different agents are set aside.
 */
package com.ellelia.xtest.ai.assistant.functions;

import com.ellelia.xtest.common.api.ai.IAIFunctionCallResult;
import com.ellelia.xtest.common.api.ai.IAIToolCallResult;
import com.ellelia.xtest.common.api.ai.assistant.IAIAssistantFunction;
import com.ellelia.xtest.common.api.ai.assistant.IAIAssistantFunctionContext;
import com.ellelia.xtest.common.api.ai.assistant.IAIAssistantFunctionResult;
import com.ellelia.xtest.common.api.ai.assistant.IAIAssistantFunctionRuntime;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DoAgentTransfer implements IAIAssistantFunction, IAIAssistantMultiFunctionHandler {

  public static final String FUNCTION_NAME = "do_agent_transfer";

  @Override
  public String getName() {
    return FUNCTION_NAME;
  }

  /**
   * Jackson binds the JSON properties agent, agent1, agent2, agent3, userPrompt and userLanguage
   * through these setters, and any of them may be absent.
   */
  public static class Arguments {
    private String _agent;
    private String _agent1;
    private String _agent2;
    private String _agent3;

    private String _userPrompt;
    private String _userLanguage;

    
    
    public String getAgent() {
      return _agent;
    }

    public void setAgent(String agent) {
      this._agent = agent;
    }
    
    public String getAgent1() {
      return _agent1;
    }

    public void setAgent1(String agent1) {
      this._agent1 = agent1;
    }
    
    public String getAgent2() {
      return _agent2;
    }

    public void setAgent2(String agent2) {
      this._agent2 = agent2;
    }
    
    public String getAgent3() {
      return _agent3;
    }

    public void setAgent3(String agent3) {
      this._agent3 = agent3;
    }

    public String getUserPrompt() {
      // an omitted prompt is empty, so the result messages and the forwarded prompt can be built
      return _userPrompt != null ? _userPrompt : "";
    }

    public void setUserPrompt(String userPrompt) {
      this._userPrompt = userPrompt;
    }

    public String getUserLanguage() {
      return _userLanguage;
    }

    public void setUserLanguage(String userLanguage) {
      this._userLanguage = userLanguage;
    }
  }

  /**
   * Candidates keep insertion order, so the first element is agent, or agent1 when agent is null.
   * Duplicates collapse: agent1 A, agent2 A and agent3 B give [A, B].
   */
  private Set<String> getAgents(Arguments args, IAIAssistantFunctionRuntime functionRuntime) {
    // use the single agent if given, otherwise agent1 to agent3
    String agent = args.getAgent();
    Set<String> newAgentCandidates = new LinkedHashSet<>(agent != null ? Collections.singleton(agent) : 
      Arrays.asList(args.getAgent1(), args.getAgent2(), args.getAgent3()));
    
    // The set can still end up empty if every agent is disabled; the batch path then reports that
    // call as a failure.
    functionRuntime.validateTransferAgents(newAgentCandidates);
    
    return newAgentCandidates;
  }

  /**
   * Unparsable arguments end the turn with the failure text for the user. A failed transfer
   * instead forwards the failure text and allows further tool calls. On success, the prompt is
   * forwarded in the new agent's format.
   */
  @Override
  public IAIAssistantFunctionResult apply(IAIAssistantFunctionRuntime functionRuntime, String arguments) {
    Arguments args = functionRuntime.parse(arguments, Arguments.class);
    if (args == null) {
      return functionRuntime.buildMessageAndRespondToUser("failure");
    }

    Set<String> newAgentCandidates = getAgents(args, functionRuntime);
    
    String userPrompt = args.getUserPrompt();
    functionRuntime.putResult("USER_PROMPT", userPrompt);
    IAIAssistantFunctionContext context = functionRuntime.getContext();
    context.setUserLanguage(args.getUserLanguage());

    if (functionRuntime.doTransfer(newAgentCandidates, userPrompt)) {
      return functionRuntime.forwardUserPrompt(userPrompt);
    } else {
      // fail and report failure to user
      return functionRuntime.buildMessageAndForward("failure");
    }
  }

  /**
   * Take the calls [transfer to A, other tool, transfer to A, transfer to B]. Entries 1 and 3 are
   * set aside, entry 0 performs the single transfer to A, and entry 2 gets its own forwarded
   * prompt. Null entries mark transfers waiting on that decision.
   */
  @Override
  public IAIAssistantFunctionResult[] apply(IAIAssistantFunctionRuntime functionRuntime, List<IAIToolCallResult> toolCalls) {
    // This is the first agent of the chosen transfer; only later calls whose first agent equals it
    // share that transfer.
    String currTransfer = null;
    int transferIndex = 0;
    int toolCallResultCount = toolCalls.size();
    IAIAssistantFunctionResult[] aFunctionResults = new IAIAssistantFunctionResult[toolCallResultCount];

    // Each transfer call's prompt is kept for the final pass, because USER_PROMPT in the runtime
    // is overwritten by every call.
    String[] userPrompts = new String[toolCallResultCount];
    for (int i = 0; i < toolCallResultCount; i++) {
      IAIToolCallResult toolCallResult = toolCalls.get(i);
      String functionName = "";
      String functionArguments = "";
      IAIFunctionCallResult functionCallResult = toolCallResult.getFunctionCallResult();
      if (functionCallResult != null) {
        functionName = functionCallResult.getName();
        functionArguments = functionCallResult.getArguments().toString();
      }
      if (!FUNCTION_NAME.equals(functionName)) {
        // set tool for separated processing
        aFunctionResults[i] = functionRuntime.buildMessageAndForward("setAside");
      } else {
        Arguments args = functionRuntime.parse(functionArguments, Arguments.class);
        if (args == null) {
          aFunctionResults[i] = functionRuntime.buildMessageAndForward("failure");
          continue;
        }

        userPrompts[i] = args.getUserPrompt();
        functionRuntime.putResult("USER_PROMPT", userPrompts[i]);
        Set<String> newAgentCandidates = getAgents(args, functionRuntime);
        // An empty candidate set fails this call without making it the chosen transfer.
        if (newAgentCandidates.isEmpty()) {
          aFunctionResults[i] = functionRuntime.buildMessageAndForward("failure");
          continue;
        }
        String firstAgent = newAgentCandidates.iterator().next();
        if (currTransfer == null) {
          currTransfer = firstAgent;
          transferIndex = i;
          // continue to decide whether use do_agent_transfer as result
          aFunctionResults[i] = null;
        } else if (currTransfer.equals(firstAgent)) {
          // continue to decide whether use do_agent_transfer as result
          aFunctionResults[i] = null;
        } else {
          aFunctionResults[i] = functionRuntime.buildMessageAndForward("setAside");
        }
      }
    }

    // Assumes at least one tool call. The entry of the chosen transfer call is overwritten; entry 0
    // is used only if no transfer was chosen.
    IAIToolCallResult toolCallResult = toolCalls.get(transferIndex);
    String functionArguments = "";
    IAIFunctionCallResult functionCallResult = toolCallResult.getFunctionCallResult();
    if (functionCallResult != null) {
      functionArguments = functionCallResult.getArguments().toString();
    }

    // do the transfer with the arguments of the chosen transfer call
    aFunctionResults[transferIndex] = apply(functionRuntime, functionArguments);

    // Starts at 1 because entry 0 can only be null as the chosen transfer, which was filled above.
    for (int i = 1; i < toolCallResultCount; i++) {
      if (aFunctionResults[i] == null) {
        // use do_agent_transfer as result
        aFunctionResults[i] = functionRuntime.forwardUserPrompt(userPrompts[i]);
      }
    }

    return aFunctionResults;
  }
  
}
