/*
 * Wraps an AsyncResult that carries a LicenseStatus and exposes its response through getStatus().
 */
package com.ellelia.xtest.lic.client;

import com.ellelia.xtest.common.async.AsyncResult;
import com.ellelia.xtest.common.async.AsyncResultWrapper;

public class LicenseStatusResult extends AsyncResultWrapper<LicenseStatus> {

  public LicenseStatusResult( AsyncResult<LicenseStatus> result ) {
    super( result );
  }

  public LicenseStatus getStatus() {
    return getResponse();
  }

}
