package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.flowanalysis.analyser.IAggregatedGraphsRepository;
import com.ellelia.xtest.language.api.IModelElement;
import com.ellelia.xtest.repository.api.ISerializationPolicy;
import com.ellelia.xtest.repository.impl.jcs.JcsRepositoryGroup;

import java.io.Serializable;

/**
 * What the persistent storages of incremental analysis are opened with: the repository group
 * (directory), the policy writing language elements, the provider of the locators of methods and
 * the repository of the graphs.
 */
public class RepositoryGroup {

  /**
   * Locates a language element by its identifier; other serializable objects locate themselves.
   */
  public static final IPersistentLocatorProvider ELEMENT_IDENTIFIER_LOCATOR_PROVIDER = new IPersistentLocatorProvider() {
    // Model elements are located by their identifier. Other serializable objects are their own
    // locator. Anything else gives null, which PropertiesStorageCompactor skips.
    @Override
    public Object getLocator( Object element ) {
      if( element instanceof IModelElement ) {
        return ((IModelElement)element).getIdentifier();
      }
      return element instanceof Serializable ? element : null;
    }
  };

  private final JcsRepositoryGroup _group;
  private final ISerializationPolicy _languageSerializationPolicy;
  private final IPersistentLocatorProvider _methodLocatorProvider;
  private final IAggregatedGraphsRepository _graphsRepository;

  public RepositoryGroup( JcsRepositoryGroup group, ISerializationPolicy languageSerializationPolicy,
                          IPersistentLocatorProvider methodLocatorProvider,
                          IAggregatedGraphsRepository graphsRepository ) {
    _group = group;
    _languageSerializationPolicy = languageSerializationPolicy;
    // A null provider falls back to the identifier provider, so getMethodLocatorProvider never
    // returns null.
    _methodLocatorProvider = methodLocatorProvider == null ? ELEMENT_IDENTIFIER_LOCATOR_PROVIDER
                                                           : methodLocatorProvider;
    _graphsRepository = graphsRepository;
  }

  public JcsRepositoryGroup getGroup() {
    return _group;
  }

  public ISerializationPolicy getLanguageSerializationPolicy() {
    return _languageSerializationPolicy;
  }

  public IPersistentLocatorProvider getMethodLocatorProvider() {
    return _methodLocatorProvider;
  }

  /**
   * @return the graphs repository, or <code>null</code> for the repository of the current analysis
   */
  public IAggregatedGraphsRepository getGraphsRepository() {
    return _graphsRepository;
  }

  /**
   * Only the language policy is closed here; the group and the graphs repository are not.
   */
  public void close() {
    if( _languageSerializationPolicy != null ) {
      _languageSerializationPolicy.close();
    }
  }
}
