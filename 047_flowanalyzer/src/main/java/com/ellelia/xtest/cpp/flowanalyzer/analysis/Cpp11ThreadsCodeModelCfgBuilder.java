package com.ellelia.xtest.cpp.flowanalyzer.analysis;

import com.ellelia.xtest.cpp.flowanalyzer.cfg.ICodeModelCfgBuilder;
import com.ellelia.xtest.cpp.flowanalyzer.language.CppFunctionGeneralType;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.IRWCfg;
import com.ellelia.xtest.flowanalysis.cfg.RWCfg;
import com.ellelia.xtest.flowanalysis.cfg.building.CfgBuilder;
import com.ellelia.xtest.flowanalysis.cfg.building.ExceptionBlockSourceRangeProvider;
import com.ellelia.xtest.flowanalysis.cfg.building.factory.CfgBuilderFactory;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCall.ComponentsBundle;
import com.ellelia.xtest.flowanalysis.cfg.expression.IParameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.MethodParameterScope;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.UModelGeneralType;

/**
 * Builds the graph of the constructor of std::thread that starts a thread running a callable:
 * the constructor calls the callable (a function through its pointer, or the call operator of a
 * function object) with the other arguments, so that the analysis follows into the code the new
 * thread runs.
 */
public class Cpp11ThreadsCodeModelCfgBuilder implements ICodeModelCfgBuilder {

  /**
   * Besides the plain name, a name with a library's inner namespace such as "std::__1::thread" is
   * accepted (the pattern at the check below).
   */
  private static final String _THREAD_TYPE = "std::thread"; //$NON-NLS-1$
  private static final String _CALL_OPERATOR = "operator()"; //$NON-NLS-1$

  @Override
  public boolean accepts( IModelMethod codeModelMethod ) {
    IModelType declaringType = codeModelMethod.getDeclaringType();
    if( declaringType == null || !UFlags.isConstructor( codeModelMethod.getFlags() ) ) {
      return false;
    }
    String sTypeName = declaringType.getFullyQualifiedName();
    if( sTypeName == null || !( sTypeName.equals( _THREAD_TYPE ) || sTypeName.matches( "std::__\\w+::thread" ) ) ) { //$NON-NLS-1$
      return false;
    }
    IModelGeneralType[] aParameterTypes = codeModelMethod.getParameterGeneralTypes();
    // Only constructors whose first parameter has a call target are taken, so the thread
    // constructor without a callable is left to other builders. buildCfg relies on that first
    // parameter and its target.
    return aParameterTypes.length > 0 && getCallTarget( aParameterTypes[0] ) != null;
  }

  /**
   * Returns the function called through a value of the type: the function type of a function
   * pointer (or reference), or the call operator of a class; null for other types.
   */
  private static Object getCallTarget( IModelGeneralType type ) {
    IModelGeneralType stripped = UModelGeneralType.stripTypedefsVolatileConstAndAtomic( type );
    if( stripped == null ) {
      return null;
    }
    // A pointer or reference to a function gives the function type directly. One more level (a
    // reference to a function pointer) is unwrapped too.
    if( UModelGeneralType.isPointerOrByRef( stripped ) ) {
      IModelGeneralType element = UModelGeneralType.stripTypedefsVolatileConstAndAtomic( stripped.getElementType() );
      if( element instanceof CppFunctionGeneralType ) {
        return element;
      }
      if( element != null && UModelGeneralType.isPointerOrByRef( element ) ) {
        IModelGeneralType function = UModelGeneralType.stripTypedefsVolatileConstAndAtomic( element.getElementType() );
        if( function instanceof CppFunctionGeneralType ) {
          return function;
        }
      }
      // A pointer or reference to a class object falls through so that the class's call operator
      // is searched.
      stripped = element;
    }
    IModelType callable = UModelGeneralType.getSimpleType( stripped );
    if( callable != null ) {
      // The first method named operator() is taken; overloads are not told apart.
      for( IModelMethod method : callable.getMethods() ) {
        if( method != null && _CALL_OPERATOR.equals( method.getName() ) ) {
          return method;
        }
      }
    }
    return null;
  }

  @Override
  public IMethodCfg buildCfg( IModelMethod codeModelMethod ) {
    try {
      ExceptionBlockSourceRangeProvider range = new ExceptionBlockSourceRangeProvider( null );
      MethodParameterScope scope = new MethodParameterScope( codeModelMethod,
                                                             new MethodParameterScope.MethodParametersFactory( codeModelMethod ) );
      CfgBuilder builder = CfgBuilderFactory.INSTANCE.create( codeModelMethod, null, range, scope );
      builder.enterScopeBlock( range );
      IRWCfg graph = new RWCfg( builder );
      IParameter[] aParameters = builder.getParameters();
      Object target = getCallTarget( aParameters[0].getType() );
      // The arguments are the constructor parameters after the callable. With no parameters the
      // size is negative; the exception is caught below and no graph is built.
      ISimpleExpression[] aArguments = new ISimpleExpression[aParameters.length - 1];
      for( int i = 1; i < aParameters.length; i++ ) {
        aArguments[i - 1] = ExpressionParser.dereferenceIfReference( aParameters[i] );
      }
      ITyped callable = ExpressionParser.dereferenceIfReference( aParameters[0] );
      ComponentsBundle bundle;
      if( target instanceof CppFunctionGeneralType ) {
        IModelMethod function = UArtificialMethodsFactory.getIndirectCallMethod( (CppFunctionGeneralType)target, null );
        // The function pointer is read by the call, so it counts as a used value of the call
        // element.
        builder.addAdditionalUsedValueInNextElement( callable );
        bundle = new ComponentsBundle( function, null, fit( aArguments, function ), null );
      } else {
        IModelMethod operator = (IModelMethod)target;
        // A callable passed by reference arrives dereferenced, and its pointer becomes the object
        // of the call. Otherwise the parameter itself is the object.
        ITyped object = callable instanceof PointerDeref ? ((PointerDeref)callable).getPointer() : aParameters[0];
        bundle = new ComponentsBundle( operator, object, fit( aArguments, operator ), null );
      }
      graph.append( builder.createMethodCall( null, bundle, false, true ) );
      return builder.getResult( builder.leaveScopeBlock( graph, null ) );
    } catch( Exception e ) {
      Logger.INSTANCE.debug( e );
      return null;
    }
  }

  /**
   * Passes as many arguments as the called function takes.
   */
  private static ISimpleExpression[] fit( ISimpleExpression[] aArguments, IModelMethod method ) {
    // Extra arguments are dropped unless the function is variadic. For example, 3 arguments to a
    // function of 2 parameters pass the first 2. Fewer arguments than parameters pass unchanged.
    int count = method.getParameterGeneralTypes().length;
    if( count >= aArguments.length || UFlags.isVarargs( method.getFlags() ) ) {
      return aArguments;
    }
    ISimpleExpression[] result = new ISimpleExpression[count];
    System.arraycopy( aArguments, 0, result, 0, count );
    return result;
  }
}
