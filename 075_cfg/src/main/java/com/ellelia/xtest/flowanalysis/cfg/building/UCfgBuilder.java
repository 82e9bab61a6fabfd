package com.ellelia.xtest.flowanalysis.cfg.building;

import com.ellelia.xtest.flowanalysis.cfg.ICfg;
import com.ellelia.xtest.flowanalysis.cfg.IRWCfg;
import com.ellelia.xtest.flowanalysis.cfg.RWCfg;
import com.ellelia.xtest.flowanalysis.cfg.building.descriptor.ClassFieldsDescriptor;
import com.ellelia.xtest.flowanalysis.cfg.building.factory.CfgBuilderFactory;
import com.ellelia.xtest.flowanalysis.cfg.building.factory.SerializedCfgBuilderFactory;
import com.ellelia.xtest.flowanalysis.cfg.element.CatchBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.ControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.Definition;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IPossibleTerminal;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.SimpleFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.MethodParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;

import java.util.Collection;

/**
 * Miscellaneous methods used during CFG building process. 
 */
public class UCfgBuilder {

  /**
   * private constructor.
   *
   */
  private UCfgBuilder() {
  }

  /**
   * Creates a {@link CfgBuilder} for a deserialized CFG.
   * If the CFG is a {@link RWCfg}, the created builder is set to it.
   *
   * @param aMethod Method bound to deserialized CFG.
   * @param deserializedCfg Deserialized CFG. 
   * @param buildingListener Client of resulting CFG.
   * @param outmostBlockRangeProvider Range of outmost exception block.
   *
   * @return CfgBuilder prepared for resuming suspended CFG building.
   */
  public static CfgBuilder createBuilderForDeserializedCfg( IModelMethod aMethod, IRWCfg deserializedCfg,
                                                            ICfgBuildingListener buildingListener,
                                                            IExceptionBlockSourceRangeProvider outmostBlockRangeProvider ) {

    // Takes the block just below the root of the leader's chain, so the leader must already carry
    // a changeable block.
    ChangeableBlock outmostCb = getOutmostBlock( deserializedCfg );
    IScopeBlock rootExceptionBlock = (IScopeBlock)outmostCb.getExceptionBlock();
    // The method scope is passed on only when the root block is scoped by method parameters;
    // otherwise the builder gets null.
    VariableVisibilityScope methodScope = rootExceptionBlock != null && rootExceptionBlock
        .getScope() instanceof MethodParameterScope ? rootExceptionBlock.getScope() : null;

    CfgBuilderFactory builderFactory = new SerializedCfgBuilderFactory( outmostCb );
    CfgBuilder builder = builderFactory.create( aMethod,
                                                buildingListener,
                                                outmostBlockRangeProvider,
                                                methodScope );
    // Only RWCfg can be told its builder; other graph kinds resume without that link.
    if( deserializedCfg instanceof RWCfg ) {
      ((RWCfg)deserializedCfg).setBuilder( builder );
    }
    return builder;
  }

  /** Класс хранения данных */
  public final static class ExpressionData {

    /**
     * Not final, unlike the other fields, though nothing here reassigns it.
     */
    private ISimpleExpression _expression;
    private final IRWCfg _subCfg;
    private final SourceLocation _srcLocation;
    private final boolean _bIsCompilerGenerated;

    /**
     * Constructor of ExpressionData.
     *
     * @param expr Expression.
     * @param subCfg SubCFG.
     * @param location Source position of expression.
     */
    public ExpressionData( ISimpleExpression expr, IRWCfg subCfg, SourceLocation location ) {
      this(expr, subCfg, location, false );
    }
    
    public ExpressionData( ISimpleExpression expr, IRWCfg subCfg, SourceLocation location, boolean bIsCompilerGenerated ) {
      _expression = expr;
      _subCfg = subCfg;
      _srcLocation = location;
      _bIsCompilerGenerated = bIsCompilerGenerated;
    }

    /**
     * Get Expression.
     *
     * @return Expression.
     */
    public ISimpleExpression getExpression() {
      return _expression;
    }

