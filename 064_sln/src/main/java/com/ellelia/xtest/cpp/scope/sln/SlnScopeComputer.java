/*
 * Turns solution-file (.sln) inputs from the command line into testable inputs by reading each
 * solution and handing every buildable C++ project to all registered scope computers. computeScope
 * picks out the solution arguments and calls getTestableFiles for each file, which feeds the file
 * line by line into an SlnFileProcessor. The processor records project entries by GUID, links them
 * to their solution folders, settles the solution configuration and platform, and gives each C++
 * project the configuration and platform it builds with. getTestableFiles then builds a
 * one-argument command line per project, temporarily rewriting solution-related preference keys
 * around each delegation and restoring them afterwards.
 */
package com.ellelia.xtest.cpp.scope.sln;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.profiler.IPerformanceMeter;
import com.ellelia.xtest.cpp.api.commandline.ICommandLineData;
import com.ellelia.xtest.cpp.api.scope.IScopeComputer;
import com.ellelia.xtest.cpp.api.scope.ScopeComputationException;
import com.ellelia.xtest.cpp.util.IOUtil;
import com.ellelia.xtest.cpp.util.IterableUtil;
import com.ellelia.xtest.cpp.util.ProfilerUtil;
import com.ellelia.jtest.util.ServiceHelper;
import com.ellelia.xtest.cpp.util.build.VcOptionsUtil;
import com.ellelia.xtest.cpp.util.scope.InputOptionCommandLineContributor;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SlnScopeComputer implements IScopeComputer {

  /**
   * {@inheritDoc}
   */
  @Override
  public Iterable<ITestableInput> computeScope( ICommandLineData commandLineData, IResultsServiceContext context )
  throws ScopeComputationException {
    
    // Times the whole scope computation; it is started here and stopped just before returning.
    IPerformanceMeter meter = ProfilerUtil.getProfiler( "C++test Scope Profiler" ).getMeter(SlnScopeComputer.class, "SlnScopeComputer.computeScope");
    meter.start();
    
    Properties config = context.getPreferences();
    IConsole console = ConsoleServiceUtil.getConsoleSafe( context );
    // Configuration and platform from the preferences are only defaults; a configuration or
    // platform given inside an -input argument overrides them below.
    String sSolutionConfig = VcOptionsUtil.getVsConfigurationName( config );
    String sSoltuionPlatform = VcOptionsUtil.getVsPlatformName( config );

    // One aggregator gathers the inputs of every solution file named on the command line.
    IterableUtil.IterableAggregator<ITestableInput> testableInputs = new IterableUtil.IterableAggregator<ITestableInput>();
    
    // Each entry holds the arguments of one -input occurrence; only the first element is used, and
    // entries that are empty or start with null are skipped.
    List<String[]> arguments = commandLineData.getOptionArguments( "-input", InputOptionCommandLineContributor.ID );
    if( arguments != null ) {
      for( String[] asInputArguments : arguments ) {        
        if( asInputArguments.length < 1 ) {
          continue;
        }
        
        String sSlnFile = asInputArguments[0];
        
        if( sSlnFile == null ) {
          continue;
        }
        
        // Splits the argument into the file path (index 0), an optional configuration (index 1)
        // and an optional platform (index 2), each null when absent; a null result means the
        // argument is not treated as a solution file, so it is neither marked handled nor
        // processed here.
        String[] asInputData = VcOptionsUtil.splitProjectFileName( sSlnFile, SOLUTION_FILE_EXTENSION );
        
        if (asInputData != null) {
          // Marking happens before the existence check, so a missing solution file still counts as
          // handled and then aborts the whole computation with an exception.
          commandLineData.addHandledInputArgument( sSlnFile );
          File slnFile = new File( asInputData[ 0 ] );
          
          if (slnFile.isFile()) {
            // Per-argument values win over the preference defaults; for example, an argument
            // carrying configuration Release and no platform uses Release with the platform from
            // the preferences.
            testableInputs.addIterable(
                getTestableFiles(
                    slnFile,
                    context,
                    asInputData[ 1 ] != null ? asInputData[ 1 ] : sSolutionConfig,
                    asInputData[ 2 ] != null ? asInputData[ 2 ] : sSoltuionPlatform,
                    console ) );
          } else {
            throw new ScopeComputationException( Messages.getFormatted( 
                Messages.SlnScopeComputer_NON_EXISITNG_SOLUTION_FILE, 
                new Object[]{ slnFile.getAbsolutePath() } ) );            
          }
        }
      }
    }
    
    meter.stop();
    
    return testableInputs;
  }

  /**
   * Parses one solution file and returns what the registered scope computers produce for its C++
   * projects; it throws if the file cannot be read or no solution configuration matches the
   * requested pair.
   */
  private static Iterable<ITestableInput> getTestableFiles(
      File                        inputFile, 
      IResultsServiceContext      context, 
      String                      sSolutionConfig, 
      String                      sSolutionPlatform, 
      IConsole                    console ) throws ScopeComputationException {

    final SlnFileProcessor slnFileProcessor = new SlnFileProcessor( sSolutionConfig, sSolutionPlatform );
    console.writeln( Messages.getFormatted( 
        Messages.SlnScopeComputer_COLLECTING_BUILD_DATA_FROM, 
        new Object[]{inputFile.getPath()} ) );
    
    try {
      // Feeds every line of the solution to the processor, which fills the project map and settles
      // the configuration; read failures are rethrown as ScopeComputationException with the same
      // message.
      IOUtil.scanFile( inputFile, null, slnFileProcessor, false );
    } catch( IOException e ) {
      throw new ScopeComputationException( e.getMessage(), e );
    }
    
    if( !slnFileProcessor.isConfigurationAndPlatformVerified() ) {
      // Names the requested pair as config|platform, or just config when the platform is blank;
      // for example, Debug with x64 gives Debug|x64, and a null config gives an empty name.
      String sMessage = Messages.getFormatted( 
          Messages.SlnScopeComputer_INVALID_SOLUTION_CONFIGURATION, 
          new Object[]{ UString.getNotNullString( sSolutionConfig ) +
              ( UString.isEmptyStringTrimmed( sSolutionPlatform ) ? "" : 
                '|' + sSolutionPlatform ) } );
      throw new ScopeComputationException( sMessage );
    }
    
    // Values come in HashMap order, so projects are delegated in no particular order relative to
    // the file; solution folders are also in the map and are skipped below.
    Collection<VsProject> projects = slnFileProcessor.getProjects().values();
    IterableUtil.IterableAggregator<ITestableInput> testableInputs = new IterableUtil.IterableAggregator<ITestableInput>();
    
    for( VsProject vsProject : projects ) {
      
      if( !(vsProject instanceof VcProject) ) {
        continue;
      }
      
      VcProject project = (VcProject)vsProject;
      // This is the project's folder path inside the solution, empty when the project sits in no
      // solution folder.
      String sProjectPath = UString.getNotNullString( project.getProjectPath() );
      
      // A C++ project gets a platform only from a .Build.0 line of the selected solution
      // configuration, so null means it is not built there; such a project is reported and
      // skipped.
      if( project.getProjectPlatform() == null ) {        
        console.writeln( Messages.getFormatted( 
            Messages.SlnScopeComputer_PROJECT_IS_EXCLUDED_FROM_BUILD, 
            new Object[]{project.getProjectName(), sSolutionConfig + 
                ( UString.isEmptyStringTrimmed( sSolutionPlatform ) ? "" : 
                  ('|'+sSolutionPlatform) )} ) );
        continue;                
      }
      
      File solutionDir = inputFile.getParentFile();
      // Project paths are resolved against the directory holding the solution file; projects whose
      // file does not exist are skipped without a message.
      File projectFile = new File( solutionDir, project.getProjectFile());
      
      if( projectFile.exists() ) {
        if( !projectFile.isAbsolute() ) {
          projectFile.getAbsoluteFile();          
        }

        // Saves the four solution-related preference values before delegation; keys that were
        // absent are removed again afterwards.
        final String sConfigValue = context.getPreferences().getProperty( "cpptest.input.msvc.config" );
        final String sPlatformValue = context.getPreferences().getProperty( "cpptest.input.msvc.platform" );
        final String sSolutionNameValue = context.getPreferences().getProperty( "cpptest.input.msvc.solution" );
        final String sSolutionFilePathValue = context.getPreferences().getProperty( "cpptest.input.msvc.solution.file" );
        
        // Passes the solution name without its extension, and the canonical solution path, to the
        // delegated computers through the shared preferences.
        context.getPreferences().setProperty( "cpptest.input.msvc.solution", IOUtil.removeFileExtension( inputFile.getName() ));
        String sSolutionFilePath = getSolutionFilePath(inputFile);
        if(sSolutionFilePath != null) {
          context.getPreferences().setProperty( "cpptest.input.msvc.solution.file", sSolutionFilePath );
        }

        List<IScopeComputer> scopeComputers = ServiceUtil.getServices( IScopeComputer.class );
        if( scopeComputers != null ) {
          
          // For example, configuration Debug with platform x64 gives Debug|x64, which is appended
          // to the project path after '@'.
          String sConfigPlatform = project.getProjectConfiguration() + '|' + project.getProjectPlatform();          
          VcOptionsUtil.setProjectPath( context, sProjectPath );
          
          // This minimal command line reports only the -input option, regardless of contributor
          // id. Its single argument is the project path, then @, then configuration|platform.
          // Handled-argument marking is discarded, and the unhandled-argument list is null.
          ICommandLineData commandLineData = new ICommandLineData() {
            
            public boolean hasOption( String sOptionName, String sContributorId ) {
              return "-input".equals( sOptionName );
            }
            
            @Override
            public List<String[]> getOptionArguments( String sOptionName, String sContributorId ) {
              if( "-input".equals( sOptionName ) ) {
                List<String[]> result = new ArrayList<String[]>();
                // A fresh list is built on every call, such as <solution
                // dir>/app.vcxproj@Release|x64.
                result.add( new String[]{ projectFile.getPath() + '@' + sConfigPlatform } );
                return result;
              }
              return null;
            }
            
            public Collection<String> getUnhandledInputArguments() {
              return null;
            }

            @Override
            public void addHandledInputArgument( String arg ) {
              // do nothing
            }
          };
          
          // A ScopeComputationException from any delegate aborts the whole computation; any other
          // Throwable is reported against that computer and the loop moves on to the next one.
          for( IScopeComputer computer : scopeComputers ) {
            try {
              testableInputs.addIterable( computer.computeScope( commandLineData, context ) );
            } catch( ScopeComputationException sce ) {
              throw sce;
            } catch( Throwable thr ) {
              ServiceHelper.reportErrorInService( computer, thr );
            }
          }
          
        }

        // Puts each key back to its saved value, or removes it if it had none, so whatever these
        // keys hold after delegation does not carry over to the next project or to the caller.
        if( sConfigValue != null ) {
          context.getPreferences().setProperty( "cpptest.input.msvc.config", sConfigValue );
        } else {
          context.getPreferences().remove( "cpptest.input.msvc.config" );
        }
        if( sPlatformValue != null ) {
          context.getPreferences().setProperty( "cpptest.input.msvc.platform", sPlatformValue );
        } else {
          context.getPreferences().remove( "cpptest.input.msvc.platform" );                  
        }
        if( sSolutionNameValue != null ) {
          context.getPreferences().setProperty( "cpptest.input.msvc.solution", sSolutionNameValue );
        } else {
          context.getPreferences().remove( "cpptest.input.msvc.solution" );                  
        }
        if( sSolutionFilePathValue != null ) {
          context.getPreferences().setProperty( "cpptest.input.msvc.solution.file", sSolutionFilePathValue );
        } else {
          context.getPreferences().remove( "cpptest.input.msvc.solution.file" );                  
        }
      }
    }
    return testableInputs;
 }
  
  /**
   * Returns the canonical path of the solution file, falling back to its absolute path when
   * canonicalization throws an IOException.
   */
  private static String getSolutionFilePath( File solutionFile ) {
    File result = null;
    try {
      result = solutionFile.getCanonicalFile();
    } catch (IOException e) {
      result = solutionFile.getAbsoluteFile();
    }
    return result.getPath();
  }
  
  // ---------------------------------------------------------------- Inner class

  private static class VsProject {
    /**
     * This GUID identifies the entry in the solution; it is the key of the processor's project map
     * and is what configuration and nesting lines refer to.
     */
    private final String _sProjectGUID;
    private final String _sProjectName;
    
    /**
     * Enclosing solution folder, set directly by the processor from the nested-projects section;
     * null for top-level entries.
     */
    private VsProject _parent = null;

    public VsProject( String sProjectGUID, String sProjectName ) {
      _sProjectGUID = sProjectGUID;
      _sProjectName = sProjectName;
    }

    String getProjectGUID() {
      return _sProjectGUID;
    }
    
    public String getProjectName() {
      return _sProjectName;
    }
    
    public VsProject getParent() {
      return _parent;
    }
  }
  
  /**
   * A C++ project entry whose configuration and platform stay null until a .Build.0 line for the
   * selected solution configuration assigns them.
   */
  private static class VcProject extends VsProject {
    /**
     * Project file path as given in the solution entry, resolved against the solution's directory
     * when used.
     */
    private final String _sProjectFile;
    
    private String _sProjectConfiguration = null;
    private String _sProjectPlatform = null;
    
    VcProject( String sProjectGUID, String sProjectFile, String sProjectName ) {
      super(sProjectGUID, sProjectName);
      _sProjectFile = sProjectFile;
    }
    
    String getProjectFile() {
      return _sProjectFile;
    }
    
    public String getProjectConfiguration() {
      return _sProjectConfiguration;
    }
    
    public String getProjectPlatform() {
      return _sProjectPlatform;
    }
    
    public void setProjectConfiguration( String sProjectConfiguration ) {
      _sProjectConfiguration = sProjectConfiguration;
    }

    public void setProjectPlatform( String sProjectPlatform ) {
      _sProjectPlatform = sProjectPlatform;
    }

    /**
     * Joins the names of all enclosing folders from outermost to innermost with '/', without the
     * project's own name; for example, a project in folder Libs nested in folder Core yields
     * Core/Libs, and a top-level project yields null.
     */
    public String getProjectPath() {
      if( getParent() == null ) {
        return null;
      }

      List<String> segments = new ArrayList<String>();

      VsProject parent = getParent();
      while( parent != null ) {
        segments.add( parent.getProjectName() );
        parent = parent.getParent();
      }

      StringBuilder sbPath = new StringBuilder();
      // Segments were collected innermost first, so they are appended in reverse.
      for( int i = segments.size() - 1; i >= 0; i-- ) {
        sbPath.append( segments.get( i ));
        if( i > 0 ) {
          sbPath.append( "/" );
        }
      }

      return sbPath.toString();
    }
  }
  
  /**
   * A line-by-line state machine over the solution file: boolean flags mark which block the
   * current line belongs to, and the settled configuration and platform decide which project
   * configuration lines are applied.
   */
  private static class SlnFileProcessor implements IOUtil.ILineProcessor {
    /**
     * Holds C++ projects and solution folders keyed by GUID; entries of any other project type are
     * not stored.
     */
    private final Map<String, VsProject> _projects = new HashMap<String, VsProject>();
  
    private boolean _bInsideProject = false;
    private boolean _bInsideProjectSection = false;
    private boolean _bInsideProjectConfigs = false;
    private boolean _bInsideSolutionConfigs = false;
    private boolean _bInsideNestedProjects = false;
    private StringBuilder _projectEntry = null;
    /**
     * Starts as the requested configuration and platform, is replaced by the matching pair once
     * verified, and is then overwritten by matchConfigAndPlatform on every accepted project line.
     */
    private String _sConfigurationName = null;
    private String _sPlatform = null;
    private boolean _bConfigAndPlatformVerified = false;
    /**
     * Every configuration|platform pair listed in a solution-configurations section while no pair
     * is verified yet.
     */
    private final List<String> _solutionConfigurations = new ArrayList<String>();

    public SlnFileProcessor( String sSoltuionConfig, String sSolutionPlatform ) {
      _sConfigurationName = sSoltuionConfig;
      _sPlatform = sSolutionPlatform;
    }
    
    @Override
    public boolean processLine( String sLine ) throws IOException {
      
      if( sLine == null ) {
        return true;
      }
      
      // Trimming keeps indentation from affecting any prefix, equality or pattern check.
      sLine = sLine.trim();
      
      // This runs before the block-start checks so that the Project( line, which seeds the entry
      // below, is not appended twice. Lines are joined without separators, those inside an open
      // ProjectSection are skipped, and a line starting with EndProject parses and stores the
      // entry.
      if (_bInsideProject) {
        if ( sLine.startsWith( END_PROJECT ) ) {
          _bInsideProject = false;
          VsProject project = parseProject( _projectEntry.toString() );
          if( project != null ) {
            _projects.put( project.getProjectGUID(), project );
          }          
        } else if (!_bInsideProjectSection) {
          _projectEntry.append( sLine );
        }
      }
      
      // At most one keyword branch acts per line, and content lines reach the flag-driven branches
      // only when they match no keyword.
      if( sLine.startsWith( START_PROJECT )) {
        _bInsideProject = true;
        _projectEntry = new StringBuilder( sLine.trim() );
      } else if( sLine.startsWith( START_PROJECT_SECTION )) {
        _bInsideProjectSection = true;
      } else if( sLine.startsWith( END_PROJECT_SECTION )) {
        _bInsideProjectSection = false;
      } else if( START_PROJECT_CONFIGURATIONS_PATTERN.matcher( sLine ).matches() ) {
        if( !_bConfigAndPlatformVerified ) {
          return false;
        }
        _bInsideProjectConfigs = true;
      } else if( START_SOLUTION_CONFIGURATIONS_PATTERN.matcher( sLine ).matches() ) {
        _bInsideSolutionConfigs = true;
      } else if( START_NESTED_PROJECTS.equals( sLine.trim() ) ) {
        _bInsideNestedProjects = true;
      } else if( END_GLOBAL_SECTION.equals( sLine ) ) {
        if( _bInsideSolutionConfigs ) {
          // The sorted list is not left on a match, so the last matching pair in sorted order
          // wins; for example, with Debug requested and no platform, entries Debug|Win32,
          // Debug|x64 and Release|Win32 leave Debug and x64.
          Collections.sort( _solutionConfigurations );
          for( String sConfigPlatform : _solutionConfigurations ) {
            int idx = sConfigPlatform.indexOf( '|' );
            // An empty requested configuration matches every pair, otherwise the pair must start
            // with it plus '|' (or with it alone when the pair has no '|'); an empty requested
            // platform matches every pair, otherwise the pair must end with '|' and that platform.
            if( (UString.isEmptyString( _sConfigurationName ) ||
                sConfigPlatform.startsWith( _sConfigurationName + ( idx >= 0 ? '|' : "" ) )) &&
                (UString.isEmptyString( _sPlatform ) ||
                    sConfigPlatform.endsWith( '|' + _sPlatform ) ) ) {
              // Splits at the first '|'; a pair without one leaves the platform empty.
              _sConfigurationName = idx >= 0 ? sConfigPlatform.substring( 0, idx ) : sConfigPlatform;
              _sPlatform = idx >= 0 ? sConfigPlatform.substring( idx + 1 ) : "";
              _bConfigAndPlatformVerified = true;
            }
          }
        }
        _bInsideSolutionConfigs = false;
        _bInsideProjectConfigs = false;
        _bInsideNestedProjects = false;
        
      } else if( _bInsideProjectConfigs ) {
        // For example, {GUID}.Debug|Win32.Build.0 = Debug|x64 gives groups {GUID}, Debug, |Win32,
        // Debug and x64; only .Build.0 lines match, and the last '|' splits the project pair.
        Matcher matcher = PROJECT_CONFIG_PLATFORM_PATTERN.matcher( sLine );
        if( matcher.matches() ) {
          String sGuid = matcher.group( 1 );
          String sSolutionConfig = matcher.group( 2 );
          String sSolutionPlatform = matcher.group( 3 );
          // Drops the leading '|' kept by the third group, which is empty when the solution side
          // has no platform.
          if( sSolutionPlatform.length() > 0 ) {
            sSolutionPlatform = sSolutionPlatform.substring(1);
          }
          if( matchConfigAndPlatform( sSolutionConfig, sSolutionPlatform ) ) {
            String sProjectConfig = matcher.group( 4 );
            String sProjectPlatform = matcher.group( 5 );
            // The GUID is found only if its Project entry was parsed on an earlier line; solution
            // folders and unknown GUIDs are ignored.
            VsProject project = _projects.get( sGuid );
            if( project instanceof VcProject ) {
              ((VcProject)project).setProjectConfiguration(sProjectConfig);
              ((VcProject)project).setProjectPlatform(sProjectPlatform);
            }          
          }
        }
      } else if (_bInsideSolutionConfigs) {
        Matcher matcher = SOLUTION_CONFIG_PLATFORM_PATTERN.matcher( sLine );
        // Pairs are collected only until one is verified; group 2 is empty or starts with '|', so
        // Debug|Win32 = Debug|Win32 stores Debug|Win32.
        if( !_bConfigAndPlatformVerified && matcher.matches() ) {
          String sConfig = matcher.group( 1 );
          String sPlatform = matcher.group( 2 );
          _solutionConfigurations.add( sConfig + sPlatform );
        }
      } else if (_bInsideNestedProjects) {
        // Each matching line links a child GUID to a parent GUID; for example, {A} = {B} makes B
        // the parent of A, and an unknown GUID is logged and leaves the link unset.
        Matcher matcher = NESTED_PROJECT_PARSER_PATTERN.matcher( sLine );
        if( matcher.matches() ) {
          String sProjectGUID = matcher.group( 1 );
          String sProjectParentGUID = matcher.group( 2 );

          VsProject project = _projects.get( sProjectGUID );
          VsProject parentProject = _projects.get( sProjectParentGUID );

          if( project != null ) {
            if( parentProject != null ) {
              project._parent = parentProject;
            } else {
              Logger.getLogger().warn( "Nested project parser: No project for GUID: " + sProjectParentGUID );
            }
          }
          else {
            Logger.getLogger().warn( "Nested project parser: No project for GUID: " + sProjectGUID );
          }
        } else {
          Logger.getLogger().debug( "Nested project parser, ignore line: " + sLine );
        }
      }
      
      return true;
    }

    public boolean isConfigurationAndPlatformVerified() {
      return _bConfigAndPlatformVerified;
    }

    /**
     * A blank configuration or platform on the line matches anything; on a match the line's
     * configuration and platform (empty if null) become the stored values for later lines.
     */
    private boolean matchConfigAndPlatform( String sConfigName, String sPlatformName ) {
      if( !UString.isEmptyStringTrimmed( sConfigName ) && !_sConfigurationName.equals( sConfigName ) ) {
        return false;
      }
      if( !UString.isEmptyStringTrimmed( sPlatformName ) &&
          _sPlatform != null && !_sPlatform.equals( sPlatformName ) ) {
        return false;
      }
      _sConfigurationName = sConfigName;
      _sPlatform = UString.getNotNullString( sPlatformName );
      return true;
    }
    
    /**
     * Only C++ projects (type GUID compared ignoring case) and solution folders (compared exactly)
     * are recognised; any other type, or an entry the pattern cannot parse, yields null and is not
     * stored.
     */
    private static VsProject parseProject( String sProjectEntry ) {
      Matcher matcher = PROJECT_PARSER_PATTERN.matcher( sProjectEntry );
      VsProject project = null;
      if( matcher.matches() ) {
        String sProjectTypeGuid = matcher.group(1);
        String sProjectName = matcher.group(2);
        String sProjectFile = matcher.group(3);
        String sProjectGUID = matcher.group(4);
        if( CPP_PROJECT_TYPE_GUID.equalsIgnoreCase( sProjectTypeGuid ) ) {
          project = new VcProject( sProjectGUID, sProjectFile, sProjectName );
          Logger.getLogger().debug( "Found C++ project: " + sProjectFile );
        } else if ( SOLUTION_FOLDER_PROJECT_TYPE_GUID.equals( sProjectTypeGuid ) ) {
          project = new VsProject( sProjectGUID, sProjectName );
          Logger.getLogger().debug( "Found solution folder: " + sProjectFile );
        }
      } else {
        Logger.getLogger().warn( "Failed to parse project entry: " + sProjectEntry );
      }
      return project;
    }
    
    Map<String, VsProject> getProjects() {
      return _projects;
    }

    /**
     * Splits the left side of ' = ' into a configuration and an optional '|platform'; the right
     * side is not used.
     */
    private static final Pattern SOLUTION_CONFIG_PLATFORM_PATTERN 
      = Pattern.compile("([^|]*)(|\\|.*) = (.*)(|\\|.*)");

    /**
     * Only lines ending in .Build.0 match; the solution platform group keeps its leading '|'.
     */
    private static final Pattern PROJECT_CONFIG_PLATFORM_PATTERN 
      = Pattern.compile("(\\{.*\\})\\.([^|]*)(|\\|.*)\\.Build\\.0 = (.*)\\|(.*)");

    /**
     * Matches both the SolutionConfiguration and SolutionConfigurationPlatforms section headers.
     */
    private static final Pattern START_SOLUTION_CONFIGURATIONS_PATTERN 
      = Pattern.compile("GlobalSection\\(SolutionConfiguration(|Platforms)\\).*preSolution");

    private static final Pattern START_PROJECT_CONFIGURATIONS_PATTERN 
      = Pattern.compile("GlobalSection\\(ProjectConfiguration(|Platforms)\\).*postSolution");

    /**
     * Compared for exact equality with the trimmed line, unlike the section headers matched by
     * patterns.
     */
    private static final String START_NESTED_PROJECTS = "GlobalSection(NestedProjects) = preSolution";
    
    /**
     * For example, Project("{T}") = "App", "App.vcxproj", "{G}" gives type {T}, name App, file
     * App.vcxproj and GUID {G}; both GUID groups require the braced 8-4-4-4-12 shape.
     */
    private static final Pattern PROJECT_PARSER_PATTERN = Pattern.compile(
        "Project\\(\"(\\{.{8}-.{4}-.{4}-.{4}-.{12}\\})\"\\) ?= ?"+ // 1 - project type GUID
        "\"(.*)\","+                                                // 2 - project name
        ".*"+
        "\"(.*)\","+                                                // 3 - project file
        ".*"+
        "\"(\\{.{8}-.{4}-.{4}-.{4}-.{12}\\})\".*");                 // 4 - project GUID
    
    // 1 - project GUID, 2 - parent GUID
    private static final Pattern NESTED_PROJECT_PARSER_PATTERN = Pattern.compile(
        ".*(\\{.{8}-.{4}-.{4}-.{4}-.{12}\\}).*=.*(\\{.{8}-.{4}-.{4}-.{4}-.{12}\\}).*");
    
    private static final String START_PROJECT = "Project(";
    private static final String END_PROJECT = "EndProject";
    private static final String START_PROJECT_SECTION = "ProjectSection";
    private static final String END_PROJECT_SECTION = "EndProjectSection";
    private static final String END_GLOBAL_SECTION = "EndGlobalSection";

    private static final String CPP_PROJECT_TYPE_GUID = "{8BC9CEB8-8B4A-11D0-8D11-00A0C91BC942}";
    private static final String SOLUTION_FOLDER_PROJECT_TYPE_GUID = "{2150E333-8FDC-42A3-9474-1A3956D46DE8}";
    
  };
  
  /**
   * Extension passed to splitProjectFileName to recognise solution arguments.
   */
  private static final String SOLUTION_FILE_EXTENSION = ".sln";
}
