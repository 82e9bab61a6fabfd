/*
 * Backs AbstractUniKey's find, logon and logoff steps with Key.KeyObj calls, and
 * ExternalLockFactory picks it on Windows. The arrays pass through unchanged, and a status of zero
 * counts as success.
 */
package com.ellelia.xtest.common.externallock;

import Key.KeyObj;

/**
 *
 * This class uses the UniKeys via Key.KeyObj class.
 */
public class UniKeyWin extends AbstractUniKey {

  private KeyObj _keyObj = null;

  UniKeyWin() {
    _keyObj = new KeyObj();
  }

  protected long find(short[] aHandle, int[] aSettings1, int[] aSettings2) {
    return _keyObj.UniKey_Find(aHandle, aSettings1, aSettings2);
  }

  protected long logon(short[] aHandle, short[] apPassword1, short[] apPassword2) {
    return _keyObj.UniKey_User_Logon(aHandle, apPassword1, apPassword2);
  }

  protected long logoff(short[] aHandle) {
    return _keyObj.UniKey_Logoff(aHandle);
  }

  protected boolean isSuccess(long status) {
    // 0 is the UniKey success status
    return status == 0;
  }

}
