/*
 * Adds VSS-specific recognizer operations to IRepositoryRecognizer: resolving a repository
 * description for a path, checking a connection (which may throw SourceControlException) and
 * closing the database.
 */
package com.ellelia.xtest.scontrol.internal.vss;

import com.ellelia.xtest.scontrol.api.IRepositoryRecognizer;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;

/**
 * Interface to detect VSS repositories.
 */
public interface IVSSRepositoryRecognizer extends IRepositoryRecognizer {
  RepositoryDescription findDescription( RepositoryDescription desc, String sPath );
  void checkConnection( RepositoryDescription repositoryDescription ) throws SourceControlException;
  void closeDatabase();
}
