package com.ellelia.xtest.results.internal.metrics.validator;

/**
 * Creates the validator of a metric threshold. The threshold names the accepted values:
 * <ul>
 * <li><code>&lt;N</code>: values lower than N</li>
 * <li><code>&gt;N</code>: values bigger than N</li>
 * <li><code>&gt;N1&amp;&lt;N2</code>: values between N1 and N2</li>
 * <li><code>&lt;N1|&gt;N2</code>: values lower than N1 or bigger than N2</li>
 * </ul>
 */
public final class MetricThresholdValidatorsFactory {

  private MetricThresholdValidatorsFactory() {}

  /**
   * @throws IllegalArgumentException when the threshold has none of the forms above
   */
  public static IMetricThresholdValidator getMetricThresholdValidator( String sThreshold ) {
    if( sThreshold == null ) {
      throw new IllegalArgumentException( "Missing metric threshold" ); //$NON-NLS-1$
    }
    // Only spaces are removed, so "> 5 & < 10" reads as ">5&<10"; tabs are kept and fail to parse.
    String sTrimmed = sThreshold.replace( " ", "" ); //$NON-NLS-1$ //$NON-NLS-2$
    int andIndex = sTrimmed.indexOf( '&' );
    // '&' is checked before '|', so ">1&<2|>3" splits at '&' and then fails to parse "<2|>3". A
    // leading '&' (index 0) is not taken as a range.
    if( andIndex > 0 ) {
      String sFirst = sTrimmed.substring( 0, andIndex );
      String sSecond = sTrimmed.substring( andIndex + 1 );
      if( sFirst.startsWith( ">" ) && sSecond.startsWith( "<" ) ) { //$NON-NLS-1$ //$NON-NLS-2$
        // The order of the bounds is not checked, so ">10&<5" is accepted.
        return new InsideThresholdValidator( parse( sFirst, sThreshold ), parse( sSecond, sThreshold ) );
      }
      throw illegal( sThreshold );
    }
    int orIndex = sTrimmed.indexOf( '|' );
    if( orIndex > 0 ) {
      String sFirst = sTrimmed.substring( 0, orIndex );
      String sSecond = sTrimmed.substring( orIndex + 1 );
      if( sFirst.startsWith( "<" ) && sSecond.startsWith( ">" ) ) { //$NON-NLS-1$ //$NON-NLS-2$
        return new OutsideThresholdValidator( parse( sFirst, sThreshold ), parse( sSecond, sThreshold ) );
      }
      throw illegal( sThreshold );
    }
    if( sTrimmed.startsWith( "<" ) ) { //$NON-NLS-1$
      return new LowerThanThresholdValidator( parse( sTrimmed, sThreshold ) );
    }
    if( sTrimmed.startsWith( ">" ) ) { //$NON-NLS-1$
      return new BiggerThanThresholdValidator( parse( sTrimmed, sThreshold ).doubleValue() );
    }
    throw illegal( sThreshold );
  }

  private static Double parse( String sBound, String sThreshold ) {
    try {
      // Drops the leading '<' or '>', so "<2.5" gives 2.5. A lone "<" leaves "", which fails and
      // is reported with the untrimmed threshold.
      return Double.valueOf( sBound.substring( 1 ) );
    } catch( NumberFormatException e ) {
      throw illegal( sThreshold );
    }
  }

  private static IllegalArgumentException illegal( String sThreshold ) {
    return new IllegalArgumentException( "Illegal metric threshold: " + sThreshold ); //$NON-NLS-1$
  }

}
