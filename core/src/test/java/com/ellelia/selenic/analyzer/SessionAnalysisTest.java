package com.ellelia.selenic.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellelia.selenic.report.HTMLReportWriter;
import com.ellelia.selenic.session.ISession;
import com.ellelia.selenic.session.SessionStorage;
import com.ellelia.selenic.session.processor.AnalyzerSettings;
import com.ellelia.selenic.session.processor.JsonReportWriter;
import com.ellelia.selenic.session.processor.SessionProcessor;
import com.ellelia.selenic.surefire.SurefireReportParser;
import com.ellelia.selenic.util.SessionLimit;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two recorded runs of LoginTest (testLogin, testSearch): in the second one the login button has a
 * new id and finding it by its old id failed; the Surefire report has the error.
 */
public class SessionAnalysisTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reportsRecommendLocatorsForTheFailedActionFromTheRunHistory() throws Exception {
        // Both resource folders must lie on the file system, since new File(URI) accepts only
        // file: URIs. Session "session-2" is the second recorded run.
        File sessions = new File(getClass().getResource("sessions").toURI());
        File surefire = new File(getClass().getResource("surefire").toURI());
        ISession session = SessionStorage.get(sessions.getPath()).getSession("session-2");
        File html = tmp.newFile("report.html");
        File json = tmp.newFile("report.json");
        // Screenshots go under the temporary folder; no extra files and default analyzer settings
        // are passed.
        AuxilliarySessionDataProvider data = new AuxilliarySessionDataProvider(false, tmp.getRoot().toPath().resolve("screenshots"),
                SurefireReportParser.parse(surefire.getPath()), new File[0], new AnalyzerSettings(), false);
        // Closing the writer completes the JSON file before it is read below.
        try (JsonReportWriter jsonWriter = new JsonReportWriter(json)) {
            new SessionProcessor(data, new HTMLReportWriter(html, null, false, false), jsonWriter).processSession(session, new SessionLimit(0));
        }

        JsonNode tests = new ObjectMapper().readTree(json).get("scenarios").get(0).get("tests");
        JsonNode login = tests.get(0);
        assertEquals("error", login.get("result").get("status").asText());
        // causedBy counts actions from one: the failing action 5 is the one read at index 4.
        assertEquals(5, login.get("result").get("causedBy").asInt());
        JsonNode recommended = login.get("actions").get(4).get("recommendedLocators");
        // The button's name was the same in both runs, its new id only in this one.
        assertEquals(1.0, stability(recommended, "name", "login"), 0);
        // The id was seen in one of the two runs, giving 1/2 = 0.5, while the name seen in both
        // gives 1.0.
        assertEquals(0.5, stability(recommended, "id", "signin-btn"), 0);
        // Recommendations must be ordered by confidence, highest first; equal values are allowed.
        for (int i = 1; i < recommended.size(); i++) {
            assertTrue(recommended.get(i - 1).get("confidence").asDouble() >= recommended.get(i).get("confidence").asDouble());
        }
        // Passing actions get no recommendations unless all locators are asked for.
        assertFalse(tests.get(1).get("actions").get(2).has("recommendedLocators"));

        String report = new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8);
        assertTrue(report.contains("com.example.LoginTest.testLogin"));
        assertTrue(report.contains("name \"login\""));
        // The console output comes from the Surefire report.
        assertTrue(report.contains("page load took 1200 ms"));
        // The version of the analyzer, from the manifest.
        assertTrue(report.matches("(?s).*<p>Version: \\d+\\.\\d+.*"));
    }

    /**
     * Returns the stability of the first entry with this locator and term, and fails with the
     * whole list if there is none.
     */
    private static double stability(JsonNode recommendations, String locator, String term) {
        for (JsonNode recommendation : recommendations) {
            if (locator.equals(recommendation.get("locator").asText()) && term.equals(recommendation.get("term").asText())) {
                return recommendation.get("stability").asDouble();
            }
        }
        throw new AssertionError("no recommendation " + locator + " " + term + " in " + recommendations);
    }
}
