/*
 * Keeps per-file results of source-control queries, with one typed cache for each kind of query,
 * each wrapping an AbstractSourceControlCache obtained from SourceControlCacheUtil. Static
 * factories choose the backing store. The annotation, status, authors, history, diff and
 * branch-compare caches are built from the source control and service context under a name string.
 * The revision, repository path, branch, changeset and last-change-author caches are in-memory
 * ones. Every call goes through SafeCacheAdapter, so most backing failures become log entries and
 * null reads instead of exceptions. Two subclasses adjust the behaviour: the history cache drops
 * null trees, and the branch-compare cache answers sub-paths from a list cached for a parent
 * directory.
 */
package com.ellelia.xtest.scontrol.internal;

import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.scontrol.api.ChangeSet;
import com.ellelia.xtest.scontrol.api.Difference;
import com.ellelia.xtest.scontrol.api.FileAnnotations;
import com.ellelia.xtest.scontrol.api.HistoryTree;
import com.ellelia.xtest.scontrol.api.IFileStatus;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.api.extensions.Change;
import com.ellelia.xtest.scontrol.util.AbstractSourceControlCache;
import com.ellelia.xtest.scontrol.util.SourceControlCacheUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Provides a safe cache of values per file.
 */
public class SourceControlMethodCache<T> {

   //////////////////////////
   // Fields
   //////////////////////////

   /** Wrapped cache, errors are logged instead of thrown */
   protected final SafeCacheAdapter _cache;

   //////////////////////////
   // Types
   //////////////////////////

   private static final class SafeCacheAdapter {
      private final AbstractSourceControlCache _cache;

      SafeCacheAdapter( AbstractSourceControlCache cache ) {
         _cache = cache;
      }

      /**
       * Catches Throwable, not only Exception, so even errors from the backing cache are logged
       * and the write is dropped.
       */
      public void addToCache( File file, Object value ) {
         try {
            _cache.addToCache( file, value );
         }
         catch( Throwable thr ) {
            Logger.getLogger().error( thr );
         }
      }

      public void addToCache( String sPath, Object value ) {
         try {
            _cache.addToCache( sPath, value );
         }
         catch( Throwable thr ) {
            Logger.getLogger().error( thr );
         }
      }

      /**
       * On failure the error is logged and null is returned, so a caller cannot tell a failed read
       * from a missing entry.
       */
      public Object getFromCache( File file ) {
         try {
            return _cache.getFromCache( file );
         }
         catch( Throwable thr ) {
            Logger.getLogger().error( thr );
         }
         return null;
      }

      public Object getFromCache( String sPath ) {
         try {
            return _cache.getFromCache( sPath );
         }
         catch( Throwable thr ) {
            Logger.getLogger().error( thr );
         }
         return null;
      }

      public void removeEntry( String sPath, boolean bRecursive ) {
         try {
            _cache.removeEntry( sPath, bRecursive );
         }
         catch( Throwable thr ) {
            Logger.getLogger().error( thr );
         }
      }

      /**
       * Unlike the other operations, size, isEmpty and getKeys are not wrapped, so any exception
       * from the backing cache reaches the caller.
       */
      public int size() {
         return _cache.size();
      }

      public void clear() {
         try {
            _cache.clear();
         }
         catch( Throwable thr ) {
            Logger.getLogger().error( thr );
         }
      }

      public boolean isEmpty() {
         return _cache.isEmpty();
      }

      public Set<String> getKeys() {
         return _cache.getKeys();
      }
   }

   /**
    * History cache whose path overload of put never passes a null tree to the backing cache.
    */
   private static final class HistoryCache extends SourceControlMethodCache<HistoryTree> {

      private HistoryCache( AbstractSourceControlCache cache ) {
         super( cache );
      }

      @Override
      public void put( String sPath, HistoryTree tree ) {
         // no reason to override cached value
         if( tree == null ) {
            return;
         }
         _cache.addToCache( sPath, tree );
      }
   }

   /**
    * Branch comparison cache in which one list cached for a directory also answers queries for
    * paths beneath it.
    */
   private static final class CompareBranchCache extends SourceControlMethodCache<List<Change>> {

      private CompareBranchCache( AbstractSourceControlCache cache ) {
         super( cache );
      }

      @Override
      public void put( String sPath, List<Change> compareBranchResult ) {
         if( compareBranchResult == null ) {
            return;
         }
         // A list is stored only when no cached key is a parent of this path, as judged by
         // FileUtil.isParent. Otherwise the new list is dropped, because get can derive sub-path
         // results from the ancestor's list.
         List<Change> parentResult = getForAnyParent( new File( sPath ) );
         if( parentResult == null ) {
            _cache.addToCache( sPath, compareBranchResult );
         }
      }

      @Override
      public List<Change> get( String sPath ) {
         // A direct hit wins; otherwise the ancestor's list is filtered. For example, with a list
         // cached under /ws holding changes for /ws/a/X.java and /ws/b/Y.java, get("/ws/a")
         // returns a new list with only the first change.
         Object object = _cache.getFromCache( sPath );
         if( object instanceof List<?> ) {
            return (List<Change>)object;
         }
         // check if parent resource is cached
         File dir = new File( sPath );
         List<Change> changes = getForAnyParent( dir );
         // Null means no ancestor is cached, while an empty list means an ancestor is cached but
         // none of its changes fall under this path.
         if( changes == null ) {
            return null;
         }

         List<Change> result = new ArrayList<Change>();
         for( Change change : changes ) {
            File localFile = change.getLocalFile();
            // A change without a local file cannot be placed under a directory, so it is logged
            // and left out of the result.
            if( localFile == null ) {
               Logger.getLogger().warn( "Change.localFile is null!" );
               continue;
            }
            if( FileUtil.isParent( dir, localFile ) ) {
               result.add( change );
            }
         }
         return result;
      }

