package com.ellelia.xtest.flowanalysis.repository;

import com.ellelia.xtest.flowanalysis.cfg.repository.ICfgRepository;
import com.ellelia.xtest.flowanalysis.cfg.repository.IJsonRevisionHandler;
import com.ellelia.xtest.language.api.models.ILanguageElementProcessorFactory;

import java.io.File;

/**
 * Creates the repositories of graphs stored as JSON: the main one (read and written by the
 * analysis) and additional ones (read only, e.g. shared by a team).
 */
public class CfgRepositoryFactory {

  private static final CfgRepositoryFactory _INSTANCE = new CfgRepositoryFactory();

  /**
   * The protected constructor allows subclasses, but instance() always returns the single instance
   * of this class.
   */
  protected CfgRepositoryFactory() {}

  public static CfgRepositoryFactory instance() {
    return _INSTANCE;
  }

  /**
   * Returns the repository the analysis reads its graphs from and writes them to.
   */
  public ICfgRepository getMainRepository( File storageDirectory, ILanguageElementProcessorFactory languageProcessorFactory,
                                           IJsonRevisionHandler revisionHandler, String sToolId, String sToolVersion ) {
    // The main repository is writable, so open creates its directory and tool stamp.
    return new JsonCfgRepository( storageDirectory, true, languageProcessorFactory, revisionHandler, sToolId, sToolVersion );
  }

  /**
   * Returns a repository of graphs stored elsewhere, read only.
   *
   * @param localRepositoriesRoot directory of the local data of the additional repositories (the
   *          stored graphs are read where they are)
   */
  public ICfgRepository getAdditionalRepository( File location, File localRepositoriesRoot,
                                                 ILanguageElementProcessorFactory languageProcessorFactory,
                                                 IJsonRevisionHandler revisionHandler, String sToolId, String sToolVersion ) {
    // Read only: storeCfgs does nothing and open creates nothing. localRepositoriesRoot is not
    // used here.
    return new JsonCfgRepository( location, false, languageProcessorFactory, revisionHandler, sToolId, sToolVersion );
  }
}
