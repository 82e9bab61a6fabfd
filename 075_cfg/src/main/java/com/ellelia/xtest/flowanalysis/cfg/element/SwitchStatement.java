package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.Logger;
import com.ellelia.xtest.flowanalysis.cfg.building.ChangeableBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Encapsulate a switch statement from java language.. 
 */
public class SwitchStatement extends Conditional implements ISwitchStatement
{

  private static final long serialVersionUID = 1L;

  private ControlFlowElement _defaultFlowElement = null;
  /**
   * Keyed by the constant's value object rather than the Constant itself, so two distinct Constant
   * instances with the same value share one entry. The linked map keeps cases in insertion order
   * for getCases and the next-element list.
   */
  private final Map<Object, SwitchCase> _cases = new LinkedHashMap<Object, SwitchCase>();
  private IControlFlowElement [] _nextFlowElements = null;

  /**
   * Create an object with the given <code>controlValue</code> expression.
   * <code>controlValue</code> expression is a check for this statement, it is sometimes returned 
   * as a block end expression.
   * Block end expression is not a part of this statement (ie. it is not listed in the list of children, 
   * it's generally related to the block which owns this statement.
   * Inheriting classes suggestion for behaviour: return block's list of children 
   * (and condition, if not null)
  @param elementLocation A description of the element location in the program's source code.
  @param controlValue A simple expression which controls the execution of this statement.
   */
  public SwitchStatement (final SourceLocation elementLocation, 
                               final ISimpleExpression controlValue, 
                               final ChangeableBlock containingBlock)
  {
    super(elementLocation, controlValue, containingBlock);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void accept (final ICfgElementVisitor visitor)
  {
    visitor.visit(this);
  }
  
  /**
   * Accept the provided visitor. Call the visitor with type: {@link SwitchStatement}.
   * @param visitor the visitor to be called.
   */
  @Override
  public void accept (final IPathElementVisitor visitor)
  {
    visitor.visit(this);
  }
  
  /**
   * This <code>ControlFlowElement</code> to be executed if there is no execution path corresponding to
   * this switch value.
   * <li>Arbitrary bindings: one <code>ControlFlowElement</code> connected to one switch statement. 
   * (It cannot be connected to multiple switches, and a switch can have only one default <code>ControlFlowElement</code>,
   * ie. reassigned one will remove its binding with previous one.)
   */
  @Override
  public final IControlFlowElement getDefaultFlowElement ()
  {
    return _defaultFlowElement;
  }
  
  /**
   * Return cases in this switch statement. These are available through {@link SwitchCase}, and the check
   * expression returned there can be used to compare it to the return value of getConditionExpression().
   * @return the cases of this switch statement.
   */
  @Override
  public SwitchCase [] getCases ()
  {
    // Returns a fresh array each call, so callers may modify it without affecting the map.
    return _cases.values().toArray(new SwitchCase[_cases.size()]);
  }
  
  /**
   * Find a case with the given switchValue.
   * @param switchValue value for which a case should be returned.
   * @return a case with the given value or null (if not found).
   */
  @Override
  public SwitchCase getCase (final Constant switchValue)
  {
    // The lookup uses the value object, matching the key used in addCaseFlowElement; this returns
    // null when no case has that value.
    return _cases.get(switchValue.getValueObject());
  }
  
  /**
   * Return flow elements pointed by all cases and by the default flow element.
   */
  @Override
  public IControlFlowElement [] getPossibleNextFlowElements ()
  {
    // Once replaceNextFlowElements has set an array, it is returned unchanged, and later case or
    // default edits are not reflected here.
    if (_nextFlowElements != null) {
      return _nextFlowElements;
    }
    
    // A set removes duplicates when several cases, or a case and the default, lead to the same
    // element; the linked order puts cases first and the default last.
    Set<IControlFlowElement> nextElements = new LinkedHashSet<IControlFlowElement>(_cases.size());
    // Collect all nested flow elements from switch cases.
    final SwitchCase[] switchCases = _cases.values().toArray(new SwitchCase[_cases.size()]);
    for (SwitchCase switchCase : switchCases) {
      nextElements.add(switchCase.getFlowElement());
    }
    // Add the default flow element.
    if(_defaultFlowElement != null) {
      nextElements.add(_defaultFlowElement);
    }
    
    return UControlFlowElement.toArray(nextElements);
  }
  
  /**
   * Reset the default flow element of this switch statement and record whether the default case
   * is explicit.
   * @see #getDefaultFlowElement()
   */
  public void setDefaultFlowElement (final ControlFlowElement defaultFlowElement, final boolean bIsDefaultCaseExplicit)
  {
    // Unlink this switch from the old default's predecessors before replacing it, so the old
    // target no longer lists this switch as its predecessor.
    if (_defaultFlowElement != null) {
      _defaultFlowElement.removePreviousElement(this);
    }
    _defaultFlowElement = defaultFlowElement;
    
    // flag 4 marks an explicit default case
    long flags = getFlags();
    // Bit 4 of the flags records whether the default case was written explicitly; it is kept in
    // sync on every reassignment.
    if (bIsDefaultCaseExplicit) {
      flags |= UCfeFlags.SWITCH_EXPLICIT_DEFAULT;
    } else {
      flags &= ~UCfeFlags.SWITCH_EXPLICIT_DEFAULT;
    }
    setFlags(flags);

    // A null defaultFlowElement throws here, after the field and flags have already been changed.
    defaultFlowElement.addPreviousElement(this);
  }
  
  /**
   * Add a case to this switch statement. The case consists of the <code>IntegerConstant</code> (case value)
   * and the <code>ControlFlowElement</code> (the nearest execution path corresponding to this value).
   */
  public void addCaseFlowElement (final IntegerConstant caseValue, 
                                   final ControlFlowElement flowElement,
                                   final SourceLocation elementLocation)
  {
    addCaseFlowElement ((Constant) caseValue, flowElement, elementLocation);
  }
  
  /**
   * Add a case to this switch statement. The case consists of the <code>Constant</code> (case value)
   * and the <code>ControlFlowElement</code> (the nearest execution path corresponding to this value).
   * <li>Arbitrary bindings: a flowElement can be associated with many caseValues, but a caseValue
   * can be associated with only one flowElement.
   */
  public void addCaseFlowElement (final Constant caseValue, 
                                   final ControlFlowElement flowElement,
                                   final SourceLocation elementLocation)
  {
    // A second case with the same value replaces the first entry, but the earlier target still
    // lists this switch as a predecessor.
    _cases.put(caseValue.getValueObject(), new SwitchCase(caseValue, flowElement, elementLocation));
    flowElement.addPreviousElement(this);
  }

  /**
   * Add a case to this switch statement. The case range consists of two <code>Constant</code>s (case range 
   * begining and end value)
   * and the <code>ControlFlowElement</code> (the nearest execution path corresponding to this value).
   * For now the behaviour is to treat this as a single constant case with <code>beginValue</code>.
   */
  public void addCaseRangeFlowElement (
    final IntegerConstant beginValue, 
    final IntegerConstant endValue,
    final ControlFlowElement flowElement,
    final SourceLocation elementLocation)
  {
    // Only beginValue is recorded; endValue is ignored, so the values after the beginning of the
    // range get no case entry.
    addCaseFlowElement(beginValue, flowElement, elementLocation);
  }
  
  /**
   * Modify an execution path pointed by one or many <code>IntegerConstants</code>. May be unique or 
   * may be shared with many values. The purpose of this method is to keep consistence between
   * two ends of a connection.
   * @param newElement A new path pointer from the switch statement. If it is null, a warning is
   * logged and nothing is changed.
   */
  @Override
  public void replaceNextFlowElement (
    final ControlFlowElement oldElement,
    final ControlFlowElement newElement)
  {
    if (newElement == null) {
      Logger.INSTANCE.warn("newElement is null");
      return;
    }
    
    //if we are replacing a default element then set the default element to this new one
    if(oldElement.equals(getDefaultFlowElement())) {
      // Keeps the existing explicit-default flag so that replacing the target does not change
      // whether the default counts as explicit.
      setDefaultFlowElement(newElement, UControlFlowElement.checkFlag(this, UCfeFlags.SWITCH_EXPLICIT_DEFAULT));
    }
    
    //find any case that has an old element of out of the mapping and replace it with the new element.
    Map.Entry<Object, SwitchCase> entry = null;
    SwitchCase switchCase = null;
    for(Iterator<Map.Entry<Object, SwitchCase>> iter = _cases.entrySet().iterator(); iter.hasNext();) {
      entry = iter.next();
      switchCase = entry.getValue();
      if(oldElement.equals(switchCase.getFlowElement())) {
        // SwitchCase is immutable, so a new instance replaces the entry. Changing an entry's value
        // during iteration is allowed and does not invalidate the iterator.
        entry.setValue(new SwitchCase(switchCase.getConstant(), newElement, switchCase.getSourceLocation()));
        ((ControlFlowElement)switchCase.getFlowElement()).removePreviousElement(this);
        newElement.addPreviousElement(this);
      }
    }
  }
  
  /**
   * Overrides the computed next elements from getPossibleNextFlowElements; passing null returns to
   * computing them.
   */
  @Override
  public void replaceNextFlowElements (final IControlFlowElement[] nextFlowElements)
  {
    _nextFlowElements = nextFlowElements;
  }
}
