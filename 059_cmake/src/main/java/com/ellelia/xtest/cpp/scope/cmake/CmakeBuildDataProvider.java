package com.ellelia.xtest.cpp.scope.cmake;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.profiler.IPerformanceMeter;
import com.ellelia.xtest.cpp.api.commandline.ICommandLineData;
import com.ellelia.xtest.cpp.api.scope.IScopeComputer;
import com.ellelia.xtest.cpp.api.scope.ScopeComputationException;
import com.ellelia.xtest.cpp.util.EncodingUtil;
import com.ellelia.xtest.cpp.util.GroovyUtil;
import com.ellelia.xtest.cpp.util.IOUtil;
import com.ellelia.xtest.cpp.util.IterableUtil;
import com.ellelia.xtest.cpp.util.ProfilerUtil;
import com.ellelia.jtest.util.ServiceHelper;
import com.ellelia.xtest.cpp.util.build.InvalidCompilerConfigException;
import com.ellelia.xtest.cpp.util.build.UCompiler;
import com.ellelia.xtest.cpp.util.commandline.UCommandLine;
import com.ellelia.xtest.cpp.util.config.ConfigurationUtil;
import com.ellelia.xtest.cpp.util.scope.InputOptionCommandLineContributor;
import com.ellelia.xtest.cpp.util.string.IStringConstants;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Scope computer that turns a CMake compilation database into a .bdf file and then hands that file
 * to the other registered scope computers as an "-input" argument.
 */
public class CmakeBuildDataProvider implements IScopeComputer {
	/** 
	 * ID of the storage used by this class to place its data.
	 *
	 * @see ConfigurationUtil#getDataStorage(Properties, String, String).
	 */
	private static final String _STORAGE_ID = CmakeBuildDataProvider.class.getPackage().getName();
	/**
	 * Name of the bdf file stored in the CMake storage directory.
	 */
	private static final String _CPPTEST_BDF = "cpptest.bdf"; //$NON-NLS-1$
	
	/**
	 * Property in the properties file used to specify existing bdf file user can
	 * provide so that {@code compiler_commands.json} doesn't have to be parsed.
	 */
	private static final String _CMAKE_BDF_FILE_KEY = "cpptest.scope.cmake.bdf.file"; //$NON-NLS-1$
	
	/**
	 * Command line splitting strategy. The properties file can contain a key 
	 * with this name and its possible options are: 
	 * <ul>
	 *  <li>Groovy - use GroovyUtil.parseCommandLine(command),</li>
	 *  <li>None - do not split {@code compiler_commands.json:command},</li>
	 *  <li>Simple - use C++test's UCommandLine.splitCommandLine(sCommand, false),</li>
	 *  <li>GNU - use C++test's UCommandLine.splitCommandLine(sCommand, true),</li>
	 *  <li>MSVC - use C++test's UCommandLine.splitCmakeMSVCCommandLine(command).
	 *</ul>
	 * <p>
	 * If the key is not present or contains an unrecognised value, C++test's
	 * UCommandLine.splitCommandLine(sCommand, false) is used followed by command
	 * line preparation and stripping quotes (as in Pro versions of C++test).
	 * <p>
	 * The value is case insensitive.
	 */
	private static final String _CMAKE_COMMANDLINE_SPLITTING_KEY = "cpptest.scope.cmake.commandline.splitting"; //$NON-NLS-1$

	/**
	 * If the {@code Working Directory} and the project name computed as the
	 * name of the last directory of the {@code directory} element of the
	 * {@code compiler_commands.json} JSON data is not what you want use this
	 * property key to set it manually.
	 */
	private static final String _CMAKE_PROJECT_NAME_KEY = "cpptest.scope.cmake.project.name"; //$NON-NLS-1$

