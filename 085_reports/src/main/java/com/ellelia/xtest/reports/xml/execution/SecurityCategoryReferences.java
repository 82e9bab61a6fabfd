package com.ellelia.xtest.reports.xml.execution;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.results.api.IFunctionalSecurityCategory;

import java.util.HashMap;
import java.util.Map;

public class SecurityCategoryReferences
{

  /**
   * Reference ids start at 1 and increase by one for each newly seen key; ids are never reused.
   */
  private int _index = 1;// index is > 0
  private final Map<String, Integer> _securityCategoryReferences = new HashMap<>();
  private static final String SEPARATOR = "_";

  public SecurityCategoryReferences()
  {
    // do nothing
  }

  /**
   * Returns reference id of the failed security category. If the security category is new, function registers it and creates a new reference.
   * If the security category already was added, function returns its reference id.
   * @param securityCategory
   * @return
   */
  public String getReferenceId( IFunctionalSecurityCategory securityCategory )
  {
    int refId = getRef( securityCategory );
    return String.valueOf( refId );
  }

  public boolean hasSecurityCategory( IFunctionalSecurityCategory securityCategory )
  {
    return _securityCategoryReferences.containsKey( buildKey( securityCategory ) );
  }

  /**
   * The first lookup of an unseen category registers it, so calling this has a side effect, unlike
   * hasSecurityCategory.
   */
  private int getRef( IFunctionalSecurityCategory securityCategory )
  {
    String key = buildKey( securityCategory );
    Integer id = _securityCategoryReferences.get( key );
    if( id == null ) {
      id = new Integer( _index );
      _index++;
      _securityCategoryReferences.put( key, id );
    }
    return id.intValue();
  }

  /**
   * Builds SecurityCategory map key.
   * Key is formed of the hashcodes (in hex) of the security category name, CWE id and OWASP identifier.
   * Since hashcodes are used, there may be some key conflicts.
   * @param securityCategory security category
   * @return map key based on security category name, CWE and OWASP ids hashcodes represented as hex numbers
   * @see #getHexHashCode(String)
   */
  private static String buildKey( IFunctionalSecurityCategory securityCategory )
  {
    // The key joins three hex hash codes with "_", so for example a category with only a name
    // gives "<hash>_0_0". Categories that differ only in description, risk or other fields share
    // one id.
    StringBuilder sb = new StringBuilder();
    sb.append( getHexHashCode( securityCategory.getName() ) );
    sb.append( SEPARATOR );
    sb.append( getHexHashCode( securityCategory.getCWE() ) );
    sb.append( SEPARATOR );
    sb.append( getHexHashCode( securityCategory.getOwaspId() ) );
    return sb.toString();
  }

  /**
   * Returns hashcode of given string as string represented by hex number.
   * @param sValue
   * @return "0" string, if given value is <code>null</code> or empty
   */
  private static String getHexHashCode( String sValue )
  {
    // Null and empty values both hash to "0", so a missing CWE and an empty CWE give the same key
    // part.
    if( UString.isEmpty( sValue ) ) {
      return String.valueOf( 0 );
    }
    return Integer.toHexString( sValue.hashCode() );
  }

}
