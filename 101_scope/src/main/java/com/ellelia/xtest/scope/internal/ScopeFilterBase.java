package com.ellelia.xtest.scope.internal;

import com.ellelia.xtest.common.api.IAttributedTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.services.ServiceContextLocalData;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.scope.api.IScopeFilter;
import com.ellelia.xtest.scope.api.ScopeAttributes;
import com.ellelia.xtest.scope.internal.settings.IScopeProcessorSettings;
import com.ellelia.xtest.scope.internal.settings.ScopeProcessorSettings;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseService;
import com.ellelia.xtest.services.api.license.IParasoftLicensedService;

import java.util.BitSet;

/**
 * Base class for <code>IScopeFilter</code> implementations.
 */
public abstract class ScopeFilterBase implements IScopeFilter, IParasoftLicensedService
{
  /**
   * Context-local key under which one settings object per context is cached.
   */
  private static final String SCOPE_SETTINGS_CACHE_KEY = "scope.processor.settings";

  @Override
  public boolean isLicenseEnabled( IParasoftServiceContext context )
  {
    ILicenseService licenseService = ServiceUtil.getLicenseService( context );
    if( licenseService == null ) return false;
    
    // Filters are available only when the "Main" feature is enabled; a missing license service
    // counts as not licensed.
    return licenseService.isEnabled( "Main" );
  }
  
  //-----------------------------------------
  // Scope processors utils
  //-----------------------------------------
  
  /**
   * Returns <code>true</code> if provided input wasn't marked as rejected by scope filter.
   * @param input to check
   * @return state of marking input as accepted by scope processors
   */
  protected boolean isAccepted( ITestableInput input ) 
  {
    return ScopeAttributes.isAccepted( input );
  }
  
  /**
   * Marks input as rejected.
   * @param input object which should be marked as rejected
   */
  protected void setRejected( IAttributedTestableInput input )
  {
    ScopeAttributes.setRejected( input, getId() );
  }

  /**
   * Marks input as partially rejected. What does it mean? Simply speaking some lines 
   * were marked as rejected when other lines are needed to be checked.
   * @param input testable input to mark.
   * @param linesToCheck bit set with marked lines that should be checked
   * @param totalLines total lines in given testable input 
   */
  protected void setPartiallyRejected( IAttributedTestableInput input, BitSet linesToCheck, int totalLines )
  {
    // The total is stored first so the analyzer can read it back and skip counting lines again.
    ScopeAttributes.setTotalLines( input, totalLines );
    ScopeAttributes.setPartiallyRejected( input, getId(), linesToCheck );
  }
  
  protected final static IScopeProcessorSettings getSettings(ITestConfigurationServiceContext context)
  {
    // Lazily creates the settings once per context. Check and add are not atomic, so two
    // concurrent first calls could each build an instance.
    IScopeProcessorSettings settings = (IScopeProcessorSettings) ServiceContextLocalData.getContextData( context, SCOPE_SETTINGS_CACHE_KEY );
    if( settings == null )
    {
      settings = new ScopeProcessorSettings( context );
      ServiceContextLocalData.addContextData( context, SCOPE_SETTINGS_CACHE_KEY, settings );
    }

    return settings;
  }
}
