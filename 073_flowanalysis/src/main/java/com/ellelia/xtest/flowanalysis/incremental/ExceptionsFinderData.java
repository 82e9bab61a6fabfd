/*
 * Serializable snapshot of exception finder input: a method array kept as is, plus method calls
 * and exception blocks stored as mementos. The mementos hold a CFG identifier and element ids
 * instead of live CFG objects. They are made at construction with a path elements serializer and
 * turned back into live elements by getMethodCalls and getExceptionBlocks, which need a rule
 * enforcer and a serializer that can look the ids up. Mementos can also produce locators, value
 * objects whose equals and hashCode depend only on a base locator and the element ids.
 */
package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.repository.impl.SerializationException;

import java.io.Serializable;

final class ExceptionsFinderData implements Serializable {

  ExceptionsFinderData( IModelMethod[] methods,
                        IMethodCall[] methodCalls,
                        IExceptionBlock[] exceptionBlocks,
                        PathElementsSerializer pathElementsSerializer ) {
    _methods = methods;
    // A memento array becomes null as a whole if any single element fails; the failure is logged,
    // not thrown.
    _methodCallMementos = getMementos( methodCalls, pathElementsSerializer );
    _exceptionBlockMementos = getMementos( exceptionBlocks, pathElementsSerializer );
  }

  public IModelMethod[] getMethods() {
    return _methods;
  }

  public IMethodCall[] getMethodCalls( IRuleEnforcer enforcer,
                                       PathElementsSerializer pathElementsSerializer ) {
    // Null here means the mementos could not be made at construction; callers get null rather than
    // an empty array.
    if( _methodCallMementos == null ) {
      return null;
    }

    try {
      IMethodCall[] result = new IMethodCall[ _methodCallMementos.length ];
      // The result keeps the memento order; one failing lookup discards the whole array, and null
      // is returned after a warning.
      for( int i = 0; i < result.length; i++ ) {
        result[ i ] =
          _methodCallMementos[ i ].getMethodCall( enforcer, pathElementsSerializer );
      }

      return result;
    }
    catch( SerializationException ex ) {
      Logger.INSTANCE.warn( ex );
      return null;
    }
  }

  public IExceptionBlock[] getExceptionBlocks( IRuleEnforcer enforcer,
                                               PathElementsSerializer pathElementsSerializer ) {
    // Same contract as getMethodCalls: null when the mementos are missing or any block cannot be
    // rebuilt.
    if( _exceptionBlockMementos == null ) {
      return null;
    }

    try {
      IExceptionBlock[] result = new IExceptionBlock[ _exceptionBlockMementos.length ];
      for( int i = 0; i < result.length; i++ ) {
        result[ i ] =
          _exceptionBlockMementos[ i ].getExceptionBlock( enforcer, pathElementsSerializer );
      }

      return result;
    }
    catch( SerializationException ex ) {
      Logger.INSTANCE.warn( ex );
      return null;
    }
  }

  MethodCallMemento[] getMethodCallMementos() {
    return _methodCallMementos;
  }

  ExceptionBlockMemento[] getExceptionBlockMementos() {
    return _exceptionBlockMementos;
  }

  private static MethodCallMemento[] getMementos( IMethodCall[] methodCalls,
                                                  PathElementsSerializer pathElementsSerializer ) {
    try {
      // The input array must be non-null; only SerializationException is caught here.
      MethodCallMemento[] result = new MethodCallMemento[ methodCalls.length ];
      for( int i = 0; i < methodCalls.length; i++ ) {
        result[ i ] = new MethodCallMemento( methodCalls[ i ], pathElementsSerializer );
      }

      return result;
    }
    catch( SerializationException ex ) {
      Logger.INSTANCE.warn( ex );
    }

    // Reached only after a failure, so a partial array is never returned.
    return null;
  }

  private static ExceptionBlockMemento[] getMementos( IExceptionBlock[] exceptionBlocks,
                                                      PathElementsSerializer pathElementsSerializer ) {
    try {
      ExceptionBlockMemento[] result = new ExceptionBlockMemento[ exceptionBlocks.length ];
      for( int i = 0; i < exceptionBlocks.length; i++ ) {
        result[ i ] = new ExceptionBlockMemento( exceptionBlocks[ i ], pathElementsSerializer );
      }

      return result;
    }
    catch( SerializationException ex ) {
      Logger.INSTANCE.warn( ex );
    }

    return null;
  }

  private final IModelMethod[] _methods;
  private final MethodCallMemento[] _methodCallMementos;
  private final ExceptionBlockMemento[] _exceptionBlockMementos;

  /**
   * Identifies a method call by the identifier of its CFG plus the call's id within that CFG, so
   * only these two values are serialized.
   */
  static class MethodCallMemento implements Serializable {

    MethodCallMemento( IMethodCall methodCall,
                       PathElementsSerializer pathElementsSerializer )
      throws SerializationException {
      _graphId = methodCall.getCfg().getIdentifier();
      // The id comes from the serializer, and getMethodCall asks the same kind of serializer to
      // map it back, so both sides must number elements consistently.
      _methodCallId = pathElementsSerializer.getCfeId( methodCall );
    }

    IMethodCall getMethodCall( IRuleEnforcer enforcer,
                               PathElementsSerializer pathElementsSerializer )
      throws SerializationException {
      IControlFlowElement methodCall =
        pathElementsSerializer.getCfe( _methodCallId, _graphId, enforcer );

      // The cast assumes the id still names a method call in that CFG; any other element type
      // throws ClassCastException.
      return (IMethodCall) methodCall;
    }
    
