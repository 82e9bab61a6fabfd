package com.ellelia.xtest.suppressions.local;

import java.util.StringTokenizer;

public class StorageLocationUtil {

  /**
   * The maximum length of a segment.
   */
  public final static int MAX_SEGMENT_LENGTH = 200;

  /**
   * Get the suppressions folder for a given context path.
   *
   * @param sContextPath The context path
   *
   * @return The suppressions folder
   */
  public static String getFolder( final String sContextPath ) {
    // Example: "a/b" encodes to "a/b/" and becomes "/suppressions/a/b/".
    String sEncodedPath = encode( sContextPath );
    if( !sEncodedPath.startsWith( PATH_SEPARATOR ) ) {
      sEncodedPath = PATH_SEPARATOR + sEncodedPath;
    }
    return SUPPRESSIONS_FOLDER + sEncodedPath;
  }

  /**
   * Encode a path to ensure that each segment is under the maximum length and each segment is
   * encoded as such.
   * @param sContextPath The context path to encode
   * @return The encoded context path
   */
  private static String encode( final String sContextPath ) {

    StringBuffer sbPath = new StringBuffer();
    StringBuffer sbCurrentToken = new StringBuffer();
    // With returnDelims set to true, separators arrive as tokens, so consecutive ones stay
    // attached to the segment before them.
    StringTokenizer st = new StringTokenizer( sContextPath, PATH_SEPARATOR, true );
    while( st.hasMoreTokens() ) {
      String sToken = st.nextToken();
      if( PATH_SEPARATOR.equals( sToken ) ) {
        // next segment
        sbCurrentToken.append( sToken );
      }
      else {
        // add the previous segment, shortened to MAX_SEGMENT_LENGTH if needed
        addSegment( sbPath, sbCurrentToken );
        // The current segment starts with the token text, and any separators that follow are
        // appended to it.
        sbCurrentToken = new StringBuffer( sToken );
      }
    }
    // append final token
    addSegment( sbPath, sbCurrentToken );
    return (sbPath.toString());
  }

  /**
   * Append the segment to the path, removing a trailing separator, encoding remaining
   * separators and shortening the segment if it exceeds the maximum length.
   *
   * @param sbPath The original path
   * @param sbSegment The segment to add
   */
  private static void addSegment( final StringBuffer sbPath, final StringBuffer sbSegment ) {
    final int length = sbSegment.length();

    // if *no* chars were added
    if( length <= 0 ) {
      return;
    }

    // drop a trailing separator
    int separatorIndex = (length - PATH_SEPARATOR.length());
    // Only one trailing separator is dropped, and any others left inside the segment are encoded
    // as %2F.
    if( PATH_SEPARATOR.equals( sbSegment.substring( separatorIndex ) ) ) {
      sbSegment.delete( separatorIndex, length );
    }
    replace( sbSegment, "/", "%2F" );

    // append directly, shortening the path segment if necessary
    String sSegment = sbSegment.toString();
    if( sSegment.length() > MAX_SEGMENT_LENGTH ) {
      Logger.getLogger().error( "Shortening segment that exceeds max length: " + sSegment );
      // A segment cut to 200 characters can collide with another long segment that has the same
      // prefix.
      sSegment = sSegment.substring( 0, MAX_SEGMENT_LENGTH );
    }

    // Every added segment ends with a separator, so the encoded path always ends with "/".
    sbPath.append( sSegment ).append( PATH_SEPARATOR );
  }

  /**
   * Replace a CharSequence (e.g. "/") with another (e.g. "%2F") in a StringBuffer.
   *
   * @param sbSegment The segment on which to perform the replacement
   * @param sFrom The String to replace
   * @param sTo The replacement String
   */
  private static void replace( final StringBuffer sbSegment, final String sFrom,
                               final String sTo ) {
    int index = sbSegment.indexOf( sFrom );
    while( index >= 0 ) {
      // The search restarts from the start of the buffer, which works because "%2F" contains no
      // "/".
      sbSegment.replace( index, (index + sFrom.length()), sTo );
      index = sbSegment.indexOf( sFrom );
    }
  }

  /** The path separator */
  public static String PATH_SEPARATOR = "/";

  /** The suppressions folder name */
  public static String SUPPRESSIONS_FOLDER = "/suppressions";

}