    /**
     * Get Source location.
     *
     * @return Source position.
     */
    public SourceLocation getSrcLocation() {
      return _srcLocation;
    }

    /**
     * Get SubCFG.
     *
     * @return SubCFG.
     */
    public IRWCfg getSubCfg() {
      return _subCfg;
    }
  }

  /**
   * Creates and appends to <code>parentGraph</code> a subgraph for a logical expression.
   *
   * @param operator Logical operator between elements of expression.
   * @param firstExpr First expression operand.
   * @param secondExpr Second expression operand.
   * @param aCfgBuilder Builder used to create the elements.
   * @param parentGraph Graph to append created structure to.
   * @param lValue Left-side value for the defined temporary variable.
   * @param isDefinition Definition tag.
   * @param elementLocation the element location or <code>null</code> if not known
   */
  public static void createLogicalExpression(
    final Operator operator, final ExpressionData firstExpr, final ExpressionData secondExpr,
    final CfgBuilder aCfgBuilder, final IRWCfg parentGraph, final ILValue lValue,
    final boolean isDefinition, final SourceLocation elementLocation ) {

    // Any operator other than CONDITIONAL_AND is treated as logical or.
    final boolean isLogicalAnd = operator == BinaryOperator.CONDITIONAL_AND;

    // declare temp var
    aCfgBuilder.setFlagsToBeAppended( UCfeFlags.IF_CONTROL );
    // Both result definitions are built up front under flag 8192 so the branches below can jump
    // straight to them; the flag is cleared before any other element is created.
    final Definition trueDefinition = aCfgBuilder
        .createDefinition( lValue,
                           UConstant.getLogicalConstant( lValue.getType(), true ),
                           isDefinition );
    final Definition falseDefinition = aCfgBuilder
        .createDefinition( lValue,
                           UConstant.getLogicalConstant( lValue.getType(), false ),
                           isDefinition );
    aCfgBuilder.clearFlagsToBeAppended( UCfeFlags.IF_CONTROL );

    // A temporary result gets the whole expression's position, as it has none of its own.
    if( lValue instanceof TemporaryVariable && elementLocation != null ) {
      TemporaryVariable temporaryVariable = (TemporaryVariable)lValue;
      temporaryVariable.setSourceLocation( elementLocation );
    }

    // first operand
    parentGraph.append( firstExpr._subCfg );

    // The no-op is where control continues when the first operand does not decide the result, that
    // is true for and, false for or; the second operand's code is appended after it.
    final SimpleFlowElement dummyElement = aCfgBuilder.createNoOp( null );
    final SourceLocation location0;
    // Falls back to the whole expression's position when the operand has none, and may still be
    // null.
    if( firstExpr._srcLocation != null ) {
      location0 = firstExpr._srcLocation;
    }
    else {
      location0 = elementLocation;
    }

    // The compiler-generated flag is set only around the branch made for a generated operand and
    // cleared right after, so it marks that element alone.
    if( firstExpr._bIsCompilerGenerated ) {
      aCfgBuilder.setFlagsToBeAppended( UCfeFlags.COMPILER_GENERATED );
    }
    // do switch
    if( isLogicalAnd ) {
      // For and, a false first operand jumps straight to the false definition, skipping the second
      // operand.
      parentGraph.append( aCfgBuilder
          .createIfStatement( location0, firstExpr._expression, dummyElement, falseDefinition ) );
    }
    else {
      parentGraph.append( aCfgBuilder
          .createIfStatement( location0, firstExpr._expression, trueDefinition, dummyElement ) );
    }
    if( firstExpr._bIsCompilerGenerated ) {
      aCfgBuilder.clearFlagsToBeAppended( UCfeFlags.COMPILER_GENERATED );
    }

    // The no-op is made a terminal so the following append links the second operand after it.
    parentGraph.addTerminal( dummyElement );

    parentGraph.append( secondExpr._subCfg );

    final SourceLocation location1;
    if( secondExpr._srcLocation != null ) {
      location1 = secondExpr._srcLocation;
    }
    else {
      location1 = elementLocation;
    }

    // do switch
    if( secondExpr._bIsCompilerGenerated ) {
      aCfgBuilder.setFlagsToBeAppended( UCfeFlags.COMPILER_GENERATED );
    }
    parentGraph.append( aCfgBuilder.createIfStatement( location1,
                                                       secondExpr._expression,
                                                       trueDefinition,
                                                       falseDefinition ) );
    if( secondExpr._bIsCompilerGenerated ) {
      aCfgBuilder.clearFlagsToBeAppended( UCfeFlags.COMPILER_GENERATED );
    }

    // Both definitions end the structure; whatever follows must join after either result.
    parentGraph.addTerminal( trueDefinition );
    parentGraph.addTerminal( falseDefinition );

  }

