/*
 * Numbers suppressions in order, starting at 1, so each distinct suppression keeps one number for
 * the life of this instance. getRefString registers the suppression author with the shared
 * ResultsSessionData the first time a key appears, then returns the number as text.
 * containsRefString only checks whether a key was seen and never assigns one.
 */
package com.ellelia.xtest.reports.internal;

import com.ellelia.xtest.reports.xml.ResultsSessionData;
import com.ellelia.xtest.results.api.attributes.ISuppressionAttributes;

import java.util.HashMap;
import java.util.Map;

public class SuppressionsReferences {
  
  private static final String SEPARATOR = "#";
  /**
   * Next number to hand out; it grows only when a new key is stored.
   */
  private int _index = 1;
  private final Map<String, Integer> _suppressionsReferences = new HashMap<String, Integer>();
  private final ResultsSessionData _resultsSessionData;
  
  public SuppressionsReferences(ResultsSessionData resultsSessionData) {
    _resultsSessionData = resultsSessionData;
  }

  public String getRefString (SuppressionReferenceInfo info) {
    String sKey = buildKey(info);
    
    // The author is added only for a key not yet seen, so repeat lookups don't add it again.
    if( !_suppressionsReferences.containsKey( sKey ) ) {
      ISuppressionAttributes attribs = info.getSuppressionAttributes();
      _resultsSessionData.addAuthor( attribs.getAuthor() );
    }
    
    return Integer.toString( getRef( sKey ) );
  }
  
  public boolean containsRefString (SuppressionReferenceInfo info) {
    String sKey = buildKey(info);
    return _suppressionsReferences.containsKey( sKey );
  }
  
  /**
   * Joins author, reason, type, line, message, rule and location with "#"; a null value appears as
   * "null", so two nulls give equal keys.
   */
  private static String buildKey( SuppressionReferenceInfo info ) { 
    StringBuilder sb = new StringBuilder();
    ISuppressionAttributes attribs = info.getSuppressionAttributes();
    sb.append( attribs.getAuthor() );
    sb.append( SEPARATOR );
    sb.append( attribs.getReason() );
    sb.append( SEPARATOR );
    sb.append( attribs.getType() );
    sb.append( SEPARATOR );
    sb.append( info.getLine() );
    sb.append( SEPARATOR );
    sb.append( info.getSuppressedMessage() );
    sb.append( SEPARATOR );
    sb.append( info.getSuppressedRule() );
    sb.append( SEPARATOR );
    sb.append( info.getSuppressedLocation() );
    return sb.toString();
  }

  private int getRef( String sKey ) {
    Integer ref = _suppressionsReferences.get( sKey );
    if( ref == null ) {
      // Example: the first key gets 1 and a different key gets 2; asking for the first key again
      // returns 1 without advancing.
      ref = _index;
      _index++;
      _suppressionsReferences.put( sKey, ref );
    }

    return ref.intValue();
  }

}
