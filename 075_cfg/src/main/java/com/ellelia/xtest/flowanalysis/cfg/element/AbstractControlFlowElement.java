package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.USimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;

/**
 * Base class for all CFG elements.
 * 
 * Not part of public cfg API!
 */
public abstract class AbstractControlFlowElement extends PrintableControlFlowElement {
  private static final long serialVersionUID = 1L;

  /**
   * Null until the containing graph calls setContainingGraph; getCfg returns it unchanged.
   */
  private IMethodCfg _graph = null;
  private SourceLocation _sourceLocation = null;
  private long _flags = 0;
  private LoopDescriptor _loopDescriptor = null;
  /**
   * Starts as the shared empty array so callers get an empty array, not null, when nothing was
   * set.
   */
  private ISimpleExpression[] _additionalAccessedValues = USimpleExpression.EMPTY;

  //XML attributes
  private static final String _SRC = "src"; //$NON-NLS-1$
  /**
   * The attribute names pair the write and read steps; renaming one side breaks reading what the
   * other wrote.
   */
  private static final String _FLAGS = "flags"; //$NON-NLS-1$
  private static final String _LOOP_DESCRIPTOR = "loopDescriptor"; //$NON-NLS-1$

  /**
   * Creates element with unset source location and initial flags.
   */
  protected AbstractControlFlowElement() {
    // NOP
  }

  /**
   * Creates element with given source location and initial flags.
   * 
   * @param elementLocation - source location of this element or <code>null</code> 
   */
  protected AbstractControlFlowElement( SourceLocation elementLocation ) {
    // A null location is kept as is and means the element has no source position, as with implicit
    // statements.
    _sourceLocation = elementLocation;
  }

  @Override
  public final long getFlags() {
    return _flags;
  }

  /**
   * Returns graph containing this element.
   *
   * @return parent segment or <code>null</code> if element is not contained by any graph
   */
  @Override
  public final IMethodCfg getCfg() {
    return _graph;
  }

  /**
   * Sets containing graph. Should be called by containing graph only.
   * 
   * @param graph - graph containing this element or <code>null</code>.
   */
  public final void setContainingGraph( IMethodCfg graph ) {
    _graph = graph;
  }

  @Override
  public ISimpleExpression[] getAdditionalAccessedValues() {
    return _additionalAccessedValues;
  }

  /**
   * Sets additional accessed values for this statement.
   * @param values - accessed values
   */
  @Override
  public void setAdditionalAccessedValues( ISimpleExpression[] values ) {
    _additionalAccessedValues = values;
  }

  /**
   * Returns location of this element in source code.
   *
   * @return source location of this element or <code>null</code> if source
   *         location is unknown, for example for implicit statements
   */
  @Override
  public final SourceLocation getSourceLocation() {
    return _sourceLocation;
  }

  /**
   * Sets source location of this element.
   *
   * @param sourceLocation - new source location
   */
  public final void setSourceLocation( SourceLocation sourceLocation ) {
    _sourceLocation = sourceLocation;
  }

  /**
   * @param bHidden - indicates whether this call statement represent hidden call
   */
  public final void setHidden( boolean bHidden ) {
    // bit 2 marks hidden elements
    if (bHidden) {
      // Sets only bit value 2 and leaves the declaration, default-definition and array bits (0x80,
      // 0x100, 8) unchanged.
      _flags |= UCfeFlags.HIDDEN;
    }
    else {
      // Clears only bit value 2; for example flags 0x82 become 0x80.
      _flags &= ~UCfeFlags.HIDDEN;
    }
  }
  
  /**
   * Replaces the flags of this element.
   * Use this method only for basic flags provided by CFG engine.
   * 
   * @param flag - new flags
   */
  final protected void setFlagsImpl(long flag){
    // Overwrites every bit, including the hidden bit set by setHidden.
    _flags = flag;
  }
  
  @Override
  public LoopDescriptor getLoopDescriptor() {
    return _loopDescriptor;
  }
  
  @Override
  public void setLoopDescriptor( LoopDescriptor loopDescriptor ) {
    _loopDescriptor = loopDescriptor;
  }
  
  /////////////////////////////////////////////////////////////////////////////////
  // IWriteableElement's METHODS

  @Override
  public void processControlFlowElement( ICfgProcessor writer ) {
    // Writes source location, flags and loop descriptor in that order; readControlFlowElement
    // reads the same three keys, and the additional accessed values and containing graph are
    // written by neither.
    writer.processSourceLocation( _sourceLocation, _SRC );
    writer.processLong( _flags, _FLAGS );
    writer.processLoopDescriptor( _loopDescriptor, _LOOP_DESCRIPTOR );
  }

  /////////////////////////////////////////////////////////////////////////////////
  // IReadableElement's METHODS

  @Override
  public void readControlFlowElement( final ICfgReadProcessor reader ) {
    // Replaces all three fields from the reader, so values set before reading are lost.
    _sourceLocation = reader.readSourceLocation( _SRC );
    _flags = reader.readLong( _FLAGS );
    _loopDescriptor = reader.readLoopDescriptor( _LOOP_DESCRIPTOR );
  }

  /////////////////////////////////////////////////////////////////////////////////
  // OBJECT METHODS

  @Override
  public boolean equals( Object obj ) {
    // Kept as identity-style equality from the superclass; elements are compared as objects, not
    // by content.
    return super.equals( obj );
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }
}
