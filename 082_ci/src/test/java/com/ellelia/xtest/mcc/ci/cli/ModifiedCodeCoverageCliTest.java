package com.ellelia.xtest.mcc.ci.cli;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ModifiedCodeCoverageCliTest {

    /**
     * Baseline: Calc.java (version 1 format) and Util.java (version 2, one resource per file).
     * Target: Calc.java with a changed line, an inserted line and a new method; Util.java unchanged;
     * Greeter.java new.
     */
    @Test
    public void printsModifiedCoveredAndNotCoveredLinesPerResource() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // main writes its JSON to System.out, so the output is captured as UTF-8 and decoded the
        // same way below.
        System.setOut(new PrintStream(output, true, "UTF-8"));
        try {
            ModifiedCodeCoverageCli.main(new String[] {
                    "--baseline", file("b1.xml"), file("b2.xml"), "--target", file("t1.xml") });
        } finally {
            // Restored in finally so that a failing run does not leave later tests writing into
            // the buffer.
            System.setOut(stdout);
        }

        JSONArray results = new JSONArray(output.toString("UTF-8"));
        // Util.java is unchanged, so only Calc.java and Greeter.java appear in the results.
        assertEquals(2, results.length());

        JSONObject calc = results.getJSONObject(0);
        assertEquals("demo/src/demo/Calc.java", calc.getJSONObject("resource").getString("searchPath"));
        assertEquals("[9,10,17,18,19,21]", calc.getJSONArray("modifiedLines").toString());
        assertEquals("[3,4,5,8,9,10,17,18,21]", calc.getJSONArray("coveredLines").toString());
        assertEquals("[13,14,19]", calc.getJSONArray("notCoveredLines").toString());

        JSONObject greeter = results.getJSONObject(1);
        assertEquals("demo/src/demo/Greeter.java", greeter.getJSONObject("resource").getString("searchPath"));
        assertEquals("[3,4,5]", greeter.getJSONArray("modifiedLines").toString());
        assertEquals("[4,5]", greeter.getJSONArray("notCoveredLines").toString());
    }

    private static String file(String name) throws Exception {
        // Going through the URI decodes escaped characters, such as spaces, in the resource path.
        return new File(ModifiedCodeCoverageCliTest.class.getResource(name).toURI()).getPath();
    }

}
