/*
 * Holds an instance's id together with its type and value as strings.
 */
package com.ellelia.xtest.common.ui.testassist.flow;

public class InstanceInfo {

  private final long _id;
  private final String _type;
  private final String _value;

  public InstanceInfo( long id, String type, String value ) {
    _id = id;
    _type = type;
    _value = value;
  }
  
  public long getId() {
    return _id;
  }
  
  public String getType() {
    return _type;
  }
  
  public String getValue() {
    return _value;
  }
}
