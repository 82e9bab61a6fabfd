package com.ellelia.xtest.lic.client.ui;

import com.ellelia.xtest.common.async.AsyncBoolResult;
import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.license.ILicenseValidator;

/**
 * Implementation of {@link ILicenseValidator} based on the state of the main license feature.
 */
public class DefaultLicenseValidator implements ILicenseValidator {

  /**
   * Null selects the main license; otherwise validity is checked for this tool only.
   */
  private final String _sToolId;

  /**
   * Constructor using the main license.
   */
  public DefaultLicenseValidator() {
    this( null );
  }

  /**
   * Constructor.
   *
   * @param sToolId provides license type, or <tt>null</tt> to use main license
   */
  public DefaultLicenseValidator( String sToolId ) {
    _sToolId = sToolId;
  }

  @Override
  public AsyncBoolResult isLicenseValid( AsyncParams asyncParams ) {
    if( _sToolId == null ) {
      // Validity here means the main feature is enabled, queried asynchronously through
      // asyncParams.
      return ULicenseManager.getInstance().isMainEnabled( asyncParams );
    } else {
      return ULicenseManager.getInstance().isMainEnabled( asyncParams, _sToolId );
    }
  }

}
