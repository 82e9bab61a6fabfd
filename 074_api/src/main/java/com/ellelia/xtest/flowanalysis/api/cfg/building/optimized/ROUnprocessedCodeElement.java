/*
 * Read-only element for code that was not analyzed, holding only a text description and an integer
 * kind. Both come from the source in the copying constructor or from a reader under "desc" and
 * "uKind". It accesses no values, reports no thrown types, acts as its own CFG element and always
 * has id 256.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building.optimized;

import com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IUnprocessedCodeElement;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.USimpleExpression;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.flowanalysis.api.path.IPathElementVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * A read-only implementation of the Unprocessed Code Element.
 */
public final class ROUnprocessedCodeElement extends ROSimpleFlowElement 
                                            implements IUnprocessedCodeElement {

  private static final long serialVersionUID = -2329309648970486398L;
  
  private String _sDescription = null;
  /**
   * 0 until the copying constructor or the reader sets it.
   */
  private int _kind = 0;

  private static final String _DESCRIPTION = "desc"; //$NON-NLS-1$
  private static final String _UKIND = "uKind"; //$NON-NLS-1$
  
  public ROUnprocessedCodeElement(){}

  /**
   * {@inheritDoc}
   */
  @Override
  public void readControlFlowElement( ICfgReadProcessor reader ) {
    super.readControlFlowElement( reader );
    
    // Both fields are read by key after the superclass fields.
    _sDescription = reader.readString( _DESCRIPTION );
    _kind = reader.readInt( _UKIND );
  }

  ROUnprocessedCodeElement( IUnprocessedCodeElement source ) {
    // No accessed values are kept for unprocessed code, so the list passed up is empty.
    super( source, USimpleExpression.EMPTY );
    
    _sDescription = source.getDescription();
    _kind = source.getKind();
  }
    
  /**
   * {@inheritDoc}
   */
  public void accept( ICfgElementVisitor visitor ) {
    visitor.visit( this );
  }

  /**
   * {@inheritDoc}
   */
  public void accept( IPathElementVisitor visitor ) {
    visitor.visit( this );
  }
  
  /**
   * {@inheritDoc}
   */
  public String getDescription() {
    return _sDescription;
  }

  /**
   * {@inheritDoc}
   */
  public int getKind() {
    return _kind;
  }

  /**
   * {@inheritDoc}
   */
  public int getId() {
    // Fixed id, independent of description and kind, so all unprocessed elements share 256.
    return 256;
  }
  
  /**
   * {@inheritDoc}
   */
  public final IControlFlowElement getCfgElement() {
    return this;
  }
  
  /**
   * {@inheritDoc}
   */
  public IModelGeneralType[] getThrownTypes() {
    return IModelGeneralType.EMPTY;
  }

  /**
   * {@inheritDoc}
   */
  public void processControlFlowElement( ICfgProcessor writer ) {
    super.processControlFlowElement( writer );
    
    // Written after the superclass fields under the same keys the reader uses.
    writer.processInt( _kind, _UKIND );
    writer.processString( _sDescription, _DESCRIPTION );
  }
}
