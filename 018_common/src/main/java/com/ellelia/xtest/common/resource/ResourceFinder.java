package com.ellelia.xtest.common.resource;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.text.StringIgnoreCase;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.resource.api.IFile;
import com.ellelia.xtest.resource.api.IPath;
import com.ellelia.xtest.resource.api.IProject;
import com.ellelia.xtest.resource.api.IProjectContainer;
import com.ellelia.xtest.resource.api.IResource;
import com.ellelia.xtest.resource.api.IResourceContainer;
import com.ellelia.xtest.resource.api.IWorkspace;
import com.ellelia.xtest.resource.api.ResourceException;
import com.ellelia.xtest.scontrol.api.IRepositoryPath;
import com.ellelia.xtest.logging.api.ParasoftLogger;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class supports resolution of {@link IFile} resources given a path
 * context.
 */
public class ResourceFinder {

   /**
    * Workspace that every lookup and scan resolves against; when it is closed, each public finder
    * method returns an empty array.
    */
   private final IWorkspace _workspace;
   /** 
    * Cache of workspace paths to resource children used to make resource traversal faster
    * by avoiding costly workspace operations.
    * key: external form of path
    * value: IResources at that path
    */
   private final Map<StringIgnoreCase,IResource[]> _cachedPathChildren;
   /**
    * Index from file name to every file with that name. It is filled by a single traversal the
    * first time a scan finds it empty, and after that it is only read until resetCaches clears it.
    */
   private final Map<StringIgnoreCase,List<IFile>> _fileNames;

   /**
    * Decided once, in the constructor, from the host file system. It controls whether cache keys
    * compare names ignoring case.
    */
   private final boolean _bIgnoreCase;

   public ResourceFinder( IWorkspace workspace ) {
      _bIgnoreCase = PathUtil.caseInsensitiveFileSystem();
      _workspace = workspace;
      _cachedPathChildren = new HashMap<StringIgnoreCase,IResource[]>();
      _fileNames = new HashMap<StringIgnoreCase,List<IFile>>();
   }

   /**
    * Reset caches if they are being used.
    */
   public void resetCaches() {
      _cachedPathChildren.clear();
      _fileNames.clear();
   }

   /**
    * Same as the three-argument overload with workspace scanning enabled.
    */
   public IFile[] findFiles( String sWorkspacePath, IRepositoryPath path ) {
      return findFiles( sWorkspacePath, path, true );
   }

   /**
    * Look for the file with the given <code>sWorkspacePath</code> or the
    * given <code>path</code> using a few different techniques. If no file
    * could be found by either path then an attempt is made to scan the
    * workspace for files matching the file name.
    * @return The matching IFiles, an empty array if no matching file could
    * be determined.
    * @param bScanWorkspace <code>true</code> if the workspace should be scanned
    * for file names matching the base file name of the path.
    */
   public IFile[] findFiles(
      String sWorkspacePath, IRepositoryPath path, boolean bScanWorkspace )
   {
      if( !_workspace.isOpen() ) {
         return NO_FILES;
      }

      // A null repository path leaves both values null, so only the workspace path and the later
      // scan can find a file.
      String sRepositoryPath = (path != null) ? path.toExternalForm() : null;
      String sRepositoryFileName = (path != null) ? path.getFileName() : null;
      return findFiles( sWorkspacePath, sRepositoryPath, sRepositoryFileName, bScanWorkspace );
   }

