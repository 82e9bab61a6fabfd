package com.ellelia.xtest.common.license;

import com.ellelia.xtest.common.async.AsyncBoolResult;
import com.ellelia.xtest.common.async.AsyncParams;

/**
 * Tells whether a license is valid.
 */
public interface ILicenseValidator {

  /**
   * @param asyncParams call parameters: synchronous or asynchronous processing
   * @return <code>true</code> if the license is valid
   */
  AsyncBoolResult isLicenseValid( AsyncParams asyncParams );
}
