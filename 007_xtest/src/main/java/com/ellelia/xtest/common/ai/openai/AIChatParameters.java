package com.ellelia.xtest.common.ai.openai;

import com.ellelia.xtest.common.api.ai.IAIChatParameters;
import com.ellelia.xtest.common.api.ai.IAIFunction;
import com.ellelia.xtest.common.api.ai.IAIMessage;

import java.util.Arrays;
import java.util.List;

/**
 * Basic implementation of {@link IAIChatParameters IAIChatParameters} interface.
 */
public class AIChatParameters implements IAIChatParameters {

  private List<IAIMessage> _messages = null;
  private List<IAIFunction> _functions = null;
  private String _sFunctionCall;
  private Double _temperature;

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
   * A single function is both offered and named as the forced call. A null message or function
   * gives null lists, not empty ones, so the request builder leaves those keys out.
   */
  public AIChatParameters( IAIMessage message, IAIFunction function, Double temperature ) {
    this( message != null ? Arrays.asList( message ) : null, function != null ? Arrays.asList( function ) : null,
          function != null ? function.getName() : null, temperature );
  }

  /**
   * Neither functions nor a forced call are set. A null temperature keeps the key out of the
   * request.
   */
  public AIChatParameters( List<IAIMessage> messages, Double temperature ) {
    this( messages, (List<IAIFunction>)null, (String)null, temperature );
  }

  /**
   * The lists are stored as given, not copied, so later changes by the caller show through the
   * getters.
   */
  public AIChatParameters( List<IAIMessage> messages, List<IAIFunction> functions, String functionCall,
                           Double temperature ) {
    _messages = messages;
    _functions = functions;
    _sFunctionCall = functionCall;
    _temperature = temperature;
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
  public List<IAIFunction> getFunctions() {
    return _functions;
  }

  @Override
  public String getFunctionCall() {
    return _sFunctionCall;
  }

}
