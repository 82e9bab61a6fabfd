/*
 * Wraps another exceptions finder and forwards every query to it, recording which methods, method
 * calls and exception blocks had their thrown types asked for. The records sit in
 * insertion-ordered sets until getCollectedData turns them into ExceptionsFinderData and writes
 * the current thrown types of each element to three per-scope storages. On a later run,
 * shouldRerunAnalysis compares that saved data with the storages to decide whether the cached
 * analysis still holds. clear empties the records between runs, and close also closes the
 * storages.
 */
package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.flowanalysis.analyser.IExceptionsFinder;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UModelMethod;
import com.ellelia.xtest.repository.impl.ElementSerializer;
import com.ellelia.xtest.repository.impl.SerializationException;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps markers for all method calls, method definitions and exception blocks
 * that were accessed during analysis and writes them to persistence storage.
 */
final class ExceptionsFinderTracker implements IExceptionsFinder {

  /**
   * The finder that does the real work; every query ends here, and the storages use it to compute
   * the values they save and compare.
   */
  private final IExceptionsFinder _decorated;
  /**
   * Linked sets drop repeated queries for the same element and keep the order of first use, so
   * each element is stored once.
   */
  private final Set<IModelMethod> _methods = new LinkedHashSet<IModelMethod>();
  private final Set<IMethodCall> _methodCalls = new LinkedHashSet<IMethodCall>();
  private final Set<IExceptionBlock> _exceptionBlocks = new LinkedHashSet<IExceptionBlock>();
  private final ExceptionsForMethodsStorage _methodsStorage;
  private final ExceptionsForMethodCallsStorage _methodCallsStorage;
  private final ExceptionsForBlocksStorage _blocksStorage;
  private final PathElementsSerializer _pathElementsSerializer;

  /**
   * The method-call and block storages find their elements through providers that combine the
   * method locator with the path element serializer. Elements inside a method body need both to be
   * found again later. Any storage constructor may throw IOException, which aborts construction.
   */
  ExceptionsFinderTracker( JcsRepositoryFactory repositoryFactory,
    Integer scopeId,
    IPersistentLocatorProvider methodLocatorProvider,
    ElementSerializer serializer,
    PathElementsSerializer pathElementsSerializer,
    IExceptionsFinder exceptionsFinder ) throws IOException {
    _methodsStorage = new ExceptionsForMethodsStorage( repositoryFactory, scopeId, serializer, methodLocatorProvider );
    _pathElementsSerializer = pathElementsSerializer;
    _methodCallsStorage = new ExceptionsForMethodCallsStorage( repositoryFactory,
                                                               scopeId,
                                                               serializer,
                                                               new MethodCallLocatorProvider(
                                                                 methodLocatorProvider,
                                                                 _pathElementsSerializer ) );
    _blocksStorage = new ExceptionsForBlocksStorage( repositoryFactory,
                                                     scopeId,
                                                     serializer,
                                                     new ExceptionBlockLocatorProvider( methodLocatorProvider,
                                                                                        _pathElementsSerializer ) );
    _decorated = exceptionsFinder;
  }

  /**
   * Not tracked: only the three thrown-type queries below record their argument.
   */
  @Override
  public IControlFlowElement[] getExceptionGenerators( IModelMethod method, IModelGeneralType thrownType ) {
    return _decorated.getExceptionGenerators( method, thrownType );
  }

  @Override
  public IControlFlowElement[] getExceptionGenerators( IExceptionBlock exceptionBlock, IModelGeneralType thrownType ) {
    return _decorated.getExceptionGenerators( exceptionBlock, thrownType );
  }

  /**
   * Records the method before delegating, so it is tracked even if the wrapped call throws.
   */
  @Override
  public IModelGeneralType[] getThrownTypes( IModelMethod method ) {
    _methods.add( method );
    return _decorated.getThrownTypes( method );
  }

  @Override
  public IModelGeneralType[] getPossibleThrownTypes( IMethodCall methodCall ) {
    _methodCalls.add( methodCall );
    return _decorated.getPossibleThrownTypes( methodCall );
  }

  @Override
  public IModelGeneralType[] getThrownTypes( IExceptionBlock exceptionBlock ) {
    _exceptionBlocks.add( exceptionBlock );
    return _decorated.getThrownTypes( exceptionBlock );
  }

  @Override
  public boolean isAlwaysThrows( IModelMethod method ) {
    return _decorated.isAlwaysThrows( method );
  }

  /**
   * Gets all exceptions relevant data and stores it to persistent storage.
   */
  ExceptionsFinderData getCollectedData() {
    // Snapshots the three sets into arrays once, so the returned data and the stored values
    // describe the same elements.
    IModelMethod[] methods = getMethods();
    IMethodCall[] methodCalls = getMethodCalls();
    IExceptionBlock[] exceptionBlocks = getExceptionBlocks();
    ExceptionsFinderData result = new ExceptionsFinderData( methods, methodCalls, exceptionBlocks, _pathElementsSerializer );
    // Each storage computes the properties it saves through the wrapped finder, not through this
    // tracker.
    _methodsStorage.store( methods );
    _methodCallsStorage.store( methodCalls );
    _blocksStorage.store( exceptionBlocks );
    return result;
  }

