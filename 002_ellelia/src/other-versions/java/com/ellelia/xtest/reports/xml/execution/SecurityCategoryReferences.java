/*
 * Assigns sequential numeric reference ids, starting at 1, to security categories, so that each
 * distinct category keeps one id within an instance. A category's key joins the hex hash codes of
 * its name, CWE and OWASP id with underscores. getReferenceId assigns an id the first time a key
 * is seen, while hasSecurityCategory only checks without assigning.
 */
package com.ellelia.xtest.reports.xml.execution;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.results.api.IFunctionalSecurityCategory;

import java.util.HashMap;
import java.util.Map;

public class SecurityCategoryReferences {

  private int _index;
  private final Map<String /* id */, Integer> _securityCategoryReferences;
  private final static String SEPARATOR = "_";

  public SecurityCategoryReferences() {
    _index = 1;
    _securityCategoryReferences = new HashMap<String, Integer>();
  }

  public String getReferenceId( IFunctionalSecurityCategory securityCategory ) {
    int refId = getRef( securityCategory );
    return String.valueOf( refId );
  }

  public boolean hasSecurityCategory( IFunctionalSecurityCategory securityCategory ) {
    return _securityCategoryReferences.containsKey( buildKey( securityCategory ) );
  }

  private int getRef( IFunctionalSecurityCategory securityCategory ) {
    final String sTrafficKey = buildKey( securityCategory );

    Integer id = _securityCategoryReferences.get( sTrafficKey );
    // A new key takes the current counter value before it is advanced, so the first category gets
    // 1 and the next distinct one 2.
    if( id == null ) {
      id = Integer.valueOf( _index );
      _index++;
      _securityCategoryReferences.put( sTrafficKey, id );
    }
    return id.intValue();
  }

  /**
   * Empty parts become 0, so a category that has only a name yields a key shaped like
   * namehash_0_0.
   */
  private static String buildKey( IFunctionalSecurityCategory securityCategory ) {
    StringBuilder sb = new StringBuilder();
    sb.append( getHexHashCode( securityCategory.getName() ) );
    sb.append( SEPARATOR );
    sb.append( getHexHashCode( securityCategory.getCWE() ) );
    sb.append( SEPARATOR );
    sb.append( getHexHashCode( securityCategory.getOwaspId() ) );
    return sb.toString();
  }

  private static String getHexHashCode( String sValue ) {
    if( UString.isEmpty( sValue ) ) {
      return String.valueOf( 0 );
    }
    return Integer.toHexString( sValue.hashCode() );
  }
}
