/*
 * Builds a control flow graph step by step while scope and try blocks are nested, by keeping a
 * stack of sub-graphs and forwarding every call to the top one through the proxy base. Entering a
 * block pushes a ScopeCfg or TryCfg, which registers the block with the builder. Leaving it pops
 * the stack and appends the finished sub-graph to the entry below. Leave calls reach only the
 * innermost open block, because forwarded calls go to the top of the stack.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.InternalGraphCreationException;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.Iterator;
import java.util.LinkedList;

public class RWCfg extends RWCfgProxy {

  private static final long serialVersionUID = 1L;

  /**
   * Stack of open sub-graphs, bottom first; the last entry is always the current delegate, and
   * every entry above the base SubCfg implements IChild.
   */
  private final LinkedList<IRWCfg> _delegates;

  /**
   * Not serialized, so after deserialization it is null until setBuilder is called; creating or
   * leaving any nested block dereferences it.
   */
  private transient CfgBuilder _builder;

  public RWCfg( final CfgBuilder builder ) {
    super( new SubCfg() );
    _delegates = new LinkedList<IRWCfg>();
    _delegates.add( getDelegate() );
    _builder = builder;
  }

  /**
   * Sets the builder, which is not kept when this CFG is serialized.
   */
  public final void setBuilder( final CfgBuilder builder ) {
    _builder = builder;
  }

  @Override
  public void enterScopeBlock( final IExceptionBlockSourceRangeProvider sourceRange ) {
    push( new ScopeCfg( this, sourceRange ) );
  }

  @Override
  public void enterTryBlock( final IExceptionBlockSourceRangeProvider sourceRange ) {
    push( new TryCfg( this, sourceRange ) );
  }

  @Override
  public void append( final IRWCfg follower ) {
    // Appending this graph to itself is passed on as the current sub-graph appended to itself.
    if( follower == this ) {
      final IRWCfg delegate = getDelegate();
      delegate.append( delegate );
    }
    else {
      // Another RWCfg is spliced in rather than nested. Example: this stack [A, T] and follower
      // stack [B, S] become [A, T, S], with B appended to T, S current, and S reparented so its
      // later leave calls pop this graph.
      if( follower instanceof RWCfg ) {
        final RWCfg followerRWCfg = (RWCfg) follower;
        _delegates.getLast().append( followerRWCfg._delegates.removeFirst() );
        for( Iterator<IRWCfg> iter = followerRWCfg._delegates.iterator(); iter.hasNext(); ) {
          ((IChild) iter.next()).setParent( this );
        }
        _delegates.addAll( followerRWCfg._delegates );
        setDelegate( _delegates.getLast() );
        // The follower keeps no delegate, so any forwarded call on it afterwards throws
        // NullPointerException.
        followerRWCfg.setDelegate( null );
      }
      else {
        getDelegate().append( follower );
      }
    }
  }

  public boolean isInsideNestedSubGraph() {
    // True while any scope or try block is open, since otherwise only the base sub-graph is on the
    // stack.
    return _delegates.size() > 1;
  }

  private static interface IChild {
    void setParent( RWCfg parent );
  }

  private void push( final IRWCfg cfg ) {
    // The new block receives every forwarded call until it is popped.
    setDelegate( cfg );
    _delegates.add( cfg );
  }

  private void pop() {
    // Requires an open nested block. The finished block, still held as delegate, is appended to
    // the entry below, which becomes current.
    _delegates.removeLast();
    final IRWCfg last = _delegates.getLast();
    last.append( getDelegate() );
    setDelegate( last );
  }

  private final static class ScopeCfg extends SubCfg implements IChild {
    private static final long serialVersionUID = 1L;

    private RWCfg _parent;

    private ScopeCfg( final RWCfg parent, final IExceptionBlockSourceRangeProvider sourceRange ) {
      _parent = parent;
      // Registers the scope with the builder as soon as it is pushed.
      _parent._builder.enterScopeBlockImpl( sourceRange );
    }

    @Override
    public void leaveScopeBlock() throws InternalGraphCreationException {
      // The builder is told first, then the pop appends this sub-graph to its parent's previous
      // top.
      _parent._builder.leaveScopeBlockImpl( this, null );
      _parent.pop();
    }

    @Override
    public final void setParent( final RWCfg parent ) {
      _parent = parent;
    }

  }

  private final static class TryCfg extends RWCfgProxy implements IChild {
    private static final long serialVersionUID = 1L;

    private RWCfg _parent;

    /**
     * The try body's sub-graph; it also collects catch terminals and the appended finally graph,
     * and is what the parent appends on pop.
     */
    private IRWCfg _tryCfg;
    private TryBlock _tryBlock;
    private CatchBlock _catchBlock;
    private FinallyBlock _finallyBlock;

    private TryCfg( final RWCfg parent, final IExceptionBlockSourceRangeProvider sourceRange ) {
      super( new SubCfg() );

      _parent = null;
      _tryCfg = null;
      _tryBlock = null;
      _catchBlock = null;
      _finallyBlock = null;

      _parent = parent;
      _tryBlock = _parent._builder.enterTryBlockImpl( sourceRange );
      _tryCfg = getDelegate();
    }

    @Override
    public void enterCatchBlock( final IModelGeneralType[] caughtTypes,
                                 final IModelGeneralType exceptionObjectType,
                                 final IExceptionBlockSourceRangeProvider sourceRange,
                                 String sException,
                                 boolean bCatchesAll ) throws InternalGraphCreationException {
      if( _finallyBlock != null ) {
        throw new IllegalStateException( "Attempt to add catch block after finally one" );
      }
      leavePreviousCatchBlock();
      // A fresh sub-graph for the catch, opened only after the try body or previous catch has been
      // closed.
      setDelegate( new SubCfg() );
      _catchBlock = _parent._builder.enterCatchBlockImpl( caughtTypes,
                                                          exceptionObjectType,
                                                          _tryBlock,
                                                          sourceRange,
                                                          sException,
                                                          bCatchesAll );
    }

    @Override
    public void enterFinallyBlock( final IExceptionBlockSourceRangeProvider sourceRange )
      throws InternalGraphCreationException {
      if( _finallyBlock != null ) {
        throw new IllegalStateException( "Attempt to add finally block second time" );
      }
      leavePreviousCatchBlock();
      _finallyBlock = _parent._builder.enterFinallyBlockImpl( _tryBlock, sourceRange );
      setDelegate( new SubCfg() );
    }

    @Override
    public void leaveTryBlock() throws InternalGraphCreationException {
      // Records, before any section is closed, whether the try body has no leader.
      final boolean shouldSkipTry = _tryCfg.getLeader() == null;
      // Without finally, the last open section (try body or last catch) is closed here; with
      // finally, catches were already closed on entering it.
      if( _finallyBlock == null ) {
        leavePreviousCatchBlock();
      }
      else {
        leaveFinallyBlock();
      }
      if( shouldSkipTry ) {
        if( _catchBlock != null ) {
          // normally should not arise
          throw new IllegalStateException( "Attempt to build empty try block" );
        }
        _tryCfg.getLeader().getChangeableBlock().removeExceptionBlock();
      }
      // Restores the try body as delegate so the parent's pop appends the combined try graph
      // rather than the last section.
      setDelegate( _tryCfg );
      _parent.pop();
    }

    @Override
    public void removeOrLeaveTryBlock() throws InternalGraphCreationException {
      // A try with neither catch nor finally is closed, stripped of its exception block and popped
      // while the delegate is still the try body.
      if( _finallyBlock == null && _catchBlock == null ) {
        _parent._builder.leaveTryBlockImpl( _tryCfg );
        _tryCfg.getLeader().getChangeableBlock().removeExceptionBlock();
        _parent.pop();
      }
      else {
        leaveTryBlock();
      }
    }

    private void leavePreviousCatchBlock() throws InternalGraphCreationException {
      // With no catch yet, the section being closed is the try body itself.
      if( _catchBlock == null ) {
        _parent._builder.leaveTryBlockImpl( _tryCfg );
      }
      else {
        final IRWCfg catchCfg = getDelegate();
        _parent._builder.leaveCatchBlockImpl( catchCfg );
        // Catch exits join the try body's terminals, so they become exits of the combined try
        // graph.
        _tryCfg.getTerminalsCollection().addAll( catchCfg.getTerminalsCollection() );
      }
    }

    @Override
    public void leaveScopeBlock() throws InternalGraphCreationException {
      // A scope leave that reaches an innermost try closes the whole try.
      leaveTryBlock();
    }

    private void leaveFinallyBlock() throws InternalGraphCreationException {
      final IRWCfg finallyCfg = getDelegate();
      _parent._builder.leaveFinallyBlockImpl( finallyCfg );
      // The finally graph follows the try body, whose terminals already include the catch exits.
      _tryCfg.append( finallyCfg );
    }

    @Override
    public void setParent( final RWCfg parent ) {
      _parent = parent;
    }

  }

}