  /**
   * Checks possibly affected elements in project and controls if analysis
   * should be rerun.
   */
  boolean shouldRerunAnalysis( ExceptionsFinderData data, IRuleEnforcer enforcer, Integer scopeId ) {
    // A change in any tracked method's thrown types forces a rerun; calls and blocks are then not
    // checked.
    if( _methodsStorage.changed( data.getMethods(), scopeId ) ) {
      return true;
    }

    // Null means the recorded calls could not be rebuilt for this enforcer, which also leads to a
    // rerun.
    IMethodCall[] methodCalls = data.getMethodCalls( enforcer, _pathElementsSerializer );
    // Returns false only when both calls and blocks were rebuilt and neither storage reports a
    // change. Every other path falls through to true.
    if( methodCalls != null && !_methodCallsStorage.changed( methodCalls, scopeId ) ) {
      IExceptionBlock[] exceptionBlocks = data.getExceptionBlocks( enforcer, _pathElementsSerializer );
      if( exceptionBlocks != null && !_blocksStorage.changed( exceptionBlocks, scopeId ) ) {
        return false;
      }
    }
    return true;
  }

  /**
   * Clears elements collected for exception finder.
   */
  void clear() {
    _methods.clear();
    _methodCalls.clear();
    _exceptionBlocks.clear();
  }

  /**
   * Clears the tracked sets before closing the three storages.
   */
  void close() {
    clear();
    _methodsStorage.close();
    _methodCallsStorage.close();
    _blocksStorage.close();
  }

  private IModelMethod[] getMethods() {
    return UModelMethod.toArray( _methods );
  }

  private IMethodCall[] getMethodCalls() {
    return _methodCalls.toArray( new IMethodCall[_methodCalls.size()] );
  }

  private IExceptionBlock[] getExceptionBlocks() {
    return _exceptionBlocks.toArray( new IExceptionBlock[_exceptionBlocks.size()] );
  }

  /**
   * Each storage receives its own name through its constructor, so methods, calls and blocks are
   * stored under distinct names.
   */
  static final String EXCEPTION_METHODS_NAME = "exceptionmethods"; //$NON-NLS-1$
  static final String EXCEPTION_METHODCALLS_NAME = "exceptionmethodcalls"; //$NON-NLS-1$
  static final String EXCEPTION_BLOCKS_NAME = "exceptionblocks"; //$NON-NLS-1$


  /**
   * Inner, non-static class, so getProperties can reach the wrapped finder. The stored properties
   * of a method are its thrown types.
   */
  private final class ExceptionsForMethodsStorage extends AbstractMethodPropertiesStorage {

    ExceptionsForMethodsStorage( JcsRepositoryFactory repositoryFactory,
      Integer scopeId,
      ElementSerializer serializer,
      IPersistentLocatorProvider locatorProvider )
      throws IOException {
      super( repositoryFactory, EXCEPTION_METHODS_NAME, scopeId, serializer, locatorProvider );
    }

    @Override
    protected Object[] getProperties( IModelMethod method ) {
      // Calls the wrapped finder directly, so computing stored values does not add entries to the
      // tracked sets.
      return _decorated.getThrownTypes( method );
    }
  }

  private final class ExceptionsForMethodCallsStorage extends AbstractPropertiesStorage {

    ExceptionsForMethodCallsStorage( JcsRepositoryFactory repositoryFactory,
      Integer scopeId,
      ElementSerializer serializer,
      IPersistentLocatorProvider locatorProvider )
      throws IOException {
      super( repositoryFactory, EXCEPTION_METHODCALLS_NAME, scopeId, serializer, locatorProvider );
    }

    @Override
    protected Object[] getProperties( Object object ) {
      // Only IMethodCall objects are passed here, because this storage only receives the tracked
      // method calls.
      return _decorated.getPossibleThrownTypes( (IMethodCall)object );
    }
  }

  private final class ExceptionsForBlocksStorage extends AbstractPropertiesStorage {

    ExceptionsForBlocksStorage( JcsRepositoryFactory repositoryFactory,
      Integer scopeId,
      ElementSerializer serializer,
      IPersistentLocatorProvider locatorProvider )
      throws IOException {
      super( repositoryFactory, EXCEPTION_BLOCKS_NAME, scopeId, serializer, locatorProvider );
    }

    @Override
    protected Object[] getProperties( Object object ) {
      return _decorated.getThrownTypes( (IExceptionBlock)object );
    }

    @Override
    protected String dumpObject( Object object ) {
      IExceptionBlock exceptionBlock = (IExceptionBlock)object;
      StringBuilder result = new StringBuilder();
      result.append( "ExceptionBlock: " ).append( exceptionBlock ); //$NON-NLS-1$
      IControlFlowElement leader = exceptionBlock.getLeader();
      result.append( " [ Method: " ).append( leader.getCfg().getMethod() ); //$NON-NLS-1$
      result.append( ", Leader: " ).append( leader ); //$NON-NLS-1$
      try {
        result.append( ", Level: " ).append( PathElementsSerializer.getExceptionBlockLevel( leader, exceptionBlock ) ); //$NON-NLS-1$
      }
      catch( SerializationException e ) {
        result.append( ", Level: " ).append( e.getMessage() ); //$NON-NLS-1$
      }
      result.append( "]" ); //$NON-NLS-1$
      return result.toString();
    }
  }

}
