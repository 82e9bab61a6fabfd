/*
 * Renders a violation's context lines as a numbered snippet. After each line it prints every
 * annotation that the violation data maps to that line's number, each in brackets on its own line.
 */
package com.ellelia.xtest.ai.recommendations;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ai.recommendations.IAIViolationData;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class AICodeSnippetDecorator {

  /**
   * Adds line numbers and flow analysis annotations to a code snippet.
   * For example:
   *
   * <pre>
   * 217 String endpoint = builder.buildUrlString();
   * {@code [ taint source ]}
   * 218 Endpoint endpoint2 = new Endpoint(endpoint);
   * {@code [ taint propagation ]}
   * </pre>
   */
  public static String decorate(IAIViolationData violationData, List<String> codeLines, ISourceRange ctxSrcRange ) {

    // A null annotation map is treated as empty, so the lines are still numbered but carry no
    // annotations.
    Map<Integer, LinkedHashSet<String>> faAnnotationsForViolationScope = violationData.getAnnotations();
    if( faAnnotationsForViolationScope == null ) {
      faAnnotationsForViolationScope = Collections.emptyMap();
    }

    StringBuilder decoratedCodeSnippet = new StringBuilder();
    Iterator<String> listIterator = codeLines.iterator();

    // Numbering starts at the range's start line. The loop stops at the range end or when the
    // lines run out, whichever comes first: a range of 217–220 with only two lines writes 217 and
    // 218, and any lines past the range end are dropped.
    for( int realLineNumber = ctxSrcRange.getStartLine(); realLineNumber <= ctxSrcRange.getEndLine() && listIterator.hasNext(); realLineNumber++ ) {
      decoratedCodeSnippet.append( realLineNumber ).append( " " ).append( listIterator.next() ).append( System.lineSeparator() );
      LinkedHashSet<String> annotationsForCodeLine = faAnnotationsForViolationScope.get(realLineNumber);
      if (annotationsForCodeLine != null && !annotationsForCodeLine.isEmpty()) {
        for (String annotation : annotationsForCodeLine) {
          decoratedCodeSnippet.append("[ ").append(annotation).append(" ]").append( System.lineSeparator() );
        }
      }
    }

    return decoratedCodeSnippet.toString();
  }
}
