/*
 * Wraps another IPropertiesStorage so that getProperty and setProperty work on keys prefixed with
 * a fixed string. load and save pass straight through to the wrapped storage.
 */
package com.ellelia.xtest.common.preferences;

import java.io.IOException;

public class PropertiesStorageDecorator implements IPropertiesStorage {
  
  private String _sKeyPrefix = null;
  private IPropertiesStorage _propertiesStorage = null;
  
  public PropertiesStorageDecorator( String sKeyPrefix, IPropertiesStorage propertiesStorage ) {
    _sKeyPrefix = sKeyPrefix;
    _propertiesStorage = propertiesStorage;
  }
  
  public String getProperty( String sKey ) {
    return _propertiesStorage.getProperty( decorateKey( sKey ) );
  }
  
  public void setProperty( String sKey, String sValue ) {
    _propertiesStorage.setProperty( decorateKey( sKey ), sValue );
  }
  
  public void load() throws IOException {
    _propertiesStorage.load();
  }
 
  public void save() throws IOException {
    _propertiesStorage.save();
  }
  
  public void clean() {
    //this class is only decorator so cleaning should be handled by client code
  }

  /**
   * Plain concatenation with no separator: prefix "ui." and key "width" give "ui.width", so any
   * separator must be part of the prefix.
   */
  private String decorateKey( String sKey ) {
    return _sKeyPrefix + sKey;
  }
}
