package com.ellelia.xtest.resource.api.util;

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

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class provides methods for searching for resources in a workspace. Optionally typed, cached,
 * performance improved searches.
 */
public class ResourceFinder {

// Static Constants

  public static final int PROJECT_SEARCH_DEPTH = 3;

  /**
   * Shared empty result, so every findFiles path returns a non-null array.
   */
  private static final IFile[] NO_FILES = new IFile[0];

  
// Members

  private final IWorkspace _workspace;
  /**
   * Keys follow the file system's case rule, so on a case-insensitive system differently cased
   * paths share one cache entry.
   */
  private final Map<StringIgnoreCase, IResource[]> _cachedPathChildren;
  /**
   * Built lazily from the whole workspace and reused until resetCaches; a scan limited to one
   * project does not fill it.
   */
  private final Map<StringIgnoreCase, List<IFile>> _fileNames;

  /**
   * Computed once per finder; both caches and lookups use it so keys stay consistent with each
   * other.
   */
  private final boolean _bIgnoreCase = PathUtil.caseInsensitiveFileSystem();


//Constructors

  /**
   * Construct a new finder against the given workspace.
   * @param workspace the workspace to search.
   */
  public ResourceFinder( IWorkspace workspace ){
    _workspace = workspace;
    _cachedPathChildren = new HashMap<StringIgnoreCase, IResource[]>();
    _fileNames = new HashMap<StringIgnoreCase, List<IFile>>();
  }
    
  
  
// Operations
  
  /**
   * Reset the result caches.
   */
  public void resetCaches(){
    // Must be called after the workspace changes; otherwise cached children and the file name
    // index return stale results.
    _cachedPathChildren.clear();
    _fileNames.clear();
  }

  /**
   * Find a file(s) inside the receiver based on a workspace and/or repository path. Note that the workspace
   * and repository path may refer to different locations; this searching method first tries to find the
   * first path inside the workspace and if it is missing or not found then tries the repository path, and
   * ultimately falls back to only the file name if not found.
   * @param sWorkspacePath the path inside the workspace.
   * @param path the optional path inside the repository with its file name. May be null.
   * @return the found file. Guaranteed not null.
   * @see #findFiles(String,IRepositoryPath,boolean)
   */
  public IFile[] findFiles( String sWorkspacePath, IRepositoryPath path ){
    return findFiles( sWorkspacePath, path, true );
  }
  
  /**
   * Find a file(s) inside the receiver based on a workspace and/or repository path. Note that the workspace
   * and repository path may refer to different locations; this searching method first tries to find the
   * first path inside the workspace and if it is missing or not found then tries the repository path, and
   * ultimately falls back to only the file name if not found.
   * @param sWorkspacePath the path inside the workspace.
   * @param path the optional path inside the repository with its file name. May be null.
   * @param bScanWorkspace whether to search the entire workspace if the given path cannot be found.
   * @return the found files. Guaranteed not null.
   * @see #findFiles(String,String,String,boolean)
   */
  public IFile[] findFiles( String sWorkspacePath, IRepositoryPath path, boolean bScanWorkspace ){
    // A closed workspace returns no files without touching either cache.
    if(!_workspace.isOpen()){
      return NO_FILES;
    }
    String sRepositoryPath = path != null ? path.toExternalForm() : null;
    String sRepositoryFileName = path != null ? path.getFileName() : null;
    return findFiles( sWorkspacePath, sRepositoryPath, sRepositoryFileName, bScanWorkspace );
  }

