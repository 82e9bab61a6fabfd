package com.ellelia.xtest.share.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles repository which guarantees that <code>getShare</code> method
 * returns one and always the same single instance of <code>IShare</code>
 * implementation for given path.
 */
public abstract class AbstractUniqueSharesRepository extends AbstractSharingRepository {

  /** Map of created Shares ( one instance of share ) */
  final private Map<String,IShare> _shares;

  public AbstractUniqueSharesRepository(){
    _shares= new HashMap<String, IShare>();
  }

  /**
   * Returns always the same <code>IShare</code> instance for given
   * <code>sShareId</code>. Does it guaranteeing acquiring
   * monitor on shares object.
   */
  final public IShare getShare( String sShareId ) throws ShareAccessException {
    // sync to have just one share open for id - sShareId
    synchronized( _shares ) {
      // A closed share is replaced with a new one, so callers never get a closed share from here.
      IShare share= _shares.get( sShareId );
      if( share == null || share.isClosed() ) {
        // createShare runs under the lock, so a slow or failing create blocks other ids too. An
        // exception leaves the old entry in place.
        share= createShare( sShareId );
        _shares.put( sShareId, share );
      }
      return share;
    }
  }

  /**
   * Creates <code>IShare</code> implementation for given <code>sShareId</code>.
   *
   * @see IShare
   */
  abstract protected IShare createShare( String  sShareId ) throws ShareAccessException;

  /**
   * @see com.ellelia.xtest.share.api.AbstractSharingRepository#shutdown()
   */
  public void shutdown() {
    // Listeners are notified first, so factories drop this repository before its shares close.
    super.shutdown();

    // The shares are copied out so close() runs outside the lock, and getShare is not blocked by
    // slow closes.
    Collection<IShare> shares= new ArrayList<IShare>();
    synchronized( _shares ) {
      shares.addAll( _shares.values() );
      // avoid returning a closed share in next getShare() calls
      _shares.clear();
    }

    for( IShare share : shares ) {
      share.close();
    }
  }
}
