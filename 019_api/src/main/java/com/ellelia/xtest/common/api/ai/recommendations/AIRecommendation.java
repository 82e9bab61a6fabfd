/*
 * Holds the result of a recommendation request: a status, plus a fail reason or recommendation
 * text. The static factories set only the field that fits the status and leave the rest null, so
 * ok carries text, fail carries a reason, and stream and cancelled carry neither. The is-methods
 * test the status alone.
 */
package com.ellelia.xtest.common.api.ai.recommendations;

import java.util.Objects;

public class AIRecommendation
{
  public enum STATUS
  {
    /**
     * A stream result holds no text in this object; stream() passes null for both strings.
     */
    ok, fail, cancelled, stream
  }

  public final STATUS status;
  public final String failReason;
  public final String recommendation;

  public AIRecommendation( STATUS statusParam, String failReasonParam, String recommendationParam )
  {

    status = statusParam;
    failReason = failReasonParam;
    recommendation = recommendationParam;
  }

  public boolean isOk() {

    if( status == STATUS.ok ) {
      return true;
    }

    return false;
  }

  public boolean isStream() {

    if( status == STATUS.stream ) {
      return true;
    }

    return false;
  }

  public boolean isCancelled() {

    if( status == STATUS.cancelled ) {
      return true;
    }

    return false;
  }

  public boolean isFailed() {

    if( status == STATUS.fail ) {
      return true;
    }

    return false;
  }

  public static AIRecommendation ok( String recommendation ) {

    return new AIRecommendation( STATUS.ok, null, recommendation );
  }

  public static AIRecommendation fail( String failReason ) {

    return new AIRecommendation( STATUS.fail, failReason, null );
  }

  public static AIRecommendation stream() {

    return new AIRecommendation( STATUS.stream, null, null );
  }

  public static AIRecommendation cancelled() {

    return new AIRecommendation( STATUS.cancelled, null, null );
  }

  /**
   * Two results are equal when status, fail reason and text all match, with nulls compared by
   * Objects.equals, so two fail("x") results are equal; hashCode hashes the same three fields to
   * stay consistent.
   */
  @Override
  public boolean equals( Object o )
  {
    if( this == o ) return true;
    if( o == null || getClass() != o.getClass() ) return false;
    AIRecommendation that = (AIRecommendation) o;
    if( status == that.status && Objects.equals( failReason, that.failReason ) && Objects.equals( recommendation,
                                                                                                 that.recommendation ) ) {
      return true;
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    return Objects.hash( status, failReason, recommendation );
  }
}
