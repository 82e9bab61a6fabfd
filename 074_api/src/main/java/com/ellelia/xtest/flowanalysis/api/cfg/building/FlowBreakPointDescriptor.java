package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.IJumpInFlow;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Description of a control flow break point, that is the elements participating in break and continue
 * statements. It is assumed that one instance describes elements for specific label (either <code>null</code>
 * for general break point or any specific statement-provided label).
 */
public final class FlowBreakPointDescriptor {
  
  /**
   * A null label stands for the unlabeled break point.
   */
  private String _sLabel = null;
  /**
   * Insertion-ordered sets, so adding the same jump twice has no effect.
   */
  private final Set<IJumpInFlow> _breakElements = new LinkedHashSet<IJumpInFlow>();
  private final Set<IJumpInFlow> _continueElements = new LinkedHashSet<IJumpInFlow>();
  
  /**
   * Constructor.
   * @param sLabel The label associated with the control break point.
   */
  public FlowBreakPointDescriptor( String sLabel ) {
    _sLabel = sLabel;
  }
  
  /**
   * Adds the break element.
   * @param element The element with <code>break</code> statement.
   */
  public void addBreakElement( IJumpInFlow element ) {
    _breakElements.add( element );
  }
  
  /**
   * Adds the continue element.
   * @param element The element with <code>continue</code> statement.
   */
  public void addContinueElement( IJumpInFlow element ) {
    _continueElements.add( element );
  }
  
  public String getLabel() {
    return _sLabel;
  }
  
  /**
   * Returns the live set, so changes made by callers alter this descriptor.
   */
  public Set<IJumpInFlow> getBreakElements() {
    return _breakElements;
  }
  
  public Set<IJumpInFlow> getContinueElements() {
    return _continueElements;
  }
}
