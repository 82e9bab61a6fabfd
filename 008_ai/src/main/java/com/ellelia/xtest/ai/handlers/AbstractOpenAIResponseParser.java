/*
 * Parses OpenAI-style JSON responses into the module's AI result objects: streamed chunks, the
 * list of model ids, and the parts of full chat and embedding replies. parseChunk and
 * parseModelsResponse are complete here, while buildAIChoiceObject, buildAIMessageObject,
 * buildAIToolCallResultObject, buildAIUsageObject and getEmbeddings are helpers that a subclass
 * combines: a choice builds its message, and the message builds its tool calls. The class holds no
 * fields. Only parseChunk catches JSON errors, turning them into AIChunkParseException; the other
 * methods do not catch them.
 */
package com.ellelia.xtest.ai.handlers;

import com.ellelia.xtest.ai.AIChoice;
import com.ellelia.xtest.ai.AIChunk;
import com.ellelia.xtest.ai.AIChunkChoice;
import com.ellelia.xtest.ai.AIChunkDelta;
import com.ellelia.xtest.ai.AIFunctionCallResult;
import com.ellelia.xtest.ai.AIFunctionCallResultDelta;
import com.ellelia.xtest.ai.AIMessage;
import com.ellelia.xtest.ai.AIToolCallResult;
import com.ellelia.xtest.ai.AIUsage;
import com.ellelia.xtest.common.api.ai.AIChunkParseException;
import com.ellelia.xtest.common.api.ai.AIEmbeddingDimensionsException;
import com.ellelia.xtest.common.api.ai.IAIChunkChoice;
import com.ellelia.xtest.common.api.ai.IAIFunctionCallResult;
import com.ellelia.xtest.common.api.ai.IAIToolCallResult;
import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONException;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.common.text.UString;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractOpenAIResponseParser implements IOpenAIResponseParser {

  /**
   * Turns one streamed chunk into an AIChunk with one AIChunkChoice per entry of choices, each
   * wrapping the delta's role, content, refusal and partial tool calls. It throws
   * AIChunkParseException when the choices key is missing or when the text is not valid JSON.
   */
  @Override
  public AIChunk parseChunk( String content ) throws AIChunkParseException {
    try {
      JSONObject root = new JSONObject( content );
      // AI response object should always have a choices array.
      List<IAIChunkChoice> responseChoices = null;
      if( root.has( "choices" ) ) {
        JSONArray choicesArray = root.getJSONArray( "choices" );
        responseChoices = new ArrayList<>();
        for( int i = 0; i < choicesArray.length(); i++ ) {
          // Each choice should have one delta, its index, and the reason that choice finished generating.
          JSONObject choice = choicesArray.getJSONObject( i );
          JSONObject delta = choice.getJSONObject( "delta" );
          String role = null;
          if( delta.has( "role" ) ) {
            role = delta.getString( "role" );
          }
          String deltaContent = null;
          if( delta.has( "content" ) && !delta.isNull( "content" ) ) {
            deltaContent = delta.getString( "content" );
          }
          String refusal = null;
          if( delta.has( "refusal" ) && !delta.isNull( "refusal" ) ) {
            refusal = delta.getString( "refusal" );
          }
          List<IAIToolCallResult> toolCalls = null;
          // Each tool-call field is read only when present and non-null, so a fragment that
          // carries only index and a piece of arguments still yields an AIToolCallResult, with its
          // other fields null.
          if( delta.has( "tool_calls" ) && !delta.isNull( "tool_calls" ) ) {
            toolCalls = new ArrayList<>();
            JSONArray toolCallsArray = delta.getJSONArray( "tool_calls" );
            for( int j = 0; j < toolCallsArray.length(); ++j ) {
              JSONObject toolCallItem = toolCallsArray.getJSONObject( j );
              Integer index = null;
              if( toolCallItem.has( "index" ) && !toolCallItem.isNull( "index" ) ) {
                index = toolCallItem.getInt( "index" );
              }
              String id = null;
              if( toolCallItem.has( "id" ) && !toolCallItem.isNull( "id" ) ) {
                id = toolCallItem.getString( "id" );
              }
              String type = null;
              if( toolCallItem.has( "type" ) && !toolCallItem.isNull( "type" ) ) {
                type = toolCallItem.getString( "type" );
              }
              AIFunctionCallResultDelta function = null;
              if( toolCallItem.has( "function" ) && !toolCallItem.isNull( "function" ) ) {
                JSONObject functionObj = toolCallItem.getJSONObject( "function" );
                String name = null;
                if( functionObj.has( "name" ) && !functionObj.isNull( "name" ) ) {
                  name = functionObj.getString( "name" );
                }
                String arguments = null;
                if( functionObj.has( "arguments" ) && !functionObj.isNull( "arguments" ) ) {
                  arguments = functionObj.getString( "arguments" );
                }
                // Arguments are kept as raw text and never parsed here, unlike
                // buildAIToolCallResultObject, which parses them into a JSONObject.
                function = new AIFunctionCallResultDelta( name, arguments );
              }
              toolCalls.add( new AIToolCallResult( index, id, type, function ) );
            }
          }

          AIChunkDelta deltaObj = new AIChunkDelta( role, deltaContent, toolCalls, refusal );
          String finishReason = null;
          if( choice.has( "finish_reason" ) && !choice.isNull( "finish_reason" ) ) {
            finishReason = choice.getString( "finish_reason" );
          }
          // index is read without a presence check, unlike the optional fields above; finishReason
          // stays null for any chunk where finish_reason is absent or JSON null.
          AIChunkChoice choiceObj = new AIChunkChoice( choice.getInt( "index" ), deltaObj, finishReason );
          responseChoices.add( choiceObj );
        }
      }
      else {
        throw new AIChunkParseException( "AI chunk content was parsed as JSON but the choices were not present." );
      }

      // An empty choices array yields null rather than an AIChunk with no choices, so callers must
      // treat null as a chunk with nothing to apply.
      return responseChoices.isEmpty() ? null : new AIChunk( responseChoices );
    }
    catch( JSONException e ) {
      // Not JSON means it is not parsable as a chunk.
      throw new AIChunkParseException( "AI chunk content cannot be parsed as JSON." );
    }
  }

  /**
   * Collects the id of each entry of the data array, in order; for example,
   * {"data":[{"id":"a"},{"id":"b"}]} gives ["a","b"].
   */
  @Override
  public List<String> parseModelsResponse( String content ) {
    JSONObject jsonObject = new JSONObject( content );
    JSONArray jsonArray = jsonObject.getJSONArray( "data" );
    List<String> result = new ArrayList<>();
    for( int i = 0; i < jsonArray.length(); i++ ) {
      result.add( jsonArray.getJSONObject( i ).getString( "id" ) );
    }
    return result;
  }

  /**
   * finish_reason is read with getString, so it must be present. Tool-call arguments are parsed
   * into a JSONObject only when it is "stop" or "tool_calls"; for any other value, such as
   * "length", they are left null.
   */
  protected AIChoice buildAIChoiceObject( JSONObject json ) {
    JSONObject message = json.getJSONObject( "message" );
    String finishReason = json.getString( "finish_reason" );
    boolean parseArguments = "stop".equals( finishReason ) || "tool_calls".equals( finishReason );
    // Create an AI choice object from the message JSON object
    return new AIChoice( buildAIMessageObject( message, parseArguments ), finishReason );
  }

  /**
   * Builds one AIToolCallResult per array entry from its id, a type that defaults to "function"
   * when absent or empty, and the function's name plus optionally parsed arguments. It returns
   * null rather than an empty list when nothing was added, so an empty tool_calls array leaves the
   * message with no tool calls at all.
   */
  protected List<IAIToolCallResult> buildAIToolCallResultObject( JSONArray jsonArray, boolean parseArguments ) {
    List<IAIToolCallResult> responseResults = new ArrayList<>();
    for( int i = 0; i < jsonArray.length(); i++ ) {
      JSONObject json = jsonArray.getJSONObject( i );

      // Build AIFunctionCallResult from the function JSON object
      String id = json.getString( "id" );
      // The TYPE is optional in the response and default to "function".
      String type = json.optString( "type" );
      JSONObject function = json.getJSONObject( "function" );
      if( function != null ) {
        String name = function.getString( "name" );
        JSONObject arguments = null;
        if( parseArguments && function.has( "arguments" ) ) {
          // The arguments value is itself JSON text and is parsed here, so it must hold a complete
          // JSON object.
          arguments = new JSONObject( function.getString( "arguments" ) );
        }
        IAIFunctionCallResult functionCallResult = new AIFunctionCallResult( name, arguments );
        // Build AIToolCallResult from the function result
        responseResults.add( new AIToolCallResult( id, UString.isNonEmpty(type) ? type : "function", functionCallResult ) );
      }
    }
    return responseResults.isEmpty() ? null : responseResults;
  }

  /**
   * role is required; content is read with optString, so a missing key does not fail. refusal is
   * null when absent or JSON null, and name is read whenever its key is present.
   */
  protected AIMessage buildAIMessageObject( JSONObject json, boolean parseArguments ) {
    String role = json.getString( "role" );
    String content = json.optString( "content" );
    String refusal = null;
    if( json.has( "refusal" ) && !json.isNull( "refusal" ) ) {
      refusal = json.getString( "refusal" );
    }

    String name = null;
    if( json.has( "name" ) ) {
      name = json.getString( "name" );
    }

    List<IAIToolCallResult> toolCall = null;
    if( json.has( "tool_calls" ) && !json.isNull( "tool_calls" ) ) {
      // Build AIToolCallResult from the tool_call JSON object
      toolCall = buildAIToolCallResultObject( json.getJSONArray( "tool_calls" ), parseArguments );
    }
    // Create an AI message object from the attribute of the message JSON object
    return new AIMessage( role, content, name, toolCall, refusal );
  }

  /**
   * prompt_tokens and total_tokens are read unconditionally, so both must be present in the usage
   * object.
   */
  protected AIUsage buildAIUsageObject( JSONObject json ) {
    int completionTokens = 0;
    if( json.has( "completion_tokens" ) ) {
      // The completion_tokens attribute may be absent; it defaults to 0.
      completionTokens = json.getInt( "completion_tokens" );
    }
    // Create an AI usage object from the attribute of the usage JSON object
    return new AIUsage( json.getInt( "prompt_tokens" ), completionTokens, json.getInt( "total_tokens" ) );
  }

  /**
   * Returns one float vector per data entry that has an embedding, skipping entries without one
   * and returning an empty list when data is absent. The first vector fixes the dimension count,
   * and any later vector of another length aborts with AIEmbeddingDimensionsException; for
   * example, lengths 3, 3, 4 fail at the third entry. Values are read as doubles and narrowed to
   * float, which can lose precision.
   */
  protected List<float[]> getEmbeddings( JSONObject root )
    throws AIEmbeddingDimensionsException {
    List<float[]> embeddings = new ArrayList<>();
    if( !root.has( "data" ) ) {
      return embeddings;
    }
    JSONArray jsonArray = root.getJSONArray( "data" );
    int length = jsonArray.length();
    // -1 marks that no vector has been seen yet; the length of the first vector replaces it.
    int dimensions = -1;
    for( int i = 0; i < length; i++ ) {
      JSONObject data = jsonArray.getJSONObject( i );
      if( data.has( "embedding" ) ) {
        JSONArray embeddingArray = data.getJSONArray( "embedding" );
        float[] embedded = new float[ embeddingArray.length() ];
        if( dimensions < 0 ) {
          dimensions = embedded.length;
        }
        if( dimensions != embedded.length ) {
          throw new AIEmbeddingDimensionsException(
            "Invalid matrix, all embeddings must have the same dimensions." );
        }
        for( int j = 0; j < embedded.length; j++ ) {
          embedded[ j ] = new Double( embeddingArray.getDouble( j ) ).floatValue();
        }
        embeddings.add( embedded );
      }
    }
    return embeddings;
  }

}
