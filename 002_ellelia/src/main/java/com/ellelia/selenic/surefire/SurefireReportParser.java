package com.ellelia.selenic.surefire;

import com.ellelia.selenic.logger.ULogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads Surefire XML reports (testsuite/testcase elements) into results per test class.
 */
public final class SurefireReportParser {

    private static final String NL_TESTCASE = "testcase"; //$NON-NLS-1$
    private static final String NL_CLASSNAME = "classname"; //$NON-NLS-1$
    private static final String NL_NAME = "name"; //$NON-NLS-1$
    private static final String NL_TIME = "time"; //$NON-NLS-1$
    private static final String NL_MESSAGE = "message"; //$NON-NLS-1$
    private static final String NL_ERROR = "error"; //$NON-NLS-1$
    private static final String NL_FAILURE = "failure"; //$NON-NLS-1$
    private static final String NL_SKIPPED = "skipped"; //$NON-NLS-1$
    private static final String NL_SYSTEM_ERR = "system-err"; //$NON-NLS-1$
    private static final String NL_XML = ".xml"; //$NON-NLS-1$

    private SurefireReportParser() {
    }

    /**
     * Reads the reports at the location: a report file, a folder of reports, or a glob pattern of
     * report folders or files relative to the working directory (e.g. "**&#47;target/surefire-reports/").
     * Keys are the class names as Surefire writes them (nested classes with '$'). Unreadable files
     * are logged and skipped; a location that matches nothing gives an empty map.
     */
    public static Map<String, SurefireTestClass> parse(String location) {
        // A LinkedHashMap keeps classes in the order they first appear across the sorted report
        // files.
        Map<String, SurefireTestClass> results = new LinkedHashMap<>();
        for (File report : findReports(location)) {
            try {
                // A report that cannot be parsed adds nothing, because the whole document is
                // parsed before any test is added.
                parse(report, results);
            } catch (IOException | SAXException | ParserConfigurationException e) {
                ULogger.logThrowable(Logger.getLogger(), "Failed to read Surefire report", report, e);
            }
        }
        return results;
    }

    /**
     * The message of an error from its stack trace: the first line that is not blank, trimmed,
     * e.g. "org.openqa.selenium.NoSuchElementException: no such element". Null for no stack trace.
     */
    public static String getCurrentErrorMessage(String stackTrace) {
        if (stackTrace == null) {
            return null;
        }
        // Breaks at "\n" or "\r\n". A lone "\r" does not end a line.
        for (String line : stackTrace.split("\\r?\\n")) { //$NON-NLS-1$
            if (!line.trim().isEmpty()) {
                return line.trim();
            }
        }
        return null;
    }

    private static List<File> findReports(String location) {
        List<File> reports = new ArrayList<>();
        // A glob treats a backslash as an escape, so Windows separators are turned into slashes
        // first.
        String pattern = location.replace('\\', '/');
        // Trailing slashes are stripped, but a lone "/" is kept. For example,
        // "target/surefire-reports/" becomes "target/surefire-reports".
        while (pattern.length() > 1 && pattern.endsWith("/")) { //$NON-NLS-1$
            pattern = pattern.substring(0, pattern.length() - 1);
        }
        // Without a wildcard the location is a plain path, relative to the working directory. A
        // path that does not exist gives no reports.
        if (pattern.indexOf('*') < 0 && pattern.indexOf('?') < 0) {
            addReports(Paths.get(pattern), reports);
            return reports;
        }
        // Glob patterns are matched against paths relative to the working directory.
        Path base = Paths.get("").toAbsolutePath(); //$NON-NLS-1$
        // "**/x" must also find "x" directly under the base folder.
        List<PathMatcher> matchers = new ArrayList<>();
        matchers.add(FileSystems.getDefault().getPathMatcher("glob:" + pattern)); //$NON-NLS-1$
        if (pattern.startsWith("**/")) { //$NON-NLS-1$
            matchers.add(FileSystems.getDefault().getPathMatcher("glob:" + pattern.substring(3))); //$NON-NLS-1$
        }
        // Walks the whole tree below the working directory. An unreadable folder ends the walk
        // with an UncheckedIOException, and then no reports are found at all.
        try (Stream<Path> paths = Files.walk(base)) {
            List<Path> matching = paths
                .filter(path -> matchers.stream().anyMatch(matcher -> matcher.matches(base.relativize(path))))
                .sorted()
                .collect(Collectors.toList());
            for (Path path : matching) {
                addReports(path, reports);
            }
        } catch (IOException | RuntimeException e) {
            ULogger.logThrowable(Logger.getLogger(), "Failed to search for Surefire reports", location, e);
        }
        return reports;
    }

