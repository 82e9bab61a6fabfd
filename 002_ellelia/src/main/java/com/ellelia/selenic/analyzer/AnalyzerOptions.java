/*
 * Parses the analyzer's command-line arguments into fields that the getters expose, substituting
 * defaults where an option was absent or invalid. parseArgs must run before any getter is
 * meaningful. Within it, -help, -machineId and -encodepass are handled first and cut the parse
 * short: help and encodepass print and terminate the process, and machineId returns early so every
 * other field keeps its initial value. Bad numeric values are logged and replaced by defaults. A
 * source path that does not exist terminates the process.
 */
package com.ellelia.selenic.analyzer;

import com.ellelia.selenic.logger.ULogger;
import com.ellelia.selenic.util.CryptUtil;
import com.ellelia.selenic.util.ISelenicAnalyzerArguments;
import com.ellelia.selenic.util.SessionLimit;
import com.ellelia.selenic.util.StringUtil;
import com.ellelia.xtest.common.api.ISystemService;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.ParseException;
import org.slf4j.helpers.MessageFormatter;

public class AnalyzerOptions implements ISelenicAnalyzerArguments {

	private boolean allLocators;
	private boolean publish;
	private boolean machineId;

	private String htmlReport;
	private String surefireLocation;

	private String sessionId;
	private String data;
	private String[] settingsLocations;
	private File[] sourceLocations;
	/**
	 * Stays at this default when the option is absent, blank or rejected by the SessionLimit
	 * constructor.
	 */
	private SessionLimit maxSessionDaysToAnalyze = SessionLimit.ANALYZER_DEFAULT;

	private boolean performanceBenchmarking;
	/**
	 * These defaults, 20 and 5, are repeated as the fallbacks passed to parsePositiveIntArgument,
	 * so both places must change together.
	 */
	private int performanceBenchmarkPercent = 20;
	private int performanceBenchmarkMinRuns = 5;

	public AnalyzerOptions() {
	}

	public void parseArgs(String[] args) {
		// Lookups ignore case and leading hyphens, so "-SESSIONID" and "--sessionid" both match
		// "sessionId".
		CaseInsensitiveOptions options = new CaseInsensitiveOptions();

		options.addOption("allLocators", false, Messages.get("analyzer.args.description.all.locators"));
		options.addOption("sessionId", true, Messages.get("analyzer.args.description.session.id"));
		options.addOption("data", true, Messages.get("analyzer.args.data.help"));

		//Surefire and report
		options.addOption("report", true, Messages.get("analyzer.args.description.report") + "report.html");
		// The help text ends with the same default glob that getSurefireLocation falls back to.
		options.addOption("surefire", true, Messages.get("analyzer.args.description.surefire") + "**/target/surefire-reports/");

		//Encoder
		options.addOption("encodepass", true, Messages.get("analyzer.args.description.encode.pass"));

		options.addOption("settings", true, Messages.get("analyzer.args.description.settings"));
		options.addOption("source", true, Messages.get("analyzer.args.description.source"));

		options.addOption("publish", false, Messages.get("analyzer.args.description.publish"));

		//Help
		options.addOption("help", Messages.get("analyzer.args.description.help"));
		// The two-argument overload declares a flag that takes no value.
		options.addOption("machineId", Messages.get("analyzer.args.description.machine.id"));

		options.addOption("maxSessionDaysToAnalyze", true, Messages.get("analyzer.args.description.maxSessionDaysToAnalyze"));

		options.addOption("performanceBenchmarking", false, Messages.get("analyzer.args.description.benchmark"));
		options.addOption("performanceBenchmarkingPercent", true, Messages.get("analyzer.args.description.benchmark.percent"));
		options.addOption("performanceBenchmarkingMinRuns", true, Messages.get("analyzer.args.description.benchmark.min.runs"));

		final CommandLineParser parser = new DefaultParser();
		try {
			final CommandLine cmd = parser.parse(options, args);
			// Help is checked before anything else, so "-help" with other options only prints
			// usage and exits with status 1.
			if (cmd.hasOption("help")) {
				final HelpFormatter formatter = new HelpFormatter();
				formatter.printHelp(Messages.get("analyzer.name"), options);
				System.exit(1);
			}

			// When this flag is set, parsing stops here, so every later option is ignored and the
			// getters return their initial values.
			machineId = cmd.hasOption("machineId");
			if (machineId) {
				return;
			}

			// Encoding a password is a standalone action that prints the result and exits with
			// status 1 without reading the other options.
			if (cmd.hasOption("encodepass")) {
				final String toEncode = cmd.getOptionValue("encodepass");
				System.out.println(MessageFormatter.format(Messages.get("encoded.password.prefix"), CryptUtil.encryptPassword(toEncode)).getMessage());
				System.exit(1);
			}

			allLocators = cmd.hasOption("allLocators");
			publish = cmd.hasOption("publish");
			surefireLocation = cmd.getOptionValue("surefire");
			sessionId = cmd.getOptionValue("sessionId");
			htmlReport = cmd.getOptionValue("report");
			data = cmd.getOptionValue("data");
			// getOptionValues yields null when the option is absent; getSettingsLocations turns
			// that into an empty array.
			settingsLocations = cmd.getOptionValues("settings");
			// This exits the process if any given path does not exist.
			sourceLocations = checkValidSourceLocations(cmd.getOptionValues("source"));

			String days = cmd.getOptionValue("maxSessionDaysToAnalyze");
			// A value that is present but rejected by the SessionLimit constructor is only logged,
			// and the default is kept.
			if (StringUtil.hasContent(days)) {
				try {
					maxSessionDaysToAnalyze = new SessionLimit(days);
				} catch (NumberFormatException e) {
					Logger.getLogger().info(Messages.get("invalid.max.session.days.to.analyze"), days);
				}
			}

			performanceBenchmarking = cmd.hasOption("performanceBenchmarking");
			// Percent and minimum runs are read only when benchmarking is on; otherwise, giving
			// either one just logs a warning and the defaults stay.
			if (performanceBenchmarking) {
				performanceBenchmarkPercent = parsePositiveIntArgument(cmd.getOptionValue("performanceBenchmarkingPercent"), "invalid.performance.benchmarking.percent", 20);
				performanceBenchmarkMinRuns = parsePositiveIntArgument(cmd.getOptionValue("performanceBenchmarkingMinRuns"), "invalid.performance.benchmarking.min.runs", 5);
			} else {
				reportIgnoredOption(cmd, "performanceBenchmarkingPercent", "ignored.performance.option");
				reportIgnoredOption(cmd, "performanceBenchmarkingMinRuns", "ignored.performance.option");
			}
		} catch (ParseException | UnsupportedEncodingException e) {
			ULogger.logThrowable(Logger.getLogger(), "Bad arguments to analyzer", e);
			System.exit(-1);
		}
	}

