/*
 * Holds the CFGs of one session in memory. CFGs are stored per testable input or one at a time.
 * Storing a single CFG returns the identifier it is kept under. Full or compact CFGs are retrieved
 * by identifier, and the identifier arrays can be read for one file or for all files.
 */
package com.ellelia.xtest.flowanalysis.cfg.repository;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactCfg;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;

import java.util.Collection;

public interface ISessionCfgRepository {

  public void store(ITestableInput testableInput, Collection<IMethodCfg> cfg);

  public void setIdentifiers(ITestableInput file, ICfgIdentifier[] cfgId);

  public ICfgIdentifier[] retrieveIdentifiers();

  public ICfgIdentifier[] retrieveAllIdentifiers();

  public ICfgIdentifier[] retrieveIdentifiers(ITestableInput file);

  public ICfgIdentifier store(IMethodCfg cfg);

  public IMethodCfg retrieve(ICfgIdentifier identifier);

  public ICompactCfg retrieveCompactCfg(ICfgIdentifier identifier);

  public void close();

  public void clear();

}
