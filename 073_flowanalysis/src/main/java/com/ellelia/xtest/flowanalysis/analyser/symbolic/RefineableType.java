package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UFlags;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Simple (class, structure) type of an object as far as the simulation knows it.
 * <p>
 * Either the exact type of the object is known ("defined"), or only types the object is known to
 * extend or implement and types it is known not to be. Refinements make the knowledge more
 * specific while a path is simulated.
 */
public final class RefineableType implements IDeepCloneable {

  /**
   * Result of a check whether a refineable type is assignable to a model type, given when the
   * answer is already known.
   */
  public static final class CheckResult {
    private final boolean _bAssignableTo;
    private final IModelGeneralType _extendedType;
    private final IModelGeneralType _deniedType;

    private CheckResult( boolean bAssignableTo, IModelGeneralType extendedType, IModelGeneralType deniedType ) {
      _bAssignableTo = bAssignableTo;
      _extendedType = extendedType;
      _deniedType = deniedType;
    }

    /**
     * @return <code>true</code> when the type is known to be assignable, <code>false</code> when it
     *         is known not to be
     */
    public boolean isAssignableTo() {
      return _bAssignableTo;
    }

    /**
     * @return the known type which decided the result, or <code>null</code> when a denied type did
     */
    public IModelGeneralType getExtendedType() {
      return _extendedType;
    }

    /**
     * @return the denied type which decided the result, or <code>null</code>
     */
    public IModelGeneralType getDeniedType() {
      return _deniedType;
    }

    static CheckResult assignable( IModelType knownType ) {
      return new CheckResult( true, knownType.toGeneralType(), null );
    }

    static CheckResult notAssignableBecauseOf( IModelType knownType ) {
      return new CheckResult( false, knownType.toGeneralType(), null );
    }

    static CheckResult notAssignableBecauseDenied( IModelType deniedType ) {
      return new CheckResult( false, null, deniedType.toGeneralType() );
    }
  }

  /**
   * Invariant: when _defined is set, _extendedTypes is empty. The constructor, setDefined and
   * setImplements all keep this true.
   */
  private IModelType _defined = null;
  /**
   * setImplements keeps these mutually unrelated: a supertype is dropped when one of its subtypes
   * arrives.
   */
  private ArrayList<IModelType> _extendedTypes = new ArrayList<IModelType>( 2 );
  private ArrayList<IModelType> _deniedTypes = new ArrayList<IModelType>( 0 );

  /**
   * @param type initial type
   * @param bIsDefined <code>true</code> when it is the exact type of the object
   */
  public RefineableType( IModelType type, boolean bIsDefined ) {
    if( bIsDefined ) {
      _defined = type;
    } else if( type != null ) {
      _extendedTypes.add( type );
    }
  }

  /**
   * @return the exact type or <code>null</code> when it is not known
   */
  public IModelType getDefined() {
    return _defined;
  }

  /**
   * Marks the given type as the exact type of the object; the extended types it implies are no
   * longer needed.
   */
  public void setDefined( IModelType type ) {
    // Any earlier exact type is replaced. Denied types are kept and are not checked against the
    // new type.
    _defined = type;
    _extendedTypes.clear();
  }

  /**
   * @return types the object is known to extend (empty when the exact type is known)
   */
  public ArrayList<IModelType> getExtendedTypes() {
    // The live list is returned, so changes to it change this type.
    return _extendedTypes;
  }

  public List<IModelType> getDeniedTypes() {
    return _deniedTypes;
  }

  /**
   * @return the most specific type known: the exact one or the last extended type
   */
  public IModelType getSimpleType() {
    if( _defined != null ) {
      return _defined;
    }
    // Without an exact type, the last added extended type counts as the most specific.
    return _extendedTypes.isEmpty() ? null : _extendedTypes.get( _extendedTypes.size() - 1 );
  }

  public boolean isSimple() {
    return getSimpleType() != null;
  }

