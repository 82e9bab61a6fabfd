package com.ellelia.xtest.flowanalysis.api.cfg;

import com.ellelia.xtest.flowanalysis.api.cfg.expr.Constant;

import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;

import java.io.Serializable;

/**
 * Helper class for storing switch cases information.
 * Stores case expression and its corresponding (nested) <code>IControlFlowElement</code> object.
 */
public final class SwitchCase implements Serializable
{

  /**
   * Serialized form; changing the fields breaks reading of older streams unless this changes too.
   */
  private static final long serialVersionUID = 1L;

  private final Constant _constant;
  private final IControlFlowElement _element;
  private final SourceLocation _sourceLocation;
  
  /**
   * These keys name the entries in the processed form; renaming one breaks reading of data written
   * earlier.
   */
  private static final String _CONST = "const";
  private static final String _ELEM = "elem";
  private static final String _SRC = "src";

  /**
   * Creates {@link SwitchCase} object and sets case expression as well as corresponding 
   * (nested) <code>IControlFlowElement</code> object.
   * @param reader a reader for reading processed data.
   */
  public SwitchCase(final ICfgReadProcessor reader) {
    // Keys must match those written by processSwitchCase, and the reads must follow the same
    // order: constant, element, then source location.
    _constant = (Constant)reader.readExpression(_CONST);
    // The element is stored by id, so the reader has to resolve that id to an element.
    _element = reader.readCFE(_ELEM);
    _sourceLocation = reader.readSourceLocation(_SRC);
  }
  
  /**
   * Creates {@link SwitchCase} object and sets case expression as well as corresponding 
   * (nested) <code>IControlFlowElement</code> object. 
   * @param constant case expression.
   * @param element (nested) <code>IControlFlowElement</code> object corresponding 
   *                to the case expression.
   * @param sourceLocation location of element.
   */
  public SwitchCase (
    final Constant constant, 
    final IControlFlowElement element,
    final SourceLocation sourceLocation) {
    // No null checks; equals and hashCode dereference the constant, so it must be non-null.
    _constant = constant;
    _element = element;
    _sourceLocation = sourceLocation;
  }
  
  /**
   * Returns case expression.
   * @return case expression.
   */
  public Constant getConstant() {
    return _constant;
  }

  /**
   * Returns (nested) <code>IControlFlowElement</code> object corresponding 
   * to the case expression.
   * @return (nested) <code>IControlFlowElement</code> object.
   */
  public IControlFlowElement getFlowElement() {
    // Not used by equals or hashCode.
    return _element;
  }

  /**
   * Returns location of element.
   * @return location.
   */
  public SourceLocation getSourceLocation() {
    return _sourceLocation;
  }

  /**
   * {@inheritDoc}
   * Overriding method has to be consistent with overriding <code>hashCode</code> method.
   * Method only checks switches's case expressions.
   * To compare switches's case objects comparing <code>_element</code> is requiered.
   */
  @Override
  public boolean equals (final Object obj)
  {
    // Identity shortcut; the result matches the constant comparison below.
    if (obj == this) {
      return true;
    }
    
    // Exact class match rather than instanceof, so a subclass instance never equals a SwitchCase;
    // this keeps equals symmetric.
    if (obj == null || !SwitchCase.class.equals (obj.getClass())) {
      return false;
    }
    SwitchCase another = (SwitchCase)obj;
    // Only the case constant is compared; two cases with the same constant but different target
    // elements are equal.
    return _constant.equals (another._constant);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode () {
    // Built from the constant's id so that equal cases hash alike; this holds only while Constant
    // equality implies an equal id.
    return _constant.getId();
  }
  
  /**
   * Processes this object using specified processor.
   * @param processor a processor for processing this object.
   */
  public void processSwitchCase(final ICfgProcessor processor) {
    // The order and keys here are what the reading constructor expects; change both together.
    processor.processExpr(_constant, _CONST);
    // The element is written by id only, so the reader must be able to resolve that id to an
    // element.
    processor.processCfeId(_element, _ELEM);
    // Written last, matching the reading constructor, which reads the source location last.
    processor.processSourceLocation(_sourceLocation, _SRC);
  }
  
  /**
   * Shared empty array of switch cases.
   */
  public static final SwitchCase [] EMPTY = new SwitchCase [0];
  
}
