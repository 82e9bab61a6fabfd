package com.ellelia.xtest.cpp.flowanalyzer.analysis;

import com.ellelia.xtest.cpp.flowanalyzer.cfg.CodeModelCfgBuilderManager;
import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppModelFileFactory;
import com.ellelia.xtest.cpp.flowanalyzer.parser.AbstractParserListener;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgConstructorInit;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgExprNode;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgIlHeader;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgRoutine;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgScope;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgScopeVariantRoutine;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgSourceSequenceEntry;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgStatement;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgTaggedPointer;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgVariable;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.a_statement_kind_tag;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.an_il_entry_kind;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.an_initializer_kind_tag;
import com.ellelia.xtest.cpp.flowanalyzer.parser.FileEdgWrappers;
import com.ellelia.xtest.cpp.flowanalyzer.parser.ILDataReader;
import com.ellelia.xtest.cpp.flowanalyzer.parser.ParseContext;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.IRWCfg;
import com.ellelia.xtest.flowanalysis.cfg.RWCfg;
import com.ellelia.xtest.flowanalysis.cfg.building.CfgBuilder;
import com.ellelia.xtest.flowanalysis.cfg.building.ExceptionBlockSourceRangeProvider;
import com.ellelia.xtest.flowanalysis.cfg.building.IExceptionBlockSourceRangeProvider;
import com.ellelia.xtest.flowanalysis.cfg.building.factory.CfgBuilderFactory;
import com.ellelia.xtest.flowanalysis.cfg.exceptions.FatalGraphCreationException;
import com.ellelia.xtest.flowanalysis.cfg.exceptions.GraphCreationException;
import com.ellelia.xtest.flowanalysis.cfg.exceptions.GraphCreationProblemException;
import com.ellelia.xtest.flowanalysis.cfg.exceptions.LocalGraphCreationException;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.INamedVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.IParameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.MethodParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownTypedValue;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.result.ExceptionGraphCreationResult;
import com.ellelia.xtest.flowanalysis.cfg.result.IGraphCreationResult;
import com.ellelia.xtest.flowanalysis.cfg.result.SuccessGraphCreationResult;
import com.ellelia.xtest.flowanalysis.common.MutableInteger;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.LanguageModelException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds the control flow graphs of the functions defined in one IL dump (the il.data file the
 * C/C++ parser writes for a source file): one graph per function with a body, one for the dynamic
 * initialization of the variables of the file, and the graphs the code model builders make for
 * the library functions called.
 */
public class GraphProducer {

  /**
   * Listeners told when the parsing of this dump starts and finishes; each one sees both calls for
   * every dump.
   */
  private final File _ilDataFile;
  private final File _sourceFile;
  private final List<AbstractParserListener> _listeners = new ArrayList<AbstractParserListener>();

  /**
   * @param ilDataFile the dump
   * @param sourceFile the source file the dump was written for
   */
  public GraphProducer( File ilDataFile, File sourceFile ) {
    _ilDataFile = ilDataFile;
    _sourceFile = sourceFile;
    // Every producer parses statements with this listener, so it is registered before any other
    // can be added.
    _listeners.add( new StatementParser.ParserListener() );
  }

