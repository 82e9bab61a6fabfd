/*
 * Turns the linked statement lists of an EDG front-end tree into control flow sub-graphs for one
 * method. parseStatements walks a statement list and hands each statement to parseStatement, which
 * picks a handler from the _PARSERS table by the statement's kind. Every handler first deals with
 * variable declarations that earlier statements left pending, then appends its own graph elements
 * to the IRWCfg it was given. Loops, ifs, blocks, switches and try statements call back into parse
 * or parseStatements for their inner statements. Per-unit state lives in ParseContext properties
 * that ParserListener creates and removes, and switch and break handling also use the builder's
 * break-point descriptor stack.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis;

import com.ellelia.xtest.cpp.flowanalyzer.language.CppGeneralTypeFactory;
import com.ellelia.xtest.cpp.flowanalyzer.language.api.ICppModelMethod;
import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppLanguage;
import com.ellelia.xtest.cpp.flowanalyzer.parser.AbstractParserListener;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.*;
import com.ellelia.xtest.cpp.flowanalyzer.parser.ParseContext;
import com.ellelia.xtest.cpp.flowanalyzer.parser.UEdg;
import com.ellelia.xtest.flowanalysis.cfg.exceptions.GraphCreationException;
import com.ellelia.xtest.flowanalysis.cfg.exceptions.GraphCreationProblemException;
import com.ellelia.xtest.flowanalysis.cfg.exceptions.InternalGraphCreationException;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.building.CfgBuilder;
import com.ellelia.xtest.flowanalysis.cfg.element.ControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.building.descriptor.FlowBreakPointDescriptor;
import com.ellelia.xtest.flowanalysis.cfg.building.descriptor.FlowBreakPointDescriptorStack;
import com.ellelia.xtest.flowanalysis.cfg.building.IExceptionBlockSourceRangeProvider;
import com.ellelia.xtest.flowanalysis.cfg.IRWCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.JumpInFlow;
import com.ellelia.xtest.flowanalysis.cfg.building.descriptor.LoopBodyDescriptor;
import com.ellelia.xtest.flowanalysis.cfg.building.descriptor.LoopBodyDescriptor.IConditionVariableFinalizer;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCall.ComponentsBundle;
import com.ellelia.xtest.flowanalysis.cfg.element.NoOp;
import com.ellelia.xtest.flowanalysis.cfg.RWCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.SwitchStatement;
import com.ellelia.xtest.flowanalysis.cfg.building.UCfgBuilder;
import com.ellelia.xtest.flowanalysis.cfg.expression.provider.UnknownValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.INamedVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.LValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.USimpleExpression;
import com.ellelia.xtest.flowanalysis.common.MutableInteger;
import com.ellelia.xtest.language.api.IModelElement;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.LanguageModelException;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.UModelType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Parses statement EDG objects and builds the corresponding control flow graph.
 */
public final class StatementParser {

  /**
   * All members are static, so the class is never instantiated.
   */
  private StatementParser() {}

  /////////////////////////////////////////////////////////////////////////////
  // Public methods
  /////////////////////////////////////////////////////////////////////////////

  /**
   * Parses EDG statements and puts the resulting control flow graph to
   * the given sub-graph object.
   */
  public static void parse(
    ICfgBuildingContext ctx,
    IEdgStatement statement,
    IRWCfg subCfg )
  {
    // Every statement in the list, including its pending declarations, is appended to subCfg
    // before the emptiness check below.
    parseStatements( ctx, statement, subCfg );
    // An empty statement list, or one that produced no elements, leaves the graph without a
    // leader; a no-owner NoOp is appended so that callers such as the if and loop builders always
    // get at least one element to connect.
    if( subCfg.getLeader() == null ) {
      subCfg.append( ctx.getBuilder().createNoOp( null/*no owner*/ ) );
    }
  }

  public static void parseBlockStatement(
    ICfgBuildingContext ctx,
    IEdgStatement statement,
    IRWCfg subCfg )
    throws LanguageModelException, GraphCreationException
  {
    // Ordinary blocks get the appender whose begin and end callbacks do nothing; only the switch
    // parser supplies a real one.
    parseBlockStatement( ctx, statement, subCfg, _NO_SWITCH_APPENDER );
  }

  /**
   * Before dispatching, a scope-less block that wraps exactly one if, for, while or do-while
   * statement is replaced by that statement. The inner statement is then parsed directly, without
   * the scope-block handling that parseBlockStatement would add around it.
   */
  private static void parseStatement(
    IEdgStatement statement,
    ICfgBuildingContext ctx,
    IRWCfg subCfg,
    IEdgIlEntityListEntry[] unprocessedDeclarations )
    throws GraphCreationException, LanguageModelException
  {
    // Handling a special case: "if" and "else if" generate 
    // blocks with one operator inside
    if( statement.getKind() == a_statement_kind_tag.stmk_block.swigValue() ) {
      IEdgStatementVariantBlock block = statement.getBlock();
      if( block != null ) {
        IEdgBlock edgBlock = block.getExtra_info();
        // A block with an associated scope declares its own variables, so it must keep going
        // through the block parser and is never unwrapped.
        if( edgBlock != null && edgBlock.getAssoc_scope() == null ) {
          IEdgStatement stat = block.getStatements();
          // The unwrapping applies only when the block holds exactly one statement; getNext() ==
          // null rules out a second one.
          if( stat != null && stat.getNext() == null ) {
            if( isIfStatement( stat ) ||
                stat.getKind() == a_statement_kind_tag.stmk_for.swigValue() ||
                stat.getKind() == a_statement_kind_tag.stmk_while.swigValue() ||
                stat.getKind() == a_statement_kind_tag.stmk_end_test_while.swigValue() ) {
              statement = stat;
            }
          }
        }
      }
    }

    // The kind value is used directly as an index into _PARSERS. That table has one slot per kind
    // below stmk_last, and every slot holds at least the _DEFAULT handler.
    short statementKind = ( short ) statement.getKind();
    AbstractStatementParser statementParser = _PARSERS[statementKind];
    statementParser.parse( ctx, statement, subCfg, unprocessedDeclarations );
  }

  /**
   * Parses a list of statements of one scope.
   */
  public static void parseStatements(
    ICfgBuildingContext ctx,
    IEdgStatement statement,
    IRWCfg subCfg )
  {
    // A one-element array works as a mutable holder that all handlers in this list share. It keeps
    // the head of the declaration entity list that a stmk_decl statement stored, so the statements
    // that follow can consume it.
    IEdgIlEntityListEntry[] unprocessedDeclarations = new IEdgIlEntityListEntry[1];
    while( statement != null ) {
      // The successor is read before parsing, so the loop can still advance after the current
      // statement fails.
      final IEdgStatement nextStatement = statement.getNext();
      try {
        parseStatement( statement, ctx, subCfg, unprocessedDeclarations );
      } catch( Throwable e ) {
        GraphProducer.createUnprocessedCodeElement( ctx,
                                                    ctx.getRangeFactory().getSourceLocation( statement ),
                                                    e,
                                                    subCfg );
      }
      statement = nextStatement;
    }

    // Declarations still pending after the last statement, for example from a trailing stmk_decl,
    // are inserted at the end of the sub-graph. No stop point is given, so the whole remaining
    // list is consumed.
    processDeclarations( ctx, subCfg, unprocessedDeclarations, null );
  }

  /**
   * Inserts all variable declarations in sub-graph.
   */
  public static void insertVariableDeclarations(
    ICfgBuildingContext ctx,
    IRWCfg subCfg )
  {
    // These are the declarations that ctx.parseVariableDeclarations registered for the current
    // scope; parseBlockStatement calls that method just before this one.
    for( IEdgVariable variable : ctx.getVariableDeclarations() ) {
      insertVariableDeclaration( ctx, subCfg, variable );
    }
  }

  /**
   * Inserts the given variable declaration in sub-graph.
   */
  public static void insertVariableDeclaration(
    ICfgBuildingContext ctx,
    IRWCfg subCfg,
    IEdgVariable variable )
  {
    // Parse initializer in the context
    if( InitializerParser.parse( ctx, variable, variable.getInit_kind(), variable.getInitializer(), subCfg ) ) {
      // The initializer lookup stops at the first source that parses successfully. The order is
      // the variable's own initializer, then the local static initializers of the current scope,
      // then those of the outer scope.
      return;
    }

    // Parse local static variable initializer
    final IEdgScope localScope = ctx.getScope();
    // A null scope skips that source, so a context without scopes only tries the variable's own
    // initializer.
    if( localScope != null &&
        parseLocalStaticVariableInitializer( ctx, localScope.getLocal_static_variable_inits(), variable, subCfg ) ) {
      return;
    }

    // Parse initializer for local static variable in the outer scope
    final IEdgScope outerScope = ctx.getOuterScope();
    if( outerScope != null &&
        parseLocalStaticVariableInitializer( ctx, outerScope.getLocal_static_variable_inits(), variable, subCfg ) ) {
      return;
    }

    // If no source matched, nothing is appended for the variable; only the warning is logged.
    Logger.INSTANCE.warn( "Variable initializer is not found." );
  }

