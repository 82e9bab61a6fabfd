package com.ellelia.xtest.language.api.models;

import com.ellelia.xtest.language.api.IModelAtom;

import java.io.Serializable;
import java.util.Objects;

/**
 * Default model identifier: holds the key and caches the atom once it is known. Only the key is
 * serialized; a deserialized identifier is replaced with the shared one of the same key.
 */
final class ModelId<T extends IModelAtom> implements IModelId<T>, Serializable {

  private static final long serialVersionUID = 1L;

  private final String _sId;
  /**
   * Transient, so only the key is serialized. Volatile, so a model cached by one thread is seen by
   * others.
   */
  private transient volatile T _model;

  ModelId( String sId, T model ) {
    _sId = sId;
    _model = model;
  }

  @Override
  public String getId() {
    return _sId;
  }

  @Override
  @SuppressWarnings( "unchecked" )
  public T getModel() {
    T model = _model;
    // A null key is the null identifier: its model stays null and is never looked up.
    if( model == null && _sId != null ) {
      model = (T)LanguageModelRepository.retrieve( _sId );
      _model = model;
    }
    return model;
  }

  void setModel( T model ) {
    // Only the first model is kept. Later models for the same key are ignored.
    if( _model == null ) {
      _model = model;
    }
  }

  private Object readResolve() {
    // Resolving to the shared identifier of the key lets a deserialized copy share the cached
    // model.
    return _sId == null ? ModelIdFactory.getModelIdentifier( (IModelAtom)null ) : ModelIdFactory.getModelIdentifier( _sId );
  }

  @Override
  public boolean equals( Object obj ) {
    return ( obj instanceof ModelId ) && Objects.equals( _sId, ((ModelId<?>)obj)._sId );
  }

  @Override
  public int hashCode() {
    return Objects.hashCode( _sId );
  }

  @Override
  public String toString() {
    return _sId;
  }
}
