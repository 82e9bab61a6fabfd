/*
 * Models a two-way branch node whose 'then' and 'else' successors stay in sync with their
 * predecessor lists. Each binding adds this node as a previous element of the target, and each
 * rebinding first removes it from the old target. Successor queries and replacements go through
 * the getters, so both branches must be bound before use. replaceNextFlowElements changes only the
 * order in which successors are reported, not the branches themselves.
 */
package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.Logger;
import com.ellelia.xtest.flowanalysis.cfg.building.ChangeableBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor;

/**
 * Represents an if statement and its associated 'then' and 'else' control flow
 * branches.
 */
public class IfStatement extends Conditional
  implements IIfStatement
{
  private static final long serialVersionUID = 1L;

  private ControlFlowElement _thenCfe = null;
  private ControlFlowElement _elseCfe = null;
  private boolean _bReversedThenElseOrder = false;

  /**
   * Either branch may be null here and bound later through the setters; a branch left null makes
   * its getter throw.
   */
  public IfStatement( SourceLocation elementLocation, ISimpleExpression controlValue,
                      ChangeableBlock containingBlock, ControlFlowElement thenCfe,
                      ControlFlowElement elseCfe )
  {
    super( elementLocation, controlValue, containingBlock );
    if( thenCfe != null )
    {
      bindThenFlowElement( thenCfe );
    }
    if( elseCfe != null )
    {
      bindElseFlowElement( elseCfe );
    }
  }

  @Override
  public void accept( ICfgElementVisitor visitor )
  {
    visitor.visit( this );
  }

  @Override
  public void accept( IPathElementVisitor visitor )
  {
    visitor.visit( this );
  }

  @Override
  public IControlFlowElement getThenFlowElement()
  {
    if( _thenCfe == null )
    {
      throw new IllegalStateException( "Then CFE is null" );
    }
    return _thenCfe;
  }

  @Override
  public IControlFlowElement getElseFlowElement()
  {
    if( _elseCfe == null )
    {
      throw new IllegalStateException( "Else CFE is null" );
    }
    return _elseCfe;
  }

  @Override
  public IControlFlowElement[] getPossibleNextFlowElements()
  {
    // Both getters throw IllegalStateException while a branch is unbound, so this call fails until
    // both branches are set.
    IControlFlowElement thenCfe = getThenFlowElement();
    IControlFlowElement elseCfe = getElseFlowElement();
    // If 'then' and 'else' edges converge to the same vertex then return just
    // that vertex:
    if( thenCfe == elseCfe )
    {
      return new IControlFlowElement[] { thenCfe };
    }

    // The order in the returned array determines priority of processing:
    return _bReversedThenElseOrder ? new IControlFlowElement[]{ elseCfe,  thenCfe  }
                                   : new IControlFlowElement[]{ thenCfe,  elseCfe  };
  }

  /**
   * Removes this node from the old target's previous elements before binding, so the old target no
   * longer lists this node as a predecessor.
   */
  public void setThenFlowElement( ControlFlowElement thenCfe )
  {
    if( _thenCfe != null )
    {
      _thenCfe.removePreviousElement( this );
    }
    bindThenFlowElement( thenCfe );
  }

  public void setElseFlowElement( ControlFlowElement elseCfe )
  {
    if( _elseCfe != null )
    {
      _elseCfe.removePreviousElement( this );
    }
    bindElseFlowElement( elseCfe );
  }

  /**
   * Sets the forward edge and the target's back edge together; the argument is dereferenced, so it
   * must not be null.
   */
  private void bindThenFlowElement( ControlFlowElement thenCfe )
  {
    _thenCfe = thenCfe;
    thenCfe.addPreviousElement( this );
  }

  private void bindElseFlowElement( ControlFlowElement elseCfe )
  {
    _elseCfe = elseCfe;
    elseCfe.addPreviousElement( this );
  }

  @Override
  public void replaceNextFlowElement( ControlFlowElement oldElement,
                                      ControlFlowElement newElement )
  {
    if( newElement == null )
    {
      Logger.INSTANCE.warn( "newElement is null" );
      return;
    }

    // Each branch is checked on its own, so when 'then' and 'else' both equal oldElement, both are
    // moved to newElement.
    if( getThenFlowElement().equals( oldElement ) )
    {
      setThenFlowElement( newElement );
    }
    if( getElseFlowElement().equals( oldElement ) )
    {
      setElseFlowElement( newElement );
    }
  }

  @Override
  public void replaceNextFlowElements( IControlFlowElement[] nextFlowElements )
  {
    // Only records ordering. If the first given element is the current 'else' branch, as in {else,
    // then}, the flag is set and getPossibleNextFlowElements returns else first. An empty array or
    // any other first element resets it to then-first.
    _bReversedThenElseOrder = nextFlowElements.length > 0
                              && _elseCfe == nextFlowElements[ 0 ];
  }
}