	public String getSurefireLocation() {
		if (surefireLocation == null) {
			return "**/target/surefire-reports/";
		}
		return surefireLocation;
	}

	public String getReportLocation() {
		return htmlReport;
	}

	/**
	 * This reports whether -surefire was given explicitly, while getSurefireLocation always
	 * returns a value.
	 */
	public boolean hasLocation() {
		return surefireLocation != null;
	}

	public String getSessionId() {
		return sessionId;
	}

	public boolean isRecommendingAllLocators() {
		return allLocators;
	}

	public boolean isPublish() {
		return publish;
	}

	public String getData() {
		return data;
	}

	public String[] getSettingsLocations() {
		return settingsLocations == null ? new String[]{} : settingsLocations;
	}

	public File[] getSourceLocations() {
		// The default is the working directory, so callers never receive null or an empty array
		// from this getter.
		return sourceLocations == null ? new File[]{new File(".")} : sourceLocations;
	}

	public SessionLimit getMaxSessionDaysToAnalyze() {
		return maxSessionDaysToAnalyze;
	}

	public boolean hasMachineId() {
		return machineId;
	}

	public boolean isPerformanceBenchmarking() {
		return performanceBenchmarking;
	}

	public int getPerformanceBenchmarkingPercent() {
		return performanceBenchmarkPercent;
	}

	public int getPerformanceBenchmarkingMinRuns() {
		return performanceBenchmarkMinRuns;
	}

	/**
	 * Examples: null returns the default without logging; "abc" and "-3" are logged and return the
	 * default; "0" passes the >= 0 test and returns 0; "15" returns 15.
	 */
	private static int parsePositiveIntArgument(final String argValue, final String errorMessageTemplate, final int defaultValue) {
		if (argValue == null) {
			return defaultValue;
		}
		boolean isPositiveInteger = true;
		int parsed = -1;
		try {
			parsed = Integer.parseInt(argValue);
			isPositiveInteger = parsed >= 0;
		} catch (NumberFormatException e) {
			isPositiveInteger = false;
		}
		if (!isPositiveInteger) {
			Logger.getLogger().info(Messages.get(errorMessageTemplate), argValue);
		}
		return isPositiveInteger ? parsed : defaultValue;
	}

	private static void reportIgnoredOption(final CommandLine cmd, final String arg, final String errorMessageTemplate) {
		if (cmd.hasOption(arg)) {
			Logger.getLogger().warn(Messages.get(errorMessageTemplate), arg);
		}
	}

	public void printMachineId(ISystemService systemService) {
		System.out.println(MessageFormatter.format(Messages.get("machine.id"), systemService.getMachineId()).getMessage());
	}

	/**
	 * Returns null when the option was absent, so the getter can apply its default. Only existence
	 * is tested, so an existing regular file passes as well as a directory. The first missing path
	 * logs an error and exits with status -1.
	 */
	private static File[] checkValidSourceLocations(String[] sourceLocationStrings) {
		if (sourceLocationStrings == null) {
			return null;
		}
		File[] files = new File[sourceLocationStrings.length];
		for (int i = 0; i < sourceLocationStrings.length; i++) {
			String sourceLocationString = sourceLocationStrings[i];
			File file = new File(sourceLocationString);
			if (!file.exists()) {
				Logger.getLogger().error("Invalid source location: {} is not a directory or does not exist", sourceLocationString);
				System.exit(-1);
			}
			files[i] = file;
		}
		return files;
	}
}
