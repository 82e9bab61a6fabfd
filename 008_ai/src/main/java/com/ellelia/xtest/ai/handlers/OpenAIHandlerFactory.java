/*
 * Picks the request builder and the response parser for a client configuration by its provider
 * string. Only "other.llm" changes the builder, to OtherLlmRequestBuilder; every provider, that
 * one included, gets a new DefaultOpenAIResponseParser.
 */
package com.ellelia.xtest.ai.handlers;

import com.ellelia.xtest.ai.configs.IOpenAIClientConfiguration;

public class OpenAIHandlerFactory {

  public static AbstractOpenAIRequestBuilder createBuilder( IOpenAIClientConfiguration config ) {
    return createBuilder( config.getProvider() );
  }

  public static AbstractOpenAIResponseParser createParser( IOpenAIClientConfiguration config ) {
    return createParser( config.getProvider() );
  }

  public static AbstractOpenAIRequestBuilder createBuilder( String provider ) {
    if( provider.equals( "other.llm" ) ) {
      return new OtherLlmRequestBuilder();
    }
    return new DefaultOpenAIRequestBuilder();
  }

  public static AbstractOpenAIResponseParser createParser( String provider ) {
    return new DefaultOpenAIResponseParser();
  }

}
