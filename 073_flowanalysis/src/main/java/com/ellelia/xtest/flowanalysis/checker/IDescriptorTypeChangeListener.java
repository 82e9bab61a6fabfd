package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.flowanalysis.checker.internal.FAElementDescriptorType;
import com.ellelia.xtest.flowanalysis.checker.internal.FAViolationElementDescriptor;

/**
 * Listener notified when the type of an element descriptor changes.
 */
public interface IDescriptorTypeChangeListener
{
  /**
   * Called with the descriptor and the type it now has.
   */
  void descriptorTypeChanged(FAViolationElementDescriptor descriptor, FAElementDescriptorType newType);
}
