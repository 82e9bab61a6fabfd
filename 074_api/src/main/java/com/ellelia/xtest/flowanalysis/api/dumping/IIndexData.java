/*
 * Exposes a repository URI, a testable input id and CFG ids.
 */
package com.ellelia.xtest.flowanalysis.api.dumping;

import java.util.List;

public interface IIndexData {

  String getRepositoryUri();
  
  String getTestableInputId();
  
  List<String> getCfgIds();
}
