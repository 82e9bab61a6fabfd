package com.ellelia.xtest.cpp.flowexecutor;

import com.ellelia.xtest.analyzers.api.IAnalyzerInfo;
import com.ellelia.xtest.analyzers.api.IAnalyzerService;
import com.ellelia.xtest.common.api.IConsoleServiceContext;
import com.ellelia.xtest.common.api.IMachineIdInfo;
import com.ellelia.xtest.common.api.ISystemService;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.profiler.IPerformanceMeter;
import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.common.api.techsupport.ITechSupportService;
import com.ellelia.xtest.configuration.api.IPreferencesService;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescriptionProvider;
import com.ellelia.xtest.configuration.api.rules.IRulesService;
import com.ellelia.xtest.coverage.api.ICoverageService;
import com.ellelia.xtest.cpp.api.commandline.ICommandLineData;
import com.ellelia.xtest.cpp.api.config.ITestConfigValidator;
import com.ellelia.xtest.cpp.api.flow.IFlowExecutor;
import com.ellelia.xtest.cpp.api.scope.IScopeAdjuster;
import com.ellelia.xtest.cpp.api.scope.IScopeComputer;
import com.ellelia.xtest.cpp.api.scope.ScopeComputationException;
import com.ellelia.xtest.cpp.flowexecutor.commandline.CommandLineContributor;
import com.ellelia.xtest.cpp.flowexecutor.commandline.CommandLineHelper;
import com.ellelia.xtest.cpp.flowexecutor.license.CpptestLicenseDefinitionProvider;
import com.ellelia.xtest.cpp.flowexecutor.license.LicenseScopeFilter;
import com.ellelia.xtest.cpp.flowexecutor.properties.PrefixUpdatePreferencesService;
import com.ellelia.xtest.cpp.flowexecutor.telemetry.TelemetryReporter;
import com.ellelia.xtest.cpp.util.BreakExecutionException;
import com.ellelia.xtest.cpp.util.FileEncodingUtil;
import com.ellelia.xtest.cpp.util.IExitCodeServiceContext;
import com.ellelia.xtest.cpp.util.IOUtil;
import com.ellelia.xtest.cpp.util.IterableUtil;
import com.ellelia.xtest.cpp.util.Logger;
import com.ellelia.xtest.cpp.util.ObjectPool;
import com.ellelia.xtest.cpp.util.ProfilerUtil;
import com.ellelia.jtest.util.ServiceHelper;
import com.ellelia.xtest.cpp.util.build.InvalidCompilerConfigException;
import com.ellelia.xtest.cpp.util.commandline.UCommandLine;
import com.ellelia.xtest.cpp.util.config.ConfigurationUtil;
import com.ellelia.xtest.cpp.util.config.OriginTrackingProperties;
import com.ellelia.xtest.cpp.util.config.UCpptestProperties;
import com.ellelia.xtest.cpp.util.console.Console;
import com.ellelia.xtest.cpp.util.license.ULicense;
import com.ellelia.xtest.cpp.util.license.URuleLicense;
import com.ellelia.xtest.cpp.util.natives.NativeCodeException;
import com.ellelia.xtest.cpp.util.process.UExitCodes;
import com.ellelia.xtest.cpp.util.rules.URules;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.cpp.util.tool.ICppTestToolConstants;
import com.ellelia.xtest.cpp.util.variable.PropertiesVariableResolver;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsReader;
import com.ellelia.xtest.preference.api.localsettings.LocalSettingsReaderException;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultPostProcessorService;
import com.ellelia.xtest.results.api.IResultReporterService;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.ISetupResult;
import com.ellelia.xtest.scope.api.IScopeFilter;
import com.ellelia.xtest.services.api.INamedControllerInfo;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseService;
import com.ellelia.xtest.services.api.license.LicenseFeature;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

/**
 * Default implementation of flow executor for cpptestcli
 */
@SuppressWarnings("restriction")
public class DefaultFlowExecutor implements IFlowExecutor {

   // profiler ID
   private static final String FLOW_EXECUTOR_PROFILER_ID = "DefaultFlowExecutor"; //$NON-NLS-1$

   /**
    * Test configuration property; only when its value is exactly "true" does getTestables log an
    * empty raw scope instead of failing with 137.
    */
   private static final String _TEST_CONFIGURATION_IGNORE_EMPTY_SCOPE_KEY = "com.ellelia.xtest.cpp.flowexecutor.ignore.empty.scope";

   /**
    * Preference key whose value is a semicolon-separated list of extra properties files;
    * loadPreferences reads them after the installed file, outside desktop mode only.
    */
   private static final String _LOCALSETTINGS_FILES_KEY = "cpptest.config.properties.file"; //$NON-NLS-1$
   /**
    * Relative fallback for the storage directory; WorkingDirectoryLocker resolves it with
    * getAbsoluteFile, so it lands under the process working directory.
    */
   private static final String _DEFAULT_LOCAL_STORAGE_DIR = ".cpptest"; //$NON-NLS-1$
   /**
    * System property for the storage directory: loadPreferences seeds "local.storage.dir" from it,
    * and the locker compares against it to decide whether a lock file is needed.
    */
   private static final String _LOCAL_STORAGE_DIR_SYS_PROPERTY_KEY = "parasoft.local.storage.dir"; //$NON-NLS-1$
   /**
    * Origin label given to OriginTrackingProperties.setProperty, so a settings listing can show
    * where each value came from.
    */
   private static final String _PROPERTY_ORIGIN_COMMAND_LINE = "Properties from command-line switches";
   private static final String _PROPERTY_ORIGIN_RUNTIME = "Runtime (built-in) properties";
   /**
    * Suffix that marks an -include or -exclude argument as a list file, which must exist on disk.
    */
   private static final String _LST_EXTENSION = ".lst"; //$NON-NLS-1$

   /**
    * Read with Boolean.getBoolean, so only the system property value "true" (any case) counts; it
    * turns throwBreakException and the unused-input check into report-only steps that let the flow
    * continue.
    */
   private static final String _IGNORE_NON_EXISTING_FILE_PARAMETER = "com.ellelia.xtest.cpp.flowexecutor.ignore.non.existing.file.parameter";

   /**
    * System property; when it is set and not blank, dumpRules writes the rule files there and then
    * ends the run.
    */
   private static final String _DUMP_RULES_OUTPUT_DIR_PROPERTY_KEY = "com.ellelia.xtest.cpp.dump.rules.dir";

   /**
    * Executes the defined Flow.
    *
    * @param asArgs - an array of String containing all command line arguments (starting with input for DefaultFlowExecutor)
    * @return exit code
    */
   public int executeFlow(String[] asArgs) {
      // Stays 0 unless it is replaced by the context's exit code on normal completion or by the
      // code of a caught exception.
      int iFlowExitCode = 0;
      long startTime = System.currentTimeMillis();
      Logger.getLogger().debug("Starting DefaultFlowExecutor...");

      // Created before the try block so the finally block can always call unlockDirectory, which
      // does nothing when no lock was ever taken.
      WorkingDirectoryLocker locker = new WorkingDirectoryLocker();

      try {
         // A null result ends the run with exit code 130 before any preferences or services are
         // touched.
         ICommandLineData commandLineData = CommandLineHelper.collectArguments(asArgs, Console.getInstance());
         if (commandLineData == null) {
            throw new BreakExecutionException("Error in command line options", null, 130);
         }

         // Sets the console threshold before anything else is printed, so -showdetails and -quiet
         // apply from the first message on.
         initialize(commandLineData);

         // With an explicit verbosity option the heading prints now; otherwise loadPreferences
         // prints it later, once it knows the verbosity from the properties files.
         if (commandLineData.hasOption("-showdetails", CommandLineContributor.ID)
               || commandLineData.hasOption("-quiet", CommandLineContributor.ID)) {
            Console.getInstance().writeln(Messages.DefaultFlowExecutor_LOADING_PREFERENCES);
         }
         Properties prefs = loadPreferences(commandLineData, asArgs);

         // Locking has to wait for the preferences, because the storage directory may come from
         // "local.storage.dir" in the loaded files.
         locker.lockDirectory(prefs);

         ResultsServiceContext context = new ResultsServiceContext(prefs);

         // Makes the context reachable through ConfigurationUtil for code that cannot be handed
         // the context directly.
         ConfigurationUtil.setResultsServiceContext(context);

         // If -checklicense is present, this call always throws, so nothing after it runs for that
         // option.
         CheckLicenseOptionUtil.handleCheckLicenseOption(commandLineData, context);

         // -machineid and -encodepass are handled the same way: if either is present the run ends
         // here with code 0.
         handleMachineId(commandLineData, context);

         handleEncodePassword(commandLineData, context);

         initializeTechSupport(context);

         FileEncodingUtil.initializeFileEncoding(context.getPreferences());

         // Ends the run with code 0 (or 139 on failure) whenever the dump directory property is
         // set, so the license and analysis stages are skipped.
         dumpRules(context); // DEV Mode

         Console.getInstance().writeln(Messages.DefaultFlowExecutor_CHECKING_LICENSE);
         // The EULA is checked first (exit 133 if it is refused) and the license second (exit 134
         // if it fails).
         checkEulaAcceptance(context);
         checkLicense(context);

         Console.getInstance().writeln(Messages.DefaultFlowExecutor_CHECKING_COMPILER);
         CompilerConfigHelper.handleCompilerConfig(commandLineData, context);

         Console.getInstance().writeln(Messages.DefaultFlowExecutor_CHECKING_TEST_CONFIGURATION);
         ITestConfiguration testConfig = TestConfigHelper.handleTestConfiguration(commandLineData, context);
         // Has to be stored before earlyCheckTestConfiguration and getTestables run, because
         // getTestables reads the configuration's properties when the scope turns out empty.
         context.setTestConfiguration(testConfig);

         // Validate test configuration early to prevent running scope computation with invalid config
         earlyCheckTestConfiguration(context);

         // Compute scope only if test configuration is valid
         Console.getInstance().writeln(Messages.DefaultFlowExecutor_COMPUTING_INPUT_SCOPE);
         // The scope is computed only after the validators have passed, so an invalid
         // configuration never triggers scope computation.
         Iterable<ITestableInput> testables = getTestables(commandLineData, context);

         Console.getInstance().writeln(Messages.DefaultFlowExecutor_RUNNING_ANALYSIS);
         runAnalysisAndReportResults(testables, context);

         // Cleanup, tech-support finalization and telemetry run only when the flow finishes
         // without throwing.
         cleanup(context);

         finalizeTechSupport(context);
         // On normal completion the return value is the context's exit code, 0 unless some service
         // called setExitCode.
         iFlowExitCode = context.getExitCode();

         TelemetryReporter.report(context, commandLineData);

      } catch (BreakExecutionException bee) {
         // A break flagged as an error is logged as an error; any other break, such as a finished
         // informational request, is logged at debug level only.
         if (bee.isError()) {
            Logger.getLogger().error(bee.getMessage());
         } else {
            Logger.getLogger().debug(bee.getMessage());
         }
         iFlowExitCode = bee.getExitCode();
      } catch (Throwable thr) {
         Logger.getLogger().error(thr);
         // Any throwable other than a break, including runtime failures in the helpers, ends the
         // run with exit code 135.
         iFlowExitCode = 135;
      } finally {
         // The lock and its file handle are released on every path, even if lockDirectory failed
         // partway.
         locker.unlockDirectory();
      }

      //DEV Mode
      Logger.getLogger().debug("DefaultFlowExecutor finished [" + (System.currentTimeMillis() - startTime) + " ms]");
      Logger.getLogger().debug("Exiting DefaultFlowExecutor (code " + iFlowExitCode + ")...");
      return iFlowExitCode;
   }