   /**
    * @param bScanWorkspace <code>true</code> if the workspace should be scanned
    * for file names matching the base file name of the path.
    * @see #findFiles(String, IRepositoryPath, boolean)
    */
   public IFile[] findFiles( String sWorkspacePath,
      String sRepositoryPath, String sRepositoryFileName, boolean bScanWorkspace ) {

      if( !_workspace.isOpen() ) {
         return NO_FILES;
      }

      // Holds the last path segment, or the repository file name if that lookup runs. The scan
      // further down cannot start while this is null.
      String sFileName = null;

      // Look for the file from the workspace path first.
      IFile file = null;
      // Per-call cache of project lookups keyed by lower-cased name. A null result is stored too,
      // so a miss is not queried again within the same call.
      Map<String,IProject> projectCache = new HashMap<String,IProject>();
      if( UString.isNonEmptyTrimmed( sWorkspacePath ) ) {
         String[] asPathSegments = PathUtil.splitPath( sWorkspacePath );
         if( asPathSegments.length > 0 ) {
            sFileName = asPathSegments[asPathSegments.length - 1]; // Used for workspace scanning below
            file = findByWorkspacePath( _workspace, asPathSegments, projectCache );
            if( file == null ) {
               // Fallback for paths that start with the workspace name followed by nested
               // workspace folders before the project.
               file = findByFullWorkspacePath( _workspace, asPathSegments, projectCache );
            }
         }
      }

      // Use repository path to find the file if necessary.
      if( file == null && UString.isNonEmpty( sRepositoryPath ) ) {
         // This replaces the file name taken from the workspace path, even if the repository
         // lookup fails too.
         sFileName = sRepositoryFileName;
         // If the repository path equals the workspace path ignoring case, the same lookup has
         // already failed once, so it is skipped.
         if( !sRepositoryPath.equalsIgnoreCase( sWorkspacePath ) ) {
            // If there is no "://" then it is a repository path.  If there is a "://",
            // check if the part before the "://" is a valid scheme.  If so, it is a valid URL.
            // Otherwise, we have a file on a server (e.g. "C:\" or UNC path).
            int index = sRepositoryPath.indexOf( "://" );
            // Index 0 is excluded, so a string that starts with "://" is treated as a plain path.
            // A malformed URL is logged and the original string is split unchanged.
            if( index > 0 ) {
               try {
                  URL url = new URL( sRepositoryPath );
                  sRepositoryPath = url.getPath();
               }
               catch( MalformedURLException e ) {
                  Logger.getLogger().warn( e );
               }
            }

            String[] asPathSegments = PathUtil.splitPath( sRepositoryPath );
            file = findByWorkspacePath( _workspace, asPathSegments, projectCache );
         }
      }

      if( file != null ) {
         return new IFile[] {file};
      }
      else if( bScanWorkspace && sFileName != null ) {
         ParasoftLogger lgr = Logger.getLogger();
         lgr.info( MessageFormat.format( "Scanning workspace for file name: {0}", sFileName ) ); //$NON-NLS-1$

         // The workspace path wins over the repository path even when only the repository path
         // produced the file name.
         String sPathToScan = (sWorkspacePath != null) ? sWorkspacePath : sRepositoryPath;
         if( sPathToScan != null ) {
            IResourceContainer root = _workspace;
            // If project information is contained within the path, use it to narrow
            // down the search.
            String[] asPathSegments = PathUtil.splitPath( sPathToScan );
            if( asPathSegments.length > 0 ) {
               // If the first segment names an open project, only that project is scanned.
               // Otherwise the whole workspace is scanned.
               IProject project = getProjectForPath( _workspace, asPathSegments[0], projectCache );
               if( project != null && project.isOpen() ) {
                  lgr.info( "Scanning limited to project: " + project.getName() );
                  root = project;
               }
            }
            IFile[] aFiles = findAllFilesWithName( root, sFileName );
            if( aFiles != null ) {
               // Sorting by the scanned path puts the most likely match first. The result is never
               // null, so an empty match still returns the sorted empty array.
               ResourceComparator comp = new ResourceComparator( sPathToScan, aFiles );
               Arrays.sort( aFiles, comp );
               return aFiles;
            }
         }
      }

      return NO_FILES;
   }

   /**
    * Find all files in the workspace with the given file name.
    * @param sFileName The file name to look for
    * @return All files which have the given file name or an empty array if
    * no files could be found with that name.
    */
   public IFile[] findAllFilesWithName( String sFileName ) {
      if( !_workspace.isOpen() ) {
         return NO_FILES;
      }
      return findAllFilesWithName( _workspace, sFileName );
   }

   /**
    * Find all files with the given file name.  The given root is used as a basis
    * for all searching.  Note that this can be expensive.  When done for an entire workspace
    * (when the given root is an IWorkspace), it should only be done when <i>absolutely</i> needed.
    * @param root The files in this IResourceContainer are searched
    * @param sFileName The file name to look for
    * @return All files which have the given file name under the root or an empty array if
    * no files could be found with that name.
    */
   private IFile[] findAllFilesWithName( IResourceContainer root, String sFileName ) {
      List<IFile> result = null;
      try {
         // The shared index is built only from the whole workspace, when it is empty. A narrower
         // root is traversed into a separate index that is used for this call only.
         synchronized( _fileNames ) {
            Map<StringIgnoreCase,List<IFile>> index = (root == _workspace)
               ? _fileNames : new HashMap<StringIgnoreCase,List<IFile>>();
            if( index.isEmpty() ) {
               AppFileCollector collector = new AppFileCollector( index, _bIgnoreCase );
               ResourceTraverser resourceTraverser = new ResourceTraverser( collector );
               resourceTraverser.traverse( root );
            }
            // A miss, or a traversal that failed and was logged, gives a null result and ends in
            // NO_FILES.
            result = index.get( new StringIgnoreCase(sFileName, _bIgnoreCase) );
         }
      }
      catch( ResourceException re ) {
         Logger.getLogger().error( re );
      }

      if( result != null ) {
         return result.toArray( new IFile[result.size()] );
      }
      else {
         return NO_FILES;
      }
   }

