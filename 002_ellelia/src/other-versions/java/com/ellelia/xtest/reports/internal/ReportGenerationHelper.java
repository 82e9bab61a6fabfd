package com.ellelia.xtest.reports.internal;

import com.ellelia.xtest.chart.ChartService;
import com.ellelia.xtest.chart.api.IChartService;
import com.ellelia.xtest.common.LocalSettingsUtil;
import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.services.DefaultServicesProvider;
import com.ellelia.xtest.common.services.RawServiceContext;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.reports.api.IReportPublisherService;
import com.ellelia.xtest.reports.api.IReportTransformerDescription;
import com.ellelia.xtest.reports.api.IReportTransformerService;
import com.ellelia.xtest.reports.api.IReportsService;
import com.ellelia.xtest.reports.internal.mail.MailReportPublisher;
import com.ellelia.xtest.reports.internal.transformers.HtmlReportTransformer;
import com.ellelia.xtest.reports.internal.transformers.PdfReportTransformerFactory;
import com.ellelia.xtest.reports.publish.XRestReportPublisher;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseDefinitionProvider;
import com.ellelia.xtest.services.api.license.ILicenseInfo;
import com.ellelia.xtest.services.api.license.ILicenseListener;
import com.ellelia.xtest.services.api.license.ILicenseService;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Helper class to create reports from xml using the enabled transformers. The report settings
 * are taken from the settings file given by the 'settings' system property.
 */
public class ReportGenerationHelper {

    static IParasoftServiceContext _context;

    public static void main(String[] asArgs) {

        // check params
        String sXMLDir = System.getProperty("reports.xml.dir");
        // Each missing or invalid property prints a message and returns, so main never throws for
        // bad input.
        if (UString.isEmptyTrimmed(sXMLDir)) {
            System.out.println("'reports.xml.dir' property is required");
            return;
        }
        File xmlDir = new File(sXMLDir);
        if (!xmlDir.isDirectory()) {
            System.out.println("Specfied direcory does not exist: " + xmlDir.getAbsolutePath());
            return;
        }

        String sSettingsFile = System.getProperty("settings");
        if (UString.isEmptyTrimmed(sSettingsFile)) {
            System.out.println("'settings' property is required");
            return;
        }
        //report settings
        File settingsFile = new File(sSettingsFile);
        if (!settingsFile.isFile()) {
            System.out.println("Setup: Settings file does not exist: " + settingsFile.getAbsolutePath());
            return;
        } else {
            // An unreadable settings file is logged and ends the run without generating anything.
            try {
                Properties preferences = LocalSettingsUtil.load(settingsFile);
                // The context is stored in the static field before any service is created. Every
                // later step reads its settings from it.
                _context = new RawServiceContext(preferences);
            } catch (IOException e) {
                Logger.getLogger().error(e);
                return;
            }
        }

        //initialize ServiceProvider
        ReportServicesProvider.init();

        // A null result means the directory could not be listed. An empty directory gives an empty
        // array, and the loops then do nothing.
        File[] aXmlReports = getReports(xmlDir);
        if (aXmlReports == null) {
            return;
        }

        ReportsService reportService = new ReportsService(_context);
        List<IReportTransformerDescription> transformers = getEnabledTransformers(reportService, _context);
        // Transformers form the outer loop, so each enabled format is applied to every XML report
        // before the next format starts.
        for (IReportTransformerDescription transformer : transformers) {
            for (File xmlFile : aXmlReports) {
                // Each output path is xmlDir/output/<xml name without extension><transformer
                // display name>. For "a.xml" and display name "HTML" this gives "output/aHTML"
                // under the xml directory.
                String sLocation = xmlDir + File.separator + "output" + File.separator
                        + FileUtil.getNoExtensionName(xmlFile) + transformer.getDisplayName();
                System.out.println("Transforming report to: " + sLocation + " using xml report: " + xmlFile);
                try {
                    // A failure for one file and transformer is printed and skipped, so the other
                    // reports are still generated.
                    File generatedReport = reportService.generateReport(EmptyProgressMonitor.getInstance(),
                            "transformerReporter", transformer.getId(), xmlFile, sLocation);
                    System.out.println("Generated: " + generatedReport.getName());
                } catch (Exception exc) {
                    exc.printStackTrace();
                }

            }
        }
    }

    /**
     * Keeps only the available transformers whose lower-cased id matches a configured format.
     * Order follows getAvailableTransformers, not the configured list.
     */
    static List<IReportTransformerDescription> getEnabledTransformers(IReportsService service,
            IParasoftServiceContext context) {
        List<IReportTransformerDescription> enabled = new ArrayList<IReportTransformerDescription>();
        IReportTransformerDescription[] transformers = service.getAvailableTransformers();
        List<String> formats = getReportFormats(context);
        // "xml" is always added, so an XML transformer, if one is available, is enabled even when
        // no formats are configured.
        formats.add("xml");

        for (IReportTransformerDescription transformer : transformers) {
            // Ids are lower-cased to match the lower-cased names from getReportFormats. A setting
            // of " PDF " therefore matches an id of "pdf".
            String sId = transformer.getId().toLowerCase();
            if (formats.contains(sId)) {
                enabled.add(transformer);
            }
        }
        return enabled;
    }

