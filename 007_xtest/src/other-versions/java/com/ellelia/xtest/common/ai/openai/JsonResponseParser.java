/*
 * Parses server JSON into plain result objects. buildAIChatResponseObject handles a full reply: it
 * passes each choice through buildAIChoiceObject, buildAIMessageObject and
 * buildAIFunctionCallResultObject, then reads usage if present. buildAIChunkObject handles one
 * streamed chunk, and getModelsFromResponse lists model ids. Missing optional keys become null,
 * while a missing required key makes the JSON library throw.
 */
package com.ellelia.xtest.common.ai.openai;

import com.ellelia.xtest.common.api.ai.AIChunkParseException;
import com.ellelia.xtest.common.api.ai.IAIChoice;
import com.ellelia.xtest.common.api.ai.IAIChunkChoice;
import com.ellelia.xtest.common.api.ai.IAIFunctionCallResult;
import com.ellelia.xtest.common.api.ai.IAIUsage;
import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONException;
import com.ellelia.xtest.common.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A helper class detailing the way we parse API responses.
 */
public class JsonResponseParser {

  /**
   * Given the response has been already obtained and string sent from the server, parse it into {@link AIChatResponse}.
   * @param content The raw string being a response from OpenAI API
   * @return An {@link AIChatResponse} object.
   */
  public static AIChatResponse buildAIChatResponseObject( String content ) {

    Logger.getLogger().debug( "Started parsing AI chat response..." );

    // Malformed content is not caught here, so the JSON exception reaches the caller, whereas the
    // chunk parser wraps it.
    JSONObject root = new JSONObject( content );

    List<IAIChoice> choices = new ArrayList<>();
    // A reply without choices yields an empty list, never null.
    if( root.has( IOpenAIConstants._CHOICES ) ) {
      JSONArray choicesArray = root.getJSONArray( IOpenAIConstants._CHOICES );
      for( int i = 0; i < choicesArray.length(); i++ ) {
        JSONObject choiceObj = choicesArray.getJSONObject( i );
        choices.add( buildAIChoiceObject( choiceObj ) );
      }
    }

    // Usage stays null when the reply has no usage block.
    IAIUsage usage = null;
    if( root.has( IOpenAIConstants._USAGE ) ) {
      usage = buildAIUsageObject( root.getJSONObject( IOpenAIConstants._USAGE ) );
    }

    Logger.getLogger().debug( "Parsed AI chat response." );

    return new AIChatResponse( choices, usage );
  }

  /**
   * Transforms a chunk received from chat streaming into a java object instance.
   * @param content The chunk content.
   * @return An IAIChunk object.
   * @throws AIChunkParseException If the parsing process failed.
   */
  public static AIChunk buildAIChunkObject( String content ) throws AIChunkParseException {
    try {
      JSONObject root = new JSONObject( content );
      // This stays null only when choices is missing, and that case throws below, so by the return
      // it is a list.
      List<IAIChunkChoice> responseChoices = null;
      if( root.has( IOpenAIConstants._CHOICES ) ) {
        JSONArray choicesArray = root.getJSONArray( IOpenAIConstants._CHOICES );
        responseChoices = new ArrayList<>();
        for( int i = 0; i < choicesArray.length(); i++ ) {
          JSONObject choice = choicesArray.getJSONObject( i );
          // Every choice must carry a delta object; without one, JSONException is thrown and is
          // turned into AIChunkParseException below.
          JSONObject delta = choice.getJSONObject( IOpenAIConstants._DELTA );

          String role = null;
          if( delta.has( IOpenAIConstants._ROLE ) ) {
            role = delta.getString( IOpenAIConstants._ROLE );
          }

          String deltaContent = null;
          // A missing key and an explicit JSON null both give null, so a chunk carrying only the
          // role yields a delta with null content.
          if( delta.has( IOpenAIConstants._CONTENT ) && !delta.isNull( IOpenAIConstants._CONTENT ) ) {
            deltaContent = delta.getString( IOpenAIConstants._CONTENT );
          }
          AIChunkDelta deltaObj = new AIChunkDelta( role, deltaContent );

          String finishReason = null;
          // A missing key and JSON null both map to null; a string value such as stop appears when
          // that choice ends.
          if( choice.has( IOpenAIConstants._FINISH_REASON ) && !choice.isNull( IOpenAIConstants._FINISH_REASON ) ) {
            finishReason = choice.getString( IOpenAIConstants._FINISH_REASON );
          }

          // index is required, and getInt throws if it is absent.
          AIChunkChoice choiceObj = new AIChunkChoice( choice.getInt( IOpenAIConstants._INDEX ), deltaObj,
                                                       finishReason );
          responseChoices.add( choiceObj );
        }
      } else {
        throw new AIChunkParseException( "AI chunk content was parsed as JSON but the choices were not present." );
      }
      // An empty choices array returns null instead of an empty chunk, so callers must check for
      // null.
      return responseChoices.isEmpty() ? null : new AIChunk( responseChoices );
    } catch( JSONException e ) {
      // This covers unparsable text and also missing required keys such as delta or index.
      throw new AIChunkParseException( "AI chunk content cannot be parsed as JSON." );
    }
  }

