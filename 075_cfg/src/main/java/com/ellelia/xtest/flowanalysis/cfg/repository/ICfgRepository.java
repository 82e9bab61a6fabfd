/*
 * Declares the persistent CFG repository. Its storage is opened and closed, reset, or cleared of
 * in-memory data. It stores method CFGs per file testable input and returns full or compact CFGs
 * by identifier. It also checks repository compatibility and whether the stored file revisions
 * still match. Callers get initialization jobs that read CFGs for a set of files into a session
 * repository.
 */
package com.ellelia.xtest.flowanalysis.cfg.repository;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactCfg;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.common.IJob;
import com.ellelia.xtest.language.api.JsonLangReader;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface ICfgRepository {

  /**
   * Can fail with an IOException while the storage is being opened.
   */
  public void open() throws IOException;

  public void close();

  public void reset();

  public void clearInMemoryData();

  public boolean isRepositoryCompatible();

  public IMethodCfg retrieveCfg(ICfgIdentifier identifier, JsonLangReader jsonReader);

  public ICompactCfg retrieveCompactCfg(ICfgIdentifier identifier, JsonLangReader jsonReader);

  public Collection<ICfgIdentifier> getAllCfgIds();

  public void storeCfgs(IFileTestableInput testableInput, Collection<IMethodCfg> cfgs);

  public boolean isRepositoryFileRevisionMatching(IFileTestableInput testableInput);

  public boolean isEmpty(ITestConfigurationServiceContext serviceContext);

  /**
   * Returns jobs that read CFGs from the given files into the given session repository, using the
   * console and configuration name.
   */
  public List<IJob> getInitializationJobs(Set<File> filesToReadCfgs, ISessionCfgRepository sessionCfgRepository, IConsole console, String configurationName);

  public void readLanguageData(String path, JsonLangReader jsonReader);

  public void readCompactData(IFileTestableInput testableInput, ISessionCfgRepository sessionCfgRepository);

  public void startCompactization();

}
