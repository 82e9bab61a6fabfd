/*
 * Read-only if statement that records the elements starting its then and else branches, on top of
 * the condition handled by ROConditional. The copy constructor leaves the branch references unset;
 * initialize fills them by mapping each non-null branch of the source to its optimized counterpart
 * through the element storage. This requires a later pass, once the storage can resolve those
 * elements, and a missing branch stays null. Dumping writes the branch ids under "then" and "else"
 * after the superclass data, and reading restores them in the same order.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building.optimized;

import com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IIfStatement;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.flowanalysis.api.path.IPathElementVisitor;

public class ROIfStatement extends ROConditional implements IIfStatement {
  
  private static final long serialVersionUID = 1L;

  private IControlFlowElement _thenElement = null;
  private IControlFlowElement _elseElement = null;

  private static final String _THEN = "then";
  private static final String _ELSE = "else";

  /**
   * Required for de-serialization.
   */
  public ROIfStatement(){
  }
  
  ROIfStatement( IIfStatement source ) {
    super( source );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void accept( ICfgElementVisitor visitor ) {
    visitor.visit( this );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void accept( IPathElementVisitor visitor ) {
    visitor.visit( this );
  }

  @Override
  public void initialize( IFAElementsStorage storage, IControlFlowElement source ) {
    super.initialize( storage, source );
    // The source passed here must be an IIfStatement, or the cast throws ClassCastException.
    IControlFlowElement thenFlowElement = ((IIfStatement)source).getThenFlowElement();
    if( thenFlowElement != null ) {
      _thenElement = storage.getCFE( thenFlowElement );
    }   
    IControlFlowElement elseFlowElement = ((IIfStatement)source).getElseFlowElement();
    if( elseFlowElement != null ) {
      _elseElement = storage.getCFE( elseFlowElement );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IControlFlowElement getThenFlowElement() {
    return _thenElement;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IControlFlowElement getElseFlowElement() {
    return _elseElement;
  }
  
  @Override
  public void processControlFlowElement( ICfgProcessor writer ) {
    super.processControlFlowElement( writer );
    writer.processCfeId( _thenElement, _THEN );
    writer.processCfeId( _elseElement, _ELSE );
  }
  
  @Override
  public void readControlFlowElement( ICfgReadProcessor reader ) {
    super.readControlFlowElement( reader );
    _thenElement = reader.readCFE( _THEN );
    _elseElement = reader.readCFE( _ELSE );
  }
}
