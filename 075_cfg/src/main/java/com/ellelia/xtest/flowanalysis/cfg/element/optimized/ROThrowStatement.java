/*
 * Read-only throw statement that stores the thrown expression as the single main accessed value of
 * its control flow base. It keeps the thrown types as model identifiers, not model objects.
 * getThrownValue casts accessed value 0 back to ITyped, and getThrownTypes resolves the
 * identifiers into model types. The identifiers are written and read under the "thrownTypes" key
 * after the base data, and the id is the base id plus 0x08.
 */
package com.ellelia.xtest.flowanalysis.cfg.element.optimized;

import com.ellelia.xtest.flowanalysis.cfg.dumper.VariableWrapper;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IThrowStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.models.IModelId;
import com.ellelia.xtest.language.api.models.ModelIdFactory;
import com.ellelia.xtest.language.api.models.util.LanguageModelUtils;

public class ROThrowStatement extends ROControlFlowElement implements IThrowStatement {

  private static final long serialVersionUID = 1L;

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

  /**
   * Default constructor used for serialization mechanism.
   */
  public ROThrowStatement() {
  }

  /**
   * Links source {@link IThrowStatement} to this "throw statement" element. Used by {@link FAElementsStorage}.
   * 
   * @param aSource IReadOnlyCfgElement to serialize
   */
  public ROThrowStatement( IThrowStatement aSource ) {
    // The unwrapped thrown value goes into a one-element array, which is why getThrownValue can
    // read index 0 without a length check.
    super( aSource, new ISimpleExpression[] { VariableWrapper.unwrap( aSource.getThrownValue() ) },
        VariableWrapper.unwrapAll( aSource.getAdditionalAccessedValues() ) );
    // Field initializers run after the super call and before this line, so this assignment
    // replaces the empty default declared below.
    _aThrownTypes = ModelIdFactory.getArrayOfModelIdentifiers( aSource.getThrownTypes() );
  }

  /** An array of thrown types. */
  private IModelId<IModelGeneralType>[] _aThrownTypes =
      ModelIdFactory.getArrayOfModelIdentifiers( IModelGeneralType.EMPTY );

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.cfg.element.IReadOnlyThrowStatement#getThrownValue()
   */
  @Override
  public ITyped getThrownValue() {
    // The cast requires the value stored at slot 0 to implement ITyped.
    return (ITyped)getAccessedValues()[0];
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement#getThrownTypes()
   */
  @Override
  public IModelGeneralType[] getThrownTypes() {
    // Converts the stored identifiers back into a list of models and copies that list into an
    // array sized by the identifier count.
    return LanguageModelUtils.arrayOfIdentifiersToListOfModels( _aThrownTypes )
        .toArray( new IModelGeneralType[_aThrownTypes.length] );
  }

  @Override
  public int getId() {
    // For example, a base id of 5 yields 13.
    return super.getId() + 0x08;
  }

  @Override
  public final IControlFlowElement getCfgElement() {
    return this;
  }

  private static final String _THROWN_TYPES = "thrownTypes";

  @Override
  public void processControlFlowElement( ICfgProcessor aWriter ) {
    super.processControlFlowElement( aWriter );
    aWriter.processModelIdArray( _aThrownTypes, _THROWN_TYPES );
  }

  @Override
  public void readControlFlowElement( ICfgReadProcessor aReader ) {
    super.readControlFlowElement( aReader );
    // Replaces the identifiers with those read under the same key that processControlFlowElement
    // writes.
    _aThrownTypes = aReader.readModelArray( _THROWN_TYPES, IModelGeneralType.class );
  }
}
