/*
 * Builds a method graph as a stack of subgraphs whose top entry is the proxy's delegate. The
 * bottom entry is the main SubCfg, and entering a scope or try pushes a ScopeCfg or TryCfg. Enter
 * calls for scope and try are handled here. Leave, catch and finally calls are forwarded to the
 * top entry, which reports to the CfgBuilder and then calls pop, appending its subgraph to the
 * entry below. The builder must be set before a block is entered, since the nested constructors
 * call it.
 */
package com.ellelia.xtest.flowanalysis.cfg;

import com.ellelia.xtest.flowanalysis.cfg.building.CfgBuilder;
import com.ellelia.xtest.flowanalysis.cfg.building.IExceptionBlockSourceRangeProvider;
import com.ellelia.xtest.flowanalysis.cfg.element.CatchBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.FinallyBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.TryBlock;
import com.ellelia.xtest.flowanalysis.cfg.exceptions.InternalGraphCreationException;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Class for building Cfg.
 * <p>
 * 'enter' methods correspond with 'leave' ones.
 * 
 * <p>
 * Invoking a building method can throw {@link InternalGraphCreationException}.
 *
 */

public class RWCfg extends RWCfgProxy
  {
  private static final long serialVersionUID = 1L;

  /**
   * Implemented by every entry above the bottom one, so append can re-point those entries at the
   * graph that takes them over.
   */
  private interface IChild
    {
    void setParent( RWCfg parent );
    }
  
  //////////////////////////////////////////////////////////////////////////
  ////  public                                                          ////
  //////////////////////////////////////////////////////////////////////////
  public RWCfg( CfgBuilder builder )
    {
    super( new SubCfg() );
    _delegates.add( getDelegate() );
    _builder = builder;
    }

  /**
   * The builder field is transient, so after deserialization it stays null until this is called
   * again.
   */
  public final void setBuilder( CfgBuilder builder )
    {
    _builder = builder;
    }
  
  /**{@inheritDoc}*/
  @Override
  public void enterScopeBlock( IExceptionBlockSourceRangeProvider sourceRange )
    {
    push( new ScopeCfg( this, sourceRange ) );
    }

  /**{@inheritDoc}*/
  @Override
  public void enterTryBlock( IExceptionBlockSourceRangeProvider sourceRange )
    {
    push( new TryCfg( this, sourceRange ) );
    }

  /**{@inheritDoc}*/
  @Override
  public void append( IRWCfg follower )
    {
    // Self-append goes straight to the delegate, since the RWCfg branch would remove entries from
    // this object's own stack while appending to it.
    if( follower == this )
      {
      IRWCfg delegate = getDelegate();
      delegate.append( delegate );
      }
    else if( follower instanceof RWCfg )
      {
      RWCfg followerRWCfg = (RWCfg)follower;
      // Example: this stack is [root] and the follower stack is [froot, try]. froot is appended
      // into root and try is re-parented, so this stack becomes [root, try] with try as delegate,
      // and a later leaveTryBlock pops into root. The follower's delegate is then nulled.
      _delegates.getLast().append( followerRWCfg._delegates.removeFirst() );
      Iterator<IRWCfg> iter = followerRWCfg._delegates.iterator();
      while( iter.hasNext() )
        {
        ( (IChild)iter.next() ).setParent( this );
        }
      _delegates.addAll( followerRWCfg._delegates );
      setDelegate( _delegates.getLast());
      followerRWCfg.setDelegate( null );
      }
    else
      {
      getDelegate().append( follower );
      }
    }
  
  public boolean isInsideNestedSubGraph()
    {
    return _delegates.size() > 1;
    }
  
  private void push( IRWCfg cfg )
    {
    setDelegate( cfg );
    _delegates.add( cfg );
    }
  
  private void pop()
    {
    _delegates.removeLast();
    IRWCfg last = _delegates.getLast();
    // The popped entry is still the delegate here, so getDelegate returns the closed subgraph that
    // is appended to the new top.
    last.append( getDelegate() );
    setDelegate( last );
    }
  
  private transient CfgBuilder _builder;
  private final LinkedList<IRWCfg> _delegates = new LinkedList<IRWCfg>();
  
  private final static class ScopeCfg extends SubCfg implements IChild
    {
    private static final long serialVersionUID = 1L;

    private ScopeCfg( RWCfg parent, IExceptionBlockSourceRangeProvider sourceRange )
      {
      _parent = parent;
      _parent._builder.enterScopeBlockImpl( sourceRange );
      }

    /**{@inheritDoc}*/
    @Override
    public void leaveScopeBlock() throws InternalGraphCreationException
      {
      _parent._builder.leaveScopeBlockImpl( this, null );
      _parent.pop();
      }
    @Override
    public final void setParent( RWCfg parent )
      {
      _parent = parent;
      }
    private RWCfg _parent;
    }
  
  /**
   * The delegate starts as the try body, which is kept in _tryCfg, and is swapped to a fresh
   * SubCfg for each catch and for the finally. Catch terminals are added to _tryCfg, the finally
   * body is appended to it, and _tryCfg is restored as delegate before pop.
   */
  private final static class TryCfg extends RWCfgProxy implements IChild
    {
    private static final long serialVersionUID = 1L;

    private TryCfg( RWCfg parent, IExceptionBlockSourceRangeProvider sourceRange )
      {
      super( new SubCfg() );
      _parent = parent;
      _tryBlock = _parent._builder.enterTryBlockImpl( sourceRange );
      _tryCfg = getDelegate();
      }
    
    @Override
    public void enterCatchBlock( IModelGeneralType[] catches,
                                 IModelGeneralType exceptionObjectType,
                                 IExceptionBlockSourceRangeProvider sourceRange,
                                 String sException,
                                 boolean bCatchesAll ) throws InternalGraphCreationException
      {
      if( _finallyBlock != null )
        {
        throw new IllegalStateException("Attempt to add catch block after finally one");
        }

      // Closes the try body or the previous catch first, so the builder sees the blocks in source
      // order.
      leavePreviousCatchBlock();
      setDelegate( new SubCfg() );
      _catchBlock = _parent._builder.enterCatchBlockImpl( catches, exceptionObjectType, _tryBlock, sourceRange, sException, bCatchesAll );
      }
    
    /**{@inheritDoc}*/
    @Override
    public void enterFinallyBlock( IExceptionBlockSourceRangeProvider sourceRange )
    throws InternalGraphCreationException
      {
      if( _finallyBlock != null )
        {
        throw new IllegalStateException("Attempt to add finally block second time");
        }
      
      leavePreviousCatchBlock();
      _finallyBlock = _parent._builder.enterFinallyBlockImpl( _tryBlock, sourceRange );
      setDelegate( new SubCfg() );
      }
    
    /**{@inheritDoc}*/
    @Override
    public void leaveTryBlock() throws InternalGraphCreationException
      {
      // Checked before leaving, because leaveFinallyBlock appends the finally body to _tryCfg and
      // can give it a leader.
      boolean shouldSkipTry = _tryCfg.getLeader() == null;
      if( _finallyBlock == null )
        {
        leavePreviousCatchBlock();
        }
      else
        {
        leaveFinallyBlock();
        }
        
      if( shouldSkipTry )
        {
        if( _catchBlock != null )
          {
          throw new IllegalStateException( "Attempt to build empty try block" );
          }
        // An empty try body is allowed only when there is no catch; the exception block is then
        // removed from the block of the leader that _tryCfg has at this point.
        _tryCfg.getLeader().getChangeableBlock().removeExceptionBlock();
        }
      // Without this, pop would append the last catch or finally SubCfg instead of the whole try
      // construct.
      setDelegate( _tryCfg );
      _parent.pop();
      }
    
    /**{@inheritDoc}*/
    @Override
    public void removeOrLeaveTryBlock() throws InternalGraphCreationException
      {
      // With no catch or finally the delegate was never swapped and is still the try body, so pop
      // can run without restoring it.
      if( _finallyBlock == null && _catchBlock == null )
        {
        _parent._builder.leaveTryBlockImpl( _tryCfg );
        // Additionally remove try block stored in added exception block
        _tryCfg.getLeader().getChangeableBlock().removeExceptionBlock();
        _parent.pop();
        }
      else
        {
        leaveTryBlock();
        }
      }

    
    /**
     * Leaves previous catch block (or try block if no catch block was entered)
     */
    private void leavePreviousCatchBlock() throws InternalGraphCreationException
      {
      if( _catchBlock == null )
        {
        _parent._builder.leaveTryBlockImpl( _tryCfg );
        }
      else
        {
        IRWCfg catchCfg = getDelegate();
        _parent._builder.leaveCatchBlockImpl( catchCfg );
        // Catch exits join the try body's terminals, so a finally body, or whatever follows the
        // try, is linked after both.
        _tryCfg.getTerminalsCollection().addAll( catchCfg.getTerminalsCollection() );
        
        }
      
      }

    @Override
    public void leaveScopeBlock() throws InternalGraphCreationException
      {
      // A try entry closes as a try even when the matching leave call is leaveScopeBlock.
      leaveTryBlock();
      }
    
    private void leaveFinallyBlock() throws InternalGraphCreationException
      {
      IRWCfg finallyCfg = getDelegate();
      _parent._builder.leaveFinallyBlockImpl( finallyCfg );
      _tryCfg.append( finallyCfg );
      }
    @Override
    public void setParent( RWCfg parent )
      {
      _parent = parent;
      }
    
    private RWCfg _parent = null;
    
    private IRWCfg _tryCfg = null;
    
    private TryBlock _tryBlock = null;
    /**
     * A non-null _catchBlock makes later catches and the finally close the previous catch; a
     * non-null _finallyBlock rejects any further catch or finally.
     */
    private CatchBlock _catchBlock = null;
    private FinallyBlock _finallyBlock = null;
    }
  }
