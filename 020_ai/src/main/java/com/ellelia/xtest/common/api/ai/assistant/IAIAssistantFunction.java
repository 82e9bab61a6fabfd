/*
 * A named tool the AI can call; apply receives the runtime and the raw parameter string.
 */
package com.ellelia.xtest.common.api.ai.assistant;

public interface IAIAssistantFunction {

  String getName();

  IAIAssistantFunctionResult apply( IAIAssistantFunctionRuntime functionRuntime, String functionParameters );
}
