/*
 * Wraps another method call graph and, while a shared static switch is on, logs each query's
 * argument and result at debug level through the package logger. Every lookup is forwarded to the
 * wrapped graph first, and that graph's answer is returned unchanged, so logging only adds text.
 * The switch is static, so one call to setEnabled turns tracing on or off for every instance at
 * once.
 */
package com.ellelia.xtest.flowanalysis.dev;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.flowanalysis.analyser.IMethodCallGraph;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.CallTarget;
import com.ellelia.xtest.flowanalysis.common.IStringConstants;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.List;

public final class DebugMethodCallGraphDecorator implements IMethodCallGraph {

  public DebugMethodCallGraphDecorator( IMethodCallGraph decorated ) {
    _decorated = decorated;
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.analyser.IMethodCallGraph#getMethodCallsToMethod(com.ellelia.xtest.language.api.IModelMethod)
   */
  @Override
  public List<IMethodCall> getMethodCallsToMethod( IModelMethod method ) {
    // Delegates before checking the flag, so the wrapped graph does the same work whether tracing
    // is on or off.
    List<IMethodCall> result = _decorated.getMethodCallsToMethod( method );

    if( _ENABLED ) {
      Logger.getLogger().debug( "getMethodCallsToMethod called for method " + method + //$NON-NLS-1$
                                IStringConstants.LINE_SEPARATOR + "Result: " + result ); //$NON-NLS-1$
    }

    return result;
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.analyser.IMethodCallGraph#getPossibleCallTargets(com.ellelia.xtest.flowanalysis.api.cfg.IMethodCall)
   */
  @Override
  public IModelMethod[] getPossibleCallTargets( IMethodCall methodCall ) {
    IModelMethod[] result = _decorated.getPossibleCallTargets( methodCall );

    if( _ENABLED ) {
      // The array goes through UArrays.toString rather than string concatenation, which for a Java
      // array would print only its type and hash code.
      Logger.getLogger().debug( "getPossibleCallTargets called for methodCall " + methodCall + //$NON-NLS-1$
                                IStringConstants.LINE_SEPARATOR + "Result: " + UArrays.toString( result ) ); //$NON-NLS-1$
    }

    return result;
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.analyser.IMethodCallGraph#getPossibleCallTargets(com.ellelia.xtest.flowanalysis.api.internal.CallTarget)
   */
  @Override
  public IModelMethod[] getPossibleCallTargets( CallTarget target ) {
    IModelMethod[] result = _decorated.getPossibleCallTargets( target );

    if( _ENABLED ) {
      Logger.getLogger().debug( "getPossibleCallTargets called for methodCallHack " + target + //$NON-NLS-1$
                                IStringConstants.LINE_SEPARATOR + "Result: " + UArrays.toString( result ) ); //$NON-NLS-1$
    }

    return result;
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.analyser.IMethodCallGraph#getMethods()
   */
  @Override
  public List<IModelMethod> getMethods() {
    // Listing all methods is not offered through this wrapper; any caller gets
    // UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  private final IMethodCallGraph _decorated;

  /**
   * Static and public, so it affects every decorator instance, not just one.
   */
  public static void setEnabled( boolean enabled ) {
    _ENABLED = enabled;
  }

  /**
   * Off by default, so the decorator adds no output until it is enabled.
   */
  private static boolean _ENABLED = false;
}