  /**
   * Bit mask of the two operator ids; a prefix operator whose id shares a bit counts as increment
   * or decrement.
   */
  private static final long _INCREMENT_DECREMENT = UnaryOperator.INCREMENT._id
      | UnaryOperator.DECREMENT._id;

  /**
   * Creates expression for a prefix operator.
   *
   * @param operator Prefix operator.
   * @param operand Prefix expression.
   * @param aCfgBuilder Builder used to create the elements.
   * @param parentGraph Graph to append created structure to.
   * @param sourceLocation Source range of this expression.
   * @return IExpression Result expression to be decorated.
   */
  public static IExpression createPrefixExpression( UnaryOperator operator, ISimpleExpression operand,
                                                    CfgBuilder aCfgBuilder, IRWCfg parentGraph,
                                                    SourceLocation sourceLocation ) {
    
    // Unary plus changes nothing, so the operand is returned and no element is added.
    if( operator == UnaryOperator.PLUS ) {
      return operand;
    }
    else {
      final IExpression unaryOperatorExpression = new UnaryOperatorExpression( operator, operand );
      if( (_INCREMENT_DECREMENT & operator._id) != 0 ) {
        // Increment and decrement write the operand first and then yield it, so the operand must
        // be an ILValue or the cast fails.
        parentGraph.append( aCfgBuilder.createDefinition( (ILValue)operand,
                                                          unaryOperatorExpression,
                                                          false,
                                                          sourceLocation ) );
        return operand;
      }
      else {
        return unaryOperatorExpression;
      }
    }
  }

  /**
   * Creates dedicated graph part for a postfix operator.
   *
   * @param operator Postfix operator.
   * @param operand Expression on which the operator is applied.
   * @param aCfgBuilder Builder used to create the elements.
   * @param parentGraph Graph to append created structure to.
   * @param sourceLocation Source range of this expression.
   * @param lValue Left-side value for the defined temporary variable.
   * @param isDeclaration Definition tag.
   */
  public static void createPostfixExpression( UnaryOperator operator, ISimpleExpression operand,
                                              CfgBuilder aCfgBuilder, IRWCfg parentGraph,
                                              SourceLocation sourceLocation, ILValue lValue,
                                              boolean isDeclaration ) {
    // The old value is copied into lValue before the operand changes, giving postfix semantics;
    // with a null lValue the old value is dropped.
    if( lValue != null ) {
      parentGraph.append( aCfgBuilder.createDefinition( lValue, operand, isDeclaration, sourceLocation ) );
    }
    final IExpression operatorExpression = new UnaryOperatorExpression( operator, operand );
    // The operand must be an ILValue; the update always comes after the optional copy.
    parentGraph.append( aCfgBuilder.createDefinition( (ILValue)operand,
                                                      operatorExpression,
                                                      false,
                                                      sourceLocation ) );
  }

