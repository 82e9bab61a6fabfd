/*
 * Converts the common AI API objects (functions, tools, tool choices, messages and tool-call
 * results) into the JSON objects of an OpenAI-style chat request. Subclasses build a whole request
 * by calling messageToJson and toolToJson per element; messageToJson hands any tool calls to
 * toolCallResultToJson, which calls functionCallResultToJson for each call. The class has no
 * fields, so one instance can serve any number of requests.
 */
package com.ellelia.xtest.ai.handlers;

import com.ellelia.xtest.common.api.ai.IAIFunction;
import com.ellelia.xtest.common.api.ai.IAIFunctionCallResult;
import com.ellelia.xtest.common.api.ai.IAIMessage;
import com.ellelia.xtest.common.api.ai.IAITool;
import com.ellelia.xtest.common.api.ai.IAIToolCallResult;
import com.ellelia.xtest.common.api.ai.IAIToolChoice;
import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONObject;

import java.util.List;

public abstract class AbstractOpenAIRequestBuilder implements IOpenAIRequestBuilder {

  /**
   * The parameters value is cast to JSONObject, so getParameters must return one; when it is null
   * the key is left out rather than sent as null.
   */
  protected JSONObject functionToJson( IAIFunction function ) {
    JSONObject json = new JSONObject();
    json.put( "name", function.getName() );
    json.put( "description", function.getDescription() );
    if( function.getParameters() != null ) {
      json.put( "parameters", (JSONObject)function.getParameters() );
    }
    return json;
  }

  /**
   * Returns null for a tool with no function; the chat builder skips such results, so these tools
   * never reach the tools array.
   */
  protected JSONObject toolToJson( IAITool tool ) {
    IAIFunction function = tool.getFunction();
    if( function == null ) {
      return null;
    }
    JSONObject json = new JSONObject();
    json.put( "type", tool.getType() );
    json.put( "function", functionToJson(function) );
    return json;
  }

  /**
   * Always emits a nested function object holding only the chosen name, as in {"type": ...,
   * "function": {"name": ...}}.
   */
  protected JSONObject toolChoiceToJson( IAIToolChoice toolChoice ) {
    JSONObject json = new JSONObject();
    json.put( "type", toolChoice.getType() );
    JSONObject function = new JSONObject();
    function.put( "name", toolChoice.getName() );
    json.put( "function", function );
    return json;
  }

  protected JSONObject messageToJson( IAIMessage message ) {
    JSONObject json = new JSONObject();
    json.put( "role", message.getRole() );
    json.put( "content", message.getContent() );
    if( message.getToolCallResults() != null ) {
      json.put( "tool_calls", toolCallResultToJson(message.getToolCallResults()) );
    }
    String messageName = message.getName();
    if( messageName != null ) {
      // The name field doubles as the call id for tool replies: a message with role "tool" and
      // name "c1" yields "tool_call_id":"c1", while any other role yields "name":"c1".
      json.put( "tool".equals(message.getRole()) ? "tool_call_id" : "name", messageName );
    }
    return json;
  }

  protected JSONArray toolCallResultToJson( List<IAIToolCallResult> toolCallResults ) {
    JSONArray jsonArray = new JSONArray();
    for( IAIToolCallResult result : toolCallResults ) {
      JSONObject json = new JSONObject();
      json.put( "id", result.getId() );
      json.put( "type", result.getType() );
      json.put( "function", functionCallResultToJson(result.getFunctionCallResult()) );
      jsonArray.put( json );
    }
    return jsonArray;
  }

  protected JSONObject functionCallResultToJson( IAIFunctionCallResult functionCallResult ) {
    JSONObject json = new JSONObject();
    json.put( "name", functionCallResult.getName() );
    // Arguments are sent as their string form, not as a nested object; getArguments must be
    // non-null, or toString fails with a NullPointerException.
    json.put( "arguments", functionCallResult.getArguments().toString() );
    return json;
  }

}
