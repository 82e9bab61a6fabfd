/*
 * Holds the precondition results found for one method, named by its qualified name, and looks them
 * up while a path is walked. `addResult` records a result at a file and line.
 * `getPreconditionResult` searches only when the path starts in that method, and returns the first
 * result whose `match` accepts the current element. Results live in a `HashSet`, so equal ones
 * collapse, and when several could match, which one is found first is not fixed.
 */
package com.ellelia.xtest.flowanalysis.precondition;

import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.precondition.json.PreconditionResult;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.HashSet;
import java.util.Set;

public class PreConditionInputData {
  private String _sMethodQualifiedName;
  private Set<PreconditionResult> _results = new HashSet<>();

  public PreConditionInputData(String sMethodQualifiedName) {
    super();
    _sMethodQualifiedName = sMethodQualifiedName;
  }

  public void addResult(String sFileName, int line) {
    _results.add(new PreconditionResult(_sMethodQualifiedName, sFileName, line));
  }

  public PreconditionResult getPreconditionResult(IPathElement beginingElement, IPathElement currentElement) {
    IModelMethod beginingMethod = beginingElement.getCfgElement().getCfg().getMethod();
    String beginingMethodSignature = getSignature(beginingMethod);
    // Whitespace is dropped from both sides before comparing, so "f(int a, int b)" and "f(int
    // a,int b)" both become "f(inta,intb)" and match. A null signature never matches.
    if (beginingMethodSignature != null
        && beginingMethodSignature.replaceAll("\\s+", "").equals(_sMethodQualifiedName.replaceAll("\\s+", ""))) {
      for (PreconditionResult result : _results) {
        if (result.match(currentElement)) {
          return result;
        }
      }
    }
    return null;
  }

  private String getSignature(IModelMethod beginingMethod) {
    // The text compared depends on the dialect id: display text for cpp, the identifier for java
    // and dotnet, and null for any other dialect.
    switch (beginingMethod.getLanguageDialect().getId()) {
      case "cpp" :
        return beginingMethod.toDisplay();
      case "java" :
      case "dotnet" :
        return beginingMethod.getIdentifier();
      default :
        return null;
    }

  }

  public Set<PreconditionResult> getResults() {
    return _results;
  }
}
