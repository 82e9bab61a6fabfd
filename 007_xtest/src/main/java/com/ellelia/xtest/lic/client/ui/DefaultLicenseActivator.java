package com.ellelia.xtest.lic.client.ui;

import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.services.api.license.RequiredFeatures.CheckStrategy;
import com.ellelia.xtest.common.license.ILicenseActivator;

import java.util.Collections;
import java.util.Set;

/**
 * Default implementation of {@link ILicenseActivator}
 */
public class DefaultLicenseActivator implements ILicenseActivator {

  /**
   * Null means the main license; otherwise every no-tool call is redirected to this tool.
   */
  private final String _sToolId;

  /**
   * Constructor using the main license.
   */
  public DefaultLicenseActivator() {
    this( null );
  }

  /**
   * Constructor.
   *
   * @param sToolId provides license type, or <tt>null</tt> to use main license
   */
  public DefaultLicenseActivator( String sToolId ) {
    _sToolId = sToolId;
  }

  @Override
  public boolean isLicenseEnabled() {
    if( _sToolId == null ) {
      // Main-license path uses the manager's tool-less overloads, which are distinct from passing
      // a tool id.
      return ULicenseManager.getInstance().isLicenseEnabled();
    } else {
      return isLicenseEnabled( _sToolId );
    }
  }

  @Override
  public boolean isLicenseEnabled( String sToolId ) {
    return ULicenseManager.getInstance().isLicenseEnabled( sToolId );
  }

  @Override
  public void setLicenseEnabled( boolean bState ) {
    if( _sToolId == null ) {
      ULicenseManager.getInstance().setLicenseEnabled( bState );
    } else {
      setLicenseEnabled( _sToolId, bState );
    }
  }

  @Override
  public void setLicenseEnabled( String sToolId, boolean bState ) {
    ULicenseManager.getInstance().setLicenseEnabled( sToolId, bState );
  }

  @Override
  public boolean canBeActivated() {
    // The parameterless form always checks with CheckStrategy.ALL.
    return canBeActivated( CheckStrategy.ALL );
  }

  @Override
  public boolean canBeActivated( CheckStrategy checkStrategy ) {
    if( _sToolId == null ) {
      return ULicenseManager.getInstance().canBeActivated( checkStrategy );
    } else {
      // A single tool is wrapped in an immutable singleton set for the set-based overload.
      return canBeActivated( Collections.singleton( _sToolId ), checkStrategy );
    }
  }

  @Override
  public boolean canBeActivated( Set<String> tools, CheckStrategy checkStrategy ) {
    return ULicenseManager.getInstance().canBeActivated( tools, checkStrategy );
  }

  @Override
  public void activateLicense( AsyncParams asyncParams ) {
    if( _sToolId == null ) {
      ULicenseManager.getInstance().activateLicense( asyncParams );
    } else {
      // Same routing as the other methods: tool-specific calls go through the set-based overload.
      activateLicense( asyncParams, Collections.singleton( _sToolId ) );
    }
  }

  @Override
  public void activateLicense( AsyncParams asyncParams, Set<String> toolIds ) {
    ULicenseManager.getInstance().activateLicense( asyncParams, toolIds );
  }

  @Override
  public void postponeAutoRelease( AsyncParams asyncParams, long lTimeout ) {
    // Auto-release postponement follows the same main-versus-tool routing.
    if( _sToolId == null ) {
      ULicenseManager.getInstance().postponeAutoRelease( asyncParams, lTimeout );
    } else {
      postponeAutoRelease( asyncParams, lTimeout, Collections.singleton( _sToolId ) );
    }
  }

  @Override
  public void postponeAutoRelease( AsyncParams asyncParams, long lTimeout, Set<String> toolIds ) {
    ULicenseManager.getInstance().postponeAutoRelease( asyncParams, lTimeout, toolIds );
  }

}
