/*
 * Post-processes analysis results by marking as suppressed each rule violation whose source line
 * matches a configured regular expression. attachProcessor checks the preferences and, when the
 * engine is enabled and a pattern is set, wraps the results so that the work happens lazily as
 * they are iterated. Each iterator parses the pattern string into pattern/rule pairs. For each
 * violation it reads the starting source line through a shared file-line cache and adds
 * suppression attributes when a pair matches.
 */
package com.ellelia.xtest.cpp.filter.linesuppressions;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.cpp.util.config.Logger;
import com.ellelia.xtest.cpp.util.config.TestConfigurationUtil;
import com.ellelia.xtest.cpp.util.results.SetupResult;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IResultPostProcessorService;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.attributes.IResultAttributes;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Applies regular expression in order to suppress violations.
 */
public class LineSuppressionsEngine implements IResultPostProcessorService
{
    // LRU cache for extracting lines from source files
    private static LRUFileCache fileCache = new LRUFileCache(50);
    
    public static final String ENABLED_KEY = "cpptest.result.line.suppressions.enabled";
    public static final String PATTERN_KEY = "cpptest.result.line.suppressions.pattern";

    /**
     * One entry of the configured pattern string: a regex that must match a whole source line,
     * plus an optional list of rules it is limited to; an empty list applies it to every
     * violation.
     */
    private static class PatternRulePair {
        private Pattern pattern;
        private List<String> rules;
        
        public PatternRulePair(String pattern) {
            this(pattern, null);
        }
        
        public PatternRulePair(String pattern, String rules) {
            this.pattern = Pattern.compile(pattern);
            if (rules == null) {
                this.rules = Collections.emptyList();
            }
            else {
                // Rule text is split on commas with no trimming, so "A, B" yields "A" and " B".
                this.rules = Arrays.asList(rules.split(","));
            }
        }
        
        public Pattern getPattern() {
            return this.pattern;
        }
        
        public List<String> getRules() {
            return this.rules;
        }
        
        /**
         * Matches text that starts with non-digits and then has a dash followed by digits, such as
         * "ABC-1". Such text is only checked by the prefix test in ruleMatches, while text like
         * "ABC" that fails the match is compared with the violation's rule.category attribute.
         */
        private static Pattern CATEGORY_DASH_NUMBER = Pattern.compile("(\\D*)(-\\d+.*$)");
        
        private boolean ruleMatches(String specified, IRuleViolation violation) {
            String rule = violation.getRuleId();
            
            if ("ALL".equalsIgnoreCase(specified)) {
                // all rules
                return true;
            }
            
            // Passes when the configured text begins with the violation's rule id, so a configured
            // "ABC-1-2" accepts rule "ABC-1" as well as "ABC-1-2".
            if (specified.startsWith(rule)) {
                // specific rule (i.e. MISRA2004-13_1-3)
                return true;
            }
            
            Matcher categoryMatcher = CATEGORY_DASH_NUMBER.matcher(specified);
            if (!categoryMatcher.matches()) {
                // rule category
                String category = violation.getAttribute("rule.category");
                return specified.equals(category);
            }
            
            return false;
        }
        
        public boolean matches(String line, IRuleViolation violation) {
            // matches() requires the whole line to match rather than a substring, so a pattern
            // meant to find a marker anywhere needs a leading and trailing .*.
            boolean result = getPattern().matcher(line).matches();
            
            // A null violation skips the rule filter, so only the line pattern decides.
            if (result && violation != null && !getRules().isEmpty()) {
                result = getRules().stream().anyMatch(r -> ruleMatches(r, violation));
            }
            
            return result;
        }
        
        
        public String displayString() {
            return getPattern().pattern() + "<" + getRules() + ">";
        }
    }
    
    @Override
    public IResultAttributes adapt(IAttributedResult result) {
        return null;
    }
    
    // IResultPostProcessorService interface

    @Override
    public Iterable<IResult> attachProcessor(Iterable<IResult> input, IResultsServiceContext context, IProgressMonitor progress) {
        // Returns the results untouched when the test configuration ignores suppressions, before
        // the enabled flag is even read.
        if (TestConfigurationUtil.isIgnoreSuppressions(context)) {
            Logger.getLogger().info("LineSuppressionsEngine disabled " +
                    "(Ignore suppression option enabled in test configuration)");            
            return input;
        }
        
        
        Iterable<IResult> output = input;
        Properties configuration = context.getPreferences();
        if ("true".equalsIgnoreCase(configuration.getProperty(ENABLED_KEY))) {
            if (input != null) {
                String pattern = configuration.getProperty(PATTERN_KEY);
                if (pattern == null) {
                    Logger.getLogger().info("No pattern configured, set " +
                            PATTERN_KEY + " to enable");
                }
                else {
                    Logger.getLogger().info("Applying suppression pattern " +
                            pattern);
                    // Nothing is processed here; violations are marked only as the wrapped results
                    // are iterated.
                    output = new ResultsWrapper(input, pattern, context);
                }
            }
        }
        else {
            Logger.getLogger().info("LineSuppressionEngine disabled (" +
                    ENABLED_KEY + "=true to enable)");
        }
        // The input comes back unchanged when the engine is disabled, when the input is null, or
        // when no pattern is set.
        return output;
    }

