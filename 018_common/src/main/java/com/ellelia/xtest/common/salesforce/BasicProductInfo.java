package com.ellelia.xtest.common.salesforce;

import java.util.Objects;

/**
 * Product a licence is asked for: its name (licence controller id) and version.
 */
public class BasicProductInfo {

  private final String _sName;
  private final String _sVersion;

  public BasicProductInfo( String sName, String sVersion ) {
    _sName = sName;
    _sVersion = sVersion;
  }

  public String getName() {
    return _sName;
  }

  public String getVersion() {
    return _sVersion;
  }

  /**
   * Equal name and version mean equal products, so a set holds each product once. Either field may
   * be null.
   */
  @Override
  public int hashCode() {
    return Objects.hash( _sName, _sVersion );
  }

  @Override
  public boolean equals( Object obj ) {
    if( !(obj instanceof BasicProductInfo) ) {
      return false;
    }
    BasicProductInfo other = (BasicProductInfo)obj;
    return Objects.equals( _sName, other._sName ) && Objects.equals( _sVersion, other._sVersion );
  }
}
