/*
 * Assigns sequential numeric reference ids to environments. Two environments count as the same
 * when their name and their variable names and values, taken in order, build the same hash-based
 * key.
 */
package com.ellelia.xtest.reports.xml.execution;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.results.api.IEnvironment;
import com.ellelia.xtest.results.api.IEnvironmentVariable;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of interface IEnvironmentReferences. In order to compare IEnvironment instances a hash of all
 * environment details is used.
 */
public class EnvironmentReferences implements IEnvironmentReferences {

  /**
   * Next id to hand out. Ids start at 1 and grow by one for each new key.
   */
  private int _index = 1;
  private final Map<String,Integer> _environmentReferences = new HashMap<String, Integer>();

  private static final String SEPARATOR = "_";

  @Override
  public String getReferenceId(IEnvironment environment) {
    int refId = getRef(environment);
    return String.valueOf(refId);
  }

  @Override
  public boolean hasEnvironment( IEnvironment environment ){
    return _environmentReferences.containsKey(buildKey(environment));
  }

  /**
   * For example, the first environment seen gets 1 and a second with a different key gets 2. The
   * first environment seen again returns 1 from the map.
   */
  private int getRef(IEnvironment environment) {
    String sEnvironmentKey = buildKey(environment);
    Integer id = _environmentReferences.get(sEnvironmentKey);
    if(id==null){
      id = new Integer(_index);
      _index++;
      _environmentReferences.put(sEnvironmentKey, id);
    }
    return id.intValue();
  }

  /**
   * Variables are appended in iteration order, so the same variables in another order give a
   * different key. For example, name "a" with no variables yields "61_", because "a".hashCode() is
   * 97.
   */
  private static String buildKey(IEnvironment environment) {
    StringBuilder sb = new StringBuilder();
    sb.append(getHexHashCode(environment.getName()));
    sb.append(SEPARATOR);
    for(IEnvironmentVariable var : environment.getVariables()) {
      sb.append(getHexHashCode(var.getName()));
      sb.append(SEPARATOR);
      sb.append(getHexHashCode(var.getValue()));
      sb.append(SEPARATOR);
    }
    return sb.toString();
  }

  private static String getHexHashCode(String sValue) {
    // Values that UString.isEmpty accepts are written as 0 without calling hashCode.
    if(UString.isEmpty(sValue)) {
      return String.valueOf(0);
    } else {
      return Integer.toHexString(sValue.hashCode());
    }
  }
}
