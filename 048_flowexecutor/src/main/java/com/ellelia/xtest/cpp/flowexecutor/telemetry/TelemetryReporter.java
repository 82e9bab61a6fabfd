/*
 * Builds and sends one telemetry event per call to report, describing which compilers and which
 * kinds of input files a run used. The compiler comes from the -compiler option, then from the
 * cpptest.compiler.family preference, then from the compiler ids in custom project data. The input
 * kinds are the file extensions of the -input arguments; for .lst files, the extensions of the
 * files they list are used instead. The sets are TreeSets, so the reported values come out sorted
 * and without duplicates, and nothing is sent when no telemetry service is available.
 */
package com.ellelia.xtest.cpp.flowexecutor.telemetry;

import com.ellelia.xtest.common.api.telemetry.ITelemetryReporter;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.cpp.api.commandline.ICommandLineData;
import com.ellelia.xtest.cpp.flowexecutor.Logger;
import com.ellelia.xtest.cpp.flowexecutor.commandline.CommandLineContributor;
import com.ellelia.xtest.cpp.util.EncodingUtil;
import com.ellelia.xtest.cpp.util.FileUtil;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.cpp.util.build.CustomProjectData;
import com.ellelia.xtest.cpp.util.build.CustomProjectDataProvider;
import com.ellelia.xtest.cpp.util.commandline.UCommandLine;
import com.ellelia.xtest.cpp.util.config.ConfigurationUtil;
import com.ellelia.xtest.cpp.util.scope.InputOptionCommandLineContributor;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class TelemetryReporter
{
  public static void report(ITestConfigurationServiceContext context, ICommandLineData commandLineData)
  {
    ITelemetryReporter telemetryService = getTelemetryService(context);
    if (telemetryService == null) {
      return;
    }

    Set<String> compilers = new TreeSet<>();

    String sCompiler = UCommandLine.getSingleOptionArgument(commandLineData, "-compiler", CommandLineContributor.ID); //$NON-NLS-1$
    if (sCompiler == null) {
      sCompiler = context.getPreferences().getProperty("cpptest.compiler.family"); //$NON-NLS-1$
    }
    if (sCompiler == null) {
      try {
        CustomProjectDataProvider provider = CustomProjectDataProvider.getInstance();
        // Only when the provider is available and the run is IDE controlled; otherwise the
        // compiler set stays empty and the event is still sent.
        if (provider.isAvailable() && ConfigurationUtil.isIdeControlled(context)) {
          // In desktop mode the method returns without sending, so this event is not reported a
          // second time.
          if (ConfigurationUtil.isDesktopMode()) {
            Logger.getLogger().debug("TelemetryReporter - professional ide controlled mode detected - not duplicating event: " + ITelemetryConstants.CPPTEST_ANALYSIS_CONFIGURATION_RUN_DATA);
            return;
          }
          Logger.getLogger().debug("TelemetryReporter - " + ITelemetryConstants.CPPTEST_ANALYSIS_CONFIGURATION_RUN_DATA + " event, collecting compilers from CustomProjectDataProvider");
          collectCompilersFromCustomProjectDataProvider(compilers, provider);
        }
      } catch (Exception e) {
        // A failure here is logged and the event is still sent, with whatever compilers were
        // gathered.
        Logger.getLogger().warn("TelemetryReporter - " + ITelemetryConstants.CPPTEST_ANALYSIS_CONFIGURATION_RUN_DATA + " event, exception while checking if professional ide controlled mode detected", e);
      }
    } else {
      compilers.add(sCompiler);
    }

    Map<String, Object> properties = new HashMap<>();
    properties.put(ITelemetryConstants.CPPTEST_ANALYSIS_EXTRACTOR, collectInputIdentifiers(context, commandLineData));
    properties.put(ITelemetryConstants.CPPTEST_ANALYSIS_COMPILER, compilers);
    Logger.getLogger().debug("TelemetryReporter - creating " + ITelemetryConstants.CPPTEST_ANALYSIS_CONFIGURATION_RUN_DATA + " event: " + properties);
    telemetryService.reportEvent(ITelemetryConstants.CPPTEST_ANALYSIS_CONFIGURATION_RUN_DATA, properties, null);
  }

  /**
   * Adds the compiler_id value of each custom project data entry; null collections, null maps and
   * null ids are skipped.
   */
  private static void collectCompilersFromCustomProjectDataProvider(Set<String> compilers, CustomProjectDataProvider provider)
  {
    Collection<CustomProjectData> customProjectDataCollection = provider.getCustomProjectDataCollection();
    if (customProjectDataCollection != null) {
      for (CustomProjectData data : customProjectDataCollection) {
        Map<String, String> projectDataProperties = data.getProjectDataProperties();
        if (projectDataProperties != null) {
          String sCompilerId = projectDataProperties.get("compiler_id");
          if (sCompilerId != null) {
            compilers.add(sCompilerId);
          }
        }
      }
    }
  }

  /**
   * Returns the extensions of the first argument of each -input option. For example, -input a.cpp
   * and -input b.lst, where b.lst lists x.c and y.h, give {c, cpp, h}. Missing options yield an
   * empty set, and empty arguments or names without an extension add nothing.
   */
  private static Set<String> collectInputIdentifiers(ITestConfigurationServiceContext context, ICommandLineData commandLineData)
  {
    Set<String> result = new TreeSet<>();
    List<String[]> arguments = commandLineData.getOptionArguments("-input", InputOptionCommandLineContributor.ID);
    if (arguments == null) {
      return result;
    }

    arguments.forEach(argument -> {
      if (!UArrays.isEmpty(argument)) {
        String sExt = FileUtil.getExtension(argument[0]);
        if (!UString.isEmptyString(sExt)) {
          if ("lst".equals(sExt)) {
            handleLst(result, argument[0], sExt);
          } else {
            result.add(sExt);
          }
        }
      }
    });

    return result;
  }

  /**
   * Adds the extension of each trimmed, non-blank line of the list file, read in the platform's
   * native encoding. A path that is not an existing file adds nothing, not even lst.
   */
  private static void handleLst(Set<String> result, String sLstFile, String sExt)
  {
    File lstFile = new File(sLstFile);
    if (lstFile.isFile()) {
      BufferedReader reader = null;
      try {
        reader = new BufferedReader(new InputStreamReader(Files.newInputStream(lstFile.toPath()), EncodingUtil.getNativeEncoding()));
        String line = reader.readLine();
        while (line != null) {
          line = line.trim();
          if (line.length() > 0) {
            result.add(FileUtil.getExtension(line));
          }
          line = reader.readLine();
        }
      } catch (Exception e) {
        Logger.getLogger().warn("TelemetryReporter - exception while scanning .lst input file", e);
        // On a read failure, the extensions already added stay, and lst itself is added so the
        // input is still counted.
        result.add(sExt);
      } finally {
        if (reader != null) {
          // Errors on close are ignored because the extensions have already been collected.
          try {
            reader.close();
          } catch (IOException e) {
          }
        }
      }
    }

  }

  /**
   * Returns null when no factory is registered, otherwise whatever the factory returns for this
   * context; report treats null as a signal not to report.
   */
  private static ITelemetryReporter getTelemetryService(ITestConfigurationServiceContext context)
  {
    ITelemetryReporter.Factory factory = ServiceUtil.getService(ITelemetryReporter.Factory.class);
    if (factory == null)
      return null;
    return factory.getService(context);
  }

}
