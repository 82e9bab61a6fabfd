/*
 * Translates a stream of stack-machine instruction visits into a method control flow graph built
 * through a CfgBuilder. Each visit either moves simple expressions on an evaluation stack or
 * appends statements to the sub-CFG of the basic block being built. Branch, return, throw and
 * exception-block visits close that block with a BasicBlockEnd and open the next one. Labels map
 * lazily to BasicBlockInfo objects, and values left on the stack at a block boundary are carried
 * in shared TypeRefinableTemporary snapshots, so every predecessor of a join writes into the same
 * temporaries. Callers invoke the visit methods in instruction order and then call getResult once,
 * which binds all blocks from the leading one and leaves the outermost scope.
 */
package com.ellelia.xtest.flowanalysis.bytecode;

import com.ellelia.xtest.flowanalysis.cfg.exceptions.GraphCreationException;
import com.ellelia.xtest.flowanalysis.cfg.exceptions.GraphCreationProblemException;
import com.ellelia.xtest.flowanalysis.cfg.exceptions.InternalGraphCreationException;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.element.CatchBlock;
import com.ellelia.xtest.flowanalysis.cfg.building.CfgBuilder;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.ChangeableLocalScope;
import com.ellelia.xtest.flowanalysis.cfg.building.ExceptioBlockFinalizationStrategy;
import com.ellelia.xtest.flowanalysis.cfg.building.IExceptionBlockSourceRangeProvider;
import com.ellelia.xtest.flowanalysis.cfg.IRWCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.JumpInFlow;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.ScopeBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.SwitchStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.TryBlock;
import com.ellelia.xtest.flowanalysis.cfg.building.UCfgBuilder;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.IParameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.InstanceofOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TypeRefinableTemporary;
import com.ellelia.xtest.flowanalysis.cfg.expression.USimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownTypedValue;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.UModelMethod;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses drive the visit methods and supply the object type used for untyped stack values and
 * the conversion of constants to a required type.
 */
public abstract class GraphProducer {
  /**
   * The constructor installs the bytecode finalization strategy, enters the outermost scope block
   * that getResult later leaves, and opens the leading basic block, so statements can be appended
   * from the first visit on.
   */
  @SuppressWarnings({"synthetic-access"})
  protected GraphProducer( CfgBuilder builder,
                           IExceptionBlockSourceRangeProvider methodSourceRangeProvider )
  {
    _builder = builder;
    // The same strategy instance stays installed for every nested scope block, and
    // visitScopeBlockEnd hands it the leading block each time. getResult swaps it out only for the
    // outermost scope.
    _builder.setExceptionBlockFinalizationStrategy( _finalizationStrategy );

    _builder.enterScopeBlock( methodSourceRangeProvider );

    _leadingBasicBlock = new BasicBlockInfo();
    _currentBasicBlock = _leadingBasicBlock;

    // A non-null current sub-CFG marks the current block as open. startNextBasicBlock does nothing
    // while it is set.
    _currentSubCfg = _currentBasicBlock.startBuilding();
  }

  public IModelMethod getMethod() {
    return _builder.getMethod();
  }

  public ThisReference getThisReference() {
    return _builder.getThisReference();
  }

  public IParameter[] getParameters() {
    return _builder.getParameters();
  }

  /**
   * This must run after the last instruction has been visited. The blocks are first linked into
   * one sub-CFG starting from the leading block. The outermost scope opened in the constructor is
   * then left with the shared default strategy rather than the bytecode one, whose leading block
   * is only set by visitScopeBlockEnd.
   */
  public IMethodCfg getResult() throws GraphCreationException {
    IRWCfg resultSubCfg = getPreliminaryResult( _leadingBasicBlock );

    _builder.setExceptionBlockFinalizationStrategy( ExceptioBlockFinalizationStrategy._INSTANCE );
    _builder.leaveScopeBlock( resultSubCfg, null );

    return _builder.getResult( resultSubCfg );
  }

  /**
   * The location is stored on the current basic block and read back through getLastSourceLocation
   * by every statement created later. When no block is current, such as after a return with no
   * following label, the location is dropped.
   */
  public final void setSourceLocation( SourceLocation sourceLocation ) {
    if ( _currentBasicBlock != null ) {
      _currentBasicBlock.setLastSourceLocation( sourceLocation );
    }
  }

  /**
   * A load emits no statement. The expression only shows up in the graph when some later
   * instruction consumes it, so a loaded value that is just popped leaves no trace.
   */
  public void visitLoadInstruction( ISimpleExpression expression ) {
    _stack.push( expression );
  }

  /**
   * The value is refined to the variable's type before the definition is appended.
   * appendDefinition also protects stack entries that still refer to the variable's old value.
   */
  public void visitStoreInstruction( ILValue destinationVariable ) throws InternalGraphCreationException {
    appendDefinition( destinationVariable, popValue( destinationVariable.getType() ) );
  }

  /**
   * The receiver is refined to the declaring type and then cast to ILValue, so any other kind of
   * typed receiver raises ClassCastException. An unknown receiver yields an unknown value of the
   * field's type, and no field access is created.
   */
  public void visitLoadFieldInstruction( IModelField field ) throws InternalGraphCreationException {
    ISimpleExpression targetObject = popValue( field.getDeclaringType().toGeneralType() );

    if ( targetObject instanceof UnknownTypedValue ) {
      _stack.push( new UnknownTypedValue( field.getGeneralType() ) );
    }
    else {
      _stack.push( FieldAccess.getInstanceFieldAccess( field, (ILValue)targetObject));
    }
  }