   /**
    * Dumps rules provided by registered rule description providers to specified output directory.
    *
    * @param context for services
    */
   private static void dumpRules(ResultsServiceContext context) {
      // Reads a JVM system property rather than a preference, so the dump is driven from the
      // launcher, not from the properties files.
      String sOutputDir = System.getProperty(_DUMP_RULES_OUTPUT_DIR_PROPERTY_KEY);
      // With no value, or only whitespace, the method returns and the normal flow goes on.
      if (UString.isEmptyStringTrimmed(sOutputDir)) {
         return;
      }

      File outputDir = new File(sOutputDir);
      // An existing directory is used as it is; otherwise it is created with its parents, and
      // failure ends the run with 139.
      if (!outputDir.isDirectory() && !outputDir.mkdirs()) {
         throw new BreakExecutionException(
               "Rules dump: Failed to create output directory: " + sOutputDir, null, 139);
      }

      IRulesService.Factory rulesServicesFactory =
            ServiceUtil.getService(IRulesService.Factory.class);
      IRulesService rulesService = null;
      // Every failure path in this method ends with exit code 139: no factory, no service, or an
      // I/O error while dumping.
      if (rulesServicesFactory != null) {
         rulesService = rulesServicesFactory.getService(context);
         if (rulesService == null) {
            throw new BreakExecutionException("Rules dump: Failed to create IRulesService", null,
                  139);
         }
         // The rules XML is rebuilt from the context before the providers and rules are read, so
         // the dump reflects the current preferences.
         URules.rebuildRulesXml(context);
         for (IRuleDescriptionProvider provider : rulesService.getProviders()) {
            Logger.getLogger()
                  .debug("Rules dump: Processing provider " + provider.getProviderId());
            // For each provider, the full rule list is filtered by provider id, so the work grows
            // with providers times rules.
            List<IRuleDescription> rules = rulesService.getRules().stream()
                  .filter(r -> r.getProviderId().equals(provider.getProviderId()))
                  .collect(Collectors.toList());
            if (rules.size() > 0) {
               try {
                  // For a provider with id "abc" this writes abc.xml and abc.properties; an
                  // existing file of that name in the directory is reused as the target.
                  rulesService
                        .dump(rules, new File(outputDir, provider.getProviderId() + ".xml"),
                              new File(outputDir, provider.getProviderId() + ".properties"));
               } catch (IOException e) {
                  throw new BreakExecutionException("Rules dump: Failed to dump rules", e, 139);
               }
            } else {
               // A provider with no matching rules gets no files, only a debug log entry.
               Logger.getLogger().debug("Rules dump: No rules found for provider " + provider.getProviderId());
            }
         }
      } else {
         throw new BreakExecutionException(
               "Rules dump: IRulesService.Factory not found", null, 139);
      }

      //print message to console and exit
      Console.getInstance().writeln("Rules dump complete. Output directory: " + sOutputDir, MessageSeverity.HIGH);
      // Even a successful dump ends the flow here with exit code 0, so analysis never runs in this
      // mode.
      throw new BreakExecutionException("Rules dump complete.", null, 0);
   }

   /**
    * Set global variables
    *
    * @param commandLineData command line data
    *
    * @throws BreakExecutionException if definitions set in command line option are invalid
    */
   private static void initialize(ICommandLineData commandLineData) throws BreakExecutionException {
      // -showdetails is checked first, so it wins when both options are given; LOW lets more
      // messages through and HIGH fewer.
      MessageSeverity threshold = MessageSeverity.NORMAL;
      if (commandLineData.hasOption("-showdetails", CommandLineContributor.ID)) {
         threshold = MessageSeverity.LOW;
      } else if (commandLineData.hasOption("-quiet", CommandLineContributor.ID)) {
         threshold = MessageSeverity.HIGH;
      }
      // A process-wide static, so every console write from here on is filtered by it.
      Console.SEVERITY_LEVEL_THRESHOLD = threshold;
   }

   /**
    * Handle machine id command line option.
    *
    * @throws BreakExecutionException if definitions set in command line option are invalid or if it requested to print information only
    */
   private static void handleMachineId(ICommandLineData commandLineData, IParasoftServiceContext context)
         throws BreakExecutionException {

      boolean printMachineId = commandLineData.hasOption("-machineid",
            CommandLineContributor.ID);
      if (printMachineId) {
         ISystemService systemService = ServiceUtil.getService(ISystemService.class, context);

         if (systemService != null) {
            Logger.getLogger().debug(
                  "Service access - ISystemService: " + systemService.getClass().getName()); //$NON-NLS-1$

            // The machine id and the environment string are printed at HIGH severity, so even
            // -quiet shows them.
            IMachineIdInfo idInfo = systemService.getMachineIdInfo();
            Console.getInstance().writeln(Messages.getFormatted(Messages.DefaultFlowExecutor_MACHINE_ID,
                  new Object[] { idInfo.getMachineId(), idInfo.getEnv() }), MessageSeverity.HIGH);
         } else {
            Console.getInstance().writeln(Messages.DefaultFlowExecutor_CANNOT_PRINT_MACHINE_ID, MessageSeverity.HIGH);
         }

         // The run stops with code 0 whether or not a system service was found to print the id.
         throw new BreakExecutionException("Requested printing machine Id", null, 0);
      }
   }

   /**
    * Run test configuration validator to verify that the test configuration has footprint in the product.
    *
    * @param context - results service context
    *
    * @throws BreakExecutionException, when invalid Test configuration has been found
    */
   private static void earlyCheckTestConfiguration(IResultsServiceContext context) {
      List<ITestConfigValidator> validators = ServiceUtil.getServices(ITestConfigValidator.class);
      if (!validators.isEmpty()) {
         // Validators run in service order; the first one that throws stops the loop, and later
         // validators are not called.
         for (ITestConfigValidator validator : validators) {
            try {
               validator.validateTestConfiguration(context);
            } catch (BreakExecutionException e) {
               // Reporters are opened only to publish the setup results gathered so far, so the
               // validation failure appears in the reports before the run stops.
               Collection<IResultReporterService> reporters = initializeReporters(context);
               if (context instanceof ResultsServiceContext) {
                  reportResults(((ResultsServiceContext) context).getSetupResults(), reporters);
                  finalizeReporters(reporters);
               }
               // The original exception is rethrown so that its exit code and message reach
               // executeFlow unchanged.
               throw e;
            }
         }
      } else {
         Logger.getLogger().debug("No ITestConfigValidator implementations found.");
      }
   }

