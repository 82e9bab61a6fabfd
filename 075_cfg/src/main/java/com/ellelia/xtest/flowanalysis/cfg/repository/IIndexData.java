/*
 * Describes one index entry: a testable input id, its CFG ids and a repository URI.
 */
package com.ellelia.xtest.flowanalysis.cfg.repository;

import java.util.List;

public interface IIndexData {

  public String getTestableInputId();

  public List<String> getCfgIds();

  public String getRepositoryUri();

}
