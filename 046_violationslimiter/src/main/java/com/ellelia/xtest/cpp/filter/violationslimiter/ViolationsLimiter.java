/*
 * Wraps a stream of analysis results so that, for each rule id, only the first N rule violations
 * pass through and later ones are dropped, while results that are not violations pass unchanged.
 * attachProcessor reads a preference switch plus an enable flag and a limit from the test
 * configuration, then returns either the input itself or a lazy Iterable built on ResultsIterator.
 * ResultsIterator reads one accepted result ahead, so hasNext only checks that buffer and next
 * hands it out and fetches the following one.
 */
package com.ellelia.xtest.cpp.filter.violationslimiter;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultPostProcessorService;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.attributes.IResultAttributes;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Filter that removes static analysis violations for rules that have too many violations registered
 */
public class ViolationsLimiter implements IResultPostProcessorService {

  public Iterable<IResult> attachProcessor( final Iterable<IResult> input, IResultsServiceContext context, IProgressMonitor progress ) {
    Iterable<IResult> output = input;
    
    Properties configuration = context.getPreferences(); 
    // A missing preference fails this test, so the filter is off unless the value is "true" in any
    // letter case.
    if ("true".equalsIgnoreCase(configuration.getProperty( ENABLED_KEY ))) {
      if (input != null) {

        Properties testConfig = context.getTestConfiguration().getProperties();
        // The newer key wins, the older key is the fallback, and filtering defaults to on when
        // neither is set.
        String sEnabled = testConfig.getProperty( "rule.violations.limit.enabled" );
        if (sEnabled == null) {
          sEnabled = testConfig.getProperty( _MAX_ERRORS_PER_RULE_ENABLED );
        }
        if (sEnabled == null) {
          sEnabled = String.valueOf(true);
        }
        if ("true".equalsIgnoreCase( sEnabled )) {
          String sLimit = testConfig.getProperty( "rule.violations.limit" );
          if (sLimit == null) {
            sLimit = testConfig.getProperty( _MAX_ERRORS_PER_RULE_LIMIT );
          }
          if (sLimit == null) {
            sLimit = String.valueOf(1000);
          }
          // A limit that is not an integer logs a warning and leaves output as the unfiltered
          // input; a limit of zero or less drops every violation, since each count is at least
          // one.
          try {
            final int iLimit = Integer.parseInt(sLimit);
            output = new Iterable<IResult>() {
              public Iterator<IResult> iterator() {
                // Each call builds a new iterator with empty counts, so iterating the output twice
                // applies the limit afresh each time.
                return new ResultsIterator(input.iterator(),iLimit);
              }
            };
          } catch(NumberFormatException nfe) {
            Logger.getLogger().warn( nfe );
          }
        }
      }
    } else {
      Logger.getLogger().info( "ViolationsLimiter disabled (cpptest.result.limit.violations.enabled=true to enable)" );
    }
    
    return output;
  }

  public String getName() {
    return getClass().getName();
  }

  public IResultAttributes adapt(IAttributedResult attributedResult) {
    return null;
  }
  
  public static final String ENABLED_KEY = "cpptest.result.limit.violations.enabled";
  
  private static final String _MAX_ERRORS_PER_RULE_LIMIT = "com.ellelia.xtest.standards.api.max_errors_per_rule";
  private static final String _MAX_ERRORS_PER_RULE_ENABLED = "com.ellelia.xtest.standards.api.cap_errors_per_rule";

  private static class ResultsIterator implements Iterator<IResult> {

    ResultsIterator(Iterator<IResult> originalIterator, int iLimit) {
      _originalIterator = originalIterator;
      _iLimit = iLimit;
      updateNextResult();
    }
    
    private void updateNextResult() {
      if (_originalIterator.hasNext()) {
        // Skips rejected results until one is accepted or the source runs out; a rejected final
        // result leaves _nextResult null, which ends iteration.
        while((_nextResult = getFilteredResult(_originalIterator.next())) == null ) {
          if (!_originalIterator.hasNext()) { // not found
            break;
          }
        }
      } else {
        _nextResult = null;
      }
    }

    private IResult getFilteredResult(IResult result) {
      if (result instanceof IRuleViolation) {
        String sRuleId = ((IRuleViolation)result).getRuleId();
        Integer count = _violationsPerRule.get(sRuleId);
        if (count == null) {
          count = 0;
        }
        // With a limit of 2, the third violation of one rule reaches a count of 3 and is dropped,
        // as is every later one for that rule.
        count = count + 1;
        _violationsPerRule.put( sRuleId, count );
        if (count > _iLimit) {
          // The debug message is printed at most once per iterator, however many violations are
          // dropped.
          if (!_bInfoPrinted) {
            Logger.getLogger().debug( "Applying C/C++test ViolationsLimiter. Number of violations per rule has exceeded the limit: " + _iLimit  );
            _bInfoPrinted = true;
          }
          return null;
        }
      }
      return result;
    }

    public boolean hasNext() {
      return _nextResult != null;
    }

    public IResult next() {
      IResult currentResult = _nextResult;
      // Fetching ahead here means the source iterator is already past the returned result.
      updateNextResult();
      return currentResult;
    }

    public void remove() {
      _originalIterator.remove();
    }

    private final Iterator<IResult> _originalIterator;
    private final Map<String, Integer> _violationsPerRule = new HashMap<String, Integer>();
    final int _iLimit;
    private IResult _nextResult = null;
    private boolean _bInfoPrinted = false;
  }
}
