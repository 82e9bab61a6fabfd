/*
 * Read-only switch element that maps each case constant's value object to its SwitchCase, plus an
 * optional default target. initialize fills the cases and the default by resolving each source
 * target through storage.getCFE; readControlFlowElement fills them from a reader instead.
 * processControlFlowElement writes the default id and the case array under the same keys the
 * reader uses. The copying constructor copies neither, so initialize or reading must run before
 * the cases or the default are used.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building.optimized;

import com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.ISwitchStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.SwitchCase;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.Constant;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.flowanalysis.api.path.IPathElementVisitor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A read-only implementation of the Switch CFE.
 */
public class ROSwitchStatement extends ROConditional implements ISwitchStatement {
  
  private static final long serialVersionUID = 1;

  private IControlFlowElement _defaultFlowElement = null;
  /**
   * Keyed by the constant's value object in insertion order; a later case with an equal value
   * replaces the earlier one but keeps the earlier slot in iteration order.
   */
  private final Map<Object, SwitchCase> _cases = new LinkedHashMap<Object, SwitchCase>();

  private static final String _DEFAULT = "default"; //$NON-NLS-1$
  private static final String _CASES = "cases"; //$NON-NLS-1$
  
  public ROSwitchStatement(){}
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void readControlFlowElement( ICfgReadProcessor reader ) {
    super.readControlFlowElement( reader );
    
    _defaultFlowElement = reader.readCFE( _DEFAULT );
    SwitchCase[] aCases = reader.readSwitchCaseArray( _CASES );
    
    for( int i = 0; i < aCases.length; ++i ) {
      // Same keying as initialize, so getCase also works on loaded graphs.
      _cases.put( aCases[ i ].getConstant().getValueObject(), aCases[ i ] );
    }
  }

  ROSwitchStatement( ISwitchStatement source ) {
    super( source );
  }
  
  /**
   * {@inheritDoc}
   */
  public void accept( ICfgElementVisitor visitor ) {
    visitor.visit( this );
  }

  /**
   * {@inheritDoc}
   */
  public void accept( IPathElementVisitor visitor ) {
    visitor.visit( this );
  }
 
  /**
   * {@inheritDoc}
   */
  public void initialize( IFAElementsStorage storage, IControlFlowElement source ) {
    super.initialize( storage, source );
    
    ISwitchStatement switchStatement = ( ISwitchStatement )source;
    
    SwitchCase[] aCases = switchStatement.getCases();
    for( int i = 0; i < aCases.length; ++i ) {
      // The case target is swapped for the storage's counterpart, so the read-only switch points
      // at read-only elements.
      IControlFlowElement caseFlowElement = storage.getCFE( aCases[ i ].getFlowElement() );
      _cases.put( aCases[ i ].getConstant().getValueObject(),
          new SwitchCase( aCases[ i ].getConstant(), caseFlowElement, aCases[ i ].getSourceLocation() ) );
    }
    
    IControlFlowElement defaultFlowElement = switchStatement.getDefaultFlowElement();
    // Without a default the field stays null, and getId then adds nothing for it.
    if( defaultFlowElement != null ) {
      _defaultFlowElement = storage.getCFE( defaultFlowElement );
    }
  }

  /**
   * {@inheritDoc}
   */
  public IControlFlowElement getDefaultFlowElement() {
    return _defaultFlowElement;
  }

  /**
   * {@inheritDoc}
   */
  public SwitchCase[] getCases() {
    // Cases come back in map insertion order, which is the order of the source or of the reader.
    return _cases.values().toArray( new SwitchCase[ _cases.values().size() ] );
  }

  /**
   * {@inheritDoc}
   */
  public SwitchCase getCase( Constant switchValue ) {
    // Matches by value object, so any Constant with an equal value finds the case; null when no
    // case matches.
    return _cases.get( switchValue.getValueObject() );
  }
  
  /**
   * {@inheritDoc}
   */
  public int getId() {
    // XORs each case constant's id into the superclass id, then adds 128 if a default exists; for
    // example, super 5 with case ids 1 and 2 gives 5^1=4, 4^2=6, or 134 with a default. XOR makes
    // the case order irrelevant.
    int id = super.getId();
    
    SwitchCase[] aCases = getCases();
    for( int i = 0; i < aCases.length; ++i ) {
      id ^= aCases[ i ].getConstant().getId();
    }
    
    if( _defaultFlowElement != null ) {
      id += 128;
    }
    return id;
  }

  /**
   * {@inheritDoc}
   */
  public void processControlFlowElement( ICfgProcessor writer ) {
    super.processControlFlowElement( writer );
    
    writer.processCfeId( _defaultFlowElement, _DEFAULT );
    writer.processSwitchCaseArray( _cases.values().toArray( new SwitchCase[ _cases.size() ] ), _CASES );
  }
}