  /**
   * The value is popped before the receiver because it was pushed last. A store into an unknown
   * receiver appends nothing, but both entries are still consumed.
   */
  public void visitStoreFieldInstruction( IModelField field ) throws InternalGraphCreationException {
    ISimpleExpression value = popValue( field.getGeneralType() );
    ISimpleExpression targetObject = popValue( field.getDeclaringType().toGeneralType() );
    if ( ! (targetObject instanceof UnknownTypedValue) ) {
      appendDefinition( FieldAccess.getInstanceFieldAccess( field, (ILValue)targetObject ), value );
    }
  }


  public void visitLoadStaticFieldInstruction( IModelField field ) {
    _stack.push( GlobalVariable.getGlobalVariable( field ) );
  }

  public void visitStoreStaticFieldInstruction( IModelField field ) throws InternalGraphCreationException{
    ISimpleExpression value = popValue( field.getGeneralType() );
    appendDefinition( GlobalVariable.getGlobalVariable( field), value );
  }

  /**
   * Operands are popped right first, since the right one was pushed last. Both must implement
   * ITyped, because the left one supplies the result type. For example, a shift of a long by an
   * int gives a long temporary.
   */
  public void visitArithmeticalBinaryOperation( BinaryOperator binaryOperator ) {
    ISimpleExpression rightOperand = _stack.pop();
    ISimpleExpression leftOperand = _stack.pop();
    BinaryOperatorExpression operatorExpression = new BinaryOperatorExpression( binaryOperator, leftOperand, rightOperand );
    //the result takes the type of the left operand
    IModelGeneralType resultType = ( (ITyped)leftOperand ).getType();
    appendDefinitionForTemporary( resultType, operatorExpression );
  }

  public void visitArithmeticalUnaryOperation( UnaryOperator unaryOperator ) {
    ISimpleExpression operand = _stack.pop();
    UnaryOperatorExpression expression = new UnaryOperatorExpression( unaryOperator, operand );
    IModelGeneralType resultType = ( (ITyped)operand ).getType();
    //the result takes the type of the operand
    appendDefinitionForTemporary(resultType, expression);
  }

  /**
   * Operand types are reconciled before the operands are popped, and the result is always a
   * primitive boolean temporary, whatever the operand types are.
   */
  public void visitLogicalBinaryOperation( BinaryOperator binaryOperator ) throws InternalGraphCreationException {
    refineOperandsForLogicalBinaryOperation();
    ISimpleExpression rightOperand = _stack.pop();
    ISimpleExpression leftOperand = _stack.pop();
    BinaryOperatorExpression operatorExpression =
      new BinaryOperatorExpression( binaryOperator, leftOperand, rightOperand );
    appendDefinitionForBooleanTemporary( operatorExpression );

  }

  /**
   * Both operands are popped, possibly replaced, and pushed back in their original order, so the
   * caller pops them exactly as before. Untyped operands or operands of equal type are pushed back
   * unchanged. The casts at the end go through castTo, which leaves the stack size unchanged while
   * appending a cast definition.
   */
  protected void refineOperandsForLogicalBinaryOperation() throws InternalGraphCreationException {
    ISimpleExpression rightOperand = _stack.pop();
    ISimpleExpression leftOperand = _stack.pop();
    if ( rightOperand instanceof ITyped && leftOperand instanceof ITyped ) {
      ITyped rightITyped = (ITyped)rightOperand;
      ITyped leftITyped = (ITyped)leftOperand;
      IModelGeneralType rightType = rightITyped.getType();
      IModelGeneralType leftType = leftITyped.getType();
      if ( !leftType.equals( rightType ) ) {
        //try to refine left operand on the basis of type of right operand
        ITyped refinedLeftOperand = refineType( leftITyped, rightType );
        if ( refinedLeftOperand.getType().equals( rightType ) ) {
          leftOperand = refinedLeftOperand;
        }
        else {
          //try to refine right operand on the basis of type of left operand
          ITyped refinedRightOperand = refineType( rightITyped, leftType );
          if ( refinedRightOperand.getType().equals( leftType ) ) {
            rightOperand = refinedRightOperand;
          }
          else {
            //if nothing has helped.. let try some last things
            IModelGeneralType booleanType = rightType.getLanguageDialect().getPrimitiveBoolean();
            if ( rightType.equals( booleanType ) && leftType.isPrimitive() ) {
              rightOperand = castTo( rightOperand, leftType );
            }
            else if ( leftType.equals( booleanType ) && rightType.isPrimitive() ) {
              leftOperand = castTo( leftOperand, rightType );
            }
          }
        }
      }
    }

    _stack.push( leftOperand );
    _stack.push( rightOperand );
  }

  /**
   * popValue with the boolean type may append a cast when the operand is another primitive,
   * because refineType casts primitives to boolean.
   */
  public void visitLogicalUnaryOperation(UnaryOperator unaryOperator) throws InternalGraphCreationException {
    ISimpleExpression operand = popValue( getBuilder().getLanguageDialect().getPrimitiveBoolean() );
    UnaryOperatorExpression expression = new UnaryOperatorExpression( unaryOperator, operand );
    appendDefinitionForBooleanTemporary(expression);
  }