  /**
   * Creates the control flow sub-graph correspondent to the loop.
   */
  public static IRWCfg parseLoopStatement(
    final ICfgBuildingContext ctx,
    final IEdgStatement statement,
    final IEdgStatement body,
    IEdgStatement initializer,
    final IEdgExprNode increment,
    final IEdgExprNode controlValueExpr,
    final boolean bPreConditionLoop,
    final IEdgRangeBasedForLoop rangeBasedForLoopInfo )
    throws LanguageModelException, GraphCreationException
  {
    final CfgBuilder builder = ctx.getBuilder();
    // The initializer is parsed through parse, so this sub-graph ends up with at least a NoOp even
    // when there is no initializer.
    final IRWCfg initSubCfg = new RWCfg( builder );
    if( initializer != null ) {
      parse( ctx, initializer, initSubCfg );
    }
    // A missing condition, as in for(;;), is represented by the integer constant 1 with an empty
    // condition sub-graph, so the loop condition always counts as true.
    ISimpleExpression controlValue = IntegerConstant.get( CppLanguage.INT_TYPE, BigInteger.ONE );
    IRWCfg controlValueSubCfg = null;
    // The dummy finalizer is kept when there is no condition expression, because there is then no
    // condition parser whose sub-graph needs finishing.
    IConditionVariableFinalizer controlValueFinalizer = LoopBodyDescriptor.DUMMY_VARIABLE_FINALIZER;
    RWCfg incrementSubCfg = null;

    if (rangeBasedForLoopInfo != null)
    {
      // For a range-based loop, the builder adds the COMPILER_GENERATED flag to the elements it
      // creates from the condition and increment expressions taken from the loop's extra info. The
      // finally block below clears the flag again, even when parsing throws.
      ctx.getBuilder().setFlagsToBeAppended( UCfeFlags.COMPILER_GENERATED );
    }
    
    try {
     
      if( controlValueExpr != null ) {
        final ConditionalExpressionParser parser = new ConditionalExpressionParser( ctx, controlValueExpr );
        controlValue = parser.getControlValue();
        controlValueSubCfg = parser.getSubCfg();
        // The condition parser's finishing step is not run here. It is wrapped as a callback and
        // handed to LoopBodyDescriptor, which calls it with the sub-graph it chooses.
        controlValueFinalizer = new IConditionVariableFinalizer() {
          public void execute( IRWCfg subCfg ) throws GraphCreationException, LanguageModelException {
            parser.finilizeSubCfg( subCfg );
          }
        };
      } else {
        controlValueSubCfg = new RWCfg( builder );
      }
      // The increment sub-graph is always created, even when empty, so the descriptor never
      // receives null for it.
      incrementSubCfg = new RWCfg( builder );
      if( increment != null ) {
        ExpressionParser.parse( ctx, increment, incrementSubCfg );
      }
    }
    finally {
      if (rangeBasedForLoopInfo != null)
      {
        ctx.getBuilder().clearFlagsToBeAppended( UCfeFlags.COMPILER_GENERATED );
      }
    }


    final IRWCfg bodySubCfg = new RWCfg( builder );

    // The iterator variable of a range-based loop belongs to the loop body. Its scope block and
    // scope are entered around the body, so the iterator is defined at the start of each pass and
    // its lifetime objects are destroyed at the end.
    if (rangeBasedForLoopInfo != null) {
      
      bodySubCfg.enterScopeBlock( GraphProducer.createBlockRangeProvider( ctx, statement ) );
      ctx.enterScope( rangeBasedForLoopInfo.getIterator_scope() );
      try {
        try {
          // Parse iterator's variable (__iter)
          final IEdgVariable iterVar = rangeBasedForLoopInfo.getIterator_variable(); 
          // The iterator variable is registered under the fixed name "__iter" before its
          // declaration is inserted, so insertVariableDeclaration finds the named variable when it
          // builds the definition.
          ctx.putVariable( iterVar, ctx.createVariable( iterVar, null, "__iter" ) );
          insertVariableDeclaration( ctx, bodySubCfg, iterVar );
          // Parse loop body
          parse(ctx, body, bodySubCfg);
          //Destructors
          UDestructor.parseLifetimeObjectsDestructionsIfNeeded( ctx, 
                                                                bodySubCfg, 
                                                                rangeBasedForLoopInfo.getIterator_scope().getLifetime() );
        }
        finally {
          // leaveScope runs before leaveScopeBlock, the reverse of the entering order, and both
          // run in finally blocks so the context and the graph stay balanced when parsing throws.
          ctx.leaveScope();
        }
      }
      finally {
        bodySubCfg.leaveScopeBlock( );
      }
      
    } else {
      // Parse loop body
      parse(ctx, body, bodySubCfg);
    }

    
    // LoopBodyDescriptor assembles the pieces into the loop graph. It receives a fresh no-owner
    // NoOp, and bPreConditionLoop is true for while and for loops and false for do-while, where
    // the body runs before the first test.
    final LoopBodyDescriptor descriptor =
      new LoopBodyDescriptor( builder, 
                              initSubCfg,
                              controlValue, 
                              controlValueSubCfg, 
                              incrementSubCfg, 
                              bodySubCfg, 
                              builder.createNoOp( null ),
                              ctx.getRangeFactory().getSourceLocation( statement ), 
                              bPreConditionLoop, 
                              controlValueFinalizer );
    return descriptor.getLoopGraph();
  }

  /////////////////////////////////////////////////////////////////////////////
  // Private methods
  /////////////////////////////////////////////////////////////////////////////

  private static void processDeclarations(
    ICfgBuildingContext ctx,
    IRWCfg subCfg,
    IEdgIlEntityListEntry[] unprocessedDeclarations,
    IEdgVariable stopPoint )
  {
    // Consumes pending declaration entries, skipping entries that are not variables and variables
    // that are null. The cursor moves past each entry before it is checked, so when the stop point
    // is reached the saved head points after it. The stop-point variable itself is therefore
    // neither inserted here nor left pending, because the caller handles it. Example: pending a,
    // b, c with stop point b inserts a, skips b and leaves c pending; a null stop point inserts
    // all three and leaves null.
    IEdgIlEntityListEntry entry = unprocessedDeclarations[0];
    while( entry != null ) {
      IEdgTaggedPointer entity = entry.getEntity();
      entry = entry.getNext();
      if( entity == null || entity.getKind() != an_il_entry_kind.iek_variable.swigValue() ) {
        continue;
      }
      IEdgVariable variable = entity.getVariable();
      if( variable == null ) {
        continue;
      }
      if( variable.equals( stopPoint ) ) {
        break;
      }
      insertVariableDeclaration( ctx, subCfg, variable );
    }
    unprocessedDeclarations[0] = entry;
  }

  private static boolean parseLocalStaticVariableInitializer(
    ICfgBuildingContext ctx,
    IEdgLocalStaticVariableInit localStaticVariableInit,
    IEdgVariable variable,
    IRWCfg subCfg )
  {
    while( localStaticVariableInit != null ) {
      // Only the first init entry whose variable matches is used, and its parse result becomes the
      // return value; a list with no match, or a null list, returns false.
      if( variable.equals( localStaticVariableInit.getVariable() ) ) {
        return InitializerParser.parse( ctx,
                                        variable,
                                        localStaticVariableInit.getInit_kind(),
                                        localStaticVariableInit.getInitializer(),
                                        subCfg );
      }
      localStaticVariableInit = localStaticVariableInit.getNext();
    }
    return false;
  }

