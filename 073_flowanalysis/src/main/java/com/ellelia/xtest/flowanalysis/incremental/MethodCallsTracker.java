package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.flowanalysis.analyser.IMethodCallGraph;
import com.ellelia.xtest.flowanalysis.cfg.element.CallTarget;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UModelMethod;
import com.ellelia.xtest.repository.impl.ElementSerializer;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Method call graph that records what the analysis asked it: the methods whose possible call
 * targets were looked up (virtual methods) and the methods whose callers were looked up (exited
 * methods). The answers are stored per method, so a later run can tell whether they changed.
 */
final class MethodCallsTracker implements IMethodCallGraph {

  static final String VIRTUAL_METHODS_NAME = "virtualmethods"; //$NON-NLS-1$
  static final String EXITED_METHODS_NAME = "exitedmethods"; //$NON-NLS-1$

  private final IMethodCallGraph _decorated;
  private final Set<IModelMethod> _virtualMethods = new LinkedHashSet<IModelMethod>();
  private final Set<IModelMethod> _exitedMethods = new LinkedHashSet<IModelMethod>();
  private final VirtualMethodsStorage _virtualMethodsStorage;
  private final ExitedMethodsStorage _exitedMethodsStorage;

  MethodCallsTracker( JcsRepositoryFactory repositoryFactory, ElementSerializer serializer,
                      IPersistentLocatorProvider methodLocatorProvider, IMethodCallGraph methodCallGraph )
    throws IOException {
    _decorated = methodCallGraph;
    _virtualMethodsStorage = new VirtualMethodsStorage( repositoryFactory, serializer, methodLocatorProvider );
    ExitedMethodsStorage exitedStorage;
    // If the second storage fails to open, the first is closed so its shared repository is
    // released, and the error is rethrown.
    try {
      exitedStorage = new ExitedMethodsStorage( repositoryFactory, serializer, methodLocatorProvider );
    } catch( IOException e ) {
      _virtualMethodsStorage.close();
      throw e;
    }
    _exitedMethodsStorage = exitedStorage;
  }

  @Override
  public List<IModelMethod> getMethods() {
    return _decorated.getMethods();
  }

  @Override
  public synchronized List<IMethodCall> getMethodCallsToMethod( IModelMethod method ) {
    // Both caller queries record the method as exited.
    _exitedMethods.add( method );
    return _decorated.getMethodCallsToMethod( method );
  }

  @Override
  public synchronized IModelMethod[] getMethodsCallingMethod( IModelMethod method ) {
    _exitedMethods.add( method );
    return _decorated.getMethodsCallingMethod( method );
  }

  @Override
  public synchronized IModelMethod[] getPossibleCallTargets( IMethodCall methodCall ) {
    IModelMethod target = methodCall.getTargetMethod();
    // Calls with no resolved target method are not recorded.
    if( target != null ) {
      _virtualMethods.add( target );
    }
    return _decorated.getPossibleCallTargets( methodCall );
  }

  @Override
  public synchronized IModelMethod[] getPossibleCallTargets( CallTarget callTarget ) {
    if( callTarget.getMethod() != null ) {
      _virtualMethods.add( callTarget.getMethod() );
    }
    return _decorated.getPossibleCallTargets( callTarget );
  }

  /**
   * Stores the current answers for the recorded methods and returns the recorded methods.
   */
  synchronized MethodCallsData getCollectedData() {
    IModelMethod[] virtualMethods = UModelMethod.toArray( _virtualMethods );
    IModelMethod[] exitedMethods = UModelMethod.toArray( _exitedMethods );
    // Storing queries the decorated graph again for each recorded method, so the stored answers
    // are the current ones.
    _virtualMethodsStorage.store( virtualMethods );
    _exitedMethodsStorage.store( exitedMethods );
    return new MethodCallsData( virtualMethods, exitedMethods );
  }

  /**
   * @return <code>true</code> when the answers for any recorded method changed
   */
  boolean shouldRerunAnalysis( MethodCallsData data ) {
    // Without earlier data nothing can be compared, so the analysis reruns.
    if( data == null ) {
      return true;
    }
    // Stored answers are compared with fresh ones from the decorated graph; a change in virtual
    // methods skips the exited check.
    return _virtualMethodsStorage.changed( data.getVirtualMethods() )
           || _exitedMethodsStorage.changed( data.getExitedMethods() );
  }

  synchronized void merge( MethodCallsData data ) {
    if( data == null ) {
      return;
    }
    for( IModelMethod method : data.getVirtualMethods() ) {
      _virtualMethods.add( method );
    }
    for( IModelMethod method : data.getExitedMethods() ) {
      _exitedMethods.add( method );
    }
  }

  synchronized void merge( MethodCallsTracker other ) {
    _virtualMethods.addAll( other._virtualMethods );
    _exitedMethods.addAll( other._exitedMethods );
  }

  synchronized void clear() {
    _virtualMethods.clear();
    _exitedMethods.clear();
  }

  void close() {
    // Records are cleared first, then both storages release their shared repositories.
    clear();
    _virtualMethodsStorage.close();
    _exitedMethodsStorage.close();
  }

  private final class VirtualMethodsStorage extends AbstractMethodPropertiesStorage {
    VirtualMethodsStorage( JcsRepositoryFactory repositoryFactory, ElementSerializer serializer,
                           IPersistentLocatorProvider locatorProvider ) throws IOException {
      super( repositoryFactory, VIRTUAL_METHODS_NAME, serializer, locatorProvider );
    }

    @Override
    protected Object[] getProperties( IModelMethod method ) {
      // Targets are looked up as for a call whose receiver type is the method's declaring type.
      return _decorated.getPossibleCallTargets( new CallTarget( method, method.getDeclaringType() ) );
    }
  }

  private final class ExitedMethodsStorage extends AbstractMethodPropertiesStorage {
    ExitedMethodsStorage( JcsRepositoryFactory repositoryFactory, ElementSerializer serializer,
                          IPersistentLocatorProvider locatorProvider ) throws IOException {
      super( repositoryFactory, EXITED_METHODS_NAME, serializer, locatorProvider );
    }

    @Override
    protected Object[] getProperties( IModelMethod method ) {
      return _decorated.getMethodsCallingMethod( method );
    }
  }
}
