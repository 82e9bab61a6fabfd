/*
 * Gives each distinct set of traffic details a numeric reference id, counting from 1 in order of
 * first request. Equality is decided by a key built from hash codes of the text fields and the two
 * times. The same key always maps back to the id it was first given.
 */
package com.ellelia.xtest.reports.xml.execution;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.results.api.ITrafficDetails;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates unique identifiers for traffic detail elements.
 */
public class TrafficReferences implements ITrafficReferences {

  /**
   * Next id to hand out; it grows only when a key is seen for the first time.
   */
  private int _index = 1;
  private final Map<String, Integer> _trafficReferences = new HashMap<String, Integer>();

  private static final String SEPARATOR = "_";

  @Override
  public String getReferenceId( ITrafficDetails trafficDetails ) {
    int refId = getRef( trafficDetails );
    return String.valueOf( refId );
  }

  /**
   * Only checks the key, so unlike getReferenceId it never assigns a new id.
   */
  public boolean hasTraffic( ITrafficDetails trafficDetails ) {
    return _trafficReferences.containsKey( buildKey( trafficDetails ) );
  }

  /**
   * For example, the first two distinct details get 1 and 2, and a later details object producing
   * the first key gets 1 again.
   */
  private int getRef( ITrafficDetails trafficDetails ) {
    String sTrafficKey = buildKey( trafficDetails );
    Integer id = _trafficReferences.get( sTrafficKey );
    if( id == null ) {
      id = new Integer( _index );
      ++_index;
      _trafficReferences.put( sTrafficKey, id );
    }
    return id;
  }

  /**
   * Joins eight parts with underscores: hex hashes of the request header, body and MIME type, the
   * request time, and the same four for the response. A time is appended as its string form.
   */
  private static String buildKey( ITrafficDetails trafficDetails ) {
    StringBuilder sb = new StringBuilder();
    sb.append( getHexHashCode(trafficDetails.getRequestHeader()) );
    sb.append( SEPARATOR );
    sb.append( getHexHashCode(trafficDetails.getRequestBody()) );
    sb.append( SEPARATOR );
    sb.append( getHexHashCode(trafficDetails.getRequestMIMEType()) );
    sb.append( SEPARATOR );
    sb.append( trafficDetails.getRequestTime() );
    sb.append( SEPARATOR );
    sb.append( getHexHashCode(trafficDetails.getResponseHeader()) );
    sb.append( SEPARATOR );
    sb.append( getHexHashCode(trafficDetails.getResponseBody()) );
    sb.append( SEPARATOR );
    sb.append( getHexHashCode(trafficDetails.getResponseMIMEType()) );
    sb.append( SEPARATOR );
    sb.append( trafficDetails.getResponseTime() );
    return sb.toString();
  }

  /**
   * Values that UString.isEmpty reports as empty all become 0. Any other value becomes the hex
   * form of String.hashCode, so two different strings with equal hashes give the same part.
   */
  private static String getHexHashCode(String sValue) {
    if(UString.isEmpty( sValue ) ) {
      return String.valueOf(0);
    }
    return Integer.toHexString(sValue.hashCode());
  }  

}