   /**
    * Handle encrypt password command line option.
    *
    * @param context service context
    *
    * @throws BreakExecutionException if an invalid arguments are detected or if it requested printing encrypted password only
    */
   private static void handleEncodePassword(ICommandLineData commandLineData, IParasoftServiceContext context)
         throws BreakExecutionException {
      boolean encodePassword = commandLineData.hasOption("-encodepass",
            CommandLineContributor.ID);
      // Without -encodepass the flow continues; with it, the method always ends by throwing a
      // break with code 0.
      if (!encodePassword) {
         return;
      }

      ISystemService systemService = ServiceUtil.getService(ISystemService.class, context);

      // With no system service nothing can be encrypted, so only a notice is printed before the
      // run ends.
      if (systemService == null) {
         Console.getInstance().writeln(Messages.DefaultFlowExecutor_CANNOT_ENCRYPT_PASSWORD_NO_ENCODER, //
               MessageSeverity.HIGH);

         throw new BreakExecutionException("Requested encoding password", null, 0);
      }

      Logger.getLogger().debug(
            "Service access - ISystemService: " + systemService.getClass().getName()); //$NON-NLS-1$

      // Each occurrence of the option gives one String array; for example "-encodepass a
      // -encodepass b" yields two arrays of one element each.
      List<String[]> rawPasswords = commandLineData.getOptionArguments("-encodepass",
            CommandLineContributor.ID);
      if (rawPasswords != null) {
         for (Iterator<String[]> iter = rawPasswords.iterator(); iter.hasNext();) {
            String asPasswords[] = iter.next();

            // An occurrence whose argument count is not exactly one is logged and skipped, and the
            // other occurrences are still processed.
            if (asPasswords.length != 1) {
               Logger.getLogger().error("Invalid parameters of -encodePass detected - skipping");
               continue;
            }

            IConsole console = Console.getInstance();
            try {
               String sEncoded = systemService.encryptPassword(asPasswords[0]);
               if (sEncoded != null) {
                  // With more than one password the output pairs each plaintext with its encoding,
                  // so the user can tell which value is which.
                  if (rawPasswords.size() > 1) {
                     // A Console instance also receives a second message built from
                     // anonymizeSensitiveValue of the plaintext; any other console gets only the
                     // plaintext message.
                     if (console instanceof Console) {
                        ((Console) console)
                              .writeln(Messages.getFormatted(Messages.DefaultFlowExecutor_ENCRYPTED_PASSWORDS,
                                    new Object[] { asPasswords[0], sEncoded }), MessageSeverity.HIGH,
                                    Messages.getFormatted(Messages.DefaultFlowExecutor_ENCRYPTED_PASSWORDS,
                                          new Object[] { systemService.anonymizeSensitiveValue(asPasswords[0]),
                                                sEncoded }));
                     } else {
                        console.writeln(Messages.getFormatted(Messages.DefaultFlowExecutor_ENCRYPTED_PASSWORDS,
                              new Object[] { asPasswords[0], sEncoded }), MessageSeverity.HIGH);
                     }
                  } else {
                     // With a single password only the encoded value is printed and the plaintext
                     // is not echoed.
                     Console.getInstance().writeln(Messages.getFormatted(Messages.DefaultFlowExecutor_ENCRYPTED_PASSWORD,
                           new Object[] { sEncoded }), MessageSeverity.HIGH);
                  }
               } else {
                  // A null result from encryptPassword is reported per password, and the loop
                  // moves on to the next one.
                  if (console instanceof Console) {
                     ((Console) console)
                           .writeln(Messages.getFormatted(Messages.DefaultFlowExecutor_CANNOT_ENCRYPT_PASSWORD,
                                 new Object[] { asPasswords[0] }), MessageSeverity.HIGH,
                                 Messages.getFormatted(Messages.DefaultFlowExecutor_CANNOT_ENCRYPT_PASSWORD,
                                       new Object[] { systemService.anonymizeSensitiveValue(asPasswords[0]) }));
                  } else {
                     console.writeln(Messages.getFormatted(Messages.DefaultFlowExecutor_CANNOT_ENCRYPT_PASSWORD,
                           new Object[] { asPasswords[0] }), MessageSeverity.HIGH);
                  }
               }
            } catch (UnsupportedEncodingException e) {
               if (console instanceof Console) {
                  ((Console) console)
                        .writeln(Messages
                              .getFormatted(Messages.DefaultFlowExecutor_CANNOT_ENCRYPT_PASSWORD_ENCODING,
                                    new Object[] { asPasswords[0] }), MessageSeverity.HIGH,
                                    Messages.getFormatted(
                                          Messages.DefaultFlowExecutor_CANNOT_ENCRYPT_PASSWORD_ENCODING,
                                          new Object[] { systemService.anonymizeSensitiveValue(asPasswords[0]) }));
               } else {
                  console.writeln(Messages
                        .getFormatted(Messages.DefaultFlowExecutor_CANNOT_ENCRYPT_PASSWORD_ENCODING,
                              new Object[] { asPasswords[0] }), MessageSeverity.HIGH);
               }
               // An encoding failure is logged and printed, but the remaining passwords are still
               // processed.
               Logger.getLogger().error(e);
            }
         }
      } else {
         Logger.getLogger().debug("Cannot get arguments of -encodepass");
      }

      // Reached after all occurrences are handled, or when the arguments could not be read; both
      // end the run with code 0.
      throw new BreakExecutionException("Requested encoding password", null, 0);
   }

   /**
    * Checks if eula is accepted.
    *
    * @param context service context
    *
    * @throws BreakExecutionException if eula is not accepted
    */
   private static void checkEulaAcceptance(IParasoftServiceContext context) throws BreakExecutionException {
      ISystemService systemService = ServiceUtil.getService(ISystemService.class, context);

      if (systemService != null) {
         Logger.getLogger().debug(
               "Service access - ISystemService: " + systemService.getClass().getName()); //$NON-NLS-1$

         // Acceptance is checked against the product root location, and the console is passed
         // along for any interaction the service needs.
         if (!systemService.isEulaAccepted(new File(UCpptestProperties.getRootLocation()),
               Console.getInstance())) {
            Logger.getLogger().debug("Eula NOT accepted");
            throw new BreakExecutionException("Eula not accepted", null, 133);
         }

         Logger.getLogger().debug("Eula accepted");
      } else {
         // Without a system service the EULA goes unchecked and the flow continues.
         Logger.getLogger().debug("Cannot check eula acceptance - no ISystemService available");
      }
   }

   /**
    * Check the license of cpptest
    *
    * @param context service context
    *
    * @throws BreakExecutionException if no license is set or cpptest/command line execution is not enabled
    */
   private static void checkLicense(IParasoftServiceContext context) throws BreakExecutionException {
      String sBreakReason = null;
      String sHints = null;

      ILicenseService licenseService = ULicense.getLicenseService(context);
      // Checked in order: a missing license service, then the main feature, then command-line
      // execution; the first failure found decides the message.
      if (licenseService == null) {
         sBreakReason = Messages.DefaultFlowExecutor_NO_LICENSE_MANAGER;
      } else if (!licenseService.isEnabled("Main", "c++test")) {
         sBreakReason = Messages.DefaultFlowExecutor_LICENSE_NOT_SET;
         // Hints are shown only when the main feature is not enabled, not for the other two
         // failures.
         sHints = Messages.DefaultFlowExecutor_HINTS;
      } else if (!licenseService.isEnabled("Command-Line-Execution", "c++test")) {
         sBreakReason = Messages.DefaultFlowExecutor_CLI_ANALYSIS_IS_NOT_LICENSED;
      }

      if (sBreakReason != null) {
         Console.getInstance().separator(MessageSeverity.HIGH);
         Console.getInstance().writeln(Messages.getFormatted(Messages.ERROR, new Object[] { sBreakReason }),
               MessageSeverity.HIGH);
         Console.getInstance().writeln("", MessageSeverity.HIGH);
         if (sHints != null) {
            Console.getInstance().writeln(sHints, MessageSeverity.HIGH);
         }

         // All three license failures end the run with exit code 134, after the reason has been
         // printed at HIGH severity.
         throw new BreakExecutionException(sBreakReason, null, 134);
      }
   }

   /**
    * Handles -checklicense: it parses feature display names, maps them to LicenseFeature values
    * and checks each one. Every path ends in a BreakExecutionException: 130 for an empty name or
    * list, 134 for unknown names, a missing license service or unlicensed features, and 0 when all
    * the features are licensed.
    */
   private static class CheckLicenseOptionUtil {

      private static void handleCheckLicenseOption(
            ICommandLineData commandLineData, ResultsServiceContext context) throws BreakExecutionException {
         // Returns silently when the option is absent; if it is present, one of the helpers below
         // always throws.
         if (!commandLineData.hasOption("-checklicense", CommandLineContributor.ID)) {
            return;
         }
         Logger.getLogger().debug("Handling '-check-license' option...");
         Set<String> featuresDisplayName = parseCheckLicenseOption(commandLineData
               .getOptionArguments("-checklicense",
                     CommandLineContributor.ID));
         Set<LicenseFeature> features = licenseDisplayNameToFeature(featuresDisplayName);
         checkLicenseAndThrow(ULicense.getLicenseService(context), features);
      }

      private static Set<String> parseCheckLicenseOption(List<String[]> checkLicenseArguments)
            throws BreakExecutionException {
         // The assertion is checked only with -ea; a null list would otherwise fail with a
         // NullPointerException in the loop below.
         assert checkLicenseArguments != null;

         Set<String> features = new HashSet<>();
         for (String[] asArgument : checkLicenseArguments) {
            // parsing: "feature1,feature2" to {"feature1","feature2"}
            for (String sLicenseFeatureList : asArgument) {
               // Values are split on commas and trimmed, and duplicates collapse in the set: the
               // arguments "A, B" and "B" give {"A", "B"}.
               for (String sLicenseFeature : sLicenseFeatureList.split(",")) {
                  String trimmedFeatureName = sLicenseFeature.trim();
                  // String.split drops trailing empty pieces, so "A," passes, while "A,,B", " ,A"
                  // or an empty argument each reach this branch and end the run with 130.
                  if (trimmedFeatureName.isEmpty()) {
                     Console.getInstance().separator(MessageSeverity.HIGH);
                     Console.getInstance().writeln(Messages.getFormatted(
                           Messages.DefaultFlowExecutor_EMPTY_FEATURE_NAME,
                           new Object[] { sLicenseFeatureList }), MessageSeverity.HIGH);
                     throw new BreakExecutionException("Empty license feature name in -check-license option",
                           null, 130, true);
                  }
                  features.add(trimmedFeatureName);
               }
            }
         }

         // Reached when no piece was produced at all, for example the argument "," which splits
         // into an empty array.
         if (features.isEmpty()) {
            Console.getInstance().separator(MessageSeverity.HIGH);
            Console.getInstance().writeln(Messages.DefaultFlowExecutor_EMPTY_CHECK_LICENSE,
                  MessageSeverity.HIGH);
            throw new BreakExecutionException("Empty license feature list for -check-license option",
                  null, 130, true);
         }
         return features;
      }

      private static Set<LicenseFeature> licenseDisplayNameToFeature(Set<String> featuresDisplayName)
            throws BreakExecutionException {
         Set<LicenseFeature> features = new HashSet<>();
         Set<String> unknownFeatureNames = new HashSet<>();
         for (String featureDisplayName : featuresDisplayName) {
            // Names are matched by display name; every name that does not match is gathered, so
            // all the unknown ones are reported together.
            LicenseFeature feature = CpptestLicenseDefinitionProvider.getFeatureByDisplayName(featureDisplayName);
            if (feature == null) {
               unknownFeatureNames.add(featureDisplayName);
            } else {
               features.add(feature);
            }
         }

         // The unknown names come from a HashSet, so their order in the message is not defined.
         if (!unknownFeatureNames.isEmpty()) {
            Console.getInstance().separator(MessageSeverity.HIGH);
            Console.getInstance().writeln(Messages.getFormatted(
                  Messages.DefaultFlowExecutor_LICENSE_FEATURE_UNKNOWN,
                  new Object[] { String.join(", ", unknownFeatureNames) }), MessageSeverity.HIGH);
            throw new BreakExecutionException("Unknown license feature names for -check-license option",
                  null, 134, true);
         }
         return features;
      }

