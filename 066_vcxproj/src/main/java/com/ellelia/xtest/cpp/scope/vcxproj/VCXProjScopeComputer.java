/*
 * Turns each -input argument that names a .vcxproj project into testable inputs and aggregates
 * them into one Iterable. computeScope splits every argument into path, configuration and
 * platform, then calls getTestables. getTestables validates the configured compiler family and
 * optionally reads the matching filters file through parseProjectFilters. It then parses the
 * project with a VCXProjHandler that has the filter mapping attached, and collects that handler's
 * testables. Settings missing from the argument come from the context's preferences, and a single
 * CustomProjectDataProvider is shared by every project.
 */
package com.ellelia.xtest.cpp.scope.vcxproj;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.profiler.IPerformanceMeter;
import com.ellelia.xtest.cpp.api.commandline.ICommandLineData;
import com.ellelia.xtest.cpp.api.scope.IScopeComputer;
import com.ellelia.xtest.cpp.api.scope.ScopeComputationException;
import com.ellelia.xtest.cpp.util.IterableUtil;
import com.ellelia.xtest.cpp.util.ProfilerUtil;
import com.ellelia.xtest.cpp.util.build.CustomProjectDataProvider;
import com.ellelia.xtest.cpp.util.build.InvalidCompilerConfigException;
import com.ellelia.xtest.cpp.util.build.UCompiler;
import com.ellelia.xtest.cpp.util.build.VcOptionsUtil;
import com.ellelia.xtest.cpp.util.scope.InputOptionCommandLineContributor;
import com.ellelia.xtest.results.api.IResultsServiceContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class VCXProjScopeComputer implements IScopeComputer {

  /**
   * Appended to the full project path, so "app.vcxproj" is paired with "app.vcxproj.filters".
   */
  private static final String _FILTERS_EXT=".filters";
  /**
   * Filters are read only when this preference equals "true", ignoring case.
   */
  private static final String _USE_VS_FILTERS_FILE_ENABLED_PROPERTY = "cpptest.input.msvc.filters.enabled";

  @Override
  public Iterable<ITestableInput> computeScope(ICommandLineData commandLineData, IResultsServiceContext context) throws ScopeComputationException {

    IPerformanceMeter meter = ProfilerUtil.getProfiler("C++test Scope Profiler").getMeter(VCXProjScopeComputer.class, "VCXProjScopeComputer.computeScope");
    meter.start();

    // Combines each project's results into the single Iterable that is returned.
    IterableUtil.IterableAggregator<ITestableInput> testableInputs = new IterableUtil.IterableAggregator<ITestableInput>();

    CustomProjectDataProvider customDataProvider = null;
    try {
      customDataProvider = CustomProjectDataProvider.getInstance();
    }
    catch (FileNotFoundException e) {
      // A missing custom data file stops the whole computation before any argument is examined.
      throw new ScopeComputationException(e.getMessage(),e);
    }    
    
    // collect .vcxproj files passed with the -input option
    List<String[]> arguments = commandLineData.getOptionArguments("-input", InputOptionCommandLineContributor.ID);
    
    if (arguments != null) {
      for (String[] asInputArguments : arguments) {
        // Empty arrays, null names and arguments that splitProjectFileName rejects are skipped
        // without being marked as handled.
        if (asInputArguments.length < 1 ) {
          continue;
        }
        
        String sInputFile = asInputArguments[0];
        if(sInputFile == null) {
          continue;
        }
        
        // Element 0 is the project path, 1 the configuration and 2 the platform. A null
        // configuration or platform falls back to preferences in getTestables.
        String[] asInputData = VcOptionsUtil.splitProjectFileName(sInputFile, ".vcxproj");
        if(asInputData == null) {
          continue;
        }
        // The argument is marked handled before the existence check, and a missing project then
        // aborts the whole computation rather than being skipped.
        commandLineData.addHandledInputArgument(sInputFile);
        File vcxProjFile = new File(asInputData[0]);

        if (!vcxProjFile.isFile()) {
          throw new ScopeComputationException(Messages.getFormatted(Messages.VCXProjHandler_NON_EXISTING_VCXPROJ_FILE, new Object[]{vcxProjFile.getAbsolutePath()}));
        }
        testableInputs.addIterable(getTestables(vcxProjFile ,context,asInputData[1],asInputData[2],customDataProvider) );   
      }
    }
    meter.stop();
    
    return testableInputs;
  }
  
  
  private static Iterable<ITestableInput> getTestables(File vcprojFile, IResultsServiceContext context, String sConfig, String sPlatform, CustomProjectDataProvider customDataProvider ) throws ScopeComputationException {
    IConsole console = ConsoleServiceUtil.getConsoleSafe(context);

    Properties config = context.getPreferences();
    
    String sCompilerIDPattern = config.getProperty("cpptest.compiler.family");
    
    // Validation happens only when the compiler family preference is set. An invalid pattern
    // becomes a ScopeComputationException.
    if (sCompilerIDPattern != null) {
      try {
        UCompiler.validateCompilerConfig(sCompilerIDPattern);
      }
      catch (InvalidCompilerConfigException exc) {
        throw new ScopeComputationException(exc.getMessage(),exc);
      } 
    }
    
    Iterable<ITestableInput> buildData = null;
    
    console.writeln(Messages.getFormatted(Messages.VCXProjScopeComputer_COLLECTING_BUILD_DATA_FROM, new Object[]{vcprojFile}));
    
    // This is null when filters are disabled, when the file is missing or when its parsing failed,
    // and it is passed to the handler in every case.
    VCXProjFiltersHandler filtersHandler = parseProjectFilters(vcprojFile,context);
    
    try {
      // An explicit configuration or platform from the -input argument takes precedence over the
      // preference values.
      VCXProjHandler handler = new VCXProjHandler(vcprojFile, 
          VcOptionsUtil.getVsCompilerExecutable(config), 
          sConfig != null ? sConfig : VcOptionsUtil.getVsConfigurationName(config), 
          sPlatform != null ? sPlatform : VcOptionsUtil.getVsPlatformName(config), 
          VcOptionsUtil.getVsAdditionalCompilerOptions(config),
          config.getProperty("cpptest.input.msvc.solution"), 
          config.getProperty("cpptest.input.msvc.solution.file"),
          sCompilerIDPattern,
          customDataProvider
          );
      
      // Set before parsing so the mapping is available while the project is read.
      handler.setFilterMapping(filtersHandler);
      
      SAXParser parser = newSafeParser();  
      parser.parse(vcprojFile, handler);
      // Read only after parse returns, once the handler has seen the whole document.
      buildData = handler.getTestables(context);
    }
    catch (InvalidCompilerConfigException icce) {
      throw new ScopeComputationException(icce.getMessage(),icce);
    }
    catch (SAXException exc) {
      throw new ScopeComputationException(exc.getMessage(),exc);
    }
    catch (Exception e) {
      Logger.getLogger().error(e);
    }

    return buildData;
  }
  
  private static VCXProjFiltersHandler parseProjectFilters(File vcprojFile,IResultsServiceContext context) {
    // Every path other than a successful parse returns null, so the caller treats a disabled,
    // missing or broken filters file the same way.
    if(!"true".equalsIgnoreCase(context.getPreferences().getProperty(_USE_VS_FILTERS_FILE_ENABLED_PROPERTY))) {
      return null;
    }
    try {
      File filtersFile = new File(vcprojFile.getPath()+_FILTERS_EXT);
      if(filtersFile.exists()) {
        Logger.getLogger().debug("Parsing filters file: "+filtersFile.getPath());
        // The canonical parent directory of the filters file becomes the base for its relative
        // Include paths.
        VCXProjFiltersHandler projectFilterHandler = new VCXProjFiltersHandler(filtersFile.getAbsoluteFile().getParentFile().getCanonicalFile());
        SAXParser parser = newSafeParser();
        parser.parse(filtersFile, projectFilterHandler);
        return projectFilterHandler;
      } else {
        Logger.getLogger().debug("Filters file not found: "+filtersFile.getPath());
      }
    }
    catch (SAXException exc) {
      Logger.getLogger().error(exc);
    }
    catch (Exception e) {
      Logger.getLogger().error(e);
    }
    return null;
  }

  // project files need no external entities or DTDs
  private static SAXParser newSafeParser() throws ParserConfigurationException, SAXException {
    // A new factory is created on each call, and the features are set before newSAXParser so the
    // returned parser uses them. If a feature is unsupported, setFeature throws, and both callers
    // catch that as a general exception.
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return factory.newSAXParser();
  }
}
