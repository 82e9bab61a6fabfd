package com.ellelia.xtest.suppressions.internal.share;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.filters.AndFilter;
import com.ellelia.xtest.common.filters.IFilter;
import com.ellelia.xtest.common.path.IPathContext;
import com.ellelia.xtest.common.path.IPathContextManager;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.suppressions.SuppressionsException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.share.api.IRepositoryStateListener;
import com.ellelia.xtest.share.api.ISharingRepository;
import com.ellelia.xtest.suppressions.share.IShareSuppression;
import com.ellelia.xtest.suppressions.share.ISuppressionEditor;
import com.ellelia.xtest.suppressions.share.ISuppressionsManager;
import com.ellelia.xtest.suppressions.share.ISuppressionsManagerListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Default implementation of ISuppressionsManager interface.
 * <p>
 * Manages suppressions by storing them in the share API. Suppressions are
 * stored under stores identified by tool ID.
 */
public class SuppressionsManager implements ISuppressionsManager {

   /** Factory for creating suppressions. */
   private final SuppressionsFactory _factory;
   /** Parasoft service context. */
   private final IParasoftServiceContext _context;
   /** Map of shared storages: storeId, IStorage. */
   private final Map<String, ISuppressionsStorage> _storages;
   /** List of change listeners */
   private final List<ISuppressionsManagerListener> _listeners;
   /** Progress to be used during suppressions loading. */
   private IProgressMonitor _progressMonitor = null;
   /** Cached state of filter option */
   private PathContextFilter _pathContextFilter = null;
   /** Cached state of license. */
   private boolean _bLicenseValid = true; // assume OK at the beginning
   /** Determines whether workspace is available for suppressions storage */
   private boolean _bWorkspaceAvailable = false;
   /** Suppressions storage file name. */
   private final String _sStorageFileName;
   /** Path context manager */
   private final IPathContextManager _pathContextManager;

   /**
    * Creates and sets up this manager.
    * 
    * @param contextFilter
    *            contexts filter, used by suppression storages
    * @param pathContextManager
    *            path context manager responsible for managing
    * @param context
    *            Parasoft service context.
    */
   public SuppressionsManager( SuppressionsFactory factory, String sStorageFileName,
      PathContextFilter contextFilter, IPathContextManager pathContextManager,
      IParasoftServiceContext context ) {
      _factory = factory;
      _context = context;
      _sStorageFileName = sStorageFileName;
      _pathContextFilter = contextFilter;
      _pathContextManager = pathContextManager;

      _storages = new HashMap<String,ISuppressionsStorage>();
      _listeners = new ArrayList<ISuppressionsManagerListener>();
   }

   /**
    * Returns the suppressions storage for specified storage ID.
    * 
    * @param sShareId
    *           the ID of shared function cluster
    */
   private synchronized ISuppressionsStorage getStorage( String sShareId ) {
      // Storages are created lazily on first lookup and then cached for the life of this manager;
      // synchronized so two callers asking for the same new ID never build two storages.
      ISuppressionsStorage storage = _storages.get( sShareId );
      if( storage != null ) {
         return storage;
      }

      // The factory and filter are handed over before the storage is published in the map, so no
      // caller ever receives a storage without them.
      storage = createSharedSuppressionsStorage( sShareId );
      storage.setSuppressionsFactory( _factory );
      storage.setContextFilter( _pathContextFilter );

      _storages.put( sShareId, storage );

      return storage;
   }

   public PathContextFilter getPathContextFilter() {
      return _pathContextFilter;
   }

   /**
    * This method is called when the work space is closed. When the work space
    * is closed, that means that the suppressions storage is unavailable (for
    * example: Eclipse is closing).
    */
   public void workspaceClosing() {
      _bWorkspaceAvailable = false;
   }

   /**
    * This method is called when the work space is opened. When the work space
    * is opened, that means that the suppressions storage is available.
    */
   public void workspaceOpened() {
      _bWorkspaceAvailable = true;
   }

   /**
    * Suppressions are grouped by share ID so each storage gets one batch; listeners are notified
    * once, after every group has been stored.
    */
   public void addSuppressions( IShareSuppression[] aSuppressions )
      throws SuppressionsException {
      // Group suppressions by tool ID
      Map<String,Collection<IShareSuppression>> storagesMap = getStorageMap( aSuppressions );
      Iterator<Entry<String,Collection<IShareSuppression>>> iter = storagesMap.entrySet()
         .iterator();
      while( iter.hasNext() ) {
         Entry<String,Collection<IShareSuppression>> entry = iter.next();
         Collection<IShareSuppression> toolSuppressions = entry.getValue();
         IShareSuppression[] aToolSuppressions = toolSuppressions.toArray( new IShareSuppression[toolSuppressions.size()] );
         String sShareId = entry.getKey();
         // Checked per group, so a failure on a later group throws after earlier groups were
         // already written, and no change event is fired for those.
         validateWritePossibility( sShareId );
         getStorage( sShareId ).storeSuppressions( aToolSuppressions,
            _progressMonitor );
      }
      fireSuppressionsChanged( aSuppressions );
   }

