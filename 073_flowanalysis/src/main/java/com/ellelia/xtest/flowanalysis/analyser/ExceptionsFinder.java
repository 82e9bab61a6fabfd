/*
 * Abstract base for exception finders that answers thrown-type queries from a preset
 * method-to-types map and falls back to an IThrownTypesProvider for methods missing from it;
 * isAlwaysThrows always goes to the provider. ObjectTypeKey is a key class pairing an object with
 * a type.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.io.Serializable;
import java.util.Map;

public abstract class ExceptionsFinder implements IExceptionsFinder, Serializable {
  private static final long serialVersionUID = 626942103893533502L;

  public synchronized IModelGeneralType[] getThrownTypes( IModelMethod modelMethod )
  {
    IModelGeneralType[] aThrownTypes = _method2thrownTypesMap.get( modelMethod );
    // A method mapped to null is treated as absent; the provider's answer is returned but not
    // stored in the map.
    if( aThrownTypes == null ) {
      return _throwsProvider.getThrownTypes( modelMethod );
    }
    return aThrownTypes;
  }

  public boolean isAlwaysThrows( IModelMethod modelMethod )
  {
   return _throwsProvider.isAlwaysThrows( modelMethod );
  }

  protected ExceptionsFinder( IThrownTypesProvider throwsProvider,
                                Map<IModelMethod, IModelGeneralType[]> method2thrownTypesMap )
  {
    super();
    _throwsProvider = throwsProvider;
    _method2thrownTypesMap = method2thrownTypesMap;
  }


  final private IThrownTypesProvider _throwsProvider;
  final private Map<IModelMethod, IModelGeneralType[]> _method2thrownTypesMap;

  protected final static class ObjectTypeKey<T> implements Serializable {
    private static final long serialVersionUID = 5627120445287919549L;
    private T _object = null;
    private IModelGeneralType _type = null;

    protected T getObject()
    {
      return _object;
    }

    protected IModelGeneralType getType()
    {
      return _type;
    }

    public boolean equals( Object object )
    {
      if( !( object instanceof ObjectTypeKey<?> ) ) {
        return false;
      }
      ObjectTypeKey<?> key = (ObjectTypeKey<?>)object;
      // Types are compared with areTypesEquivalent rather than equals, so hashCode must agree with
      // that equivalence.
      return _object.equals( key._object ) && UModelGeneralType.areTypesEquivalent( _type, key._type );
    }

    public int hashCode()
    {
      // Hashes by the name of the typedef-stripped type, so types that differ only by typedefs
      // hash alike. If that name is null, a warning is logged and only the object's hash is used,
      // which still gives equal keys the same hash.
      IModelGeneralType strippedType = UModelGeneralType.stripTypedefs( _type );
      String sName = strippedType.getName();
      if( sName == null ) {
        Logger.INSTANCE.warn( UFormat.format( "IModelGeneralType.getName() returns null! for type={0}",
                                              _type.getClass() ) );
        return _object.hashCode();
      }
      return _object.hashCode() ^ sName.hashCode();

    }


    protected ObjectTypeKey( T object, IModelGeneralType type )
    {
      super();
      _object = object;
      _type = type;
    }

  }
}
