package com.ellelia.xtest.ai.recommendations;

import com.ellelia.xtest.common.SourceRangeUtil;
import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ai.recommendations.IAIViolationData;
import com.ellelia.xtest.results.api.IFlowAnalysisPathElement;
import com.ellelia.xtest.results.api.IFlowAnalysisViolation;
import com.ellelia.xtest.results.api.IPathElementAnnotation;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IRuleViolation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class AIViolationDataUtil {
  /**
   * Collects information about source location and flow analysis path annotations (if relevant) and creates a {@link IAIViolationData}
   * object.
   * @param ruleViolation The violation to collect data from
   * @param ctxSrcRange The range of source code to collect annotations for
   * @return A {@link IAIViolationData} object
   */
  public static IAIViolationData collectViolationData(IRuleViolation ruleViolation, ISourceRange ctxSrcRange) {
    return new ViolationData(ruleViolation.getRuleId(), ruleViolation.getMessage(), ctxSrcRange, collectAnnotations(ruleViolation, ctxSrcRange));
  }
  
  public static Map<Integer, LinkedHashSet<String>> collectAnnotations(IRuleViolation ruleViolation, ISourceRange ctxSrcRange) {

    // Flow analysis violations get per-line path annotations; any other violation gets its message
    // on the last line of its location.
    if( ruleViolation instanceof IFlowAnalysisViolation ) {
      return collectPathElementsForFAViolation((IFlowAnalysisViolation) ruleViolation, ctxSrcRange);
    } else {
        LinkedHashSet<String> annotations = new LinkedHashSet<String>();
        annotations.add( ruleViolation.getMessage() );
        
        // The returned map is immutable.
        return Collections.singletonMap( ruleViolation.getResultLocation().getSourceRange().getEndLine(), annotations );
    }
  }

  /**
   * Collects information about source location and annotations on the flow analysis path and returns them as a map where the key is the line number and the value is a set of annotations for this line.
   */
  static Map<Integer, LinkedHashSet<String>> collectPathElementsForFAViolation(IFlowAnalysisViolation flowAnalysisViolation, ISourceRange ctxSrcRange) {
    Map<Integer, LinkedHashSet<String>> faAnnotationsForViolationScope = new HashMap<>();
    
    File violationFile = TestableInputUtil.getFile( flowAnalysisViolation.getResultLocation().getTestableInput() );
    // Without a resolvable file no path element can be matched, so no annotations are returned.
    if( violationFile == null ) {
      return faAnnotationsForViolationScope;
    }

    for( IFlowAnalysisPathElement pathElement : getAllPathElements(flowAnalysisViolation)) {

      IResultLocation pathElementLocation = pathElement.getLocation();
      if( pathElementLocation == null ) {
        continue;
      }

      ISourceRange pathElementSourceRange = pathElementLocation.getSourceRange();
      if( pathElementSourceRange == null ) {
        continue; //skip if source range is null
      }

      File pathElementFile = TestableInputUtil.getFile(pathElementLocation.getTestableInput());
      // Path elements in other files are skipped because the snippet only shows the violation's
      // file.
      if( pathElementFile == null || !violationFile.equals(pathElementFile) ) {
        continue; //skip if file is different than the original violation
      }
    
      // Only elements fully inside the snippet range are annotated, keyed by their end line.
      if( SourceRangeUtil.isIncludedRange( ctxSrcRange, pathElementSourceRange ) ) {
        // if source range of path element is included in the violation source code snippet range, we create annotations for this line:
        List<String> annotationsForLine = processAnnotations(pathElement.getAnnotations(), flowAnalysisViolation.getMessage());

        int lineNumber = pathElementSourceRange.getEndLine();
        addAnnotationsToMap( faAnnotationsForViolationScope, lineNumber , annotationsForLine );
      }
    }

    return faAnnotationsForViolationScope;
  }

  static List<IFlowAnalysisPathElement> getAllPathElements( IFlowAnalysisViolation flowAnalysisViolation ) {
    List<IFlowAnalysisPathElement> children = new ArrayList<>();
    // Elements are flattened depth first, each parent before its children, which keeps path order
    // in the per-line sets.
    Arrays.stream(flowAnalysisViolation.getPathElements()).forEach(pathElement -> {
      children.add(pathElement);
      collectChildrenRecursively(pathElement, children);
    });
    return children;
  }

  private static void collectChildrenRecursively(IFlowAnalysisPathElement pathElement, List<IFlowAnalysisPathElement> allChildren) {
    if( pathElement.getChildren() == null ) {
      return;
    }
    for(IFlowAnalysisPathElement child : pathElement.getChildren()) {
      allChildren.add(child);
      collectChildrenRecursively(child, allChildren);
    }
  }

  /**
   * Creates a list of annotations <br>
   * <ol>
   *  <li>Annotations with the type POINT are annotated with the violation message</li>
   *  <li>Other annotations are annotated with their specific message</li>
   * </ol>
   */
  static List<String> processAnnotations(List<IPathElementAnnotation> annotationList, String violationMessage) {
    List<String> annotationForLine = new ArrayList<>();
    for(IPathElementAnnotation annotation : annotationList) {
      String message = null;
      // A point annotation marks the violation point, so it is shown with the violation message
      // instead of its own.
      if( "point".equals(annotation.getKind()) ) { //POINT also means a violation/origin point
        message = violationMessage;
      }
      else {
        message = annotation.getMessage();
      }
      annotationForLine.add(message);
    }
    return annotationForLine;
  }

  private static void addAnnotationsToMap(Map<Integer, LinkedHashSet<String>> faAnnotationsForViolationScope, int key,
      List<String> valuesToAppend) {

    LinkedHashSet<String> values = faAnnotationsForViolationScope.get( key );

    if( values == null ) {
      values = new LinkedHashSet<>();
      faAnnotationsForViolationScope.put( key, values );
    }

    // The set drops duplicate messages on one line while keeping first-seen order.
    values.addAll( valuesToAppend );
  }
}
