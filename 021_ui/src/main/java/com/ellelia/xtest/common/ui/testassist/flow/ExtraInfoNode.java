/*
 * Annotation node placed under another node; its id is that node's id plus the text's hash, and
 * its name prefixes the text with a dash.
 */
package com.ellelia.xtest.common.ui.testassist.flow;

public class ExtraInfoNode extends FlowTreeNode {

  private final String _sInfo;

  public ExtraInfoNode( String sInfo, FlowTreeNode annotatedNode ) {
    super( annotatedNode.getId() + sInfo.hashCode(), annotatedNode, annotatedNode.getInputData() );
    _sInfo = sInfo;
  }

  @Override
  public String getName() {
    return "- " + _sInfo; //$NON-NLS-1$
  }
}
