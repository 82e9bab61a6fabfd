package com.ellelia.xtest.flowanalysis.analyser.preanalysis.data;

import com.ellelia.xtest.flowanalysis.analyser.preanalysis.data.lang.ICompactMethod;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Records the language elements met while compact data is built: the methods go to the
 * {@link CompactLanguageElementsCache}, the unique keys of the types are kept here.
 */
public class CompactLanguageElementsBuilder {

  /**
   * A linked set drops duplicate keys and keeps the order in which keys were first seen.
   */
  private final Set<String> _typeIds = new LinkedHashSet<String>();

  public void processMethod( IModelMethod method ) {
    // A method without a unique key could not be looked up in the cache, so it is not recorded.
    if( method == null || method.getUniqueKey() == null ) {
      return;
    }
    final String sId = method.getUniqueKey();
    final String sName = method.getName();
    final boolean bConstructor = method.isConstructor();
    // The first method seen for a key is kept. The cached entry holds only the key, name and
    // constructor flag, not the model method.
    if( CompactLanguageElementsCache.INSTANCE.getMethod( sId ) == null ) {
      CompactLanguageElementsCache.INSTANCE.putMethod( new ICompactMethod() {
        @Override
        public String getUniqueId() {
          return sId;
        }

        @Override
        public String getName() {
          return sName;
        }

        @Override
        public boolean isConstructor() {
          return bConstructor;
        }
      } );
    }
  }

  public void processGeneralType( IModelGeneralType type ) {
    if( type != null && type.getUniqueKey() != null ) {
      _typeIds.add( type.getUniqueKey() );
    }
  }

  public Set<String> getTypeIds() {
    return _typeIds;
  }
}