      private static void checkLicenseAndThrow(ILicenseService licenseService, Set<LicenseFeature> features)
            throws BreakExecutionException {
         // A missing license service is treated like an unlicensed feature and ends the run with
         // exit code 134.
         if (licenseService == null) {
            Console.getInstance().separator(MessageSeverity.HIGH);
            Console.getInstance()
                  .writeln(Messages.DefaultFlowExecutor_NO_LICENSE_MANAGER, MessageSeverity.HIGH);
            throw new BreakExecutionException("License manager cannot be found", null,
                  134, true);
         }

         List<String> notLicensedFeatures = new ArrayList<>();
         for (LicenseFeature feature : features) {
            // A feature counts as licensed if any one of its requirements is enabled; see
            // isFeatureLicensed.
            if (!isFeatureLicensed(feature, licenseService)) {
               notLicensedFeatures.add(feature.getDisplayName());
            }
         }

         if (!notLicensedFeatures.isEmpty()) {
            // Sorting gives a stable message, for example "B, A" is listed as "A, B".
            Collections.sort(notLicensedFeatures);
            Console.getInstance().separator(MessageSeverity.HIGH);
            Console.getInstance()
                  .writeln(Messages.getFormatted(Messages.DefaultFlowExecutor_LICENSE_FEATURE_NOT_SET,
                        new Object[] { String.join(", ", notLicensedFeatures) }), MessageSeverity.HIGH);
            // Some features are unlicensed: the run ends with exit code 134, and the trailing
            // false goes to the exception in place of the true used for bad input above.
            throw new BreakExecutionException(
                  "Successfully checked license verification status for -check-license option (some features are not licensed), breaking flow.",
                  null, 134, false);
         }

         Console.getInstance().separator(MessageSeverity.HIGH);
         // The success list is joined straight from a HashSet, so unlike the failure list it is
         // not sorted.
         Console.getInstance().writeln(Messages.getFormatted(Messages.DefaultFlowExecutor_LICENSE_FEATURES_SET,
               new Object[] { features.stream().map(f -> f.getDisplayName()).collect(Collectors.joining(", ")) }),
               MessageSeverity.HIGH);
         // Every requested feature is licensed, so the run ends with exit code 0.
         throw new BreakExecutionException(
               "Successfully checked license verification status for -check-license option (all features are licensed), breaking flow.",
               null, 0, false);
      }

      private static boolean isFeatureLicensed(LicenseFeature feature, ILicenseService licenseService) {
         // A feature whose requirement list is empty is never licensed, since the loop never
         // returns true.
         for (String requirement : CpptestLicenseDefinitionProvider.getRequirementsWithFeature(feature)) {
            if (licenseService.isEnabled(requirement, "c++test")) {
               return true;
            }
         }
         return false;
      }
   }

   private static ILocalSettingsReader getLocalSettingsReader() {
      // May return null after a warning; the -settings loop then reports any argument that is not
      // an existing file as invalid.
      ILocalSettingsReader reader = ServiceUtil.getService(ILocalSettingsReader.class);
      if (reader == null) {
         Logger.getLogger().warn("Cannot get service implementation: " + ILocalSettingsReader.class.getName());
      }
      return reader;
   }

