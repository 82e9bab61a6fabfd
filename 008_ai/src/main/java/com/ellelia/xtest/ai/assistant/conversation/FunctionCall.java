/*
 * Collects a tool call's id, function name and argument text, which arrives in pieces through
 * appendToArguments. It then builds a function-type tool call result whose arguments are the
 * collected text parsed as JSON.
 */
package com.ellelia.xtest.ai.assistant.conversation;

import com.ellelia.xtest.ai.AIFunctionCallResult;
import com.ellelia.xtest.ai.AIToolCallResult;
import com.ellelia.xtest.common.json.JSONObject;

public class FunctionCall {

   private String _id;
   private String _name;
   private StringBuilder _args = new StringBuilder();

   public FunctionCall( String id, String name ) {

      _id = id;
      _name = name;
   }

   public void appendToArguments( String text ) {

      _args.append( text );
   }

   public AIToolCallResult build() {

      AIFunctionCallResult functionCallResult = new AIFunctionCallResult( _name, new JSONObject( _args.toString() ) );
      return new AIToolCallResult( _id, "function", functionCallResult );
   }
}