	/**
	 * The JSON data in {@code compiler_commands.json} may contain lists of
	 * arguments either as:
	 * <ul>
	 * <li>{@code "arguments" : [ "arg0", "arg1", "arg2", ... ] }, or as</li>
	 * <li>{@code "command" : "command_string"}</li>
	 * </ul> 
	 */
	private static final String _JSON_ARGUMENTS = "arguments"; //$NON-NLS-1$
	/**
	 * Key holding one command string; it is checked before "arguments", so an entry with both keys
	 * is always split from "command".
	 */
	private static final String _JSON_COMMAND = "command"; //$NON-NLS-1$
	/**
	 * Key for the directory; its value becomes working_dir and, unless overridden, its last path
	 * element becomes project_name.
	 */
	private static final String _JSON_DIRECTORY = "directory"; //$NON-NLS-1$

	/**
	 * OS X compile_commands.json output differs from Ubuntu, e.g. file() elements are missing.
	 * Ubuntu:<br/>
	 * [ { <b>"directory"</b>; "/home/cmake-options/output/../../test-cases/compiler_commands_json",
	 *     <b>"command"</b>: "/usr/bin/clang++-3.8 -DMAKE_TEST
	 *        -I/home/cmake-options/test-cases/compiler_commands_json/include
	 *        -std=c++1z -o main.cpp.o -c /home/cmake-options/test-cases/compiler_commands_json/src/main.cpp",
	 *     <b>"arguments"</b>: [ "/usr/bin/clang++-3.8", "-DMAKE_TEST", "-I/home/cmake-options/test-cases/compiler_commands_json/include", "-std=c++1z", "-o", "main.cpp.o", "-c", "/home/cmake-options/test-cases/compiler_commands_json/src/main.cpp" ],
	 *     <b>"file"</b>: "/home/cmake-options/test-cases/compiler_commands_json/src/main.cpp"
	 *   },
	 *   { <b>"directory"</b>: "/home/cmake-options/output/../../test-cases/compiler_commands_json",
	 *     <b>"command"</b>: "/usr/bin/clang++-3.8 -DMAKE_TEST
	 *                        -I/home/cmake-options/test-cases/compiler_commands_json/include
	 *                        -std=c++1z -o multiply.cpp.o -c /home/cmake-options/test-cases/compiler_commands_json/src/multiply.cpp",
	 *     <b>"arguments"</b>: [ "/usr/bin/clang++-3.8", "-DMAKE_TEST", "-I/home/cmake-options/test-cases/compiler_commands_json/include", "-std=c++1z", "-o", "multiply.cpp.o", "-c", "/home/cmake-options/test-cases/compiler_commands_json/src/multiply.cpp" ],
	 *     <b>"file"</b>: "/home/cmake-options/test-cases/compiler_commands_json/src/multiply.cpp" 
	 *   },
	 *   { <b>"directory"</b>: "/home/cmake-options/output/../../test-cases/compiler_commands_json", 
	 *     <b>"command"</b>: "/usr/bin/clang++-3.8 -DMAKE_TEST
	 *     			-I/home/cmake-options/test-cases/compiler_commands_json/include 
	 *     			-std=c++1z -o add.cpp.o -c /home/cmake-options/test-cases/compiler_commands_json/src/add.cpp",
	 *     <b>"arguments"</b>: [ "/usr/bin/clang++-3.8", "-DMAKE_TEST", "-I/home/cmake-options/test-cases/compiler_commands_json/include", "-std=c++1z", "-o", "add.cpp.o", "-c", "/home/cmake-options/test-cases/compiler_commands_json/src/add.cpp" ],
	 *     <b>"file"</b>: "/home/cmake-options/test-cases/compiler_commands_json/src/add.cpp"
	 *   }
	 *   ]
	 * OS X:
	 * [ { "command": "/Library/Developer/CommandLineTools/usr/bin/c++  -g    -I/home/cmake-options/test-cases/compiler_commands_json/include    -o CMakeFiles/mycproject.dir/src/multiply.cpp.o -c /home/cmake-options/test-cases/compiler_commands_json/src/multiply.cpp",
	 *     "directory": "/home/cmake-options/output/../../test-cases/compiler_commands_json"
	 *   }
	 * , { "command": "/Library/Developer/CommandLineTools/usr/bin/c++  -g    -I/home/cmake-options/test-cases/compiler_commands_json/include    -o CMakeFiles/mycproject.dir/src/main.cpp.o -c /home/cmake-options/test-cases/compiler_commands_json/src/main.cpp",
	 *     "directory": "/home/cmake-options/output/../../test-cases/compiler_commands_json"
	 *   }
	 * , { "command": "/Library/Developer/CommandLineTools/usr/bin/c++  -g    -I/home/cmake-options/test-cases/compiler_commands_json/include    -o CMakeFiles/mycproject.dir/src/add.cpp.o -c /home/cmake-options/test-cases/compiler_commands_json/src/add.cpp",
	 *     "directory": "/home/cmake-options/output/../../test-cases/compiler_commands_json"
	 *   }
	 * ]
	 */

