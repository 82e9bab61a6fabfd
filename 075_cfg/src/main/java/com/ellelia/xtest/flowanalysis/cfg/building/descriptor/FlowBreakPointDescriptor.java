package com.ellelia.xtest.flowanalysis.cfg.building.descriptor;

import com.ellelia.xtest.flowanalysis.cfg.element.IJumpInFlow;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * <code>FlowBreakPoint</code> stores all elements which coressponds to continue,break statements in
 * code model.
 */
public final class FlowBreakPointDescriptor {

  /**
   * Named constructor.
   *
   * @param sLabel break point named, i.e. for finding by break,continue statemnts which has
   *          reference to this break point.
   */
  public FlowBreakPointDescriptor(String sLabel) {
    // The label may be null.
    _sLabel = sLabel;
  }

  /**
   * Adds break statement.
   */
  public void addBreakElement(IJumpInFlow element) {
    // Insertion order is kept and adding the same element twice has no effect.
    _breakElements.add(element);
  }

  /**
   * Adds continue statement.
   */
  public void addContinueElement(IJumpInFlow element) {
    _continueElements.add(element);
  }

  /**
   * @return label for break point.
   */
  public String getLabel() {
    return _sLabel;
  }

  /**
   * @return Break statements which will be added as a terminal elements.
   */
  public Set<IJumpInFlow> getBreakElements() {
    // Returns the live set; callers that change it change this descriptor.
    return _breakElements;
  }

  /**
   * @return Continue statements which will be connected
   */
  public Set<IJumpInFlow> getContinueElements() {
    return _continueElements;
  }

  private String _sLabel = null;
  private final Set<IJumpInFlow> _breakElements = new LinkedHashSet<>();
  private final Set<IJumpInFlow> _continueElements = new LinkedHashSet<>();
}
