package com.ellelia.xtest.cpp.scope.vcxproj;

import static com.ellelia.xtest.cpp.scope.vcxproj.IVCXProjConstants.*;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.cpp.api.scope.IHeaderFileScope;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.util.IOUtil;
import com.ellelia.xtest.cpp.util.build.BuildData;
import com.ellelia.xtest.cpp.util.build.CustomProjectData;
import com.ellelia.xtest.cpp.util.build.CustomProjectDataProvider;
import com.ellelia.xtest.cpp.util.build.InvalidCompilerConfigException;
import com.ellelia.xtest.cpp.util.build.UCompiler;
import com.ellelia.xtest.cpp.util.build.VcOptionsUtil;
import com.ellelia.xtest.cpp.util.scope.AggregatedProjectDataComputer;
import com.ellelia.xtest.cpp.util.scope.DefaultProjectDataComputer;
import com.ellelia.xtest.cpp.util.scope.FileProjectInfo;
import com.ellelia.xtest.cpp.util.scope.IProjectDataComputer;
import com.ellelia.xtest.cpp.util.scope.ProjectInfo;
import com.ellelia.xtest.cpp.util.scope.ProjectSourceFileInput;
import com.ellelia.xtest.cpp.util.scope.ResourceFilter;
import com.ellelia.xtest.cpp.util.scope.ScopeUtil;
import com.ellelia.xtest.results.api.IResultsServiceContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler of an MSBuild C/C++ project (.vcxproj): collects the project configurations, the
 * general settings, user macros and properties, the imported property sheets, the ClCompile item
 * definitions and the ClCompile items of the selected configuration and platform, and turns each
 * compiled file into a source file input with its cl.exe command line.
 */
public class VCXProjHandler extends DefaultHandler {

  private final File _projectFile;
  private final File _workingDir;
  private final String _sCompilerExecutable;
  private final List<String> _additionalOptions;
  private final String _sCompilerIDPattern;
  /** Set when the project data gives the compiler configuration of the project. */
  private String _sProjectCompilerIDPattern = null;
  private final CustomProjectDataProvider _customDataProvider;
  private final VcOptionsUtil.BuiltInMacroResolver _resolver = new VcOptionsUtil.BuiltInMacroResolver( true );

  private String _sConfiguration;
  private String _sPlatform;
  /**
   * Include values of the ProjectConfiguration items, as "Configuration|Platform"; endDocument
   * checks the selected pair against them.
   */
  private final List<String> _projectConfigurations = new ArrayList<String>();

  /**
   * Configuration group values, stored without macro resolution.
   */
  private final Map<String, String> _generalOptions = new HashMap<String, String>();
  private final PropertySheetOptions _projectOptions;
  /**
   * Kept in file order; merged into each file's options after the built-in, sheet and project
   * settings.
   */
  private final Map<String, String> _itemDefinitionOptions = new LinkedHashMap<String, String>();
  private final List<String> _propertySheets = new ArrayList<String>();
  /** Compiled files (as written in the project) with their own options. */
  private final Map<String, Map<String, String>> _compiledFiles = new LinkedHashMap<String, Map<String, String>>();

  private VCXProjFiltersHandler _filtersHandler = null;

  /**
   * Text of the current element, appended across characters() calls and reset at every start and
   * end tag.
   */
  private String _sLastCharacters = null;
  /**
   * Condition of the most recent element start; each start overwrites it, so a child's condition
   * replaces its group's.
   */
  private boolean _bValidCondition = true;
  private boolean _bInsideConfigurationGroup = false;
  private boolean _bInsideMacroGroup = false;
  private boolean _bInsidePropertyGroup = false;
  private boolean _bInsideItemDefinitionGroup = false;
  /**
   * True inside a PropertySheets import group whose condition failed; imports there are skipped.
   */
  private boolean _bInsideImportGroupIgnored = false;
  private boolean _bInsideClCompileDefinition = false;
  /**
   * Include value of the open ClCompile item, possibly several files separated by ';'.
   */
  private String _sCurrentFile = null;
  /**
   * Condition of the current child of that item; reset to true after each child ends.
   */
  private boolean _bCurrentFileConditionValid = true;

