package com.ellelia.xtest.coverage.internal.storage.v2;

import java.util.Map;

/**
 * Extending the interface to set element id to element ref mapping.
 */
public interface IDecisionCoverageInfoXmlStorageV2
{

  /**
   * @param elemRefIdMap - ElementId to element ref mapping.
   */
  void setIdElemRefMap(Map<String, String> elemRefIdMap);
}
