/*
 * Declares the read side that pairs with ICfgProcessor: each method returns the value stored under
 * the given name. Generic parameters let callers receive elements, blocks, expressions, scopes or
 * model ids as the subtype they expect. The array and map readers take a Class for the element
 * type, because an erased type parameter alone cannot supply the element type at run time.
 */
package com.ellelia.xtest.flowanalysis.cfg.processor;

import com.ellelia.xtest.flowanalysis.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.SwitchCase;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.language.api.IModelAtom;
import com.ellelia.xtest.language.api.models.IModelId;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

/**
 * Each result type is inferred from the caller's context. Because the cast happens at the call
 * site, a stored value of another subtype fails there with a ClassCastException.
 */
public interface ICfgReadProcessor {
  <TScope extends VariableVisibilityScope> TScope readScope(String sName);

  /**
   * This reader is not generic, like processSwitchCaseArray. No reader for a single SwitchCase is
   * declared here, although ICfgProcessor has processSwitchCase.
   */
  SwitchCase[] readSwitchCaseArray(String sName);

  <TModelAtom extends IModelAtom> IModelId<TModelAtom> readModel(String sName);

  <TModelAtom extends IModelAtom> IModelId<TModelAtom>[] readModelArray(String sName,
      Class<TModelAtom> clazz);

  <TExceptionBlock extends IExceptionBlock> TExceptionBlock readBlock(String sName);

  <TExceptionBlock extends IExceptionBlock> TExceptionBlock[] readBlockArray(String sName,
      Class<TExceptionBlock> clazz);

  <TControlFlowElement extends IControlFlowElement> TControlFlowElement readCFE(String sName);

  <TControlFlowElement extends IControlFlowElement> TControlFlowElement[] readCFEArray(
      String sName, Class<TControlFlowElement> clazz);

  <TControlFlowElement extends IControlFlowElement> TControlFlowElement[] readCFEObjArray(
      String sName);

  <TExpression extends IExpression> TExpression readExpression(String sName);

  <TExpression extends IExpression> TExpression[] readExpressionArray(String sName,
      Class<TExpression> clazz);

  <TExpression extends IExpression> Map<Integer, TExpression> readIntExprMap(String sName,
      Class<TExpression> clazz);

  SourceLocation readSourceLocation(String sName);

  BigDecimal readBigDecimal(String sName);

  BigInteger readBigInteger(String sName);

  /**
   * ICfgProcessor declares no processByte counterpart to this method.
   */
  byte readByte(String sName);

  boolean readBoolean(String sName);

  int readInt(String sName);

  long readLong(String sName);

  int[] readIntArray(String sName);

  String readString(String sName);

  LoopDescriptor readLoopDescriptor(String sName);
}
