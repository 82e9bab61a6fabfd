/*
 * Holds the state shared while preconditions are built along one path. It keeps constructor-call
 * data keyed by the constructed object, assignments of temporary variables, a stack of
 * this-reference arguments, a trace and a method-exit flag. collectConstructorPresentation must
 * see a method entering before getCtorData can return anything for that entering's target object.
 * Argument creation receives this pack itself, so creators read the same state that is being
 * filled. Both maps are HashMaps, so a later put with an equal key replaces the earlier entry.
 */
package com.ellelia.xtest.flowanalysis.precondition;

import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgumentCreator;
import com.ellelia.xtest.flowanalysis.precondition.json.trace.Trace;
import com.ellelia.xtest.flowanalysis.precondition.provider.ThisReferenceArgumentStack;
import com.ellelia.xtest.flowanalysis.precondition.settings.IPreconditionSettings;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ConditionCreatorDataPack {

  /**
   * Keyed by the constructor's target object; entering a second constructor for the same object
   * overwrites the first record.
   */
  private Map<ITyped, CtorData>   _ctorData;
  private ThisReferenceArgumentStack _thisReferenceArgumentStack;
  private Trace                   _trace;

  private Map<TemporaryVariable, ILValue> _tempVariableAssignment;

  /**
   * False until setIsMethodExitFromEnteredMethod is called, since a boolean field starts as false.
   */
  private boolean                 _isMethodExitFromEnteredMethod;

  private IPreconditionSettings _settings;

  public ConditionCreatorDataPack( IPreconditionSettings settings ) {
    _ctorData = new HashMap<>();
    _tempVariableAssignment = new HashMap<>();
    _thisReferenceArgumentStack = new ThisReferenceArgumentStack();
    _trace = new Trace();
    _settings = settings;
  }

  public boolean isMethodExitFromEnteredMethod() {
    return _isMethodExitFromEnteredMethod;
  }

  public void setIsMethodExitFromEnteredMethod( boolean isMethodExitFromEnteredMethod ) {
    _isMethodExitFromEnteredMethod = isMethodExitFromEnteredMethod;
  }

  /**
   * Returns null when no constructor entering was recorded for this variable.
   */
  public CtorData getCtorData( ITyped variable ) {
    return _ctorData.get( variable );
  }

  public Collection<CtorData> getCtorData() {
    return _ctorData.values();
  }

  /**
   * Records only constructor calls; any other method entering leaves the pack unchanged.
   * Parameters are converted to arguments at once, from the binary descriptor, using the current
   * state of this pack.
   */
  public void collectConstructorPresentation( MethodEntering methodEntering ) {
    IMethodCall methodCall = methodEntering.getMethodCall();
    IMethodCall.Descriptor binDescriptor = methodCall.getBinaryDescriptor();
    IModelMethod targetMethod = binDescriptor.getTargetMethod();
    ITyped targetObject = binDescriptor.getTargetObject();
    if( targetMethod.isConstructor() ) {
      Argument[] params = createParamArguments( binDescriptor );
      CtorData ctorData = new CtorData( methodCall, params );
      _ctorData.put( targetObject, ctorData );
    }
  }

  private Argument[] createParamArguments( IMethodCall.Descriptor binDescriptor ) {
    int paramSize = binDescriptor.getParameters().length;
    if( paramSize == 0 ) {
      // A parameterless constructor shares the Argument.EMPTY constant instead of getting a new
      // array.
      return Argument.EMPTY;
    }
    Argument[] params = new Argument[paramSize];
    for( int i = 0; i < paramSize; i++ ) {
      ISimpleExpression param = binDescriptor.getParameters()[i];
      // The creator's result is stored as it comes, including a null, since no check is made here.
      params[i] = UArgumentCreator.createArgument( param, this, _settings );
    }
    return params;
  }

  public ThisReferenceArgumentStack getThisReferenceArgumentStack() {
    return _thisReferenceArgumentStack;
  }

  public Trace getTrace() {
    return _trace;
  }

  public void putTemporaryVariableAssignement( TemporaryVariable tempVar, ILValue value ) {
    _tempVariableAssignment.put( tempVar, value );
  }

  /**
   * Looks the value up as a key. The result is null unless that value was stored as a temporary
   * variable through putTemporaryVariableAssignement.
   */
  public ILValue findTempVariableAssignToValue( ILValue value ) {
    return _tempVariableAssignment.get( value );
  }

  /**
   * Pairs a constructor call with the arguments built from its parameters.
   */
  public static class CtorData {

    private Argument[] _params;
    private IMethodCall _methodCall;

    public CtorData( IMethodCall methodCall, Argument[] params ) {
      _params = params;
      _methodCall = methodCall;
    }

    public IMethodCall getMethodCall() {
      return _methodCall;
    }

    public Argument[] getParams() {
      return _params;
    }

    /**
     * Writes into the same array that getParams returns, so any caller holding that array sees the
     * change.
     */
    public void setParametr( int index, Argument argument ) {
      _params[index] = argument;
    }

  }

}
