package com.ellelia.selenic.analyzer;

import com.ellelia.selenic.report.HTMLReportWriter;
import com.ellelia.selenic.session.ISession;
import com.ellelia.selenic.session.ISessionStorage;
import com.ellelia.selenic.session.SessionStorage;
import com.ellelia.selenic.session.processor.AnalyzerSettings;
import com.ellelia.selenic.session.processor.ISessionHandler;
import com.ellelia.selenic.session.processor.JsonReportWriter;
import com.ellelia.selenic.session.processor.ProgressInfoHandler;
import com.ellelia.selenic.session.processor.SessionProcessor;
import com.ellelia.selenic.surefire.SurefireReportParser;
import com.ellelia.selenic.surefire.SurefireTestClass;
import com.ellelia.selenic.util.ClassUtil;
import com.ellelia.selenic.util.FileUtil;
import com.ellelia.selenic.util.ISelenicAnalyzerArguments;
import com.ellelia.selenic.util.StringUtil;
import com.ellelia.xtest.common.api.ISystemService;
import com.ellelia.xtest.selenic.dtp.SelenicDtpServicesProvider;
import com.ellelia.xtest.selenic.dtp.XMLReportWriter;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Command-line start of the analyzer: analyzes one recorded session (the most recent one unless
 * -sessionId names another) with the previous sessions as history and the Surefire results, and
 * writes an HTML report and, next to it, a JSON report.
 */
public final class AnalyzerMain {

	private static final String DEFAULT_REPORT = "report.html";
	private static final String DEFAULT_SETTINGS = "settings.properties";
	private static final String SCREENSHOTS_FOLDER = "screenshots";

	private AnalyzerMain() {
	}

	public static void main(String[] args) {
		AnalyzerOptions options = new AnalyzerOptions();
		options.parseArgs(args);
		System.exit(run(options));
	}

	/**
	 * Returns the exit code: 0 when the reports were written, 1 when there was nothing to analyze
	 * or the analysis failed.
	 */
	static int run(AnalyzerOptions options) {
		org.slf4j.Logger logger = Logger.getLogger();
		Properties settings = new Properties();
		// Files load in order and a later file overrides the same key from an earlier one. Any
		// unreadable file ends the run with 1 before services start.
		for (String location : options.getSettingsLocations()) {
			try (InputStream in = new FileInputStream(location)) {
				settings.load(in);
			} catch (IOException e) {
				logger.error(Messages.get("settings.not.read"), location, e.getMessage());
				return 1;
			}
		}
		// The first settings file also holds the license settings; its folder counts as the
		// installation folder.
		File licenseFile = options.getSettingsLocations().length > 0 ? new File(options.getSettingsLocations()[0])
				: ClassUtil.getUserFile(AnalyzerMain.class, DEFAULT_SETTINGS, false);
		// getUserFile may give null; the fallback is settings.properties relative to the working
		// directory.
		if (licenseFile == null) {
			licenseFile = new File(DEFAULT_SETTINGS);
		}
		SelenicDtpServicesProvider services = SelenicDtpServicesProvider.start(licenseFile.getAbsoluteFile(), settings,
				options.hasMachineId());
		try {
			// The machine-id request only prints and returns; no session is analyzed.
			if (options.hasMachineId()) {
				options.printMachineId(ServiceUtil.getService(ISystemService.class, services.getContext()));
				return 0;
			}
			boolean benchmarking = options.isPerformanceBenchmarking();
			// An unlicensed option is logged and turned off, and the analysis still runs without
			// it.
			if (benchmarking && !services.isPerformanceBenchmarkingLicensed()) {
				logger.error(Messages.get("performance.benchmarking.not.licensed"));
				benchmarking = false;
			}
			boolean publish = options.isPublish();
			if (publish && !services.isPublishLicensed()) {
				logger.error(Messages.get("publish.not.licensed"));
				publish = false;
			}
			return analyze(options, settings, benchmarking, publish);
		} finally {
			// Runs on every path, including the machine-id return and a failed analysis.
			services.shutdown();
		}
	}

	private static int analyze(ISelenicAnalyzerArguments options, Properties settings, boolean benchmarking, boolean publish) {
		org.slf4j.Logger logger = Logger.getLogger();
		try {
			ISessionStorage storage = SessionStorage.get(options.getData());
			ISession session;
			if (StringUtil.hasContent(options.getSessionId())) {
				session = storage.getSession(options.getSessionId());
				if (session == null) {
					logger.error(Messages.get("session.not.found"), options.getSessionId());
					return 1;
				}
			} else {
				session = storage.getLastSession();
				if (session == null) {
					logger.error(Messages.get("no.sessions"));
					return 1;
				}
			}

			Map<String, SurefireTestClass> testResults = SurefireReportParser.parse(options.getSurefireLocation());
			File htmlReport = new File(options.getReportLocation() != null ? options.getReportLocation() : DEFAULT_REPORT)
					.getAbsoluteFile();
			File reportDir = htmlReport.getParentFile();
			// The result is not checked, and an existing folder is fine.
			reportDir.mkdirs();
			// Strips only the last extension: "report.html" gives "report", "a.b.html" gives
			// "a.b", and a name without a dot stays as it is.
			String baseName = htmlReport.getName().replaceFirst("\\.[^.]*$", "");
			File jsonReport = new File(reportDir, baseName + ".json");
			// Screenshots of an earlier report in the same folder are replaced.
			Path screenshotFolder = reportDir.toPath().resolve(SCREENSHOTS_FOLDER);
			// Deleted before processing so the new report does not pick up old screenshots.
			FileUtil.deleteDir(screenshotFolder);

			AnalyzerSettings analyzerSettings = new AnalyzerSettings();
			analyzerSettings.setPerformanceBenchmarkingPercent(options.getPerformanceBenchmarkingPercent());
			analyzerSettings.setPerformanceBenchmarkingMinRuns(options.getPerformanceBenchmarkingMinRuns());
			AuxilliarySessionDataProvider dataProvider = new AuxilliarySessionDataProvider(options.isRecommendingAllLocators(),
					screenshotFolder, testResults, options.getSourceLocations(), analyzerSettings, benchmarking);

			// The writers are closed before the "report.written" lines are logged, so the files
			// are complete when they are announced.
			try (ProgressInfoHandler progress = new ProgressInfoHandler(logger, benchmarking);
					JsonReportWriter json = new JsonReportWriter(jsonReport)) {
				List<ISessionHandler> handlers = new ArrayList<>();
				handlers.add(progress);
				handlers.add(new HTMLReportWriter(htmlReport, session.getLicenseError(), storage.totalSessionCount() == 1, benchmarking));
				handlers.add(json);
				if (publish) {
					// Set on the shared settings before XMLReportWriter is created, so that writer
					// sees it.
					settings.setProperty("report.dtp.publish", Boolean.TRUE.toString());
					handlers.add(new XMLReportWriter(new File(reportDir, baseName + ".xml"), settings));
				}
				// Handlers run in list order: progress, HTML, JSON, then XML when publishing.
				new SessionProcessor(dataProvider, handlers.toArray(new ISessionHandler[0])).processSession(session,
						options.getMaxSessionDaysToAnalyze());
			}
			logger.info(Messages.get("report.written"), htmlReport);
			logger.info(Messages.get("report.written"), jsonReport);
			return 0;
		} catch (IOException e) {
			logger.error(Messages.get("analysis.failed"), e.getMessage());
			logger.debug(e.getMessage(), e);
			return 1;
		}
	}
}