  /**
   * Arguments sit on top of the receiver, so they are popped first. For an instance method the
   * receiver is popped next and refined to the type of the declaring type's this reference.
   */
  public void visitMethodCall( IModelMethod targetMethod, IModelGeneralType resultGeneralType, boolean isVirtual )
    throws InternalGraphCreationException
  {
    ISimpleExpression[] aParameterValues = popParameters( targetMethod.getParameterGeneralTypes() );

    ILValue targetObject = null;
    if ( !UFlags.isStatic( targetMethod.getFlags() ) ) {
      ThisReference thisReference = ThisReference.get( targetMethod.getDeclaringType() );
      // A non-static call whose declaring type has no this reference is dropped. Its parameters
      // and receiver are popped, and an unknown value stands in for a non-void result.
      if ( thisReference == null ) {
        // no this reference for the declaring type: skip the call without an error
        _stack.pop();
        if ( !resultGeneralType.isVoid() ) {
          _stack.push( new UnknownTypedValue( resultGeneralType ) );
        }
        return;
      }
      IModelGeneralType targetGeneralType = thisReference.getType();
      // A receiver that is not already an lvalue is copied into a fresh temporary so that
      // MethodCall always gets an ILValue target.
      targetObject = toLValue( (ITyped)popValue( targetGeneralType ) );
    }

    // For a virtual call, the target is replaced by UModelMethod.findTheLowestMethod for the
    // receiver's simple type. A static call has no receiver and keeps the given method.
    if ( isVirtual && targetObject != null ) {
      targetMethod = UModelMethod.findTheLowestMethod( targetObject.getType().getSimpleType(),
                                                       targetMethod );
    }

    // The result temporary is pushed before the call statement is appended. A void call pushes
    // nothing, which keeps the stack in step with the instruction stream.
    TemporaryVariable result = null;
    if ( !resultGeneralType.isVoid() ) {
      result = _builder.createTemporaryVariable( resultGeneralType );
      _stack.push( result );
    }

    MethodCall.ComponentsBundle bundle = new MethodCall.ComponentsBundle( targetMethod,
                                                                          targetObject,
                                                                          aParameterValues,
                                                                          result );

    getCurrentSubCfg().append( _builder.createMethodCall( getLastSourceLocation(), bundle, true, isVirtual ) );
  }

  public void visitNewObjectInstruction( IModelMethod constructor,
                                         IModelGeneralType resultGeneralType,
                                         IValueProvider valueProvider)
    throws InternalGraphCreationException
  {
    // Only the constructor arguments are popped here. The expression returned by
    // appendNewObjectCreation, which has already appended the creation into the current sub-CFG,
    // becomes the new top of stack.
    ISimpleExpression[] aParameterValues = popParameters( constructor.getParameterGeneralTypes() );
    _stack.push( UCfgBuilder.appendNewObjectCreation( getCurrentSubCfg(), _builder, constructor,
      aParameterValues, resultGeneralType, valueProvider, getLastSourceLocation(), false ) );
  }

  /**
   * Every cast produces a new temporary of the target type, defined as the cast of the popped
   * operand. The same path serves castTo.
   */
  public void visitCastInstruction( IModelGeneralType resultType ) {
    ISimpleExpression operand = _stack.pop();
    IExpression operatorExpression = new CastOperatorExpression( operand, resultType );
    appendDefinitionForTemporary( resultType, operatorExpression );
  }

  public void visitInstaceOfInstruction( IModelGeneralType resultType ) {
    ISimpleExpression operand = _stack.pop();
    IExpression operatorExpression = new InstanceofOperatorExpression( operand, resultType );
    appendDefinitionForBooleanTemporary( operatorExpression );
  }


  /**
   * A null or void return type pops nothing. Otherwise the popped value is refined to the declared
   * return type. The block then ends with a Terminal, so nothing flows from it into the code at
   * nextInstruction.
   */
  public void visitReturnInstruction( ILabel nextInstruction ) throws InternalGraphCreationException {
    ISimpleExpression returnedValue = null;
    IModelGeneralType returnType = getMethod().getReturnGeneralType();
    if ( returnType != null && !returnType.isVoid() ) {
      returnedValue = popValue( returnType );
    }

    getCurrentSubCfg().append( _builder.createReturnStatement( getLastSourceLocation(), returnedValue ) );
    switchBasicBlockWithTerminal( nextInstruction );
  }

  public void visitNoOpInstruction() {
    getCurrentSubCfg().append( _builder.createNoOp( getLastSourceLocation() ) );
  }

  /**
   * Discarding emits nothing. For a method call result, the call statement has already been
   * appended, so only the temporary is dropped.
   */
  public void visitPopInstruction() {
    _stack.pop();
  }

  /**
   * Both entries are the same object, so the identity-based replacements in appendDefinition act
   * on every copy.
   */
  public void visitDupInstruction() {
    ISimpleExpression value = _stack.peek();
    _stack.push( value );
  }

  /**
   * The current block falls through into the target's block, unless it already is that block.
   * startNextBasicBlock only advances if the block was actually closed.
   */
  public void visitBranchTarget( ILabel target ) throws InternalGraphCreationException {
    finalizeBasicBlockWithSimpleTransition( target );
    startNextBasicBlock();
  }

