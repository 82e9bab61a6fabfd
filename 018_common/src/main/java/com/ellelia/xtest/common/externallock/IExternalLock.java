/*
 * Common type for hardware locks; getMachineId returns the key's hardware ID.
 */
package com.ellelia.xtest.common.externallock;

public interface IExternalLock {

  int getMachineId() throws ExternalLockException;

}
