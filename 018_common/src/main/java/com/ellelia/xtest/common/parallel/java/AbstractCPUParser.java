/*
 * Base for CPU parsers, giving them a string tokenizing helper.
 */
package com.ellelia.xtest.common.parallel.java;

import java.util.StringTokenizer;

public abstract class AbstractCPUParser implements ICPUParser {

    /**
     * Each character of onToken is a delimiter and empty tokens are dropped, so split("a::b", ":")
     * gives ["a", "b"].
     */
    protected static String[] split(String sInput, String onToken) {
        StringTokenizer st = new StringTokenizer(sInput, onToken);
        String[] asResult = new String[st.countTokens()];
        for (int i = 0; i < asResult.length; i++) {
            asResult[i] = st.nextToken();
        }
        return asResult;
    }
}