      /**
       * Scans every cached key and returns the first list whose key FileUtil.isParent reports as a
       * parent of dir. When several ancestors are cached, the one picked depends on the key set's
       * iteration order. Returns null when getKeys yields null or when nothing matches.
       */
      private List<Change> getForAnyParent( File dir ) {
         Set<String> keys = _cache.getKeys();
         if( keys == null ) {
            return null;
         }
         for( String path : keys ) {
            File cachedDir = new File( path );
            if( FileUtil.isParent( cachedDir, dir ) ) {
               Object object = _cache.getFromCache( cachedDir );
               if( object instanceof List<?> ) {
                  return (List<Change>)object;
               }
            }
         }
         return null;
      }
   }

   //////////////////////////
   // Constructors
   //////////////////////////

   private SourceControlMethodCache( AbstractSourceControlCache cache ) {
      // The constructor is private, so instances come only from the static factories below and
      // from the nested subclasses.
      _cache = new SafeCacheAdapter( cache );
   }

   //////////////////////////
   // Public methods
   //////////////////////////

   public T get( String sPath ) {
      // Unchecked cast: the value comes back as whatever object was stored, and a failed read
      // yields null.
      Object value = _cache.getFromCache( sPath );
      return (T)value;
   }

   public T get( File file ) {
      Object value = _cache.getFromCache( file );
      return (T)value;
   }

   public void put( String sPath, T value ) {
      _cache.addToCache( sPath, value );
   }

   public void put( File file, T value ) {
      _cache.addToCache( file, value );
   }

   public boolean isEmpty() {
      return _cache.isEmpty();
   }

   public void clear() {
      _cache.clear();
   }

   public int size() {
      return _cache.size();
   }

   public void removeEntry( String sPath, boolean bRecursive ) {
      _cache.removeEntry( sPath, bRecursive );
   }
   
   /**
    * Each context-backed factory builds its own backing cache through
    * SourceControlCacheUtil.newCache, passing its own name string.
    */
   public static SourceControlMethodCache<FileAnnotations> newAnnotateCache( ISourceControl sc, IParasoftServiceContext context ) {
      AbstractSourceControlCache cache = SourceControlCacheUtil.newCache( sc, context, "annot" );
      return new SourceControlMethodCache<FileAnnotations>( cache );
   }

   public static SourceControlMethodCache<IFileStatus> newStatusCache( ISourceControl sc, IParasoftServiceContext context ) {
      AbstractSourceControlCache cache = SourceControlCacheUtil.newCache( sc, context, "status" );
      return new SourceControlMethodCache<IFileStatus>( cache );
   }

   public static SourceControlMethodCache<String[]> newAuthorsCache( ISourceControl sc, IParasoftServiceContext context ) {
      AbstractSourceControlCache cache = SourceControlCacheUtil.newCache( sc, context, "authors" );
      return new SourceControlMethodCache<String[]>( cache );
   }

   /**
    * Returns the HistoryCache subclass, not the plain cache, so null trees are skipped on the path
    * overload.
    */
   public static SourceControlMethodCache<HistoryTree> newHistoryCache( ISourceControl sc, IParasoftServiceContext context ) {
      AbstractSourceControlCache cache = SourceControlCacheUtil.newCache( sc, context, "hist" );
      return new HistoryCache( cache );
   }
   
   public static SourceControlMethodCache<List<Difference>> newDiffCache( ISourceControl sc, IParasoftServiceContext context ) {
      AbstractSourceControlCache cache = SourceControlCacheUtil.newCache( sc, context, "diff" );
      return new SourceControlMethodCache<List<Difference>>( cache );
   }

   /**
    * Returns CompareBranchCache, so a list cached for a directory also answers queries for files
    * below it.
    */
   public static SourceControlMethodCache<List<Change>> newCompareBranchCache( ISourceControl sc, IParasoftServiceContext context ) {
      AbstractSourceControlCache cache = SourceControlCacheUtil.newCache( sc, context, "diff_branch" );
      return new CompareBranchCache( cache );
   }

   /**
    * These in-memory factories all call newMemoryCache with the same -1 argument and need no
    * source control or context.
    */
   public static SourceControlMethodCache<String> newRevisionCache() {
      AbstractSourceControlCache cache = SourceControlCacheUtil.newMemoryCache( -1 );
      return new SourceControlMethodCache<String>( cache );
   }

   public static SourceControlMethodCache<String> newRepositoryPathCache() {
      AbstractSourceControlCache cache = SourceControlCacheUtil.newMemoryCache( -1 );
      return new SourceControlMethodCache<String>( cache );
   }
   
   public static SourceControlMethodCache<String> newBranchCache() {
      AbstractSourceControlCache cache = SourceControlCacheUtil.newMemoryCache( -1 );
      return new SourceControlMethodCache<String>( cache );
   }

   public static SourceControlMethodCache<ChangeSet> newChangesetCache() {
      AbstractSourceControlCache cache = SourceControlCacheUtil.newMemoryCache( -1 );
      return new SourceControlMethodCache<ChangeSet>( cache );
   }

   public static SourceControlMethodCache<String> newLastChangeAuthorsCache() {
      AbstractSourceControlCache cache = SourceControlCacheUtil.newMemoryCache( -1 );
      return new SourceControlMethodCache<String>( cache );
   }
}