  public static AIChoice buildAIChoiceObject( JSONObject json ) {
    JSONObject message = json.getJSONObject( IOpenAIConstants._MESSAGE );
    // In a full reply, finish_reason is required and read as a string.
    String finishReason = json.getString( IOpenAIConstants._FINISH_REASON );
    // Function arguments are parsed only when the reply finished with stop; with finish_reason
    // function_call, parseArguments is false and only the name is kept.
    boolean parseArguments = IOpenAIConstants._STOP.equals( finishReason );
    return new AIChoice( buildAIMessageObject( message, parseArguments ), finishReason );
  }

  public static AIFunctionCallResult buildAIFunctionCallResultObject( JSONObject json, boolean parseArguments ) {
    AIFunctionCallResult result = null;
    // Without a name, no result is built and null is returned, even if arguments exist.
    if( json.has( IOpenAIConstants._NAME ) ) {
      String name = json.getString( IOpenAIConstants._NAME );

      JSONObject arguments = null;
      if( parseArguments && json.has( IOpenAIConstants._ARGUMENTS ) ) {
        // The arguments value is a string that holds JSON, so it is parsed a second time; a
        // malformed string throws JSONException to the caller.
        arguments = new JSONObject( json.getString( IOpenAIConstants._ARGUMENTS ) );
      }
      result = new AIFunctionCallResult( name, arguments );
    }
    return result;
  }

  public static AIMessage buildAIMessageObject( JSONObject json, boolean parseArguments ) {
    String role = json.getString( IOpenAIConstants._ROLE );
    String content = json.optString( IOpenAIConstants._CONTENT );
    IAIFunctionCallResult functionCall = null;
    if( json.has( IOpenAIConstants._FUNCTION_CALL ) ) {
      functionCall = buildAIFunctionCallResultObject( json.getJSONObject( IOpenAIConstants._FUNCTION_CALL ),
                                                      parseArguments );
    }
    return new AIMessage( role, content, functionCall );
  }

  public static AIUsage buildAIUsageObject( JSONObject json ) {
    // All three counts are required, and a missing one makes getInt throw.
    return new AIUsage( //
                        json.getInt( IOpenAIConstants._PROMPT_TOKENS ), //
                        json.getInt( IOpenAIConstants._COMPLETION_TOKENS ), //
                        json.getInt( IOpenAIConstants._TOTAL_TOKENS ) );
  }

  /**
   * Transform the raw content from models endpoint response into a String list.
   * @param responseContent The raw models endpoint response
   * @return The ids of the listed models.
   */
  public static List<String> getModelsFromResponse( String responseContent ) {
    JSONObject jsonObject = new JSONObject( responseContent );
    // data is required and every entry must have an id; the returned ids follow the array's order.
    JSONArray jsonArray = jsonObject.getJSONArray( IOpenAIConstants._DATA );
    List<String> result = new ArrayList<>();
    for( int i = 0; i < jsonArray.length(); i++ ) {
      result.add( jsonArray.getJSONObject( i ).getString( IOpenAIConstants._ID ) );
    }
    return result;
  }

}
