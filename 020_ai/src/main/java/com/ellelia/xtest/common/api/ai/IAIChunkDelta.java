/*
 * One increment of a streamed chat reply, with role, text, tool calls or refusal.
 */
package com.ellelia.xtest.common.api.ai;

import java.util.List;

public interface IAIChunkDelta {

  public String getRole();

  public String getContent();

  public List<IAIToolCallResult> getToolCalls();

  public String getRefusal();

}
