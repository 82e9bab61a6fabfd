package com.ellelia.xtest.common.externallock;

/**
 * Reads a UniKey hardware ID through find, logon and logoff primitives supplied by each platform
 * subclass.
 */
public abstract class AbstractUniKey implements IExternalLock {

  protected AbstractUniKey() {}

  /**
   * Returns the UniKey hardware ID.
   * @return The hardware ID.
   * @throws ExternalLockException if the key is not found or logon/logoff fails.
   */
  public int getMachineId() throws ExternalLockException {
    long retval;
    short pHandle = 0;
    short apPassword1[] = {1234};
    short apPassword2[] = {1234};

    // Called to return the first Universal Key, matching the vendor code supplied.
    short aHandle[] = new short[1];
    int aSettings1[] = new int[1];
    // The array lengths follow the contract of the underlying find call; the ID is read from the
    // first element of aSettings1.
    int aSettings2[] = new int[2];

    retval = find(aHandle, aSettings1, aSettings2);

    // Any non-success status from find means no usable key, reported as not found.
    if(!isSuccess(retval)) {
      throw new ExternalLockNotFoundException("UniKey not found, status: " + retval);
    }

    //when we get handle, get UniKey HID
    pHandle = aHandle[0];

    int iHID = aSettings1[0];

    // do logon & logoff just to test proper work
    logon(pHandle, apPassword1[0], apPassword2[0]);
    logoff(pHandle);

    return iHID;
  }

  protected void logon(short pHandle, short password1, short password2) throws ExternalLockException {
    long retval;
    // The native API takes single-element arrays, so each value is wrapped.
    retval = logon(new short[]{pHandle}, new short[]{password1}, new short[]{password2});
    if(!isSuccess(retval)) {
      throw new ExternalLockNotFoundException("UniKey user logon problem, status: " + retval);
    }
  }

  protected void logoff(short pHandle) throws ExternalLockException {
    long retval = logoff(new short[]{pHandle});
    if(!isSuccess(retval)) {
      throw new ExternalLockNotFoundException("UniKey user logoff problem, status: "+retval);
    }
  }

  /**
   * Tells whether a native status code means success; each subclass defines its own codes.
   */
  protected abstract boolean isSuccess(long status);

  protected abstract long find(short aHandle[], int aSettings1[], int aSettings2[]);

  protected abstract long logon(short aHandle[], short apPassword1[], short apPassword2[]);

  protected abstract long logoff(short aHandle[]);

}
