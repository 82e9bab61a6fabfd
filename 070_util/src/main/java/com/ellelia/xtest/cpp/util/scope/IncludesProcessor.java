/*
 * Runs an external collector process, cpptestcc1, once per source file, in parallel, to record
 * every header that source includes into a per-source data file, and decides whether that recorded
 * data is still current. collectIncludes hands the sources to a Parallelizer with this object as
 * worker, so doJob receives the sources. doJob skips current sources; otherwise it writes a
 * temporary config file, builds the command line, runs the process, reports failures, and on
 * success rewrites the stored up-to-date identifier and caches the data file timestamp. The check
 * is timestamp-based or hash-based, chosen once per JVM and held in a static field. Static caches
 * are shared across worker threads and guarded by synchronization.
 */
package com.ellelia.xtest.cpp.util.scope;

import com.ellelia.xtest.common.api.IProjectFileTestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.cpp.api.build.IBuildData;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.util.CppTestEnvironmentUtil;
import com.ellelia.xtest.cpp.util.EncodingUtil;
import com.ellelia.xtest.cpp.util.FileEncodingUtil;
import com.ellelia.xtest.cpp.util.FileUtil;
import com.ellelia.xtest.cpp.util.IOUtil;
import com.ellelia.xtest.cpp.util.IStaticAnalyzerConsts;
import com.ellelia.xtest.cpp.util.IncrementalAnalysisUtil;
import com.ellelia.xtest.cpp.util.IterableUtil;
import com.ellelia.xtest.cpp.util.Logger;
import com.ellelia.xtest.cpp.util.build.CustomProjectData;
import com.ellelia.xtest.cpp.util.build.CustomProjectDataProvider;
import com.ellelia.xtest.cpp.util.build.UCompiler;
import com.ellelia.xtest.cpp.util.commandline.UCommandLine;
import com.ellelia.xtest.cpp.util.config.ConfigurationUtil;
import com.ellelia.xtest.cpp.util.config.UCpptestProperties;
import com.ellelia.xtest.cpp.util.options.ICppOptionConstants;
import com.ellelia.xtest.cpp.util.process.Parallelizer;
import com.ellelia.xtest.cpp.util.process.ProcessOutputWriter;
import com.ellelia.xtest.cpp.util.process.ProcessRunner;
import com.ellelia.xtest.cpp.util.process.UExitCodes;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.results.api.IResultsServiceContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Collects dependency data including all included files.
 * 
 */
public class IncludesProcessor implements Parallelizer.IWorker {
	/** Unknown hash value. */
	final static Integer _UNKNOWN_HASH = 0;

	/** Name of file containing options hash. */
	final static String _OPTIONS_HASH_FILE_NAME = ".checksums"; //$NON-NLS-1$

	/** Name of file with the dependency information. */
	final static String _IPRO_OUTPUT_FILE_NAME = "output.ipro"; //$NON-NLS-1$

	/** Temporary directory for compile process analysis. */
	final static String _IPRO_TMP_DIR_NAME = "tmp";

	/** Root directory name for ipro data files. */
	private static final String _IPRO_DATA_ROOT_DIR_NAME = "com.ellelia.xtest.cpp.ipro"; //$NON-NLS-1$

	/** Properties key for enabling advanced up-to-date check. */
	private static final String _IPRO_ADVANCED_UP_TO_DATE_CHECK = "cpptest.scope.uptodate.check.enabled"; //$NON-NLS-1$
	/**
	 * Properties key selecting the hash-based check; only the exact value "false" switches to
	 * timestamp-based checking, and any other value or absence keeps hashing.
	 */
	private static final String _IPRO_HASHBASED_UP_TO_DATE_CHECK = "cpptest.hash.based.uptodate.check.enabled"; //$NON-NLS-1$

	/** Special mode for heavy load tests. */
	@SuppressWarnings("boxing")
	private static final boolean _HEAVY_LOAD_TEST_MODE = Boolean.getBoolean("com.ellelia.xtest.cpp.heavy.load.test.mode"); //$NON-NLS-1$

	/**
	 * Shared by all worker threads; console output for one source is written inside synchronized
	 * (_console) blocks so two workers' messages do not interleave.
	 */
	private final IResultsServiceContext _context;
	private final IConsole _console;

	/**
	 * Stays null when getInstance throws FileNotFoundException, so doJob tests for null before
	 * adding project psrc files.
	 */
	private CustomProjectDataProvider _customProjectDataProvider = null;

	/**
	 * Constructor.
	 */
	public IncludesProcessor(IResultsServiceContext context) {
		_context = context;
		_console = ConsoleServiceUtil.getConsoleSafe(context);

		// A missing provider is only logged; the processor still works, but without
		// project-specific psrc files.
		try {
			_customProjectDataProvider = CustomProjectDataProvider.getInstance();
		} catch (FileNotFoundException exc) {
			Logger.getLogger().warn(exc);
		}
	}

