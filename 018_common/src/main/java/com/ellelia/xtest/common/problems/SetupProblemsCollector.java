package com.ellelia.xtest.common.problems;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.ISetupResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects setup problems and merges them into composite one if necessary.
 */
public class SetupProblemsCollector {
  /**
   * Sorts setup problems basing on their severity. Problems with higher severity are closer to the
   * beginning of the list.
   */
  public static final class SetupProblemsSeverityComparator implements Comparator<ISetupResult> {

    /**
     * Orders by descending severity; equal severities compare as 0, so a stable sort keeps their
     * original order.
     */
    public int compare( ISetupResult o1, ISetupResult o2 ) {
      if( o2.getSeverity() == o1.getSeverity() ) {
        return 0;
      } else {
        return o2.getSeverity() > o1.getSeverity() ? 1 : -1;
      }
    }

  }

  /**
   * Wraps a non-mergeable problem the first time a second problem with the same key arrives, so
   * errors from both can be accumulated.
   */
  private static class CompositeSetupProblem extends AbstractSetupProblem
    implements IMergableSetupResult {

    private final List<String> _errorsList = new ArrayList<String>();

    public CompositeSetupProblem( ISetupResult result ) {
      super( result.getType(), result.getMessage(), result.getSeverity() );
      _errorsList.addAll( Arrays.asList( result.getErrors() ) );
    }

    @Override
    public String[] getErrors() {
      return _errorsList.toArray( new String[_errorsList.size()] );
    }

    /**
     * Duplicate error texts are dropped, so repeated merges of the same problem add nothing.
     */
    public void addError( String sError ) {
      if( !_errorsList.contains( sError ) ) {
        _errorsList.add( sError );
      }
    }

    public boolean add( ISetupResult result ) {
      if( result == null ) {
        return false;
      }

      // Only problems with the same type::message key are merged; anything else is refused with
      // false and left untouched.
      if( !UObject.equals( AbstractSetupProblem.getSetupProblemKey( result ),
                           AbstractSetupProblem.getSetupProblemKey( this ) ) ) {
        return false;
      }

      for( String sError : result.getErrors() ) {
        addError( sError );
      }
      // The composite keeps the highest severity seen among merged problems.
      if( isHigherSeverity( result.getSeverity(), getSeverity() ) ) {
        setSeverity( result.getSeverity() );
      }

      return true;
    }

  }

  /**
   * LinkedHashMap keeps problems in first-insertion order, so the returned array follows the order
   * problems were first reported.
   */
  private Map<String,ISetupResult> _collectedSetupProblems = new LinkedHashMap<String,ISetupResult>();

  /**
   * Adds the setup problems found among given results to the collector.
   *
   * @param aResults analyzed results (can be <code>null</code>)
   */
  public void addResults( IResult[] aResults ) {
    if( aResults == null ) {
      return;
    }

    for( IResult result : aResults ) {
      if( result instanceof ISetupResult ) {
        addSetupProblem( (ISetupResult)result );
      }
    }
  }

  /**
   * Adds setup problem to the collector. If there exists in collector setup problem of the same
   * key, then such setup problem are merged together and stored in the composite object of the
   * merged type.
   *
   * @param setupProblem Setup Problem to add
   */
  public void addSetupProblem( ISetupResult setupProblem ) {

    // Problems with any empty or whitespace-only error are dropped entirely, with a warning,
    // before they can reach the map.
    if( !validate( setupProblem ) ) {
      return;
    }

    String sKey = AbstractSetupProblem.getSetupProblemKey( setupProblem );
    ISetupResult outputResult = _collectedSetupProblems.get( sKey );
    if( outputResult == null ) {
      _collectedSetupProblems.put( sKey, setupProblem );
    } else {

      // A stored problem that cannot merge is replaced in the map by a composite seeded with its
      // own errors, then the new one is merged into it.
      if( !(outputResult instanceof IMergableSetupResult) ) {
        // Not mergable problem so replace it with the composite one.
        // Merge new problem.
        outputResult = new CompositeSetupProblem( outputResult );
        _collectedSetupProblems.put( sKey, outputResult );
      }
      ((IMergableSetupResult)outputResult).add( setupProblem );
    }
  }

  private static boolean validate( ISetupResult setupProblem ) {
    boolean result = true;

    // An empty error array passes validation.
    String[] errors = setupProblem.getErrors();
    for( String error : errors ) {
      if( UString.isEmptyTrimmed( error ) ) {
        result = false;
        break;
      }
    }

    if( !result ) {
      final String sKey = AbstractSetupProblem.getSetupProblemKey( setupProblem );
      final StringBuilder sb = new StringBuilder();
      sb.append( "Rejecting invalid setup problem of class " )
        .append( setupProblem.getClass().getName() )
        .append( "\n\"" )
        .append( sKey )
        .append( "\", contained errors are:" );

      for( String error : errors ) {
        sb.append( "\n - " ).append( error );
      }

      Logger.getLogger().warnTrace( sb.toString() );
    }

    return result;
  }

  /**
   * Removes all collected setup problems from this collector.
   */
  public void flush() {
    if( _collectedSetupProblems.isEmpty() ) {
      return;
    }

    // Replaces the map instead of clearing it; the new map is a HashMap, so insertion order is not
    // kept after a flush.
    _collectedSetupProblems = new HashMap<String,ISetupResult>();
  }

  /**
   * Returns an array that contains all found setup problems.
   *
   * @return an array of setup problems; never <code>null</code>, but can be empty if no setup problem
   *         occurred during analysis
   */
  public ISetupResult[] getCollectedSetupProblems() {
    // Returns a new array, so later additions do not change a previously returned result.
    return _collectedSetupProblems.values().toArray( new ISetupResult[_collectedSetupProblems.size()] );
  }

}
