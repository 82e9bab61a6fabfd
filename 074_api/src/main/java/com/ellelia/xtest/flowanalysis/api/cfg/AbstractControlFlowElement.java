package com.ellelia.xtest.flowanalysis.api.cfg;

import com.ellelia.xtest.flowanalysis.api.cfg.building.PrintableControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.USimpleExpression;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;

/**
 * Implementation of basic <code>IControlFlowElement</code> methods and 
 * settings. Should be extended by concrete classes implementing
 * <code>IControlFlowElement</code>.
 * 
 */
@SuppressWarnings("nls")
public abstract class AbstractControlFlowElement extends PrintableControlFlowElement {
  private static final long serialVersionUID = 1L;


  /**Constructor for creating the element without setting location.
   */
  protected AbstractControlFlowElement(){}
  
  /**Constructor setting source location of this element.
   * @param elementLocation the <code>SourceLocation</code> marking the location 
   * of this element in the source.
   */
  protected AbstractControlFlowElement( SourceLocation elementLocation ) {
    // A null location stays null until setSourceLocation or readControlFlowElement assigns one.
    _sourceLocation = elementLocation;
  }

  
/************************************************************************************/
//
// Flags and attributes implementations 
//
/************************************************************************************/
  
  public final long getFlags() {
    return _flags;
  }
  
  public final IMethodCfg getCfg(){
    return _graph;
  }
  
  /**Sets reference to graph containing this element.
   * @param graph graph containing this element
   */
  public final void setContainingGraph(IMethodCfg graph) {
    _graph = graph;
  }
  
  public ISimpleExpression[] getAdditionalAccessedValues() {
    return _additionalAccessedValues;
  }
  
  public void setAdditionalAccessedValues(ISimpleExpression[] values) {
    _additionalAccessedValues = values;
  }
  
  public final SourceLocation getSourceLocation() {
    return _sourceLocation;
  }
  
  /**Sets source location of this element.
   * @param sourceLocation the <code>SourceLocation</code> marking the location 
   * of this element in the source
   */
  public final void setSourceLocation(SourceLocation sourceLocation) {
    _sourceLocation = sourceLocation;
  }
  
  /**Sets the hidden flag (bit value 2) for this element.
   * @param bHidden <code>true</code> if the element is hidden, <code>false</code>
   * otherwise
   */
  public final void setHidden(boolean bHidden) {
    if(bHidden) {
      // Bit 2 is the hidden flag; other flag bits are left unchanged by both branches.
      _flags |= UCfeFlags.HIDDEN;
    }else {
      // Clears only the hidden bit, so flags set through setFlagsImpl survive.
      _flags &= (~UCfeFlags.HIDDEN);
    }
  }
  
  /**Sets the flags to a given value.
   */
  protected final void setFlagsImpl(long flag) {
    // Replaces every flag bit at once, including the hidden bit.
    _flags = flag;
  }
  
  public LoopDescriptor getLoopDescriptor() {
    return _loopDescriptor;
  }

  public void setLoopDescriptor(LoopDescriptor loopDescriptor) {
    _loopDescriptor = loopDescriptor;
  }
 
  
  /** Containing graph */
  private IMethodCfg      _graph = null;
  /** Source location info */
  private SourceLocation  _sourceLocation = null;
  /** Flags that hold additional information about the element */
  private long            _flags = 0x0;
  /** Descriptor of the loop this element belongs to. */
  private LoopDescriptor  _loopDescriptor = null;
  
  /** Additional expressions accessed by this element. */
  private ISimpleExpression[] _additionalAccessedValues = USimpleExpression.EMPTY;
  
/************************************************************************************/
//
// Serialization related implementations
//
/************************************************************************************/
  
  public void processControlFlowElement(ICfgProcessor writer) {
    // Only location, flags and loop descriptor are written; the graph reference and additional
    // accessed values are not, so they must be restored by other means after reading.
    writer.processSourceLocation(_sourceLocation, _SRC);
    writer.processLong(_flags, _FLAGS);
    writer.processLoopDescriptor(_loopDescriptor, _LOOP_DESCRIPTOR);
  }

  public void readControlFlowElement(ICfgReadProcessor reader) {
    // Fields must be read in the same order and under the same keys that processControlFlowElement
    // writes them.
    _sourceLocation = reader.readSourceLocation(_SRC);
    _flags = reader.readLong(_FLAGS);
    _loopDescriptor = reader.readLoopDescriptor(_LOOP_DESCRIPTOR);
  }
  
  private static final String _SRC = "src";
  private static final String _FLAGS = "flags";
  private static final String _LOOP_DESCRIPTOR = "loopDescriptor";
  
  /* ------------------------------------------------------------------------------------------------------------
   * 
   * Standard implementation of hashCode() and equals().
   * 
   * ------------------------------------------------------------------------------------------------------------
   */

  @Override
  public boolean equals(Object obj) {
    // Delegates to the superclass, so equality and hashing stay whatever
    // PrintableControlFlowElement defines.
    return super.equals(obj);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }
  
}
