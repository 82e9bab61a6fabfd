package com.ellelia.xtest.common.api;

/**
 * Machine id of this computer, used by the licensing.
 */
public interface IMachineIdInfo
{
  /** @return the machine id */
  String getMachineId();

  /** @return name of the environment the id was computed in */
  String getEnv();
}
