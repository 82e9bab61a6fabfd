/*
 * Combines several CFG repositories behind one ICfgRepository: an ordered list of read
 * repositories, one of which can also be the single write repository. Lookups ask the read
 * repositories in the order they were added and stop at the first that answers, while reset,
 * clearInMemoryData, open and close go to every one. Storing goes only to the write repository.
 * Callers add repositories, then open, then read or store, then close. Because close starts
 * compaction on the write repository, one must have been set by then.
 */
package com.ellelia.xtest.flowanalysis.repository;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.flowanalysis.analyser.IAggregatedGraphsRepository;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactCfg;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.cfg.repository.ICfgRepository;
import com.ellelia.xtest.flowanalysis.cfg.repository.ISessionCfgRepository;
import com.ellelia.xtest.flowanalysis.common.IJob;
import com.ellelia.xtest.flowanalysis.common.IterableUtil;
import com.ellelia.xtest.flowanalysis.common.Parallelizer;
import com.ellelia.xtest.flowanalysis.common.Worker;
import com.ellelia.xtest.language.api.JsonLangReader;
import com.ellelia.xtest.language.api.models.LanguageModelRepository;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CfgRepositoryManager implements ICfgRepository {

  /**
   * Read repositories in lookup order; a read-write repository is also added here, so it is
   * searched as well.
   */
  private List<ICfgRepository> _readRepositories;
  /**
   * Null until addReadWriteRepository runs; a later call replaces it, while the earlier repository
   * stays in the read list.
   */
  private ICfgRepository _writeRepository;

  public CfgRepositoryManager() {
    _readRepositories = new ArrayList<ICfgRepository>();
    _writeRepository = null;
  }

  /**
   * An incompatible repository is skipped with a warning instead of reset, so its data is left
   * untouched.
   */
  public void addReadRepository(ICfgRepository repo) {
    if (repo.isRepositoryCompatible()) {
      _readRepositories.add(repo);
    } else {
      Logger.INSTANCE.warn("Repository version is not compatible with current tool, it will not " +
          "be used.");
    }
  }

  /**
   * Unlike addReadRepository, an incompatible repository is reset and then kept, since this one
   * will be written to.
   */
  public void addReadWriteRepository(ICfgRepository repo) {
    if (!repo.isRepositoryCompatible()) {
      Logger.INSTANCE.warn("Repository version is not compatible with current tool, it will be " +
          "cleared.");
      repo.reset();
    }
    _readRepositories.add(repo);
    _writeRepository = repo;
  }

  /**
   * An IOException from one repository is logged and the remaining repositories are still opened.
   */
  public void open() {
    for (ICfgRepository repo : _readRepositories) {
      try {
        repo.open();
      } catch (IOException ioe) {
        Logger.INSTANCE.error(ioe);
      }
    }
  }

  /**
   * Compaction of the write repository starts before any repository is closed; the write
   * repository itself is closed in the loop because it is also in the read list.
   */
  public void close() {
    _writeRepository.startCompactization();
    for (ICfgRepository repo : _readRepositories) {
      repo.close();
    }
  }

  @Override
  public void reset() {
    for (ICfgRepository repo : _readRepositories) {
      repo.reset();
    }
  }

  @Override
  public void clearInMemoryData() {
    for (ICfgRepository repo : _readRepositories) {
      repo.clearInMemoryData();
    }
  }

  /**
   * Returns the first read repository whose stored revision matches the input, or null if none
   * matches; the file argument is not used.
   */
  public ICfgRepository getRepositoryWithDataForInput(IFileTestableInput testableInput, File file) {
    for (ICfgRepository repo : _readRepositories) {
      if (repo.isRepositoryFileRevisionMatching(testableInput)) {
        return repo;
      }
    }
    return null;
  }

  public ICfgRepository getWriteRepository() {
    return _writeRepository;
  }

  public List<ICfgRepository> getReadRepositories() {
    return _readRepositories;
  }

  /**
   * Passes the files of the scoped inputs to each read repository's getInitializationJobs, then
   * runs all returned jobs, either through a Parallelizer or one by one on the calling thread.
   */
  public void readAdditionalRepositoriesData(
      Collection<? extends IFileTestableInput> scope,
      ITestConfigurationServiceContext context,
      boolean singleThread,
      String sAcceptedFiles,
      IAggregatedGraphsRepository aggregatedGraphsRepository,
      IConsole console) {
    // A HashSet, so inputs sharing one file location count once.
    Set<File> processedFiles = new HashSet<File>();
    for (IFileTestableInput input : scope) {
      processedFiles.add(input.getFileLocation());
    }

    List<IJob> additionalDataJobs = new ArrayList<IJob>();
    for (ICfgRepository repo : getReadRepositories()) {
      additionalDataJobs.addAll(repo.getInitializationJobs(processedFiles,
          aggregatedGraphsRepository, console, sAcceptedFiles));
    }

    // Only job execution is timed, not the gathering of jobs.
    _IDS_READING_PM.start();
    if (!singleThread) {
      Parallelizer parallelizer = new Parallelizer(
          new IterableUtil.IteratorAdapter(additionalDataJobs.iterator()), new Worker(), context);
      if (parallelizer != null) {
        parallelizer.run();
      }
    } else {
      for (IJob job : additionalDataJobs) {
        job.execute();
      }
    }
    _IDS_READING_PM.stop();
  }

  /**
   * Nothing to do here; close starts compaction on the write repository directly.
   */
  public void startCompactization() {
  }

  public void readCompactData(IFileTestableInput input, ISessionCfgRepository sessionCfgRepo) {
    // not needed.
  }
  
  // Profiling:
  private static final Profiler _IDS_READING_PROFILER = Profiler.getProfiler("Flow Analysis Profiler");
  /**
   * Static, so every manager instance records into the same meter.
   */
  private static PerformanceMeter _IDS_READING_PM = _IDS_READING_PROFILER.getMeter(CfgRepositoryManager.class.getName(), "ReadingGraphsIdsProfiler");

  /**
   * The first non-null graph in read order wins; if a read-only repository added first and the
   * write repository both hold an id, the read-only one's graph is returned.
   */
  public IMethodCfg retrieveCfg(ICfgIdentifier cfgId, JsonLangReader langReader) {
    for (ICfgRepository repo : _readRepositories) {
      IMethodCfg cfg = repo.retrieveCfg(cfgId, langReader);
      if (cfg != null) {
        return cfg;
      }
    }
    return null;
  }

  public ICompactCfg retrieveCompactCfg(ICfgIdentifier cfgId, JsonLangReader langReader) {
    for (ICfgRepository repo : _readRepositories) {
      ICompactCfg cfg = repo.retrieveCompactCfg(cfgId, langReader);
      if (cfg != null) {
        return cfg;
      }
    }
    return null;
  }

  /**
   * Each repository is asked to load the element, then the shared LanguageModelRepository is
   * checked; once the key resolves there, later repositories are not asked.
   */
  public void readLanguageData(String modelElementKey, JsonLangReader langReader) {
    for (ICfgRepository repo : _readRepositories) {
      repo.readLanguageData(modelElementKey, langReader);
      if (LanguageModelRepository.retrieve(modelElementKey) != null) {
        break;
      }
    }
  }

  /**
   * The LinkedHashSet drops ids held by several repositories while keeping the order in which they
   * were first seen.
   */
  public Collection<ICfgIdentifier> getAllCfgIds() {
    Set<ICfgIdentifier> ids = new LinkedHashSet<ICfgIdentifier>();
    for (ICfgRepository repo : _readRepositories) {
      ids.addAll(repo.getAllCfgIds());
    }
    return ids;
  }

  /**
   * Every read repository must be compatible, and the write repository is then checked on its own
   * as well.
   */
  public boolean isRepositoryCompatible() {
    for (ICfgRepository repo : _readRepositories) {
      if (!repo.isRepositoryCompatible()) {
        return false;
      }
    }
    return _writeRepository.isRepositoryCompatible();
  }

  @Override
  public void storeCfgs(IFileTestableInput testableInput, Collection<IMethodCfg> graphs) {
    // Without a write repository the graphs are dropped, with two error log lines naming the file.
    if (_writeRepository != null) {
      _writeRepository.storeCfgs(testableInput, graphs);
    } else {
      Logger.INSTANCE.error("There is no writable repository!");
      Logger.INSTANCE.error("Graphs for file: " + testableInput.getFileLocation().getAbsolutePath() +
          "; won't be stored.");
    }
  }

  /**
   * Always false, so the manager itself never reports a revision match.
   */
  public boolean isRepositoryFileRevisionMatching(IFileTestableInput testableInput) {
    return false;
  }
  
  /**
   * True only when every read repository is empty; with no read repositories at all it is also
   * true.
   */
  @Override
  public boolean isEmpty(ITestConfigurationServiceContext context) {
    for (ICfgRepository repo : _readRepositories) {
      if (!repo.isEmpty(context)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns no jobs; readAdditionalRepositoriesData gathers jobs from the contained repositories
   * instead.
   */
  @Override
  public List<IJob> getInitializationJobs(Set<File> processedFiles, ISessionCfgRepository sessionCfgRepo, IConsole console, String sAcceptedFiles) {
    return Collections.<IJob> emptyList();
  }
}