   public IFilter suppress( IViolation[] aToSuppress, String sReason )
      throws SuppressionsException {
      // Violations for which the factory yields null are dropped, so the returned filter may cover
      // fewer items than were passed in.
      IShareSuppression[] aSuppressions = createSuppressions( aToSuppress,
         sReason );
      addSuppressions( aSuppressions );
      // The filter is built from the created suppressions, not from the violations, so dropped
      // violations stay unsuppressed.
      return createFilter( aSuppressions );
   }

   public IShareSuppression[] createSuppressions(
      IViolation[] aToSuppress, String sReason ) throws SuppressionsException {
      SuppressionsFactory factory = getSuppressionsFactory();
      // Sized to the input length as an upper bound; the result may be shorter because null
      // suppressions are skipped.
      List<IShareSuppression> suppressionsList = new ArrayList<IShareSuppression>(
         aToSuppress.length );
      for( int i = 0; i < aToSuppress.length; i++ ) {

         IShareSuppression suppression = factory.createSuppressionForViolation(
            aToSuppress[i], sReason );
         if( suppression != null ) {
            suppressionsList.add( suppression );
         }
      }
      return suppressionsList.toArray( new IShareSuppression[suppressionsList.size()] );
   }

   /**
    * The suppression is removed, edited, then stored again, so the storage never holds it while
    * its context or state is being changed.
    */
   public void suppressionEdited(
      IShareSuppression suppression, ISuppressionEditor editor )
      throws SuppressionsException {
      String sShareId = suppression.getShareId();
      validateWritePossibility( sShareId );

      IShareSuppression[] aSuppressions = new IShareSuppression[]{suppression};

      // If the storage did not hold this suppression, the editor is never called and no event is
      // fired.
      if( ! getStorage( sShareId ).removeSuppressions( aSuppressions,
         _progressMonitor ) ) {
         // not a suppression to remove!
         return;
      }

      // allow editing while suppression out of a storage
      editor.edit( suppression );

      // storage in the new context state
      getStorage( sShareId ).storeSuppressions( aSuppressions, _progressMonitor );
      // The event carries the context after editing; listeners are not told about the context
      // before the edit.
      fireSuppressionsChanged( aSuppressions );
   }

   public void removeSuppressions( IShareSuppression[] aSuppressions )
      throws SuppressionsException {
      // Group suppressions by tool ID
      Map<String,Collection<IShareSuppression>> storagesMap = getStorageMap( aSuppressions );
      Iterator<Entry<String,Collection<IShareSuppression>>> iter = storagesMap.entrySet()
         .iterator();
      while( iter.hasNext() ) {
         Entry<String,Collection<IShareSuppression>> entry = iter.next();
         Collection<IShareSuppression> toolSuppressions = entry.getValue();
         IShareSuppression[] aToolItems = toolSuppressions.toArray( new IShareSuppression[toolSuppressions.size()] );
         String sShareId = entry.getKey();
         validateWritePossibility( sShareId );
         // The boolean result is ignored here, unlike in suppressionEdited, so listeners are
         // notified even if nothing was removed.
         getStorage( sShareId ).removeSuppressions( aToolItems, _progressMonitor );
      }
      fireSuppressionsChanged( aSuppressions );
   }

   public IShareSuppression[] getSuppressions(
      String sStoreId, IPathContext[] aContexts ) throws SuppressionsException {
      // With an invalid license, reads return an empty array instead of throwing, so callers see
      // no suppressions.
      if( !_bLicenseValid ) {
         Logger.getLogger().warn( "License for suppressions invalid." );
         return new IShareSuppression[0];
      }
      try {
         return getStorage( sStoreId ).loadSuppressions( aContexts,
            _progressMonitor );
      }
      catch( IllegalStateException ex ) {
         // A storage in an unusable state is reported as having no suppressions instead of
         // propagating the exception.
         Logger.getLogger().warn( ex.getLocalizedMessage() );
         return new IShareSuppression[0];
      }
   }

