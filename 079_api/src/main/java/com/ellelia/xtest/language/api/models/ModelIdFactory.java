package com.ellelia.xtest.language.api.models;

import com.ellelia.xtest.language.api.IModelAtom;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates the identifiers of language model atoms. One identifier is shared per unique key until
 * {@link #clear()} is called.
 */
public final class ModelIdFactory {

  /**
   * computeIfAbsent creates at most one identifier per key, even under concurrent calls. The key
   * must not be null.
   */
  private static final Map<String, ModelId<?>> _IDS = new ConcurrentHashMap<String, ModelId<?>>();

  /** The identifier of no atom: it has no key and its model is null. */
  private static final ModelId<?> _NULL_ID = new ModelId<IModelAtom>( null, null );

  private ModelIdFactory() {
  }

  /**
   * Returns the identifier of the given atom; for null, the identifier whose model is null.
   */
  @SuppressWarnings( "unchecked" )
  public static <T extends IModelAtom> IModelId<T> getModelIdentifier( T model ) {
    if( model == null ) {
      return (IModelId<T>)_NULL_ID;
    }
    String sId = model.getUniqueKey();
    ModelId<T> id = (ModelId<T>)_IDS.computeIfAbsent( sId, s -> new ModelId<T>( s, model ) );
    // An identifier first made from a key alone has no model yet, so this fills it in. An existing
    // model is kept.
    id.setModel( model );
    return id;
  }

  /**
   * Returns the identifier of the atom with the given key, or null for null.
   */
  @SuppressWarnings( "unchecked" )
  public static <T extends IModelAtom> IModelId<T> getModelIdentifier( String sId ) {
    if( sId == null ) {
      // Unlike the atom overload, a null key gives null, not the null identifier.
      return null;
    }
    return (IModelId<T>)_IDS.computeIfAbsent( sId, s -> new ModelId<T>( s, null ) );
  }

  /**
   * Returns the identifiers of the given atoms, in the same order.
   */
  @SuppressWarnings( "unchecked" )
  public static <T extends IModelAtom> IModelId<T>[] getArrayOfModelIdentifiers( T[] aModels ) {
    if( aModels == null || aModels.length == 0 ) {
      return IModelId.EMPTY;
    }
    IModelId<T>[] result = new IModelId[aModels.length];
    for( int i = 0; i < aModels.length; i++ ) {
      result[i] = getModelIdentifier( aModels[i] );
    }
    return result;
  }

  /**
   * Forgets all identifiers (and with them the atoms they hold).
   */
  public static void clear() {
    // Later calls create fresh identifiers. Earlier ones keep their key and model and still
    // compare equal by key.
    _IDS.clear();
  }
}
