/*
 * Read-only throw element: the thrown value is stored as the single accessed value given to the
 * superclass, and the possible thrown types are held as model identifiers rather than models.
 * getThrownTypes turns the identifiers back into models through LanguageModelUtils.
 * processControlFlowElement writes the identifiers under "thrownTypes" after the superclass
 * fields, and the reader restores them under the same key after them.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building.optimized;

import com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IThrowStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.building.VariableWrapper;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ITyped;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.flowanalysis.api.path.IPathElementVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.models.IModelId;
import com.ellelia.xtest.language.api.models.ModelIdFactory;
import com.ellelia.xtest.language.api.models.util.LanguageModelUtils;

/**
 * A read-only implementation of the Throw CFE.
 */
public class ROThrowStatement extends ROControlFlowElement implements IThrowStatement {
  
  private static final long serialVersionUID = 1;
  
  /**
   * Starts as an empty identifier array, so an element that was neither copied nor read reports no
   * thrown types.
   */
  private IModelId<IModelGeneralType>[] _aThrownTypes =
      ModelIdFactory.getArrayOfModelIdentifiers( IModelGeneralType.EMPTY );

  private static final String _THROWN_TYPES = "thrownTypes"; //$NON-NLS-1$
  
  public ROThrowStatement(){}

  /**
   * {@inheritDoc}
   */
  @Override
  public void readControlFlowElement( ICfgReadProcessor reader ) {
    super.readControlFlowElement( reader );
    
    _aThrownTypes = reader.readModelArray( _THROWN_TYPES, IModelGeneralType.class );
  }

  ROThrowStatement( IThrowStatement source ) {
    // The thrown value is placed in accessed-value slot 0, which getThrownValue depends on.
    super( source, 
           new ISimpleExpression[]{ VariableWrapper.unwrap( source.getThrownValue() ) },
           VariableWrapper.unwrapAll( source.getAdditionalAccessedValues() ) );
    
    _aThrownTypes = ModelIdFactory.getArrayOfModelIdentifiers( source.getThrownTypes() );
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
  public ITyped getThrownValue() {
    // The cast expects slot 0 to hold a value implementing ITyped, as the copying constructor puts
    // the thrown value there.
    return ( ITyped )getAccessedValues()[ 0 ];
  }

  /**
   * {@inheritDoc}
   */
  public IModelGeneralType[] getThrownTypes() {
    // Resolves the identifiers to models and copies them into an array sized by the identifier
    // count.
    return LanguageModelUtils.arrayOfIdentifiersToListOfModels( _aThrownTypes )
        .toArray( new IModelGeneralType[ _aThrownTypes.length ] );
  }

  /**
   * {@inheritDoc}
   */
  public int getId() {
    // Offsets the superclass id by 8; for example, a superclass id of 10 gives 18.
    return super.getId() + 8;
  }
  
  /**
   * {@inheritDoc}
   */
  public final IControlFlowElement getCfgElement() {
    return this;
  }
  
  /**
   * {@inheritDoc}
   */
  public void processControlFlowElement( ICfgProcessor writer ) {
    super.processControlFlowElement( writer );
    
    writer.processModelIdArray( _aThrownTypes, _THROWN_TYPES );
  }
}