   /**
    * Given a path that has been split into its components, find the matching
    * file in the workspace by trying the first components as project names.
    * @param asPathSegments The components of the path that has been split into parts
    * @return Matching file from the workspace or <code>null</code> if none could
    * be found.
    */
   private IFile findByWorkspacePath( IWorkspace workspace, String[] asPathSegments,
                                      Map<String,IProject> projectsCache ) {
      IFile file = null;
      try {
         // Only the first PROJECT_SEARCH_DEPTH segments are tried as a project name. For example,
         // "a/b/c/d/F.java" tries a, then b, then c, and for each one looks up the remaining
         // segments inside that project.
         final int limit = Math.min( PROJECT_SEARCH_DEPTH, asPathSegments.length );
         for( int i = 0; i < limit; i++ ) {
            IProject project = getProjectForPath( workspace, asPathSegments[i], projectsCache );
            if( project != null && project.isOpen() ) {
               // found project
               String sFilePath = join( asPathSegments, i + 1 );
               file = findFile( project, sFilePath );
               if( file != null ) {
                  return file;
                  // end search once file is found, only 1 file may match search
               }
            }
         }
      }
      catch( IllegalArgumentException iae ) {
         Logger.getLogger().warn( iae );
      }
      return file;
   }

   private IFile findByFullWorkspacePath( IWorkspace workspace, String[] asPathSegments,
                                          Map<String,IProject> projectsCache ) {
      IFile file = null;
      // Returns the workspace name, any nested folder names, and the project name. It returns null
      // when the path does not start with the workspace name.
      String[] asFullProjectPath = getFullProjectPath( workspace, asPathSegments );
      if( !UArrays.isEmpty( asFullProjectPath ) ) {
         // Index 0 is the workspace name, so the project path is built from the folder and project
         // segments only.
         String sProjectPath = join( asFullProjectPath, 1 );
         IProject project = getProjectForPath( workspace, sProjectPath, projectsCache );
         if( project != null && project.isOpen() ) {
            // The segments after the project form the path relative to the project.
            String sFilePath = join( asPathSegments, asFullProjectPath.length );
            file = findFile( project, sFilePath );
         }
      }
      return file;
   }

   private static String[] getFullProjectPath( IWorkspace workspace, String[] asPathComponents ) {
      if( UArrays.isEmpty( asPathComponents ) ) {
         return null;
      }

      final String sWorkspaceName = workspace.getName();
      if( !asPathComponents[0].equalsIgnoreCase( sWorkspaceName ) ) {
         return null;
      }

      // The first segment that is not a workspace folder is taken as the project. For example,
      // with ["ws","grp","proj","F.java"] where "grp" is a folder, projectIndex becomes 2 and the
      // result is ["ws","grp","proj"].
      int projectIndex = 1;
      IProjectContainer[] folders = workspace.getWorkspaceFolders();
      for( int i = 1; i < asPathComponents.length; i++ ) {
         IProjectContainer folder = getFolder( folders, asPathComponents[i] );
         if( folder == null ) {
            projectIndex = i;
            break;
         }
         else {
            folders = folder.getWorkspaceFolders();
         }
      }

      final String[] asPath = new String[1 + projectIndex];
      // When every segment matched a folder, or only the workspace name was given, no project
      // segment remains and the method returns null.
      if( asPath.length > asPathComponents.length ) {
         return null;
      }
      System.arraycopy( asPathComponents, 0, asPath, 0, asPath.length );
      return asPath;
   }

   private static IProjectContainer getFolder( IProjectContainer[] folders, String sName ) {
      if( UArrays.isEmpty( folders ) ) {
         return null;
      }

      for( IProjectContainer folder : folders ) {
         if( sName.equalsIgnoreCase( folder.getName() ) ) {
            return folder;
         }
      }
      return null;
   }