    /**
     * Return enabled formats, or an empty list if no formats are configured
     * @param context - context to get settings
     * @return lower-cased, trimmed format names
     */
    public static List<String> getReportFormats(IParasoftServiceContext context) {
        List<String> result = new ArrayList<String>();
        // With no "report.format" property the list is empty. Empty entries such as those in
        // "pdf,,html" stay in the list as "".
        String sFormatsString = context.getPreferences().getProperty("report.format");
        if (sFormatsString != null) {
            for (String sFormat : sFormatsString.split(",")) {
                result.add(sFormat.toLowerCase().trim());
            }
        } else {
            return result;
        }
        return result;
    }

    /**
    * Returns the XML report files from the given directory
    */

    private static File[] getReports(File xmlDirs) {
        // The match is by suffix and is case-sensitive, so "a.XML" is not picked up.
        String[] asFilenames = xmlDirs.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".xml");
            }
        });
        // File.list returns null when the path is not a directory or an I/O error occurs.
        if (asFilenames == null) {
            return null;
        }

        File[] aReportFiles = new File[asFilenames.length];
        for (int i = 0; i < aReportFiles.length; i++) {
            aReportFiles[i] = new File(xmlDirs, asFilenames[i]);
        }
        return aReportFiles;
    }

    /**
     * License service that reports every requirement as enabled, with no limit and no current
     * license. Listener registration is ignored.
     */
    private static class LicenseServiceMock implements ILicenseService {
        private final List<ILicenseDefinitionProvider> _providers = new ArrayList<ILicenseDefinitionProvider>();
        private final List<String> _activatedControllers = new ArrayList<String>();

        public boolean isEnabled(String sRequirementCode) {
            return true;
        }

        public boolean isEnabled(String sRequirementCode, String sAnalyzerId) {
            return true;
        }

        public void activateLicense(String sControllerId) {
            _activatedControllers.add(sControllerId);
        }

        public int getLimit(String sRequirementCode) {
            // -1 is returned for every requirement code.
            return -1;
        }

        public ILicenseInfo getCurrentLicense(String toolId) {
            return null;
        }

        public ILicenseDefinitionProvider[] getDefinitionProviders() {
            return _providers.toArray(new ILicenseDefinitionProvider[_providers.size()]);
        }

        public void addListener(ILicenseListener listener) {
        }

        public void removeListener(ILicenseListener listener) {
        }

        public String generateIdeLicense(String sControllerId) {
            return null;
        }

        public String getSignature() {
            return "Daz3Towc7wFHYD6gIs1RsEvdrkRG06qI1xs6lZZQMWHSVZRPv9ICZHa2COe4ctqDhv+MbGiAkFDEODIKsB/9LrJDE/4xfTElLr3DhHRZFPnCOPgY7HZhOpryOuL8yZ7xExeA0kEzBWJcQBDWn7MDGW35IHHC4/Kc3SwIMrI7RrCwc8ErbWhI71dwoyMqbM68o7CMS5Hsp1Y5rcxncxLzQO2vbX4BqNTSx4HQXk8TeLit015lZ6pN0eAaiJf1saz44kKMz57IvXH+NazEsB3EB226BWOP3rOngbGz2PJwz5dSi/E/J++pCf3kZtqVsIECFZyCC4ZBkKdZwiTWblGoTg==";
        }

    }

    /**
     * Services provider for this standalone run, installed once as the global provider.
     */
    public static final class ReportServicesProvider extends DefaultServicesProvider {

        private static ReportServicesProvider INSTANCE = null;

        private ReportServicesProvider() {
            super();
        }

        /**
         * Synchronized and guarded by the null check, so repeated calls never register the
         * services twice.
         */
        public static synchronized void init() {
            if (INSTANCE == null) {
                INSTANCE = new ReportServicesProvider();
                // The provider is set globally before its services are registered. Lookups that
                // happen in between would find nothing.
                ServiceUtil.setServicesProvider(INSTANCE);
                INSTANCE.initialize();
            }
        }

        private void initialize() {
            registerService(IChartService.class, new ChartService());
            registerService(IReportTransformerService.Factory.class, new PdfReportTransformerFactory());
            registerService(IReportTransformerService.class, new HtmlReportTransformer());
            // Two publishers are registered under the same interface, so both mail and XRest
            // publishers are offered.
            registerService(IReportPublisherService.class, new MailReportPublisher());
            registerService(IReportPublisherService.class, new XRestReportPublisher());
            registerService(ILicenseService.class, new LicenseServiceMock());
        }
    }
}
