package com.ellelia.jtest.common.unittests;

import com.ellelia.jtest.common.api.IMethodChecker;
import com.ellelia.jtest.common.basic.function.Function;
import com.ellelia.jtest.controller.api.analyzers.IIDCreatorService;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TestNameExtractor {

    /**
     * Extracts method name from test in order to produce valid test IID.
     * This method is useful when test method is declared with parameters which values are used in
     * test names including some symbols e.g ( { [
     *
     * @param methodChecker checks if method is test method
     * @param className test class name
     * @param testName test name
     * @param methodPostfixesProvider provides method postfixes for a given test type
     * @return test type together with extracted name
     */
    public IIDCreatorService.TestType extractMethodNameForParameterizedTest(IMethodChecker methodChecker,
        String className, String testName, Function<ETestType,String[]> methodPostfixesProvider) {
        ETestType testMethodType = TestMethodClassifier.getTestMethodType(testName, className,
            methodChecker, methodPostfixesProvider);

        String sExtractedMethodName = testName;
        IIDCreatorService.ETestType testType;
        // Only parameterized tests have their name cut down; other tests keep the full test name.
        if (testMethodType.isParametrizedTest()) {
            testType = IIDCreatorService.ETestType.PARAMETERIZED;
            sExtractedMethodName = TestNameExtractor.extractMethodName(testName);
        }
        else {
            testType = IIDCreatorService.ETestType.COMMON;
        }

        return new IIDCreatorService.TestType(testType, sExtractedMethodName);
    }

    public static String extractMethodName(String sMethodName) {
        // Common format is tried first; JUnitParams format runs only when the name starts with a
        // bracket.
        return new MethodNameExtractor(sMethodName)
            .tryToExtract(new ExtractorForCommonFormat())
            .tryToExtract(new ExtractorForJUnitParams_1_0_4_Format())
            .get();
    }

    private static class MethodNameExtractor {

        private final String sMethodName;
        private final boolean hasBeenExtracted;

        private MethodNameExtractor(String sMethodName, boolean hasBeenExtracted) {
            this.sMethodName = sMethodName;
            this.hasBeenExtracted = hasBeenExtracted;
        }

        private MethodNameExtractor(String sMethodName) {
            this.sMethodName = sMethodName;
            this.hasBeenExtracted = false;
        }

        /**
         * Once a step has marked the name extracted, later extractors are skipped, so their order
         * in extractMethodName decides precedence.
         */
        private MethodNameExtractor tryToExtract(Function<String,MethodNameExtractor> extractFunction) {
            if (hasBeenExtracted) {
                return this;
            }

            return extractFunction.apply(sMethodName);
        }

        private String get() {
            return sMethodName;
        }
    }

    private static class ExtractorForCommonFormat implements Function<String,MethodNameExtractor> {

        @Override
        public MethodNameExtractor apply(String sMethodName) {
            if (sMethodName == null) {
                return new MethodNameExtractor(null, true);
            }
            // The earliest of "{", "[" or "(" ends the method name; for "testAdd[1](2, 3)" that is
            // index 7, giving "testAdd".
            final List<String> openBrackets = Arrays.asList("{", "[", "(");
            int lastIndex = Integer.MAX_VALUE;
            for (String sOpenBracket : openBrackets) {
                int index = sMethodName.indexOf(sOpenBracket);
                lastIndex = index == -1 ? lastIndex : Math.min(lastIndex, index);
            }
            // Without any bracket lastIndex stays Integer.MAX_VALUE, so it is clamped to the
            // length and the whole trimmed name is kept.
            lastIndex = Math.min(lastIndex, sMethodName.length());
            // A name that starts with a bracket yields nothing here, so it is passed on unfinished
            // and the JUnitParams format gets a try.
            if (lastIndex == 0) {
                return new MethodNameExtractor(sMethodName.trim(), false);
            }
            return new MethodNameExtractor(sMethodName.substring(0, lastIndex).trim(), true);
        }
    }

    private static class ExtractorForJUnitParams_1_0_4_Format implements Function<String,MethodNameExtractor> {

        @Override
        public MethodNameExtractor apply(String sMethodName) {
            if (sMethodName == null) {
                return new MethodNameExtractor(null, true);
            }
            // Matches names like "[0] 1, 2 (testAdd)" and takes the word in the last parentheses;
            // one or more digits are allowed inside the square brackets.
            Pattern testNamePattern = Pattern.compile("\\[\\d+\\] .* \\((\\w+)\\)");
            Matcher testNameMatcher = testNamePattern.matcher(sMethodName);
            if (!testNameMatcher.matches()) {
                // A non-matching name is returned unchanged, so it becomes the final result.
                return new MethodNameExtractor(sMethodName, false);
            }
            return new MethodNameExtractor(testNameMatcher.group(1), true);
        }
    }
}