    private static void addReports(Path path, List<File> reports) {
        // The ".xml" check is case-sensitive, and a matched folder is searched only one level
        // deep.
        if (Files.isRegularFile(path) && path.toString().endsWith(NL_XML)) {
            reports.add(path.toFile());
        } else if (Files.isDirectory(path)) {
            try (Stream<Path> files = Files.list(path)) {
                files.filter(file -> Files.isRegularFile(file) && file.toString().endsWith(NL_XML))
                    .sorted()
                    .forEach(file -> reports.add(file.toFile()));
            } catch (IOException e) {
                ULogger.logThrowable(Logger.getLogger(), "Failed to list Surefire reports", path, e);
            }
        }
    }

    private static void parse(File report, Map<String, SurefireTestClass> results)
            throws IOException, SAXException, ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // A report that carries a DOCTYPE fails to parse, and the caller logs and skips it.
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.parse(report);
        // Finds testcase elements at any depth, in document order, including inside nested
        // testsuite elements.
        NodeList testCases = document.getElementsByTagName(NL_TESTCASE);
        for (int i = 0; i < testCases.getLength(); i++) {
            Element testCase = (Element) testCases.item(i);
            String className = testCase.getAttribute(NL_CLASSNAME);
            String testName = testCase.getAttribute(NL_NAME);
            // getAttribute gives "" for a missing attribute, so test cases without a class or name
            // are skipped.
            if (className.isEmpty() || testName.isEmpty()) {
                continue;
            }
            Element error = getChild(testCase, NL_ERROR);
            Element failure = getChild(testCase, NL_FAILURE);
            // When both are present, the error supplies the message and the trace. Both flags are
            // still recorded.
            Element problem = error != null ? error : failure;
            // A trace that is blank once trimmed becomes null.
            String stackTrace = problem != null ? emptyToNull(problem.getTextContent().trim()) : null;
            String message = problem != null ? emptyToNull(problem.getAttribute(NL_MESSAGE)) : null;
            // When the message attribute is missing or empty, the first non-blank line of the
            // trace is used instead.
            if (problem != null && message == null) {
                message = getCurrentErrorMessage(stackTrace);
            }
            Element systemErr = getChild(testCase, NL_SYSTEM_ERR);
            // Standard error output is kept untrimmed; only empty text becomes null.
            SurefireTest test = new SurefireTest(testName, parseTime(testCase.getAttribute(NL_TIME)), error != null,
                failure != null, getChild(testCase, NL_SKIPPED) != null, message, stackTrace,
                systemErr != null ? emptyToNull(systemErr.getTextContent()) : null);
            // Tests of the same class found in several reports are merged into one entry.
            results.computeIfAbsent(className, SurefireTestClass::new).addTest(test);
        }
    }

    private static Element getChild(Element parent, String name) {
        // Only direct children are checked, and the first one with the name wins.
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && name.equals(child.getNodeName())) {
                return (Element) child;
            }
        }
        return null;
    }

    /**
     * Surefire writes seconds, sometimes with grouping commas ("1,234.5").
     */
    private static Long parseTime(String seconds) {
        if (seconds == null || seconds.isEmpty()) {
            return null;
        }
        try {
            // For example, "1,234.5" becomes 1234.5 seconds, which rounds to 1234500 milliseconds.
            // Text that cannot be parsed gives null.
            return Long.valueOf(Math.round(Double.parseDouble(seconds.replace(",", "")) * 1000)); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String emptyToNull(String text) {
        return text == null || text.isEmpty() ? null : text;
    }
}
