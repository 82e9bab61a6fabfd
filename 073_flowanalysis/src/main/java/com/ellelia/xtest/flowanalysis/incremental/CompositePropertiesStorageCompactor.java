/*
 * Compacts two kinds of per-method properties, virtual methods and exited methods, from a read
 * repository group into a write group. collectCoverage splits each CoverageInformation's method
 * call data and feeds each list to its own PropertiesStorageCompactor. save then copies each kind
 * under its own storage name and clears that compactor's cache. Both compactors share the read and
 * write method locator providers taken from the groups at construction.
 */
package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.repository.api.IClassSerializationPolicy;
import com.ellelia.xtest.repository.api.ISerializationPolicy;
import com.ellelia.xtest.repository.impl.jcs.JcsRepositoryGroup;

import java.io.IOException;

public class CompositePropertiesStorageCompactor {

  private final PropertiesStorageCompactor _virtualMethodsCompactor;
  private final PropertiesStorageCompactor _exitedMethodsCompactor;

  /**
   * Both compactors receive the same pair of locator providers. They differ only in the data
   * collected into them and the storage name used when saving.
   */
  CompositePropertiesStorageCompactor(RepositoryGroup readGroup,
                                      RepositoryGroup writeGroup) {
    IPersistentLocatorProvider readLocatorProvider = readGroup.getMethodLocatorProvider();
    IPersistentLocatorProvider writeLocatorProvider = writeGroup.getMethodLocatorProvider();

    this._virtualMethodsCompactor = new PropertiesStorageCompactor(readLocatorProvider,
                                                                    writeLocatorProvider);
    this._exitedMethodsCompactor = new PropertiesStorageCompactor(readLocatorProvider,
                                                                  writeLocatorProvider);
  }

  public void collectCoverage(CoverageInformation coverage) {
    MethodCallsData methodCallsData = coverage.getMethodCallsData();

    _virtualMethodsCompactor.collectProperties(methodCallsData.getVirtualMethods());
    _exitedMethodsCompactor.collectProperties(methodCallsData.getExitedMethods());

  }

  public void save(JcsRepositoryGroup readGroup,
                   JcsRepositoryGroup writeGroup,
                   ISerializationPolicy readPolicy,
                   ISerializationPolicy writePolicy,
                   IClassSerializationPolicy classSerializationPolicy)
      throws IOException {
    _virtualMethodsCompactor.copy(readGroup,
                                  writeGroup,
                                  readPolicy,
                                  writePolicy,
                                  "virtualmethods",
                                  classSerializationPolicy);
    // Each cache is cleared right after its own copy, before the next kind is copied. If the first
    // copy throws IOException, neither cache is cleared and the exited methods are not copied.
    _virtualMethodsCompactor.clearCache();

    _exitedMethodsCompactor.copy(readGroup,
                                 writeGroup,
                                 readPolicy,
                                 writePolicy,
                                 "exitedmethods",
                                 classSerializationPolicy);

    _exitedMethodsCompactor.clearCache();
  }
}
