/*
 * Builds project entries from properties whose keys start with SCOPE_MODULE_KEY_PREFIX, optionally
 * merged with a modules file, and splits them: entries naming an existing file go into a hash map
 * for exact lookup, and all others into the sorted set that the base class matches by prefix.
 * Lookups try the map first, then the base class, and real paths are normalised the same way at
 * load and at lookup so they meet.
 */
package com.ellelia.xtest.cpp.util.scope;

import com.ellelia.xtest.cpp.util.IOUtil;
import com.ellelia.xtest.cpp.util.Logger;
import com.ellelia.xtest.cpp.util.ObjectPool;
import com.ellelia.xtest.cpp.util.UArch;
import com.ellelia.xtest.cpp.util.config.ConfigurationUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Utility object which processes Eclipse project data
 */
public class DefaultProjectDataComputer extends AbstractProjectDataComputer
{
  // //////////////////////////////////////////////////////////////////////////
  // Fields

  private final ObjectPool<ProjectInfo> _projects;
  /** Module entries which are not single files, matched by path prefix */
  private final SortedSet<ProjectConfigurationEntry> _sortedUnhandledProjectData;
  private final Map<String, ProjectConfigurationEntry> _fileMappingData;

  // //////////////////////////////////////////////////////////////////////////
  // Constants

  public static final String SCOPE_MODULE_KEY_PREFIX = "cpptest.scope.module.";
  
  /**
   * In a key suffix, text before this marker is the project's parent path.
   */
  private static final String _PROJECT_PATH_SEPARATOR = "//";
  private static final String _DTP_ENGINE_MODULES_FILE_KEY = "cpptest.analyzer.desktop.modules.file";

  // //////////////////////////////////////////////////////////////////////////
  // Ctors

  public DefaultProjectDataComputer( final Properties config )
  {
    _projects = new ObjectPool<>();

    _sortedUnhandledProjectData = new TreeSet<>();
    _fileMappingData = new HashMap<>(); //keep simple hash to match files
    
    loadProjectConfigurationEntries( config );
  }

  // //////////////////////////////////////////////////////////////////////////
  // Methods

  @Override
  public boolean hasAnyProjectDefined()
  {
    // Overridden because getProjectData leaves out single-file entries, which would otherwise not
    // count.
    return ( _fileMappingData.size() > 0 ) || ( _sortedUnhandledProjectData.size() > 0 ) ;
  }
  
  // ///////////////////////////////////////////////////////////////////////

  @Override
  public FileProjectInfo getFileProjectInfo( final File file )
  {
    // Same normalisation as at load: absolute path in desktop mode, otherwise canonical, and on
    // Windows also lower-cased.
    String sRealPath = ( ConfigurationUtil.isDesktopMode() ? 
      file.getAbsolutePath() : IOUtil.getCanonicalFileSymlinkSafe( file ).getPath() );
    if ( UArch.archIsWindows() ) {
      sRealPath = sRealPath.toLowerCase();
    }

    ProjectConfigurationEntry projectEntry = _fileMappingData.get( sRealPath );
    if( projectEntry == null ) {
      return super.getFileProjectInfo( file );
    }
    
    // Since the entry's root names this file, the result is the entry's logical path.
    String sRelativePath = getRelativePath( projectEntry._sRealPath, projectEntry._sLogicalPath, file );
    return new FileProjectInfo( file, projectEntry._projectInfo, sRelativePath );
  }
  
  /*-------------------------------------------------------------------------*/

  @Override
  protected SortedSet<ProjectConfigurationEntry> getProjectData() {
    return _sortedUnhandledProjectData;
  }

  private void loadProjectConfigurationEntries(Properties config) {
    String desktopModulesFile = config.getProperty(_DTP_ENGINE_MODULES_FILE_KEY);
    if (desktopModulesFile != null) {
      final File file = new File(desktopModulesFile);
      if (file.isFile()) {
        final Properties aggregated = new Properties();
        ConfigurationUtil.appendPropertiesFromFile(aggregated,file);
        // Copying config over the file's properties lets explicit configuration keys override
        // same-named keys from the modules file.
        aggregated.putAll(config);
        config = aggregated;
      } else {
        // A missing modules file is logged, and loading continues with config alone.
        Logger.getLogger().error("Desktop modules file does not exist, cannot read module definition: "+desktopModulesFile);
      }
    }
    final Set<Map.Entry<Object, Object>> entries = config.entrySet();
    for( Map.Entry<Object, Object> entry : entries )
    {
      // Keys, and the values of matching keys, are cast to String, so a non-string one throws
      // ClassCastException.
      if( ( (String) entry.getKey() ).startsWith( SCOPE_MODULE_KEY_PREFIX ) )
      {
        String sRelativePath = ( (String) entry.getKey() ).substring( SCOPE_MODULE_KEY_PREFIX.length() );
        String sRealPath = (String) entry.getValue();
        final File file = new File( sRealPath );
        sRealPath = ( ConfigurationUtil.isDesktopMode() ? 
          file.getAbsolutePath() : IOUtil.getCanonicalFileSymlinkSafe( file ).getPath() );
        if ( UArch.archIsWindows() ) {
          sRealPath = sRealPath.toLowerCase();
        }

        final int projectPathSeparatorIdx = sRelativePath.indexOf( _PROJECT_PATH_SEPARATOR );
        String sProjectPath = null;
        if ( projectPathSeparatorIdx >= 0 )
        {
          if ( projectPathSeparatorIdx > 0 ) {
            sProjectPath = sRelativePath.substring( 0, projectPathSeparatorIdx );
          }
          // Example: suffix "ws//Proj/src/a" gives the parent path "ws" and leaves "Proj/src/a"; a
          // suffix starting with "//" leaves the project path null.
          sRelativePath = sRelativePath.substring( projectPathSeparatorIdx + 2 );
        }
        
        // get project name
        int idx = sRelativePath.indexOf( "/" );
        if ( idx == 0 ) //first slash indicates start of path
        {
          sRelativePath =  sRelativePath.substring( 1 );
          idx = sRelativePath.indexOf( "/" );
          
        }
        // Continuing the example, "Proj/src/a" gives the project name "Proj"; a single leading
        // slash is dropped first, and a suffix with no further slash, such as "Proj", is the name
        // itself.
        String sProjectName = idx > 0 ? sRelativePath.substring( 0, idx ) : sRelativePath;
        
        // Without a marker prefix, ProjectInfo.createDefaultProjectPath derives the path from the
        // name; otherwise the path is the parent plus the name, for example "ws/Proj".
        if ( sProjectPath == null )
        {
          // no project path given
          sProjectPath = ProjectInfo.createDefaultProjectPath( sProjectName );
        }
        else
        {
          sProjectPath = sProjectPath + "/" + sProjectName;
        }

        // What follows the project name, here "src/a", becomes the entry's logical path; a bare
        // project name gives "".
        final String sProjectRelativePath = idx > 0 ? sRelativePath.substring( idx + 1 ) : "";

        final ProjectInfo projectInfo = _projects.get( new ProjectInfo( sProjectName, sProjectName, sProjectPath ) );
        final ProjectConfigurationEntry projectEntry = new ProjectConfigurationEntry( 
          projectInfo, sProjectRelativePath, sRealPath );
        // isFile checks the path as configured, before normalisation; directories and paths that
        // do not exist both go to the prefix-matched set.
        if ( file.isFile() ) {
          _fileMappingData.put( sRealPath, projectEntry );
        }
        else {
          _sortedUnhandledProjectData.add(projectEntry );
        }
      }
    }
  }
}
