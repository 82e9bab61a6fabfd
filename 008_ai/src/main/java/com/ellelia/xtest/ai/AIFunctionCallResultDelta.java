package com.ellelia.xtest.ai;

import com.ellelia.xtest.common.api.ai.IAIFunctionCallResult;

/**
 * One streamed fragment of a function call: the name comes with the first fragment, the
 * arguments arrive as raw JSON text pieces that the stream listener joins.
 */
public class AIFunctionCallResultDelta implements IAIFunctionCallResult {

  private String _sName;
  private String _sArguments;

  /**
   * Either value may be null. The argument text is neither parsed nor checked here, since a single
   * piece need not be valid JSON on its own.
   */
  public AIFunctionCallResultDelta( String name, String arguments ) {
    _sName = name;
    _sArguments = arguments;
  }

  @Override
  public String getName() {
    return _sName;
  }

  /**
   * @return the argument text of this fragment (a String), may be <code>null</code>
   */
  @Override
  public Object getArguments() {
    return _sArguments;
  }

}