    @Override
    public String getName() {
        return this.getClass().getName();
    }
    
    /**
     * Wraps the original Iterable so that each call to iterator()
     * returns a new ResultsIterator.
     */
    private static class ResultsWrapper implements Iterable<IResult> {
        private Iterable<IResult> originalIterable;
        private String patterns;
        private IResultsServiceContext context;
        
        public ResultsWrapper(Iterable<IResult> originalIterable, String patterns, IResultsServiceContext context) {
            this.originalIterable = originalIterable;
            this.patterns = patterns;
            this.context = context;
        }
        
        @Override
        public Iterator<IResult> iterator() {
            // Each iteration builds a fresh iterator, so the pattern string is parsed again and
            // any bad regex is reported again.
            return new ResultsIterator(this.originalIterable.iterator(), this.patterns, this.context);
        }
    }
    
    private static class ResultsIterator implements Iterator<IResult> {
        
        private final Iterator<IResult> originalIterator;
        private final List<PatternRulePair> patterns;
        private final IResultsServiceContext context;
        
        public ResultsIterator(Iterator<IResult> originalIterator, String patterns, IResultsServiceContext context) {
            this.originalIterator = originalIterator;
            String[] split = patterns.split(";");
            this.patterns = new ArrayList<>(split.length);
            this.context = context;
            Arrays.asList(split).forEach(s -> {
                try {
                    // Only an entry ending in '>' has a rule list, taken from between its last '<'
                    // and that final '>'; any other entry is compiled whole as the regex.
                    if (s.contains("<") && s.endsWith(">")) {
                        String p = s.substring(0, s.lastIndexOf("<"));
                        String r = s.substring(s.lastIndexOf("<") + 1, s.length() - 1);
                        this.patterns.add(new PatternRulePair(p, r));
                    }
                    else {
                        this.patterns.add(new PatternRulePair(s));
                    }
                    
                }
                catch (PatternSyntaxException ex) {
                    Logger.getLogger().warn("Ignoring the following invalid suppression regular expression: " +
                            ex.getPattern());
                    Logger.getLogger().warn("The error message is as follows: " + ex.getMessage());
                    this.context.reportSetupResult(
                            new SetupResult(Messages.getFormatted(
                                Messages.LINE_SUPPRESSION_BAD_REGEX_PATTERN_SETUP_PROBLEM,
                                new Object[]{ex.getPattern()}),
                                1,
                                Messages.LINE_SUPPRESSION_BAD_REGEX_PATTERN_SETUP_PROBLEM_TYPE,
                                ex.getMessage()));
                }
            });
        }
        
        @Override
        public boolean hasNext() {
            return this.originalIterator.hasNext();
        }

        @Override
        public IResult next() {
            IResult nextResult = this.originalIterator.next();
            
            // Results that are not rule violations pass through without any source being read.
            if (nextResult instanceof IRuleViolation) {
                IRuleViolation violation = (IRuleViolation)nextResult;
                String line = getSourceLine(violation);
                // Only one matching pair is applied. Its attributes are added to the violation in
                // place, and the same result object is returned.
                patterns.stream()
                    .filter(p -> p.matches(line, violation))
                    .findAny()
                    .ifPresent(p -> {
                        Logger.getLogger().info("Suppressing violation (" +
                                line + ") due to pattern match (" +
                                p.displayString() + ")");
                        violation.addAttribute("suppr.type", "in-file");
                        violation.addAttribute("suppr.author", Messages.LINE_SUPPRESSION_OWNER);
                        violation.addAttribute("suppr.reason", Messages.getFormatted(
                                Messages.LINE_SUPPRESSION_REASON,
                                new Object[]{p.getPattern().pattern()}));
                    });
            }
            
            return nextResult;
        }
    }
    
    /**
     * Utility method for pulling source line from location of rule violation.
     */
    private static String getSourceLine(IRuleViolation violation) {
        // Lines are 1-based: a start line of 3 reads index 2. A start line of 0 or past the end of
        // the file yields an empty string, as do a non-file input and a failed read, and a pattern
        // such as .* still matches that empty string.
        IResultLocation location = violation.getResultLocation();
        ITestableInput testableInput = location.getTestableInput();
        if (testableInput instanceof IFileTestableInput) {
            IFileTestableInput fileInput = (IFileTestableInput)testableInput;
            
            String encoding = fileInput.getEncoding();
            Charset cs;
            // A missing or unsupported encoding falls back to the platform default charset.
            if (encoding != null && Charset.isSupported(encoding)) {
                cs = Charset.forName(encoding);
            }
            else {
                cs = Charset.defaultCharset();
            }
            // The cache is static, so files read during one iteration stay available to later
            // iterators and engine instances until they are evicted.
            List<String> lines = fileCache.getLines(fileInput.getFileLocation(), cs);
            int line = location.getSourceRange().getStartLine();
            if (line > 0 && lines.size() >= line) {
                return lines.get(line - 1);
            }
        }
        return "";
    }
}
