/*
 * Base for read-only control flow elements that store the containing exception block, predecessor
 * and successor links, and accessed values. A copy is made in two steps. The constructor takes the
 * source location, accessed values and flags, then initialize maps the links and values through an
 * element storage to their copies. From a dump, readControlFlowElement reads the block, successors
 * and values; predecessors are not dumped and are set afterwards through setPreviousFlowElements.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building.optimized;

import com.ellelia.xtest.flowanalysis.api.cfg.AbstractControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.IIfStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.LoopDescriptor;
import com.ellelia.xtest.flowanalysis.api.cfg.UCfeFlags;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;

/**
 * Base class of CFG elements optimized for read from dump parse.
 *
 */
public abstract class ROControlFlowElement extends AbstractControlFlowElement {

  private static final long serialVersionUID = 1L;

  private IExceptionBlock _containingBlock = null;
  private IControlFlowElement[] _aPreviousFlowElements = null;
  private IControlFlowElement[] _aPossibleNextFlowElements = null;
  private ISimpleExpression[] _aAccessedValues;

  ROControlFlowElement() {}

  /**
   * Links stay null until initialize is called with the storage.
   */
  ROControlFlowElement( IControlFlowElement source, ISimpleExpression[] aAccessedValues,
    ISimpleExpression[] aAdditionalAccessedValues ) {
    super( source.getSourceLocation() );
    _aAccessedValues = aAccessedValues;
    setAdditionalAccessedValues( aAdditionalAccessedValues );
    this.setFlagsImpl( source.getFlags() );
  }

  //////////
  // Optimized copying objects

  public void initialize( IFAElementsStorage storage, IControlFlowElement source ) {
    IExceptionBlock containingBlock = source.getContainingBlock();
    if( containingBlock != null ) {
      // A null containing block stays null.
      _containingBlock = storage.getExceptionBlock( containingBlock );
    }
    setSourceLocation( storage.compact( source.getSourceLocation() ) );
    _aPreviousFlowElements = storage.getElements( source.getPreviousFlowElements() );
    _aPossibleNextFlowElements = storage.getElements( source.getPossibleNextFlowElements() );
    // Replaces the values set by the constructor with the storage's entries for them.
    _aAccessedValues = storage.getSimpleExpressions( _aAccessedValues );
    // Elements flagged as loop branches must be IIfStatement instances, or the cast throws
    // ClassCastException.
    if( UCfeFlags.testFlag( source, UCfeFlags.LOOP_BRANCH ) ) {
      setLoopDescriptor( new LoopDescriptor( (IIfStatement)this ) );
    }
  }

  //////////
  // IControlFlowElement implementation

  @Override
  public final ISimpleExpression[] getAccessedValues() {
    return _aAccessedValues;
  }

  /** Must be used only in compact storage classes, use with caution */
  public final void setAccessedValues( ISimpleExpression[] aAccessedValues ) {
    _aAccessedValues = aAccessedValues;
  }

  @Override
  public final IControlFlowElement[] getPreviousFlowElements() {
    return _aPreviousFlowElements;
  }

  @Override
  public final IControlFlowElement[] getPossibleNextFlowElements() {
    return _aPossibleNextFlowElements;
  }

  @Override
  public final IExceptionBlock getContainingBlock() {
    return _containingBlock;
  }

  /**
   * Must be used only in compact storage classes, use with caution.
   * @param block
   *          containing block
   */
  public final void setContainingBlock( IExceptionBlock block ) {
    _containingBlock = block;
  }

  @Override
  public int getId() {
    int id = 0;
    // XOR of the accessed value ids, so order does not matter: ids 5 and 3 give 6, no values give
    // 0, and two equal ids cancel out.
    for( int i = 0; i < _aAccessedValues.length; i++ ) {
      id ^= _aAccessedValues[i].getId();
    }
    return id;
  }

  @Override
  public void setPreviousFlowElements( IControlFlowElement[] aPreviousFlowElements ) {
    _aPreviousFlowElements = aPreviousFlowElements;
  }

  //////////
  // AbstractControlFlowElement methods

  @Override
  public void processControlFlowElement( ICfgProcessor writer ) {
    super.processControlFlowElement( writer );
    // Writes the block, successor ids and accessed values after the superclass fields;
    // predecessors are left out, and MethodCfg rebuilds them from successors on read.
    writer.processBlock( _containingBlock, _BLOCK );
    writer.processCfeIdArray( _aPossibleNextFlowElements, _NEXT );
    writer.processExprArray( _aAccessedValues, _VALUES );
  }

  @Override
  public void readControlFlowElement( ICfgReadProcessor reader ) {
    // Reads the fields under the same keys that processControlFlowElement writes.
    super.readControlFlowElement( reader );
    _containingBlock = reader.readBlock( _BLOCK );
    _aPossibleNextFlowElements = reader.readCFEArray( _NEXT, IControlFlowElement.class );
    _aAccessedValues = reader.readExpressionArray( _VALUES, ISimpleExpression.class );
  }

  // private helpers

  private final static String _BLOCK = "block";
  private final static String _VALUES = "accessedValues";
  private final static String _NEXT = "next";
}
