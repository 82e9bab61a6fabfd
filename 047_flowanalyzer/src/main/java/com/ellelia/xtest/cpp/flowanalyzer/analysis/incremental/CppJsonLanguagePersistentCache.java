package com.ellelia.xtest.cpp.flowanalyzer.analysis.incremental;

import com.ellelia.xtest.flowanalysis.incremental.IPersistentStorage;
import com.ellelia.xtest.language.api.IModelAtom;
import com.ellelia.xtest.language.api.IModelElement;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.models.LanguageModelRepository;
import com.ellelia.xtest.repository.api.ISerializationPolicy;

import java.io.IOException;
import java.io.Serializable;

/**
 * Language elements stored with the graphs are replaced by their keys; a key is resolved through
 * the language model repository, which holds the elements of the stored graphs (they are read from
 * the JSON storage with the graphs). Subclasses may keep the elements in a storage of their own.
 */
public class CppJsonLanguagePersistentCache implements IPersistentStorage {

  /**
   * Writing replaces each model element or general type with its key, and reading maps keys back
   * to elements. Every element written is persisted first, so that any key in a stored graph can
   * be resolved later.
   */
  private final ISerializationPolicy _policy = new ISerializationPolicy() {

    @Override
    public Object replaceObject( Object object ) throws IOException {
      if( object instanceof IModelElement || object instanceof IModelGeneralType ) {
        IModelAtom atom = (IModelAtom)object;
        // The element is persisted before its key is returned. A graph therefore never holds a key
        // whose element was not stored.
        persist( atom );
        return new LanguageElementKey( atom.getUniqueKey() );
      }
      return object;
    }

    @Override
    public Object resolveObject( Object object ) throws IOException {
      if( object instanceof LanguageElementKey ) {
        String sKey = ((LanguageElementKey)object)._sKey;
        // The in-memory repository is tried first. load is asked only for keys it does not hold.
        IModelAtom atom = LanguageModelRepository.retrieve( sKey );
        if( atom == null ) {
          atom = load( sKey );
        }
        // An unresolved key ends the read with an IOException, so no LanguageElementKey is left in
        // a resolved graph.
        if( atom == null ) {
          throw new IOException( "Unknown language element: " + sKey ); //$NON-NLS-1$
        }
        return atom;
      }
      return object;
    }

    @Override
    public void close() {
      closeStorage();
    }
  };

  @Override
  public ISerializationPolicy getSerializationPolicy() {
    return _policy;
  }

  @Override
  public void close() {
    closeStorage();
  }

  /**
   * Keeps the element so that it can be loaded back; the elements are kept by the JSON storage.
   */
  protected void persist( IModelAtom atom ) throws IOException {
    LanguageModelRepository.store( atom );
  }

  /**
   * Loads the element of the key; none is kept apart from the JSON storage.
   */
  protected IModelAtom load( String sKey ) throws IOException {
    // This class keeps no storage apart from the repository, so a key the repository lacks fails
    // in resolveObject.
    return null;
  }

  protected void closeStorage() {
  }

  /**
   * What stands for a language element in a stored graph.
   */
  private static final class LanguageElementKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String _sKey;

    LanguageElementKey( String sKey ) {
      _sKey = sKey;
    }
  }
}
