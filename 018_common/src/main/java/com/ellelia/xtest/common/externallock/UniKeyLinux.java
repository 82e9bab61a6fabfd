/*
 * Backs AbstractUniKey's find, logon and logoff steps with modev.ModevObj calls.
 * ExternalLockFactory uses it on Linux only after the Key.KeyObj route fails to link. A status of
 * zero counts as success.
 */
package com.ellelia.xtest.common.externallock;

import modev.ModevObj;

/**
 * Fallback UniKey implementation for Linux using modev.ModevObj class.
 */
public class UniKeyLinux extends AbstractUniKey {

  private ModevObj _modevObj = null;

  UniKeyLinux() {
    _modevObj = new ModevObj();
  }


  protected long find(short[] aHandle, int[] aSettings1, int[] aSettings2) {
    return _modevObj.UniKey_Find(aHandle, aSettings1, aSettings2);
  }

  protected long logon(short[] aHandle, short[] apPassword1, short[] apPassword2) {
    return _modevObj.UniKey_User_Logon(aHandle, apPassword1, apPassword2);
  }

  protected long logoff(short[] aHandle) {
    return _modevObj.UniKey_Logoff(aHandle);
  }

  protected boolean isSuccess(long status) {
    // 0 is the UniKey success status
    return status == 0;
  }

}
