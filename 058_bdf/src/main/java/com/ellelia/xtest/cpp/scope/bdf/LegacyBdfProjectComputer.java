package com.ellelia.xtest.cpp.scope.bdf;

import com.ellelia.xtest.cpp.util.scope.AbstractProjectDataComputer;
import com.ellelia.xtest.cpp.util.scope.ProjectInfo;

import java.io.File;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Derives project entries from BDF inputs, grouping source directories by BDF project name; does
 * nothing unless ENABLED_KEY is "true".
 */
public class LegacyBdfProjectComputer extends AbstractProjectDataComputer
{

  public LegacyBdfProjectComputer(Collection<BdfSourceFileInput> bdfSourceFiles, Properties config)
  {
    _bdfSourceFiles = bdfSourceFiles;
    _config = config;
  }
  
  //-----------------------------------------------------------------------------
  
  protected SortedSet<ProjectConfigurationEntry> getProjectData()
  {
    // Computed once on first use and cached; later changes to the inputs or config are not seen.
    if (_sortedProjectData == null)
    {
      _sortedProjectData = computeProjectData(_bdfSourceFiles, _config);
    }
    return _sortedProjectData;
  }
  
  //-----------------------------------------------------------------------------
  
  private static SortedSet<ProjectConfigurationEntry> computeProjectData(Collection<BdfSourceFileInput> bdfSourceFiles, Properties config)
  {
    final SortedSet<ProjectConfigurationEntry> sortedProjectData = new TreeSet<ProjectConfigurationEntry>();
    // Any value other than "true" (case ignored), including an absent key, yields an empty set.
    if ( !"true".equalsIgnoreCase(config.getProperty(ENABLED_KEY)) ) { return sortedProjectData; }
    
    //
    // group paths by BDF project name
    //
    Map<String, SortedSet<String> /*Path*/> projectsMap = new HashMap<String, SortedSet<String>>();
    for (BdfSourceFileInput fileInput: bdfSourceFiles)
    {
      File file = fileInput.getFileLocation();
      
      // Only the parent directory matters, so many files in one directory collapse into one path.
      String sPath = file.getParent();
      String sProjectName = fileInput.getBdfProjectName();
      
      SortedSet<String> pathSet = projectsMap.get( sProjectName );
      if (pathSet == null)
      {
        // Sorted as if each path ended with a separator, so "/a/src/util" comes right after
        // "/a/src", before "/a/src-gen".
        pathSet = new TreeSet<String>( Comparator.comparing( (String s) -> s + File.separator ) );
        projectsMap.put(sProjectName, pathSet);
      }
      
      pathSet.add( sPath );
    }
    
    //
    // remove paths prefixes nested under each common prefix
    //
    Collection<String> logicPaths = new HashSet<String>();
    for ( Map.Entry<String, SortedSet<String>> entry : projectsMap.entrySet() )
    {
      String sProjectName = entry.getKey();
      
      String sPrevPath = null;
      for ( String sPath : entry.getValue() )
      {
        // Paths are sorted, so a nested directory follows its parent and is skipped; e.g. after
        // "/a/src", "/a/src/util" is dropped. The prefix must end at a separator, so "/a/src2" is
        // kept.
        if (sPrevPath != null && sPath.startsWith( sPrevPath.endsWith( File.separator ) ? sPrevPath : sPrevPath + File.separator )) 
        {
          continue;
        }
        sPrevPath = sPath;
        
        String sDirName = new File( sPath ).getName();
        String sLogicPath = sDirName;
        // Logical names are unique across all projects: a second "src" becomes "src0", a third
        // "src1".
        if ( logicPaths.contains( sLogicPath ) )
        {
          int idx = 0;
          while ( logicPaths.contains( sLogicPath+idx ) )
          {
            idx++;
          }
          sLogicPath += idx;
        }
        logicPaths.add( sLogicPath );
        
        sortedProjectData.add( new ProjectConfigurationEntry( new ProjectInfo( sProjectName), sLogicPath, sPath ) );
      }
    }
    
    return sortedProjectData;
  }
  
  //-----------------------------------------------------------------------------
  
  // members
  private SortedSet<ProjectConfigurationEntry> _sortedProjectData = null;
  
  private final Collection<BdfSourceFileInput> _bdfSourceFiles;
  private final Properties _config;
  
  // constants
  
  /**
   * Boolean configuration property key that enables the BDF legacy projects computer.
   */
  public static final String ENABLED_KEY = "cpptest.input.bdf.legacy.project.enabled";
}
