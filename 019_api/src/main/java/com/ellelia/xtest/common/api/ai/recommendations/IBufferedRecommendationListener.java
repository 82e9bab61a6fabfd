/*
 * Line-based listener that can be cleared and exposes an IRecommendationListener; ILineFilter maps
 * one line to another.
 */
package com.ellelia.xtest.common.api.ai.recommendations;

public interface IBufferedRecommendationListener
{
  void nextLine( String str );

  void completed();

  void failed( String str );

  IRecommendationListener getRecommendationListener();

  void clear();

  interface ILineFilter
  {
    String filter( String line );
  }
}
