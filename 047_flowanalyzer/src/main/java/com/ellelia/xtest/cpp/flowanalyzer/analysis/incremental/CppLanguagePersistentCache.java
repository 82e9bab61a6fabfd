package com.ellelia.xtest.cpp.flowanalyzer.analysis.incremental;

import com.ellelia.xtest.cpp.flowanalyzer.language.utils.CppJsonLangReader;
import com.ellelia.xtest.cpp.flowanalyzer.language.utils.CppLanguageElementProcessor;
import com.ellelia.xtest.language.api.IModelAtom;
import com.ellelia.xtest.language.api.models.ILanguageElementProcessor;
import com.ellelia.xtest.language.api.models.LanguageModelRepository;
import com.ellelia.xtest.repository.api.IClassSerializationPolicy;
import com.ellelia.xtest.repository.api.IRepository;
import com.ellelia.xtest.repository.api.ISerializationPolicy;
import com.ellelia.xtest.repository.impl.ElementSerializer;
import com.ellelia.xtest.repository.impl.jcs.JcsRepositoryGroup;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the language elements of the stored graphs in a repository of the cache directory, as
 * their JSON form (each one with the elements it refers to), so that graphs read back by another
 * analysis (a later incremental run, a slave process) find their elements.
 */
public class CppLanguagePersistentCache extends CppJsonLanguagePersistentCache {

  private final IRepository<?> _repository;
  /**
   * The set is built on a ConcurrentHashMap, so add is atomic: when two callers add one key, only
   * one of them writes it.
   */
  private final Set<String> _persisted = Collections.newSetFromMap( new ConcurrentHashMap<String, Boolean>() );

  public CppLanguagePersistentCache( JcsRepositoryGroup repositoryGroup, IClassSerializationPolicy classPolicy )
    throws IOException
  {
    // The repository keeps JSON strings, which need no replacement, so its serializer passes every
    // object through unchanged.
    ISerializationPolicy plainPolicy = new ISerializationPolicy() {
      @Override
      public Object replaceObject( Object object ) {
        return object;
      }

      @Override
      public Object resolveObject( Object object ) {
        return object;
      }

      @Override
      public void close() {
      }
    };
    _repository = repositoryGroup.createRepository( "language", 0, new ElementSerializer( plainPolicy, classPolicy ) ); //$NON-NLS-1$
  }

  @Override
  protected void persist( IModelAtom atom ) throws IOException {
    // The in-memory repository is always updated, even for an element already written.
    super.persist( atom );
    String sKey = atom.getUniqueKey();
    // add returns false for a key written or loaded before, so each element is written at most
    // once per cache.
    if( !_persisted.add( sKey ) ) {
      return;
    }
    StringWriter writer = new StringWriter();
    ILanguageElementProcessor processor = CppLanguageElementProcessor.FACTORY.getLanguageElementProcessor( writer );
    processor.startLanguageElementsProcessing( "" ); //$NON-NLS-1$
    processor.processModel( atom );
    processor.endLanguageElementsProcessing();
    _repository.store( sKey, writer.toString() );
  }

  @Override
  protected IModelAtom load( String sKey ) throws IOException {
    Object json = _repository.retrieve( sKey );
    // A missing entry (null) or any non-String value means the element was never kept here.
    if( !( json instanceof String ) ) {
      return null;
    }
    try {
      // The element is looked up in the language model repository after this read, so the read
      // must register it there.
      CppJsonLangReader.INSTANCE.readJSON( (String)json, true );
    } catch( Exception e ) {
      throw new IOException( "Cannot read language element " + sKey, e ); //$NON-NLS-1$
    }
    // A loaded element is marked as persisted, so a later persist does not write it again.
    _persisted.add( sKey );
    return LanguageModelRepository.retrieve( sKey );
  }

  @Override
  protected void closeStorage() {
    // Stored entries are flushed before the repository closes, so that another analysis reading
    // the cache directory finds them.
    _repository.flush();
    _repository.close();
  }
}
