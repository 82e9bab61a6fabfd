/*
 * Builds OpenAI-style chat and embedding request bodies from the common parameter objects.
 * buildChatRequest first checks that messages exist, then adds model, messages, tools, the extras
 * from includeAdditionalRequestParameters, response format, temperature and the stream flag,
 * leaving out optional keys whose values are null, empty or false.
 * includeAdditionalRequestParameters is the hook that subclasses override to change how
 * tool_choice, n and seed are sent. The builder has no fields, so it keeps nothing between calls.
 */
package com.ellelia.xtest.ai.handlers;

import com.ellelia.xtest.ai.AIUtil;
import com.ellelia.xtest.common.api.ai.AIException;
import com.ellelia.xtest.common.api.ai.IAIChatParameters;
import com.ellelia.xtest.common.api.ai.IAIEmbeddingParameters;
import com.ellelia.xtest.common.api.ai.IAIMessage;
import com.ellelia.xtest.common.api.ai.IAIResponseFormat;
import com.ellelia.xtest.common.api.ai.IAISchemaResponseFormat;
import com.ellelia.xtest.common.api.ai.IAITool;
import com.ellelia.xtest.common.api.ai.IAIToolChoice;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONObject;

import java.util.List;

public class DefaultOpenAIRequestBuilder extends AbstractOpenAIRequestBuilder {

  @Override
  public JSONObject buildChatRequest( IAIChatParameters chatRequest, String modelId, boolean streaming )
    throws AIException {
    // An empty message list is rejected before any JSON is built; the failure surfaces as AIUtil's
    // unable-to-connect exception, with no cause attached.
    if( UCollection.isEmpty( chatRequest.getMessages() ) ) {
      // AI request error (cause: message parameter missing)
      Logger.getLogger().warnTrace( "Cannot build AI chat request due to missing required message parameter." );
      throw AIUtil.getUnableToConnectException( null );
    }

    Logger.getLogger().debug( "Started building AI chat request for OpenAI..." );
    JSONObject json = new JSONObject();
    if( modelId != null ) {
      json.put( "model", modelId );
    }

    List<IAIMessage> messages = chatRequest.getMessages();
    if( !UCollection.isEmpty( messages ) ) {
      JSONArray msgsJson = new JSONArray();
      for( IAIMessage message : messages ) {
        JSONObject msgJson = messageToJson( message );
        msgsJson.put( msgJson );
      }
      json.put( "messages", msgsJson );
    }

    List<IAITool> toolsList = chatRequest.getTools();
    if( !UCollection.isEmpty( toolsList ) ) {
      JSONArray toolsJson = new JSONArray();
      // Tools without a function are dropped, so the tools array can end up empty, but it is still
      // sent whenever the list had any entries.
      for( IAITool tool : toolsList ) {
        JSONObject toolJson = toolToJson( tool );
        if( toolJson != null ) {
          toolsJson.put( toolJson );
        }
      }
      json.put( "tools", toolsJson );
    }

    // This runs before response_format, temperature and stream are added, so an override that
    // writes any of those keys would be overwritten by the values set below.
    includeAdditionalRequestParameters( chatRequest, json );

    IAIResponseFormat format = chatRequest.getResponseFormat();
    if( format != null ) {
      json.put( "response_format", responseFormatToJson( format ) );
    }

    Double temperature = chatRequest.getTemperature();
    if( temperature != null ) {
      json.put( "temperature", temperature.doubleValue() );
    }

    if( streaming ) {
      json.put( "stream", true );
    }

    Logger.getLogger().debug( "Created AI chat request. Streaming: " + streaming );

    return json;
  }

  /**
   * Always returns an object, which is empty when the format has no type. A json_schema block with
   * name, strict and schema is added only for IAISchemaResponseFormat, and its schema must be a
   * JSONObject because of the cast.
   */
  private JSONObject responseFormatToJson( IAIResponseFormat format ) {
    JSONObject json = new JSONObject();
    String type = format.getType();
    if( type != null ) {
      json.put( "type", type );
      if( format instanceof IAISchemaResponseFormat ) {
        IAISchemaResponseFormat jsonFormat = (IAISchemaResponseFormat)format;
        JSONObject schemaJson = new JSONObject();
        schemaJson.put( "name", jsonFormat.getName() );
        schemaJson.put( "strict", jsonFormat.getStrict() );
        schemaJson.put( "schema", (JSONObject)jsonFormat.getSchema() );
        json.put( "json_schema", schemaJson );
      }
    }
    return json;
  }

  /**
   * Adds tool_choice when one is set, always asks for n=1, and adds seed when one is set.
   * Subclasses replace this whole step, so an override that does not write n sends no n at all.
   */
  protected void includeAdditionalRequestParameters(IAIChatParameters chatRequest, JSONObject json){
    IAIToolChoice toolChoice = chatRequest.getToolChoice();
    if( toolChoice != null ) {
      json.put( "tool_choice", toolChoiceToJson( toolChoice ) );
    }
    // Request a single choice
    json.put( "n", 1 );

    Long seed = chatRequest.getSeed();
    if( seed != null ) {
      json.put( "seed", seed.longValue() );
    }
  }

  /**
   * Sends all inputs as one array under input, and adds model only when a model id is given; no
   * other embedding options are set.
   */
  @Override
  public JSONObject buildEmbeddingRequest( IAIEmbeddingParameters parameters, String modelId ) {
    JSONObject json = new JSONObject();
    if( modelId != null ) {
      json.put( "model", modelId );
    }
    json.put( "input", new JSONArray( parameters.getInputs() ) );
    return json;
  }

}
