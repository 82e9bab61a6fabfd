/*
 * Turns License Server request parameters into URL-encoded key=value pairs joined by '&', and
 * parses such a string back into a map. Both directions use the same mutable map, which
 * getParamsMap also exposes.
 */
package com.ellelia.xtest.lic.client.internal.validator.network;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Holder for parameters sent to the License Server.
 */
public class RequestHolder
{

  private final Map<String, String> _paramsMap;

  /**
   * Charset name passed to both URLEncoder and URLDecoder.
   */
  public static final String ENCODING = "UTF-8"; //$NON-NLS-1$

  public RequestHolder()
  {
    super();
    _paramsMap = new HashMap<String, String>();
  }

  public RequestHolder( String sRequest )
  {
    this();
    parseRequest( sRequest );
  }

  public void addRequestParam( String sKey, String sValue )
  {
    // A repeated key replaces the earlier value.
    _paramsMap.put( sKey, sValue );
  }

  public String prepareRequest()
  {
    StringBuffer requestBuffer = new StringBuffer( 256 );

    // Keys are copied into a TreeSet so the output order is fixed. For example, adding b=2 then
    // a=1 gives "a=1&b=2".
    Set<String> keySet = new TreeSet<String>( _paramsMap.keySet() );
    Iterator<String> iter = keySet.iterator();
    while( iter.hasNext() ) {
      String sKey = iter.next();
      String sValue = _paramsMap.get( sKey );
      try {
        requestBuffer.append( URLEncoder.encode( sKey, ENCODING ) );
        requestBuffer.append( '=' );
        requestBuffer.append( URLEncoder.encode( sValue, ENCODING ) );
        // '&' goes only between pairs, so the result never ends with one.
        if( iter.hasNext() ) {
          requestBuffer.append( '&' );
        }
      } catch( UnsupportedEncodingException e ) {
        Logger.getLogger().error( e );
      }
    }
    return requestBuffer.toString();
  }

  public Map<String, String> getParamsMap()
  {
    // Returns the live map, so changes made through it show up in later prepareRequest calls.
    return _paramsMap;
  }

  private void parseRequest( String sRequest )
  {
    StringTokenizer tokenizer = new StringTokenizer( sRequest, "&" ); //$NON-NLS-1$
    while( tokenizer.hasMoreTokens() ) {
      String sPair = tokenizer.nextToken();
      int idx = sPair.indexOf( "=" ); //$NON-NLS-1$
      // idx > 0 skips tokens that have no '=' or an empty key. Only the first '=' splits, so
      // "k=x=y" maps k to "x=y". A repeated key keeps its last value.
      if( idx > 0 ) {
        try {
          String sKey = URLDecoder.decode( sPair.substring( 0, idx ), ENCODING );
          String sValue = URLDecoder.decode( sPair.substring( idx+1 ), ENCODING );
          _paramsMap.put( sKey, sValue );
        } catch( UnsupportedEncodingException e ) {
          Logger.getLogger().error( e );
        }
      }
    }
  }
}