  /**
   * Find a file(s) inside the receiver based on a workspace and/or repository path. Note that the workspace
   * and repository path may refer to different locations; this searching method first tries to find the
   * first path inside the workspace and if it is missing or not found then tries the repository path, and
   * ultimately falls back to only the file name if not found.
   * @param sWorkspacePath path to the resource in the workspace.
   * @param sRepositoryPath path to the resource in the repository.
   * @param sRepositoryFileName the file name of the resource.
   * @param bScanWorkspace whether to search the entire workspace if the given path cannot be found.
   * @return the found file(s). Guaranteed not null.
   */
  public IFile[] findFiles( String sWorkspacePath, String sRepositoryPath, String sRepositoryFileName,
                            boolean bScanWorkspace )
  {
    if(!_workspace.isOpen()){
      return NO_FILES;
    }
    String sFileName = null;
    IFile file = null;
    // Per-call cache, so projects looked up for the workspace path are reused for the repository
    // path and the scan within one call.
    Map<String, IProject> projectCache = new HashMap<String, IProject>();
    if( UString.isNonEmptyTrimmed( sWorkspacePath ) ) {
      String[] asPathSegments = PathUtil.splitPath( sWorkspacePath );
      if( asPathSegments.length > 0 ) {
       sFileName = asPathSegments[ asPathSegments.length - 1 ];
        // The project is first tried at each of the first few segments; if that fails, the path is
        // resolved through the nested workspace folders.
        file = findByWorkspacePath( _workspace, asPathSegments, projectCache );
        if( file == null ){
          file = findByFullWorkspacePath( _workspace, asPathSegments, projectCache );
        }
      }
    }
    if( file == null && UString.isNonEmpty( sRepositoryPath ) ) {
      sFileName = sRepositoryFileName;
      // When the repository path equals the workspace path (ignoring case), the same lookup
      // already failed above, so it is skipped.
      if(!sRepositoryPath.equalsIgnoreCase( sWorkspacePath )){
        int index = sRepositoryPath.indexOf( "://" );
        // Only URL-style paths have the scheme and host removed; if parsing fails, the raw string
        // is split as it is.
        if( index > 0 ){
          try {
            sRepositoryPath = new URL( sRepositoryPath ).getPath();
          } catch(MalformedURLException e) {
            Logger.getLogger().warn( e );
          }
        }
        String[] asPathSegments = PathUtil.splitPath( sRepositoryPath );
        file = findByWorkspacePath( _workspace, asPathSegments, projectCache );        
      }
    }
    if( file != null ){
      return new IFile[] { file };
    } else if( bScanWorkspace && sFileName != null ) {
      // try scan workspace for file name
      Logger.getLogger().info( MessageFormat.format( "Scanning workspace for file name: {0}", sFileName ) );
      // Falls back to the repository path, which may already have been reduced to its URL path
      // part above.
      String sPathToScan = sWorkspacePath != null ? sWorkspacePath : sRepositoryPath;
      if( sPathToScan != null ){
        IResourceContainer root = _workspace;
        String[] asPathSegments = PathUtil.splitPath( sPathToScan );
        if( asPathSegments.length > 0 ){
          // The scan is narrowed to the project named by the first segment, but only when that
          // project is open.
          IProject project = getProjectForPath( _workspace, asPathSegments[ 0 ], projectCache );
          if( project != null && project.isOpen() ){
            Logger.getLogger().info( "Scanning limited to project: " + project.getName() );
            root = project;
          }
        }
        // A scan limited to this project uses an index of its own, so the shared index keeps the
        // whole workspace.
        IFile[] aFiles = findAllFilesWithName( root, sFileName );
        if( aFiles != null ) {
          // Candidates are sorted by how well their trailing segments match the scanned path, best
          // first.
          Arrays.sort( aFiles, new ResourceComparator( sPathToScan, aFiles ) );
          return aFiles;
        }
      }      
    }
    return NO_FILES;
  }
  

  /**
   * Get all the files in the workspace with the given name. Note this operation may be very expensive.
   * @param sFileName the file name to lookup.
   * @return the files found, with best matches at the beginning of the list.
   */
  public IFile[] findAllFilesWithName( String sFileName )
  {
    if(!_workspace.isOpen()){
      return NO_FILES;
    }
    return findAllFilesWithName( _workspace, sFileName );
  }