   private static IProject getProjectForPath(
      IWorkspace workspace, String sProjectPath, Map<String,IProject> projectsCache )
   {
      if( UString.isEmptyTrimmed( sProjectPath ) ) {
         return null;
      }

      // Lower-casing makes differently cased names share one cache entry, even on case-sensitive
      // file systems.
      final String sCacheKey = sProjectPath.toLowerCase();

      if( projectsCache.containsKey( sCacheKey ) ) {
         return projectsCache.get( sCacheKey );
      }

      final IProject project = workspace.getProjectForPath( sProjectPath );

      projectsCache.put( sCacheKey, project );
      return project;
   }

   /**
    * Recombine the path's <code>components</code> string representation using the file
    * separator to indicate where different components begin/end.  The default file
    * separator <code>IStringConstants.FILE_SEPARATOR</code> is used to separate components.
    * @param asComponents Individual parts of a path that have been split
    * @param fromIndex Index in the components array to start at
    * @return String representation of the path
    */
   private static String join( String[] asComponents, int fromIndex ) {
      // Segments are joined with IStringConstants.FILE_SEPARATOR. If fromIndex is past the end,
      // the result is an empty string.
      StringBuilder buf = new StringBuilder( 64 );
      for( int i = fromIndex; i < asComponents.length; i++ ) {
         if( i > fromIndex ) {
            buf.append( IStringConstants.FILE_SEPARATOR );
         }
         buf.append( asComponents[i] );
      }
      return buf.toString();
   }

   private IFile findFile( IResourceContainer project, String sRelativePath ) {
      IFile result = null;
      IResourceContainer dir = project;
      String[] asComponents = PathUtil.splitPath( sRelativePath );
      try {
         for( int i = 0; i < asComponents.length; i++ ) {
            IResource[] aResources = getChildren( dir );
            if( aResources == null ) {
               break;
            }

            // Child names are compared case-sensitively here, unlike the project and folder
            // lookups.
            IResource child = getResource( aResources, asComponents[i] );
            if( child == null ) {
               break;
            }

            // Only the last segment may resolve to a file. If an earlier segment is a file, dir
            // stays unchanged, and the next segment is looked up in that same container again.
            if( i == asComponents.length - 1 && child instanceof IFile ) {
               result = (IFile)child;
               break;
            }

            if( child instanceof IResourceContainer ) {
               dir = (IResourceContainer)child;
            }
         }
      }
      catch( ResourceException re ) {
         Logger.getLogger().warn( re );
      }
      return result;
   }

   private IResource[] getChildren( IResourceContainer dir ) throws ResourceException {
      IPath path = dir.getPath();
      if( path == null ) {
         Logger.getLogger().warn( "IRescourceContainer path was null" );
         return new IResource[0];
      }
      // Children are cached per container path for the life of this finder, so changes on disk are
      // not seen until resetCaches runs.
      final StringIgnoreCase containerKey = new StringIgnoreCase( path.toExternalForm(), _bIgnoreCase );
      IResource[] aCached = _cachedPathChildren.get( containerKey );
      if( aCached != null ) {
         return aCached;
      }
      else {
         IResource[] aResources = dir.getChildren();
         _cachedPathChildren.put( containerKey, aResources );
         return aResources;
      }
   }

   private static IResource getResource( IResource[] aResources, String sName ) {
      for( IResource aResource : aResources ) {
         if( sName.equals( aResource.getName() ) ) {
            return aResource;
         }
      }
      return null;
   }

   private final static class AppFileCollector implements ResourceTraverser.IFileVisitor {

      private final Map<StringIgnoreCase,List<IFile>> _result;
      private final boolean _bIgnoreCase;

      private AppFileCollector(
         Map<StringIgnoreCase,List<IFile>> result, boolean bIgnoreCase ) {
         _result = result;
         _bIgnoreCase = bIgnoreCase;
      }

      public void visit( IFile file ) {
         // Map files by name
         final String sName = file.getName();
         final StringIgnoreCase key = new StringIgnoreCase(sName, _bIgnoreCase);
         // Files with the same name, or the same name apart from case when ignoring case, are
         // collected into one list in traversal order.
         List<IFile> files = _result.get( key );
         if( files == null ) {
            files = new ArrayList<IFile>();
            _result.put( key, files );
         }
         files.add( file );
      }
   }

   /**
    * Number of leading path segments that are tried as project names.
    */
   public static final int PROJECT_SEARCH_DEPTH = 3;
   private static final IFile[] NO_FILES = new IFile[0];
}
