package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.flowanalysis.checker.internal.FAElementDescriptorType;
import com.ellelia.xtest.flowanalysis.checker.internal.FAViolationElementDescriptor;
import com.ellelia.xtest.flowanalysis.ruleengine.ViolationPathElementCommentList;

/**
 * Writes the tree of the descriptors of a violation path as text.
 */
public interface FAViolationDescriptorDumper {

  /**
   * @return text describing the descriptor
   */
  String getElementDescription( FAViolationElementDescriptor descriptor );

  /**
   * Later property calls apply to this element until the next one is added.
   */
  void addViolationElement( int level, FAElementDescriptorType type, String sDescription );

  /**
   * Adds a tracked variable value of the last added element.
   */
  void addViolationElementProperty( String sKey, String sValue );

  void addViolationElementComments( int level, ViolationPathElementCommentList comments );

  /**
   * @return the text written so far
   */
  String dump();
}