   public IShareSuppression getFirstSuppression(
      IViolation suppressed, String sShareId ) throws SuppressionsException {
      if( _bLicenseValid == false ) {
         Logger.getLogger().warn( "License for suppressions invalid." );
         return null;
      }

      // Without a context no storage lookup is possible, so null is returned as if nothing
      // matched.
      IPathContext context = _factory.getContext( suppressed );
      if( context == null ) {
         Logger.getLogger().warn(
            "Cannot determine context for: " + suppressed );
         return null;
      }

      //get tool suppressions that match current context
      IShareSuppression[] aContextSuppressions = getStorage( sShareId ).loadSuppressions(
         new IPathContext[]{context}, null );

      // Returns the first suppression whose filter rejects the violation, in the order the storage
      // loaded them; changing the load order changes which suppression is reported.
      for( int i = 0; i < aContextSuppressions.length; i++ ) {

         // Always return first non-matching suppression. Order is important.

         if( ! aContextSuppressions[i].getFilter( _context ).accepts(
            suppressed ) ) {

            return aContextSuppressions[i];
         }
      }
      return null;
   }

   public void addListener( ISuppressionsManagerListener listener ) {
      // Duplicates are ignored so each listener gets exactly one callback per change.
      if( _listeners.contains( listener ) ) {
         Logger.getLogger().warn( "Listener already registered." );
         return;
      }
      _listeners.add( listener );
   }

   public void removeListener( ISuppressionsManagerListener listener ) {
      if( _listeners.remove( listener ) == false ) {
         Logger.getLogger().warn( "Listener was not registered." );
      }
   }

   /**
    * Sets the progress monitor for loading suppressions.
    * 
    * @param progressMonitor
    *           Progress monitor for load operation.
    */
   public void setProgressMonitor( IProgressMonitor progressMonitor ) {
      // Only the first monitor is kept; later calls are ignored and cannot replace or clear it.
      if( _progressMonitor != null ) {
         Logger.getLogger().warn( "Progress monitor already set." );
         return;
      }
      _progressMonitor = progressMonitor;
   }

   /**
    * Every license change triggers a full refresh with null contexts, telling listeners that all
    * resources may be affected.
    */
   public void licenseStateChanged( boolean bNewLicenseState ) {
      _bLicenseValid = bNewLicenseState;
      Logger.getLogger().info( "License -> " + _bLicenseValid );
      refresh();
   }

   public boolean isReadOnly( String sStoreId ) {
      // While the workspace is closed, every store reports read-only, which also blocks all writes
      // through validateWritePossibility.
      if( !_bWorkspaceAvailable ) {
         return true;
      }
      return getStorage( sStoreId ).isReadOnly();
   }

   public IFilter getFilter(
      String sStoreId, IPathContext[] aContexts ) throws SuppressionsException {
      IShareSuppression[] aSuppressions = getStorage( sStoreId ).loadSuppressions(
         aContexts, null );
      return createFilter( aSuppressions );
   }

   /**
    * An empty array gives an AndFilter with no members.
    */
   public IFilter createFilter( IShareSuppression[] aSuppressions ) {
      AndFilter result = new AndFilter();

      for( int i = 0; i < aSuppressions.length; i++ ) {
         result.addFilter( aSuppressions[i].getFilter( _context ) );
      }

      return result;
   }

   public SuppressionsFactory getSuppressionsFactory() {
      return _factory;
   }

   public void refresh() {
      // The cast selects the context overload; null means the changed resources are unknown.
      fireSuppressionsChanged( (IPathContext[])null );
   }

   public void resourcesChanged(
      IPathContext[] aAddedContexts, IPathContext[] aRemovedContexts ) {

      // Context changes are ignored while the workspace is closed, so no listener hears about
      // them.
      if( !_bWorkspaceAvailable ) {
         return;
      }
      // Removed contexts come first in the combined array, then added ones; e.g. 2 removed and 3
      // added give 5 entries, with the added ones at indices 2 to 4.
      IPathContext[] aChanged = new IPathContext[aAddedContexts.length
         + aRemovedContexts.length];
      System.arraycopy( aRemovedContexts, 0, aChanged, 0,
         aRemovedContexts.length );
      System.arraycopy(
         aAddedContexts, 0, aChanged, aRemovedContexts.length,
         aAddedContexts.length );

      // Notify that suppressions storage has changed
      boolean bChanged = false;
      Iterator<ISuppressionsStorage> iterator = _storages.values().iterator();
      while( iterator.hasNext() ) {
         ISuppressionsStorage storage = iterator.next();
         try {
            // Every storage is told about these contexts; one that reports a change is enough for
            // listeners to be notified.
            if( storage.contextsChanged( aChanged, _progressMonitor ) ) {
               bChanged = true;
            }
         }
         catch( IllegalStateException ex ) {
            // An IllegalStateException counts as a change, and iteration continues to the next
            // storage.
            bChanged = true;
            Logger.getLogger().info( ex.getLocalizedMessage() );
         }
      }
      if( bChanged ) {
         fireSuppressionsChanged( aChanged );
      }
   }