  //for example methodCall( $a || $a.doSomething() )
  public void visitUnconditionalBranchInstruction( ILabel nextInstruction, ILabel targetInstruction,
                                                   boolean jumpInFlowRequired )
    throws InternalGraphCreationException
  {
    // Both the fall-through block and the jump target are resolved. The jumpInFlowRequired flag is
    // passed on to UnconditionalBranching unchanged.
    JumpInFlow jumpInFlow = _builder.createJumpInFlow( getLastSourceLocation() );
    BasicBlockInfo nextBlock = resolveLabel( nextInstruction );
    BasicBlockInfo targetBlock = resolveLabel( targetInstruction );
    BasicBlockEnd basicBlockEnd = new UnconditionalBranching( jumpInFlow, targetBlock, nextBlock, jumpInFlowRequired );

    switchBasicBlock( basicBlockEnd );
  }

  public void visitBranchIfTrueInstruction( ILabel nextInstruction, ILabel targetInstruction )
    throws InternalGraphCreationException
  {
    visitBranchIfTrueInstruction( nextInstruction, targetInstruction, false );
  }

  /**
   * The condition must already be exactly the primitive boolean of the dialect, so other values
   * need visitLogicalBinaryOperation or a cast first. The if statement is created with empty
   * branches, and ConditionalBranching wires it to the target and fall-through blocks, swapping
   * them when isInverted is set.
   */
  public void visitBranchIfTrueInstruction( ILabel nextInstruction, ILabel targetInstruction, boolean isInverted )
    throws InternalGraphCreationException
  {
    ISimpleExpression controlValue = _stack.pop();
    if ( !(((ITyped) controlValue).getType()).equals( getMethod().getLanguageDialect().getPrimitiveBoolean() ) ) {
      //this is critically unexpected therefore throw the exception
      throw new InternalGraphCreationException("Non boolean value cannot be used as a condition for branch instruction");
    }
    IfStatement ifStatement = _builder.createIfStatement( getLastSourceLocation(), controlValue, null, null );
    BasicBlockInfo nextBlock = resolveLabel( nextInstruction );
    BasicBlockInfo targetBlock = resolveLabel( targetInstruction );
    ConditionalBranching branching = new ConditionalBranching( ifStatement, targetBlock, nextBlock );
    if ( isInverted ) {
      branching.invert();
    }

    switchBasicBlock( branching );
  }


  /**
   * Each case and the default get distinct target blocks. If cases 1 and 2 both jump to label L,
   * case 1 gets L's block and case 2 gets a new empty block that only transitions to L's block. A
   * null nextInstruction leaves no following block.
   */
  public void visitSwitchInstruction( IntegerConstant[] aCaseValues, ILabel[] aCaseLabels, ILabel defaultLabel,
    ILabel nextInstruction ) throws InternalGraphCreationException
  {
    ISimpleExpression controlValue = _stack.pop();
    SwitchStatement switchStatement = _builder.createSwitchStatement( getLastSourceLocation(), controlValue );

    BasicBlockInfo[] targetBlocks =  new BasicBlockInfo[aCaseLabels.length];
    Set<BasicBlockInfo> targetBlocksSet = new LinkedHashSet<>();
    for( int i = 0; i < aCaseLabels.length; i++ ) {
      targetBlocks[i] = getUniqueTargetBlock( targetBlocksSet, aCaseLabels[i] );
    }
    BasicBlockInfo defaultBlock = getUniqueTargetBlock( targetBlocksSet, defaultLabel );
    BasicBlockInfo nextBlock = null;
    if ( nextInstruction != null ) {
      nextBlock = resolveLabel( nextInstruction );
    }
    BasicBlockEnd basicBlockEnd =
      new SwitchInstruction( switchStatement, aCaseValues, targetBlocks, defaultBlock, nextBlock );
    switchBasicBlock( basicBlockEnd );
  }

  /**
   * The set only lives for one switch. The extra block is finalized at once without ever being
   * opened, so it holds no statements, and its only end is the simple transition to the shared
   * block.
   */
  private BasicBlockInfo getUniqueTargetBlock(  Set<BasicBlockInfo> targetBlocksSet, ILabel caseLabel)
    throws InternalGraphCreationException
  {
    BasicBlockInfo targetBlock = resolveLabel( caseLabel );
    if ( !targetBlocksSet.contains(targetBlock) ) {
      targetBlocksSet.add( targetBlock );
    }
    else {
      BasicBlockInfo newBlock = new BasicBlockInfo();
      newBlock.finalizeBuilding( new SimpleTransition( targetBlock ),  _builder );
      targetBlock = newBlock;
    }
    return targetBlock;
  }

  /**
   * The popped value must implement ITyped. Like a return, a throw closes the block with a
   * Terminal.
   */
  public void visitThrowInstruction( ILabel nextInstruction ) throws InternalGraphCreationException {
    ITyped thrownValue = (ITyped)_stack.pop();
    getCurrentSubCfg().append( _builder.createThrowStatement( getLastSourceLocation(), thrownValue ) );

    switchBasicBlockWithTerminal( nextInstruction );
  }

