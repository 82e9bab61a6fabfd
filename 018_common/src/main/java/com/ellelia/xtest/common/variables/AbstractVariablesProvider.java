/*
 * Builds a name-to-variable map lazily, the first time either lookup runs. Both getVariableNames
 * and getVariable call initialize, which asks the subclass's createVariables once and registers
 * each result through addVariable. initialize is synchronized on the instance and the map is a
 * synchronized map, so concurrent first lookups create the variables only once.
 */
package com.ellelia.xtest.common.variables;

import com.ellelia.xtest.common.api.variables.IVariable;
import com.ellelia.xtest.common.api.variables.IVariablesProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The base implementation of an {@link IVariablesProvider}.
 */
public abstract class AbstractVariablesProvider implements IVariablesProvider {

  private boolean _bInitialized = false;

  /**
   * Constructs the provider.
   */
  protected AbstractVariablesProvider() {
  }

  /**
   * Creates a collection of variables supported by the provider.
   * @return The new instances of the {@link IVariable} classes or null if none.
   */
  protected abstract List<IVariable> createVariables();

  /* MAP[String<TO>IVariable] */
  private final Map<String, IVariable> _variablesMap = Collections.synchronizedMap( new HashMap<String, IVariable>() );

  /**
   * @see IVariablesProvider#getVariableNames()
   */
  public String[] getVariableNames() {

    initialize();

    Set<String> keys = _variablesMap.keySet();
    // Names come back in HashMap order, so callers get no stable ordering; a provider with no
    // variables yields a zero-length array.
    return keys.toArray( new String[ keys.size() ] );
  }

  /**
   * @see IVariablesProvider#getVariable(String)
   */
  public synchronized IVariable getVariable( String sName ) {

    initialize();

    return _variablesMap.get( sName );
  }

  private synchronized void initialize() {

    if( _bInitialized ) {
      return;
    }

    // The flag is set before createVariables runs, so a creation that throws is never retried and
    // later lookups see only what was registered. A lookup made from inside createVariables on the
    // same thread returns early with an empty map.
    _bInitialized = true;

    List<IVariable> variables = createVariables();

    Logger.getLogger().debug( "Initializing variables provider ... " + getClass().getName() );

    // A null list from createVariables leaves the map empty, but the provider still counts as
    // initialized.
    if( variables != null ) {
      Iterator<IVariable> iter = variables.iterator();
      while( iter.hasNext() ) {
        IVariable variable = iter.next();
        if( variable instanceof IDynamicVariable ) {
          Logger.getLogger().debug( "Registering dynamic variable ... " + variable.getName() );
        }
        addVariable( variable );
      }
    }
  }

  private void addVariable( IVariable variable ) {

    // Duplicate names keep the first registration; two variables both named 'x' leave only the
    // earlier one in the list, and the later one is only logged.
    if( _variablesMap.containsKey( variable.getName() ) ) {
      Logger.getLogger().debug( "Variable already installed " + variable.getName() );
      return;
    }

    _variablesMap.put( variable.getName(), variable );
  }
}