	/**
	 * Gets testable inputs according to specified options in
	 * <code>commandLineData</code>.
	 *
	 * @param commandLineData
	 *        Current command line data object with information from the parsed
	 *        command line options.
	 * @param context
	 *        current context
	 * @return List with testable inputs according to <code>commandLineData</code>.
	 */
	@Override
	public Iterable<ITestableInput> computeScope(ICommandLineData commandLineData, IResultsServiceContext context) throws ScopeComputationException {
		// The meter is not stopped if an exception leaves this method, so the stop call below runs
		// only on success.
		IPerformanceMeter meter = ProfilerUtil.getProfiler("C++test Scope Profiler").getMeter(CmakeBuildDataProvider.class, "CmakeBuildDataProvider.computeScope"); //$NON-NLS-1$ //$NON-NLS-2$
		meter.start();

		IterableUtil.IterableAggregator<ITestableInput> testableInputs = new IterableUtil.IterableAggregator<>();
		Set<File> usedBdfFiles = new HashSet<>();
		//iterate over all arguments "-input xxxx" and get those which point to JSON file
		List<String[]> arguments = commandLineData.getOptionArguments("-input", InputOptionCommandLineContributor.ID); //$NON-NLS-1$
		// Only "-input" values ending in ".json" are claimed here; they are marked handled so
		// other contributors skip them, and all other inputs are left alone.
		if(arguments != null) {
			for(String[] asInputArguments : arguments) {
				if (asInputArguments.length < 1) {
					continue;
				}

				String sJsonFile = asInputArguments[0];
				if (sJsonFile != null && sJsonFile.endsWith(".json")) { //$NON-NLS-1$
					commandLineData.addHandledInputArgument(sJsonFile);

					File json = new File(sJsonFile);
				    // A missing JSON file aborts the whole computation instead of being skipped.
				    if (!json.isFile()) {
				    	throw new ScopeComputationException(Messages.getFormatted(Messages.CmakeBuildDataProvider_NON_EXISTING_JSON_FILE, json.getAbsolutePath()));					        
				    }
					testableInputs.addIterable(getTestableInputs(json, context, usedBdfFiles));
				}
			}
		}

		//iterate over all arguments "-json xxxx" and get those which point to JSON file
		arguments = commandLineData.getOptionArguments(CommandLineContributor.OPT_JSON, CommandLineContributor.ID);
		// Unlike "-input", "-json" values are taken whatever their extension, and they are not
		// marked as handled.
		if(arguments != null) {
			for(String[] asInputArguments : arguments) {
				if (asInputArguments.length < 1) {
					continue;
				}

				String sJsonFile = asInputArguments[0];
				if (sJsonFile != null) {
					File json = new File(sJsonFile);
				    if (!json.isFile()) {
				    	throw new ScopeComputationException(Messages.getFormatted(Messages.CmakeBuildDataProvider_NON_EXISTING_JSON_FILE, json.getAbsolutePath()));					        
				    }
					testableInputs.addIterable(getTestableInputs(json, context, usedBdfFiles));
				}
			}
		}
		
		meter.stop();

		return testableInputs;
	}
	
