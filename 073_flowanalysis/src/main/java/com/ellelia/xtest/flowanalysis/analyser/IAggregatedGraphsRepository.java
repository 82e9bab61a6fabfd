package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.cfg.repository.ISessionCfgRepository;
import com.ellelia.xtest.flowanalysis.repository.MethodInfoRepository;

public interface IAggregatedGraphsRepository extends ISessionCfgRepository {

  /**
   * Repository of method information that backs the aggregated graphs.
   */
  MethodInfoRepository getMethodInfoRepository();

  /**
   * Get symbol value and reads dependent data from language into generated file
   * @param symbolId method id from language
   */
  void readLanguageDataForElement(String symbolId);
}