  /**
   * visitScopeBlockBegin has already opened the try body's first basic block. Mapping the TryBlock
   * to it as well lets visitCatchBegin and visitFinallyBegin find the try's entry block later.
   */
  public void visitTryBegin( ILabel tryBegin ) throws InternalGraphCreationException{
    finalizeBasicBlockWithSimpleTransition( tryBegin );
    TryBlock tryBlock = _builder.enterTryBlock( null );
    visitScopeBlockBegin();
    _exceptionBlocksToBasicBlocksMap.put( tryBlock, _currentBasicBlock );
  }


  /**
   * The TryBlock returned on leaving is remembered as the block that the following catch and
   * finally visits attach to. No new basic block is opened until the scope has been left.
   */
  public void visitTryEnd( ILabel tryEnd ) throws InternalGraphCreationException{
    finalizeBasicBlockWithSimpleTransition( tryEnd );
    IRWCfg subCfg = visitScopeBlockEnd( false );
    _lastTryBlock = _builder.leaveTryBlock( subCfg );
    startNextBasicBlock();
  }

  public void visitCatchBegin( ILabel catchBegin, IModelGeneralType exceptionType,
                               String sExceptionName, boolean bCatchesAll )
    throws InternalGraphCreationException
  {
    // Entering the catch with _lastTryBlock means a catch must follow visitTryEnd or visitCatchEnd
    // of the same try.
    finalizeBasicBlockWithSimpleTransition( catchBegin );
    CatchBlock catchBlock = _builder.enterCatchBlock( exceptionType, _lastTryBlock, null, sExceptionName, bCatchesAll );
    visitScopeBlockBegin();

    //register this basic block as a component of the Try block representation
    BasicBlockInfo tryBasicBlock = _exceptionBlocksToBasicBlocksMap.get( _lastTryBlock );
    tryBasicBlock.addCatchBlock( _currentBasicBlock );

    //register exception parameter into a containing basicBlock
    visitLoadInstruction( catchBlock.getParameterScope().getParameter() );
  }


  public void visitCatchEnd( ILabel catchEnd ) throws InternalGraphCreationException{
    finalizeBasicBlockWithSimpleTransition( catchEnd );
    IRWCfg subCfg = visitScopeBlockEnd( false );
    CatchBlock catchBlock = _builder.leaveCatchBlock( subCfg );
    // Resetting _lastTryBlock to the catch's own try lets a further catch or a finally attach to
    // the same try.
    _lastTryBlock = (TryBlock)catchBlock.getTryBlock();
    startNextBasicBlock();
  }


  public void visitFinallyBegin( ILabel finallyBegin ) throws InternalGraphCreationException{
    finalizeBasicBlockWithSimpleTransition( finallyBegin );
    // The finally block attaches to the try remembered by the last visitTryEnd or visitCatchEnd.
    // The lookup below relies on that try having been registered by visitTryBegin.
    _builder.enterFinallyBlock( _lastTryBlock, null );
    visitScopeBlockBegin();
    //register this basic block as a component of Try block representation
    BasicBlockInfo tryBasicBlock = _exceptionBlocksToBasicBlocksMap.get( _lastTryBlock );
    tryBasicBlock.setFinallyBlock( _currentBasicBlock );
  }

  public void visitFinallyEnd( ILabel finallyEnd ) throws InternalGraphCreationException{
    finalizeBasicBlockWithSimpleTransition( finallyEnd );
    IRWCfg subCfg = visitScopeBlockEnd( true );
    _builder.leaveFinallyBlock( subCfg );
    startNextBasicBlock();
  }


  /**
   * Clearing the location of the block being left means the first block of the new scope inherits
   * a location only from a single predecessor. The newly entered block is mapped to that first
   * basic block, which visitScopeBlockEnd later retrieves.
   */
  protected void visitScopeBlockBegin() {
    setSourceLocation( null );
    _builder.enterScopeBlock( null );
    startNextBasicBlock();
    IExceptionBlock exceptionBlock = _builder.getCurrentBlock();
    _exceptionBlocksToBasicBlocksMap.put( exceptionBlock, _currentBasicBlock );
  }

  /**
   * This requires the builder's current block to be a ScopeBlock, as entered by
   * visitScopeBlockBegin. The scope is left with the body of the basic block registered at its
   * start, and the resulting sub-CFG is returned for leaveTryBlock, leaveCatchBlock or
   * leaveFinallyBlock.
   */
  protected IRWCfg visitScopeBlockEnd( boolean bIsFinally ) throws InternalGraphCreationException {
    setSourceLocation( null );
    IExceptionBlock currentBlock = _builder.getCurrentBlock();
    if ( !( currentBlock instanceof ScopeBlock ) ) {
      throw new InternalGraphCreationException( "Current block is not ScopeBlock" );
    }
    ScopeBlock scopeBlock = (ScopeBlock) currentBlock;
    BasicBlockInfo leadingBlock = _exceptionBlocksToBasicBlocksMap.get( scopeBlock );
    //set leading block for the strategy before leaving the scope block
    _finalizationStrategy.setLeadingBlock( leadingBlock );
    return _builder.leaveScopeBlock( leadingBlock.getBody(), null );
  }


  public void visitUnsupportedInstruction( String sInstructionName ) throws GraphCreationProblemException {
    throw new GraphCreationProblemException( getMethod(),
      "Unsupported instruction " + sInstructionName + " found" );
  }

