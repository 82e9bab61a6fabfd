/*
 * Wraps an asynchronous license check so callers read its outcome as a LicenseStatus through
 * getStatus, which returns the wrapped response.
 */
package com.ellelia.xtest.lic.client;

import com.ellelia.xtest.common.async.AsyncResult;
import com.ellelia.xtest.common.async.AsyncResultWrapper;

public class LicenseStatusResult extends AsyncResultWrapper<LicenseStatus> {
  public LicenseStatusResult(AsyncResult<LicenseStatus> response) {
    super(response);
  }
  
  public LicenseStatus getStatus() {
    return getResponse();
  }
}
