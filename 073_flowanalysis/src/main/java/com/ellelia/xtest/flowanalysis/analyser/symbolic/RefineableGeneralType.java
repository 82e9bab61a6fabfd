package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.language.api.ILanguageDialect;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelType;

import java.util.IdentityHashMap;

/**
 * General type (simple type or array) of a region or of a referenced object, whose simple part can
 * be refined during the simulation (see {@link RefineableType}).
 * <p>
 * The model type the instance was created from is kept ("initial" or "base" type); for an array the
 * component type is a refineable type of its own.
 */
public final class RefineableGeneralType implements IDeepCloneable {

  /**
   * These fields are not final because switchToComponentType replaces all three together.
   */
  private IModelGeneralType _baseType;
  private RefineableType _simpleType;
  /**
   * The factories set at most one of _simpleType and _componentType. setImplements may add a
   * simple part later.
   */
  private RefineableGeneralType _componentType;

  private RefineableGeneralType( IModelGeneralType baseType, RefineableType simpleType,
                                 RefineableGeneralType componentType ) {
    _baseType = baseType;
    _simpleType = simpleType;
    _componentType = componentType;
  }

  /**
   * Creates the refineable type of the model type: an array, a simple type or another scalar type.
   *
   * @param bIsDefined <code>true</code> when the simple type is the exact type of the object
   */
  public static RefineableGeneralType create( IModelGeneralType type, boolean bIsDefined ) {
    // A null type gives a refineable type with no base and no simple part.
    if( type != null && type.isArray() ) {
      return createArray( type, bIsDefined );
    }
    // A non-simple type gets no simple part, so createRegion makes a scalar region for it.
    IModelType simpleType = type != null && type.isSimple() ? type.getSimpleType() : null;
    return createSimple( type, simpleType, bIsDefined );
  }

  /**
   * Creates the refineable type of a simple (structure or class) type.
   */
  public static RefineableGeneralType createSimple( IModelGeneralType generalType, IModelType type, boolean bIsDefined ) {
    return new RefineableGeneralType( generalType, type != null ? new RefineableType( type, bIsDefined ) : null, null );
  }

  /**
   * Creates the refineable type of an array type; its component type is refineable as well.
   */
  public static RefineableGeneralType createArray( IModelGeneralType arrayType, boolean bIsDefined ) {
    IModelGeneralType componentType = arrayType != null ? arrayType.getComponentType() : null;
    // This recurses through create, so nested component types get the same defined flag.
    return new RefineableGeneralType( arrayType, null,
                                      componentType != null ? create( componentType, bIsDefined ) : null );
  }

  /**
   * @return the model type this refineable type was created from
   */
  public IModelGeneralType getBaseIModelGeneralType() {
    return _baseType;
  }

  /**
   * @return the model type of the array elements as declared, or the type itself for non-arrays
   */
  public IModelGeneralType getInitialComponentType() {
    if( _baseType != null && _baseType.isArray() ) {
      return _baseType.getComponentType();
    }
    return _baseType;
  }

  public RefineableType getSimpleType() {
    return _simpleType;
  }

  public RefineableGeneralType getComponentType() {
    return _componentType;
  }

  public boolean isArray() {
    return _baseType != null && _baseType.isArray();
  }

  public boolean isSimple() {
    return _simpleType != null;
  }

  public boolean isPointer() {
    return _baseType != null && _baseType.isPointer();
  }

  public IModelGeneralType getElementType() {
    return _baseType != null ? _baseType.getElementType() : null;
  }

  /**
   * @return the size of the first array dimension or -1 when it is unknown (or for non-arrays)
   */
  public int getArrayDimension() {
    int[] dimensions = getDimensions();
    // For example, dimensions {10, 4} give 10, and no known dimensions give -1.
    return dimensions.length > 0 ? dimensions[0] : -1;
  }

  public int[] getDimensions() {
    if( !isArray() ) {
      return new int[0];
    }
    int[] dimensions = _baseType.getDimensions();
    // A null from the model counts as no dimensions.
    return dimensions != null ? dimensions : new int[0];
  }