  private static void parseBlockStatement(
    ICfgBuildingContext ctx,
    IEdgStatement statement,
    IRWCfg subCfg,
    SwitchGraphAppender switchAppender )
    throws LanguageModelException, GraphCreationException
  {
    short statementKind = ( short ) statement.getKind();
    // Callers must pass a stmk_block statement; any other kind is treated as an internal error
    // rather than a language-model problem.
    if( statementKind != a_statement_kind_tag.stmk_block.swigValue() ) {
      throw new AssertionError( "Statement has '" + a_statement_kind_tag.swigToEnum( statementKind )
                                + " 'instead of 'stmk_block'" );
    }

    //Get builder and scope
    CfgBuilder builder = ctx.getBuilder();
    IEdgStatementVariantBlock block = statement.getBlock();
    if( block != null ) {
      IEdgBlock edgBlock = block.getExtra_info();
      if( edgBlock != null ) {
        IEdgScope scope = edgBlock.getAssoc_scope();
        // A scope block for temporaries is opened only when the front end allows an implicit scope
        // here; the same flag decides whether the finally block below closes it.
        boolean bOpenScopeForTemporaries = !edgBlock.getImplicit_scope_not_allowed();
        if( bOpenScopeForTemporaries ) {
          subCfg.enterScopeBlock( GraphProducer.createBlockRangeProvider( ctx, statement ) );
        }
        try {
          if( scope != null ) {
            // The block's variables are registered with the context and their definitions are
            // inserted at the top of the block graph before any statement. In a switch body this
            // means they come before the control expression and the switch element that
            // beginSwitch appends.
            ctx.enterScope( scope );
            try {
              final IModelElement scopeElement = builder.getMethod();
              ctx.parseVariableDeclarations( scope, null, scopeElement );
              insertVariableDeclarations( ctx, subCfg );
              parseStatementsInSwitch( ctx, subCfg, switchAppender, block );
            }
            finally {
              // Destructor calls for the scope's lifetime objects are appended in the finally
              // block while the scope is still entered, so they are added even when parsing
              // throws, and leaveScope always follows.
              UDestructor.parseLifetimeObjectsDestructionsIfNeeded( ctx, subCfg, scope.getLifetime() );
              ctx.leaveScope();
            }
          }
          else {
            parseStatementsInSwitch( ctx, subCfg, switchAppender, block );
          }
        }
        finally {
          if( bOpenScopeForTemporaries ) {
            subCfg.leaveScopeBlock();
          }
        }
      }
      else {
        // A block without extra info cannot be parsed, because scope and implicit-scope
        // information are both taken from it.
        throw new LanguageModelException( "edgBlock is null" );
      }
    }
    else {
      throw new LanguageModelException( "block is null" );
    }
  }

  /**
   * Parses the statements of the block
   * @param ctx parsing context
   * @param subCfg - appending CFG
   * @param switchAppender - builds the switch body graph if the
   *                         block is the switch body.
   * @param block - EDG block
   * @throws LanguageModelException if some part of the source code is illegal
   * @throws GraphCreationException if something went wrong with CFG
   */
  private static void parseStatementsInSwitch(
    ICfgBuildingContext ctx,
    IRWCfg subCfg,
    SwitchGraphAppender switchAppender,
    IEdgStatementVariantBlock block )
    throws LanguageModelException, GraphCreationException
  {
    // beginSwitch runs before any statement of the body. This way the switch element is already in
    // the graph and on top of the switch stack when the case statements inside register
    // themselves; endSwitch runs after the last one.
    switchAppender.beginSwitch();
    parseStatements( ctx, block.getStatements(), subCfg );
    switchAppender.endSwitch();
  }

  /**
   * Treats constexpr if and plain if alike; a null statement is not an if.
   */
  private static boolean isIfStatement( IEdgStatement statement ) {
    return statement != null &&
           ( statement.getKind() == a_statement_kind_tag.stmk_constexpr_if.swigValue() ||
             statement.getKind() == a_statement_kind_tag.stmk_if.swigValue() );
  }

  /**
   * Dispatch table indexed by statement kind. The static initializer fills every slot with
   * _DEFAULT and then overrides the kinds that have handlers.
   */
  private static final AbstractStatementParser[] _PARSERS = new AbstractStatementParser[a_statement_kind_tag.stmk_last.swigValue()];

  /**
   * Fallback for kinds without a handler: it appends an unprocessed-code element whose message
   * names the kind, so the method's graph is still built around the statement.
   */
  private static final AbstractStatementParser _DEFAULT = new AbstractStatementParser() {
    @Override
    protected void parseStatement(
      ICfgBuildingContext ctx,
      IEdgStatement statement,
      IRWCfg subCfg )
      throws GraphCreationException, LanguageModelException
    {
      GraphProducer.createUnprocessedCodeElement( ctx,
                                                  1,
                                                  ctx.getRangeFactory().getSourceLocation( statement ),
                                                  "Statement kind '"
                                                    + a_statement_kind_tag.swigToEnum( statement.getKind() )
                                                    + "' is not supported yet.",
                                                  subCfg );
    }
  };

