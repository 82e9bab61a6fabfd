package com.ellelia.xtest.suppressions.file.importer;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.resource.api.IFile;
import com.ellelia.xtest.resource.api.IPath;
import com.ellelia.xtest.resource.api.IProject;
import com.ellelia.xtest.resource.api.IResource;
import com.ellelia.xtest.resource.api.IResourceContainer;
import com.ellelia.xtest.resource.api.IWorkspace;
import com.ellelia.xtest.resource.api.ResourceException;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds workspace files by path within open projects. The project cache is unsynchronized and is
 * never cleared, so an instance reflects projects as they were on first lookup.
 */
public class WorkspaceFileChecker {

  private final IWorkspace _workspace;

  private final Map<String,IProject> _projectsCache = new HashMap<String,IProject>();

  /**
   * Ctor.
   * 
   * @param workspace workspace in which files are looked up
   */
  public WorkspaceFileChecker( IWorkspace workspace ) {
    _workspace = workspace;
  }

  /**
   * Obtain the <code>IFile</code> object for a file path.
   * <p>
   * Checks whether a file at given path exists within open projects.
   * 
   * @param sFilePath workspace file path
   * @return <code>IFile</code> or null if not found.
   */
  IFile getFileForPath(String sFilePath) {
    return findByWorkspacePath(splitPath(sFilePath));
  }
  
  private String[] splitPath( String sFilePath ) {
    return sFilePath.split("/");
  }
  
  private IFile findByWorkspacePath( String[] asPathSegments ) {
    IFile file = null;
    try {
      // The project is searched for among the first three path segments.
      int limit = Math.min(3, asPathSegments.length);
      for (int i = 0; i < limit; ++i) {
        IProject project = getProjectForPath( asPathSegments[i] );
        if(project != null && project.isOpen()){
          String sFilePath = join(asPathSegments, i + 1);
          file = findFile(project,sFilePath);
          if(file != null){
            return file;
          }
          
        }
      }

    } catch (IllegalArgumentException iae ) {
      Logger.getLogger().warn(iae);
    }
    return file;
  }
  
  private static String join( String[] asComponents, int fromIndex){
    StringBuilder buffer = new StringBuilder( 64 );
    for(int i=fromIndex; i<asComponents.length; i++) {
      if(i > fromIndex) {
        buffer.append(IStringConstants.FILE_SEPARATOR);
      }
      buffer.append(asComponents[i]);
    }
    return buffer.toString();
  }

  /**
   * Obtain the <code>IProject</code> for given relative file path.
   * <p>
   * Results are cached by the lower-cased project path.
   * 
   * @param sProjectPath relative project path
   * @return <code>IProject</code> or null if not found.
   */
  protected IProject getProjectForPath( String sProjectPath ) {
    if( UString.isEmptyTrimmed(sProjectPath) ) {
      return null;
    }

    // Keys are lower-cased, so paths differing only in case share one cached entry. A null project
    // is cached too, so an unknown name is not looked up again.
    String sCacheKey = sProjectPath.toLowerCase();
    if( _projectsCache.containsKey(sCacheKey) ) {
      return _projectsCache.get(sCacheKey);
    }

    IProject project = _workspace.getProjectForPath( sProjectPath );
    _projectsCache.put( sCacheKey, project );

    return project;
  }


  private IFile findFile(IResourceContainer project, String sRelativePath){
    IFile result = null;
    IResourceContainer dir = project;
    String[] asComponents = PathUtil.splitPath( sRelativePath );
    try{
      for(int i = 0; i<asComponents.length; i++){
        IResource[] aResources = getChildren(dir);
        if(aResources == null) {
          return result;
        }
        IResource child = getResource(aResources,asComponents[i]);
        if(child == null){
          return result;
        }
        // A match is a file only if it is the last segment. If an intermediate match is not a
        // container, the search keeps looking in the same directory.
        if(i==asComponents.length-1 && child instanceof IFile){
          result = (IFile)child;
          return result;
        }
        if(child instanceof IResourceContainer){
          dir = (IResourceContainer)child;
        }

      }
    }catch(ResourceException re){
      Logger.getLogger().warn(re);
    }
    return result;
  }


  private IResource[] getChildren( IResourceContainer dir ) throws ResourceException {
    IPath path = dir.getPath();
    if(path == null){
      Logger.getLogger().warn( "IRescourceContainer path was null" );
      return new IResource[0];
    }
    return dir.getChildren();
  }


  private static IResource getResource( IResource[] aResources, String sName ) {
    for (IResource aResource : aResources) {
      // Name comparison is case-sensitive, unlike the project cache.
      if(sName.equals(aResource.getName())){
        return aResource;
      }
    }
    return null;
  }


}
