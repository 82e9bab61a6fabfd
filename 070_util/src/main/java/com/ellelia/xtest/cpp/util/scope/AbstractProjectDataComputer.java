/*
 * Maps a file to the project entry whose real root path contains it and builds the file's
 * project-relative path from that entry's logical path. Subclasses supply entries through
 * getProjectData, longest real path first, so the first match is the longest matching root.
 * Results are cached per parent directory, misses included, and the cache only ever grows.
 */
package com.ellelia.xtest.cpp.util.scope;

import com.ellelia.xtest.cpp.util.IOUtil;
import com.ellelia.xtest.cpp.util.UArch;
import com.ellelia.xtest.cpp.util.config.ConfigurationUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;

/**
 * Base class for utility objects which process Eclipse project data
 */
public abstract class AbstractProjectDataComputer implements IProjectDataComputer
{
  /**
   * Parent directory path to the entry matched there; a stored null means no entry matched, which
   * containsKey tells apart from a directory not yet seen.
   */
  private final Map<String, ProjectConfigurationEntry> _directoryMappingData;

  protected AbstractProjectDataComputer()
  {
    _directoryMappingData = new HashMap<>();
  }
  
  @Override
  public boolean hasAnyProjectDefined() { return getProjectData().size() > 0; }
  
  @Override
  public FileProjectInfo getFileProjectInfo( final File file )
  {
    final SortedSet<ProjectConfigurationEntry> PROJECT_DATA =  getProjectData();
    if ( ( PROJECT_DATA != null ) && ( ! PROJECT_DATA.isEmpty()) ) 
    {
      ProjectConfigurationEntry projectEntry = null;
      String sRelativePath = null;

      //cache scope mapping by directory containing the file
      String sParentPath = IOUtil.getCanonicalFileSymlinkSafe( file ).getParent();
      // The unmodified path feeds isDirectChild; the lower-cased copy serves only as the cache
      // key, so on Windows differently cased spellings share one slot.
      final String sParentDir = sParentPath;
      if ( UArch.archIsWindows() ) {
        sParentPath = sParentPath.toLowerCase();
      }

      // The cache is keyed by directory, yet each file is matched on its own. A directory is
      // therefore cached only when no entry names a file directly in it.
      if ( ! _directoryMappingData.containsKey( sParentPath ) ) 
      {
        boolean bCacheable = true;
        for( ProjectConfigurationEntry pce : PROJECT_DATA )
        {
          // Only entries visited up to the match take part. An entry one level below the directory
          // blocks caching, since it can match one file there but not its siblings.
          bCacheable = bCacheable && ! isDirectChild( sParentDir, pce._sRealPath );
          sRelativePath = getRelativePath( pce._sRealPath, pce._sLogicalPath, file );
          if( sRelativePath != null )
          {
            //cache the mapping for optimization
            if ( bCacheable )
            {
              _directoryMappingData.put( sParentPath, pce );
            }
            projectEntry = pce;
            break;
          }
        }
        

        if ( ( sRelativePath == null ) && bCacheable ) 
        {
          _directoryMappingData.put( sParentPath, null ); //not present in scope
        }
      }
      else 
      {
        projectEntry = _directoryMappingData.get( sParentPath );
      }
      
      // On a cache hit sRelativePath is still null, so it is recomputed from the cached entry for
      // this particular file.
      if ( ( sRelativePath == null ) && ( projectEntry != null ) )
      {
        sRelativePath = getRelativePath( projectEntry._sRealPath, projectEntry._sLogicalPath, file );
      }

      return ( ( sRelativePath != null ) && ( projectEntry != null ) ) ? 
        new FileProjectInfo( file, projectEntry._projectInfo, sRelativePath ) : null;
    }
    return null;
  }

  private static boolean isDirectChild( final String sDirPath, final String sPath )
  {
    if ( sDirPath == null )
    {
      return false;
    }
    // With an empty logical path, directory segments [p, q] and a path [p, q, r] give "r", a
    // direct child; [p, q, r, s] gives "r/s" and the directory itself gives "", and neither of
    // those counts.
    final String sChild = getRelativePath( sDirPath, "", new File( sPath ) );
    return ( sChild != null ) && ( sChild.length() > 0 ) && ( sChild.indexOf( '/' ) < 0 );
  }

  /**
   * @return project entries, longest real path first 
   */
  protected abstract SortedSet<ProjectConfigurationEntry> getProjectData();
  
  /**
   * @param sRootPath 
   * @param sLogicalPath 
   * @param file 
   * @return relative file path 
   */
  protected static String getRelativePath( final String sRootPath,
    final String sLogicalPath, final File file )
  {
    final String[] s1 = IOUtil.path2segments( new File( sRootPath ), ! ConfigurationUtil.isDesktopMode());
    final String[] s2 = IOUtil.path2segments( file, ! ConfigurationUtil.isDesktopMode());
    
    if( s1.length > s2.length ){
      return null;
    }

    int n;
    for ( n = 0; n < s1.length; n++ )
    {
      if ( ! IOUtil.segmentsEqual(  s1[n], s2[n] ) )
      {
        return null; //different roots
      }
    }

    final StringBuilder sbRelPath = new StringBuilder( sLogicalPath );
    boolean bSeparator = false;
    if ( ( sLogicalPath.length() > 0 ) && ( ! sLogicalPath.endsWith( "/" ) ) ) 
    {
      bSeparator = true;
    }

    // Example: root [a, b], file [a, b, x, y.c] and logical path "src" give "src/x/y.c"; logical
    // "" gives "x/y.c", "src/" adds no second slash, and a file equal to the root yields the
    // logical path alone.
    for ( int i = n; i < s2.length; i++ )
    {
      if ( bSeparator ) 
      {
        sbRelPath.append( "/" );
      }
      
      sbRelPath.append( s2[i] );
      bSeparator = true;
    }
    
    return sbRelPath.toString();
  }

  /*-------------------------------------------------------------------------*/
  
  public static class ProjectConfigurationEntry implements Comparable<ProjectConfigurationEntry>
  {
    final ProjectInfo _projectInfo;
    final String _sLogicalPath; //path relative to the project
    final String _sRealPath; //real file name in file system

    public ProjectConfigurationEntry( final ProjectInfo projectInfo,
      final String sLogicalPath, final String sRealPath )
    {
      _projectInfo = projectInfo;
      _sLogicalPath = sLogicalPath;
      _sRealPath = sRealPath;
    }
    
    @Override
    public int compareTo( final ProjectConfigurationEntry projectEntry )
    {
      // Reversed subtraction puts longer paths first: "/a/bc" against "/a/b" gives 4 - 5 = -1.
      // Ties fall back to path order, then project path plus logical path, so a TreeSet keeps
      // entries that share a root but map it differently.
      int nResult = projectEntry._sRealPath.length() - _sRealPath.length();
      if ( nResult == 0 )
      {
        nResult = _sRealPath.compareTo( projectEntry._sRealPath );
        if ( nResult == 0 )
        {
          nResult = ( _projectInfo.getProjectPath() +
            _sLogicalPath).compareTo( projectEntry._projectInfo.getProjectPath() + projectEntry._sLogicalPath );
        }
      }
      return nResult;
    }
  }
}