	/**
	 * Gets the testable inputs from specified JSON file in <code>jsonFile</code>.
	 *
	 * @param jsonFile
	 *        JSON file to be parsed
	 * @param context
	 *        current context
	 * @param usedBdfFiles
	 *        .bdf files already used for another JSON file in this run
	 * @return Iterable with compilation units - it is empty when the .bdf file
	 *         is not available.
	 * @throws ScopeComputationException
	 */
	private static Iterable<ITestableInput> getTestableInputs(File jsonFile, IResultsServiceContext context, Set<File> usedBdfFiles) throws ScopeComputationException {
		IConsole console = ConsoleServiceUtil.getConsoleSafe(context);
		console.writeln(Messages.getFormatted(Messages.CmakeBuildDataProvider_COLLECTING_BUILD_DATA, jsonFile));

		Properties config = context.getPreferences();
		
		// Get and validate compiler family
		String sCompilerIDPattern = config.getProperty("cpptest.compiler.family"); //$NON-NLS-1$
		// The compiler family is validated before any .bdf work, so a bad configuration fails
		// before a file is read or written.
		try {
			UCompiler.validateCompilerConfig(sCompilerIDPattern);
		} catch (InvalidCompilerConfigException exc) {
			throw new ScopeComputationException(exc.getMessage(), exc);
		}
		
		File bdfFile;
		try {
			String sBdfFile = config.getProperty(_CMAKE_BDF_FILE_KEY, null);
			if (sBdfFile != null) {
				// A user-supplied .bdf path is used instead of the per-JSON cache directory, and
				// it is regenerated there too when stale.
				bdfFile = IOUtil.getCanonicalFileSymlinkSafe(new File(sBdfFile));
			} else {
				File cacheDirectory = ConfigurationUtil.getDataStorage(config, _STORAGE_ID, jsonFile.getAbsolutePath());
				bdfFile = new File(cacheDirectory, _CPPTEST_BDF);
			}

			// The cached .bdf is reused only when it is strictly newer than the JSON and was not
			// used for another JSON in this run; equal timestamps force regeneration.
			if (bdfFile.exists() && bdfFile.isFile() && bdfFile.lastModified() > jsonFile.lastModified() && !usedBdfFiles.contains(bdfFile)) {
				Logger.getLogger().debug("up to date .bdf file " + bdfFile); //$NON-NLS-1$
			} else {
				//  remove outdated bdf file if exists
				if (bdfFile.isFile()) {
					// If the delete fails, json2Bdf still tries to write over the same file; the
					// warning is only logged.
					if (!bdfFile.delete()) {
						Logger.getLogger().warn("Inconsistent build options warning - could not remove outdated existing .bdf file " + bdfFile); //$NON-NLS-1$
					}
				}

				// Create new bdf file
				long startTime = System.currentTimeMillis();
				json2Bdf(jsonFile, bdfFile, config);
				Logger.getLogger().info("Parsing cmake json build file finished [" + (System.currentTimeMillis() - startTime) + " ms]"); //$NON-NLS-1$ //$NON-NLS-2$ 
			}
			usedBdfFiles.add(bdfFile);
		} catch (Exception e) {
			// Every failure, including I/O and parse errors from json2Bdf, is reported as one
			// cannot-create message with the cause kept.
			throw new ScopeComputationException(Messages.CmakeBuildDataProvider_CANNOT_CREATE_BDF, e);
		}

		// prepare testable inputs from .bdf file
		IterableUtil.IterableAggregator<ITestableInput> testableInputs = new IterableUtil.IterableAggregator<>();
		
		//have to use other CDP components for creating scope / testable inputs
		if (bdfFile.isFile()) {
			// Every registered scope computer is called, this class included; the synthetic
			// arguments below give only "-input" with a .bdf path, so this class finds no ".json"
			// there and adds nothing.
			List<IScopeComputer> scopeComputers = ServiceUtil.getServices(IScopeComputer.class);
			if (scopeComputers != null) {
				// Minimal command line that exposes only "-input <bdf>" to the other computers;
				// all other options look absent.
				ICommandLineData commandLineData = new ICommandLineData() {
					@Override
					public boolean hasOption (String sOptionName, String sContributorId) {
						return "-input".equals(sOptionName); //$NON-NLS-1$
					}
					
					@Override
					public List<String[]> getOptionArguments (String sOptionName, String sContributorId) {
						if ("-input".equals(sOptionName)) { //$NON-NLS-1$
							List<String []> arguments = new ArrayList<>();
							arguments.add(new String[] {bdfFile.getAbsolutePath()});
							return arguments;
						} else {
							return null;
						}
					}
					
					@Override
					public Collection<String> getUnhandledInputArguments (){
						// Returns null instead of an empty collection, so callers of this
						// synthetic object must handle null.
						return null;
					}
					
					@Override
					public void addHandledInputArgument(String arg) {
						// NOP
					}
				};
				for(IScopeComputer computer : scopeComputers) {
					try {
						testableInputs.addIterable(computer.computeScope(commandLineData, context));
					} catch(ScopeComputationException sce) {//don't wrap ScopeComputationException in ScopeComputationException
						// Scope errors are rethrown unchanged and stop the remaining computers;
						// any other failure is reported and the loop goes on.
						throw sce;
                                        } catch (Throwable thr){
                                                ServiceHelper.reportErrorInService(computer, thr);
                                        }
				}
			}
		} else {
			// Reached when no .bdf exists after generation, e.g. the path points to a directory;
			// an empty result is returned instead of an error.
			console.separator();
			console.writeln(Messages.CmakeBuildDataProvider_CANNOT_CREATE_BDF);
		}

		return testableInputs;
	}
		
