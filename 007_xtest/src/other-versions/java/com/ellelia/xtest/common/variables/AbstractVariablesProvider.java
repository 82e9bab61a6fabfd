/*
 * Lazily builds a map from variable name to variable out of the list a subclass returns from
 * createVariables, on the first request for a name or a variable. The flag is set before
 * createVariables runs, so initialization happens at most once: a null list or an exception leaves
 * the map empty and is never retried. When two variables share a name, the first one in the list
 * is kept.
 */
package com.ellelia.xtest.common.variables;

import com.ellelia.xtest.common.api.variables.IVariable;
import com.ellelia.xtest.common.api.variables.IVariablesProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class for classes that expose variables.
 */
public abstract class AbstractVariablesProvider implements IVariablesProvider {

   /** 
    * Template method to be implemented in child classes.
    * It is used to create variables.
    * @return list of variables implemented by this class
    */
   protected abstract List<IVariable> createVariables();
  
   /**
    * Creates AbstractVariablesProvider instance.
    */
   protected AbstractVariablesProvider() {}
   
   /**
    * Read and written only inside the synchronized initialize, so two threads cannot both build
    * the map.
    */
   private boolean _bInitialized = false;
   /**
    * Synchronized so single reads and writes are guarded even though getVariableNames is not a
    * synchronized method.
    */
   private final Map<String,IVariable> _variablesMap = Collections.synchronizedMap( new HashMap<String,IVariable>() );
   
   /** @inheritDoc */
   public String[] getVariableNames() {    
      // Lazy initialization has to run before the keys are copied, or the first call would see an
      // empty map.
      initialize();      
      Set<String> keys = _variablesMap.keySet();
      return keys.toArray( new String[keys.size()] );
   }
   
   /** @inheritDoc */
   public synchronized IVariable getVariable( String sName ) {
      initialize();
      return _variablesMap.get( sName );
   }
   
   /**
    * The flag is set before calling into the subclass, so a re-entrant call from createVariables
    * returns at once instead of recursing.
    */
   private synchronized void initialize() {
      if( _bInitialized ) {
    	  return;
      }        
      _bInitialized = true;
      List<IVariable> variables = createVariables();
      Logger.getLogger().debug( "Initializing variables provider ... " + getClass().getName() );
      if( variables != null ) {
        for( IVariable variable:variables ) {
          if( variable instanceof IDynamicVariable ) {
            Logger.getLogger().debug( "Registering dynamic variable ... " + variable.getName() );     
          }
          addVariable( variable );
      }
      
    }           
   }  
   
   private void addVariable( IVariable variable ) {
     String sName = variable.getName();
     // Duplicate names are logged and dropped. For the list [x1 named "a", x2 named "a"], only x1
     // ends up in the map.
     if( _variablesMap.containsKey( sName ) ) {
       Logger.getLogger().debug( "Variable already installed " + sName );     
       return;
     }
     _variablesMap.put( sName, variable );  
   }
}
