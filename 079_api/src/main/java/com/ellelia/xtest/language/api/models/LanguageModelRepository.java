package com.ellelia.xtest.language.api.models;

import com.ellelia.xtest.language.api.IModelAtom;
import com.ellelia.xtest.language.api.JsonLangReader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process wide store of language model atoms, keyed by their unique keys. Atoms are put here when
 * they are written and when they are read back from stored language data.
 */
public final class LanguageModelRepository {

  /**
   * Concurrent map, so atoms can be stored and looked up from several threads without locking.
   */
  private static final Map<String, IModelAtom> _ATOMS = new ConcurrentHashMap<String, IModelAtom>();

  /**
   * volatile, so a reader set in one thread is seen by the others.
   */
  private static volatile JsonLangReader _LANG_READER;

  private LanguageModelRepository() {
  }

  /**
   * Stores the atom under its unique key; an atom already stored under the key is kept.
   */
  public static void store( IModelAtom atom ) {
    if( atom != null ) {
      // putIfAbsent keeps the first atom stored under a key; a later atom with the same key is
      // dropped, and lookups keep returning the first.
      _ATOMS.putIfAbsent( atom.getUniqueKey(), atom );
    }
  }

  /**
   * Returns the atom stored under the key, or null.
   */
  public static IModelAtom retrieve( String sUniqueKey ) {
    return sUniqueKey == null ? null : _ATOMS.get( sUniqueKey );
  }

  public static int getSize() {
    return _ATOMS.size();
  }

  /**
   * Sets the reader used to read stored language data.
   */
  public static void setLangReader( JsonLangReader langReader ) {
    _LANG_READER = langReader;
  }

  public static JsonLangReader getLangReader() {
    return _LANG_READER;
  }

  /**
   * Forgets all stored atoms and the reader.
   */
  public static void cleanUp() {
    _ATOMS.clear();
    _LANG_READER = null;
  }
}