  /**
   * Reads the dump and builds the graphs; a graph that cannot be built gives a failed result.
   *
   * @throws FatalGraphCreationException when the dump cannot be read
   */
  public IGraphCreationResult[] produce() throws FatalGraphCreationException {
    ILDataReader reader;
    try {
      reader = new ILDataReader( _ilDataFile );
      reader.initialize();
    } catch( IOException e ) {
      throw new FatalGraphCreationException( "Cannot read IL data: " + _ilDataFile, e ); //$NON-NLS-1$
    }
    List<IGraphCreationResult> results = new ArrayList<IGraphCreationResult>();
    ParseContext context = new ParseContext( reader );
    try {
      // The current file must be set on the context before the listeners and the graph building
      // use it.
      CppModelFileFactory.setCurrentFile( context, _sourceFile );
      // The count of assembler statements starts at zero for each dump. It is mutable so the
      // parsers can raise it in place without replacing the property.
      context.setProperty( "ASM_STMT_COUNT", new MutableInteger( 0 ) ); //$NON-NLS-1$
      IEdgIlHeader header = new FileEdgWrappers.FileEdgIlHeader( reader, reader.getILHeaderOffset() );
      for( AbstractParserListener listener : _listeners ) {
        listener.parseModelUnitStarted( context, header );
      }
      try {
        CodeModelCfgBuilderManager codeModels = new CodeModelCfgBuilderManager();
        CppSourceRangeFactory rangeFactory = new CppSourceRangeFactory();
        Set<IModelMethod> built = new HashSet<IModelMethod>();
        // Functions are built in the order of the dump. A null entry is skipped and is not counted
        // as built.
        int count = header.getNumberOfMethods();
        for( int i = 0; i < count; i++ ) {
          IEdgRoutine routine = header.getMethodNumber( i );
          if( routine == null ) {
            continue;
          }
          IGraphCreationResult result = buildMethodGraph( routine, context, rangeFactory, codeModels );
          // The first result for a method wins, even a failed one, and later results for the same
          // method are dropped. A result without a method is always kept.
          if( result != null && ( result.getMethod() == null || built.add( result.getMethod() ) ) ) {
            results.add( result );
          }
        }
        // The file initializer is built after the functions. Its method is not put into the built
        // set.
        IGraphCreationResult initializer = buildFileScopeInitializerGraph( header, context, rangeFactory, codeModels );
        if( initializer != null ) {
          results.add( initializer );
        }
        // This runs only after every function and the file initializer are parsed, because the
        // parsers report the called library functions to codeModels. A library graph is dropped
        // when the dump already gave the method a result.
        for( IMethodCfg cfg : codeModels.buildCfgs() ) {
          if( built.add( cfg.getMethod() ) ) {
            results.add( new SuccessGraphCreationResult( cfg ) );
          }
        }
      } finally {
        for( AbstractParserListener listener : _listeners ) {
          listener.parseModelUnitFinished( context, header );
        }
      }
    } catch( RuntimeException e ) {
      throw new FatalGraphCreationException( "Cannot read IL data: " + _ilDataFile, e ); //$NON-NLS-1$
    } finally {
      // The reader is closed on every path once initialize has succeeded.
      reader.close();
    }
    return results.toArray( new IGraphCreationResult[results.size()] );
  }

  /**
   * Builds the graph of a function with a body; null for a function without one.
   */
  private IGraphCreationResult buildMethodGraph( IEdgRoutine routine, ParseContext context, CppSourceRangeFactory rangeFactory,
                                                 CodeModelCfgBuilderManager codeModels ) {
    // A function without a scope or without a block is only declared, and it gives no result.
    IEdgScope scope = routine.getAssoc_scope();
    IEdgStatement body = scope == null ? null : scope.getAssoc_block();
    if( body == null ) {
      return null;
    }
    // The method is fetched outside the try, so the failure results can name it.
    IModelMethod method = CppModelFileFactory.getMethod( routine, context );
    try {
      IExceptionBlockSourceRangeProvider range = new ExceptionBlockSourceRangeProvider( rangeFactory.getSourceLocation( body ) );
      MethodParameterScope parameterScope =
        new MethodParameterScope( method, new MethodParameterScope.MethodParametersFactory( method ) );
      CfgBuilder builder = CfgBuilderFactory.INSTANCE.create( method, null, range, parameterScope );
      MethodCfgBuildingContext ctx = new MethodCfgBuildingContext( builder, context, rangeFactory, codeModels );
      // The function scope becomes current before the parameters are mapped and the body is
      // parsed.
      ctx.enterScope( scope );
      IEdgScopeVariantRoutine routineScope = scope.getRoutine();
      IParameter[] aParameters = builder.getParameters();
      int i = 0;
      // Dump parameters and builder parameters are paired by position, stopping at the shorter
      // list. With 3 dump parameters and 2 builder parameters, the third stays unmapped. A builder
      // parameter that is not a named variable is skipped, but it still uses up its position.
      for( IEdgVariable parameter = routineScope == null ? null : routineScope.getParameters();
           parameter != null && i < aParameters.length; parameter = parameter.getNext(), i++ ) {
        if( aParameters[i] instanceof INamedVariable ) {
          ctx.putVariable( parameter, (INamedVariable)aParameters[i] );
        }
      }
      // This is paired with leaveScopeBlock when the result is taken.
      builder.enterScopeBlock( range );
      IRWCfg graph = new RWCfg( builder );
      if( routineScope != null ) {
        // Constructor initializers are appended before the body, so in the graph they run first.
        parseConstructorInitializers( ctx, routineScope.getConstructor_inits(), graph );
      }
      if( body.getKind() == a_statement_kind_tag.stmk_block.swigValue() ) {
        StatementParser.parseBlockStatement( ctx, body, graph );
      } else {
        StatementParser.parse( ctx, body, graph );
      }
      // An empty body leaves the graph without a leader. The no-op gives it one element.
      if( graph.getLeader() == null ) {
        graph.append( builder.createNoOp( null ) );
      }
      IMethodCfg cfg = builder.getResult( builder.leaveScopeBlock( graph, null ) );
      return new SuccessGraphCreationResult( cfg );
    } catch( LocalGraphCreationException e ) {
      return new ExceptionGraphCreationResult( e );
    } catch( Exception e ) {
      return new ExceptionGraphCreationResult( new GraphCreationProblemException( method, e ) );
    }
  }