  /**
   * Stack merging works like this. For c ? a : b, the first branch ends with [a] and gets a new
   * temporary T with T := a. The second branch ends with [b], finds T on their shared successor,
   * and appends T := b. With an empty stack the search is skipped and every successor receives the
   * empty snapshot.
   */
  protected void finalizeBasicBlock( BasicBlockEnd basicBlockEnd ) throws InternalGraphCreationException {

    BasicBlockInfo[] aSuccessors = basicBlockEnd.getSuccessors();
    TypeRefinableTemporary[] aStackSnapshot =  null;

    //first we have to make snapshots of stack for all successors of this block
    //if there are no snapshots yet

    if ( !_stack.isEmpty() ) {

      //first try to find out whether on of successors has already the snapshot
      outer:
      for (int i = 0; i < aSuccessors.length; i++) {
        if (aSuccessors[i].hasStackSnapshot()) {
          aStackSnapshot = aSuccessors[i].getStackSnapshot();
          break outer;
        }
      }
    }

    //if no snapshot was found at least create new temporaries
    if ( aStackSnapshot == null ) {
      aStackSnapshot = createTemporaries();
    }
    else {
      defineTemporaries(aStackSnapshot);
    }

    //now  set snapshot as a stack for all successors
    for (int i = 0; i < aSuccessors.length; i++) {
      aSuccessors[i].setStackSnapshot( aStackSnapshot );
    }

    //now finalize the basicBlock Building
    _currentBasicBlock.finalizeBuilding( basicBlockEnd, _builder );

    //this cfg should be already finished.. not in use
    _currentSubCfg = null;
  }


  /**
   * The next block comes from getNextBlock of the block just finished. It takes the source
   * location of its only predecessor, or otherwise that of the finished block. Its stack starts as
   * the snapshot temporaries written by its predecessors. With no next block, nothing is current
   * until a later transition opens one.
   */
  protected void startNextBasicBlock() {
    if ( _currentSubCfg != null ) {
      //the current basic block has not been finalized yet, keep building it
      return;
    }
    SourceLocation lastSourceLocation = _currentBasicBlock.getLastSourceLocation();
    _currentBasicBlock = _currentBasicBlock.getNextBlock();
    if (_currentBasicBlock != null) {
      //if we are starting new Basic Block
      //try to inherit the last sourceLocation if there is only one predecessor
      BasicBlockInfo[] predecessors = _currentBasicBlock.getPredecessors();
      if (predecessors.length == 1) {
        lastSourceLocation = predecessors[0].getLastSourceLocation();
      }
      _currentBasicBlock.setLastSourceLocation(lastSourceLocation);
      _currentSubCfg = _currentBasicBlock.startBuilding();
      //restore stack
      _stack.restoreFromSnapshot(_currentBasicBlock.getStackSnapshot());
    }
    else {
      //just clean currentSubCfg
      _currentSubCfg = null;
    }
  }

  /**
   * Every branching visit ends this way, so the instruction after a branch always starts in a
   * fresh block.
   */
  protected void switchBasicBlock( BasicBlockEnd basicBlockEnd ) throws InternalGraphCreationException {
    finalizeBasicBlock( basicBlockEnd );
    startNextBasicBlock();
  }


  /**
   * This method is called on a basicBlock which does not have a target to be linked.
   *
   * @param nextBlockLabel label of the block that follows, may be null
   * @throws InternalGraphCreationException if the basic block cannot be finalized
   */
  protected void switchBasicBlockWithTerminal( ILabel nextBlockLabel ) throws InternalGraphCreationException {
    // A Terminal has no successor, but it records the following block so that the code after a
    // return or throw still gets a block of its own. Without a label, building stops until a later
    // visit opens a block.
    BasicBlockInfo nextBlock = null;
    if ( nextBlockLabel != null ) {
      nextBlock = resolveLabel( nextBlockLabel );
    }
    switchBasicBlock( new Terminal( nextBlock ) );
  }


  /**
   * The self check matters after a branch. startNextBasicBlock has already opened the fall-through
   * block, and its label then arrives as a branch target, which must not transition into itself.
   */
  protected void finalizeBasicBlockWithSimpleTransition( ILabel nextBlockLabel ) throws InternalGraphCreationException{
    BasicBlockInfo nextBlock = resolveLabel( nextBlockLabel );
    if (nextBlock == _currentBasicBlock) {
      //if next block is the very same we cannot have transition from this to itself
      return;
    }
    BasicBlockEnd basicBlockEnd = new SimpleTransition( nextBlock );
    finalizeBasicBlock( basicBlockEnd );
  }

  /**
   * Blocks are created on first mention, so a forward branch and the later visit of the same label
   * share one BasicBlockInfo.
   */
  protected BasicBlockInfo resolveLabel( ILabel label ) {
    BasicBlockInfo result = _labelsToBasicBlocksMap.get( label );
    if ( result == null ) {
      result = new BasicBlockInfo();
      _labelsToBasicBlocksMap.put( label, result );
    }

    return result;
  }

  /**
   * The returned set is a live view of the map keys, in the order the labels were first resolved.
   */
  protected Set<ILabel> getLabels() {
    return _labelsToBasicBlocksMap.keySet();
  }

  protected final EvaluationStack getStack() {
    return _stack;
  }

  protected final CfgBuilder getBuilder() {
    return _builder;
  }

  protected final IRWCfg getCurrentSubCfg() {
    return _currentSubCfg;
  }