	/**
	 * Converts the JSON compilation database into a .bdf file.
	 * @param jsonFile
	 * @param bdfFile
	 * @param config
	 * @throws IOException
	 */
	static void json2Bdf(File jsonFile, File bdfFile, Properties config) throws IOException {
		StringBuilder bdfContents = new StringBuilder();

		List<Map<String, Object>> jsonData = GroovyUtil.parseCompileCommandsJson(jsonFile);
		Logger.getLogger().debug("compiler_commands.json:" + jsonData); //$NON-NLS-1$
				
		for(Map<String, Object> bdfSectionMap : jsonData) {
			// Each entry gets a header even when no command line is found, so the file can hold
			// headers with no fields.
			bdfContents.append("---------------- build info ----------------") //$NON-NLS-1$
						.append(IStringConstants.LINE_SEPARATOR);
			
			// A missing "directory" gives null; new File(null) then throws, which is caught below
			// and falls back to the current directory name.
			String directory = (String) bdfSectionMap.get(_JSON_DIRECTORY);
			
			// The configured project name, when set, is used for every entry alike.
			String projectName = config.getProperty(_CMAKE_PROJECT_NAME_KEY);
			if (projectName == null) {
				try {
					projectName = new File(directory).getName();
				} catch (Exception e) {
					Logger.getLogger().debug(e);
				}
				if (projectName == null) {
					// fallback to current working directory name
					projectName = new File("").getAbsoluteFile().getName(); //$NON-NLS-1$
				}
			}
			
			List<String> splitCommandLine = null;
			if (bdfSectionMap.containsKey(_JSON_COMMAND)) {
				splitCommandLine = getCommandLineFromCommand((String) bdfSectionMap.get(_JSON_COMMAND),
						config.getProperty(_CMAKE_COMMANDLINE_SPLITTING_KEY));
			} else if (bdfSectionMap.containsKey(_JSON_ARGUMENTS)) {
				Object arguments = bdfSectionMap.get(_JSON_ARGUMENTS);				
				if (arguments instanceof List<?>) {
					splitCommandLine = getCommandLineFromArguments((List<?>) arguments);
				}
			} else {
				Logger.getLogger().warn("Unsupported json format - cannot get command line."); //$NON-NLS-1$
			}
	
			// Entries with no usable command line keep only their header line.
			if (splitCommandLine != null) {
				Logger.getLogger().debug("Final command line arguments: " + splitCommandLine); //$NON-NLS-1$
				bdfContents.append("working_dir=").append(directory).append(IStringConstants.LINE_SEPARATOR);
				bdfContents.append("project_name=").append(projectName).append(IStringConstants.LINE_SEPARATOR);
				for (String arg : splitCommandLine) {
					bdfContents.append("arg=").append(arg).append(IStringConstants.LINE_SEPARATOR); //$NON-NLS-1$
				}
			}
		}
		// Written in the platform's native encoding, which is presumably what the .bdf reader
		// expects.
		Files.write(bdfFile.toPath(), bdfContents.toString().getBytes(EncodingUtil.getNativeEncoding()));		
	}
	