	/**
	 * Collects dependency data of specified sources.
	 */
	public void collectIncludes(Iterable<ISourceFileScope> sources) {
		// The iterator is consumed by the Parallelizer, so sources must be iterable once; this
		// object is the worker whose doJob receives each job.
		Parallelizer parallelizer = new Parallelizer(new IterableUtil.IteratorAdapter<ISourceFileScope>(sources.iterator()), this,
				_context);

		// Any Throwable from the parallel run is caught and logged, so collectIncludes does not
		// throw; sources not yet processed keep their old data.
		try {
			_console.writeln(Messages.IncludesProcessor_COLLECTING_HEADER_FILES_DATA);
			parallelizer.run();
		} catch (Throwable thr) {
			_console.writeln(Messages.IncludesProcessor_UNEXPECTED_ERROR_COMPUTING_HEADER_FILES);
			Logger.getLogger().error(thr);
		}
	}

	/**
	 * Gets the header files collected for the given source.
	 */
	public Collection<File> getCollectedIncludes(ISourceFileScope sourceFile) {
		// Reads the same output.ipro path that doJob configured cpptestcc1 to write; an absent
		// file yields an empty set rather than an error.
		File iproOutputFile = getDataFile(sourceFile, _context.getPreferences());
		return getHeaderFiles(iproOutputFile);
	}

