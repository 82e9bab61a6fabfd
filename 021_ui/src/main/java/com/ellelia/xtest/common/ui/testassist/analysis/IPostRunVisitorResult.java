package com.ellelia.xtest.common.ui.testassist.analysis;

import com.ellelia.xtest.common.ui.testassist.flow.FlowTreeNode;
import com.ellelia.xtest.results.api.IResult;

/**
 * The message and hints come through IResult. Implementations usually extend
 * AbstractPostRunVisitorResult rather than implementing this directly.
 */
public interface IPostRunVisitorResult extends IResult {

  /**
   * Node on which warning/error was detected. Not necessarily same as single important node.
   * @return node in flow-tree on which problem was detected
   */
  FlowTreeNode getNode();

  /**
   * Nodes from which the returned warning was generated, ordered from upper to lower.
   * E.g. for an exception, the variable should contain the whole stack trace.
   * @return list of important nodes or <code>null</code> if not important nodes
   */
  FlowTreeNode[] getImportantNodes();

  /**
   * Information about the category of this result. E.g. exception, test isolation, etc.
   * @return category of result
   */
  String getCategoryName();

  /**
   * Return the severity of the problem.
   * @return severity of problem
   */
  int getSeverity();

  /**
   * Text to show user as reason for the result (tool-tip like).
   * Can be built with {@link HintsBuilder}.
   * @return html-like formatted text
   */
  String getHints();
}