  /**
   * Find all matching resources with the given file name. The workspace file name index is built the
   * first time it is needed and cached until the caches are reset; a narrower root is indexed per call.
   */
  private IFile[] findAllFilesWithName( IResourceContainer root, String sFileName ){
    List<IFile> result = null;
    try {
      // Locked so concurrent callers neither build the index twice nor read it while it is partly
      // filled.
      synchronized (_fileNames){
        // An empty index is treated as not built yet, so a workspace with no files is traversed
        // again on every call.
        Map<StringIgnoreCase, List<IFile>> index = (root == _workspace)
          ? _fileNames : new HashMap<StringIgnoreCase, List<IFile>>();
        if( index.isEmpty() ) {
          AppFileCollector collector = new AppFileCollector( index, _bIgnoreCase );
          ResourceTraverser resourceTraverser = new ResourceTraverser( collector );
          resourceTraverser.traverse( root );
        }
        result = index.get( new StringIgnoreCase( sFileName, _bIgnoreCase ) );
      }
    } catch(ResourceException re){
      Logger.getLogger().error( re );
    }

    if(result != null){
      return result.toArray( new IFile[result.size()] );
    } else {
      return NO_FILES;
    }
  }

  private IFile findByWorkspacePath( IWorkspace workspace, String[] asPathSegments,
                                     Map<String, IProject> projectsCache )
  {
    IFile file = null;
    try {
      // A project name is looked for only in the first PROJECT_SEARCH_DEPTH segments; the rest of
      // the path after it is taken as relative to the project.
      int limit = Math.min( PROJECT_SEARCH_DEPTH, asPathSegments.length );
      for(int i = 0; i < limit; ++i) {
        IProject project = getProjectForPath( workspace, asPathSegments[ i ], projectsCache );
        if(project != null && project.isOpen()) {
          String sFilePath = join( asPathSegments, i + 1 );
          file = findFile( project, sFilePath );
          if( file != null ){
            return file;
          }
        }
      }
    }
    catch( IllegalArgumentException iae )
    { 
      Logger.getLogger().warn( iae );
    }
    return file;
  }
  
  private IFile findByFullWorkspacePath( IWorkspace workspace, String[] asPathSegments,
                                                          Map<String, IProject> projectsCache )
  {
    IFile file = null;
    // Gives workspace name, nested folder names and project name; for example
    // "ws/f1/proj/src/A.java" with folder f1 gives ws/f1/proj.
    String[] asFullProjectPath = getFullProjectPath( workspace, asPathSegments );
    if(!UArrays.isEmpty( asFullProjectPath )) {
      // Drops the workspace name, so the project is looked up by its folder-qualified path.
      String sProjectPath = join( asFullProjectPath, 1 );
      IProject project = getProjectForPath( workspace, sProjectPath, projectsCache );
      if(project != null && project.isOpen()) {
        String sFilePath = join( asPathSegments, asFullProjectPath.length );
        file = findFile( project, sFilePath );
      }
    }
    return file;
  }

  private static String[] getFullProjectPath( IWorkspace workspace, String[] asPathComponents )
  {
    if( UArrays.isEmpty( asPathComponents ) ){
      return null;
    }
    String sWorkspaceName = workspace.getName();
    // The path must start with the workspace name, compared ignoring case.
    if(!asPathComponents[ 0 ].equalsIgnoreCase( sWorkspaceName )) {
      return null;
    }
    int projectIndex = 1;
    IProjectContainer[] folders = workspace.getWorkspaceFolders();
    for(int i = 1; i < asPathComponents.length; ++i) {
      IProjectContainer folder = getFolder( folders, asPathComponents[ i ] );
      if(folder == null) {
        // The first segment that is not a workspace folder is taken as the project name.
        projectIndex = i;
        break;
      }
      folders = folder.getWorkspaceFolders();
    }
    // If every segment named a folder, projectIndex stays 1, giving just the workspace name and
    // the first segment.
    String[] asPath = new String[ 1 + projectIndex ];
    // Rejects a path too short to contain a project segment after its folders.
    if(asPath.length > asPathComponents.length) {
      return null;
    }
    System.arraycopy( asPathComponents, 0, asPath, 0, asPath.length );
    return asPath;
  }

  private static IProjectContainer getFolder( IProjectContainer[] folders, String sName )
  {
    if(UArrays.isEmpty( folders )) {
      return null;
    }
    for(IProjectContainer folder : folders) {
      if(sName.equalsIgnoreCase( folder.getName() )) {
        return folder;
      }
    }
    return null;
  }

