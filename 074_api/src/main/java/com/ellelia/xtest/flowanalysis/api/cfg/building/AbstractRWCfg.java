/*
 * Builds a control-flow graph step by step out of a leader element and a collection of terminal
 * elements. insertLeader puts an element in front of the current leader. The append overloads link
 * a single element or a whole sub-graph after every simple terminal, then swap those terminals for
 * the newcomer's. An empty graph is one with no leader. Scope, try, catch and finally handling,
 * processing and reading all throw UnsupportedOperationException here.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.InternalGraphCreationException;
import com.ellelia.xtest.flowanalysis.api.cfg.IPossibleTerminal;
import com.ellelia.xtest.flowanalysis.api.cfg.internal.AbstractCfg;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Basic implementation of {@link IRWCfg} interface.
 */
public abstract class AbstractRWCfg
  extends AbstractCfg
  implements IRWCfg
{
  private static final long serialVersionUID = 1;





  @Override
  public boolean isEmpty() {
    // Emptiness depends only on the leader, not on whether any terminals are present.
    return this.getLeader() == null;
  }

  @Override
  public void insertLeader (SimpleFlowElement cfe)
  {
    // Keeps the old leader so the new element can point to it. If the graph was empty, the new
    // element becomes both the leader and the only terminal.
    ControlFlowElement oldLeader = this.getLeader();
    this.setLeader(cfe);
    if (oldLeader != null) {
      cfe.setNextFlowElement(oldLeader);
    }
    else {
      this.addTerminal(cfe); // make both terminal and leader the same CFE
    }
  }

  @Override
  public void append (ControlFlowElement cfe)
  {
    // An element counts as a terminal only when it implements IPossibleTerminal. Otherwise, once
    // it is appended, the graph has no terminal from it.
    Collection<IPossibleTerminal> terminals = (cfe instanceof IPossibleTerminal)
      ? Collections.singleton((IPossibleTerminal)cfe)
      : Collections.<IPossibleTerminal>emptySet();

    this.append(cfe, terminals);
  }

  @Override
  public void append (IRWCfg follower) {
    // Links to the follower's leader and adopts its terminals. An empty follower has a null
    // leader, so nothing changes.
    this.append(follower.getLeader(), follower.getTerminalsCollection());
  }


  @Override
  public void enterScopeBlock (IExceptionBlockSourceRangeProvider sourceRange) {
    throw new UnsupportedOperationException("enterScopeBlock " + this.getClass()); //$NON-NLS-1$
  }

  @Override
  public void leaveScopeBlock ()
    throws InternalGraphCreationException
  {
    throw new UnsupportedOperationException("leaveScopeBlock " + this.getClass()); //$NON-NLS-1$
  }

  @Override
  public void enterTryBlock (IExceptionBlockSourceRangeProvider sourceRange) {
    throw new UnsupportedOperationException("enterTryBlock " + this.getClass()); //$NON-NLS-1$
  }

  @Override
  public void enterCatchBlock (IModelGeneralType[] caughtTypes,
                               IModelGeneralType exceptionObjectType,
                               IExceptionBlockSourceRangeProvider sourceRange,
                               String sException,
                               boolean bCatchAll)
    throws InternalGraphCreationException
  {
    throw new UnsupportedOperationException("enterCatchBlock " + this.getClass()); //$NON-NLS-1$
  }

  @Override
  public void enterFinallyBlock (IExceptionBlockSourceRangeProvider sourceRange) {
    throw new UnsupportedOperationException("enterFinallyBlock " + this.getClass()); //$NON-NLS-1$
  }

  @Override
  public void leaveTryBlock () {
    throw new UnsupportedOperationException("leaveTryBlock " + this.getClass()); //$NON-NLS-1$
  }

  @Override
  public void removeOrLeaveTryBlock () {
    throw new UnsupportedOperationException("removeOrLeaveTryBlock " + this.getClass()); //$NON-NLS-1$
  }





  /**
   * Appends given leader to all simple flow element terminals of this graph. Those terminals are
   * removed and the {@code terminals} collection passed in the argument is added.
   */
  private void append (ControlFlowElement leader, Collection<IPossibleTerminal> terminals) {
    // A null leader, such as one from an empty follower, leaves both the leader and the terminals
    // untouched.
    if (leader == null) {
      return;
    }

    // On an empty graph the leader is taken directly and no terminal is linked.
    if (this.getLeader() == null) {
      this.setLeader(leader);
    }
    else {

      // append CFG to all terminals
      for (Iterator<IPossibleTerminal> iter = this.getTerminalsCollection().iterator(); iter.hasNext();) {
        IPossibleTerminal parentTerminal = iter.next();
        // Terminals that are not SimpleFlowElement cannot take a next element, so they stay. For
        // terminals {s1, t2} with only s1 simple, s1 is linked to the leader and removed, t2
        // remains, and the new terminals are added after it.
        if (!(parentTerminal instanceof SimpleFlowElement)) {
          continue;
        }
        ((SimpleFlowElement)parentTerminal).setNextFlowElement(leader);
        // Removes through the iterator so the terminal collection can shrink while it is being
        // walked.
        iter.remove();
      }

    }

    // New terminals are added only after the loop, so they are never linked to the leader
    // themselves.
    this.addTerminals(terminals);
  }

  @Override
  public void processCfg(ICfgProcessor processor) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void readCfg( ICfgReadProcessor reader ) {
    throw new UnsupportedOperationException();
  }

}
