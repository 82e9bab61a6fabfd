package com.ellelia.xtest.results.factory;

import com.ellelia.xtest.results.xapi.xml.IResultXmlStorage;
import com.ellelia.xtest.results.xapi.xml.IViolationXmlStorage;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for factories whose violation storages are the ones the factory creates plus the
 * {@link IViolationXmlStorage} services registered for its id.
 */
public abstract class AbstractRegisterableStoragesResultFactory implements IResultFactory {

  /**
   * Stays null until the first call to getViolationStorages and is kept after that, so services
   * registered later are not seen.
   */
  private IViolationXmlStorage[] _aStorages = null;

  protected AbstractRegisterableStoragesResultFactory() {}

  /**
   * @return the storages created by this factory; none by default
   */
  protected IViolationXmlStorage[] createViolationStorages() {
    return new IViolationXmlStorage[0];
  }

  /**
   * @return the created storages followed by the registered ones, at most one per result id
   */
  public synchronized IViolationXmlStorage[] getViolationStorages() {
    if( _aStorages == null ) {
      List<IViolationXmlStorage> storages = new ArrayList<IViolationXmlStorage>();
      // Created storages go first, so they win over a registered storage that has the same result
      // id.
      for( IViolationXmlStorage storage : createViolationStorages() ) {
        addStorage( storages, storage );
      }
      for( IViolationXmlStorage storage : ServiceUtil.getServices( IViolationXmlStorage.class ) ) {
        // Only services whose factory id equals this factory's id are taken; a null factory id
        // never matches.
        if( getId().equals( storage.getFactoryId() ) ) {
          addStorage( storages, storage );
        }
      }
      _aStorages = storages.toArray( new IViolationXmlStorage[storages.size()] );
    }
    return _aStorages;
  }

  @Override
  public IResultXmlStorage[] getResultStorages() {
    IViolationXmlStorage[] aStorages = getViolationStorages();
    IResultXmlStorage[] aResult = new IResultXmlStorage[aStorages.length];
    // Builds a new array on each call, so a caller that writes into it does not change the cached
    // violation storages.
    System.arraycopy( aStorages, 0, aResult, 0, aStorages.length );
    return aResult;
  }

  private static void addStorage( List<IViolationXmlStorage> storages, IViolationXmlStorage storage ) {
    for( IViolationXmlStorage existing : storages ) {
      // The first storage with a given result id is kept and later ones are silently dropped.
      if( existing.getResultId().equals( storage.getResultId() ) ) {
        return;
      }
    }
    storages.add( storage );
  }

}