  private static IProject getProjectForPath( IWorkspace workspace, String sProjectPath,
                                             Map<String, IProject> projectsCache )
  {
    if(UString.isEmptyTrimmed( sProjectPath )) {
      return null;
    }
    // Project names are cached ignoring case, so differently cased segments share one lookup,
    // including a cached null result.
    String sCacheKey = sProjectPath.toLowerCase();
    if( projectsCache.containsKey( sCacheKey ) ) {
      return projectsCache.get( sCacheKey );
    } else {
      IProject project = workspace.getProjectForPath( sProjectPath );
      projectsCache.put( sCacheKey, project );
      return project;
    }
  }

  /**
   * Joins segments from fromIndex on; if fromIndex is at or past the end, the result is an empty
   * string.
   */
  private static String join( String[] asComponents, int fromIndex )
  {
    StringBuilder buffer = new StringBuilder( 64 );
    for(int i = fromIndex; i < asComponents.length; i++) {
      if(i > fromIndex) {
        buffer.append( IStringConstants.FILE_SEPARATOR );
      }
      buffer.append( asComponents[ i ] );
    }
    return buffer.toString();
  }
  
  private IFile findFile( IResourceContainer project, String sRelativePath )
  {
    IFile result = null;
    IResourceContainer dir = project;
    String[] asComponents = PathUtil.splitPath( sRelativePath );

    try {
      for(int i = 0; i < asComponents.length; i++) {
        IResource[] aResources = getChildren( dir );
        if(aResources == null) {
          break; // fail
        }
        IResource child = getResource( aResources, asComponents[ i ] );
        if( child == null ){
          break; // fail
        }
        // A file in the middle of the path, or a folder as the last segment, is not a match.
        if( i == asComponents.length - 1 && child instanceof IFile ) {
          // found it
          result = (IFile)child;
          break;
        }
        // A non-container child leaves dir unchanged, so the next segment is looked up in the same
        // directory again.
        if( child instanceof IResourceContainer ) {
          dir = (IResourceContainer)child;
        }
      }
    } catch( ResourceException re ){
      Logger.getLogger().warn( re );
    }

    return result;
  }  

  /**
   * Children are cached by container path, so repeated lookups under one project skip calling
   * getChildren.
   */
  private IResource[] getChildren( IResourceContainer dir ) throws ResourceException
  {
    IResource[] aCached;
    IPath path = dir.getPath();
    if( path == null ) {
      Logger.getLogger().warn( "IRescourceContainer path was null" );
      // A fresh empty array is returned and nothing is cached, so the next call retries the
      // lookup.
      return new IResource[0];
    }
    StringIgnoreCase containerKey = new StringIgnoreCase( path.toExternalForm(), _bIgnoreCase );
    if( (aCached = _cachedPathChildren.get( containerKey )) != null ) {
      return aCached;
    }
    IResource[] aResources = dir.getChildren();
    // A null child array is not kept because a null entry cannot be told apart from a missing one;
    // that container is listed again next time.
    _cachedPathChildren.put( containerKey, aResources );
    return aResources;
  }

  private static IResource getResource( IResource[] aResources, String sName )
  {
    for(int i = 0; i < aResources.length; ++i) {
      // Unlike the caches, names here are compared case-sensitively.
      if(sName.equals( aResources[ i ].getName() )) {
        return aResources[ i ];
      }
    }
    return null;
  }

  /**
   * Groups files by name, with case folded by the file system rule; files with the same name keep
   * the order in which they were visited.
   */
  private static final class AppFileCollector implements ResourceTraverser.IFileVisitor
  {
    private final Map<StringIgnoreCase, List<IFile>> _result;
    private final boolean _bIgnoreCase;

    private AppFileCollector( Map<StringIgnoreCase, List<IFile>> result, boolean bIgnoreCase )
    {
      _result = result;
      _bIgnoreCase = bIgnoreCase;
    }

    @Override
    public void visit( IFile file )
    {
      String sName = file.getName();
      StringIgnoreCase key = new StringIgnoreCase( sName, _bIgnoreCase );
      List<IFile> files = _result.get( key );
      if( files == null ){
        files = new ArrayList<IFile>();
        _result.put( key, files );
      }
      files.add( file );
    }
  }

}