  /**
   * The member initializers of a constructor initialize the fields of the object, or call the
   * constructor of a base class on it, before the body runs.
   */
  private static void parseConstructorInitializers( MethodCfgBuildingContext ctx, IEdgConstructorInit first, IRWCfg graph ) {
    CfgBuilder builder = ctx.getBuilder();
    // At most 65536 initializers are read, which bounds the walk even if the next chain never
    // ends.
    int guard = 0;
    for( IEdgConstructorInit init = first; init != null && guard++ < 65536; init = init.getNext() ) {
      // The location is taken before the try, so the catch can place the unprocessed element.
      SourceLocation location = ctx.getRangeFactory().getSourceLocation( init.getCtor_init_range() );
      if( init.getInitializer() == null ) {
        continue;
      }
      try {
        // The object is *this.
        ILValue thisObject = PointerDeref.get( builder.getThisReference() );
        ILValue target;
        // A field initializer targets this->field.
        if( init.getKind() == com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.a_constructor_init_kind_tag.cik_field.swigValue() ) {
          target = FieldAccess.getInstanceFieldAccess( CppModelFileFactory.getField( init.getField(), ctx.getParseContext() ),
                                                       thisObject );
        } else if( init.getBase_class() != null ) {
          // the base class part of the object: the object seen through a pointer to the base class
          IModelGeneralType baseType = com.ellelia.xtest.cpp.flowanalyzer.language.CppGeneralTypeFactory
            .getType( init.getBase_class().getType(), ctx.getParseContext() );
          // The base part is reached as *(Base*)this.
          IModelGeneralType basePointerType = com.ellelia.xtest.cpp.flowanalyzer.language.CppGeneralTypeFactory.getPointerType( baseType );
          ITyped basePointer = ExpressionParser.toTyped( ctx, new CastOperatorExpression( builder.getThisReference(), basePointerType ),
                                                         basePointerType, graph, location );
          target = PointerDeref.get( ExpressionParser.toLValue( ctx, basePointer, basePointerType, graph, location ) );
        } else {
          // a delegating constructor initializes the whole object
          target = thisObject;
        }
        DynamicInitParser.parse( ctx, target, null, init.getInitializer(), graph, location );
      } catch( Throwable e ) {
        createUnprocessedCodeElement( ctx, location, e, graph );
      }
    }
  }

  /**
   * The variables of the file initialized dynamically are initialized by an artificial function of
   * the file, in the order of their definitions.
   */
  private IGraphCreationResult buildFileScopeInitializerGraph( IEdgIlHeader header, ParseContext context,
                                                               CppSourceRangeFactory rangeFactory,
                                                               CodeModelCfgBuilderManager codeModels ) {
    IEdgScope primaryScope = header.getPrimary_scope();
    List<IEdgVariable> variables = new ArrayList<IEdgVariable>();
    int guard = 0;
    // At most one million entries are read, which bounds the walk over the definition chain.
    for( IEdgSourceSequenceEntry entry = primaryScope == null ? null : primaryScope.getFileScopeVariableDefinitions();
         entry != null && guard++ < 1000000; entry = entry.getNext() ) {
      IEdgTaggedPointer entity = entry.getEntity();
      // Entries that are not variables are ignored.
      IEdgVariable variable = entity == null || entity.getKind() != an_il_entry_kind.iek_variable.swigValue() ? null
                                                                                                              : entity.getVariable();
      // Only dynamically initialized variables need code. Others are skipped.
      if( variable != null && variable.getInit_kind() == an_initializer_kind_tag.initk_dynamic.swigValue() ) {
        variables.add( variable );
      }
    }
    // Without such variables no artificial function is created, and the result is null.
    if( variables.isEmpty() ) {
      return null;
    }
    IModelMethod method = UArtificialMethodsFactory.getFileScopeInitializer( _sourceFile, context );
    try {
      // The artificial function has no source range.
      IExceptionBlockSourceRangeProvider range = new ExceptionBlockSourceRangeProvider( null );
      MethodParameterScope parameterScope =
        new MethodParameterScope( method, new MethodParameterScope.MethodParametersFactory( method ) );
      CfgBuilder builder = CfgBuilderFactory.INSTANCE.create( method, null, range, parameterScope );
      MethodCfgBuildingContext ctx = new MethodCfgBuildingContext( builder, context, rangeFactory, codeModels );
      builder.enterScopeBlock( range );
      IRWCfg graph = new RWCfg( builder );
      // Definition order is kept, because later initializers may read earlier variables.
      for( IEdgVariable variable : variables ) {
        StatementParser.insertVariableDeclaration( ctx, graph, variable );
      }
      if( graph.getLeader() == null ) {
        graph.append( builder.createNoOp( null ) );
      }
      return new SuccessGraphCreationResult( builder.getResult( builder.leaveScopeBlock( graph, null ) ) );
    } catch( LocalGraphCreationException e ) {
      return new ExceptionGraphCreationResult( e );
    } catch( Exception e ) {
      return new ExceptionGraphCreationResult( new GraphCreationProblemException( method, e ) );
    }
  }