  static {
    for( int i = 0; i < _PARSERS.length; i++ ) {
      _PARSERS[i] = _DEFAULT;
    }

    ////////////////////////////////////////////////////////////////////////////
    // stmk_end_test_while
    ////////////////////////////////////////////////////////////////////////////

    _PARSERS[a_statement_kind_tag.stmk_end_test_while.swigValue()] = new AbstractStatementParser() {
      @Override
      protected void parseStatement(
        ICfgBuildingContext ctx,
        IEdgStatement statement,
        IRWCfg subCfg )
        throws GraphCreationException, LanguageModelException
      {
        // Do-while: there is no initializer or increment, the statement's expression is the
        // condition, and false makes the test come after the body.
        subCfg.append( parseLoopStatement( ctx,
                                           statement,
                                           statement.getLoop_statement(),
                                           null,
                                           null,
                                           statement.getExpr(),
                                           false,
                                           null ) );
      }
    };

    ////////////////////////////////////////////////////////////////////////////
    // stmk_while
    ////////////////////////////////////////////////////////////////////////////

    _PARSERS[a_statement_kind_tag.stmk_while.swigValue()] = new AbstractStatementParser() {
      @Override
      protected void parseStatement(
        ICfgBuildingContext ctx,
        IEdgStatement statement,
        IRWCfg subCfg )
        throws GraphCreationException, LanguageModelException
      {
        // While loop: same shape as do-while but with true, so the condition is tested before each
        // pass of the body.
        subCfg.append( parseLoopStatement( ctx,
                                           statement,
                                           statement.getLoop_statement(),
                                           null,
                                           null,
                                           statement.getExpr(),
                                           true,
                                           null ) );
      }
    };

    ////////////////////////////////////////////////////////////////////////////
    // stmk_return
    ////////////////////////////////////////////////////////////////////////////

    _PARSERS[a_statement_kind_tag.stmk_return.swigValue()] = new AbstractStatementParser() {
      @Override
      protected void parseStatement(
        ICfgBuildingContext ctx,
        IEdgStatement statement,
        IRWCfg subCfg )
        throws GraphCreationException, LanguageModelException
      {
        // A return statement's value comes from one of two sources. If the front end supplies a
        // dynamic initializer, that initializer is parsed into a temporary of the method's return
        // type. Otherwise the value comes from the plain expression, or there is none for a bare
        // return.
        final CfgBuilder builder = ctx.getBuilder();
        final IEdgExprNode exprNode = statement.getExpr();
        final IEdgDynamicInit dynamicInit = statement.getReturn_dynamic_init();
        SourceLocation sourceLocation = ctx.getRangeFactory().getSourceLocation( statement );
        ITyped expression = null;
        // The builder's method is cast to ICppModelMethod to get the declared return type.
        ICppModelMethod method = (ICppModelMethod) builder.getMethod();
        IModelGeneralType returnType = method.getReturnGeneralType() ;
        if( dynamicInit != null ) {
          ILValue lValue = builder.createTemporaryVariable( returnType );
          expression = DynamicInitParser.parse( ctx, lValue, null, dynamicInit, subCfg, sourceLocation, true );
        }
        else if( exprNode != null ) {
          expression = ExpressionParser.parse( ctx, exprNode, subCfg );
          // An expression returned from a void method is still parsed for its side effects, but
          // the return element carries no value. The early return also skips the return-temporary
          // handling below.
          if( CppLanguage.VOID_TYPE.equals( returnType ) ) {
            subCfg.append( builder.createReturnStatement( sourceLocation, null ) );
            return;
          }
        }
        // When there is neither a dynamic initializer nor an expression, the expression stays null
        // and a value-less return is appended.
        subCfg.append( builder.createReturnStatement( sourceLocation, expression ) );
        // Runs after the return element and receives the dynamic initializer, which may be null
        // when the value came from a plain expression.
        UDestructor.parseReturnTemporary( ctx, dynamicInit, subCfg );
      }
    };

    ////////////////////////////////////////////////////////////////////////////
    // stmk_block
    ////////////////////////////////////////////////////////////////////////////

    _PARSERS[a_statement_kind_tag.stmk_block.swigValue()] = new AbstractStatementParser() {
      @Override
      protected void parseStatement(
        ICfgBuildingContext ctx,
        IEdgStatement statement,
        IRWCfg subCfg )
        throws GraphCreationException, LanguageModelException
      {
        // Plain blocks use the public overload, so no switch callbacks are involved.
        parseBlockStatement( ctx, statement, subCfg );
      }
    };

    ////////////////////////////////////////////////////////////////////////////
    // stmk_if, stmk_constexpr_if
    ////////////////////////////////////////////////////////////////////////////

    AbstractStatementParser ifParser = new AbstractStatementParser() {
      @Override
      protected void parseStatement(
        ICfgBuildingContext ctx,
        IEdgStatement statement,
        IRWCfg subCfg )
        throws GraphCreationException, LanguageModelException
      {
        // Holds one level of an else-if chain: the condition parser, the then graph, the graph
        // this level's if element goes into, the statement, and whether a scope block was opened
        // that must be closed.
        class Context {

          ConditionalExpressionParser _parser = null;
          IRWCfg _thenCfg = null;
          IRWCfg _subCfg = null;
          IEdgStatement _statement = null;
          boolean _openScope = false;
        }
        Context current = new Context();
        current._statement = statement;
        current._subCfg = subCfg;
        Stack<Context> stack = new Stack<Context>();
        // The null pushed first marks the bottom of the stack; the unwinding loop below stops when
        // it pops it.
        stack.push( null );

        CfgBuilder builder = ctx.getBuilder();
        IRWCfg elseCfg;
        // Else-if chains are handled with an explicit stack instead of recursion. Each else branch
        // made of a single if starts a new level whose target graph is the enclosing level's else
        // graph. Example: for if(a) X; else if(b) Y; else Z; level A targets subCfg and level B
        // targets A's else graph. Z is parsed into B's else graph, B's if element is appended to
        // A's else graph, and A's if element is appended to subCfg.
        while( true ) {
          current._parser = new ConditionalExpressionParser( ctx, current._statement.getExpr() );
          // The condition's own sub-graph, with the side effects of evaluating it, goes into the
          // target graph ahead of the if element that the unwinding step appends.
          current._subCfg.append( current._parser.getSubCfg() );

          IEdgStatementVariantIfStmt ifStmt = current._statement.getIf_stmt();

          current._thenCfg = new RWCfg( builder );
          StatementParser.parse( ctx, ifStmt.getThen_statement(), current._thenCfg );

          elseCfg = new RWCfg( builder );
          IEdgStatement elseStatement = ifStmt.getElse_statement();
          // Only a scope-less block in the else branch can hide an else-if; a block with its own
          // scope is parsed as an ordinary statement.
          if( elseStatement != null && elseStatement.getKind() == a_statement_kind_tag.stmk_block.swigValue() ) {
            IEdgStatementVariantBlock block = elseStatement.getBlock();
            if( block.getExtra_info().getAssoc_scope() == null ) {
              IEdgStatement statementInBlock = block.getStatements();
              if( statementInBlock != null && 
                  statementInBlock.getKind() == a_statement_kind_tag.stmk_block.swigValue() && 
                  statementInBlock.getNext() == null ) {
                // There may be two nested blocks instead of one
                block = statementInBlock.getBlock();
                // When the inner block has its own scope, statementInBlock remains that block
                // statement. The if check below then fails and the else branch is parsed normally.
                if( block.getExtra_info().getAssoc_scope() == null ) {
                  statementInBlock = block.getStatements();
                }
              }
              // The else branch is treated as another chain level only when it holds exactly one
              // if statement.
              if( statementInBlock != null && isIfStatement( statementInBlock ) && statementInBlock.getNext() == null ) {
                stack.push( current );
                current = new Context();
                current._statement = statementInBlock;
                current._subCfg = elseCfg;
                // Whether to open a scope block comes from the extra info of the innermost block
                // unwrapped above. The flag is stored so the matching leaveScopeBlock runs when
                // this level is unwound.
                current._openScope = !block.getExtra_info().getImplicit_scope_not_allowed();
                if( current._openScope ) {
                  current._subCfg.enterScopeBlock( GraphProducer.createBlockRangeProvider( ctx,
                                                                                           elseStatement ) );
                }
                continue;
              }
            }
          }

          // Reached for the last else branch of the chain. A null else statement still yields a
          // graph with one NoOp, because parse appends one to an empty sub-graph.
          StatementParser.parse( ctx, elseStatement, elseCfg );

          // Unwinds from the innermost level outwards. Each level appends its if element built
          // from its then graph and the current else graph, finishes its condition sub-graph, and
          // closes its scope block if it opened one.
          do {
            // A constexpr if gets the constexpr variant of the if element; everything else in the
            // unwinding is the same for both kinds.
            if( current._statement.getIf_stmt().isConstExpr() ) {
              current._subCfg.append( UCfgBuilder.createConstExprIfStatement( current._parser.getControlValue(),
                                                                              current._thenCfg,
                                                                              elseCfg,
                                                                              ctx.getBuilder(),
                                                                              ctx.getRangeFactory()
                                                                                 .getSourceLocation( current._statement ) ) );
            }
            else {
              current._subCfg.append( UCfgBuilder.createIfStatement( current._parser.getControlValue(),
                                                                     current._thenCfg,
                                                                     elseCfg,
                                                                     ctx.getBuilder(),
                                                                     ctx.getRangeFactory()
                                                                        .getSourceLocation( current._statement ) ) );
            }

            current._parser.finilizeSubCfg( current._subCfg );
            if( current._openScope ) {
              current._subCfg.leaveScopeBlock();
            }
            // The graph this level was built into becomes the else branch of the enclosing level.
            elseCfg = current._subCfg;
            current = stack.pop();

          } while( current != null );

          // The outer loop runs again only through the continue above, so it ends once the whole
          // chain has been unwound.
          break;
        }
      }
    };
    _PARSERS[a_statement_kind_tag.stmk_constexpr_if.swigValue()] = ifParser;
    _PARSERS[a_statement_kind_tag.stmk_if.swigValue()] = ifParser;

    ////////////////////////////////////////////////////////////////////////////
    // stmk_expr
    ////////////////////////////////////////////////////////////////////////////

    _PARSERS[a_statement_kind_tag.stmk_expr.swigValue()] = new AbstractStatementParser() {
      @Override
      protected void parseStatement(
        ICfgBuildingContext ctx,
        IEdgStatement statement,
        IRWCfg subCfg )
      {
        // If the context has a result variable and this is the last statement of its list, the
        // expression's value is defined into that variable; otherwise the value is only parsed and
        // used.
        LValue variableForResult = ctx.getVariableForResult();
        IEdgExprNode expr = statement.getExpr();
        if( variableForResult != null && statement.getNext() == null ) {
          // The result of expression to be returned
          ITyped result = ExpressionParser.parse( ctx, expr, subCfg );
          // A null result means there is no value to store. Whatever parsing appended stays in the
          // graph, but no definition is added.
          if( result == null ) {
            return;
          }
          // Add explicit definition for final result variable
          subCfg.append( ctx.getBuilder().createDefinition( variableForResult,
                                                            result,
                                                            true,
                                                            false,
                                                            ctx.getRangeFactory().getSourceLocation( statement ) ) );
        }
        else {
          //Use expression value if any
          ExpressionParser.parseAndUse( ctx,
                                        subCfg,
                                        expr,
                                        ctx.getRangeFactory().getSourceLocation( statement ) );
        }
      }
    };

    ////////////////////////////////////////////////////////////////////////////
    // stmk_stmt_expr_result
    ////////////////////////////////////////////////////////////////////////////

    _PARSERS[a_statement_kind_tag.stmk_stmt_expr_result.swigValue()] = new AbstractStatementParser() {
      @Override
      protected void insertVariableDeclarations(
        ICfgBuildingContext ctx,
        IEdgStatement statement,
        IRWCfg subCfg,
        IEdgIlEntityListEntry[] unprocessedDeclarations )
      {
        // This override replaces the default declaration handling, so pending declarations are not
        // consumed by this statement. Only its dynamic initializer, if any, is parsed into the
        // result variable.
        IEdgDynamicInit dynamicInit = statement.getDynamic_init();
        if( dynamicInit == null ) {
          return;
        }
        LValue variableForResult = ctx.getVariableForResult();
        SourceLocation sourceLocation = ctx.getRangeFactory().getSourceLocation( statement );
        try {
          // Failures in the initializer become an unprocessed-code element here instead of
          // reaching the per-statement catch, so the expression part below is still parsed.
          DynamicInitParser.parse( ctx, variableForResult, null, dynamicInit, subCfg, sourceLocation );
        }
        catch( Throwable e ) {
          GraphProducer.createUnprocessedCodeElement( ctx, sourceLocation, e, subCfg );
        }
      }

      @Override
      protected void parseStatement(
        ICfgBuildingContext ctx,
        IEdgStatement statement,
        IRWCfg subCfg )
        throws GraphCreationException, LanguageModelException
      {
        LValue variableForResult = ctx.getVariableForResult();
        IEdgExprNode expr = statement.getExpr();
        // A missing expression adds nothing; the dynamic initializer handled above may already
        // have defined the result.
        if( expr == null ) {
          return;
        }
        // Same rule as stmk_expr: only the last statement of the list defines the result variable.
        if( variableForResult != null && statement.getNext() == null ) {
          // The result of expression to be returned
          ITyped result = ExpressionParser.parse( ctx, expr, subCfg );
          if( result == null ) {
            return;
          }
          // Add explicit definition for final result variable
          subCfg.append( ctx.getBuilder().createDefinition( variableForResult,
                                                            result,
                                                            true,
                                                            false,
                                                            ctx.getRangeFactory().getSourceLocation( statement ) ) );
        }
        else {
          //Use expression value if any
          ExpressionParser.parseAndUse( ctx,
                                        subCfg,
                                        expr,
                                        ctx.getRangeFactory().getSourceLocation( statement ) );
        }
      }
    };

    ////////////////////////////////////////////////////////////////////////////
    // stmk_switch
    ////////////////////////////////////////////////////////////////////////////

    _PARSERS[a_statement_kind_tag.stmk_switch.swigValue()] = new AbstractStatementParser() {
      @Override
      protected void parseStatement(
        final ICfgBuildingContext ctx,
        final IEdgStatement statement,
        IRWCfg subCfg )
        throws GraphCreationException, LanguageModelException
      {
        // The switch is built in a graph of its own and appended to subCfg only after the body is
        // complete and the breaks are applied.
        final RWCfg switchCfg = new RWCfg( ctx.getBuilder() );
        IEdgStatementVariantSwitchStmt switchStatement = statement.getSwitch_stmt();
        if( switchStatement == null ) {
          throw new LanguageModelException( "Switch statemenet is null" );
        }
        // The switch stack from the parse context is shared with the stmk_switch_case handler. Its
        // top is always the innermost switch being built, so case labels in nested switches
        // register with the right one.
        final Stack<SwitchStatement> switchesStack =
          ( Stack<SwitchStatement> ) ctx.getParseContext().getProperty( _SWITCHES_STACK );
        // Placeholder, replaced with the switch element in beginSwitch
        switchesStack.push( null );
        // Add descriptor for BREAK to be parsed at this level
        ctx.getBuilder().getBreakPointDescriptorStack().push( new FlowBreakPointDescriptor( null/*no owner*/) );
        try {
          parseBlockStatement( ctx, switchStatement.getBody_statement(), switchCfg, new SwitchGraphAppender() {
            public void beginSwitch() throws LanguageModelException, GraphCreationException {
              // The control expression is parsed inside the body's scope, after the body's
              // variable declarations were inserted into switchCfg, and its elements come before
              // the switch element.
              final ITyped controlValue = ExpressionParser.parse( ctx, statement.getExpr(), switchCfg );
              final SwitchStatement switchCfe =
                ctx.getBuilder()
                   .createSwitchStatement( ctx.getRangeFactory().getSourceLocation( statement ), controlValue );
              // Replace 'null' with a new SwitchStatement because it is the current case element 
              switchesStack.set( switchesStack.size() - 1, switchCfe );
              switchCfg.append( switchCfe );
            }

            public void endSwitch() throws LanguageModelException, GraphCreationException {
              // This is the same element that beginSwitch placed on top of the stack.
              final SwitchStatement switchCfe = switchesStack.peek();
              // A switch without a default label gets a NoOp default appended after the last body
              // statement, so values that match no case continue after the body.
              if( switchCfe.getDefaultFlowElement() == null ) {
                final NoOp defaultCfe = ctx.getBuilder().createNoOp( null/*no owner*/);
                switchCfe.setDefaultFlowElement( defaultCfe, false );
                switchCfg.append( defaultCfe );
              }
              // Apply BREAKs at this level
              FlowBreakPointDescriptorStack.applyBreak( switchCfg,
                                                        ctx.getBuilder().getBreakPointDescriptorStack().peek() );
              // Set SWITCH_BODY flag to UCfe-objects
              for( IControlFlowElement element : switchCfg ) {
                UCfeFlags.setFlag( ( ControlFlowElement ) element, UCfeFlags.INSIDE_SWITCH_FLAGS, true );
              }
            }
          } );
        }
        finally {
          // Remove this switch from stack
          switchesStack.pop();
          // Both stacks are popped in the finally block so that a failure inside the body does not
          // leave this switch on top for later statements.
          ctx.getBuilder().getBreakPointDescriptorStack().pop();
        }
        subCfg.append( switchCfg );
      }
    };

    ////////////////////////////////////////////////////////////////////////////
    // stmk_switch_case
    ////////////////////////////////////////////////////////////////////////////

    _PARSERS[a_statement_kind_tag.stmk_switch_case.swigValue()] = new AbstractStatementParser() {
      @Override
      protected void parseStatement(
        ICfgBuildingContext ctx,
        IEdgStatement statement,
        IRWCfg subCfg )
        throws GraphCreationException, LanguageModelException
      {
        final Stack<SwitchStatement> switchesStack =
          ( Stack<SwitchStatement> ) ctx.getParseContext().getProperty( _SWITCHES_STACK );
        // The innermost switch is the one this case belongs to; the switch handler has already
        // replaced its placeholder with the real element.
        final SwitchStatement switchStatement = switchesStack.peek();
        IEdgStatementVariantSwitchCase switchCase = statement.getSwitch_case();
        if( switchCase == null ) {
          throw new LanguageModelException( "switch case is null" );
        }
        IEdgSwitchCaseEntry switchCaseExtraInfo = switchCase.getExtra_info();
        if( switchCaseExtraInfo == null ) {
          throw new LanguageModelException( "switch case extra info is null" );
        }
        final SourceLocation caseLocation = ctx.getRangeFactory().getSourceLocation( statement );
        // Each label becomes a NoOp appended at its place in the body, which serves as the jump
        // target the switch element selects.
        final NoOp caseNoOp = ctx.getBuilder().createNoOp( null/*no owner*/);
        subCfg.append( caseNoOp );
        IEdgConstant caseValue = switchCaseExtraInfo.getCase_value();
        // A case entry without a value is the default label.
        if( caseValue == null ) {
          switchStatement.setDefaultFlowElement( caseNoOp, true );
        }
        else {
          // The parsed case constant is cast to IntegerConstant, so case values must parse to
          // integer constants.
          switchStatement.addCaseFlowElement( ( IntegerConstant ) ConstantParser.parse( ctx, caseValue, subCfg ),
                                              caseNoOp,
                                              caseLocation );
        }
      }
    };

    ////////////////////////////////////////////////////////////////////////////
    // stmk_goto
    ////////////////////////////////////////////////////////////////////////////

    _PARSERS[a_statement_kind_tag.stmk_goto.swigValue()] = new AbstractStatementParser() {
      @Override
      protected void parseStatement(
        ICfgBuildingContext ctx,
        IEdgStatement statement,
        IRWCfg subCfg )
        throws GraphCreationException, LanguageModelException
      {

        final CfgBuilder builder = ctx.getBuilder();
        IEdgStatementVariantLabel label = statement.getLabel();
        if( label == null ) {
          throw new LanguageModelException( "Null label" );
        }        
        IEdgLabel labelPtr = label.getPtr();
        // A goto with no label pointer, or with a label marked as a switch break label, is treated
        // as a break. Its jump is registered with the innermost break descriptor, whose owner
        // later connects it with applyBreak.
        if( labelPtr == null || labelPtr.getSwitch_break_label() ) { // is BREAK
          final JumpInFlow jumpInFlow =
            builder.createJumpInFlow( ctx.getRangeFactory().getSourceLocation( statement ) );
          subCfg.append( jumpInFlow );
          // Add it to list of BREAKs in order to append outgoing connection later
          ctx.getBuilder().getBreakPointDescriptorStack().peek().addBreakElement( jumpInFlow );
        }
        else { // is GOTO

          // A real goto gets its jump target at once, even when the label comes later in the
          // method. The stmk_label handler places the element that getLabelCfe returns for this
          // label into the graph.
          final JumpInFlow jumpInFlow =
            builder.createJumpInFlow( ctx.getRangeFactory().getSourceLocation( statement ) );
          subCfg.append( jumpInFlow );

          // Mark the target CFE
          NoOp noOp  = ((MethodCfgBuildingContext) ctx).getLabelCfe( labelPtr );
          jumpInFlow.setJumpElement( noOp );
        }
      }
    };

    ////////////////////////////////////////////////////////////////////////////
    // stmk_label
    ////////////////////////////////////////////////////////////////////////////

    _PARSERS[a_statement_kind_tag.stmk_label.swigValue()] = new AbstractStatementParser() {
      @Override
      protected void parseStatement(
        ICfgBuildingContext ctx,
        IEdgStatement statement,
        IRWCfg subCfg )
        throws GraphCreationException, LanguageModelException
      {

        IEdgStatementVariantLabel stmtLabel = statement.getLabel();
        if( stmtLabel == null ) {
          return;
        }
        IEdgLabel ptr = stmtLabel.getPtr();
        // Break labels produce no element, matching the goto handler, which connects breaks
        // through the descriptor stack.
        if( ptr == null || ptr.getSwitch_break_label() ) { // is BREAK
          return;
        }        

        NoOp noOp = ((MethodCfgBuildingContext) ctx).getLabelCfe( ptr );
        // The label element is tied to the builder's current changeable block before being
        // appended at the label's place.
        noOp.setChangeableBlock(ctx.getBuilder().getChangeableBlock());
        subCfg.append( noOp );
      }
    };

    ////////////////////////////////////////////////////////////////////////////
    // stmk_empty
    ////////////////////////////////////////////////////////////////////////////

    _PARSERS[a_statement_kind_tag.stmk_empty.swigValue()] = new AbstractStatementParser() {
      @Override
      protected void parseStatement(
        ICfgBuildingContext ctx,
        IEdgStatement statement,
        IRWCfg subCfg )
        throws GraphCreationException, LanguageModelException
      {
        // An empty statement still gets a NoOp sub-graph carrying its source location.
        subCfg.append( ctx.getBuilder().createNoOpCfg( ctx.getRangeFactory().getSourceLocation( statement ) ) );
      }
    };

    ////////////////////////////////////////////////////////////////////////////
    // stmk_for
    ////////////////////////////////////////////////////////////////////////////

    _PARSERS[a_statement_kind_tag.stmk_for.swigValue()] = new AbstractStatementParser() {
      @Override
      protected void parseStatement(
        ICfgBuildingContext ctx,
        IEdgStatement statement,
        IRWCfg subCfg )
        throws GraphCreationException, LanguageModelException
      {
        final CfgBuilder builder = ctx.getBuilder();
        IRWCfg forCfg = null;

        IEdgStatementVariantForLoop forLoop = statement.getFor_loop();
        // When the front end gives no for-loop data, nothing is appended for the statement.
        if( forLoop == null ) {
          return;
        }
        IEdgForLoop extraInfo = forLoop.getExtra_info();
        if( extraInfo == null ) {
          return;
        }
        IEdgScope initScope = extraInfo.getFor_init_scope();
        IEdgStatement initialization = extraInfo.getInitialization();
        // An empty initialization statement is treated the same as having none.
        if( initialization != null && initialization.getKind() == a_statement_kind_tag.stmk_empty.swigValue() ) {
          initialization = null;
        }
        // Only an init scope that declares non-static variables gets its own wrapper graph, scope
        // block and context scope. The variables are registered with the context here, and the
        // initializer statement that defines them is parsed inside parseLoopStatement.
        if( initScope != null && initScope.getNonstatic_variables() != null ) {
          forCfg = new RWCfg( builder );
          forCfg.enterScopeBlock( GraphProducer.createBlockRangeProvider( ctx, statement ) );
          // Enter new scope
          ctx.enterScope( initScope );
          try {
            try {
              final IModelElement scopeElement = builder.getMethod();
              ctx.parseVariableDeclarations( initScope, null, scopeElement );
              forCfg.append( parseLoopStatement( ctx,
                                                 statement,
                                                 forLoop.getStatement(),
                                                 initialization,
                                                 extraInfo.getIncrement(),
                                                 statement.getExpr(),
                                                 true,
                                                 null ) );

              //Destructors
              UDestructor.parseLifetimeObjectsDestructionsIfNeeded( ctx, forCfg, initScope.getLifetime() );
            }
            finally {
              // Scope and scope block are left in reverse order in finally blocks, as in
              // parseBlockStatement.
              ctx.leaveScope();
            }
          }
          finally {
            forCfg.leaveScopeBlock();
          }
        }
        else {
          // Without init-scope variables the loop graph is appended directly, with no wrapper or
          // destructor handling.
          forCfg = parseLoopStatement( ctx,
                                       statement,
                                       forLoop.getStatement(),
                                       initialization,
                                       extraInfo.getIncrement(),
                                       statement.getExpr(),
                                       true,
                                       null );
        }
        subCfg.append( forCfg );
      }
    };

    ////////////////////////////////////////////////////////////////////////////
    // stmk_range_based_for
    ////////////////////////////////////////////////////////////////////////////

    _PARSERS[a_statement_kind_tag.stmk_range_based_for.swigValue()] = new AbstractStatementParser() {
      @Override
      protected void parseStatement(
        ICfgBuildingContext ctx,
        IEdgStatement statement,
        IRWCfg subCfg )
        throws GraphCreationException, LanguageModelException
      {
        final CfgBuilder builder = ctx.getBuilder();
        IRWCfg forCfg = null;

        IEdgStatementVariantRangeBasedForLoop forLoop = statement.getRangeBasedFor_loop();
        // When the front end gives no range-based for data, nothing is appended.
        if( forLoop == null ) {
          return;
        }

        IEdgRangeBasedForLoop extraInfo = forLoop.getExtra_info();
        if( extraInfo == null ) {
          return;
        }

        IEdgScope rangeBasedForScope = extraInfo.getRangeBasedFor_scope();
        
        // A range-based loop always gets its own wrapper graph and scope, which holds the helper
        // variables, the loop and the destructors for the scope.
        forCfg = new RWCfg( builder );
        forCfg.enterScopeBlock( GraphProducer.createBlockRangeProvider( ctx, statement ) );
        // Enter new scope
        ctx.enterScope( rangeBasedForScope );
        try {
          try {
            final IEdgVariable rangeVar = extraInfo.getRange_variable();
            final IEdgVariable beginVar = extraInfo.getBegin_variable();
            final IEdgVariable endVar = extraInfo.getEnd_variable();
            
            // Prepare names for variables other than our explicitly defined ones
            for( IEdgVariable variable = rangeBasedForScope.getNonstatic_variables(); variable != null; variable = variable.getNext() )
            {
              // Variables in the scope other than the three helpers are registered with a null
              // name; the helpers get fixed names below.
              if (!(variable.equals( rangeVar ) || variable.equals( beginVar ) || variable.equals( endVar )))
              {
                ctx.putVariable( variable, ctx.createVariable( variable, null, null ) );
              }

            }
            final IEdgStatement initializer = extraInfo.getInitializer();
            if (initializer != null)
            {
              // The loop's own initializer statement, if present, runs before the helper variables
              // are defined.
              StatementParser.parse( ctx, initializer, forCfg );
            }
            // Prepare range variable (__range)
            ctx.putVariable( rangeVar, ctx.createVariable( rangeVar, null, "__range" ) );
            insertVariableDeclaration( ctx, forCfg, rangeVar );

            ctx.putVariable( beginVar, ctx.createVariable( beginVar, null, "__begin" ) );
            ctx.putVariable( endVar, ctx.createVariable( endVar, null, "__end" ) );
            
            insertVariableDeclaration( ctx, forCfg, beginVar );
            insertVariableDeclaration( ctx, forCfg, endVar );
            
            // The helpers are already defined, so the loop gets no initializer. The increment and
            // not-equal call expressions become the increment and condition, and the extra info
            // makes parseLoopStatement set up the iterator variable in the body.
            forCfg.append( parseLoopStatement( ctx,
                                               statement,
                                               forLoop.getStatement(),
                                               null,
                                               extraInfo.getIncrCall_expr(),
                                               extraInfo.getNeCall_expr(),
                                               true,
                                               extraInfo ) );
            // Destructors
            UDestructor.parseLifetimeObjectsDestructionsIfNeeded( ctx, forCfg, rangeBasedForScope.getLifetime() );
          }
          finally {
            ctx.leaveScope();
          }
        }
        finally {
          forCfg.leaveScopeBlock( );
        }
        subCfg.append( forCfg );
      }
    };

    ////////////////////////////////////////////////////////////////////////////
    // stmk_for_each
    ////////////////////////////////////////////////////////////////////////////

    _PARSERS[a_statement_kind_tag.stmk_for_each.swigValue()] = new AbstractStatementParser() {
      @Override
      protected void parseStatement(
        ICfgBuildingContext ctx,
        IEdgStatement statement,
        IRWCfg subCfg )
        throws GraphCreationException, LanguageModelException
      {
      }
    };

    ////////////////////////////////////////////////////////////////////////////
    // stmk_init
    ////////////////////////////////////////////////////////////////////////////

    _PARSERS[a_statement_kind_tag.stmk_init.swigValue()] = new AbstractStatementParser() {
      @Override
      protected void insertVariableDeclarations(
        ICfgBuildingContext ctx,
        IEdgStatement statement,
        IRWCfg subCfg,
        IEdgIlEntityListEntry[] unprocessedDeclarations )
      {
        IEdgDynamicInit dynamicInit = statement.getDynamic_init();
        // Without a dynamic initializer the method returns before consuming pending declarations,
        // so they stay pending for a later statement.
        if( dynamicInit == null ) {
          return;
        }
        IEdgVariable variable = dynamicInit.getVariable();
        // Variables of variably modified types are left to the stmk_set_vla_size and stmk_vla_decl
        // handlers.
        if( variable == null || variable.getHas_variably_modified_type() ) {
          // Variables of variably modified types are not handled here
          return;
        }
        // Process cached variable declarations if any
        processDeclarations( ctx, subCfg, unprocessedDeclarations, variable );
        //Parse dynamic initializer
        SourceLocation sourceLocation = ctx.getRangeFactory().getSourceLocation( statement );
        try {
          // No target lvalue is given, so the initializer parser works out what it defines from
          // the dynamic initializer itself.
          DynamicInitParser.parse( ctx, null, null, dynamicInit, subCfg, sourceLocation );
        }
        catch( Throwable e ) {
          GraphProducer.createUnprocessedCodeElement( ctx, sourceLocation, e, subCfg );
        }
      }

      @Override
      protected void parseStatement(
        ICfgBuildingContext ctx,
        IEdgStatement statement,
        IRWCfg subCfg )
        throws GraphCreationException, LanguageModelException
      {
        /*
         * Do nothing here
         */
      }
    };

    ////////////////////////////////////////////////////////////////////////////
    // stmk_decl
    ////////////////////////////////////////////////////////////////////////////

    _PARSERS[a_statement_kind_tag.stmk_decl.swigValue()] = new AbstractStatementParser() {
      @Override
      protected void insertVariableDeclarations(
        ICfgBuildingContext ctx,
        IEdgStatement statement,
        IRWCfg subCfg,
        IEdgIlEntityListEntry[] unprocessedDeclarations )
      {
        // Parse cached variable declarations if any
        processDeclarations( ctx, subCfg, unprocessedDeclarations, null );
        // Keep entities of new declarations for processing
        IEdgStatementVariantDecl decl = statement.getDecl();
        if( decl != null ) {
          // The entities of this declaration are kept pending instead of inserted now. A following
          // stmk_init or stmk_vla_decl can then define its own variable itself and have it skipped
          // as the stop point.
          unprocessedDeclarations[0] = decl.getEntities();
        }
      }

      @Override
      protected void parseStatement(
        ICfgBuildingContext ctx,
        IEdgStatement statement,
        IRWCfg subCfg )
        throws GraphCreationException, LanguageModelException
      {
        /*
         * do nothing here
         */
      }
    };

    ////////////////////////////////////////////////////////////////////////////
    // stmk_set_vla_size
    ////////////////////////////////////////////////////////////////////////////

    _PARSERS[a_statement_kind_tag.stmk_set_vla_size.swigValue()] = new AbstractStatementParser() {
      @Override
      protected void insertVariableDeclarations(
        ICfgBuildingContext ctx,
        IEdgStatement statement,
        IRWCfg subCfg,
        IEdgIlEntityListEntry[] unprocessedDeclarations )
      {
        /*
         * do nothing here
         */
      }

      @Override
      protected void parseStatement(
        ICfgBuildingContext ctx,
        IEdgStatement statement,
        IRWCfg subCfg )
        throws GraphCreationException, LanguageModelException
      {
        IEdgVlaDimension vla_dimension = statement.getVla_dimension();
        IEdgExprNode dimensionExpr = vla_dimension == null ? null : vla_dimension.getDimension_expr();
        if( dimensionExpr != null ) {
          // Get dimension value and save it for future use
          ITyped dimension = ExpressionParser.parse( ctx, dimensionExpr, subCfg );
          ( ( Map<IEdgType, ITyped> ) ctx.getParseContext().getProperty( _VLA_DIMENSIONS ) ).put( vla_dimension.getType(),
                                                                                                  dimension );
        }
        else {
          // Throw exception for "not implemented" when we meet a compiler-generated copy (no dimension_expr)
          throw new GraphCreationProblemException( ctx.getBuilder().getMethod(),
                                                   "Compiler-generated copy of a VLA type aren't supported yet." );
        }
      }
    };

    ////////////////////////////////////////////////////////////////////////////
    // stmk_vla_decl
    ////////////////////////////////////////////////////////////////////////////

    _PARSERS[a_statement_kind_tag.stmk_vla_decl.swigValue()] = new AbstractStatementParser() {
      @Override
      protected void insertVariableDeclarations(
        ICfgBuildingContext ctx,
        IEdgStatement statement,
        IRWCfg subCfg,
        IEdgIlEntityListEntry[] unprocessedDeclarations )
        throws GraphCreationException, LanguageModelException
      {
        SourceLocation sourceLocation = ctx.getRangeFactory().getSourceLocation( statement );
        IEdgStatementVariantVla vla = statement.getVla();
        // Typedef declarations of VLA types declare no variable, so nothing is appended.
        if( vla == null || vla.getIs_typedef_decl() ) {
          return;
        }
        IEdgVariable variable = vla.getVariable();
        if( variable == null ) {
          return;
        }
        // Process cached variable declarations if any
        processDeclarations( ctx, subCfg, unprocessedDeclarations, variable );
        // Declare variable with specified dynamic dimensions
        INamedVariable lValue = ctx.getVariable( variable );
        // A VLA whose model type is a pointer or reference, such as a parameter, is declared like
        // any other variable, without dimension handling.
        if( UModelGeneralType.isPointerOrByRef( lValue.getType() ) ) {
          // VLA is converted to pointer (in argument list of function, for example)
          insertVariableDeclaration( ctx, subCfg, variable );
          return;
        }
        IEdgType type = UEdg.unref( variable.getType() );
        // Starts from the lengths given by the model type, one per array level, and overwrites the
        // variable-size levels in the loop below.
        ITyped[] aDimensionLengths = ArrayInitExpression.getDimensionLengths( CppLanguage.INT_TYPE, lValue.getType() );

        ////////////////////////////////////////////////////////////////////////////
        // Get recorded values for VLA dimensions
        ////////////////////////////////////////////////////////////////////////////

        int i = 0;
        int arraySwigValue = a_type_kind_tag.tk_array.swigValue();
        // Walks the EDG array type level by level in step with the index i. Example: for int
        // a[n][4], level 0 is variable-size and takes the value recorded for n, while level 1
        // keeps the model's length 4. A level with no recorded value gets null from the map.
        while( type != null && type.getKind() == arraySwigValue ) {
          IEdgTypeVariantArray array = type.getArray();
          if( array.getIs_variable_size_array() ) {
            // Take the dimension value recorded by stmk_set_vla_size
            aDimensionLengths[i] =
              ( ( Map<IEdgType, ITyped> ) ctx.getParseContext().getProperty( _VLA_DIMENSIONS ) ).get( type );
          }
          type = UEdg.unref( array.getElement_type() );
          i++;
        }

        ////////////////////////////////////////////////////////////////////////////
        // Call default constructor of the elements if it is declared
        ////////////////////////////////////////////////////////////////////////////

        IModelGeneralType exprType = lValue.getType();

        IModelMethod constructor = null;
        IModelGeneralType elemType = exprType.getElementType();
        // A default constructor is looked up only when the element type is simple; otherwise
        // constructor stays null and the array is defined without constructor calls.
        if( elemType != null && elemType.isSimple() ) {
          constructor = UModelType.getDefaultConstructor( elemType.getSimpleType() );
        }
        if( constructor == null ) {
          // Without a constructor, the variable is defined directly as an array of the computed
          // dimensions with unknown element values.
          subCfg.append( ctx.getBuilder()
                            .createDefinition( lValue,
                                               new ArrayInitExpression( exprType,
                                                                        aDimensionLengths,
                                                                        false,
                                                                        UnknownValueProvider.getInstance() ),
                                               true,
                                               false,
                                               sourceLocation ) );
        }
        else {
          // With a constructor, a temporary array of unknown values is defined first. An
          // artificial array-initializer method built from the constructor is then called with the
          // temporary as the first argument, and the declared variable is named in the call
          // bundle.
          TemporaryVariable tmpValue = ctx.getBuilder().createTemporaryVariable( exprType );
          subCfg.append( ctx.getBuilder()
                            .createDefinition( tmpValue,
                                               new ArrayInitExpression( exprType,
                                                                        aDimensionLengths,
                                                                        false,
                                                                        UnknownValueProvider.getInstance() ),
                                               true,
                                               false,
                                               sourceLocation ) );

          // Create the array initializer calling the constructor
          ParseContext parseContext = ctx.getParseContext();

          IModelMethod arrayInitializer = UArtificialMethodsFactory.getArrayInitializer( constructor, parseContext );
          Collection<ISimpleExpression> parameters = new ArrayList<>();
          parameters.add( tmpValue );
          // Get default values for parameters if any
          GraphProducer.addParameters( parameters, constructor, null, ctx, subCfg );

          ComponentsBundle bundle =
            new ComponentsBundle( arrayInitializer, null, USimpleExpression.toArray( parameters ), lValue );
          final MethodCall methodCall =
            ctx.getBuilder().createMethodCall( null, bundle, false );
          subCfg.append( methodCall );
        }
      }

      @Override
      protected void parseStatement(
        ICfgBuildingContext ctx,
        IEdgStatement statement,
        IRWCfg subCfg )
        throws GraphCreationException, LanguageModelException
      {
        /*
         * do nothing here
         */
      }
    };

    ////////////////////////////////////////////////////////////////////////////
    // stmk_try_block
    ////////////////////////////////////////////////////////////////////////////

    _PARSERS[a_statement_kind_tag.stmk_try_block.swigValue()] = new AbstractStatementParser() {
      @Override
      protected void parseStatement(
        ICfgBuildingContext ctx,
        IEdgStatement statement,
        IRWCfg subCfg )
        throws GraphCreationException, LanguageModelException
      {
        IEdgTrySupplement trySupplement = statement.getTry_block();
        // A try statement without supplement data only logs a warning and adds nothing.
        if( trySupplement == null ) {
          Logger.INSTANCE.warnTrace( "TrySupplement is null" );
          return;
        }
        IEdgStatement tryStatement = trySupplement.getStatement();
        IExceptionBlockSourceRangeProvider sourceRangeProvider =
          GraphProducer.createBlockRangeProvider( ctx, tryStatement );
        // The try block is entered before its statement is parsed and left only after all
        // handlers, so the handlers' catch blocks are opened while the try block is still open.
        subCfg.enterTryBlock( sourceRangeProvider );
        StatementParser.parse( ctx, tryStatement, subCfg );
        // Objects whose lifetime ends with the try block are destroyed at its end, before any
        // handler graph.
        UDestructor.parseLifetimeObjectsDestructionsIfNeeded( ctx, subCfg, trySupplement.getLifetime() ); 
        IEdgHandler handler = trySupplement.getHandlers();
        // The do-while calls parseCatchHandler before any null check, so the supplement must have
        // at least one handler.
        do {
          parseCatchHandler( ctx, subCfg, handler );
          handler = handler.getNext();
        }
        while( handler != null );
        subCfg.leaveTryBlock();
      }

      private void parseCatchHandler(
        ICfgBuildingContext ctx,
        IRWCfg subCfg,
        IEdgHandler handler )
        throws LanguageModelException, InternalGraphCreationException
      {
        IEdgStatement catchStatement = handler.getStatement();
        IEdgVariable parameter = handler.getParameter();
        IModelGeneralType type = null;
        String sName = null;
        boolean bCatchesAll = false;
        // A handler with a parameter catches that parameter's type. A handler without one, catch
        // (...), gets the void type and the catch-all flag.
        if( parameter != null ) {
          type = CppGeneralTypeFactory.getType( parameter.getType(), ctx.getParseContext() );
          sName = parameter.getName();
        }
        else {
          type = CppLanguage.VOID_TYPE;
          bCatchesAll = true; // catches all
        }
        if( sName == null ) {
          // Handlers without a parameter name, and catch-all handlers, get the name "exception".
          sName = "exception";
        }
        ( ( Map<IEdgVariable, IEdgHandler> ) ctx.getParseContext().getProperty( "CATCH_HANDLERS" ) ).put( parameter,
                                                                                                           handler );
        IExceptionBlockSourceRangeProvider sourceRangeProvider =
          GraphProducer.createBlockRangeProvider( ctx, catchStatement );
        subCfg.enterCatchBlock( new IModelGeneralType[] {type},
                                type,
                                sourceRangeProvider,
                                sName,
                                bCatchesAll );
        // The handler body is parsed into the same sub-graph right after its catch block is
        // opened.
        StatementParser.parse( ctx, catchStatement, subCfg );
      }
    };

    ////////////////////////////////////////////////////////////////////////////
    // stmk_asm
    // stmk_asm_func_body
    ////////////////////////////////////////////////////////////////////////////

    AbstractStatementParser asmStatementParser = new AbstractStatementParser() {
      @Override
      protected void parseStatement(
        ICfgBuildingContext ctx,
        IEdgStatement statement,
        IRWCfg subCfg )
        throws GraphCreationException, LanguageModelException
      {
        // Assembly is marked as unprocessed code without logging, and every assembly statement
        // raises the counter stored under ASM_STMT_COUNT, which must hold a MutableInteger.
        GraphProducer.createUnprocessedCodeElementWithoutLog( ctx,
                                                              2,
                                                              ctx.getRangeFactory().getSourceLocation( statement ),
                                                              "Statement kind '"
                                                                + a_statement_kind_tag.swigToEnum( statement.getKind() )
                                                                + "' is not supported yet.",
                                                              subCfg );
        ( ( MutableInteger ) ctx.getParseContext().getProperty( "ASM_STMT_COUNT" ) ).increment();
      }
    };
    _PARSERS[a_statement_kind_tag.stmk_asm.swigValue()] = asmStatementParser;
    _PARSERS[a_statement_kind_tag.stmk_asm_func_body.swigValue()] = asmStatementParser;
  }

