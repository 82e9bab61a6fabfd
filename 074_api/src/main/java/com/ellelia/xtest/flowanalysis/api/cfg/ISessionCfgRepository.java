package com.ellelia.xtest.flowanalysis.api.cfg;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.flowanalysis.api.cfg.internal.ICompactCfg;

import java.util.Collection;

/**
 * Per-session store of method graphs, keyed by identifiers that are handed out on storing.
 */
public interface ISessionCfgRepository {

    /**
     * Stores in repository all specified CFGs for some input.
     * @param input the 'parent' input
     * @param cfgs a collection of CFGs to be stored
     */
    void store(ITestableInput input, Collection<IMethodCfg> cfgs);

    /**
     * Replaces identifiers for identifiers obtained from "processors" to final form stored in repository.
     * @param input the input
     * @param identifiers the identifiers
     * @throws NotInitializedException if identifiers size is different than recent call for given input
     */
    void setIdentifiers(ITestableInput input, ICfgIdentifier[] identifiers);

    /**
     * Returns all identifiers that have been stored in this repository within this session.
     * @return an array of stored identifiers
     */
    ICfgIdentifier[] retrieveIdentifiers();

    /**
     * Returns all identifiers held by the repository, as opposed to only those stored in this
     * session.
     */
    ICfgIdentifier[] retrieveAllIdentifiers();

    /**
     * Returns repository identifiers for given input.
     * @param input the input
     * @return an array of identifiers
     */
    ICfgIdentifier[] retrieveIdentifiers(ITestableInput input);

    /**
     * Stores specified CFG in the repository. Returns identifier which is used to identify
     * this CFG and to {@link #retrieve(ICfgIdentifier) retrieve} it later.
     *
     * @param cfg the CFG to be stored
     * @return identifier of stored CFG
     */
    ICfgIdentifier store(IMethodCfg cfg);

    /**
     * Retrieves CFG from the repository by given identifier.
     * @param identifier identifier obtained from method CFG by calling method {@link IMethodCfg#getIdentifier()}
     * @return stored CFG
     */
    IMethodCfg retrieve(ICfgIdentifier identifier);

    /**
     * Retrieves CFG from the repository by given identifier in the compact form. The returned object
     * doesn't construct {@code IControlFlowElements} until method {@link ICompactCfg#getElement(int)}
     * is called.
     *
     * @param identifier identifier of CFG
     * @return stored CFG in the compact form
     */
    ICompactCfg retrieveCompactCfg(ICfgIdentifier identifier);

    /**
     * Ends use of the repository; unlike clear, the repository is not described as staying usable
     * afterwards.
     */
    void close();

    /**
     * Clears data associated with this repository. Repository is still in working state.
     */
    void clear();

}
