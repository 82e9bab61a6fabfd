package com.ellelia.xtest.dupcode;

import com.ellelia.xtest.repository.api.IRepository;

import java.io.File;
import java.util.Collection;

/**
 * Repository Provider provides tokens repository used by Duplicate Code mechanism.
 */
public interface IRepositoryProvider {
   /**
    * Full token store, kept apart from the light repository.
    */
   ITokensRepository getTokensRepository();

   IRepository getLightTokensRepository();

   /**
    * Files backing the caches; callers may delete them after shutdown.
    */
   Collection<File> getCacheFiles();
}
