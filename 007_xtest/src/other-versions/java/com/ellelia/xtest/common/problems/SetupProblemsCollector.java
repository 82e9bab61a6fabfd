/*
 * Gathers setup results into a map keyed by AbstractSetupProblem.getSetupProblemKey, dropping any
 * result that carries an empty error string. The first result for a key is stored as is; a later
 * one with the same key turns that entry into a CompositeSetupProblem (unless it is already
 * mergeable), which collects error strings without duplicates and keeps the higher severity.
 * Callers read the merged entries with getCollectedSetupProblems and clear them with flush.
 */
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

public class SetupProblemsCollector {
  /**
   * Orders higher severity first: compare returns 1 when the second result has the greater
   * severity, so comparing severity 1 with severity 2 gives 1 and the severity 2 result sorts
   * earlier.
   */
  public static final class SetupProblemsSeverityComparator implements Comparator<ISetupResult> {
    @Override
    public int compare( ISetupResult setupResult1, ISetupResult setupResult2 ) {
      if (setupResult2.getSeverity() == setupResult1.getSeverity()) {
        return 0;
      }
      
      if (setupResult2.getSeverity() > setupResult1.getSeverity()) {
        return 1;
      }
      
      return -1;
    }
  }

  /**
   * Insertion order is kept, and putting a composite under an existing key leaves that key in its
   * original position.
   */
  private Map<String, ISetupResult> _collectedSetupProblems = new LinkedHashMap<String, ISetupResult>();
  
  /**
   * A null array is ignored, and only ISetupResult entries are added.
   */
  public void addResults( IResult[] aResults ) {
    if (aResults == null) {
      return;
    }
    for(IResult result : aResults) {
      if (result instanceof ISetupResult) {
        this.addSetupProblem((ISetupResult) result);
      }
    }
  }
  
  public void addSetupProblem(ISetupResult setupProblem) {
    if (!validate(setupProblem)) {
      // reject problems with empty errors
      return;
    }
    
    String sKey = AbstractSetupProblem.getSetupProblemKey(setupProblem);
    
    // for given key try to retrieve already collected problem
    ISetupResult outputResult = _collectedSetupProblems.get(sKey);
    if (outputResult == null) {
      // if problem is first one in list -- no modifications, leave itself
      _collectedSetupProblems.put(sKey, setupProblem);
      return;
    }
    // if problem with necessary id exists in this class, but is not composite we have to make a composite package for 
    // it and add our new problem to it's errors list but at the same time for whole problem should be: if >= severity HIGH ==> HIGH 
    if (!(outputResult instanceof IMergableSetupResult)) {
      // The composite copies type, message, severity and errors of the stored result, then
      // replaces it under the same key.
      outputResult = new CompositeSetupProblem(outputResult);
      _collectedSetupProblems.put(sKey, outputResult);
    }
    
    ((IMergableSetupResult)outputResult).add(setupProblem);
  }
  
  /**
   * Returns false as soon as one error string is empty after trimming, and logs the class, key and
   * every error of the rejected problem.
   */
  private static boolean validate(ISetupResult setupProblem) {
    boolean result = true;
    String[] errors = setupProblem.getErrors();
    for (String error : errors) {
      if (UString.isEmptyTrimmed(error)) {
        result = false;
        break;
      }
    }
    
    if (!result) {
      String sKey = AbstractSetupProblem.getSetupProblemKey(setupProblem);
      StringBuilder sb = new StringBuilder();
      sb.append("Rejecting invalid setup problem of class ").append(setupProblem.getClass().getName());
      sb.append("\n\"").append(sKey).append("\", contained errors are:");
      for (String error : errors) {
        sb.append("\n - ").append(error);
      }
      Logger.getLogger().warnTrace(sb.toString());
    }
    return result;
  }
  
  public void flush() {
    if(_collectedSetupProblems.isEmpty()) {
      return;
    }
    
    _collectedSetupProblems = new HashMap<String, ISetupResult>();
  }
  
  
  public ISetupResult[] getCollectedSetupProblems() {
    // Builds a new array in the map's iteration order, so later changes to the collector do not
    // alter it.
    return _collectedSetupProblems.values().toArray(new ISetupResult[_collectedSetupProblems.size()]);
  }
  
  private static class CompositeSetupProblem extends AbstractSetupProblem implements IMergableSetupResult {
    private final List<String> _errorsList = new ArrayList<String>();
    
    public CompositeSetupProblem(ISetupResult result) {
      super(result.getType(), result.getMessage(), result.getSeverity());
      _errorsList.addAll(Arrays.asList(result.getErrors()));
    }

    @Override
    public String[] getErrors() {
      return _errorsList.toArray(new String[_errorsList.size()]);
    }
    
    /**
     * Duplicates are detected with equals on the list, so an error already present is not added
     * again.
     */
    public void addError(String sError) {
      // do not add same errors to list
      if(!_errorsList.contains(sError)) {
        _errorsList.add(sError);
      }
    }

    @Override
    public boolean add( ISetupResult result ) {
      if (result == null) {
        return false;
      }
      
      // Results with a different key are refused and false is returned.
      if (!UObject.equals(getSetupProblemKey(result), getSetupProblemKey(this))) {
        return false;
      }
      
      for (String sError : result.getErrors()) {
        this.addError(sError);
      }
      
      // Severity only rises: merging a severity 2 result into a severity 1 composite sets it to 2
      // when isHigherSeverity accepts the pair.
      if (AbstractSetupProblem.isHigherSeverity(result.getSeverity(), this.getSeverity())) {
        setSeverity(result.getSeverity());
      }
      
      return true;
    }
  }
}
