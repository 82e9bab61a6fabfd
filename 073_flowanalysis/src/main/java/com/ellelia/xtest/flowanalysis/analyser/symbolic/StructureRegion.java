/*
 * Region for a compound type whose sub-regions are keyed by field. Two fields count as the same
 * key when their names, declaring types and field types all match, so equal fields from different
 * model objects share one sub-region. A warning is logged for a type that is not simple and a
 * debug message for an incomplete type, but the region is built either way.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.common.collections.IObjectComparator;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.util.Map;

/**
 * The class represents structures, unions and classes.
 */
public final class StructureRegion extends CompoundRegion<IModelField> {

  public StructureRegion( IModelGeneralType generalType, IModelType type, boolean isDefined ) {
    this( createSimple( generalType, type, isDefined ) );
  }

  public StructureRegion( RefineableGeneralType type ) {
    super( type, new IObjectComparator<IModelField>() {
      @Override
      public int hashCode( IModelField element ) {
        // Hashing by name alone puts matching fields in the same bucket, and equals then also
        // compares both types for binary equality.
        return element.getName().hashCode();
      }

      @Override
      public boolean equals( IModelField first, IModelField second ) {
        return first.getName().equals( second.getName() )
               && UModelGeneralType.binaryEqualTypes( first.getDeclaringType(), second.getDeclaringType() )
               && UModelGeneralType.binaryEqualTypes( first.getGeneralType(), second.getGeneralType() );
      }
    } );
    if( type.getSimpleType() == null ) {
      Logger.INSTANCE.warn( "PR72438: type of structure region should be simple" ); //$NON-NLS-1$
    }
  }

  @Override
  public final void accept( IRegionVisitor regionVisitor ) {
    regionVisitor.visitStructureRegion( this );
  }

  @Override
  public Region createSimilarRegion( AbstractSimulationState simulationState ) {
    // Creates a new region of the same general type through the simulation state.
    return simulationState.createStructureRegion( getGeneralType() );
  }

  public Region getFieldRegion( IModelField field ) {
    return getSubRegion( field );
  }

  public final RefineableType getType() {
    return getGeneralType().getSimpleType();
  }

  public Region getFirstFieldRegion() {
    // Searches the field sub-regions currently held for one at offset 0. If several fields sit at
    // offset 0, whichever the entry set yields first is returned, and null is returned if none is
    // found.
    for( Map.Entry<IModelField, Region> entry : getSubRegionsEntrySet() ) {
      if( entry.getKey().getOffset() == 0 ) {
        return entry.getValue();
      }
    }
    return null;
  }

  private static RefineableGeneralType createSimple( IModelGeneralType generalType,
                                                     IModelType type,
                                                     boolean isDefined ) {
    if( UFlags.isIncomplete( type.getFlags() ) ) {
      Logger.INSTANCE.debug( UFormat.format( "PR72438: type of structure region is incomplete:", //$NON-NLS-1$
                                             type ) );
    }
    return RefineableGeneralType.createSimple( generalType, type, isDefined );
  }
}