  // ---------------------------------------------------------------------------------------------
  // helpers of the parsers
  // ---------------------------------------------------------------------------------------------

  /**
   * Appends an element standing for code that could not be parsed; the cause is logged.
   */
  public static void createUnprocessedCodeElement( ICfgBuildingContext ctx, SourceLocation sourceLocation, Throwable cause,
                                                   IRWCfg subCfg ) {
    Logger.INSTANCE.debug( "Unprocessed code at " + sourceLocation, cause ); //$NON-NLS-1$
    // The kind is 0. A cause without a message gives the text "null".
    subCfg.append( ctx.getBuilder().createUnprocessedCodeElement( 0, sourceLocation, String.valueOf( cause.getMessage() ) ) );
  }

  /**
   * Appends an element standing for code of a kind the parser does not handle; it is logged.
   */
  public static void createUnprocessedCodeElement( ICfgBuildingContext ctx, int kind, SourceLocation sourceLocation,
                                                   String sDescription, IRWCfg subCfg ) {
    Logger.INSTANCE.debug( sDescription + " (" + sourceLocation + ')' ); //$NON-NLS-1$
    createUnprocessedCodeElementWithoutLog( ctx, kind, sourceLocation, sDescription, subCfg );
  }

  /**
   * Appends an element standing for code of a kind the parser does not handle (assembler).
   */
  public static void createUnprocessedCodeElementWithoutLog( ICfgBuildingContext ctx, int kind, SourceLocation sourceLocation,
                                                             String sDescription, IRWCfg subCfg ) {
    subCfg.append( ctx.getBuilder().createUnprocessedCodeElement( kind, sourceLocation, sDescription ) );
  }

  /**
   * Returns the source range of a block (try, catch, scope) of a statement.
   */
  public static IExceptionBlockSourceRangeProvider createBlockRangeProvider( ICfgBuildingContext ctx, IEdgStatement statement ) {
    SourceLocation location = ctx.getRangeFactory().getSourceLocation( statement );
    // The statement's location serves as both the start and the end of the block.
    return new ExceptionBlockSourceRangeProvider( location, location );
  }

  /**
   * Adds the values of the arguments of a call to the parameters: an argument of a reference
   * parameter is the address of the object, a parameter without argument (an argument the dump
   * does not give) gets an unknown value.
   */
  public static void addParameters( Collection<ISimpleExpression> parameters, IModelMethod method, IEdgExprNode arguments,
                                    ICfgBuildingContext ctx, IRWCfg subCfg )
    throws GraphCreationException, LanguageModelException
  {
    IModelGeneralType[] aParameterTypes = method.getParameterGeneralTypes();
    int index = 0;
    // Arguments are paired with parameter types by position. The index keeps counting past the
    // last type, so extra arguments are still added.
    for( IEdgExprNode argument = arguments; argument != null; argument = argument.getNext(), index++ ) {
      SourceLocation location = ctx.getRangeFactory().getSourceLocation( argument );
      ITyped value = ExpressionParser.parse( ctx, argument, subCfg );
      // An argument the parser gives no value for gets an unknown value of its own type.
      if( value == null ) {
        value = new UnknownTypedValue( ExpressionParser.getType( ctx, argument ) );
      }
      // Only an argument with a declared type at its position is bound to it. Extra arguments are
      // added as parsed.
      if( index < aParameterTypes.length && aParameterTypes[index] != null ) {
        value = ExpressionParser.bind( ctx, aParameterTypes[index], value, subCfg, location );
      }
      parameters.add( value );
    }
    // Parameters with no argument get unknown values of their types, and null types are skipped.
    // With 3 types and 1 argument, 2 unknown values are appended.
    for( ; index < aParameterTypes.length; index++ ) {
      if( aParameterTypes[index] != null ) {
        parameters.add( new UnknownTypedValue( aParameterTypes[index] ) );
      }
    }
  }
}