   /**
    * Loads preferences.
    *
    * @param commandLineData command line data
    * @param asArgs Command line arguments
    *
    * @return Properties object with resolved parameters,
    *
    * @throws BreakExecutionException if Preferences cannot be loaded for some reason, or if it requested list of settings only
    */
   private static Properties loadPreferences(ICommandLineData commandLineData, String[] asArgs)
         throws BreakExecutionException {
      Logger.getLogger().debug("Loading preferences...");

      // A throwaway context with empty preferences, used only to anonymize values shown in
      // messages before the real preferences exist.
      IResultsServiceContext tempContext = new ResultsServiceContext(new Properties());

      boolean bListSettings = commandLineData.hasOption("-showsettings",
            CommandLineContributor.ID);
      boolean bListSettingsResolved = commandLineData.hasOption("-showsettingsresolved",
            CommandLineContributor.ID);

      boolean consoleConfigured = commandLineData.hasOption("-showdetails",
            CommandLineContributor.ID)
            || commandLineData.hasOption("-quiet", CommandLineContributor.ID);

      // Messages at LOW severity wait in this list until the verbosity is known; it is null when
      // an option already fixed the verbosity, and every add is guarded by consoleConfigured.
      List<String> beforeConsoleConfiguredLowSeverityMessages = consoleConfigured ? null : new ArrayList<>();

      boolean listSettingsRequested = bListSettings || bListSettingsResolved;

      // Origin tracking is switched on only when a settings listing was requested, since only the
      // listing shows origins.
      OriginTrackingProperties config = new OriginTrackingProperties(listSettingsRequested);
      File configFile = null;

      String sLocalStorageDir = System.getProperty(_LOCAL_STORAGE_DIR_SYS_PROPERTY_KEY);
      // Seeded first, with the runtime origin, so any of the properties files loaded later can
      // still set "local.storage.dir".
      if (sLocalStorageDir != null) {
         config.setProperty("local.storage.dir", sLocalStorageDir,
               _PROPERTY_ORIGIN_RUNTIME);
      }

      // Holds the first fatal loading problem; later stages are skipped while it is set, but
      // inside the -settings loop a later failure replaces an earlier reason.
      String sBreakReason = null;

      // unconditionally read configuration file from installation directory
      // (cpptestcli.properties unless another name is given as a system property)
      String sEtcDir = UCpptestProperties.getEtcLocation();
      // The system property can replace the default name of the installed properties file; the
      // file is always looked for in the etc directory.
      String configFileName = System.getProperty("com.ellelia.xtest.cpp.property.file.name",
            "cpptestcli.properties");
      configFile = new File(sEtcDir, configFileName).getAbsoluteFile();

      // A missing installed file is fatal, and it also stops the extra files and -settings from
      // being read.
      if (!configFile.isFile()) {
         sBreakReason = Messages.getFormatted(Messages.DefaultFlowExecutor_INVALID_DEFAULT_CONFIGURATION_FILE,
               new Object[] { configFile });
      } else {
         String message = Messages.getFormatted(Messages.DefaultFlowExecutor_READING_PREFERENCES,
               new Object[] { configFile });
         if (consoleConfigured) {
            Console.getInstance().writeln(message, MessageSeverity.LOW);
         } else {
            beforeConsoleConfiguredLowSeverityMessages.add(message);
         }
         config.load(configFile);
      }

      //reset variables in properties read from config files + command-line fragments
      PropertiesVariableResolver resolver = new PropertiesVariableResolver();

      if (sBreakReason == null) {

         if (!ConfigurationUtil.isDesktopMode()) {
            // Variables are resolved before the list key is read, so the file list can refer to
            // other properties.
            Properties resolvedConfig = config.getProperties();
            resolver.resolveVariables(resolvedConfig);
            String sLocalSettingsFiles = resolvedConfig.getProperty(_LOCALSETTINGS_FILES_KEY);

            if (sLocalSettingsFiles != null) {
               // read all files from locations specified in
               // cpptest.config.properties.file property (semicolon separated list)

               StringTokenizer tokenizer = new StringTokenizer(sLocalSettingsFiles, ";"); //$NON-NLS-1$

               // Absolute paths are deduplicated, so a file named twice is read once; entries that
               // are not existing files are skipped without a message.
               Set<File> loadedFiles = new HashSet<>();
               while (tokenizer.hasMoreTokens()) {
                  configFile = new File(tokenizer.nextToken()).getAbsoluteFile();

                  if (configFile.isFile()) {
                     if (loadedFiles.add(configFile)) {
                        String message = Messages.getFormatted(Messages.DefaultFlowExecutor_READING_PREFERENCES,
                              new Object[] { configFile });
                        if (consoleConfigured) {
                           Console.getInstance().writeln(message, MessageSeverity.LOW);
                        } else {
                           beforeConsoleConfiguredLowSeverityMessages.add(message);
                        }
                        // Files are loaded in the order they appear in the semicolon-separated
                        // list.
                        config.load(configFile);
                     }
                  }
               }
            }
         }
      }

      if (sBreakReason == null) {
         // -settings entries are read after the installed and extra files, in command-line order.
         if (commandLineData.hasOption("-settings", CommandLineContributor.ID)) {
            List<String[]> arguments = commandLineData.getOptionArguments("-settings",
                  CommandLineContributor.ID);
            if (arguments != null) {
               ILocalSettingsReader reader = getLocalSettingsReader();
               for (String[] asArgument : arguments) {
                  // An occurrence that has no argument is skipped.
                  if (asArgument.length < 1) {
                     continue;
                  }

                  String message = Messages.getFormatted(Messages.DefaultFlowExecutor_READING_PREFERENCES,
                        new Object[] { asArgument[0] });
                  if (consoleConfigured) {
                     Console.getInstance().writeln(message, MessageSeverity.LOW);
                  } else {
                     beforeConsoleConfiguredLowSeverityMessages.add(message);
                  }

                  try {
                     configFile = new File(asArgument[0]).getAbsoluteFile();
                     // An existing file is loaded directly; any other value goes to the local
                     // settings reader as a source name, which can fail with
                     // LocalSettingsReaderException.
                     if (configFile.isFile()) {
                        config.load(configFile);
                     } else {
                        if (reader != null) {
                           config.load(reader, asArgument[0]);
                        } else {
                           // With no reader, a value that is not a file is reported as an invalid
                           // -settings argument.
                           sBreakReason = Messages.getFormatted(
                                 Messages.DefaultFlowExecutor_INVALID_FILE_ARGUMENT,
                                 new Object[] { "-settings", configFile });
                        }
                     }
                  } catch (LocalSettingsReaderException e) {
                     sBreakReason = Messages.getFormatted(Messages.DefaultFlowExecutor_INVALID_FILE_ARGUMENT,
                           new Object[] { "-settings", asArgument[0] });
                     Logger.getLogger().debug("Cannot read preference file: " + asArgument[0], e);
                  }
               }
            }
         }
      }
      // On failure the buffered messages are printed at HIGH severity, so the user sees what was
      // read even though the verbosity was never settled.
      if (sBreakReason != null) {
         if (!consoleConfigured) {
            Console.getInstance().writeln(Messages.DefaultFlowExecutor_LOADING_PREFERENCES);
            for (String s : beforeConsoleConfiguredLowSeverityMessages) {
               Console.getInstance().writeln(s, MessageSeverity.HIGH);
            }
         }
         // Usually throws with code 140; when the ignore property is true it returns, and loading
         // goes on with the properties read so far.
         throwBreakException(sBreakReason);
      }

      // process -property option
      if (commandLineData.hasOption("-property", CommandLineContributor.ID)) {
         List<String[]> arguments = commandLineData.getOptionArguments("-property",
               CommandLineContributor.ID);
         if (arguments != null) {
            for (String[] asArgument : arguments) {
               // Splits at the first '=': "a=b=c" sets a to "b=c" and "a=" sets a to ""; "=x" and
               // arguments with no '=' are ignored without a message.
               String sProperty = asArgument[0];
               int iSeparator = sProperty.indexOf('=');
               if (iSeparator > 0) {
                  String sKey = sProperty.substring(0, iSeparator);
                  String sValue = (iSeparator < sProperty.length()) ? sProperty.substring(iSeparator + 1) : ""; //$NON-NLS-1$

                  config.setProperty(sKey, sValue, _PROPERTY_ORIGIN_COMMAND_LINE);
                  String message = Messages.getFormatted(Messages.DefaultFlowExecutor_SETTINGS_PROPERTY,
                        new Object[] { sKey, ConfigurationUtil.getAnonymizedValue(sKey, sValue, tempContext) });
                  if (consoleConfigured) {
                     Console.getInstance().writeln(message, MessageSeverity.LOW);
                  } else {
                     beforeConsoleConfiguredLowSeverityMessages.add(message);
                  }
               }
            }
         }
      }

      if (!consoleConfigured) {
         // only now it is possible to understand what is the verbosity level for the console (as
         // properties from config files were read)
         String verbosity = config.getProperties().getProperty("console.verbosity.level", "normal");
         MessageSeverity threshold = MessageSeverity.NORMAL;
         if ("high".equals(verbosity)) {
            threshold = MessageSeverity.LOW;
         } else if ("low".equals(verbosity)) {
            threshold = MessageSeverity.HIGH;
         }
         Console.SEVERITY_LEVEL_THRESHOLD = threshold;

         Console.getInstance().writeln(Messages.DefaultFlowExecutor_LOADING_PREFERENCES);
         for (String s : beforeConsoleConfiguredLowSeverityMessages) {
            // Buffered messages are printed at LOW severity now, so they show only if the chosen
            // threshold lets LOW through.
            Console.getInstance().writeln(s, MessageSeverity.LOW);
         }
         beforeConsoleConfiguredLowSeverityMessages = null; // don't need these logs anymore so mark them for GC
         consoleConfigured = true;
      } else {
         // The reverse mapping: an option-chosen threshold is written back into the properties so
         // they match the console; NORMAL leaves the loaded value as it was.
         switch (Console.SEVERITY_LEVEL_THRESHOLD) {
            case LOW:
               config.setProperty("console.verbosity.level", "high", _PROPERTY_ORIGIN_COMMAND_LINE);
               Console.getInstance()
                     .writeln(Messages.getFormatted(Messages.DefaultFlowExecutor_SETTINGS_PROPERTY,
                           new Object[] { "console.verbosity.level", "high" }), MessageSeverity.LOW);
               break;
            case HIGH:
               config.setProperty("console.verbosity.level", "low", _PROPERTY_ORIGIN_COMMAND_LINE);
               Console.getInstance()
                     .writeln(Messages.getFormatted(Messages.DefaultFlowExecutor_SETTINGS_PROPERTY,
                           new Object[] { "console.verbosity.level", "low" }), MessageSeverity.LOW);
               break;
            default:
               break;
         }
      }

      //
      // 1. preferences from user/machine properties are set
      // 2. now let's create property from command lines options
      // 3. for options with multiple entries lets concat entries and write semicolon separated values to property
      // 4. pass final preferences to optional preferences services
      //    to allow adjusting preferences programmatically

      // -resource (semicolon separated list)
      createPropertyFromOption("-resource", "cpptest.scope.resource",
            commandLineData, config, false);

      // -include (semicolon separated list)
      createPropertyFromOption("-include", "cpptest.scope.resource.include",
            commandLineData, config, true);

      // -exclude (semicolon separated list)
      createPropertyFromOption("-exclude", "cpptest.scope.resource.exclude",
            commandLineData, config, true);

      // -module
      if (commandLineData.hasOption("-module", CommandLineContributor.ID)) {
         // Each -module argument becomes a "cpptest.scope.module.<logical name>" property pointing
         // at its real path.
         List<String[]> arguments = commandLineData.getOptionArguments("-module",
               CommandLineContributor.ID);
         for (String asArguments[] : arguments) {
            String sProjectEntry = asArguments[0];
            int separator = sProjectEntry.indexOf('=');

            String sLogicalPath = null;
            String sRealPath = null;
            // "lib=/src/lib" gives the logical name "lib"; a bare "/src/lib" takes the name of its
            // canonical file, "lib"; "=x" and "lib=" match neither branch and are ignored.
            if (separator > 0 && separator < (sProjectEntry.length() - 1)) {
               sLogicalPath = sProjectEntry.substring(0, separator);
               sRealPath = sProjectEntry.substring(separator + 1);
            } else if (separator < 0) {
               sRealPath = sProjectEntry;
               sLogicalPath = IOUtil.getCanonicalFileSymlinkSafe(new File(sRealPath)).getName();
            }
            if (sLogicalPath != null && sRealPath != null) {
               String sKey = "cpptest.scope.module." + sLogicalPath;
               config.setProperty(sKey, sRealPath, _PROPERTY_ORIGIN_COMMAND_LINE);
               Console.getInstance()
                     .writeln(Messages.getFormatted(Messages.DefaultFlowExecutor_SETTINGS_PROPERTY,
                           new Object[] { sKey, sRealPath }), MessageSeverity.LOW);
            } else {
               // An entry that is ignored is announced at HIGH severity so the user notices it,
               // and the loop goes on.
               Console.getInstance().writeln(Messages.getFormatted(Messages.DefaultFlowExecutor_MODULE_ENTRY_IGNORED,
                     new Object[] { sProjectEntry }), MessageSeverity.HIGH);
            }
         }
      }

      // -report
      String sReportPath = UCommandLine.getSingleOptionArgument(commandLineData, "-report",
            CommandLineContributor.ID);
      // Only a single -report argument is taken, through getSingleOptionArgument, and it is stored
      // as "report.location".
      if (sReportPath != null) {
         String sKey = "report.location";
         config.setProperty(sKey, sReportPath, _PROPERTY_ORIGIN_COMMAND_LINE);
         Console.getInstance().writeln(Messages.getFormatted(Messages.DefaultFlowExecutor_SETTINGS_PROPERTY,
               new Object[] { sKey, sReportPath }), MessageSeverity.LOW);
      }

      //-publish

      if (commandLineData.hasOption("-publish", CommandLineContributor.ID)) {
         // -publish takes no arguments; being present is enough to set "report.dtp.publish" to
         // "true".
         String sKey = "report.dtp.publish";
         config.setProperty(sKey, "true", _PROPERTY_ORIGIN_COMMAND_LINE);
         Console.getInstance().writeln(Messages.getFormatted(Messages.DefaultFlowExecutor_SETTINGS_PROPERTY,
               new Object[] { sKey, "true" }), MessageSeverity.LOW);
      }

      // -psrc
      if (commandLineData.hasOption("-psrc", CommandLineContributor.ID)) {
         List<String[]> arguments = commandLineData.getOptionArguments("-psrc",
               CommandLineContributor.ID);
         List<String> psrcFiles = new ArrayList<>();
         if (arguments != null) {
            for (String asArguments[] : arguments) {
               psrcFiles.add(asArguments[0]);
            }
         }
         if (psrcFiles.size() > 0) {
            String sKey = "cpptest.config.psrc.file";
            StringBuilder value = new StringBuilder();
            for (String file : psrcFiles) {
               File f = new File(file);
               // Every -psrc file must exist; the first one missing aborts with 140 unless the
               // ignore property is true, in which case its path is still appended.
               if (!f.isFile()) {
                  sBreakReason = Messages.getFormatted(Messages.DefaultFlowExecutor_INVALID_FILE_ARGUMENT,
                        new Object[] { "-psrc", f.getAbsolutePath() });
                  throwBreakException(sBreakReason);
               }
               // Each path is followed by ';', so "a.psrc" and "b.psrc" give "a.psrc;b.psrc;" with
               // a trailing separator.
               value.append(file).append(';');
            }
            String sValue = value.toString();
            config.setProperty(sKey, sValue, _PROPERTY_ORIGIN_COMMAND_LINE);
            Console.getInstance().writeln(Messages.getFormatted(Messages.DefaultFlowExecutor_SETTINGS_PROPERTY,
                  new Object[] { sKey, sValue }), MessageSeverity.LOW);
         }
      }

      // -fail
      if (commandLineData.hasOption("-fail", CommandLineContributor.ID)) {
         // -fail is a flag; being present sets "cpptest.fail" to "true".
         String sKey = "cpptest.fail";
         config.setProperty(sKey, "true", _PROPERTY_ORIGIN_COMMAND_LINE);
         Console.getInstance().writeln(Messages.getFormatted(Messages.DefaultFlowExecutor_SETTINGS_PROPERTY,
               new Object[] { sKey, "true" }), MessageSeverity.LOW);
      }

      //cpptest.command.line
      String anonymizedCommandLine[] = ConfigurationUtil.anonymizeCommandLine(asArgs, tempContext);

      // Rebuilds the command line from the anonymized arguments, after a fixed tool-name prefix,
      // so sensitive values do not reach the stored runtime property.
      StringBuffer origCommandLine = new StringBuffer();
      origCommandLine.append("cpptestcli"); //$NON-NLS-1$
      for (String sArg : anonymizedCommandLine) {
         origCommandLine.append(' ').append(sArg);
      }

      config.setProperty("runtime.command_line", origCommandLine.toString(),
            _PROPERTY_ORIGIN_RUNTIME);

      Properties finalConfiguration = config.getProperties();

      // Each preferences service receives the result of the one before it and may return a
      // different Properties object, so service order matters.
      List<IPreferencesService> prefServices = ServiceUtil.getServices(IPreferencesService.class);
      for (IPreferencesService preferenceService : prefServices) {
         Logger.getLogger()
               .debug("Service access - IPreferencesService: " + preferenceService.getClass().getName()); //$NON-NLS-1$
         finalConfiguration = preferenceService.processPreferences(finalConfiguration, Console.getInstance());
      }

      // -showsettings lists the values before the prefix update and variable resolution, then ends
      // with code 0; if both list options are given, only this listing prints.
      if (bListSettings) {
         Console.getInstance().separator(MessageSeverity.HIGH);
         Console.getInstance().writeln(Messages.DefaultFlowExecutor_SETTINGS, MessageSeverity.HIGH);
         config.dumpProperties(finalConfiguration, Console.getInstance(), tempContext);

         throw new BreakExecutionException("Requested list of settings", null, 0);
      }

      // The prefix update runs only after the unresolved listing, so that listing shows the keys
      // as they were written.
      finalConfiguration = new PrefixUpdatePreferencesService().processPreferences(finalConfiguration,
            Console.getInstance());
      // Variables are resolved last, so values added by options and by the preferences services
      // get resolved as well.
      resolver.resolveVariables(finalConfiguration);

      // -showsettingsresolved lists the final values after variable resolution, then ends with
      // code 0.
      if (bListSettingsResolved) {
         Console.getInstance().separator(MessageSeverity.HIGH);
         Console.getInstance().writeln(Messages.DefaultFlowExecutor_SETTINGS, MessageSeverity.HIGH);
         config.dumpProperties(finalConfiguration, Console.getInstance(), tempContext);
         throw new BreakExecutionException("Requested list of settings", null, 0);
      }

      return finalConfiguration;
   }