  public ILanguageDialect getLanguageDialect() {
    return _baseType != null ? _baseType.getLanguageDialect() : null;
  }

  /**
   * @param bQualified <code>true</code> for the fully qualified name of a simple type
   */
  public String getName( boolean bQualified ) {
    // The refined simple type's name is preferred over the base type's name.
    if( _simpleType != null && _simpleType.getSimpleType() != null ) {
      IModelType simple = _simpleType.getSimpleType();
      return bQualified ? simple.getFullyQualifiedName() : simple.getName();
    }
    return _baseType != null ? _baseType.getName() : null;
  }

  /**
   * A structure region typed as an array that comes to stand for one element takes the component
   * type.
   */
  public void switchToComponentType() {
    if( _componentType != null ) {
      // The component's fields are taken over rather than the object, so any nesting below the
      // component moves up one level.
      _baseType = _componentType._baseType;
      _simpleType = _componentType._simpleType;
      _componentType = _componentType._componentType;
    }
  }

  /**
   * @return the known answer whether the type is assignable to the model type, or
   *         <code>null</code> when it is not known yet
   */
  public RefineableType.CheckResult isAssignableTo( IModelGeneralType type ) {
    // Only simple target types can be answered; anything else gives null, meaning unknown.
    if( _simpleType == null || type == null || !type.isSimple() ) {
      return null;
    }
    return _simpleType.isAssignableTo( type.getSimpleType() );
  }

  /**
   * Records that the object is of the given type; the locations waiting for this type get the
   * refined type.
   */
  public void setImplements( IModelGeneralType type, SimulationState simulationState ) {
    if( type == null || !type.isSimple() ) {
      return;
    }
    if( _simpleType == null ) {
      // The first type recorded becomes a known supertype, not the exact type.
      _simpleType = new RefineableType( type.getSimpleType(), false );
    } else {
      // This may throw TypeConflictException when it contradicts what is known.
      _simpleType.setImplements( type.getSimpleType() );
    }
  }

  public void setDoesnotImplement( IModelGeneralType type ) {
    if( _simpleType != null && type != null && type.isSimple() ) {
      _simpleType.setDoesnotImplement( type.getSimpleType() );
    }
  }

  /**
   * Completes an incomplete simple type with the given complete type.
   */
  public void updateType( IModelType type ) {
    if( _simpleType != null ) {
      _simpleType.updateType( type );
    }
  }

  /**
   * Refines the array component with the type the elements are accessed by.
   */
  public void updateComponentType( IModelGeneralType type ) {
    // Only a simple element type is applied, and only to an incomplete component type with the
    // same name.
    if( _componentType != null && type != null && type.isSimple() ) {
      _componentType.updateType( type.getSimpleType() );
    }
  }

  /**
   * Creates a region of this type in the given state.
   */
  public Region createRegion( SimulationState simulationState ) {
    // Arrays are checked before structures, so an array that gained a simple part still gets an
    // array region.
    if( isArray() ) {
      return simulationState.createArrayRegion( this );
    }
    if( _simpleType != null ) {
      return simulationState.createStructureRegion( this );
    }
    return simulationState.createScalarRegion( _baseType );
  }

  @Override
  public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
    RefineableGeneralType clone = (RefineableGeneralType)super.clone();
    clones.put( this, clone );
    // The base model type is shared. The refineable parts go through the clones map, so parts that
    // were shared stay shared.
    if( _simpleType != null ) {
      clone._simpleType = UDeepCloning.getClone( clones, _simpleType );
    }
    if( _componentType != null ) {
      clone._componentType = UDeepCloning.getClone( clones, _componentType );
    }
    return clone;
  }

  @Override
  public String toString() {
    if( isArray() ) {
      // An array prints its component followed by "[]", e.g. "A[]" for a component printing "A".
      return String.valueOf( _componentType != null ? _componentType : getInitialComponentType() ) + "[]"; //$NON-NLS-1$
    }
    if( _simpleType != null ) {
      return _simpleType.toString();
    }
    return String.valueOf( _baseType );
  }
}
