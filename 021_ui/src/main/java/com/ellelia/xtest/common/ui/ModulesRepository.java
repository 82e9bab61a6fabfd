package com.ellelia.xtest.common.ui;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implement ParasoftModule repository.
 */
public class ModulesRepository {
  private Map<String, ParasoftModule> _modulesRepository = null;

  /**
   * Create instance of repository.
   */
  public ModulesRepository() {
    // Synchronized so that single get, put and remove calls are thread safe; iterating over the
    // entry set still requires the caller to lock the map.
    _modulesRepository = Collections.synchronizedMap( new HashMap<String, ParasoftModule>() );
  }

  /**
   * Register new module in repository.
   * 
   * @param sKey - key identified module.
   * @param module - instance of ParasoftModule implementation.
   */
  public void registerModule( String sKey, ParasoftModule module ) {
    // A duplicate key is logged and ignored, so the first registered module stays and the new one
    // is never initialized.
    if (_modulesRepository.containsKey( sKey )) {
      Logger.getLogger().error( new StringBuilder( "Module identified by key: " ).append(
        sKey ).append( " is already registered in repository." ).toString() );
      return;
    }
    // initialize module
    module.initializeModule();
    // The module is initialized before it is stored, so an exception from initializeModule leaves
    // it unregistered.
    _modulesRepository.put( sKey, module );
  }

  /**
   * Unregister module identified by key.
   * 
   * @param sKey - key identified module.
   */
  public void unregisterModule( String sKey ) {
    // An unknown key is a silent no-op.
    if (!_modulesRepository.containsKey( sKey )) {
      return;
    }
    ParasoftModule module = _modulesRepository.get( sKey );
    // Finalized before removal, so an exception here keeps the module in the repository.
    module.finalizeModule();
    _modulesRepository.remove( sKey );
  }

  /**
   * Return instance of module implementation identified by key.
   * 
   * @param sKey - module key.
   * @return instance of ParasoftModule implementation.
   */
  public ParasoftModule getModule( String sKey ) {
    // Returns null when no module is registered under the key.
    return _modulesRepository.get( sKey );
  }

  /**
   * If module with specified key is available in repo, return true else false.
   */
  public boolean containsModule( String sKey ) {
    return _modulesRepository.containsKey( sKey );
  }

  /**
   * Run finalize code for all registered module.
   */
  public void finalizeModules() {
    // Each entry is removed through the iterator right after it is finalized, so the map ends up
    // empty; this iteration does not lock the synchronized map.
    Iterator<Map.Entry<String, ParasoftModule>> iter = _modulesRepository.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry<String, ParasoftModule> entry = iter.next();
      ParasoftModule module = entry.getValue();
      module.finalizeModule();
      iter.remove();
    }
  }

  /**
   * Return iterator to registred modules in repository.
   */
  public Iterator<Map.Entry<String, ParasoftModule>> getModules() {
    // This is a live iterator over the shared map; its remove() unregisters without calling
    // finalizeModule.
    return _modulesRepository.entrySet().iterator();
  }
}