  /**
   * Creates a control flow structure for an if-then-else statement.
   *
   * @param controlValue Expression controlling the statement.
   * @param thenSubCFG Sub-graph corresponding to then-statement.
   * @param elseSubCFG Sub-graph corresponding to else-statement.
   * @param builder - created a new sub-graph.
   * @param sourceLocation Position in source code of the processed if statement.
   *
   * @return Resulting sub-graph containing the if statement.
   */
  public static IRWCfg createIfStatement( ISimpleExpression controlValue, IRWCfg thenSubCFG, 
                                          IRWCfg elseSubCFG, CfgBuilder builder,
                                          SourceLocation sourceLocation ) {
    return createIfStatement( controlValue, thenSubCFG, elseSubCFG, builder, sourceLocation, false, false, false );
  }
  
  /**
   * Creates a control flow structure for a constant expression if-then-else statement.
   *
   * @param controlValue Expression controling the statement.
   * @param thenSubCFG Sub-graph corresponding to then-statement.
   * @param elseSubCFG Sub-graph corresponding to else-statement.
   * @param builder - created a new sub-graph.
   * @param sourceLocation Position in source code of the processed if statement.
   *                                             
   * @return Resulting sub-graph containing the if statement.
   */
  public static IRWCfg createConstExprIfStatement( ISimpleExpression controlValue, IRWCfg thenSubCFG, 
                                                   IRWCfg elseSubCFG, CfgBuilder builder,
                                                   SourceLocation sourceLocation ) {
    return createIfStatement( controlValue, thenSubCFG, elseSubCFG, builder, sourceLocation, false, false, true );
  }
  
  /**
   * Creates a control flow structure for an if-then-else statement.
   *
   * A missing sub-graph is replaced by a NoOp sub-graph. The leader of the resulting
   * sub-graph is the if statement, its terminals are the terminals of both branches.
   *
   * @param controlValue Expression controlling the statement.
   * @param thenSubCFG Sub-graph corresponding to then-statement.
   * @param elseSubCFG Sub-graph corresponding to else-statement.
   * @param builder Used builder to create a new sub-graph.
   * @param sourceLocation Position in source code of the processed if statement.
   * @param bIsLoopCondition Flag if this if is part of a loop condition.
   * @param bPreConditionLoop Flag if this is a pre terminal-condition(1) (<i>for</i> and
   *            <i>while</i> loops) or not (2) (<i>do</i> loop).
   * @param bIsConstExprIf Is this a constant expression if.
   *
   * @return Resulting sub-graph containing the if statement.
   */
  public static IRWCfg createIfStatement( ISimpleExpression controlValue, IRWCfg thenSubCFG, IRWCfg elseSubCFG,
                                          CfgBuilder builder,
                                          SourceLocation sourceLocation, boolean bIsLoopCondition, boolean bPreConditionLoop, boolean bIsConstExprIf ) {

    // A missing branch becomes a no-op so the if element always has two targets and both branches
    // add terminals.
    if( thenSubCFG == null ) {
      thenSubCFG = builder.createNoOpCfg( null );
    }
    if( elseSubCFG == null ) {
      elseSubCFG = builder.createNoOpCfg( null );
    }
    ControlFlowElement thenCfe = thenSubCFG.getLeader();
    ControlFlowElement elseCfe = elseSubCFG.getLeader();
    ControlFlowElement ifCfe = builder.createIfStatement( sourceLocation, controlValue, thenCfe, elseCfe );

    // Every loop condition gets flags 0x20 and 0x4000; a do loop, whose condition comes after the
    // body, also gets 0x1000000000.
    if( bIsLoopCondition ) {
      ifCfe.setFlags( ifCfe.getFlags() | UCfeFlags.LOOP_CONDITION | UCfeFlags.LOOP_BRANCH );
      if( !bPreConditionLoop ) {
        ifCfe.setFlags( ifCfe.getFlags() | UCfeFlags.LOOP_POST_CONDITION );
      }
    }
    
    if( bIsConstExprIf ) {
      ifCfe.setFlags( ifCfe.getFlags() | UCfeFlags.CONSTEXPR_IF_CONDITION );
    }

    // The new graph begins at the if and ends at the terminals of both branches.
    IRWCfg ifBodySubGraph = new RWCfg( builder );
    ifBodySubGraph.setLeader( ifCfe );

    Collection<IPossibleTerminal> terminals = ifBodySubGraph.getTerminalsCollection();

    // add terminals
    terminals.addAll( thenSubCFG.getTerminalsCollection() );
    terminals.addAll( elseSubCFG.getTerminalsCollection() );

    return ifBodySubGraph;
  }

