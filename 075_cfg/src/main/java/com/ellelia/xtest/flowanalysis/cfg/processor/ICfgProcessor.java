/*
 * Declares one callback per kind of value held in a control flow graph, each taking the value and
 * the name it is stored under, so a single walk over a graph can feed different processors. Single
 * values, arrays and maps of elements, blocks, expressions, switch cases, locations, scopes, model
 * ids, numbers, strings and loop descriptors each have their own method. ICfgReadProcessor
 * declares matching readers keyed by the same names.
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

public interface ICfgProcessor {
  void processBlock(IExceptionBlock b, String sName);

  void processBlockArray(IExceptionBlock[] array, String sName);

  void processCfeArray(IControlFlowElement[] array, String sName);

  void processCfe(IControlFlowElement o, String sName);

  /**
   * Takes the same argument type as processCfe, which lets an implementation handle a reference to
   * an element differently from the element itself; the same holds for processCfeIdArray and
   * processCfeArray.
   */
  void processCfeId(IControlFlowElement o, String sName);

  void processCfeIdArray(IControlFlowElement[] array, String sName);

  void processSwitchCaseArray(SwitchCase[] array, String sName);

  /**
   * This is the only method here that takes no name argument.
   */
  void processSwitchCase(SwitchCase o);

  void processExprArray(IExpression[] array, String sName);

  void processExpr(IExpression e, String sName);

  void processSourceLocation(SourceLocation src, String sName);

  void processScope(VariableVisibilityScope scope, String sName);

  void processModelIdArray(IModelId<? extends IModelAtom>[] ia, String sName);

  void processModelId(IModelId<? extends IModelAtom> id, String sName);

  void processIntExprMap(Map<Integer, ? extends IExpression> mie, String sName);

  void processBigDecimal(BigDecimal bd, String sName);

  void processBigInteger(BigInteger bi, String sName);

  void processBoolean(boolean b, String sName);

  void processInt(int i, String sName);

  void processLong(long j, String sName);

  void processIntArray(int[] ia, String sName);

  void processString(String s, String sName);

  void processLoopDescriptor(LoopDescriptor ld, String sName);
}
