/*
 * Names the kind of response format a chat request asks for, as a type string.
 */
package com.ellelia.xtest.common.api.ai;

public interface IAIResponseFormat {

  public String getType();

}
