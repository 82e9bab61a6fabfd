package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.FAExtensions;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.util.IdentityHashMap;
import java.util.List;

/**
 * An implementation of the {@link ILocation} interface.
 * Used to solve the problems of simulations, when assigning a value to a structure,
 * you may need to change the type of associated region.
 */
public final class Location implements ILocation, IDeepCloneable {
  
  /**
   * Invariant: exactly one of _region and _regionType describes the target; _regionType is used
   * only while _region is null.
   */
  private Region _region = null;
  private RefineableGeneralType _regionType = null;
  private SimulationState _simulationState = null;
  
  /**
   * With a null region the target type is taken from the reference value and this location is
   * registered under that type until initializeReferenceTargetRegion creates the region.
   */
  public Location( Region region, Value referenceValue, SimulationState simulationState ) {
    _region = region;
    _simulationState = simulationState;
    if( _region == null ) {
      _regionType = _simulationState.getValueType( referenceValue );
      simulationState.getRegionTypeLocationMap().put( _regionType, this );
    }
  }

  /**
   * The clone is put into the map before its fields are cloned, so cycles back to this location
   * resolve to the same clone.
   */
  public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
    Location clone = (Location)super.clone();
    clones.put( this, clone );

    if( _region == null ) {
      if( _regionType != null ) {
        clone._regionType = UDeepCloning.getClone( clones, _regionType );
      }
    } else {
      clone._region = UDeepCloning.getClone( clones, _region );
    }
    
    // The simulation state is cloned through the same map, so the clone points to the cloned state
    // and not the original.
    clone._simulationState = UDeepCloning.getClone( clones, _simulationState );
    