   /**
    * Validate the write possibility for a suppression with certain share ID.
    * 
    * @param sShareId
    *           The tool ID
    * @throws SuppressionsException
    */
   private void validateWritePossibility( String sShareId )
      throws SuppressionsException {
      // License is checked before read-only state, so an invalid license is reported first even
      // when the workspace is closed.
      if( _bLicenseValid == false ) {
         throw new SuppressionsException( "License for suppressions invalid." );
      }
      if( isReadOnly( sShareId ) ) {
         throw new SuppressionsException( "Cannot change suppressions. "
            + "Working in read-only mode." );
      }
   }

   /**
    * Calls the refresh operation for all listeners.
    * 
    * @see #fireSuppressionsChanged(IPathContext[])
    */
   private void fireSuppressionsChanged( IShareSuppression[] aSuppressions ) {
      // Contexts are deduplicated, so listeners get each affected context once even if several
      // suppressions share it.
      fireSuppressionsChanged( collectContexts( aSuppressions ) );
   }

   /**
    * Calls the refresh operation for all listeners.
    * 
    * @param aContexts
    *           Set of resources that were changed. Can be null if it is
    *           unknown.
    */
   private void fireSuppressionsChanged( IPathContext[] aContexts ) {
      Iterator<ISuppressionsManagerListener> iterator = _listeners.iterator();
      while( iterator.hasNext() ) {
         iterator.next().suppressionsChanged( aContexts );
      }
   }

   /**
    * Collects the context of each suppression
    * 
    * @param aSuppressions
    *           A list of suppressions for which contexts are to be collected
    * @return collected contexts
    */
   private static IPathContext[] collectContexts(
      IShareSuppression[] aSuppressions ) {
      // A HashSet relies on IPathContext equality; contexts that are equal collapse into one
      // entry.
      Set<IPathContext> contexts = new HashSet<IPathContext>();
      for( int i = 0; i < aSuppressions.length; i++ ) {
         IShareSuppression suppression = aSuppressions[i];
         // Null entries are logged and skipped here, whereas getStorageMap would fail on them, so
         // mixed input can only reach this point on some paths.
         if( suppression == null ) {
            Logger.getLogger().errorTrace( "Null suppression is detected." );
         }
         else {
            contexts.add( suppression.getContext() );
         }
      }

      IPathContext[] aContexts = new IPathContext[contexts.size()];
      aContexts = contexts.toArray( aContexts );
      return aContexts;
   }

   /**
    * A status of 1 is the value every storage must report for the overall result to be 1; the
    * first storage with any other value decides the result, in HashMap iteration order.
    */
   public int getStatus() {

      // initial status
      int status = 1;

      Iterator iterator = _storages.values().iterator();
      while( iterator.hasNext() ) {
         ISuppressionsStorage storage = (ISuppressionsStorage)iterator.next();
         int storageStatus = storage.getStorageStatus();
         if( storageStatus != 1 ) {
            return storageStatus;
         }
      }
      return status;
   }

   /**
    * Returns the map of suppressions stored by tool ID.
    * 
    * @param aSuppressions
    *           the array of suppressions
    * @return the map of suppressions stored by tool ID
    */
   private static Map<String,Collection<IShareSuppression>> getStorageMap(
      IShareSuppression[] aSuppressions ) {
      Map<String,Collection<IShareSuppression>> map = new HashMap<String,Collection<IShareSuppression>>();
      for( int i = 0; i < aSuppressions.length; i++ ) {
         IShareSuppression suppression = aSuppressions[i];
         // Entries sharing a share ID keep their input order within the group; the order of groups
         // follows HashMap iteration and is unspecified.
         String sKey = suppression.getShareId();
         Collection<IShareSuppression> storageSuppressions = map.get( sKey );
         if( storageSuppressions == null ) {
            storageSuppressions = new ArrayList<IShareSuppression>();
            map.put( sKey, storageSuppressions );
         }
         storageSuppressions.add( suppression );
      }
      return map;
   }

   private ISuppressionsStorage createSharedSuppressionsStorage(
      String sShareId ) {
      // A missing path context manager leaves the storage on its own default path lookup.
      ShareSuppressionsStorage storage = new ShareSuppressionsStorage( _context, sShareId,
         _sStorageFileName );
      if( _pathContextManager != null ) {
         storage.setPathContextManager( _pathContextManager );
      }
      // Every repository state change, including becoming available, triggers a full refresh so
      // listeners reload from the current repository.
      storage.setRepositoryStateListener( new IRepositoryStateListener() {
         public void repositoryAvailable( ISharingRepository repository ) {
            SuppressionsManager.this.refresh();
         }

         public void repositoryNotAvailable( ISharingRepository repository ) {
            SuppressionsManager.this.refresh();
         }

         public void repositoryShutDown( ISharingRepository repository ) {
            SuppressionsManager.this.refresh();
         }
      } );
      return storage;
   }
}
