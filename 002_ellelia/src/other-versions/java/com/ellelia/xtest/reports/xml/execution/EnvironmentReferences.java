package com.ellelia.xtest.reports.xml.execution;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.results.api.IEnvironment;
import com.ellelia.xtest.results.api.IEnvironmentVariable;

import java.util.HashMap;
import java.util.Map;

/**
 * Class manages mapping of environments to corresponding references, so they can be easily referenced from xml data files.
 */
public class EnvironmentReferences implements IEnvironmentReferences {
  private int _index = 1;
  private final Map<String/*sEnvironmentKey*/, Integer/*<ref>*/> _environmentReferences = new HashMap<String/*sEnvironmentKey*/, Integer/*<ref>*/>();
  static private final String SEPARATOR = "_";

  /**
   * Get reference id for environment
   * @param environment environment
   * @return reference id
   */
  @Override
  public String getReferenceId( IEnvironment environment ) {
    int refId = getRef( environment );
    return String.valueOf( refId );
  }

  /**
   * Check if environment has reference id
   * @param environment environment
   * @return true if environment has reference id
   */
  @Override
  public boolean hasEnvironment( IEnvironment environment ) {
    return _environmentReferences.containsKey( buildKey( environment ) );
  }

  private int getRef( IEnvironment environment ) {
    String sEnvironmentKey = buildKey( environment );
    Integer id = _environmentReferences.get( sEnvironmentKey );
    if ( id == null ) {
      id = _index;
      _index++;
      _environmentReferences.put( sEnvironmentKey, id );
    }
    return id;
  }

  /**
   * The key is built from hash codes, so different environments whose hashes collide share one
   * reference. For example, name "a" with no variables gives the key "61_".
   */
  private static String buildKey( IEnvironment environment ) {
    StringBuilder sb = new StringBuilder();
    sb.append( getHexHashCode( environment.getName() ) ).append( SEPARATOR );
    // Variable order is part of the key; the same variables in a different order give a different
    // reference.
    for ( IEnvironmentVariable var : environment.getVariables() ) {
      sb.append( getHexHashCode( var.getName() ) ).append( SEPARATOR );
      sb.append( getHexHashCode( var.getValue() ) ).append( SEPARATOR );
    }
    return sb.toString();
  }

  private static String getHexHashCode( String sValue ) {
    // Null and empty values both map to "0".
    if ( UString.isEmpty( sValue ) ) {
      return String.valueOf( 0 );
    } else {
      return Integer.toHexString( sValue.hashCode() );
    }

  }
}
