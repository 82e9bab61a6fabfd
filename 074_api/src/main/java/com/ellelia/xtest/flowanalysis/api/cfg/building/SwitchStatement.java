package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.ISwitchStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.SourceLocation;
import com.ellelia.xtest.flowanalysis.api.cfg.SwitchCase;
import com.ellelia.xtest.flowanalysis.api.cfg.UCfeFlags;
import com.ellelia.xtest.flowanalysis.api.cfg.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.Constant;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IntegerConstant;
import com.ellelia.xtest.flowanalysis.api.path.IPathElementVisitor;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Switch node of the control flow graph: successors are one element per case value plus an
 * optional default element, each linked back to this switch as its predecessor.
 */
public class SwitchStatement extends Conditional implements ISwitchStatement {

  private static final long serialVersionUID = 1L;

  private ControlFlowElement _defaultFlowElement = null;

  /**
   * Keyed by the case constant's value object so getCase can look up by value; insertion order is
   * kept, so getCases and the successor list follow the order cases were added. Adding a second
   * case with an equal value replaces the first.
   */
  private final Map<Object, SwitchCase> _cases = new LinkedHashMap<Object, SwitchCase>();

  // Explicitly replaced next flow elements; when set, they are returned instead of the computed ones
  private IControlFlowElement[] _nextFlowElements = null;


  /**
   * @param controlValue
   *         The controlling value.
   */
  protected SwitchStatement( SourceLocation elementLocation, ISimpleExpression controlValue, ChangeableBlock containingBlock ) {
    super( elementLocation, controlValue, containingBlock );
  }


  /**
   * @see IControlFlowElement#accept(ICfgElementVisitor)
   */
  public void accept( ICfgElementVisitor visitor ) {
    visitor.visit( this );
  }


  /**
   * @see IControlFlowElement#accept(IPathElementVisitor)
   */
  public void accept( IPathElementVisitor visitor ) {
    visitor.visit( this );
  }


  //
  // Implementation of ISwitchStatement
  //

  public final IControlFlowElement getDefaultFlowElement() {
    return _defaultFlowElement;
  }


  public SwitchCase[] getCases() {
    return _cases.values().toArray( new SwitchCase[_cases.size()] );
  }


  public SwitchCase getCase( Constant switchValue ) {
    return _cases.get( switchValue.getValueObject() );
  }


  /**
   * Once replaceNextFlowElements has set an array, it is returned as is and later case or default
   * changes no longer show here. Otherwise cases that share one target element yield it only once,
   * and the default comes last.
   */
  public IControlFlowElement[] getPossibleNextFlowElements() {
    if( _nextFlowElements != null ) {
      return _nextFlowElements;
    }

    Set<IControlFlowElement> nextElements = new LinkedHashSet<IControlFlowElement>( _cases.size() );
    for( SwitchCase switchCase : _cases.values() ) {
      nextElements.add( switchCase.getFlowElement() );
    }
    if( _defaultFlowElement != null ) {
      nextElements.add( _defaultFlowElement );
    }
    return UControlFlowElement.toArray( nextElements );
  }


  //
  // CFG building methods
  //

  /**
   * Sets next control flow element in cause of default switch case.
   */
  public void setDefaultFlowElement( ControlFlowElement defaultFlowElement, boolean bIsDefaultCaseExplicit ) {
    // Unlink this switch from the previous default target before switching, so the old element
    // does not keep a stale predecessor.
    if( _defaultFlowElement != null ) {
      _defaultFlowElement.removePreviousElement( this );
    }
    _defaultFlowElement = defaultFlowElement;
    long flags = getFlags();
    // flag 4: the default case is explicit
    if( bIsDefaultCaseExplicit ) {
      flags |= UCfeFlags.SWITCH_EXPLICIT_DEFAULT;
    }
    else {
      flags &= ~UCfeFlags.SWITCH_EXPLICIT_DEFAULT;
    }
    setFlags( flags );
    // Throws if defaultFlowElement is null, but only after the field and flags have already been
    // updated.
    defaultFlowElement.addPreviousElement( this );
  }


  /**
   * Sets next control flow element in cause switch value is equal to certain switch case.
   *
   * @param caseValue
   *         The value of switch case.
   * @param flowElement
   *         The first control flow element in switch case block.
   * @param elementLocation
   *         {@link SourceLocation} of switch case block.
   */
  public void addCaseFlowElement( IntegerConstant caseValue, ControlFlowElement flowElement,
      SourceLocation elementLocation ) {
    addCaseFlowElement( (Constant)caseValue, flowElement, elementLocation );
  }


  /**
   * Sets next control flow element in cause switch value is equal to certain switch case.
   *
   * @param caseValue
   *         The value of switch case.
   * @param flowElement
   *         The first control flow element in switch case block.
   * @param elementLocation
   *         {@link SourceLocation} of switch case block.
   */
  @SuppressWarnings("boxing")
  public void addCaseFlowElement( Constant caseValue, ControlFlowElement flowElement,
      SourceLocation elementLocation ) {
    // The element replaced by a duplicate case value is not unlinked from this switch, so it keeps
    // this switch as a predecessor.
    _cases.put( caseValue.getValueObject(), new SwitchCase( caseValue, flowElement, elementLocation ) );
    flowElement.addPreviousElement( this );
  }


  /**
   * Sets next control flow element in cause switch value is included in range of certain switch case.
   *
   * @param beginValue
   *         The begin value of switch case range.
   * @param endValue
   *         The end value of switch case range or <code>null</code>.
   * @param flowElement
   *         The first control flow element in switch case block.
   * @param elementLocation
   *         {@link SourceLocation} of switch case block.
   */
  public void addCaseRangeFlowElement( IntegerConstant beginValue, IntegerConstant endValue,
      ControlFlowElement flowElement, SourceLocation elementLocation ) {
    // TODO handle range
    addCaseFlowElement( beginValue, flowElement, elementLocation );
  }


  /**
   * @see Conditional#replaceNextFlowElement(ControlFlowElement, ControlFlowElement)
   */
  public void replaceNextFlowElement( ControlFlowElement oldElement, ControlFlowElement newElement ) {
    // A null replacement is ignored with a warning and leaves every successor unchanged.
    if( newElement == null ) {
      Logger.INSTANCE.warn( "newElement is null" );
      return;
    }

    // replace default case flow element
    if( oldElement.equals( getDefaultFlowElement() ) ) {
      // Keeps the current explicit-default flag when retargeting the default case.
      setDefaultFlowElement( newElement, UControlFlowElement.checkFlag( this, UCfeFlags.SWITCH_EXPLICIT_DEFAULT ) );
    }

    // replace switch case flow elements
    for( Map.Entry<Object, SwitchCase> entry: _cases.entrySet() ) {
      SwitchCase switchCase = entry.getValue();
      if( oldElement.equals( switchCase.getFlowElement() ) ) {

        // A new SwitchCase is built with the new target, keeping the case's constant and source
        // location.
        entry.setValue( new SwitchCase( switchCase.getConstant(), newElement, switchCase.getSourceLocation() ) );
        // remove the old flow element binding
        ( (ControlFlowElement)(switchCase.getFlowElement()) ).removePreviousElement( this );
        // bind the new element
        newElement.addPreviousElement( this );
      }
    }
  }


  /**
   * Replaces the possible next flow elements returned by {@link #getPossibleNextFlowElements()}.
   */
  public void replaceNextFlowElements( IControlFlowElement[] nextFlowElements ) {
    // Overrides the computed successors until set again; passing null goes back to computing them
    // from cases and default.
    _nextFlowElements = nextFlowElements;
  }
}