  protected final SourceLocation getLastSourceLocation() {
    return _currentBasicBlock != null ? _currentBasicBlock.getLastSourceLocation() : null;
  }

  /**
   * The catch block is looked up from the builder's current block. When there is none, an
   * exception is raised instead of returning null.
   */
  protected CatchBlock getCurrentCatchBlock() throws InternalGraphCreationException {
    CatchBlock catchBlock = UCfgBuilder.getCurrentCatchBlock( _builder.getCurrentBlock() );
    if ( catchBlock != null ) {
      return catchBlock;
    }
    throw new InternalGraphCreationException( "Current block is not catch block" );
  }

  /**
   * Any stack entry equal to the destination still holds the value from before this store, so it
   * is copied into a temporary before the variable is overwritten.
   */
  protected void appendDefinition( ILValue destinationVariable, IExpression expression ) {

    int i;
    //replace temporaries with destinationVariable on the stack
    //may happen e.g.: $a[2] = $a[1] + $a[1];
    //loop must be protected against non-terminating in case of invalid expression
    //e.g. xyz = xyz;
    while((i = _stack.indexOf( destinationVariable )) != -1){
      appendDefinitionForTemporary( destinationVariable.getType(), destinationVariable );
      _stack.set( i, _stack.pop() );
    }

    getCurrentSubCfg().append( _builder.createDefinition( destinationVariable, expression, false,
                                                          getLastSourceLocation() ) );
    //replace all occurrences of "expression" on the stack if it was TemporaryVariable
    //with destinationVariable
    //e.g.: if( ( $a[2] = $b + $c) < 5)
    if ( expression instanceof TemporaryVariable ) {
      TemporaryVariable tmp = (TemporaryVariable)expression;
      // After dup and store, for example, [T, T] becomes [T] once the value is popped, and that
      // remaining T is replaced by the destination.
      while ( (i = _stack.indexOf( tmp ) ) != -1 ) {
        _stack.set( i, destinationVariable );
      }
    }

  }

  /**
   * The temporary is pushed before its definition is appended, so the next instruction consumes it
   * as the result.
   */
  protected void appendDefinitionForTemporary( IModelGeneralType temporaryType, IExpression expression ) {
    TemporaryVariable result = _builder.createTemporaryVariable( temporaryType );
    _stack.push( result );
    getCurrentSubCfg().append( _builder.createDefinition( result, expression, true, getLastSourceLocation() ) );
  }

  protected void appendDefinitionForBooleanTemporary( IExpression expression ) {
    appendDefinitionForTemporary( _builder.getMethod().getLanguageDialect().getPrimitiveBoolean(), expression );
  }

  /**
   * Each stack position whose value is not already the target temporary gets a definition tmp :=
   * value. A temporary with a known type first pulls the value toward that type, and the
   * temporary's type is then refined to the value's type. A stack whose size differs from the
   * snapshot is rejected.
   */
  protected void defineTemporaries( TypeRefinableTemporary[] aTemporaries )
    throws InternalGraphCreationException {
    ISimpleExpression[] stackSnapshot = _stack.getSnapshot();
    if ( stackSnapshot.length != aTemporaries.length ) {
      throw new InternalGraphCreationException(
        "Length of the array of temporaries is not equal to the size of the stack" );
    }
    for ( int i = 0; i < stackSnapshot.length; i++ ) {
      ISimpleExpression value = stackSnapshot[i];
      TypeRefinableTemporary tmp = aTemporaries[i]; 
      if (tmp != value ) {
        if (value instanceof ITyped){
          if (!tmp.isTypeUnknown()){
            value = refineType( (ITyped)value, tmp.getType() );
          }
          tmp.refineType(((ITyped)value).getType());
        }
        getCurrentSubCfg().append( _builder.createDefinition( tmp, value, true, getLastSourceLocation() ));
      }
    }
  }

  /**
   * Creates temporaries holding the values of the current stack.
   *
   * @return array of Temporaries with the same order as a current stack
   */
  protected TypeRefinableTemporary[] createTemporaries() {
    // Values that are already refinable temporaries, such as entries restored from a predecessor's
    // snapshot, are reused without a new definition. Every other value is copied into a new
    // temporary in the current scope, which must be a ChangeableLocalScope.
    if ( _stack.isEmpty() ) {
      return TypeRefinableTemporary.EMPTY;
    }
    ISimpleExpression[] aStackSnapshot = _stack.getSnapshot();
    TypeRefinableTemporary[] aResult = new TypeRefinableTemporary[ aStackSnapshot.length ];
    for ( int i = 0; i < aStackSnapshot.length; i++ ) {
      ISimpleExpression value = aStackSnapshot[i];
      TypeRefinableTemporary tmp = null;
      if ( value instanceof TypeRefinableTemporary ) {
        tmp = (TypeRefinableTemporary) value;
      }
      else {
        ChangeableLocalScope currentScope = (ChangeableLocalScope)_builder.getCurrentScope();
        if ( value instanceof ITyped ) {
          tmp = new TypeRefinableTemporary( ( (ITyped) value ).getType(), currentScope );
        }
        else {
          // value without a known type
          tmp = new TypeRefinableTemporary( getObjectGeneralType(), currentScope, true );
        }
        
        getCurrentSubCfg().append( _builder.createDefinition( tmp, value, true, getLastSourceLocation() ) );
      }
      aResult[i] = tmp;
    } // end for
    return aResult;
  }