  /**
   * Creates a sequence of elements for a new object creation.
   *
   * Returned sequence should contain at least a temporary variable definition and a method call.
   *
   * @param parentGraph Graph to append created structure to.
   * @param aCfgBuilder Builder used to create the elements.
   * @param aConstructor Constructor method.
   * @param aParameterValues Parameters of the constructor.
   * @param elementLocation the element location or <code>null</code> if not known
   * 
   * @return Result temporary variable containing the object.
   */
  public static TemporaryVariable appendNewObjectCreation( IRWCfg parentGraph,
                                                           CfgBuilder aCfgBuilder,
                                                           IModelMethod aConstructor,
                                                           ISimpleExpression[] aParameterValues,
                                                           SourceLocation elementLocation ) {
    final IModelGeneralType resultGeneralType = aConstructor.getDeclaringType().toGeneralType();
    return appendNewObjectCreation( parentGraph, aCfgBuilder, aConstructor, aParameterValues, resultGeneralType, null, elementLocation, true );
  }
  
  /**
   * Creates a sequence of elements for a new object creation.
   *
   * Returned sequence should contain at least a temporary variable definition and a method call.
   *
   * @param parentGraph Graph to append created structure to.
   * @param aCfgBuilder Builder used to create the elements.
   * @param aConstructor Constructor method.
   * @param aParameterValues Parameters of the constructor.
   * @param resultGeneralType created object type
   * @param valueProvider optional value provider to be assigned to temporary variable, 
   * useful when constructor cannot be find or cannot be analyzed
   * @param sourceLocation Source location
   * @param bSourceForTemporary Source of creation the object is related also to the temporary variable
   * 
   * @return Result temporary variable containing the object.
   */
  public static TemporaryVariable appendNewObjectCreation( IRWCfg parentGraph,
                                                           CfgBuilder aCfgBuilder,
                                                           IModelMethod aConstructor,
                                                           ISimpleExpression[] aParameterValues,
                                                           IModelGeneralType resultGeneralType, 
                                                           IValueProvider valueProvider,
                                                           SourceLocation sourceLocation,
                                                           boolean bSourceForTemporary ) {

    // With false, the temporary gets no position and only the definition and call carry the
    // location.
    final SourceLocation tmpSource = bSourceForTemporary ? sourceLocation : null;
    
    final TemporaryVariable allocatedVariable = aCfgBuilder
                      .createTemporaryVariable( resultGeneralType, tmpSource );

    final IExpression allocatrionExpression = new AllocationExpression( resultGeneralType , valueProvider );
    
    // The allocation is defined before the constructor call so the call can use the temporary as
    // its receiver.
    parentGraph.append( aCfgBuilder.createDefinition( allocatedVariable, allocatrionExpression, true, sourceLocation ) );
    
    MethodCall.ComponentsBundle bundle = new MethodCall.ComponentsBundle( aConstructor, allocatedVariable, aParameterValues, null );
    ControlFlowElement methodCall = aCfgBuilder.createMethodCall( sourceLocation , bundle, false, false );
    
    parentGraph.append( methodCall );
    
    return allocatedVariable;
  }

  /**
   * Creates new temporary variable and appends definition of it.
   *
   * @param type Type of the variable.
   * @param expression Expression that stands on the right hand side in the definition.
   * @param sourceLocation source location
   * @param aCfgBuilder Builder used to create the elements.
   * @param subCfg Sub-graph for the appending.
   *
   * @return New temporary variable.
   */
  public static TemporaryVariable createTemporaryVariableDefinition( CfgBuilder aCfgBuilder, IModelGeneralType type, IExpression expression, 
                                                                     SourceLocation sourceLocation, IRWCfg subCfg ) {
    return createTemporaryVariableDefinition( aCfgBuilder, type, expression, sourceLocation, subCfg, null );
  }

