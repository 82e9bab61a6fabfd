/*
 * Reading side of CFG storage: each method returns the value stored under the given name. Generic
 * single-value readers take their return type from the call site, so a mismatch shows up only at
 * runtime. The array and map readers take a Class for the element type, because erased type
 * parameters alone carry no runtime element type.
 */
package com.ellelia.xtest.flowanalysis.api.dumping;

import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.LoopDescriptor;
import com.ellelia.xtest.flowanalysis.api.cfg.SourceLocation;
import com.ellelia.xtest.flowanalysis.api.cfg.SwitchCase;
import com.ellelia.xtest.flowanalysis.api.cfg.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IExpression;
import com.ellelia.xtest.language.api.IModelAtom;
import com.ellelia.xtest.language.api.models.IModelId;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

public interface ICfgReadProcessor {

  <TScope extends VariableVisibilityScope> TScope readScope( String name );

  /**
   * Switch cases come back as a plain array and need no element Class.
   */
  SwitchCase[] readSwitchCaseArray( String name );
  
  <TModelAtom extends IModelAtom> IModelId<TModelAtom> readModel( String name );
  
  /**
   * Returns Map<Integer, TExpression>
   */
  <TExpression extends IExpression> Map<Integer, TExpression> readIntExprMap( String name, Class<TExpression> type );

  <TModelAtom extends IModelAtom> IModelId<TModelAtom>[] readModelArray( String name, Class<TModelAtom> type );

  <TExceptionBlock extends IExceptionBlock> TExceptionBlock readBlock( String name );

  <TExceptionBlock extends IExceptionBlock> TExceptionBlock[] readBlockArray( String name, Class<TExceptionBlock> type );
  
  <TControlFlowElement extends IControlFlowElement> TControlFlowElement readCFE( String name );
  
  <TControlFlowElement extends IControlFlowElement> TControlFlowElement[] readCFEArray( String name, Class<TControlFlowElement> type );

  <TControlFlowElement extends IControlFlowElement> TControlFlowElement[] readCFEObjArray( String name );

  <TExpression extends IExpression> TExpression readExpression( String name );

  <TExpression extends IExpression> TExpression[] readExpressionArray( String name, Class<TExpression> type );

  /**
   * Mirrors ICfgProcessor.processSourceLocation.
   */
  SourceLocation readSourceLocation( String name );

  BigDecimal readBigDecimal( String name );
  
  BigInteger readBigInteger( String name );
  
  /**
   * Has no matching byte callback in ICfgProcessor.
   */
  byte readByte( String name );
  
  boolean readBoolean( String name );

  int readInt( String name );
  
  long readLong( String name );

  /**
   * Mirrors ICfgProcessor.processIntArray.
   */
  int[] readIntArray( String name );
  
  String readString( String name );

  /**
   * Mirrors ICfgProcessor.processLoopDescriptor.
   */
  LoopDescriptor readLoopDescriptor( String name );

}
