package com.ellelia.xtest.ai.assistant.functions;

import static org.junit.Assert.assertEquals;

import com.ellelia.xtest.common.api.ai.assistant.IConversationPrompts;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class DoAgentTransferTest {

  @Test
  public void transferWithoutUserPromptReportsTheFailure() {
    // prompts without agents: every transfer fails and the failure message is built
    IConversationPrompts prompts = (IConversationPrompts)Proxy.newProxyInstance( getClass().getClassLoader(),
      new Class<?>[] { IConversationPrompts.class },
      ( proxy, method, args ) -> "getFunctionResultString".equals( method.getName() ) ? "Transfer failed: $USER_PROMPT." : null );
    AIAssistantFunctionRuntime runtime = new AIAssistantFunctionRuntime( new AIAssistantFunctionContext(), prompts,
      DoAgentTransfer.FUNCTION_NAME, null );

    assertEquals( "Transfer failed: .",
      new DoAgentTransfer().apply( runtime, "{\"agent\":\"documentationAgent\"}" ).getReturnValue() );
  }
}