   /**
    * Always prints the reason at HIGH severity; whether the run then stops depends on the ignore
    * property.
    */
   private static void throwBreakException(String sBreakReason) throws BreakExecutionException {
      Console.getInstance().separator(MessageSeverity.HIGH);
      Console.getInstance().writeln(Messages.getFormatted(Messages.ERROR, new Object[] { sBreakReason }),
            MessageSeverity.HIGH);

      // When the ignore property is true, the method returns and the caller goes on with the
      // invalid value.
      if (Boolean.getBoolean(_IGNORE_NON_EXISTING_FILE_PARAMETER)) {
         return;
      }

      // Every error that passes through this helper ends the run with exit code 140.
      throw new BreakExecutionException(sBreakReason, null, 140);
   }

   /**
    * Joins the non-empty arguments of an option with ';' into one property: "-include a.lst
    * -include src" gives "a.lst;src". List-file existence is checked only when the flag is set,
    * which is the case for -include and -exclude but not -resource.
    */
   private static void createPropertyFromOption(
         String sOptionName, String sPropertyKey, ICommandLineData commandLineData,
         OriginTrackingProperties config, boolean checkIfIsExistingLstFile) throws BreakExecutionException {
      if (!commandLineData.hasOption(sOptionName, CommandLineContributor.ID)) {
         return;
      }

      String sResult = null;
      List<String[]> arguments = commandLineData.getOptionArguments(sOptionName, CommandLineContributor.ID);
      if (arguments == null) {
         return;
      }

      // Empty occurrences and empty strings are skipped, so they add no stray separators.
      for (String asArguments[] : arguments) {
         if (asArguments.length < 1) {
            continue;
         }

         String sOptionValue = asArguments[0];
         if (sOptionValue.length() > 0) {
            if (checkIfIsExistingLstFile && (sOptionValue.endsWith(_LST_EXTENSION))) {
               File lstFile = new File(sOptionValue);
               // A missing .lst file ends the run with 140 unless the ignore property is true, in
               // which case the path is still added to the result.
               if (!lstFile.isFile()) {
                  throwBreakException(Messages.getFormatted(Messages.DefaultFlowExecutor_INVALID_FILE_ARGUMENT,
                        new Object[] { sOptionName, lstFile.getAbsolutePath() }));
               }
            }
            sResult = (sResult == null) ? sOptionValue : (sResult + ';' + sOptionValue);
         }
      }

      // With no usable values the property is left alone, so any value from the properties files
      // stays in force.
      if (sResult != null) {
         config.setProperty(sPropertyKey, sResult, _PROPERTY_ORIGIN_COMMAND_LINE);
      }
   }

   /**
    * Gets testables. First testables are calculated, then filters are attached to them
    * and finally input scope adjusters are called
    *
    * @param context
    *
    * @return iterable testables
    *
    * @throws BreakExecutionException if scope computer implementation threw this exception
    *
    */
   private static Iterable<ITestableInput> getTestables(ICommandLineData commandLineData,
         IResultsServiceContext context) throws BreakExecutionException {
      IConsole console = ConsoleServiceUtil.getConsoleSafe(context);
      // Collects the iterables from every scope computer and presents them as one sequence.
      IterableUtil.IterableAggregator<ITestableInput> testables = new IterableUtil.IterableAggregator<>();

      List<IScopeComputer> computers = ServiceUtil.getServices(IScopeComputer.class);

      if (computers != null) {
         // Computers run in service order; a computer that fails with a plain throwable is
         // reported and skipped, and the others still contribute.
         for (IScopeComputer computer : computers) {
            try {
               Logger.getLogger().debug(
                     "Service access - IScopeComputer: " + computer.getClass().getName()); //$NON-NLS-1$
               testables.addIterable(computer.computeScope(commandLineData, context));
            } catch (ScopeComputationException sce) {
               // A compiler configuration problem goes to CompilerConfigHelper; if that call
               // returns, the loop moves on to the next computer.
               if (sce.getCause() instanceof InvalidCompilerConfigException) {
                  CompilerConfigHelper
                        .handleCompilerConfigException((InvalidCompilerConfigException) sce.getCause(), console);
               } else if (sce.getCause() instanceof NativeCodeException) {
                  console.separator(MessageSeverity.HIGH);
                  console.writeln(Messages.getFormatted(Messages.ERROR, new Object[] { sce.getMessage() }),
                        MessageSeverity.HIGH);
                  NativeCodeException.printHintToConsole(console);
                  // A native code failure ends the run with exit code 135, after the error and a
                  // hint are printed.
                  throw new BreakExecutionException(sce.getMessage(), sce,
                        135);
               } else {
                  console.writeln(Messages.getFormatted(Messages.ERROR, new Object[] { sce.getMessage() }),
                        MessageSeverity.HIGH);
                  // Any other scope computation failure prints the message and ends the run with
                  // exit code 137.
                  throw new BreakExecutionException(sce.getMessage(), sce,
                        137);
               }
            } catch (Throwable thr) {
               ServiceHelper.reportErrorInService(computer, thr);
            }
         }

         // Checked only after every computer has run, so an argument counts as unhandled only if
         // none of them consumed it.
         Collection<String> unusedInputArgs = commandLineData.getUnhandledInputArguments();
         if (unusedInputArgs != null && !unusedInputArgs.isEmpty()) {
            StringBuilder message = new StringBuilder();
            for (Iterator<String> unusedInputsIterator = unusedInputArgs.iterator(); unusedInputsIterator
                  .hasNext();) {
               // The unhandled arguments are joined with ", ", for example "a.c, b.c".
               message.append(unusedInputsIterator.next());
               if (unusedInputsIterator.hasNext()) {
                  message.append(',').append(' ');
               }
            }
            console.writeln(Messages.getFormatted(Messages.DefaultFlowExecutor_UNHANDLED_INPUTS,
                  new Object[] { message }));

            // Unhandled inputs are fatal (137) unless the ignore property is true, in which case
            // they are only printed.
            if (!Boolean.getBoolean(_IGNORE_NON_EXISTING_FILE_PARAMETER)) {
               throw new BreakExecutionException("Unused input args: " + message, null,
                     137);
            }
         }
      }

      // Called once all scope computers have finished, on the pool obtained under the
      // IScopeComputer class name.
      ObjectPool.getStringInstance(IScopeComputer.class.getCanonicalName()).enforceClean();

      // Emptiness is tested on the raw scope, before filters and adjusters, so a scope those steps
      // empty later does not trigger this error.
      if (!testables.iterator().hasNext()) {
         if (!"true".equals(
               context.getTestConfiguration().getProperties().getProperty(_TEST_CONFIGURATION_IGNORE_EMPTY_SCOPE_KEY))) {
            String sBreakReason = Messages.DefaultFlowExecutor_INPUT_SCOPE_CONTAINS_NO_ELEMENTS;
            Console.getInstance().separator(MessageSeverity.HIGH);
            Console.getInstance().writeln(Messages.getFormatted(Messages.ERROR, new Object[] { sBreakReason }),
                  MessageSeverity.HIGH);
            Console.getInstance().writeln(Messages.DefaultFlowExecutor_HINT_USE_TRACE_OPTION, MessageSeverity.HIGH);

            Console.getInstance().writeln(Messages.DefaultFlowExecutor_HINT_USE_INPUT_OPTION, MessageSeverity.HIGH);
            Console.getInstance().writeln(Messages.DefaultFlowExecutor_HINT_USE_DIRECT_OPTION, MessageSeverity.HIGH);
            Console.getInstance().writeln(Messages.DefaultFlowExecutor_HINT_SEE_DOCUMENTATION, MessageSeverity.HIGH);
            // Ends the run with exit code 137, after the hints on the trace, input and direct
            // options have been printed.
            throw new BreakExecutionException(sBreakReason, null, 137);
         } else {
            Logger.getLogger().debug("Scope is empty but Test configuration allows empty scope.");
         }
      }

      // The filtered sequence is copied into a list, because the adjusters and LicenseScopeFilter
      // receive a Collection rather than an Iterable.
      Collection<ITestableInput> filteredTestables = new ArrayList<>();
      for (ITestableInput input : getFilteredTestables(testables, context)) {
         filteredTestables.add(input);
      }

      List<IScopeAdjuster> scopeAdjusters = ServiceUtil.getServices(IScopeAdjuster.class);

      if (scopeAdjusters != null) {
         for (IScopeAdjuster adjuster : scopeAdjusters) {
            try {
               Logger.getLogger().debug(
                     "Service access - IScopeAdjuster: " + adjuster.getClass().getName());
               // Each adjuster works on the same collection in service order; one that fails is
               // reported, and what it did before failing stays in place.
               adjuster.adjustScope(filteredTestables, context);
            } catch (Throwable thr) {
               ServiceHelper.reportErrorInService(adjuster, thr);
            }
         }
      } else {
         Logger.getLogger().debug("No scope adjusters found"); //$NON-NLS-1$
      }
      // The license filter runs after all adjusters, so it sees their final result.
      LicenseScopeFilter.filter(filteredTestables, context, EmptyProgressMonitor.getInstance());
      // Ensure last canonical files cache completion is removed
      IOUtil.clearCanonicalFilesCache();
      return filteredTestables;
   }

