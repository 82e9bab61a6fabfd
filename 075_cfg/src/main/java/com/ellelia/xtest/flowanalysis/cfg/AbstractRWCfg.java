/*
 * Supplies the shared linking logic for writable graph pieces. A graph is empty while it has no
 * leader. Appending to a non-empty graph links each simple terminal to the new leader and then
 * adopts the new piece's terminals. Both public append overloads funnel into one private method,
 * while insertLeader prepends instead. The scope and exception building calls, processCfg and
 * readCfg all throw UnsupportedOperationException here, so only subclasses that override them can
 * build scope, try, catch or finally blocks.
 */
package com.ellelia.xtest.flowanalysis.cfg;

import com.ellelia.xtest.flowanalysis.cfg.building.IExceptionBlockSourceRangeProvider;
import com.ellelia.xtest.flowanalysis.cfg.element.ControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPossibleTerminal;
import com.ellelia.xtest.flowanalysis.cfg.element.SimpleFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.exceptions.InternalGraphCreationException;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

abstract public class AbstractRWCfg extends AbstractCfg implements IRWCfg
  {
  private static final long serialVersionUID = 1L;

  //////////////////////////////////////////////////////////////////////////
  ////  public                                                          ////
  //////////////////////////////////////////////////////////////////////////

  /**{@inheritDoc}*/
  @Override
  public boolean isEmpty()
    {
    return getLeader() == null;
    }

  @Override
  public void insertLeader( SimpleFlowElement cfe )
    {
    // The old leader is read before setLeader overwrites it; when it exists, cfe is chained in
    // front of it and the existing terminals stay as they are.
    ControlFlowElement oldLeader = getLeader();

    setLeader( cfe );
    if( oldLeader != null )
      {
      cfe.setNextFlowElement( oldLeader );
      }
    else
      {
      addTerminal( cfe ); // Assigning leader to Cfg with no elements make it also a terminal
      }
    }

  /**{@inheritDoc}*/
  @Override
  public void append( ControlFlowElement cfe )
    {
    // A non-terminal element is appended with an empty terminal set, so the graph's simple
    // terminals are consumed and nothing replaces them; an IPossibleTerminal becomes the only new
    // terminal.
    Collection<IPossibleTerminal> terminals = (cfe instanceof IPossibleTerminal)
      ? Collections.singleton( (IPossibleTerminal)cfe )
      : Collections.<IPossibleTerminal>emptySet();
    append( cfe, terminals );
    }

  /**{@inheritDoc}*/
  @Override
  public void append( IRWCfg follower )
    {
    // Takes the follower's leader and terminal collection; if the follower has no leader nothing
    // is appended, and its terminals are not copied either.
    append( follower.getLeader(), follower.getTerminalsCollection() );
    }

  /**{@inheritDoc}*/
  @Override
  public void enterScopeBlock( IExceptionBlockSourceRangeProvider sourceRange )
    {
    // Each unsupported call names the concrete class in its message, which shows which graph piece
    // received the call.
    throw new UnsupportedOperationException( "enterScopeBlock " + getClass() );
    }

  /**{@inheritDoc}*/
  @Override
  public void leaveScopeBlock() throws InternalGraphCreationException
    {
    throw new UnsupportedOperationException( "leaveScopeBlock " + getClass() );
    }

  /**{@inheritDoc}*/
  @Override
  public void enterTryBlock( IExceptionBlockSourceRangeProvider sourceRange )
    {
    throw new UnsupportedOperationException( "enterTryBlock " + getClass() );
    }

  /**{@inheritDoc}*/
  @Override
  public void enterCatchBlock( IModelGeneralType[] caughtTypes,
                               IModelGeneralType exceptionObjectType,
                               IExceptionBlockSourceRangeProvider sourceRange,
                               String sException,
                               boolean bCatchesAll ) throws InternalGraphCreationException
    {
    throw new UnsupportedOperationException( "enterCatchBlock " + getClass() );
    }

  /**{@inheritDoc}*/
  @Override
  public void enterFinallyBlock( IExceptionBlockSourceRangeProvider sourceRange )
    {
    throw new UnsupportedOperationException( "enterFinallyBlock " + getClass() );
    }

  /**{@inheritDoc}*/
  @Override
  public void leaveTryBlock()
    {
    throw new UnsupportedOperationException( "leaveTryBlock " + getClass() );
    }

  /**{@inheritDoc}*/
  @Override
  public void removeOrLeaveTryBlock()
    {
    throw new UnsupportedOperationException( "removeOrLeaveTryBlock " + getClass() );
    }

  //////////////////////////////////////////////////////////////////////////
  ////  private                                                         ////
  //////////////////////////////////////////////////////////////////////////
  // Methods

  private void append( ControlFlowElement leader,
                       Collection<IPossibleTerminal> terminals )
    {
    // A null leader makes the whole call a no-op, so the terminals passed alongside it are
    // dropped.
    if( leader == null )
      {
      return;
      }

    if( getLeader() == null )
      {
      setLeader( leader );
      }
    else
      {
      // Removal goes through the iterator of the terminal collection, so getTerminalsCollection
      // must return a mutable, live view. Example: terminals {A simple, B not simple} and follower
      // leader L with terminals {T}: A now points to L and is removed, B stays, and the result is
      // {B, T}.
      Iterator<IPossibleTerminal> iter = getTerminalsCollection().iterator();
      while( iter.hasNext() )
        {
        IPossibleTerminal parentTerminal = iter.next();
        if( !(parentTerminal instanceof SimpleFlowElement) )
          {
          // Only simple elements can be linked to the appended leader
          continue;
          }
        ((SimpleFlowElement)parentTerminal).setNextFlowElement( leader );
        iter.remove();
        }
      }
    // Runs in both branches, so the first piece appended to an empty graph also supplies its
    // terminals.
    addTerminals( terminals );
    }

  @Override
  public void processCfg(ICfgProcessor processor)
    {
    throw new UnsupportedOperationException();
    }

  @Override
  public void readCfg(ICfgReadProcessor reader)
    {
    throw new UnsupportedOperationException();
    }
  }