  /**
   * Creates new temporary variable with the given source location and appends definition of it.
   */
  public static TemporaryVariable createTemporaryVariableDefinition( CfgBuilder aCfgBuilder, IModelGeneralType type, IExpression expression, 
                                                                     SourceLocation sourceLocation, IRWCfg subCfg, SourceLocation temporaryVariableSourceLocation ) {
    TemporaryVariable result = aCfgBuilder.createTemporaryVariable( type, temporaryVariableSourceLocation );
    subCfg.append( aCfgBuilder.createDefinition( result, expression, true, sourceLocation ) );
    return result;
  }
  
  /**
   * Creates new temporary variable living in the whole scope and appends definition of it.
   */
  public static TemporaryVariable createTemporaryVariableDefinitionWithFullScopeLife( CfgBuilder aCfgBuilder, IModelGeneralType type, IExpression expression, 
                                                                                      SourceLocation sourceLocation, IRWCfg subCfg ) {
    TemporaryVariable result = aCfgBuilder.createTemporaryVariableWithFullScopeLife( type );
    subCfg.append( aCfgBuilder.createDefinition( result, expression, true, sourceLocation ) );
    return result;
  }
  
  /**
   * Returns the outermost exception block of the given CFG.
   * @param cfg ICfg instance, e.g. a computed CFG
   * @return outmost exception block
   */
  public static ChangeableBlock getOutmostBlock( ICfg cfg ) {

    // The leader must be a ControlFlowElement with a changeable block, or the cast or the loop
    // fails.
    ChangeableBlock cb = ((ControlFlowElement)cfg.getLeader()).getChangeableBlock();
 
    // Stops one step below the root; a chain with fewer than two links makes isOutmostBlock throw
    // a NullPointerException.
    while( !isOutmostBlock( cb ) ) {
      cb = cb.getContainingBlock();
    }

    return cb;
  }

  /**
   * Checks if the given CB is the outermost exception block.
   * @param cb exception block
   * @return true if cb is the outermost block, false in other case
   */
  public static boolean isOutmostBlock( ChangeableBlock cb ) {

    // True when the parent is the root, a block with no container; cb must have a parent.
    return (cb.getContainingBlock()).getContainingBlock() == null;

  }
  
  /**
   * Walks the enclosing instances of the current method's declaring type until one assignable to
   * the given type is found.
   */
  public static ILValue findParentField( CfgBuilder aCfgBuilder, IModelType field ) {
    // Each step moves from an inner type to its enclosing instance, building nested field accesses
    // from this.
    final IModelType currentMethodDeclaringType = aCfgBuilder.getMethod().getDeclaringType();
    ILValue parent = aCfgBuilder.getThisReference();
    // Without a declaring type the plain this reference is returned.
    if( currentMethodDeclaringType == null ) {
      return parent;
    }
    IModelType enclosingType = currentMethodDeclaringType;
    boolean endLoop = false;
    // A null target type returns this unchanged; the loop also stops when a type has no enclosing
    // accessor or no declaring type, returning the nearest reference built so far.
    while( field != null && !field.isAssignableFrom( enclosingType ) ) {
      IModelField accessor = ClassFieldsDescriptor.getDescriptor( enclosingType ).getEnclosingInstanceAccessor();
      if( accessor == null ) {
        break;
      }
      parent = FieldAccess.getInstanceFieldAccess( accessor, parent );
      enclosingType = enclosingType.getDeclaringType();
      if( enclosingType == null ) {
        endLoop = true;
      }
      if (endLoop){
        break;
      }
    }
    return parent;
  }
  
  /**
   * Returns the nearest CatchBlock among currentBlock and its containers, or null if none or if
   * currentBlock is null.
   */
  public static CatchBlock getCurrentCatchBlock( IExceptionBlock currentBlock ) {
    IExceptionBlock block = currentBlock;
    while( block != null ) {
      if( block instanceof CatchBlock ) {
        return (CatchBlock)block;
      }
      block = block.getContainingBlock();
    }
    return null;
  }
}
