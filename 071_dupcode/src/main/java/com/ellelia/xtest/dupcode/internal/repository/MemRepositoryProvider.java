/*
 * Supplies repositories kept wholly in memory. Each call wraps a new HashMap in an
 * InMemoryRepository, so nothing is written to disk and there are no cache files to report.
 */
package com.ellelia.xtest.dupcode.internal.repository;

import com.ellelia.xtest.dupcode.IRepositoryProvider;
import com.ellelia.xtest.dupcode.ITokensRepository;
import com.ellelia.xtest.repository.api.IRepository;
import com.ellelia.xtest.repository.impl.InMemoryRepository;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

public class MemRepositoryProvider implements IRepositoryProvider {

  @Override
  public ITokensRepository getTokensRepository() {
    // A new map on every call, so tokens stored through one returned repository are not seen by
    // another.
    IRepository<Long> repo = new InMemoryRepository<Long>( new HashMap<Long, Serializable>() );
    return new DefaultTokensRepository( repo );
  }

  @Override
  public IRepository<Long> getLightTokensRepository() {
    return new InMemoryRepository<Long>( new HashMap<Long, Serializable>() );
  }

  @Override
  public Collection<File> getCacheFiles() {
    // We do not use cache
    return Collections.emptyList();
  }

}