  /** cl.exe options of the ClCompile settings with true/false values. */
  private static final Map<String, VcOptionsUtil.BoolOption> _BOOL_OPTIONS = new HashMap<String, VcOptionsUtil.BoolOption>();
  /** cl.exe options of the ClCompile settings with named values. */
  private static final Map<String, Map<String, String>> _ENUM_OPTIONS = new HashMap<String, Map<String, String>>();
  /** cl.exe options of the ClCompile settings holding ';'-separated lists. */
  private static final Map<String, VcOptionsUtil.ListOption> _LIST_OPTIONS = new HashMap<String, VcOptionsUtil.ListOption>();

  static {
    // Keys are ClCompile element names and are matched exactly, case included.
    _BOOL_OPTIONS.put( "UndefineAllPreprocessorDefinitions", new VcOptionsUtil.BoolOption( "/u", null ) ); //$NON-NLS-1$ //$NON-NLS-2$
    _BOOL_OPTIONS.put( "IgnoreStandardIncludePath", new VcOptionsUtil.BoolOption( "/X", null ) ); //$NON-NLS-1$ //$NON-NLS-2$
    _BOOL_OPTIONS.put( "DisableLanguageExtensions", new VcOptionsUtil.BoolOption( "/Za", null ) ); //$NON-NLS-1$ //$NON-NLS-2$
    _BOOL_OPTIONS.put( "TreatWChar_tAsBuiltInType", new VcOptionsUtil.BoolOption( "/Zc:wchar_t", "/Zc:wchar_t-" ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    _BOOL_OPTIONS.put( "ForceConformanceInForLoopScope", new VcOptionsUtil.BoolOption( "/Zc:forScope", "/Zc:forScope-" ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    _BOOL_OPTIONS.put( "RuntimeTypeInfo", new VcOptionsUtil.BoolOption( "/GR", "/GR-" ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    _BOOL_OPTIONS.put( "OpenMPSupport", new VcOptionsUtil.BoolOption( "/openmp", null ) ); //$NON-NLS-1$ //$NON-NLS-2$
    _BOOL_OPTIONS.put( "CompileAsWinRT", new VcOptionsUtil.BoolOption( "/ZW", null ) ); //$NON-NLS-1$ //$NON-NLS-2$

    _LIST_OPTIONS.put( "AdditionalIncludeDirectories", new VcOptionsUtil.ListOption( "/I", null ) ); //$NON-NLS-1$ //$NON-NLS-2$
    _LIST_OPTIONS.put( "PreprocessorDefinitions", new VcOptionsUtil.ListOption( "/D", null ) ); //$NON-NLS-1$ //$NON-NLS-2$
    _LIST_OPTIONS.put( "UndefinePreprocessorDefinitions", new VcOptionsUtil.ListOption( "/U", null ) ); //$NON-NLS-1$ //$NON-NLS-2$
    _LIST_OPTIONS.put( "ForcedIncludeFiles", new VcOptionsUtil.ListOption( "/FI", null, true ) ); //$NON-NLS-1$ //$NON-NLS-2$
    _LIST_OPTIONS.put( "ForcedUsingFiles", new VcOptionsUtil.ListOption( "/FU", null, true ) ); //$NON-NLS-1$ //$NON-NLS-2$

    // Values are stored lower-cased and looked up lower-cased, so "compileasc" matches too; an
    // unlisted value adds no option.
    addEnumOption( "CompileAs", "CompileAsC", "/TC", "CompileAsCpp", "/TP" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    addEnumOption( "ExceptionHandling", "Sync", "/EHsc", "Async", "/EHa", "SyncCThrow", "/EHs" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
    addEnumOption( "RuntimeLibrary", "MultiThreaded", "/MT", "MultiThreadedDebug", "/MTd", "MultiThreadedDLL", "/MD", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
      "MultiThreadedDebugDLL", "/MDd" ); //$NON-NLS-1$ //$NON-NLS-2$
    addEnumOption( "WarningLevel", "TurnOffAllWarnings", "/W0", "Level1", "/W1", "Level2", "/W2", "Level3", "/W3", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
      "Level4", "/W4", "EnableAllWarnings", "/Wall" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    addEnumOption( "Optimization", "Disabled", "/Od", "MinSpace", "/O1", "MaxSpeed", "/O2", "Full", "/Ox" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
    addEnumOption( "CallingConvention", "Cdecl", "/Gd", "FastCall", "/Gr", "StdCall", "/Gz", "VectorCall", "/Gv" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
    addEnumOption( "StructMemberAlignment", "1Byte", "/Zp1", "2Bytes", "/Zp2", "4Bytes", "/Zp4", "8Bytes", "/Zp8", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
      "16Bytes", "/Zp16" ); //$NON-NLS-1$ //$NON-NLS-2$
    addEnumOption( "LanguageStandard", "stdcpp14", "/std:c++14", "stdcpp17", "/std:c++17", "stdcpp20", "/std:c++20", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
      "stdcpplatest", "/std:c++latest" ); //$NON-NLS-1$ //$NON-NLS-2$
    addEnumOption( "LanguageStandard_C", "stdc11", "/std:c11", "stdc17", "/std:c17" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
  }

  /**
   * Arguments alternate value and option; an odd trailing value is ignored, and a repeated name
   * replaces the earlier map.
   */
  private static void addEnumOption( String sName, String... asValueOptionPairs ) {
    Map<String, String> values = new HashMap<String, String>();
    // Example: ("CompileAs", "CompileAsC", "/TC") maps "compileasc" to "/TC".
    for( int i = 0; i + 1 < asValueOptionPairs.length; i += 2 ) {
      values.put( asValueOptionPairs[i].toLowerCase(), asValueOptionPairs[i + 1] );
    }
    _ENUM_OPTIONS.put( sName, values );
  }

  /**
   * @param projectFile the project file
   * @param sCompilerExecutable the compiler command (cl.exe)
   * @param sConfiguration configuration to read, <code>null</code> for the first one of the project
   * @param sPlatform platform to read, <code>null</code> for the first one of the project
   * @param additionalOptions compiler options added to every command
   * @param sSolutionName name of the solution the project is read for, may be <code>null</code>
   * @param sSolutionFile solution file the project is read for, may be <code>null</code>
   * @param sCompilerIDPattern compiler configuration pattern of the run
   * @param customDataProvider project data of the run
   * @throws InvalidCompilerConfigException if no compiler configuration is set for the project
   */
  public VCXProjHandler( File projectFile, String sCompilerExecutable, String sConfiguration, String sPlatform,
    List<String> additionalOptions, String sSolutionName, String sSolutionFile, String sCompilerIDPattern,
    CustomProjectDataProvider customDataProvider ) throws InvalidCompilerConfigException {
    // Canonical absolute project file; its parent is the folder that relative project paths
    // resolve against.
    _projectFile = IOUtil.getCanonicalFileSymlinkSafe( projectFile.getAbsoluteFile() );
    _workingDir = _projectFile.getParentFile();
    _sCompilerExecutable = sCompilerExecutable;
    _additionalOptions = additionalOptions;
    _customDataProvider = customDataProvider;
    // Needs _customDataProvider and _projectFile set first, and throws before any macro is
    // registered when the pattern is invalid.
    _sCompilerIDPattern = getCompilerIDPattern( sCompilerIDPattern );
    _sConfiguration = sConfiguration;
    _sPlatform = sPlatform;

    _resolver.addAll( getTargetFileProperties() );
    String sSolutionDir = VcOptionsUtil.solutionLocation( sSolutionFile, _projectFile, sSolutionName );
    if( sSolutionDir != null ) {
      // SolutionDir gets a trailing backslash, like ProjectDir.
      _resolver.addVariable( "SolutionDir", sSolutionDir + '\\' ); //$NON-NLS-1$
    }
    if( sSolutionName != null ) {
      _resolver.addVariable( "SolutionName", sSolutionName ); //$NON-NLS-1$
    }
    // Configuration and Platform may still be null here; endElement sets them from the first
    // project configuration when none was given.
    setConfiguration( sConfiguration, sPlatform );
    _projectOptions = new PropertySheetOptions( _resolver );
  }

  /**
   * The project's own compiler configuration (project data) wins over the one of the run.
   */
  private String getCompilerIDPattern( String sCompilerIDPattern ) throws InvalidCompilerConfigException {
    CustomProjectData projectData = (_customDataProvider != null)
      ? _customDataProvider.getCustomProjectData( getProjectName() ) : null;
    // compiler_id of the project data, when present, replaces the run's pattern.
    String sPattern = (projectData != null) ? projectData.getProjectDataProperties().get( "compiler_id" ) : null; //$NON-NLS-1$
    // Kept only to report the project's own pattern in getTestables; null when the run's pattern
    // is used.
    _sProjectCompilerIDPattern = sPattern;
    if( sPattern == null ) {
      sPattern = sCompilerIDPattern;
    }
    // Validated whichever source it came from, so a bad pattern fails construction.
    UCompiler.validateCompilerConfig( sPattern );
    return sPattern;
  }

  private Map<String, String> getTargetFileProperties() {
    Map<String, String> properties = new HashMap<String, String>();
    // Trailing backslash, so "$(ProjectDir)inc" joins without a separator.
    properties.put( "ProjectDir", _workingDir.getAbsolutePath() + '\\' ); //$NON-NLS-1$
    properties.put( "ProjectPath", _projectFile.getAbsolutePath() ); //$NON-NLS-1$
    properties.put( "ProjectFileName", _projectFile.getName() ); //$NON-NLS-1$
    properties.put( "ProjectName", getProjectName() ); //$NON-NLS-1$
    properties.put( "ProjectExt", ".vcxproj" ); //$NON-NLS-1$ //$NON-NLS-2$
    // No trailing separator here, unlike ProjectDir.
    properties.put( "MSBuildProjectDirectory", _workingDir.getAbsolutePath() ); //$NON-NLS-1$
    return properties;
  }

  private String getProjectName() {
    return IOUtil.removeFileExtension( _projectFile.getName() );
  }

  private void setConfiguration( String sConfiguration, String sPlatform ) {
    _sConfiguration = sConfiguration;
    _sPlatform = sPlatform;
    // Both names of each macro are set, so either spelling resolves.
    _resolver.addVariable( "Configuration", sConfiguration ); //$NON-NLS-1$
    _resolver.addVariable( "ConfigurationName", sConfiguration ); //$NON-NLS-1$
    _resolver.addVariable( "Platform", sPlatform ); //$NON-NLS-1$
    _resolver.addVariable( "PlatformName", sPlatform ); //$NON-NLS-1$
  }

  public void setFilterMapping( VCXProjFiltersHandler filtersHandler ) {
    _filtersHandler = filtersHandler;
  }

  /**
   * @return the file of a path written in the project (relative to the project folder)
   */
  static File toTestable( File workingDir, String sPath ) {
    File file = new File( VcOptionsUtil.prepareRelativePath( sPath ) );
    // Relative paths are resolved against workingDir, not the process's current folder.
    if( !file.isAbsolute() ) {
      file = new File( workingDir, file.getPath() );
    }
    return IOUtil.getCanonicalFileSymlinkSafe( file );
  }

  @Override
  public void startElement( String uri, String localName, String sName, Attributes attributes ) throws SAXException {
    _sLastCharacters = null;
    // ProjectConfiguration returns early, so its start never changes _bValidCondition.
    if( PROJECT_CONFIGURATION_NODE.equals( sName ) ) {
      String sConfigPlatform = attributes.getValue( INCLUDE_ATTRIBUTE );
      if( sConfigPlatform != null ) {
        _projectConfigurations.add( sConfigPlatform );
      }
      return;
    }
    // Conditions are evaluated while streaming, so they can only use macros defined above them in
    // the file.
    _bValidCondition = OptionsUtil.checkConfigCondition( attributes, _resolver );
    // A PropertyGroup with a failing condition sets no flag, so its children are not collected.
    if( PROPERTY_GROUP_NODE.equals( sName ) && _bValidCondition ) {
      String sLabel = attributes.getValue( LABEL_ATTRIBUTE );
      _bInsideConfigurationGroup = "Configuration".equals( sLabel ); //$NON-NLS-1$
      _bInsideMacroGroup = "UserMacros".equals( sLabel ); //$NON-NLS-1$
      // Any other label, or none, counts as a plain property group.
      _bInsidePropertyGroup = !_bInsideConfigurationGroup && !_bInsideMacroGroup;
    } else if( IMPORT_GROUP_NODE.equals( sName ) && "PropertySheets".equals( attributes.getValue( LABEL_ATTRIBUTE ) ) ) { //$NON-NLS-1$
      _bInsideImportGroupIgnored = !_bValidCondition;
    } else if( IMPORT_NODE.equals( sName ) ) {
      // An import is collected only when its own condition and that of its PropertySheets group
      // both hold.
      String sProject = attributes.getValue( "Project" ); //$NON-NLS-1$
      // only the user's property sheets, not the build system's own targets
      if( _bValidCondition && !_bInsideImportGroupIgnored && (sProject != null) && !sProject.contains( "$(VCTargetsPath)" ) ) { //$NON-NLS-1$
        _propertySheets.add( sProject );
      }
    } else if( ITEM_DEFINITION_GROUP_NODE.equals( sName ) ) {
      // The group's condition decides whether its ClCompile definitions are read.
      _bInsideItemDefinitionGroup = _bValidCondition;
    } else if( CL_COMPILE_NODE.equals( sName ) ) {
      String sFile = attributes.getValue( INCLUDE_ATTRIBUTE );
      // Inside an item definition group ClCompile holds defaults; anywhere else it is a compiled
      // file item.
      if( _bInsideItemDefinitionGroup ) {
        _bInsideClCompileDefinition = true;
      } else if( (sFile != null) && _bValidCondition ) {
        _sCurrentFile = sFile;
        _bCurrentFileConditionValid = true;
        // Each file of the Include gets an options map keyed by its trimmed path; a file listed
        // again keeps its first map.
        for( String sOneFile : sFile.split( ";" ) ) { //$NON-NLS-1$
          if( !sOneFile.trim().isEmpty() && !_compiledFiles.containsKey( sOneFile.trim() ) ) {
            _compiledFiles.put( sOneFile.trim(), new LinkedHashMap<String, String>() );
          }
        }
      }
    } else if( _sCurrentFile != null ) {
      // A child of the file item records its own condition for endElement.
      _bCurrentFileConditionValid = _bValidCondition;
    }
  }

  @Override
  public void endElement( String uri, String localName, String sName ) throws SAXException {
    // Text of the element that ends; null when it had none.
    String sValue = OptionsUtil.decodeCharacters( _sLastCharacters );
    _sLastCharacters = null;
    if( PROPERTY_GROUP_NODE.equals( sName ) ) {
      _bInsideConfigurationGroup = false;
      _bInsideMacroGroup = false;
      _bInsidePropertyGroup = false;
    } else if( IMPORT_GROUP_NODE.equals( sName ) ) {
      _bInsideImportGroupIgnored = false;
    } else if( ITEM_DEFINITION_GROUP_NODE.equals( sName ) ) {
      _bInsideItemDefinitionGroup = false;
    } else if( CL_COMPILE_NODE.equals( sName ) ) {
      _bInsideClCompileDefinition = false;
      _sCurrentFile = null;
    } else if( _sCurrentFile != null ) {
      // Every listed file gets the setting, with macros resolved as known at this point of the
      // file.
      if( _bCurrentFileConditionValid && (sValue != null) ) {
        for( String sOneFile : _sCurrentFile.split( ";" ) ) { //$NON-NLS-1$
          Map<String, String> fileOptions = _compiledFiles.get( sOneFile.trim() );
          if( fileOptions != null ) {
            fileOptions.put( sName, _resolver.resolveVariables( sValue ) );
          }
        }
      }
      // Reset so the next child starts with a true condition.
      _bCurrentFileConditionValid = true;
    } else if( _bInsideClCompileDefinition ) {
      if( _bValidCondition && (sValue != null) ) {
        _itemDefinitionOptions.put( sName, _resolver.resolveVariables( sValue ) );
      }
    } else if( _bInsideConfigurationGroup ) {
      if( _bValidCondition && (sValue != null) ) {
        // Unlike item settings, configuration group values are kept unresolved.
        _generalOptions.put( sName, sValue );
      }
    } else if( _bInsideMacroGroup ) {
      // User macros are registered with the resolver so later values can use them as $(name).
      _projectOptions.addMacro( sName, sValue );
      _resolver.addVariable( sName, _projectOptions.getMacros().get( sName ) );
    } else if( _bInsidePropertyGroup ) {
      if( _bValidCondition && (sValue != null) ) {
        _projectOptions.addProperty( sName, sValue );
        // The resolver takes the value as stored by the project options, so later elements can use
        // it as $(name).
        _resolver.addVariable( sName, _projectOptions.getPropertyGroup().get( sName ) );
      }
    }
    // Runs only at the end of the first ProjectConfiguration when no configuration was given.
    if( PROJECT_CONFIGURATION_NODE.equals( sName ) && (_sConfiguration == null) && (_projectConfigurations.size() == 1) ) {
      // without a configuration given, the first one of the project is read
      String sFirst = _projectConfigurations.get( 0 );
      int idx = sFirst.indexOf( '|' );
      // Example: "Debug|Win32" gives Configuration "Debug" and Platform "Win32"; without '|' the
      // platform stays as given.
      setConfiguration( idx >= 0 ? sFirst.substring( 0, idx ) : sFirst, idx >= 0 ? sFirst.substring( idx + 1 ) : _sPlatform );
    }
  }

  @Override
  public void characters( char[] ch, int start, int length ) throws SAXException {
    // SAX may deliver one text node in several chunks, so they are concatenated.
    _sLastCharacters = (_sLastCharacters != null) ? _sLastCharacters + new String( ch, start, length ) : new String( ch, start, length );
  }

  @Override
  public void endDocument() throws SAXException {
    // For example Debug and x64 give "Debug|x64", which must equal one Include exactly.
    String sConfigPlatform = _sConfiguration + '|' + _sPlatform;
    // A project listing no configurations accepts any pair.
    if( !_projectConfigurations.isEmpty() && !_projectConfigurations.contains( sConfigPlatform ) ) {
      throw new SAXException( Messages.getFormatted( Messages.VCXProjHandler_INVALID_PROJECT_CONFIGURATION,
        new Object[]{ sConfigPlatform, _projectFile, _projectConfigurations } ) );
    }
  }

  /**
   * @return the source file inputs (with their headers) of the files the project compiles in the
   *         selected configuration
   */
  public Iterable<ITestableInput> getTestables( IResultsServiceContext context ) throws InvalidCompilerConfigException {
    IConsole console = ConsoleServiceUtil.getConsoleSafe( context );
    Properties config = context.getPreferences();
    console.writeln( Messages.getFormatted( Messages.VCXProjHandler_USE_CONFIGURATION_AND_PLATFORM,
      new Object[]{ _sConfiguration, _sPlatform } ), MessageSeverity.LOW );
    // Reported only when project data replaced the run's compiler configuration.
    if( _sProjectCompilerIDPattern != null ) {
      console.writeln( Messages.getFormatted( Messages.VCXProjHandler_SETTING_COMPILER_TO, new Object[]{ _sProjectCompilerIDPattern } ),
        MessageSeverity.LOW );
    }

    // built-in defaults < property sheets < the project's own item definitions
    PropertySheetOptions options = OptionsUtil.getBuiltInPropertySheetOptions( _generalOptions );
    // Property sheets are read only now, with the macros collected from the whole project file.
    PropertySheetOptions sheetOptions = PropertySheetHandler.getPropertySheetOptions( console, null, _propertySheets, _workingDir,
      _resolver, _sConfiguration, _sPlatform );
    options.merge( sheetOptions );
    options.merge( _projectOptions );

    List<String> environment = new ArrayList<String>();
    // Only names with a macro value become environment entries.
    for( String sEnv : options.getEnv() ) {
      String sEnvValue = options.getMacros().get( sEnv );
      if( sEnvValue != null ) {
        environment.add( sEnv + '=' + sEnvValue );
      }
    }
    // null rather than an empty array when no variable is set.
    String[] asEnvironment = environment.isEmpty() ? null : environment.toArray( new String[environment.size()] );

    String sProjectPath = VcOptionsUtil.getProjectPath( context );
    // Project path from the context, or a default one built from the project name.
    ProjectInfo projectInfo = new ProjectInfo( getProjectName(), getProjectName(),
      (sProjectPath != null) ? sProjectPath : ProjectInfo.createDefaultProjectPath( getProjectName() ), _workingDir );
    List<IProjectDataComputer> computers = new ArrayList<IProjectDataComputer>();
    computers.add( new DefaultProjectDataComputer( config ) );
    AggregatedProjectDataComputer computer = new AggregatedProjectDataComputer( computers );
    ResourceFilter filter = new ResourceFilter( config );

    // Keeps the order of the project's compiled files.
    Collection<ISourceFileScope> sourceFiles = new LinkedHashSet<ISourceFileScope>();
    for( Map.Entry<String, Map<String, String>> compiledFile : _compiledFiles.entrySet() ) {
      // Starts from a copy, so one file's settings never leak into another's.
      Map<String, String> fileOptions = new LinkedHashMap<String, String>( options.getOptions() );
      // Item definitions are merged first, then the file's own settings.
      OptionsUtil.mergeOptions( fileOptions, _itemDefinitionOptions );
      OptionsUtil.mergeOptions( fileOptions, compiledFile.getValue() );
      // A file excluded from build is skipped before any compiler lookup.
      if( "true".equalsIgnoreCase( fileOptions.get( EXCLUDED_FROM_BUILD_NODE ) ) ) { //$NON-NLS-1$
        continue;
      }
      File file = toTestable( _workingDir, compiledFile.getKey() );
      String[] asCommand = getBuildCommand( file, fileOptions );
      String sCompilerId = UCompiler.getCompilerID( _sCompilerIDPattern, asCommand, _workingDir.getAbsolutePath(), asEnvironment );
      // Files whose command matches no configured compiler are left out.
      if( sCompilerId == null ) {
        Logger.getLogger().debug( "Rejecting file - compiler not configured: " + file ); //$NON-NLS-1$
        continue;
      }
      FileProjectInfo fileProjectInfo = computer.getFileProjectInfo( file );
      // Files unknown to the project data computer get a path relative to the project folder,
      // remapped by the filters file when one is set.
      if( fileProjectInfo == null ) {
        String sRelativePath = IOUtil.getRelativePath( _workingDir, file, "/" ); //$NON-NLS-1$
        if( _filtersHandler != null ) {
          // The filters lookup uses the lower-cased path as written in the project.
          sRelativePath = _filtersHandler.applyFilter( toTestable( _workingDir, compiledFile.getKey().toLowerCase() ), sRelativePath );
        }
        fileProjectInfo = new FileProjectInfo( file, projectInfo, sRelativePath );
      }
      ProjectSourceFileInput sourceFile = new ProjectSourceFileInput( fileProjectInfo,
        new BuildData( asCommand, _workingDir, asEnvironment, sCompilerId ) );
      if( filter.accept( sourceFile ) ) {
        sourceFiles.add( sourceFile );
      }
    }

    // Headers are connected only after all sources are known.
    Collection<IHeaderFileScope> headerFiles = ScopeUtil.connectHeaderFiles(
      new ScopeUtil.ProjectBasedHeaderFileConnector( context, computer ), sourceFiles, filter );

    List<ITestableInput> testables = new ArrayList<ITestableInput>();
    testables.addAll( sourceFiles );
    testables.addAll( headerFiles );
    return testables;
  }

  /**
   * @return the cl.exe command compiling the file with the given ClCompile settings
   */
  private String[] getBuildCommand( File file, Map<String, String> fileOptions ) {
    List<String> command = new ArrayList<String>();
    // Order: compiler, /c, file options in map order, defaults the file does not set, extra
    // options, and the file itself last.
    command.add( _sCompilerExecutable );
    command.add( "/c" ); //$NON-NLS-1$
    for( Map.Entry<String, String> option : fileOptions.entrySet() ) {
      addCompilerOption( option.getKey(), option.getValue(), fileOptions, command );
    }
    // Defaults are added only for settings the file has not set.
    Map<String, String> commonFileOptions = OptionsUtil.getCommonOptionsForFile( fileOptions );
    for( Map.Entry<String, String> option : commonFileOptions.entrySet() ) {
      if( !fileOptions.containsKey( option.getKey() ) ) {
        addCompilerOption( option.getKey(), option.getValue(), fileOptions, command );
      }
    }
    // _additionalOptions must not be null.
    command.addAll( _additionalOptions );
    command.add( file.getAbsolutePath() );
    return command.toArray( new String[command.size()] );
  }

  /**
   * The unchecked cast relies on list options converting to a List<String>.
   */
  @SuppressWarnings("unchecked")
  private static void addCompilerOption( String sName, String sValue, Map<String, String> fileOptions, List<String> command ) {
    // A setting without a value adds nothing.
    if( sValue == null ) {
      return;
    }
    // inherited list entries that stayed unresolved are dropped
    String sCleanValue = sValue.replace( "%(" + sName + ')', "" ); //$NON-NLS-1$
    // Example: PreprocessorDefinitions "A;%(PreprocessorDefinitions)" leaves "A;". Bool values are
    // trimmed and lower-cased; a null result adds nothing.
    VcOptionsUtil.BoolOption boolOption = _BOOL_OPTIONS.get( sName );
    if( boolOption != null ) {
      Object converted = boolOption.getConvertedOption( sCleanValue.trim().toLowerCase(), fileOptions );
      if( converted != null ) {
        command.add( (String)converted );
      }
      return;
    }
    // List values are passed untrimmed.
    VcOptionsUtil.ListOption listOption = _LIST_OPTIONS.get( sName );
    if( listOption != null ) {
      command.addAll( (List<String>)listOption.getConvertedOption( sCleanValue, fileOptions ) );
      return;
    }
    // An enum value that is not listed adds no option.
    Map<String, String> enumValues = _ENUM_OPTIONS.get( sName );
    if( enumValues != null ) {
      String sOption = enumValues.get( sCleanValue.trim().toLowerCase() );
      if( sOption != null ) {
        command.add( sOption );
      }
      return;
    }
    // AdditionalOptions text is split like a command line and empty pieces are dropped; any other
    // unlisted setting adds nothing.
    if( "AdditionalOptions".equals( sName ) ) { //$NON-NLS-1$
      for( String sOption : VcOptionsUtil.splitCommandLine( sCleanValue, false ) ) {
        if( !sOption.isEmpty() ) {
          command.add( sOption );
        }
      }
    }
  }
}