  /**
   * Common base for all kind handlers. Declaration handling always runs before the statement
   * itself; subclasses override the hook to decide how pending declarations are consumed.
   */
  private abstract static class AbstractStatementParser {

    protected abstract void parseStatement(
      ICfgBuildingContext ctx,
      IEdgStatement statement,
      IRWCfg subCfg )
      throws GraphCreationException, LanguageModelException;

    /**
     * Default behaviour: all declarations still pending are inserted before the statement's own
     * elements.
     */
    protected void insertVariableDeclarations(
      ICfgBuildingContext ctx,
      IEdgStatement statement,
      IRWCfg subCfg,
      IEdgIlEntityListEntry[] unprocessedDeclarations )
      throws LanguageModelException, GraphCreationException
    {
      processDeclarations( ctx, subCfg, unprocessedDeclarations, null );
    }

    /**
     * Final so the declarations-then-statement order cannot be changed by a subclass.
     */
    public final void parse(
      ICfgBuildingContext ctx,
      IEdgStatement statement,
      IRWCfg subCfg,
      IEdgIlEntityListEntry[] unprocessedDeclarations )
      throws LanguageModelException, GraphCreationException
    {
      insertVariableDeclarations( ctx, statement, subCfg, unprocessedDeclarations );
      parseStatement( ctx, statement, subCfg );
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  // Classes
  ////////////////////////////////////////////////////////////////////////////

  private interface SwitchGraphAppender {

    void beginSwitch() throws LanguageModelException, GraphCreationException;

    void endSwitch() throws LanguageModelException, GraphCreationException;
  }

  private static final SwitchGraphAppender _NO_SWITCH_APPENDER = new SwitchGraphAppender() {
    public void beginSwitch() {}

    public void endSwitch() {}
  };

  public static class ParserListener extends AbstractParserListener {

    @Override
    public void parseModelUnitStarted(
      ParseContext context,
      IEdgIlHeader ilHeader )
    {
      // Each model unit gets a fresh VLA dimension map, switch stack and catch handler map. The
      // handlers that read these properties work only between this call and
      // parseModelUnitFinished.
      context.setProperty( _VLA_DIMENSIONS, new HashMap<IEdgType, ITyped>() );
      context.setProperty( _SWITCHES_STACK, new Stack<SwitchStatement>() );
      context.setProperty( "CATCH_HANDLERS", new HashMap<IEdgVariable, IEdgHandler>() );
    }

    @Override
    public void parseModelUnitFinished(
      ParseContext context,
      IEdgIlHeader ilHeader )
    {
      // Removing the properties at the end of the unit keeps state such as recorded VLA dimensions
      // from leaking into the next unit.
      context.removeProperty( _VLA_DIMENSIONS );
      context.removeProperty( _SWITCHES_STACK );
      context.removeProperty( "CATCH_HANDLERS" );
    }

  }

  ////////////////////////////////////////////////////////////////////////////
  // Constants
  ////////////////////////////////////////////////////////////////////////////

  private static final String _VLA_DIMENSIONS = "VLA_DIMENSIONS";
  /**
   * Property keys in the parse context; the catch handler and assembly counter keys are written as
   * string literals at their uses.
   */
  private static final String _SWITCHES_STACK = "SWITCHES_STACK";
}