	@Override
	public void doJob(Object job, String sWorkerId) {
		// Jobs of any other type are only logged, because the Parallelizer passes them as Object.
		if (job instanceof ISourceFileScope) {
			ISourceFileScope source = (ISourceFileScope) job;
			long startTime = System.currentTimeMillis();
			File configFile = null;
			File compilerCommandFile = null;
			ProcessOutputWriter outputWriter = null;
			try {
				File iproOutputFile = getDataFile(source, _context.getPreferences());
				// An up-to-date source skips the process entirely but still falls through to the
				// timing log below.
				if (isIncludesDataUpToDate(source, _context.getPreferences())) {
					Logger.getLogger().debug("Header files data up-to-date for " + source.getName()); //$NON-NLS-1$
				} else {
					// Without a compiler ID no compiler config file can be named; the early return
					// still runs the finally block, which finds all temporaries null.
					if (source.getBuildData().getCompilerID() == null) {
						_console.writeln(Messages.getFormatted(Messages.IncludesProcessor_COMPILER_NOT_CONFIGURED,
								ScopeUtil.getSourceFileDisplayName(source)));
						return;
					}
					String tmpDir = getTmpDataDir(source, _context.getPreferences()).getAbsolutePath();
					// The data directory must exist before the temporary psrc files and ipro.out
					// are created inside it.
					iproOutputFile.getParentFile().mkdirs();

					File workingDir = source.getBuildData().getWorkingDir();
					String[] sEnvironment = source.getBuildData().getEnvironment();
					// This temporary psrc file carries the fixed analyzer options and the output
					// path; it is deleted in finally unless preservation is requested.
					configFile = createLocalConfigFile(iproOutputFile, iproOutputFile.getParentFile(), source
							.getBuildData().getCompilerID(), tmpDir);

					// The command grows in this order: platform prefix, the cpptestcc1 executable,
					// the local config file, global psrc files, project psrc files, and finally
					// the compiler command or its file.
					List<String> cpptestccCommand = new ArrayList<String>();
					cpptestccCommand
							.addAll(UCommandLine.getPrefixCommandForCpptestcc(workingDir.getAbsolutePath()));
					cpptestccCommand.add(
							new File(CppTestEnvironmentUtil.getCppTestExecutablesDir(), "cpptestcc1").getPath()); //$NON-NLS-1$
					cpptestccCommand
							.add(ICppOptionConstants.OPT_CONFIG_FILE.getCommandLineFormat(configFile.getAbsolutePath()));
					// Global psrc files go before project ones, so the project files come later on
					// the command line.
					handlePsrcFiles(_context.getPreferences().getProperty("cpptest.config.psrc.file"),
							cpptestccCommand);
					// Project psrc files apply only to sources that belong to a project and only
					// when the provider loaded and reports data.
					if (_customProjectDataProvider != null && _customProjectDataProvider.isAvailable()
							&& source instanceof IProjectFileTestableInput) {
						CustomProjectData projectData = _customProjectDataProvider.getCustomProjectData(((IProjectFileTestableInput) source).getProjectName());
						if (projectData != null) {
							handlePsrcFiles(projectData.getProjectDataProperties().get("psrc"),
									cpptestccCommand);
						}
					}

					List<String> compilerCommand = new ArrayList<String>();
					String sCompilerWrapper = _context.getPreferences().getProperty(
							"cpptest.compiler.wrapper"); //$NON-NLS-1$
					// A blank or whitespace-only wrapper is ignored; otherwise it becomes the
					// first token, and the build command follows it.
					if (!UString.isEmptyStringTrimmed(sCompilerWrapper)) {
						compilerCommand.add(sCompilerWrapper);
					}
					compilerCommand.addAll(Arrays.asList(source.getBuildData().getBuildCommand()));

					Logger.getLogger().info(sWorkerId + "(compiler command):" + compilerCommand.toString()); //$NON-NLS-1$
					synchronized (_console) {
						// The displayed command always shows the "--" form, even when the real
						// command passes the compiler command through a file below.
						List<String> displayCommand = new ArrayList<String>();
						displayCommand.addAll(cpptestccCommand);
						displayCommand.add("--"); //$NON-NLS-1$
						displayCommand.addAll(compilerCommand);
						_console.separator(MessageSeverity.LOW);
						_console.writeln(Messages.getFormatted(Messages.IncludesProcessor_COLLECTING_HEADER_FILES_FOR, ScopeUtil
								.getSourceFileDisplayName(source)));
						_console.writeln(displayCommand.toString(), MessageSeverity.LOW);
						_console.separator(MessageSeverity.LOW);
					}
					// Unless the separator mode is enabled, cpptestcc1 reads the compiler command from a temporary psrc file.
					if (Boolean.getBoolean("cpptest.compiler.command.separator.enabled")) { //$NON-NLS-1$
						cpptestccCommand.add("--"); //$NON-NLS-1$
						cpptestccCommand.addAll(compilerCommand);
					} else {
						// Written into the data directory next to the other temporary psrc file,
						// one token per line, and removed in finally unless preserved.
						compilerCommandFile = createTempConfigFile(iproOutputFile.getParentFile(), compilerCommand);
						cpptestccCommand.add(IStaticAnalyzerConsts.OPT_COMPILER_COMMAND_FILE
								.getCommandLineFormat(compilerCommandFile.getAbsolutePath()));
					}

					Logger.getLogger().info(sWorkerId + "(cpptestcc command):" + cpptestccCommand.toString()); //$NON-NLS-1$

					ProcessRunner runner = new ProcessRunner(cpptestccCommand, workingDir.getAbsolutePath(),
							sEnvironment, _context.getPreferences());

					// ipro.out sits beside output.ipro and .checksums in the same per-source data
					// directory.
					File iproOutput = getProcessOutFile(source, _context.getPreferences(), "ipro.out");
					// Defaults to 10 lines; a non-numeric property value is logged and the default
					// kept.
					int printedLines = 10;
					try {
						printedLines = Integer.parseInt(_context.getPreferences().getProperty("cpptest.output.error.max.lines", "10"));
					} catch (NumberFormatException e) {
						Logger.getLogger().warn("Invalid STDERR out printed lines number", e); //$NON-NLS-1$
					}
					outputWriter = new ProcessOutputWriter (iproOutput, printedLines);
					// stdout and stderr share one writer, so collectedOutput holds both streams
					// mixed in arrival order.
					runner.setStderrWriter(outputWriter, false, false);
					runner.setStdoutWriter(outputWriter, false, false);

					runner.runProcess();
					int exitCode = runner.getExitCode();

					String collectedOutput = outputWriter.getContents();
					// A null status is handled as success: the output is echoed and the cache
					// updated; a non-null status is reported as an error and leaves the stored
					// identifier unchanged.
					UExitCodes.ProcessStatus status = UExitCodes.handleCpptestCCExitCode(exitCode, collectedOutput);
					UExitCodes.CpptestCCStatistics.processFinished(status, false);

					if (status != null) {
						String sMessage = UExitCodes.getCommonMessage(Messages.IncludesProcessor_COLLECTING_HEADER_FILES, ScopeUtil
								.getSourceFileDisplayName(source), status);
						Logger.getLogger().warn(sMessage);
						synchronized (_console) {
							_console.separator(MessageSeverity.HIGH);
							_console.writeln(Messages.getFormatted(Messages.ERROR, sMessage), MessageSeverity.HIGH);
							_console.writeln(status.exitMessage, MessageSeverity.HIGH);
							_console.separator(MessageSeverity.HIGH);
						}
						_context.reportSetupResult(UExitCodes.getCommonSetupResult(sMessage, status,
								2, source));
					} else {
						// Output from a successful run is printed only when the writer collected
						// at least one line.
						if(outputWriter.collectedLines() > 0)
						{
							_console.writeln(collectedOutput);
						}
					}
					if (status == null) {
						// The identifier is rewritten only after success, so a failed run never
						// marks its data as current.
						updateCache(source, _context.getPreferences());
					}
				}
				Logger.getLogger().info(
						"Headers collected for " + source.getName() + " [" + (System.currentTimeMillis() - startTime) + " ms]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			} catch (Throwable thr) {
				Logger.getLogger().error(thr);
			} finally {
				// Setting the system property com.ellelia.xtest.cpp.psrc.preserve keeps both
				// temporary psrc files on disk for inspection.
				if (configFile != null && !Boolean.getBoolean("com.ellelia.xtest.cpp.psrc.preserve")) { //$NON-NLS-1$
					configFile.delete();
				}
				if (compilerCommandFile != null && !Boolean.getBoolean("com.ellelia.xtest.cpp.psrc.preserve")) { //$NON-NLS-1$
					compilerCommandFile.delete();
				}
				// Closed last, after the process has finished writing to it.
				if(outputWriter != null) {
					outputWriter.close();
				}
			}
		} else {
			Logger.getLogger().warn("Cannot do this kind of job " + job); //$NON-NLS-1$
		}
	}

	/**
	 * Each source gets its own directory under the ipro root, keyed by its element ID;
	 * output.ipro, .checksums and ipro.out all live there.
	 */
	public static File getDataFile(ISourceFileScope source, Properties config) {
		File dataDir = ConfigurationUtil.getDataStorage(config, _IPRO_DATA_ROOT_DIR_NAME, ConfigurationUtil.getSourceFileElementId(source));
		return new File(dataDir, _IPRO_OUTPUT_FILE_NAME);
	}

	/**
	 * Temporary storage is separate from the data directory and is passed to cpptestcc1 as its tmp
	 * directory.
	 */
	public static File getTmpDataDir(ISourceFileScope source, Properties config) {
		return ConfigurationUtil.getTmpDataStorage(config, _IPRO_DATA_ROOT_DIR_NAME, ConfigurationUtil.getSourceFileElementId(source));
	}
	
	private static File getProcessOutFile (ISourceFileScope source, Properties config, String name) {
		File dataDir = ConfigurationUtil.getDataStorage(config, _IPRO_DATA_ROOT_DIR_NAME, ConfigurationUtil.getSourceFileElementId(source));
		return new File(dataDir, name);
	}
	
	/**
	 * Splits a semicolon-separated list and adds one config-file option per existing file;
	 * "a.psrc;gone.psrc" with only a.psrc present adds one option and warns about gone.psrc. A
	 * null list adds nothing.
	 */
	private static void handlePsrcFiles (String sPsrcFiles, List<String> cmdLine) {
		if (sPsrcFiles == null) {
			return;
		}
		String[] files = sPsrcFiles.split(";"); //$NON-NLS-1$
		for (String file : files) {
			File psrc = new File(file).getAbsoluteFile();
			if (psrc.isFile()) {
				cmdLine.add(ICppOptionConstants.OPT_CONFIG_FILE.getCommandLineFormat(psrc.getPath()));
			} else {
				Logger.getLogger().warn("Non existing psrc file not added into commandline: " + psrc); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Checks for up-to-date.
	 * @return <code>true</code> if the includes data is up-to-date and, when the check based on file timestamps
	 *         is enabled, the ipro data file is older than the timestamp argument
	 */
	public static boolean isIncludesDataUpToDate(ISourceFileScope source, Properties config, long timestamp) {
		
		// The basic check runs first; the timestamp comparison is applied only in timestamp mode,
		// and hash mode ignores the timestamp argument.
		if (!isIncludesDataUpToDate(source, config)) {
			IncrementalAnalysisUtil.logUpToDateCheckFailed(source, "Includes data are not up-to-date."); //$NON-NLS-1$
			return false;
		}
		if (isTimestampBasedUpToDateCheck(config)) {
			File iproFile = getDataFile(source, config);
			// Strictly greater: with the data file modified at 1000 ms, a timestamp of 1000 fails
			// and 1001 passes.
			boolean bResult = timestamp > iproFile.lastModified();
			if (!bResult) {
				IncrementalAnalysisUtil.logUpToDateCheckFailed(source, "Timestamp based check failed."); //$NON-NLS-1$
			}
			return bResult;
		}
		return true;
	}

	/**
	 * Checks whether the collected includes data of the given source is up-to-date.
	 */
	public static boolean isIncludesDataUpToDate(ISourceFileScope source, Properties config) {
		// Heavy load test mode treats all data as current, so no process is ever run.
		if (_HEAVY_LOAD_TEST_MODE) {
			return true;
		}
		File iproFile = getDataFile(source, config);
		// A missing data file means collection never ran or its output was removed.
		if (!iproFile.exists()) {
			IncrementalAnalysisUtil.logUpToDateCheckFailed(source, "Missing ipro data file."); //$NON-NLS-1$
			return false;
		}
		// check compile options used for dependency data
		if (!buildOptionsUpToDate(source, config, iproFile)) {
			return false;
		}
		if (!isTimestampBasedUpToDateCheck(config)) {
			return true;
		}
		long iproFileTimeStamp = iproFile.lastModified();
		// A cached timestamp equal to the data file's current one means this data file was already
		// validated since the cache was filled.
		if (quickUpToDateCheck(iproFile, iproFileTimeStamp)) {
			return true;
		}
		// A source modified after the data file means its includes may have changed.
		if (source.getFileLocation().lastModified() > iproFileTimeStamp) {
			IncrementalAnalysisUtil.logUpToDateCheckFailed(source,
					"Timestamp base check failed, source file modification time older than ipro data file."); //$NON-NLS-1$
			return false;
		}
		// Advanced checking is on when the key is absent or exactly "true"; any other present
		// value trusts the data after the source timestamp test.
		if (config.containsKey(_IPRO_ADVANCED_UP_TO_DATE_CHECK) &&
			!Boolean.TRUE.toString().equals(config.getProperty(_IPRO_ADVANCED_UP_TO_DATE_CHECK))) {
			return true;
		}
		long startTime = System.currentTimeMillis();
		// Each header listed in the data file must be strictly older than the data file itself.
		IproDataFileProcessor iproDataFileProcessor = new IproDataFileProcessor(iproFileTimeStamp);
		try {
			IOUtil.scanFile(iproFile, null, iproDataFileProcessor, false);
		} catch (IOException e) {
			IncrementalAnalysisUtil.logUpToDateCheckFailed(source,
					"Timestamp based check failed, failed to scan ipro data file."); //$NON-NLS-1$
			return false;
		}
		boolean bResult = false;
		if (iproDataFileProcessor.getResult()) {
			// Caching the data file timestamp lets the next check return through
			// quickUpToDateCheck without rescanning headers.
			writeCache(iproFile.getPath(), iproFileTimeStamp);
			bResult = true;
		}
		if (!bResult) {
			IncrementalAnalysisUtil.logUpToDateCheckFailed(source, "Timestamp based check failed, included file modified."); //$NON-NLS-1$
		}
		Logger.getLogger().info("IPro file up to date check (" + iproFile.getPath() + ") [" + (System.currentTimeMillis() - startTime) + " ms] - " + bResult);  //$NON-NLS-1$//$NON-NLS-2$
		return bResult;
	}

	/**
	 * Hits only when the cached value equals the given timestamp, so a data file rewritten with a
	 * new modification time misses and gets a full check.
	 */
	public static boolean quickUpToDateCheck(File iproFile, long iproFileTimeStamp) {
		// quick check
		Long cachedIproFileTimeStamp = readCache(iproFile.getPath());
		if (cachedIproFileTimeStamp != null && cachedIproFileTimeStamp.equals(iproFileTimeStamp)) {
			Logger.getLogger().debug("IPro file is up to date (quick)."); //$NON-NLS-1$
			return true;
		}
		return false;
	}

	/**
	 * Update cache for given source
	 * 
	 * @param source
	 * @param config
	 */
	public static void updateCache(ISourceFileScope source, Properties config) {
		// The identifier is written first, and computing it in hash mode reads the freshly written
		// data file to hash its headers.
		writeUpToDateId(source, config);
		File iproFile = getDataFile(source, config);
		if (iproFile.exists()) {
			writeCache(iproFile.getPath(), iproFile.lastModified());
		}
	}

	/**
	 * _TIMESTAMP_CACHE holds both data file timestamps and header timestamps, keyed by path, so
	 * every access locks the map.
	 */
	private static void writeCache(String sKey, Long value) {
		synchronized (_TIMESTAMP_CACHE) {
			_TIMESTAMP_CACHE.put(sKey, value);
		}
	}

	private static Long readCache(String sKey) {
		synchronized (_TIMESTAMP_CACHE) {
			return _TIMESTAMP_CACHE.get(sKey);
		}
	}

	/**
	 * Clears only the timestamp cache; header content hashes and psrc hashes stay cached.
	 */
	public static void clearTimestampCache() {
		synchronized (_TIMESTAMP_CACHE) {
			_TIMESTAMP_CACHE.clear();
		}
	}

	/**
	 * Get combined identifier for given source that includes options and source hash.
	 * Only in case if hash based up-to-date check is enabled, <code>null</code> otherwise.
	 * If null is returned hash based check is disabled or failed.
	 */
	public static String getUpToDateIdentifier(ISourceFileScope source, Properties config) {
		// Null in timestamp mode; otherwise the trimmed content of the checksum file, or null when
		// that file is missing.
		if (isTimestampBasedUpToDateCheck(config)) {
			return null;
		}
		String sUpToDateIdentifier = getOptionsHash (source, config);
		if (sUpToDateIdentifier != null) {
			return sUpToDateIdentifier.trim();
		} else {
			return null;
		}
	}

	/**
	 * Compares the stored identifier by growing prefixes: with stored
	 * "bld_cmd=1a|src=2b|incl=3c|psrc=4d", it checks "bld_cmd=1a", then adds "|src=2b", then
	 * "|incl=3c", then "|psrc=4d", and each failed step logs its own reason.
	 */
	private static boolean buildOptionsUpToDate(ISourceFileScope source, Properties config,
			File iproFile) {
		String sHash = getOptionsHash(source, config);
		if (sHash == null) {
			IncrementalAnalysisUtil.logUpToDateCheckFailed(source, "Checksum file not found."); //$NON-NLS-1$
			return false;
		}
		// Compared on every call, so a changed build command or compiler ID invalidates data in
		// both modes.
		String sOptionsHash = calculateOptionsHash(source.getBuildData());
		if (!sHash.startsWith(sOptionsHash)) {
			IncrementalAnalysisUtil.logUpToDateCheckFailed(source, "Build command changed."); //$NON-NLS-1$
			return false;
		}

		if (isTimestampBasedUpToDateCheck(config)) {
			return true;
		}

		// In hash mode a cached matching data file timestamp skips rehashing the source, headers
		// and psrc files.
		if (quickUpToDateCheck(iproFile, iproFile.lastModified())) {
			return true;
		}

		String sSourceHash = calculateSourceHash(source);
		if (sSourceHash == null) {
			IncrementalAnalysisUtil.logUpToDateCheckFailed(source, "Source hash calculation failed."); //$NON-NLS-1$
			return false;
		}
		StringBuilder sbUpToDateId = new StringBuilder();
		sbUpToDateId.append(sOptionsHash).append("|").append(sSourceHash); //$NON-NLS-1$
		if (!sHash.startsWith(sbUpToDateId.toString())) {
			IncrementalAnalysisUtil.logUpToDateCheckFailed(source, "Source modified."); //$NON-NLS-1$
			return false;
		}
		// Header hashes come from the paths listed in the existing data file, so this step depends
		// on the last collection's output.
		String sHeadhersHash = calculateHeadersHash(source, config);
		if (sHeadhersHash == null) {
			return false;
		}
		sbUpToDateId.append("|").append(sHeadhersHash); //$NON-NLS-1$
		if (!sHash.startsWith(sbUpToDateId.toString())) {
			IncrementalAnalysisUtil.logUpToDateCheckFailed(source, "Included file modified."); //$NON-NLS-1$
			return false;
		}
		String sPsrcHash = calculatePsrcsHash(source, config);
		sbUpToDateId.append("|").append(sPsrcHash); //$NON-NLS-1$
		if (sHash.startsWith(sbUpToDateId.toString())) {
			// The cache is filled only when all four segments match.
			writeCache(iproFile.getPath(), iproFile.lastModified());
			return true;
		}
		IncrementalAnalysisUtil.logUpToDateCheckFailed(source, "Psrc files modified."); //$NON-NLS-1$
		return false;
	}

	/**
	 * Hex of the source content hash with the "src=" prefix, or null when FileUtil returns no
	 * hash.
	 */
	private static String calculateSourceHash(ISourceFileScope source) {
		Integer hash = FileUtil.getFileContentHash(source.getFileLocation());
		return hash != null ? _SOURCE_HASH_PREFIX +  Integer.toHexString(hash) : null;
	}

	/**
	 * Sums the cached content hashes of all listed headers; a scan IOException is only logged, so
	 * a partial sum can still be returned.
	 */
	private static String calculateHeadersHash(ISourceFileScope source, Properties config) {
		File iproFile = getDataFile(source, config);
		IproDataFileHashProcessor iproDataFileProcessor = new IproDataFileHashProcessor();
		try {
			IOUtil.scanFile(iproFile, null, iproDataFileProcessor, false);
		} catch (IOException e) {
			Logger.getLogger().warn("Ipro data file up to date check error", e); //$NON-NLS-1$
		}
		Integer hash = iproDataFileProcessor.getHash();
		return hash != null ? _HEADERS_HASH_PREFIX +  Integer.toHexString(hash) : null;
	}
	
	/**
	 * Returns the whole checksum file content, or null when the file is absent.
	 */
	private static String getOptionsHash(ISourceFileScope source, Properties config) {
		File optionsHashFile = getOptionsHashFile(source, config);
		if (!optionsHashFile.exists()) {
			return null;
		}
		return IOUtil.readFile(optionsHashFile);
	}

	/**
	 * Overwrites .checksums with the current identifier in the native encoding; a write failure is
	 * only logged, so the next check fails and collection reruns.
	 */
	private static void writeUpToDateId(ISourceFileScope source, Properties config) {
		Writer writer = null;
		try {
			// using OutputSteam instead of FileWriter to be able to set charset
			writer = new OutputStreamWriter(
					Files.newOutputStream(getOptionsHashFile(source, config).toPath()), EncodingUtil.getNativeEncoding());
			writer.write(calculateUpToDateId(source, config));
			writer.flush();
		} catch (IOException e) {
			Logger.getLogger().warn("Failed to write options hash.", e); //$NON-NLS-1$
		} finally {
			IOUtil.close(writer);
		}
	}

	/**
	 * Timestamp mode stores only the build command segment; hash mode appends the source, headers
	 * and psrc segments, each separated by "|".
	 */
	private static String calculateUpToDateId(ISourceFileScope source, Properties config) {
		StringBuilder sb = new StringBuilder();
		sb.append(calculateOptionsHash(source.getBuildData()));
		if (!isTimestampBasedUpToDateCheck(config)) {
			sb.append("|").append(UString.getNotNullString(calculateSourceHash(source))); //$NON-NLS-1$
			sb.append("|").append(UString.getNotNullString(calculateHeadersHash(source, config))); //$NON-NLS-1$
			sb.append("|").append(calculatePsrcsHash(source, config)); //$NON-NLS-1$
		}
		return sb.toString();
	}
	
	/**
	 * Project psrc hashes are computed once per project name per JVM and are not cleared anywhere
	 * in this class.
	 */
	private static final Map<String, Integer> _PROJECT_PSRC_HASH_CACHE = new HashMap<String, Integer>();
	private static Integer _GLOBAL_PSRC_HASH_CACHE = null;
	
	/**
	 * Synchronized so both psrc caches are filled once; sources without a project use the global
	 * hash, and project sources use global * 31 + project hash.
	 */
	private static synchronized String calculatePsrcsHash(ISourceFileScope source, Properties config) {
		if(!(source instanceof IProjectFileTestableInput)) {
			return _PSRC_HASH_PREFIX + Integer.toHexString(getGlobalPsrcHash(config));
		}
		Integer projectHash = _PROJECT_PSRC_HASH_CACHE.get(((IProjectFileTestableInput)source).getProjectName());
		if(projectHash == null) {
			CustomProjectDataProvider projectDataProvider = null;
			try {
				projectDataProvider = CustomProjectDataProvider.getInstance();
			} catch (FileNotFoundException ex) {
				Logger.getLogger().debug("Failed to get project data provider instance for psrc hash calculation."); //$NON-NLS-1$
			}
			
			// The project hash is seeded with the global hash, so a change to either psrc set
			// changes the project segment.
			int hash = getGlobalPsrcHash(config);
			if(projectDataProvider != null && projectDataProvider.isAvailable()) {
				CustomProjectData projectData = projectDataProvider.getCustomProjectData(((IProjectFileTestableInput)source).getProjectName());
				if(projectData != null) {
					String sPsrcFiles = projectData.getProjectDataProperties().get("psrc"); //$NON-NLS-1$
					hash = hash * 31 + calcualtePsrcHash(sPsrcFiles);
				}
			}
			projectHash = hash;
			_PROJECT_PSRC_HASH_CACHE.put(((IProjectFileTestableInput)source).getProjectName(), projectHash);
		}
		return _PSRC_HASH_PREFIX + Integer.toHexString(projectHash);
	}
	
	/**
	 * Computed from the first config passed in; later calls reuse that value even if their config
	 * lists other psrc files.
	 */
	private static int getGlobalPsrcHash(Properties config) {
		if(_GLOBAL_PSRC_HASH_CACHE == null) {
			_GLOBAL_PSRC_HASH_CACHE = calcualtePsrcHash(config.getProperty("cpptest.config.psrc.file")); //$NON-NLS-1$
		}
		return _GLOBAL_PSRC_HASH_CACHE;
	}

	/**
	 * Rolling hash over existing files in list order: for files with hashes h1 and h2 the result
	 * is h1 * 31 + h2. Missing files and null hashes are skipped, and a null list gives 0.
	 */
	private static int calcualtePsrcHash(String sPsrcFiles) {
		if (sPsrcFiles == null) {
			return 0;
		}
		int hash = 0;
		String[] files = sPsrcFiles.split(";"); //$NON-NLS-1$
		for (String file : files) {
			File psrc = new File(file).getAbsoluteFile();
			if (psrc.isFile()) {
				Integer psrcHash = FileUtil.getFileContentHash(psrc);
				if (psrcHash != null) {
					hash = hash * 31 + psrcHash;
				}
			}
		}
		return hash;
	}

	/**
	 * Sums hashCode * 31 of each build command token, plus the compiler ID, with int overflow
	 * wrapping, so reordering tokens gives the same hash: ["gcc","-c"] and ["-c","gcc"] both give
	 * ("gcc".hashCode() + "-c".hashCode()) * 31.
	 */
	private static String calculateOptionsHash(IBuildData buildData) {
		int hash = 0;
		for (String s : buildData.getBuildCommand()) {
			hash += s.hashCode() * 31;
		}
		String sCompilerId = buildData.getCompilerID();
		if (sCompilerId != null) {
			hash += sCompilerId.hashCode() * 31;
		}
		return _BLD_CMD_HASH_PREFIX + Integer.toHexString(hash);
	}

	/**
	 * The checksum file lives in the same per-source directory as output.ipro.
	 */
	private static File getOptionsHashFile(ISourceFileScope source, Properties config) {
		File dataDir = ConfigurationUtil.getDataStorage(config, _IPRO_DATA_ROOT_DIR_NAME, ConfigurationUtil.getSourceFileElementId(source));
		return new File(dataDir, _OPTIONS_HASH_FILE_NAME);
	}

	/**
	 * Each line of the data file is taken as one header path; duplicate lines collapse in the set.
	 */
	private static Set<File> getHeaderFiles(File dataFile) {
		Set<File> headers = new HashSet<File>();
		BufferedReader reader = null;
		try {
			if (dataFile.isFile()) {
				reader = new BufferedReader( new InputStreamReader(Files.newInputStream(dataFile.toPath()), EncodingUtil.getNativeEncoding()));
				for (String sLine = reader.readLine(); sLine != null; sLine = reader.readLine()) {
					headers.add(new File(sLine));
				}
			}
		} catch (IOException exc) {
			Logger.getLogger().error(exc);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException exc) {
					Logger.getLogger().error(exc);
				}
			}
		}
		return headers;
	}

	/**
	 * Records failure and returns false at the first header whose timestamp is not strictly older
	 * than the data file; a missing header has lastModified 0 and so counts as older.
	 */
	private static class IproDataFileProcessor implements IOUtil.ILineProcessor {

		private boolean _bResult = true;
		private final long _timestamp;

		public IproDataFileProcessor(long timestamp) {
			_timestamp = timestamp;
		}

		@Override
		public boolean processLine(String sLine) throws IOException {
			if (sLine == null) {
				return true;
			}
			Long fileTimeStamp;
			// Header timestamps are cached process-wide, so a header edited later is not noticed
			// until clearTimestampCache runs.
			synchronized (_TIMESTAMP_CACHE) {
				fileTimeStamp = _TIMESTAMP_CACHE.get(sLine);
				if (fileTimeStamp == null) {
					fileTimeStamp = new File(sLine).lastModified();
					_TIMESTAMP_CACHE.put(sLine, fileTimeStamp);
				}
			}
			if (_timestamp > fileTimeStamp) {
				return true;
			}
			_bResult = false;
			return false;
		}

		public boolean getResult() {
			return _bResult;
		}
	}

	/**
	 * Adds up per-header content hashes; the sum ignores order, and missing or unhashable headers
	 * contribute _UNKNOWN_HASH.
	 */
	private static class IproDataFileHashProcessor implements IOUtil.ILineProcessor {

		private int _hash = 0;

		@Override
		public boolean processLine(String sLine) throws IOException {
			if (sLine == null) {
				return true;
			}
			Integer fileHash;
			// Header content hashes are cached by path in _HASH_CACHE, which clearTimestampCache
			// does not reset.
			synchronized (_HASH_CACHE) {
				fileHash = _HASH_CACHE.get(sLine);
				if (fileHash == null) {
					File file = new File(sLine);
					fileHash = file.isFile() ? FileUtil.getFileContentHash(file) : _UNKNOWN_HASH;
					if (fileHash == null) {
						fileHash = _UNKNOWN_HASH;
					}
					_HASH_CACHE.put(sLine, fileHash);
				}
			}
			_hash += fileHash;
			return true;
		}

		public Integer getHash() {
			return _hash;
		}
	}

	/**
	 * Prefixes label the segments of the identifier stored in .checksums.
	 */
	private static final String _BLD_CMD_HASH_PREFIX = "bld_cmd=";
	private static final String _SOURCE_HASH_PREFIX = "src="; //$NON-NLS-1$
	private static final String _HEADERS_HASH_PREFIX = "incl="; //$NON-NLS-1$
	private static final String _PSRC_HASH_PREFIX = "psrc="; //$NON-NLS-1$

	private static final Map<String, Long> _TIMESTAMP_CACHE = new HashMap<String, Long>();
	private static final Map<String, Integer> _HASH_CACHE = new HashMap<String, Integer>();
	/**
	 * Null until the first check; after that the mode is fixed for the JVM.
	 */
	private static Boolean _TIMESTAMPS_BASED_UPTODATE = null;

	/**
	 * Synchronized so the mode is read from the first config only once, even with many worker
	 * threads.
	 */
	private static synchronized boolean isTimestampBasedUpToDateCheck(Properties config) {
		if (_TIMESTAMPS_BASED_UPTODATE == null) {
			//noinspection boxing
			String sHashBasedUpToDateCheck = config.getProperty(_IPRO_HASHBASED_UP_TO_DATE_CHECK);
			_TIMESTAMPS_BASED_UPTODATE = Boolean.FALSE.toString().equals(
				sHashBasedUpToDateCheck);
		}
		return _TIMESTAMPS_BASED_UPTODATE;
	}

	/**
	 * Builds the options for one cpptestcc1 run: the compiler config, the workspace, ipro and
	 * static analysis enabled, the other analyses and the original command disabled, plus the
	 * output file and tmp directory, then adds the multi-thread and file-encoding options.
	 */
	private File createLocalConfigFile(File iproOutputFile, File dataDir, String sCompilerId, String tmpDir) throws IOException {

		List<String> configEntries = new ArrayList<String>();
		configEntries
				.add(IStaticAnalyzerConsts.OPT_COMPILER_CFG_FILE.getPsrcFormat(UCompiler.getCompilerConfigFile(
						sCompilerId, true)));
		configEntries.add(IStaticAnalyzerConsts.OPT_WORKSPACE.getPsrcFormat(UCpptestProperties.getWorkspaceLocation()));
		configEntries.add(IStaticAnalyzerConsts.OPT_RUN_IPRO.getPsrcFormat(true));
		configEntries.add(IStaticAnalyzerConsts.OPT_RUN_PPRO.getPsrcFormat(false));
		configEntries.add(IStaticAnalyzerConsts.OPT_RUN_CWC.getPsrcFormat(false));
		configEntries.add(IStaticAnalyzerConsts.OPT_RUN_COVERAGE_ANALYSIS.getPsrcFormat(false));
		configEntries.add(IStaticAnalyzerConsts.OPT_RUN_STATIC_ANALYSIS.getPsrcFormat(true));
		configEntries.add(IStaticAnalyzerConsts.OPT_RUN_ORIGINAL_COMMAND.getPsrcFormat(false));
		configEntries.add(IStaticAnalyzerConsts.OPT_IPRO_OUTPUT_FILE.getPsrcFormat(iproOutputFile));
		configEntries.add(ICppOptionConstants.OPT_TMP_DIR.getPsrcFormat(tmpDir));
		UCompiler.configureMultiThreadPpro(sCompilerId, _context.getPreferences(), configEntries);
		FileEncodingUtil.configureFileEncodingOptions(configEntries);
		return createTempConfigFile(dataDir, configEntries);
	}

	/**
	 * Create temporary file including all the content provided with parameter 'entries'.
	 * 
	 * @return the temporary file object
	 */
	private static File createTempConfigFile(File directory, Collection<String> entries) throws IOException {
		// The file name gets a unique suffix between "cpptestcc_" and ".psrc", so parallel workers
		// sharing a directory do not collide; each entry is written on its own line with the
		// platform separator.
		File configFile = File.createTempFile("cpptestcc_", ".psrc", directory); //$NON-NLS-1$ //$NON-NLS-2$
		Writer writer = new OutputStreamWriter(
				Files.newOutputStream(configFile.toPath()), EncodingUtil.getNativeEncoding());

		String LINE_SEP = UString.getLineSeparator();
		try {
			for (String sEntry : entries) {
				writer.write(sEntry);
				writer.write(LINE_SEP);
			}
		} finally {
			// Closing in finally releases the file handle even when a write fails, though the
			// partly written file remains.
			writer.close();
		}
		return configFile;
	}

}