    Object getLocator( IPersistentLocatorProvider methodLocatorProvider ) {
      // When the CFG identifier is itself a model method, the provider maps it to a locator; any
      // other identifier is used directly as the base locator.
      Object baseLocator = (_graphId instanceof IModelMethod) ? methodLocatorProvider.getLocator(_graphId) : _graphId;
      // Without a base locator no locator is made; a warning is logged and null returned.
      if( baseLocator == null ){
        Logger.INSTANCE.warn( "Failed to get base locator for object " + _graphId );
        return null;
      }
      
      return new MethodCallLocator( baseLocator, _methodCallId );
    }

    private final ICfgIdentifier   _graphId;
    private final int _methodCallId;

    private static final long serialVersionUID = 1L;
  }
  
  /**
   * Value type for call locators: two are equal when their base locators are equal and they name
   * the same call id.
   */
  private static final class MethodCallLocator implements Serializable {

    public MethodCallLocator( Object methodLocator, int methodCallId ) {
      _methodLocator = methodLocator;
      _methodCallId = methodCallId;
    }


    @Override
    public boolean equals( Object obj ) {
      if( obj == this ) {
        return true;
      }
      if( !( obj instanceof MethodCallLocator ) ) {
        return false;
      }
      MethodCallLocator other = (MethodCallLocator) obj;
      return ( _methodLocator.equals( other._methodLocator ) && _methodCallId == other._methodCallId );
    }
    

    @Override
    public int hashCode() {
      // XORs the base hash with the id, consistent with equals, which compares exactly these two
      // parts.
      return _methodLocator.hashCode() ^ _methodCallId;
    }
    

    private final Object _methodLocator;
    private final int    _methodCallId;

    private static final long serialVersionUID = 1L;
  }
  
  

  /**
   * Identifies an exception block by its leader element plus how many levels up from the leader's
   * innermost block it lies.
   */
  static class ExceptionBlockMemento implements Serializable {

    ExceptionBlockMemento( IExceptionBlock exceptionBlock,
                           PathElementsSerializer pathElementsSerializer )
      throws SerializationException {
      // A block is found again only through its leader, so a block without one cannot be stored
      // and is rejected.
      IControlFlowElement leader = exceptionBlock.getLeader();
      if( leader == null ) {
        throw new SerializationException( "Cannot serialize empty exception block" ); //$NON-NLS-1$
      }

      _graphId = leader.getCfg().getIdentifier();
      _leaderId = pathElementsSerializer.getCfeId( leader );
      // getExceptionBlock climbs this many containing blocks from the leader's own block, so the
      // level must be counted the same way: level 0 is the leader's innermost block and level 2
      // its grandparent block.
      _level = PathElementsSerializer.getExceptionBlockLevel( leader, exceptionBlock );
    }

    IExceptionBlock getExceptionBlock( IRuleEnforcer enforcer,
                                       PathElementsSerializer pathElementsSerializer )
      throws SerializationException {
      IControlFlowElement leader =
        pathElementsSerializer.getCfe( _leaderId, _graphId, enforcer );
      // The walk starts at the leader's innermost block; with level 1 the loop runs once and
      // returns the block enclosing that one.
      IExceptionBlock block = leader.getContainingBlock();
      for( int i = 0; i < _level; i++ ) {
        block = block.getContainingBlock();
      }

      return block;
    }
    
    Object getLocator( IPersistentLocatorProvider methodLocatorProvider ) {
      Object baseLocator = (_graphId instanceof IModelMethod) ? methodLocatorProvider.getLocator(_graphId) : _graphId;
      if( baseLocator == null ){
        Logger.INSTANCE.warn( "Failed to get base locator for object " + _graphId );
        return null;
      }
      
      // Like the method call case, the base locator comes from the provider only when the CFG
      // identifier is a model method.
      return new ExceptionBlockLocator( baseLocator, _leaderId, _level );
    }

    private final ICfgIdentifier _graphId;
    private final int _leaderId;
    private final int _level;

    private static final long serialVersionUID = 1L;
  }
  
  /**
   * Value type for block locators: equal when base locator, leader id and level all match.
   */
  private static final class ExceptionBlockLocator implements Serializable {

    public ExceptionBlockLocator( Object methodLocator, int leaderId, int level ) {
      _methodLocator = methodLocator;
      _leaderId = leaderId;
      _level = level;
    }


    @Override
    public boolean equals( Object obj ) {
      if( obj == this ) {
        return true;
      }
      if( !( obj instanceof ExceptionBlockLocator ) ) {
        return false;
      }
      ExceptionBlockLocator other = (ExceptionBlockLocator) obj;
      return ( _methodLocator.equals( other._methodLocator ) && _leaderId == other._leaderId && _level == other._level );
    }
    

    @Override
    public int hashCode() {
      // Computes leaderId * 37 + level and then XORs in the base hash; for example, leader 3 and
      // level 2 give 113 before the XOR.
      int result = _leaderId;
      result = result * 37 + _level;
      result ^= _methodLocator.hashCode();
      return result;
    }
    

    private final Object _methodLocator;
    private final int    _leaderId;
    private final int    _level;

    private static final long serialVersionUID = 1L;
  }

  private static final long serialVersionUID = 1L;
}