	/**
	 * Turns each JSON array element into a string; a null element would throw here.
	 */
	private static List<String> getCommandLineFromArguments(List<?> arguments) {
		Logger.getLogger().debug("Json data - '" + _JSON_ARGUMENTS + "': " + arguments) ; //$NON-NLS-1$ //$NON-NLS-2$
		List<String> theArgs = new ArrayList<>();
		for (Object arg : arguments) {
			theArgs.add(arg.toString());
		}
		return theArgs;
	}

	/**
	 * Splits the compiler command string according to the given splitting strategy.
	 */
	private static List<String> getCommandLineFromCommand(String command, String splittingStrategy) {
		Logger.getLogger().debug("Json data - '" + _JSON_COMMAND + "': " + command);				
		List<String> splitCommandLine;
		if ("groovy".equalsIgnoreCase(splittingStrategy)) { //$NON-NLS-1$
			splitCommandLine = GroovyUtil.parseCommandLine(command);
			Logger.getLogger().debug("Splitting compiler_commands.json:command using Groovy CommandArgumentParser"); //$NON-NLS-1$
		} else if ("none".equalsIgnoreCase(splittingStrategy)) { //$NON-NLS-1$
			// The whole command stays one argument, compiler path and flags included.
			splitCommandLine = Arrays.asList(command);
			Logger.getLogger().debug("Not splitting compiler_commands.json:command"); //$NON-NLS-1$
		} else if ("simple".equalsIgnoreCase(splittingStrategy)) { //$NON-NLS-1$
			splitCommandLine = Arrays.asList(UCommandLine.splitCommandLine(command, false));
			Logger.getLogger().debug("Splitting compiler_commands.json:command using UCommandLine.splitCommandLine"); //$NON-NLS-1$
		} else if ("gnu".equalsIgnoreCase(splittingStrategy)) { //$NON-NLS-1$
			splitCommandLine = Arrays.asList(UCommandLine.splitCommandLine(command, true));
			Logger.getLogger().debug("Splitting compiler_commands.json:command using GNU splitting strategy"); //$NON-NLS-1$
		} else if ("msvc".equalsIgnoreCase(splittingStrategy)) { //$NON-NLS-1$
			splitCommandLine = Arrays.asList(UCommandLine.splitCmakeMSVCCommandLine(command));
			Logger.getLogger().debug("Splitting compiler_commands.json:command using MSVC splitting strategy"); //$NON-NLS-1$
		} else {
			// Default when the key is absent or unrecognised, compared without regard to case.
			Logger.getLogger().warn("Using default command line splitting strategy (same as Pro)");//$NON-NLS-1$
			String[] as = UCommandLine.splitCommandLine(command, false);
			as = UCommandLine.prepareCmdLine(as);
			for (int i = 0; i < as.length; ++i) {					
				// Quotes are stripped only in this default path; the named strategies return
				// tokens as their splitters produce them.
				as[i] = UCommandLine.unquoteString(as[i]);
			}
			splitCommandLine = Arrays.asList(as);
		}
		return splitCommandLine;
	}
}