  /**
   * @return the known type which extends (or is) the given type, or <code>null</code>
   */
  public IModelType getExtender( IModelType type ) {
    if( _defined != null ) {
      // The known type must be assignable to the given one, so it must be the given type or one of
      // its subtypes.
      return isAssignable( type, _defined ) ? _defined : null;
    }
    for( IModelType extended : _extendedTypes ) {
      if( isAssignable( type, extended ) ) {
        return extended;
      }
    }
    return null;
  }

  /**
   * @return <code>true</code> when an object of this type may be assigned from an object of the
   *         given type, that is the given type may be a subtype of it
   */
  public boolean canBeAssignableFrom( IModelType type ) {
    if( _defined != null ) {
      // With an exact type, the given type must be that type or a subtype of it.
      return isAssignable( _defined, type );
    }
    if( isDenied( type ) ) {
      return false;
    }
    for( IModelType extended : _extendedTypes ) {
      // Each known supertype must be related to the given type in one direction or the other. For
      // a known A, a subtype of A passes and an unrelated type fails.
      if( !isAssignable( extended, type ) && !isAssignable( type, extended ) ) {
        return false;
      }
    }
    return true;
  }

  /**
   * @return <code>true</code> when an object of this type may be assigned to the given type
   */
  public boolean canBeAssignedTo( IModelType type ) {
    if( _defined != null ) {
      return isAssignable( type, _defined );
    }
    // Without an exact type, only a denial can rule the assignment out.
    return !isDenied( type );
  }

  /**
   * @return the known answer whether this type is assignable to the given one, or
   *         <code>null</code> when it is not known yet
   */
  public CheckResult isAssignableTo( IModelType type ) {
    if( type == null ) {
      return null;
    }
    if( _defined != null ) {
      return isAssignable( type, _defined ) ? CheckResult.assignable( _defined )
                                            : CheckResult.notAssignableBecauseOf( _defined );
    }
    // Extended types are checked before denied ones. When neither decides, null means unknown.
    for( IModelType extended : _extendedTypes ) {
      if( isAssignable( type, extended ) ) {
        return CheckResult.assignable( extended );
      }
    }
    for( IModelType denied : _deniedTypes ) {
      // An object that is not of type D cannot be of any subtype of D either.
      if( isAssignable( denied, type ) ) {
        return CheckResult.notAssignableBecauseDenied( denied );
      }
    }
    return null;
  }

  /**
   * Records that the object is of the given type.
   *
   * @throws TypeConflictException when this contradicts what is known
   */
  public void setImplements( IModelType type ) {
    if( type == null ) {
      return;
    }
    if( _defined != null ) {
      // An exact type that is not assignable to the new type contradicts it.
      if( !isAssignable( type, _defined ) ) {
        throw TypeConflictException.createNewExtendedTypeKnownTypeConflict( type, _defined );
      }
      return;
    }
    for( IModelType denied : _deniedTypes ) {
      // A new type that is a subtype of a denied type contradicts the denial.
      if( isAssignable( denied, type ) ) {
        throw TypeConflictException.createNewExtendedTypeDeniedTypeConflict( type, denied );
      }
    }
    // Example: a known A with a new subtype B leaves only B, while a new supertype of A changes
    // nothing. The i-- keeps the index on the element that shifts into the freed slot.
    for( int i = 0; i < _extendedTypes.size(); i++ ) {
      IModelType extended = _extendedTypes.get( i );
      if( isAssignable( type, extended ) ) {
        // already known
        return;
      }
      if( isAssignable( extended, type ) ) {
        // more specific: replaces the known supertype
        _extendedTypes.remove( i-- );
      }
    }
    // The new type is appended last so that getSimpleType returns the latest refinement.
    _extendedTypes.add( type );
  }

