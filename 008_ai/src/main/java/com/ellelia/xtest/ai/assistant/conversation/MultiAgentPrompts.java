/*
 * Routes every prompt, tool and policy query to whichever registered agent is current, and moves
 * between agents when the model asks for a transfer. The Builder registers agents by name, and
 * build picks the starting agent. notifyCallStart clears the per-call transfer history and
 * candidate lists. doTransfer then switches agents while avoiding ones already visited in this
 * call, and notifyCallFinish returns to the initial agent when forced or when the current agent's
 * exit policy is ALWAYS. Every switch goes through setAgent, which resets the newly chosen agent
 * and appends it to the history.
 */
package com.ellelia.xtest.ai.assistant.conversation;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.ellelia.xtest.ai.AIUtil;
import com.ellelia.xtest.common.api.ai.AINoResultException;
import com.ellelia.xtest.common.api.ai.assistant.IExamplePrompts;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MultiAgentPrompts implements IAIMultiAgent{
   /**
    * Agents keyed by getAgentName; adding a second agent with the same name replaces the first in
    * this map.
    */
   private final Map<String, IAIAgent> _map = new HashMap<>();
   /**
    * Names of agents registered with ExitPolicy.ALWAYS, checked in notifyCallFinish to send
    * control back to the initial agent.
    */
   private final Set<String> _exitAlways = new HashSet<>();
   private String _initAgent;
   private boolean _resetWhenCallFinish;
   private String _currAgent;
   private Set<String> _requiredTransferAgents = new LinkedHashSet<>();
   private Set<String> _disabledTransferAgents = new LinkedHashSet<>();
   private IAIAgent _curr;
   /**
    * Insertion-ordered names of agents entered during the current call; its first element is the
    * agent that was current when notifyCallStart ran.
    */
   private final Set<String> _transferHistory = new LinkedHashSet<>();
   /**
    * For the current call, the candidate list each agent offered on its last multi-candidate
    * transfer; these lists shrink as visited names are removed during backtracking.
    */
   private final Map<String, List<String>> _transferCandidateMap = new HashMap<>();

   public static class Builder{
      private MultiAgentPrompts _agents = new MultiAgentPrompts();
      public Builder(){
      }
      public Builder withAgent(IAIAgent agent) {
         String agentName = agent.getAgentName();
         IAIAgent.ExitPolicy exitPolicy = agent.getExitPolicy();
         _agents._map.put(agentName, agent);
         if(exitPolicy == IAIAgent.ExitPolicy.ALWAYS){
            _agents._exitAlways.add(agentName);
         }
         return this;
      }
      public Builder withRequiredTransferAgent(IAIAgent agent) {
         _agents._requiredTransferAgents.add(agent.getAgentName());
         return withAgent(agent);
      }
      public Builder withDisabledTransferAgent(String agentName) {
         _agents._disabledTransferAgents.add(agentName);
         return this;
      }
      /**
       * initAgent must name an agent already added, otherwise setAgent refuses it and the
       * delegating methods have no current agent to call.
       */
      public MultiAgentPrompts build(String initAgent) {
         _agents._initAgent = initAgent;
         _agents.setAgent(initAgent);
         return _agents;
      }
   }

   public static Builder newBuilder(){
      return new Builder();
   }

   private MultiAgentPrompts(){
   }

   @Override
   public void notifyCallStart() {
      // Seeding the history with the current agent marks it as visited and makes it the return
      // target when doTransfer runs out of unvisited candidates.
      _transferHistory.clear();
      _transferHistory.add(_currAgent);
      _transferCandidateMap.clear();
      _curr.notifyCallStart();
   }

   @Override
   public boolean doTransfer(List<String> transferCandidates) throws AINoResultException {
      // Stores a copy so backtracking can trim it without touching the caller's list; the list
      // needs at least one entry because the first one is tried directly.
      _transferCandidateMap.put(_currAgent, new ArrayList<>(transferCandidates));
      return doTransfer(transferCandidates.get(0));
   }

   public boolean doTransfer(String functionName) throws AINoResultException{
      String agentName = functionName;
      // A tool name such as "transfer_to_search" becomes the agent name "search"; names without
      // the prefix pass through unchanged.
      if (agentName.startsWith(TRANSFER_TO_AGENT)) {
         agentName = agentName.substring(TRANSFER_TO_AGENT.length());
      }
      if (!_transferHistory.contains(agentName)) {
         return setAgent(agentName);
      }
      // Backtracking example: with history [A, B], A's stored candidates [B, C], and B asking for
      // A, the reversed list is [B, A]; B has no stored candidates, A's shrink to [C], so the
      // agent becomes C.
      List<String> visitedAgents = new ArrayList<>(_transferHistory);
      Collections.reverse(visitedAgents);
      for (String agent : visitedAgents) {
         List<String> transferCandidates = _transferCandidateMap.get(agent);
         if (transferCandidates != null) {
            transferCandidates.removeAll(visitedAgents);
            if (!transferCandidates.isEmpty()) {
               return setAgent(transferCandidates.get(0));
            }
         }
      }
      // No unvisited candidate remains, so control returns to the agent that began the call before
      // the caller is told there is no result.
      setAgent(_transferHistory.iterator().next());
      throw AIUtil.getNoResultException();
   }

   private boolean setAgent(String agentName) {
      // Reselecting the current agent or an unregistered name changes nothing and returns false,
      // so the current agent keeps its state and is not reset.
      if (!agentName.equals(_currAgent) && _map.containsKey(agentName)) {
         _currAgent = agentName;
         _curr = _map.get(agentName);
         _curr.reset();
         _transferHistory.add(agentName);
         return true;
      } else {
         return false;
      }
   }

   @Override
   public String getCurrentAgent() {
      return _currAgent;
   }

   @Override
   public String getSystemPrompt() {
      return _curr.getSystemPrompt();
   }

   @Override
   public IExamplePrompts getExamplePrompts() {
      return _curr.getExamplePrompts();
   }

   @Override
   public String getFormattedPrompt(String userPrompt) {
      return _curr.getFormattedPrompt(userPrompt);
   }

   @Override
   public String getFunctionResultString(String functionName, String key) {
      return _curr.getFunctionResultString(functionName, key);
   }

   @Override
   public ArrayNode getToolCalls() {
      return (ArrayNode)_curr.getToolCalls();
   }

   @Override
   public String getRequiredFunction() {
      return _curr.getRequiredFunction();
   }

   @Override
   public double getTemperature() {
      return _curr.getTemperature();
   }

   @Override
   public void setRequiredFunction(String requiredFunction){
      _curr.setRequiredFunction(requiredFunction);
   }

   @Override
   public void reset(){
      // When the initial agent is already current this does nothing, so that agent's own reset is
      // not called.
      setAgent(_initAgent);
   }

   @Override
   public boolean canInvokeToolCall(){
      return _curr.canInvokeToolCall();
   }

   @Override
   public void dontInvokeMoreToolCall(){
      _curr.dontInvokeMoreToolCall();
   }

   @Override
   public boolean isDisallowMoreToolCall(){
      return _curr.isDisallowMoreToolCall();
   }

   @Override
   public void forceResetWhenCallFinish(){
      _resetWhenCallFinish = true;
   }

   @Override
   public void notifyCallFinish(){
      _curr.notifyCallFinish();
      // The forced reset covers only this finishing call, because the flag is cleared right after.
      if (_resetWhenCallFinish || _exitAlways.contains(_currAgent)) {
         reset();
      }
      _resetWhenCallFinish = false;
   }

   @Override
   public boolean useStructuredOutput(){
      return _curr.useStructuredOutput();
   }

   @Override
   public boolean shouldRemoveFromHistory(String function){
      return _curr.shouldRemoveFromHistory(function);
   }

   @Override
   public Collection<String> getDisabledAgents(){
      // Returns the set itself rather than a copy, so callers see and can change the
      // builder-configured names.
      return _disabledTransferAgents;
   }

   @Override
   public Collection<String> getRequiredAgents() {
      return _requiredTransferAgents;
   }

   @Override
   public String getFallbackAgent(String userPrompt, IParasoftServiceContext context){
      return _curr.getFallbackAgent(userPrompt, context);
   }

   @Override
   public String getInitAgent(){
      return _initAgent;
   }

   @Override
   public boolean canHandleMultipleToolCalls() {
      return _curr.canHandleMultipleToolCalls();
   }

   private static final String TRANSFER_TO_AGENT = "transfer_to_";
}