   private static Iterable<ITestableInput> getFilteredTestables(
         Iterable<ITestableInput> testables, IResultsServiceContext context) {

      // Each enabled filter wraps the iterable returned by the one before it; a filter that throws
      // is reported, and the chain keeps the previous iterable.
      List<IScopeFilter> scopeFilters = ServiceUtil.getServices(IScopeFilter.class);

      if (scopeFilters != null) {
         for (IScopeFilter filter : scopeFilters) {
            try {
               if (filter.isEnabled(context)) {
                  Logger.getLogger().debug("Service access - IScopeFilter: " + filter.getId()); //$NON-NLS-1$
                  testables = filter.attachFilter(testables, context, EmptyProgressMonitor.getInstance());
               }
            } catch (Throwable thr) {
               ServiceHelper.reportErrorInService(filter, thr);
            }
         }
      } else {
         Logger.getLogger().debug("No scope filters found");
      }

      return testables;
   }

   private static void runAnalysisAndReportResults(Iterable<ITestableInput> testables,
         IResultsServiceContext context) {

      // If no analyzer services are found, nothing is reported and only the statistics are logged.
      List<IAnalyzerService> analyzers = ServiceUtil.getServices(IAnalyzerService.class);

      if (analyzers != null) {
         // Reporters are opened once and shared by all analyzers, then closed once at the end.
         Collection<IResultReporterService> reporters = initializeReporters(context);
         for (IAnalyzerService analyzer : analyzers) {
            try {
               if (analyzer.isEnabled(context, Console.getInstance())) {
                  long startTime = System.currentTimeMillis();
                  Logger.getLogger().debug("Service access - IAnalyzerService: " //$NON-NLS-1$
                        + analyzer.getAnalyzerInfo().getId());

                  // Reporters are told about the analyzer before any of its results, so they can
                  // group the results under it.
                  reportAnalyzer(analyzer.getAnalyzerInfo(), reporters);

                  Iterable<IResult> results = analyzer.attachAnalyzer(testables, context,
                        EmptyProgressMonitor.getInstance());

                  // A null result means nothing to report, and the timing is still logged.
                  if (results != null) {
                     Console.getInstance().writeln(Messages.getFormatted(Messages.DefaultFlowExecutor_REPORTING_RESULTS,
                           new Object[] { analyzer.getAnalyzerInfo().getName() }));

                     //TODO thinking about redirecting this into reporterService
                     results = getPostProcessedResults(results, context);

                     reportResults(results, reporters);
                  }

                  long executionTime = (System.currentTimeMillis() - startTime);
                  Logger.getLogger().debug(
                        "Finished " + analyzer.getAnalyzerInfo().getId() + " [" + executionTime + " ms]");
               }
            } catch (BreakExecutionException e) {
               // A break from an analyzer is passed on at once, so the remaining analyzers, the
               // setup results and finalizeReporters are all skipped.
               throw e;
            } catch (Throwable thr) {
               // Any other failure is reported for that analyzer only, and the next analyzer still
               // runs.
               ServiceHelper.reportErrorInService(analyzer, thr);
            }
         }

         // Unlicensed rules are reported after all analyzers have run; setup results are reported
         // last, just before the reporters are closed.
         URuleLicense.reportUnlicensedRules(context);
         if (context instanceof ResultsServiceContext) {
            reportResults(((ResultsServiceContext) context).getSetupResults(), reporters);
         }

         finalizeReporters(reporters);
      } else {
         Logger.getLogger().info("Cannot find any AnalysisRunner."); //$NON-NLS-1$
      }

      // Compiler statistics are logged whether or not any analyzers were found.
      String statistics = UExitCodes.CpptestCCStatistics.dump();
      Logger.getLogger().info(statistics);
   }

   private static void cleanup(IResultsServiceContext context) {
      // Runs only when a coverage factory is registered, and clears the session manager of the
      // coverage service built for this context.
      ICoverageService.Factory covFactory = ServiceUtil.getService(ICoverageService.Factory.class);
      if (covFactory != null) {
         ICoverageService covService = covFactory.getService(context);
         covService.getSessionManager().clear();
      }
   }

   private static Iterable<IResult> getPostProcessedResults(Iterable<IResult> results,
         IResultsServiceContext context) {

      // Do not invoke post processors for UTA analyzer
      if (ConfigurationUtil.isUtaAnalyzerEnabled(context)) {
         // With the UTA analyzer enabled, the results go to the reporters untouched.
         return results;
      }

      IPerformanceMeter meter = ProfilerUtil.getProfiler(FLOW_EXECUTOR_PROFILER_ID).
            getMeter(DefaultFlowExecutor.class, "getPostProcessedResults");
      meter.start();
      List<IResultPostProcessorService> processors = ServiceUtil
            .getServices(IResultPostProcessorService.class);

      if (processors != null) {
         for (IResultPostProcessorService processor : processors) {
            try {
               Logger.getLogger()
                     .debug("Service access - IResultPostProcessorService: " + processor.getName()); //$NON-NLS-1$
               // Processors are chained in service order, each wrapping the results of the one
               // before; one that throws is reported, and the previous results are kept.
               results = processor.attachProcessor(results, context, EmptyProgressMonitor.getInstance());
            } catch (Throwable thr) {
               ServiceHelper.reportErrorInService(processor, thr);
            }
         }
      } else {
         Logger.getLogger().info("Cannot find any ResultPostProcessorService."); //$NON-NLS-1$
      }

      meter.stop();
      return results;
   }

   /**
    * Initializes reporters. It calls method <code>openReport()</code> to allow
    * these reporters to prepare some resources for later work.
    */
   private static Collection<IResultReporterService> initializeReporters(IResultsServiceContext context) {

      // An empty collection is returned when there are no factories or the UTA analyzer is
      // enabled, so reporting then does nothing.
      Collection<IResultReporterService> reporters = new ArrayList<>();
      List<IResultReporterService.Factory> factories = ServiceUtil
            .getServices(IResultReporterService.Factory.class);

      if ((factories != null) && !ConfigurationUtil.isUtaAnalyzerEnabled(context)) {
         for (IResultReporterService.Factory factory : factories) {
            IResultReporterService reporter = null;
            try {
               // A factory that returns null or throws adds no reporter; any failure is reported
               // and the other factories are still asked.
               reporter = factory.getService(context);
               if (reporter != null) {
                  reporters.add(reporter);
               }
            } catch (Throwable thr) {
               ServiceHelper.reportErrorInService(factory, thr);
            }
         }

         Collection<IResultReporterService> blacklistedReporters = new ArrayList<>();
         for (IResultReporterService reporter : reporters) {
            try {
               Logger.getLogger().debug("Service access - IResultReporterService: " //$NON-NLS-1$
                     + reporter.getId());
               // Reporters are opened with fixed tool identity values: version, name, id and
               // display name from the constants below.
               reporter.openReport(new INamedControllerInfo() {

                  public String getVersion() {
                     return ICppTestToolConstants.CPPTEST_TOOL_VERSION;
                  }

                  public String getName() {
                     return "DTP Engine for C/C++"; //$NON-NLS-1$
                  }

                  public String getId() {
                     return "c++test"; //$NON-NLS-1$
                  }

                  public String getDisplayName() {
                     return ICppTestToolConstants.CPPTEST_TOOL_DISPLAY_NAME;
                  }

               });
            } catch (Throwable thr) {
               ServiceHelper.reportErrorInService(reporter, thr);
               blacklistedReporters.add(reporter);
            }
         }

         // Reporters whose openReport threw are removed here, so they get no results and are never
         // closed.
         reporters.removeAll(blacklistedReporters);
      } else {
         Logger.getLogger().info("Cannot find any ResultReporterService."); //$NON-NLS-1$
      }

      return reporters;
   }

   /**
    * Use analyzers reporter
    *
    * @param analyzerInfo - analyzers info
    * @param reporters - collection of reporters
    */
   private static void reportAnalyzer(IAnalyzerInfo analyzerInfo,
         Collection<IResultReporterService> reporters) {
      // A failure here is reported, but the reporter is not dropped, so it still receives the
      // analyzer's results afterwards.
      for (IResultReporterService reporter : reporters) {
         try {
            reporter.reportResult(analyzerInfo, EmptyProgressMonitor.getInstance());
         } catch (Throwable thr) {
            ServiceHelper.reportErrorInService(reporter, thr);
         }
      }
   }

