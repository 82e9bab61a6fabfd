/*
 * Read-only view of a chat request: sampling temperature and seed, message history, tools, tool
 * choice and response format.
 */
package com.ellelia.xtest.common.api.ai;

import java.util.List;

public interface IAIChatParameters {

  public Double getTemperature();

  public Long getSeed();

  public List<IAIMessage> getMessages();

  public List<IAITool> getTools();

  public IAIToolChoice getToolChoice();

  public IAIResponseFormat getResponseFormat();
}
