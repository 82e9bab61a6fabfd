/*
 * Lets a function handle all tool calls from one model response together. DoAgentTransfer returns
 * one result per call, at the same index as that call.
 */
package com.ellelia.xtest.ai.assistant.functions;

import com.ellelia.xtest.common.api.ai.IAIToolCallResult;
import com.ellelia.xtest.common.api.ai.assistant.IAIAssistantFunction;
import com.ellelia.xtest.common.api.ai.assistant.IAIAssistantFunctionResult;
import com.ellelia.xtest.common.api.ai.assistant.IAIAssistantFunctionRuntime;

import java.util.List;

public interface IAIAssistantMultiFunctionHandler extends IAIAssistantFunction {
  public IAIAssistantFunctionResult[] apply(IAIAssistantFunctionRuntime runtime, List<IAIToolCallResult> toolCallResults);

}
