package com.ellelia.xtest.ai;

import com.ellelia.xtest.common.api.ai.IAIChatParameters;
import com.ellelia.xtest.common.api.ai.IAIFunction;
import com.ellelia.xtest.common.api.ai.IAIMessage;
import com.ellelia.xtest.common.api.ai.IAIResponseFormat;
import com.ellelia.xtest.common.api.ai.IAITool;
import com.ellelia.xtest.common.api.ai.IAIToolChoice;

import java.util.Arrays;
import java.util.List;

/**
 * Basic implementation of {@link IAIChatParameters IAIChatParameters} interface.
 */
public class AIChatParameters implements IAIChatParameters {

  private List<IAIMessage> _messages = null;
  private List<IAITool> _tools = null;
  private IAIToolChoice _toolChoice;
  private IAIResponseFormat _responseFormat;
  private Double _temperature;
  private Long _seed;

  /**
   * Empty parameters, filled through the <code>with...</code> methods.
   */
  public AIChatParameters() {
  }

  public AIChatParameters( IAIMessage message ) {
    this( message, (IAIFunction)null, (Double)null );
  }

  public AIChatParameters( IAIMessage message, Double temperature ) {
    this( message, (IAIFunction)null, temperature );
  }

  public AIChatParameters( IAIMessage message, IAIFunction function ) {
    this( message, function, (Double)null );
  }

  /**
   * A single function is both offered as a tool and named as the forced tool choice. A null message or function
   * gives null lists, not empty ones, so the request builder leaves those keys out.
   */
  public AIChatParameters( IAIMessage message, IAIFunction function, Double temperature ) {
    this( message != null ? Arrays.asList( message ) : null,
          function != null ? AIUtil.getAITools( Arrays.asList( function ) ) : null,
          function != null ? new AIToolChoice( function.getName() ) : null, temperature );
  }

  /**
   * Neither tools nor a tool choice are set. A null temperature keeps the key out of the
   * request.
   */
  public AIChatParameters( List<IAIMessage> messages, Double temperature ) {
    this( messages, (List<IAITool>)null, (IAIToolChoice)null, temperature );
  }

  /**
   * The lists are stored as given, not copied, so later changes by the caller show through the
   * getters.
   */
  public AIChatParameters( List<IAIMessage> messages, List<IAITool> tools, IAIToolChoice toolChoice,
                           Double temperature ) {
    _messages = messages;
    _tools = tools;
    _toolChoice = toolChoice;
    _temperature = temperature;
  }

  public AIChatParameters withMessages( List<IAIMessage> messages ) {
    _messages = messages;
    return this;
  }

  public AIChatParameters withTemperature( Double temperature ) {
    _temperature = temperature;
    return this;
  }

  public AIChatParameters withTools( List<IAITool> tools ) {
    _tools = tools;
    return this;
  }

  public AIChatParameters withToolChoice( IAIToolChoice toolChoice ) {
    _toolChoice = toolChoice;
    return this;
  }

  public AIChatParameters withResponseFormat( IAIResponseFormat responseFormat ) {
    _responseFormat = responseFormat;
    return this;
  }

  public AIChatParameters withSeed( Long seed ) {
    _seed = seed;
    return this;
  }

  @Override
  public List<IAIMessage> getMessages() {
    return _messages;
  }

  @Override
  public Double getTemperature() {
    return _temperature;
  }

  @Override
  public Long getSeed() {
    return _seed;
  }

  @Override
  public List<IAITool> getTools() {
    return _tools;
  }

  @Override
  public IAIToolChoice getToolChoice() {
    return _toolChoice;
  }

  @Override
  public IAIResponseFormat getResponseFormat() {
    return _responseFormat;
  }

}