  /**
   * The temporary made by appendDefinitionForTemporary is popped at once, so the stack is
   * unchanged and only its definition remains.
   */
  protected ILValue toLValue( ITyped value) {
    if ( value instanceof ILValue) {
      return (ILValue)value;
    }
    appendDefinitionForTemporary( value.getType(), value );
    return (ILValue)_stack.pop();
  }

  protected ISimpleExpression popValue( IModelGeneralType requiredType ) throws InternalGraphCreationException {
    ISimpleExpression value = _stack.pop();
    return refineType(value, requiredType);    
  }

  /**
   * The last argument is on top. For f(a, b) with [.., a, b], i = 1 pops b and i = 0 pops a, so
   * the result keeps declaration order. No parameters returns the shared empty array without
   * touching the stack.
   */
  protected ISimpleExpression[] popParameters( IModelGeneralType[] aParameterTypes )
    throws InternalGraphCreationException
  {
    if ( aParameterTypes.length == 0 ) {
      return USimpleExpression.EMPTY;
    }

    ISimpleExpression[] aResult = new ISimpleExpression[aParameterTypes.length];
    //values have to be in reversed order
    for ( int i = aParameterTypes.length - 1; i >= 0; i-- ) {
      aResult[i] = popValue( aParameterTypes[i] );
    }

    return aResult;
  }

  protected IRWCfg getPreliminaryResult( BasicBlockInfo leadingBlock ) {
    return BasicBlockInfo.bindBasicBlocks( leadingBlock );
  }

  /**
   * The value is routed through visitCastInstruction, which pops it and pushes a cast temporary.
   * That temporary is popped and returned, leaving the stack as it was.
   */
  protected final ISimpleExpression castTo( ISimpleExpression value, IModelGeneralType requiredType ) {
    _stack.push( value );
    visitCastInstruction( requiredType );
    return _stack.pop();
  }

  /**
   * This type is used for temporaries that receive stack values without a known type in
   * createTemporaries.
   */
  protected abstract IModelGeneralType getObjectGeneralType();

  protected abstract Constant refineConstant( IModelGeneralType requiredType, Constant constant );

  /**
   * The checks run in order: equal types, constants via the subclass, unknown values retyped, and
   * refinable temporaries retyped in place, which affects every use of them. A temporary is
   * retyped in place unless both types are primitive and its own type is known. A primitive
   * temporary required as boolean therefore gets a cast, while other primitive mismatches, such as
   * short for int, are returned unchanged.
   */
  protected ITyped refineType( ITyped value, IModelGeneralType requiredType) throws InternalGraphCreationException {
    if ( requiredType.equals( value.getType() ) ) {
      return value;
    }

    if ( value instanceof Constant ) {
      Constant constant = (Constant) value;
      return refineConstant( requiredType, constant );
    }
    if ( value instanceof UnknownTypedValue ) {
      return new UnknownTypedValue( requiredType );
    }
    if ( value instanceof TypeRefinableTemporary ) {
      TypeRefinableTemporary tmp = (TypeRefinableTemporary) value;
      if ( tmp.isTypeUnknown() ||
           ( !requiredType.isPrimitive() || !tmp.getType().isPrimitive() ) )
      {
        tmp.refineType( requiredType );
        return tmp;
      }
    }
    if ( requiredType.isPrimitive() && value.getType().isPrimitive() ) {
      IModelGeneralType booleanType = requiredType.getLanguageDialect().getPrimitiveBoolean();
      if ( requiredType.equals( booleanType ) ) {
        return (ITyped) castTo( value, booleanType );
      }
    }

    return value;
  }
  
  /**
   * Untyped expressions pass through unchanged, so popValue never fails on them.
   */
  private ISimpleExpression refineType( ISimpleExpression simpleExpression, IModelGeneralType requiredType ) throws InternalGraphCreationException{
    if ( simpleExpression instanceof ITyped ) {
      return refineType( (ITyped) simpleExpression, requiredType );      
    }
    return simpleExpression;    
  }

  /**
   * There is one strategy for the whole method. Only visitScopeBlockEnd sets its leading block,
   * just before each nested scope is left.
   */
  private final BytecodeExceptionBlockFinalizationStrategy _finalizationStrategy =
           new BytecodeExceptionBlockFinalizationStrategy();
  private final EvaluationStack _stack = new EvaluationStack();
  private final CfgBuilder _builder;
  /**
   * This is set by visitTryEnd and visitCatchEnd, and read by visitCatchBegin and
   * visitFinallyBegin.
   */
  private TryBlock _lastTryBlock = null;
  private final BasicBlockInfo _leadingBasicBlock;
  /**
   * This is null after a terminal with no following label. setSourceLocation and
   * getLastSourceLocation tolerate that state.
   */
  private BasicBlockInfo _currentBasicBlock = null;
  private IRWCfg _currentSubCfg = null;
  private final Map<ILabel, BasicBlockInfo> _labelsToBasicBlocksMap = new LinkedHashMap<ILabel, BasicBlockInfo>();
  /**
   * Try blocks and scope blocks are both registered here, each mapped to the first basic block of
   * its body.
   */
  private final Map<IExceptionBlock, BasicBlockInfo> _exceptionBlocksToBasicBlocksMap =
           new LinkedHashMap<IExceptionBlock, BasicBlockInfo>();
}
