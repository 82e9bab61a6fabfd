package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IUnprocessedCodeElement;


import com.ellelia.xtest.flowanalysis.api.path.IPathElementVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.USimpleExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.SourceLocation;
import com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * See: {@link IUnprocessedCodeElement}.
 */
public class UnprocessedCodeElement extends SimpleFlowElement implements IUnprocessedCodeElement
{
  private static final long serialVersionUID = 1L;

  private final String _sDescription;
  private final int _kind;

  /**
   * Kind and description are stored as given, with no range or null check.
   */
  public UnprocessedCodeElement (
    final int kind, 
    final SourceLocation elementLocation,
    final String sDescription, 
    final ChangeableBlock containingBlock)
  {
    super(elementLocation, containingBlock);
    _sDescription = sDescription;
    _kind = kind;
  }

  @Override
  public ISimpleExpression[] getAccessedValues()
  {
    // Unprocessed code reports no accessed values.
    return USimpleExpression.EMPTY;
  }

  @Override
  public void accept (final ICfgElementVisitor visitor) {
    // Overload resolution on this picks the visitor's method for this element type.
    visitor.visit(this);
  }

  /**
   * Accept the provided visitor. Call the visitor with type: {@link IUnprocessedCodeElement}.
   * @param visitor the visitor to be called.
   */
  @Override
  public void accept (final IPathElementVisitor visitor) {
    // Same dispatch as the CFG visitor overload, but for path visitors.
    visitor.visit(this);
  }
  
  @Override
  public final String getDescription() {
    // Returns exactly what the constructor received, which may be null.
    return _sDescription;
  }

  @Override
  public int getKind () {
    // The kind is only stored and returned here; this class gives it no meaning.
    return _kind;
  }
  
  /*
   * All unprocessed code elements share the same ID.
   */
  @Override
  public int getId() {
    // Every instance returns the same id, so code that uses ids to tell elements apart cannot tell
    // two unprocessed elements apart.
    return _ID_UNPROCESSED;
  }
  
  /**
   * Not a suitable method for this class.
   * @throws UnsupportedOperationException
   */
  @Override
  public IControlFlowElement getCfgElement () {
    // Unprocessed code has no CFG element to return.
    throw new UnsupportedOperationException ();
  }

  @Override
  public IModelGeneralType [] getThrownTypes ()
  {
    // Unprocessed code is reported as throwing no types.
    return IModelGeneralType.EMPTY;
  }
  
  /**
   * ID returned for every unprocessed code element.
   */
  private static final int _ID_UNPROCESSED = Integer.MAX_VALUE;
  
}
