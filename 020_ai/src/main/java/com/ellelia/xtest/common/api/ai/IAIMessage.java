/*
 * One chat message with role, text, refusal, name and tool call results; only its content can be
 * changed, through setContent.
 */
package com.ellelia.xtest.common.api.ai;

import java.util.List;

public interface IAIMessage {

  public String getRole();

  @SuppressWarnings( "javadoc" )
  public String getContent();

  public String getRefusal();

  public String getName();

  public void setContent( String content );

  public List<IAIToolCallResult> getToolCallResults();

}