    return clone;
  }
  
  /**
   * Compared to the <code>getArrayRegion</code>, this method adds the part 
   * for switching the index to the right element of array.
   * 
   * @return The array element ragion, found using the array element type and index.
   */
  public Region getArrayElementRegion( 
    ISimulationContext context, 
    IModelGeneralType arrayElementType,
    IModelGeneralType arrayType,
    Value arrayIndex )
  {
    // The component type is updated again because getArrayRegion may return either an existing
    // region or a newly created one.
    ArrayRegion arrayRegion = getArrayRegion( context, arrayElementType, arrayType );
    FAExtensions.getSimulatorExtension().updateComponentType( arrayRegion, arrayElementType );
    
    return _simulationState.getArrayElementRegion( context, arrayRegion, arrayIndex );
  }

  /**
   * Automatically updates the type of the region to a compartible one.
   * Also, creates a new region if it is impossible to make type compartible.
   * 
   * @return The array region, found using the array element type.
   */
  public ArrayRegion getArrayRegion( 
    ISimulationContext context, 
    IModelGeneralType arrayElementType,
    IModelGeneralType arrayType )
  {
    // An existing array region is kept only when its element type is compatible, otherwise it is
    // replaced and its values are lost.
    if( _region instanceof ArrayRegion ) {
      ArrayRegion currentArrayRegion = (ArrayRegion)_region;
      FAExtensions.getSimulatorExtension().updateComponentType( currentArrayRegion, arrayElementType );
      
      if( areArrayElementTypesCompatible( currentArrayRegion.getGeneralType(), arrayElementType )) {
        refineArrayLength( context, currentArrayRegion, arrayType );
        return currentArrayRegion;
      } else {
        return setNewArrayRegion( arrayType, context );
      }
    } else {
      // A non-array target becomes the candidate element at index zero of the new array.
      Region zeroElementRegion = _region;
      return setNewArrayRegion( arrayElementType, arrayType, zeroElementRegion, context );
    }
  }

  private ArrayRegion setNewArrayRegion( 
    IModelGeneralType arrayElementType,
    IModelGeneralType arrayType,
    Region zeroElementRegion, 
    ISimulationContext context )
  {
    // The new array gets a fresh unknown value, so no earlier facts about the old target apply to
    // it.
    ArrayRegion result = _simulationState.createArrayRegion( context, arrayType, false );
    FAExtensions.getSimulatorExtension().updateComponentType( result, arrayElementType );
    
    UnknownValue value = _simulationState.createUnknownValue();
    _simulationState.setValue( result, value );
    
    // A structure typed as an array is switched to its component type, because it now stands for a
    // single element.
    if( _region instanceof StructureRegion ) {
      RefineableGeneralType structureType = ((StructureRegion)_region).getGeneralType();
      if( structureType.isArray() ) {
        structureType.switchToComponentType();
      }
    }
    
    // The zero element has to be set before changeRegion, which removes the old region when it is
    // not reused.
    setZeroElement( context, arrayElementType, zeroElementRegion, result );
    changeRegion( result, context );
    
    return result;
  }
  
  public Region getReferenceTarget() {
    return _region;
  }

  /**
   * Adapts the target region to the access type, which may replace _region, so callers should use
   * the returned region.
   */
  public Region getReferenceTarget( ISimulationContext context, IModelGeneralType accessType ) {
    if( _region == null ) {
      setNewScalarRegion( accessType, context );
      return _region;
    }

    IModelType simpleType = accessType.getSimpleType();
    if( _region instanceof ArrayRegion ) {
      ArrayRegion currentArrayRegion = (ArrayRegion)_region;
      
      if( !areArrayElementTypesCompatible( currentArrayRegion.getGeneralType(), accessType )) {
        createCompatibleArrayRegion( context, currentArrayRegion, 
          UModelGeneralType.getArrayTypeOfUnknownSize( accessType ));
      }

      RefineableGeneralType refineableComponentType = currentArrayRegion.getGeneralType().getComponentType();
      FAExtensions.getSimulatorExtension().updateType( refineableComponentType, simpleType );

      // An access through a pointer to an array reads the element at index zero.
      return _simulationState.getArrayElementRegion( 
        context, (ArrayRegion)_region, UConstant.getZero( accessType.getLanguageDialect() ));
    } else if( _region instanceof StructureRegion ) {
      StructureRegion structureRegion = (StructureRegion)_region;
      
      // An access of the first field's type resolves to that field region, without changing the
      // structure.
      Region firstFieldRegion = USimulationState.getFirstFieldRegion( _simulationState, structureRegion, accessType );      
      if( firstFieldRegion != null ) {
        return firstFieldRegion;
      } else if( simpleType == null ) {
        if( !accessType.isTypeParameter() ) {
          // Set scalar region instead of structure region if the structure type 
          // is unspecified and there are no known field regions.
          setNewScalarRegion( accessType, context );
        }
      } else {
        RefineableType refineableType = structureRegion.getType();
        
        // Extend the current region type by the accessed type if they are related,
        // otherwise switch to a structure of the accessed type.
        if( refineableType.canBeAssignableFrom( simpleType ) ||
            refineableType.canBeAssignedTo( simpleType ) ) 
        {
          refineableType.setImplements( simpleType );
        } else {
          IModelGeneralType structureType = 
            USimulationState.getStructureType( structureRegion ).toGeneralType();
          switchToStructureType(context, simpleType, structureType);
        }
      }
    } else {
      // Whatever is not an array and not a structure is expected to be a ScalarRegion here.
      IModelGeneralType regionType = ((ScalarRegion)_region).getType();

      if( simpleType != null && !accessType.isReference() ) {
        switchToStructureType(context, simpleType, regionType);
      } else if( !arePrimitiveOrPointerTypesCompatible( accessType, regionType )) {
        setNewScalarRegion( accessType, context );
      }
    }

    return _region;
  }
  
  public RefineableGeneralType getReferenceTargetType() {
    if( _region instanceof CompoundRegion ) {
      return ((CompoundRegion)_region).getGeneralType();
    } else {
      return _regionType;
    }
  }
  
  /**
   * Precondition: _region is null and _regionType is set. The entry moves from the type map to the
   * region map.
   */
  public void initializeReferenceTargetRegion() {   
    _simulationState.getRegionTypeLocationMap().remove( _regionType );
    
    _region = _regionType.createRegion( _simulationState );
    _regionType = null;
   
    _simulationState.getRegionLocationMap().put( _region, this );
  }

  public final void setCompoundRegion( ISimulationContext context, CompoundRegion compoundRegion ) {
    if( _region instanceof ArrayRegion ) {
      // The incoming compound region is assumed to be an array whenever the current one is.
      ArrayRegion arrayRegion = (ArrayRegion)compoundRegion;
      setZeroElement( 
        context, 
        arrayRegion.getGeneralType().getInitialComponentType(), 
        _region, 
        arrayRegion );
    }
    
    changeRegion( compoundRegion, context );
  }
  
  /**
   * Converts the scalar region to a structure, that must becomes the the current value of a location.
   * Modifies #_region and its entries in the _simulationState.
   * 
   * @param context The simulation context.
   * @param simpleType The simple type which may be nested to the current _region.
   * @param regionType The type of current _region.
   */
  private void switchToStructureType( 
    ISimulationContext context, IModelType simpleType, IModelGeneralType regionType )
  {
    List<IModelField> pathToFirstField = 
      USimulationState.getPathToFirstField( regionType, simpleType );
    
    // A null path means simpleType has no first field leading to regionType, so a plain structure
    // of that type is built.
    if( pathToFirstField != null ) {    
      Region linkRegion = _region; 
      // Walks up the enclosing regions while a binding matches the last field of the path,
      // shortening the path each time.
      boolean bWalkedUp = true;
      while( bWalkedUp && !pathToFirstField.isEmpty() ) {
        bWalkedUp = false;
        for( SubRegionBinding binding : 
             context.getSimulationState().getSubRegionBindings( linkRegion ))
        {
          if( binding.getSubRegionKey().equals( 
            pathToFirstField.get( pathToFirstField.size() - 1 )))
          {
            pathToFirstField.remove( pathToFirstField.size() - 1 );
            linkRegion = binding.getContainingRegion();
            bWalkedUp = true;
            break;
          }
        }
      }
      
      // An empty path means the current region already sits inside a structure of the wanted type,
      // so that outer region is reused.
      if( pathToFirstField.isEmpty() ) {
        changeRegion( linkRegion, context );
      } else {
        StructureRegion structureRegion = 
          _simulationState.createStructureRegion( regionType, simpleType, false );
        
        Region fieldRegion = structureRegion;
        int pathSize = pathToFirstField.size();
        // Descends through all fields except the last, and the current region is bound to the last
        // one in the innermost structure; the outermost structure becomes the target.
        for(int i = 0; i < pathSize - 1; i++ ) {
          IModelField field = pathToFirstField.get( i );
          fieldRegion = context.getSimulationState().getFieldRegion( (StructureRegion)fieldRegion, field );
        }
        
        context.getSimulationState().setFieldRegion( 
          (StructureRegion)fieldRegion, pathToFirstField.get( pathSize - 1 ), linkRegion );
        changeRegion( structureRegion, context );
      }
    } else {
      setNewStructureRegion( regionType, simpleType, context );
    }
  }

  /**
   * Completely replaces the old region with the new one.
   * The values assigned to the old region are lost.
   */
  private void changeRegion( Region newRegion, ISimulationContext context ) {
    Region oldRegion = _region;
    
    // Replace the old region with the new one in the region location map.
    _simulationState._regionLocationMap.remove( oldRegion );
    _region = newRegion;
    _simulationState._regionLocationMap.put( _region, this );
    
    // Remove all old binds once all the stuff is done.
    if( oldRegion != null ) {
      context.getListener().copyTracking( oldRegion, _region );
      SimulationState.removeRegion( oldRegion, context );
    }
  }
  
  private static void refineArrayLength( 
    ISimulationContext context,
    ArrayRegion currentArrayRegion, 
    IModelGeneralType arrayType )
  {
    int[] aDimensions = arrayType.getDimensions();
    Value currentLength = currentArrayRegion.getLength();
    // Only a positive first dimension refines the length, for example a dimension of 10 binds an
    // unknown length to the constant 10.
    if( aDimensions.length > 0 ) {
      int firstDimension = aDimensions[0];
      if( firstDimension > 0 ) {
        if( currentLength instanceof UnknownValue ) {
          Modifications.apply( context, new ValueChange( 
            (UnknownValue)currentLength, UConstant.get( firstDimension, context.getLanguageDialect() )));
        }
      }
    }
  }

  private ArrayRegion setNewArrayRegion( 
     IModelGeneralType arrayType,
     ISimulationContext context )
  {
    ArrayRegion result = _simulationState.createArrayRegion( context, arrayType, false );
    changeRegion( result, context );
    return result;
  }

  private void createCompatibleArrayRegion( ISimulationContext context, 
    ArrayRegion currentArrayRegion, IModelGeneralType arrayType )
  {
    ArrayRegion newRegion = _simulationState.createArrayRegion( context, arrayType, false );

    // Manually replace region with the new one, since some bindings require the old region.
    _simulationState._regionLocationMap.remove( currentArrayRegion );
    _region = newRegion;
    _simulationState._regionLocationMap.put( _region, this );
    
    // Keep the old region reachable through its own location and a scalar region referring to it.
    ILocation oldLocation = _simulationState.createLocation( 
      currentArrayRegion, USimulationState.getRegionValue( context, currentArrayRegion ));
    _simulationState._regionLocationMap.put( currentArrayRegion, oldLocation );
    
    Value reference = _simulationState.createReference( currentArrayRegion );
    ScalarRegion result = _simulationState.createScalarRegion( 
      currentArrayRegion.getGeneralType().getInitialComponentType() );
    _simulationState.setValue( result, reference );
    
    context.getListener().copyTracking( currentArrayRegion, _region );
    
    // Keep size constraints of current region by creating new constraints using the new one.
    Value oldLength = currentArrayRegion.getLength();
    // The constraint oldLength = newLength * 1 links the old length to the new one, so earlier
    // facts about the size still hold.
    if( oldLength instanceof UnknownValue ) {
      _simulationState.createBinaryExpressionFact( 
        (UnknownValue)oldLength,
        new BinaryExpression( BinaryOperator.TIMES,
          (UnknownValue)newRegion.getLength(),
          UConstant.get( 1, arrayType.getLanguageDialect() )));
    }
  }
  
  private void setNewScalarRegion( IModelGeneralType type, ISimulationContext context ) {
    changeRegion( _simulationState.createScalarRegion( type ), context );
  }

  private void setNewStructureRegion( 
    IModelGeneralType generalType, IModelType modelType, ISimulationContext context ) 
  {
    changeRegion( _simulationState.createStructureRegion( generalType, modelType, false ), context );
  }

  private void setZeroElement( 
    ISimulationContext context,
    IModelGeneralType arrayElementType, 
    Region zeroElementRegion, 
    ArrayRegion parent ) 
  {
    boolean bCanCurrentReferenceTargetBeZeroElement;
    if( zeroElementRegion instanceof ScalarRegion ) {
      bCanCurrentReferenceTargetBeZeroElement = areArrayElementTypesCompatible( 
          ((ScalarRegion)zeroElementRegion).getType(), arrayElementType );
    } else {
      // A non-scalar region can become the zero element only when the element type is simple.
      bCanCurrentReferenceTargetBeZeroElement = arrayElementType.isSimple();
    }
    
    if( bCanCurrentReferenceTargetBeZeroElement ) {
      _simulationState.setArrayElementRegion(
        context, parent, UConstant.getZero( arrayElementType.getLanguageDialect() ), zeroElementRegion );
    } else if( zeroElementRegion != null ) {
      SimulationState.removeRegion( zeroElementRegion, context );      
    }
  }

  private static boolean areArrayElementTypesCompatible( 
    IModelGeneralType accessType, IModelGeneralType regionType ) 
  {
    IModelType regionSimpleType = regionType.getSimpleType();
    IModelType accessSimpleType = accessType.getSimpleType();
    if( regionSimpleType != null && accessSimpleType != null ) {
      return regionSimpleType.isAssignableFrom( accessSimpleType ) || 
        accessSimpleType.isAssignableFrom( regionSimpleType );
    } else {
      return arePrimitiveOrPointerTypesCompatible( accessType, regionType );
    }
  }

  private static boolean areArrayElementTypesCompatible( 
    RefineableGeneralType arrayType, IModelGeneralType accessElementType ) 
  {
    RefineableGeneralType elementRefineableType = arrayType.getComponentType();
    if( elementRefineableType == null ) {
      IModelGeneralType componentType = arrayType.getInitialComponentType();
      return arePrimitiveOrPointerTypesCompatible( componentType, accessElementType );
    } else {
      RefineableType.CheckResult checkResult = elementRefineableType.isAssignableTo( accessElementType );
      // A null check result is treated as compatible.
      if( checkResult == null )  {
        return true;
      }

      return checkResult.isAssignableTo();
    }
  }

  private static boolean arePrimitiveOrPointerTypesCompatible( 
    IModelGeneralType accessType, IModelGeneralType regionType )
  {
    // Any pointer or by-reference type on either side counts as compatible.
    if( UModelGeneralType.isPointerOrByRef( accessType ) ||
        UModelGeneralType.isPointerOrByRef( regionType ) ) 
    {
      return true;
    }

    if( UModelGeneralType.binaryEqualTypes( 
        UModelGeneralType.stripTypedefsVolatileConstAndAtomic( accessType ),
        UModelGeneralType.stripTypedefsVolatileConstAndAtomic( regionType ) ))
    {
      return true;
    }

    return false;
  }
}