  /**
   * Records that the object is not of the given type.
   *
   * @throws TypeConflictException when this contradicts what is known
   */
  public void setDoesnotImplement( IModelType type ) {
    if( type == null ) {
      return;
    }
    // Denying a type that a known type equals or extends contradicts what is known.
    IModelType extender = getExtender( type );
    if( extender != null ) {
      throw TypeConflictException.createNewDeniedTypeExtendedTypeConflict( type, extender );
    }
    // Duplicates are skipped by equals, but a subtype of a type that is already denied is still
    // added.
    if( !_deniedTypes.contains( type ) ) {
      _deniedTypes.add( type );
    }
  }

  /**
   * @return <code>true</code> when one of the known types is incomplete (declared only)
   */
  public boolean hasIncompleteTypes() {
    if( _defined != null ) {
      return isIncomplete( _defined );
    }
    for( IModelType extended : _extendedTypes ) {
      if( isIncomplete( extended ) ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Replaces incomplete known types by the complete types of the same name.
   */
  public void updateType( IModelType[] completeTypes ) {
    if( completeTypes == null ) {
      return;
    }
    for( IModelType completeType : completeTypes ) {
      updateType( completeType );
    }
  }

  /**
   * Replaces a known incomplete type of the same name by the given complete type.
   */
  public void updateType( IModelType completeType ) {
    // Incomplete replacements are ignored. Only incomplete known types with the same fully
    // qualified name are replaced.
    if( completeType == null || isIncomplete( completeType ) ) {
      return;
    }
    String sName = completeType.getFullyQualifiedName();
    if( _defined != null ) {
      // When an exact type is set, only that type is considered.
      if( isIncomplete( _defined ) && sName.equals( _defined.getFullyQualifiedName() ) ) {
        _defined = completeType;
      }
      return;
    }
    for( int i = 0; i < _extendedTypes.size(); i++ ) {
      IModelType extended = _extendedTypes.get( i );
      if( isIncomplete( extended ) && sName.equals( extended.getFullyQualifiedName() ) ) {
        _extendedTypes.set( i, completeType );
      }
    }
  }

  @Override
  @SuppressWarnings( "unchecked" )
  public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
    RefineableType clone = (RefineableType)super.clone();
    clones.put( this, clone );
    // The lists are copied so that refinements made on the clone do not show on the original; the
    // model types themselves are shared.
    clone._extendedTypes = (ArrayList<IModelType>)_extendedTypes.clone();
    clone._deniedTypes = (ArrayList<IModelType>)_deniedTypes.clone();
    return clone;
  }

  @Override
  public String toString() {
    if( _defined != null ) {
      return _defined.getFullyQualifiedName();
    }
    // Example: extended types A and B give "? extends A & B", and no extended types give "?
    // extends ".
    StringBuilder sb = new StringBuilder( "? extends " ); //$NON-NLS-1$
    for( int i = 0; i < _extendedTypes.size(); i++ ) {
      if( i > 0 ) {
        sb.append( " & " ); //$NON-NLS-1$
      }
      sb.append( _extendedTypes.get( i ).getFullyQualifiedName() );
    }
    return sb.toString();
  }

  private boolean isDenied( IModelType type ) {
    for( IModelType denied : _deniedTypes ) {
      if( isAssignable( denied, type ) ) {
        return true;
      }
    }
    return false;
  }

  /**
   * @return <code>true</code> when a value of type <code>from</code> can be assigned to type
   *         <code>to</code>
   */
  private static boolean isAssignable( IModelType to, IModelType from ) {
    // A null on either side is never assignable.
    if( to == null || from == null ) {
      return false;
    }
    if( to.equals( from ) ) {
      return true;
    }
    try {
      return to.isAssignableFrom( from );
    } catch( RuntimeException e ) {
      Logger.INSTANCE.debug( e );
      return false;
    }
  }

  private static boolean isIncomplete( IModelType type ) {
    return UFlags.isIncomplete( type.getFlags() );
  }
}
