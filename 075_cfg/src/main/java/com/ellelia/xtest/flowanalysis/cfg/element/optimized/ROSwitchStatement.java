/*
 * Read-only switch statement holding an optional default branch and an insertion-ordered map from
 * each case constant's value object to its SwitchCase. After construction from a source,
 * initialize rebuilds each case so it targets the storage's counterpart of the source's target,
 * and it resolves the default the same way. readControlFlowElement instead fills the same map from
 * serialized cases. getCases returns the map's values in order, getCase looks a case up by
 * constant value, and getId folds the case constants into the base id.
 */
package com.ellelia.xtest.flowanalysis.cfg.element.optimized;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISwitchStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.SwitchCase;
import com.ellelia.xtest.flowanalysis.cfg.element.storage.IFAElementsStorage;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Represents a switch statement.
 */
public class ROSwitchStatement extends ROConditional implements ISwitchStatement {

  private static final long serialVersionUID = 1L;

  /**
   * Control flow element (IReadOnlyCfgElement) that is performed when no case values
   * match switch value.
   */
  private IControlFlowElement _defaultFlowElement = null;

  /**
   * Collection of switchCases.
   */
  private final Map<Object, SwitchCase> _cases = new LinkedHashMap<Object, SwitchCase>();

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement#readControlFlowElement(com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor)
   */
  @Override
  public void readControlFlowElement( ICfgReadProcessor aReader ) {
    super.readControlFlowElement( aReader );
    _defaultFlowElement = aReader.readCFE( _DEFAULT );
    SwitchCase[] aCases = aReader.readSwitchCaseArray( _CASES );
    for( int i = 0; i < aCases.length; i++ ) {
      // Cases are keyed by the constant's value object, so two cases whose constants hold equal
      // values collapse into one entry: the later SwitchCase replaces the earlier, and the key
      // keeps its first position.
      _cases.put( aCases[i].getConstant().getValueObject(), aCases[i] );
    }
  }

  /**
   * Default constructor used for serialization mechanism.
   */
  public ROSwitchStatement() {
  }

  /**
   * Links source {@link ISwitchStatement} to this switch statement element. Used by {@link FAElementsStorage}.
   * 
   * @param aSource IReadOnlyCfgElement to serialize
   */
  public ROSwitchStatement( ISwitchStatement aSource ) {
    super( aSource );
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.cfg.element.IReadOnlyCfgElement#accept(com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor)
   */
  @Override
  public void accept( ICfgElementVisitor aVisitor ) {
    aVisitor.visit( this );
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement#accept(com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor)
   */
  @Override
  public void accept( IPathElementVisitor aVisitor ) {
    aVisitor.visit( this );
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement#initialize(com.ellelia.xtest.flowanalysis.cfg.element.storage.IFAElementsStorage,
   * com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement)
   */
  @Override
  public void initialize( IFAElementsStorage aStorage,
                          IControlFlowElement aSource ) {
    // The base state is set up first; the loop and default handling below then map each source
    // branch to the element the storage holds for it.
    super.initialize( aStorage, aSource );
    ISwitchStatement aSwitchStatement = (ISwitchStatement)aSource;
    SwitchCase[] aCases = aSwitchStatement.getCases();
    for( int i = 0; i < aCases.length; i++ ) {
      IControlFlowElement caseFlowElement = aStorage.getCFE( aCases[i].getFlowElement() );
      // A new SwitchCase is built instead of reusing the source's, so its flow element points into
      // the storage while the constant and source location carry over.
      _cases.put( aCases[i].getConstant().getValueObject(), new SwitchCase( aCases[i].getConstant(), caseFlowElement,
                                                                            aCases[i].getSourceLocation() ) );
    }
    IControlFlowElement defaultFlowElement = aSwitchStatement.getDefaultFlowElement();
    // A switch with no default leaves the field null, and both getId and the writer see that null.
    if( defaultFlowElement != null ) {
      _defaultFlowElement = aStorage.getCFE( defaultFlowElement );
    }
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.cfg.element.ISwitchStatement#getDefaultFlowElement()
   */
  @Override
  public IControlFlowElement getDefaultFlowElement() {
    return _defaultFlowElement;
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.cfg.element.ISwitchStatement#getCases()
   */
  @Override
  public SwitchCase[] getCases() {
    return _cases.values().toArray( new SwitchCase[_cases.values().size()] );
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.cfg.element.ISwitchStatement#getCase(com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant)
   */
  @Override
  public SwitchCase getCase( Constant aSwitchValue ) {
    // The lookup uses the value object, so any Constant whose value equals a case's value finds
    // that case; an unmatched value returns null, not the default branch.
    return _cases.get( aSwitchValue.getValueObject() );
  }

  @Override
  public int getId() {
    int id = super.getId();
    SwitchCase[] aCases = getCases();
    for( int i = 0; i < aCases.length; i++ ) {
      // XOR makes the result independent of case order: a base id of 16 with case ids 3 and 5
      // gives 16 ^ 3 ^ 5 = 22 in either order, and two equal case ids cancel out.
      id ^= aCases[i].getConstant().getId();
    }
    if( _defaultFlowElement != null ) {
      // This is added after the XOR, so the example above with a default branch yields 22 + 0x80 =
      // 150.
      id += 0x80;
    }
    return id;
  }

  private static final String _DEFAULT = "default";
  private static final String _CASES = "cases";

  @Override
  public void processControlFlowElement( ICfgProcessor aWriter ) {
    super.processControlFlowElement( aWriter );
    // The default is passed under "default" and the cases under "cases", the same keys
    // readControlFlowElement reads them back with.
    aWriter.processCfeId( _defaultFlowElement, _DEFAULT );
    aWriter.processSwitchCaseArray( _cases.values().toArray( new SwitchCase[_cases.size()] ), _CASES );
  }

}
