/*
 * Turns chat parameters into the JSON body of a chat completions request. chatRequestToJson drives
 * the build and calls the other static helpers for each message, each function and the forced
 * function call. Optional parts are written only when present, so absent values leave their keys
 * out instead of sending nulls.
 */
package com.ellelia.xtest.common.ai.openai;

import com.ellelia.xtest.common.api.ai.IAIChatParameters;
import com.ellelia.xtest.common.api.ai.IAIFunction;
import com.ellelia.xtest.common.api.ai.IAIFunctionCallResult;
import com.ellelia.xtest.common.api.ai.IAIMessage;
import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONObject;

import java.util.List;

public class JsonRequestBuilder {

  public static JSONObject chatRequestToJson( IAIChatParameters chatRequest, String modelId, boolean streaming ) {
    Logger.getLogger().debug( "Started building AI chat request..." );
    JSONObject json = new JSONObject();
    // A null model id leaves the model key out entirely.
    if( modelId != null ) {
      json.put( IOpenAIConstants._MODEL, modelId );
    }

    List<IAIMessage> messages = chatRequest.getMessages();
    // Null and empty lists are treated alike, and no messages key is written; otherwise the
    // messages keep their given order.
    if( messages != null && !messages.isEmpty() ) {
      JSONArray msgsJson = new JSONArray();
      for( IAIMessage message : messages ) {
        JSONObject msgJson = messageToJson( message );
        msgsJson.put( msgJson );
      }
      json.put( IOpenAIConstants._MESSAGES, msgsJson );
    }

    List<IAIFunction> functionsList = chatRequest.getFunctions();
    if( functionsList != null && !functionsList.isEmpty() ) {
      JSONArray functionsJson = new JSONArray();
      for( IAIFunction function : functionsList ) {
        JSONObject functionJson = functionToJson( function );
        functionsJson.put( functionJson );
      }
      json.put( IOpenAIConstants._FUNCTIONS, functionsJson );
    }

    String functionCall = chatRequest.getFunctionCall();
    if( functionCall != null ) {
      // The name is wrapped in an object: a functionCall of "f" becomes function_call
      // {"name":"f"}.
      json.put( IOpenAIConstants._FUNCTION_CALL, functionCallToJson( functionCall ) );
    }

    Double temperature = chatRequest.getTemperature();
    if( temperature != null ) {
      json.put( IOpenAIConstants._TEMPERATURE, temperature.doubleValue() );
    }

    // n is always 1, whatever the parameters hold.
    json.put( IOpenAIConstants._N, IOpenAIConstants.DEFAULT_N_VALUE );

    // When streaming is false, the stream key is omitted rather than sent as false.
    if( streaming ) {
      json.put( IOpenAIConstants._STREAM, true );
    }

    Logger.getLogger().debug( "Created AI chat request. Streaming: " + streaming );

    return json;
  }

  public static JSONObject functionCallToJson( String functionCall ) {
    JSONObject json = new JSONObject();
    json.put( IOpenAIConstants._NAME, functionCall );
    return json;
  }

  public static JSONObject functionToJson( IAIFunction function ) {
    JSONObject json = new JSONObject();
    json.put( IOpenAIConstants._NAME, function.getName() );
    json.put( IOpenAIConstants._DESCRIPTION, function.getDescription() );
    if( function.getParameters() != null ) {
      // The cast requires the parameters to be a JSONObject, and any other type throws
      // ClassCastException.
      json.put( IOpenAIConstants._PARAMETERS, (JSONObject)function.getParameters() );
    }
    return json;
  }

  public static JSONObject messageToJson( IAIMessage message ) {
    JSONObject json = new JSONObject();
    json.put( IOpenAIConstants._ROLE, message.getRole() );
    json.put( IOpenAIConstants._CONTENT, message.getContent() );
    // Only messages that carry a function call result get a function_call key.
    if( message.getFunctionCallResult() != null ) {
      json.put( IOpenAIConstants._FUNCTION_CALL, functionCallResultToJson( message.getFunctionCallResult() ) );
    }
    return json;
  }

  public static JSONObject functionCallResultToJson( IAIFunctionCallResult functionCallResult ) {
    JSONObject json = new JSONObject();
    json.put( IOpenAIConstants._NAME, functionCallResult.getName() );
    // Arguments are sent in string form, the same form the parser reads them from in replies;
    // getArguments must not be null, or toString throws NullPointerException.
    json.put( IOpenAIConstants._ARGUMENTS, functionCallResult.getArguments().toString() );
    return json;
  }

}