   /**
    * Sends results to reporter
    *
    * @param results to report
    * @param reporters to report to
    */
   private static void reportResults(Iterable<IResult> results, Collection<IResultReporterService> reporters) {
      IPerformanceMeter meter = ProfilerUtil.getProfiler(FLOW_EXECUTOR_PROFILER_ID).
            getMeter(DefaultFlowExecutor.class, "reportResults");
      meter.start();
      // The exclusion list lasts for this call only: a reporter that fails on one result gets no
      // more results in this call, but is used again in later calls and is still closed.
      Collection<IResultReporterService> blacklistedReporters = new ArrayList<>();
      // Results form the outer loop, so each result goes to every remaining reporter in order
      // before the next result is read.
      for (IResult result : results) {
         for (IResultReporterService reporter : reporters) {

            if (!blacklistedReporters.contains(reporter)) {
               try {
                  reporter.reportResult(result, EmptyProgressMonitor.getInstance());
               } catch (Throwable thr) {
                  ServiceHelper.reportErrorInService(reporter, thr);
                  blacklistedReporters.add(reporter);
               }
            }
         }
      }
      meter.stop();
   }

   /**
    * Closes reporters.
    *
    * @param reporters to close
    */
   private static void finalizeReporters(Collection<IResultReporterService> reporters) {
      IPerformanceMeter meter = ProfilerUtil.getProfiler(FLOW_EXECUTOR_PROFILER_ID).
            getMeter(DefaultFlowExecutor.class, "finalizeReporters");
      meter.start();
      // Every reporter is closed; one failing close is reported and does not stop the others.
      for (IResultReporterService reporter : reporters) {
         try {
            reporter.closeReport(EmptyProgressMonitor.getInstance());
         } catch (Throwable thr) {
            ServiceHelper.reportErrorInService(reporter, thr);
         }
      }
      meter.stop();
   }

   private static void initializeTechSupport(IResultsServiceContext context) {
      // Tech support is updated only when the service exists for this context; a missing service
      // is a warning, not an error.
      ITechSupportService techSupport = ServiceUtil.getService(ITechSupportService.class, context);
      if (techSupport == null) {
         Logger.getLogger().warn("No tech support service found");
         return;
      }
      techSupport.updateState();
   }

   /**
    * Reached only when the flow completes without throwing, so runs that break early are never
    * finalized.
    */
   private static void finalizeTechSupport(IResultsServiceContext context) {
      ITechSupportService techSupport = ServiceUtil.getService(ITechSupportService.class, context);
      if (techSupport == null) {
         Logger.getLogger().warn("No tech support service found");
         return;
      }
      Logger.getLogger().info("Techsupport finalization started");
      techSupport.finalizeSupport();
   }

   /**
    * The one context handed to every service in the flow. It carries the fixed preferences, the
    * test configuration set after loading, the setup results collected during the run, and the
    * exit code that executeFlow returns on normal completion.
    */
   private static class ResultsServiceContext implements IResultsServiceContext, IConsoleServiceContext,
         IExitCodeServiceContext {

      private final Properties _prefs;
      /**
       * Setup results are gathered here and reported to the reporters after the analyzers finish,
       * or earlier if validation fails.
       */
      private final List<IResult> _setupResults;
      /**
       * Null until setTestConfiguration runs in executeFlow, so services called before that see no
       * configuration.
       */
      private ITestConfiguration _testConfig;
      /**
       * Starts at 0 and is returned by executeFlow only when the flow completes normally.
       */
      private int _exitCode;

      ResultsServiceContext(Properties prefs) {
         _testConfig = null;
         _setupResults = new ArrayList<>();
         _exitCode = 0;
         _prefs = prefs;
      }

      @Override
      public ITestConfiguration getTestConfiguration() {
         return _testConfig;
      }

      @Override
      public Properties getPreferences() {
         return _prefs;
      }

      @Override
      public synchronized void reportSetupResult(ISetupResult result) {
         // Null results are ignored; others are logged at info level and kept for reporting, with
         // additions synchronized on the context.
         if (result != null) {
            Logger.getLogger().info(result.getMessage());
            _setupResults.add(result);
         }
      }

      public IConsole getConsole() {
         return Console.getInstance();
      }

      public void setTestConfiguration(ITestConfiguration testConfig) {
         this._testConfig = testConfig;
      }

      public Collection<IResult> getSetupResults() {
         // Returns the internal list itself, so the caller sees results added after the call.
         return _setupResults;
      }

      public int getExitCode() {
         return _exitCode;
      }

      public void setExitCode(int code) {
         _exitCode = code;
      }
   }

   /**
    * Guards the storage directory in two steps: it first checks that the directory can be written,
    * then takes an exclusive file lock there when the directory differs from the one named by the
    * system property. Both handles stay null unless the lock step gets that far, and
    * unlockDirectory relies on that.
    */
   private static class WorkingDirectoryLocker {

      /**
       * Non-null only after tryLock succeeded; released in unlockDirectory.
       */
      private FileLock _lock = null;
      /**
       * Opened in "rw" mode, which creates the lock file if it is missing; closed in
       * unlockDirectory even when no lock was acquired.
       */
      private RandomAccessFile _lockRAF = null;

      WorkingDirectoryLocker() {
      }

      void lockDirectory(Properties config) throws BreakExecutionException {
         String sErrorMessage = null;

         // Comes from "local.storage.dir" in the loaded preferences, falling back to the relative
         // default made absolute against the working directory.
         File storageDir =
               new File(config.getProperty("local.storage.dir",
                     DefaultFlowExecutor._DEFAULT_LOCAL_STORAGE_DIR))
                     .getAbsoluteFile();

         try {
            // TODO - use more advanced API like: Paths.get(..).getFileSystem().provider().checkAccess
            storageDir.mkdirs();
            File.createTempFile("parasoft", "writecheck", storageDir).delete(); //$NON-NLS-1$ //$NON-NLS-2$
         } catch (IOException ioe) {
            sErrorMessage = Messages.getFormatted(Messages.DefaultFlowExecutor_ERROR_CANNOT_ACCESS,
                  new Object[] { storageDir });
            Logger.getLogger().warn(sErrorMessage, ioe);

            Console.getInstance().writeln(Messages.getFormatted(Messages.ERROR, new Object[] { sErrorMessage }),
                  MessageSeverity.HIGH);
            Console.getInstance().writeln(Messages.DefaultFlowExecutor_HINT_CHECK_LOCATION_VALID_DIR,
                  MessageSeverity.HIGH);
         }

         // a lock file is created only for a storage directory other than the default one
         if (sErrorMessage == null) {
            // loadPreferences seeds "local.storage.dir" from the same system property, so a lock
            // is needed only when the properties files or options chose a different directory.
            File osgiStorageDir =
                  new File(System.getProperty(_LOCAL_STORAGE_DIR_SYS_PROPERTY_KEY, _DEFAULT_LOCAL_STORAGE_DIR))
                        .getAbsoluteFile();
            if (!osgiStorageDir.equals(storageDir)) {
               File lockFile = new File(storageDir, "cpptest.lock"); //$NON-NLS-1$

               try {
                  _lockRAF = new RandomAccessFile(lockFile, "rw"); //$NON-NLS-1$
               } catch (IOException e) {
                  sErrorMessage =
                        Messages.getFormatted(Messages.DefaultFlowExecutor_ERROR_CANNOT_CREATE_LOCK,
                              new Object[] { lockFile });
                  Logger.getLogger().warn(sErrorMessage, e);

                  Console.getInstance().writeln(Messages.getFormatted(Messages.ERROR,
                        new Object[] { sErrorMessage }), MessageSeverity.HIGH);
                  Console.getInstance().writeln(
                        Messages.getFormatted(
                              Messages.DefaultFlowExecutor_HINT_REMOVE_LOCK_FILE,
                              new Object[] { lockFile }),
                        MessageSeverity.HIGH);
               }

               try {
                  if (_lockRAF != null) {
                     // tryLock does not block; a null result means another process already holds
                     // the lock on the file.
                     _lock = _lockRAF.getChannel().tryLock();
                     if (_lock != null) {
                        Logger.getLogger().info("Lock created successfully: " + lockFile.getPath());
                     } else {
                        // A held lock is reported as another instance using the directory, with a
                        // hint that names the lock file.
                        sErrorMessage = Messages.getFormatted(
                              Messages.DefaultFlowExecutor_ERROR_OTHER_INSTANCE_USING_DIR,
                              new Object[] { storageDir });
                        Console.getInstance().writeln(
                              Messages.getFormatted(Messages.ERROR, new Object[] { sErrorMessage }),
                              MessageSeverity.HIGH);
                        Console.getInstance().writeln(
                              Messages.getFormatted(
                                    Messages.DefaultFlowExecutor_HINT_REMOVE_LOCK_FILE,
                                    new Object[] { lockFile }),
                              MessageSeverity.HIGH);
                     }
                  }
               } catch (IOException e) {
                  // An I/O error while locking is reported the same way as failing to open the
                  // lock file.
                  sErrorMessage =
                        Messages.getFormatted(Messages.DefaultFlowExecutor_ERROR_CANNOT_CREATE_LOCK,
                              new Object[] { lockFile });
                  Logger.getLogger().warn(sErrorMessage, e);

                  Console.getInstance().writeln(Messages.getFormatted(Messages.ERROR,
                        new Object[] { sErrorMessage }), MessageSeverity.HIGH);
                  Console.getInstance().writeln(
                        Messages.getFormatted(
                              Messages.DefaultFlowExecutor_HINT_REMOVE_LOCK_FILE,
                              new Object[] { lockFile }),
                        MessageSeverity.HIGH);
               }
            }
         }

         // Every failure above, whether an unwritable directory, an unopenable file or a held
         // lock, ends the run with exit code 131.
         if (sErrorMessage != null) {
            throw new BreakExecutionException(sErrorMessage, null, 131);
         }

      }

      /**
       * The lock is released first and the file closed second; each failure is only logged, and
       * with nothing locked the method does nothing.
       */
      void unlockDirectory() {
         if (_lock != null) {
            try {
               _lock.release();
            } catch (IOException e) {
               Logger.getLogger().warn(e);
            }
         }

         if (_lockRAF != null) {
            try {
               _lockRAF.close();
            } catch (IOException e) {
               Logger.getLogger().warn(e);
            }
         }
      }

   }

}
