/*
 * Callback for recommendation text given chunk by chunk, with completion and failure signals.
 */
package com.ellelia.xtest.common.api.ai.recommendations;

public interface IRecommendationListener
{

  void completed();

  void nextChunk( String line );

  void failed( String lineOne );
}
