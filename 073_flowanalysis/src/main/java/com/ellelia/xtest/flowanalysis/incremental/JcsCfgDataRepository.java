/*
 * Stores incremental data for each CFG in JCS-backed repositories keyed by CFG identifier. Reads
 * come from the factory's read group and writes go to its write group, or to one shared repository
 * when both groups are the same object. An inner rule-enforcing listener forwards each method's
 * enforcer start and finish events to the base repository's analysis hooks. The static compact
 * copies entries from a source's read store into a target's write store and skips identifiers
 * already seen in earlier calls.
 */
package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.ruleengine.IRuleEnforcingListener;
import com.ellelia.xtest.flowanalysis.ruleengine.RuleEnforcingListener;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.repository.impl.ElementSerializer;
import com.ellelia.xtest.repository.impl.jcs.JcsRepository;

import java.io.IOException;
import java.util.Set;

class JcsCfgDataRepository extends CfgDataRepository
{
  private final JcsRepository _cfgReadRepository;
  /**
   * May be the same instance as the read repository; close compares identities so a shared
   * repository is closed only once.
   */
  private final JcsRepository _cfgWriteRepository;
  private final IRuleEnforcingListener _ruleEnforcerListener;
  private final RuleIdentifiersProvider _ruleIdentifiersProvider;
  private static final String _CFG_REPOSITORY_NAME = "cfgCoverage";

  public JcsCfgDataRepository(ElementSerializer languageElementsSerializer_,
      RuleIdentifiersProvider ruleIdentifiersProvider_, JcsRepositoryFactory repositoryFactory_,
      final PathElementsSerializer pathElementSerializer_) throws IOException
  {
    super(pathElementSerializer_);
    _cfgReadRepository = repositoryFactory_.getReadRepository(
        // @formatter:off
        _CFG_REPOSITORY_NAME,
        0,
        languageElementsSerializer_);
    // Reference comparison: distinct groups get separate repositories, otherwise reads and writes
    // share one repository.
    if( repositoryFactory_.getReadGroup() != repositoryFactory_.getWriteGroup() ) {
      try {
        _cfgWriteRepository = repositoryFactory_.getWriteRepository(
            _CFG_REPOSITORY_NAME,
            0,
            languageElementsSerializer_);
      } // end of try
      catch( IOException e_ ) {
        // The read repository is already open, and a failed constructor leaves no object whose
        // close could release it, so it is closed before rethrowing.
        _cfgReadRepository.close();
        throw e_;
      }
    } else {
      _cfgWriteRepository = _cfgReadRepository;
    }
    // The proxy is an inner class, so it calls this repository's hooks directly.
    _ruleEnforcerListener = new RuleEnforcingProxy();
    _ruleIdentifiersProvider = ruleIdentifiersProvider_;
  }

  public void close( )
  {
    _cfgReadRepository.close();
    if( _cfgReadRepository != _cfgWriteRepository ) {
      _cfgWriteRepository.close();
    }
  }

  public IRuleEnforcingListener getRuleEnforcerListener( )
  {
    return _ruleEnforcerListener;
  }

  @Override
  public CfgIncrementalData readCfgCoverage(IMethodCfg cfg_)
  {
    // Returns what the read repository holds for the CFG identifier, cast to CfgIncrementalData;
    // compact treats a null result as a missing entry.
    return (CfgIncrementalData)_cfgReadRepository.retrieve(cfg_.getIdentifier());
  }

  @Override
  public void writeCfgCoverage(IMethodCfg cfg_, CfgIncrementalData data_)
  {
    // Writes go to the write repository, which is a different object from the read one when the
    // factory's groups differ.
    _cfgWriteRepository.store(cfg_.getIdentifier(), data_);
  }

  /**
   * Copies cached CFG incremental analysis data from one caches to another.
   */
  public static void compact(String sTestableInputId,
      ICfgIdentifier[] cfgIdentifiersArray_, JcsCfgDataRepository source_,
      JcsCfgDataRepository target_, Set<ICfgIdentifier> iteratedSharedGraphs, 
      CachesCompactor cachesCompactor_)
  {
    for( ICfgIdentifier element_ : cfgIdentifiersArray_ ) {
      // The set is shared across calls: add returns false for an identifier already seen, so a
      // graph shared by several inputs is copied once. For example, if inputs A and B both list X,
      // A's call copies X and B's call skips it. An identifier is marked before retrieval, so one
      // that turned out to be missing stays marked as well.
      if( iteratedSharedGraphs.add(element_) ) {
        final CfgIncrementalData data_ = (CfgIncrementalData)source_._cfgReadRepository
            .retrieve(element_);
        if( data_ == null ) {
          // for simplicity if any entry cannot be compacted, assume that all other will fail too
          return;
        }
        // Properties are compacted on the retrieved object before it is stored in the target.
        cachesCompactor_.compactProperties(data_);
        target_._cfgWriteRepository.store(element_, data_);
      } // end of if()
    } // end of for()
  }

  @Override
  protected RuleIdentifiersProvider getRuleIdentifiersProvider( )
  {
    return _ruleIdentifiersProvider;
  }

  private final class RuleEnforcingProxy extends RuleEnforcingListener
  {
    @Override
    public void enforcerStarted(IMethodCfg cfg_, IRuleEnforcer[] allRules_, IProgressMonitor monitor_)
    {
      JcsCfgDataRepository.this.onMethodAnalysisStarted(cfg_, allRules_);
    }

    @Override
    public void enforcerFinished(IMethodCfg cfg_, IRuleEnforcer[] allRules_)
    {
      JcsCfgDataRepository.this.onMethodAnalysisFinished(cfg_, allRules_);
    }
  }
}
