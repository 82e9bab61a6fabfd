/*
 * Wraps a LicenseService as an IFeatureStatesProvider and limits each operation to a scope of
 * modules. With a null tool id the scope is every module of the service. Otherwise it is that
 * tool's module alone, or nothing if the service has no such module. Enable flags and activity
 * calls loop over the scope directly. Activation, postponing, release and requirement checks put
 * their loop in an ICallable that AsyncCallHandler runs under the caller's AsyncParams. The
 * tool-id overloads of isLicenseEnabled and setLicenseEnabled look the id up directly and ignore
 * the scope.
 */
package com.ellelia.xtest.lic.client.ui;

import com.ellelia.xtest.common.async.AsyncBoolResult;
import com.ellelia.xtest.common.async.AsyncCallHandler;
import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.async.AsyncResult;
import com.ellelia.xtest.common.async.ICallable;
import com.ellelia.xtest.services.api.license.RequiredFeatures.CheckStrategy;
import com.ellelia.xtest.lic.client.LicenseModule;
import com.ellelia.xtest.lic.client.LicenseStatus;
import com.ellelia.xtest.lic.client.LicenseStatusResult;
import com.ellelia.xtest.lic.client.internal.service.LicenseService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Create an FeatureStatesProvider by giving a tool ID with service, making
 * it easier to control multiple modules.
 */
class FeatureStatesProviderAdapter implements IFeatureStatesProvider {

  /**
   * Null means the scope is every module in the service; a non-null id narrows every scoped
   * operation to that tool's module.
   */
  private final String _sToolId;
  private final LicenseService _service;

  FeatureStatesProviderAdapter( LicenseService service, String sToolId ){
    _service = service;
    _sToolId = sToolId;
  }

  /**
   * {@inheritDoc}
   */
  public boolean isLicenseEnabled() {
    // True when at least one module in scope is enabled; an empty scope, such as an unknown tool
    // id, gives false.
    for( LicenseModule module : getModules() ){
      if( module.isModuleEnabled() ){
        return true;
      }
    }

    return false;
  }

  /**
   * {@inheritDoc}
   */
  public boolean isLicenseEnabled( String sToolId ) {
    // Looks the id up in the service itself, whatever this adapter's own tool id is; an unknown id
    // counts as disabled.
    LicenseModule module = _service.getModule( sToolId );
    if( module != null ){
      return module.isModuleEnabled();
    }else{
      return false;
    }
  }

  /**
   * {@inheritDoc}
   */
  public void setLicenseEnabled( boolean bState ) {
    // Does nothing when the scope is empty.
    for( LicenseModule module : getModules() ){
      module.setModuleEnabled( bState );
    }
  }

  /**
   * {@inheritDoc}
   */
  public void setLicenseEnabled( String sToolId, boolean bState ) {
    // Unknown ids are silently ignored.
    LicenseModule module = _service.getModule( sToolId );
    if( module != null ){
      module.setModuleEnabled( bState );
    }
  }

  /**
   * {@inheritDoc}
   */
  public boolean canBeActivated() {
    return canBeActivated( getModules(), CheckStrategy.ALL );
  }

  /**
   * {@inheritDoc}
   */
  public boolean canBeActivated( CheckStrategy checkStrategy ) {
    return canBeActivated( getModules(), checkStrategy );
  }

  /**
   * {@inheritDoc}
   */
  public boolean canBeActivated( Set<String> tools, CheckStrategy checkStrategy ) {
    // Only modules whose identifiers appear in the set take part; ids with no module are dropped,
    // so under ALL they cannot cause a failure.
    return canBeActivated( getModules( tools ), checkStrategy );
  }

  /**
   * Uses two passes over the same list. The first checks only the enabled flags: ANY needs one
   * enabled module, and ALL fails on the first disabled one. The second checks full
   * activatability. Example with ANY and [A disabled, B enabled and NOT_ACTIVE]: pass one becomes
   * true at B, pass two skips A and returns true at B. With ALL, the same list is reset to false
   * at A in pass one.
   */
  private static boolean canBeActivated( List<LicenseModule> modules, CheckStrategy checkStrategy ) {
    boolean bPassedEnabledState = false;
    for( LicenseModule module : modules ){
      boolean bLicenseEnabled = module.isModuleEnabled();
      if( bLicenseEnabled ) {
        bPassedEnabledState = true;
        if( checkStrategy == CheckStrategy.ANY ) {
          break;
        }
      } else {
        if( checkStrategy == CheckStrategy.ALL ) {
          bPassedEnabledState = false;
          break;
        }
      }
    }
    // An empty list lands here too, so no strategy can report success for zero modules.
    if( !bPassedEnabledState ) {
      return false;
    }

    for( LicenseModule module : modules ) {
      if( canBeActivated( module ) ){
        if( checkStrategy == CheckStrategy.ANY ) {
          return true;
        }
      } else {
        if( checkStrategy == CheckStrategy.ALL ) {
          return false;
        }
      }
    }

    // Reached only after a full loop with no early return: under ALL every module passed, and
    // under ANY none did.
    return checkStrategy != CheckStrategy.ANY;
  }


  /**
   * {@inheritDoc}
   */
  public void activateLicenseNoEnable( AsyncParams asyncParams ){
    // Follows exactly the same path as activateLicense(AsyncParams); activation itself never
    // changes the modules' enabled flags.
    activateLicense( asyncParams, getModules() );
  }

  /**
   * {@inheritDoc}
   */
  public void activateLicense( AsyncParams asyncParams ) {
    activateLicense( asyncParams, getModules() );
  }

  /**
   * {@inheritDoc}
   */
  public void activateLicense( AsyncParams asyncParams, Set<String> toolIds ) {
    activateLicense( asyncParams, getModules( toolIds ) );
  }

  /**
   * Activates only the modules that are enabled and report NOT_ACTIVE. Each activation runs
   * synchronously inside the callable, so the whole batch runs as one unit under the caller's
   * AsyncParams.
   */
  private static void activateLicense( AsyncParams asyncParams, final List<LicenseModule> modules ) {
    ICallable callable = new ICallable() {
      public Object call() {
        for( LicenseModule module : modules ){
          if( canBeActivated( module ) ) {
            module.activateLicenseNoEnable( null, AsyncParams.<Boolean>defaultSynch() );
          }
        }
        return null;
      }
    };

    // A throwable recorded in the handler's result is logged, not rethrown, and the caller gets no
    // result back.
    AsyncCallHandler handler = new AsyncCallHandler( callable, asyncParams );
    AsyncResult result = handler.invoke();
    if( result.getThrowable() != null ){
      Logger.getLogger().error( result.getThrowable() );
    }
  }

  /**
   * {@inheritDoc}
   */
  public void postponeAutoRelease( AsyncParams asyncParams, long lTimeout ) {
    postponeAutoRelease( asyncParams, lTimeout, getModules() );
  }

  /**
   * {@inheritDoc}
   */
  public void postponeAutoRelease( AsyncParams asyncParams, long lTimeout, Set<String> toolIds ) {
    postponeAutoRelease( asyncParams, lTimeout, getModules( toolIds ) );
  }
  
  /**
   * Every module in the list is postponed synchronously with the same timeout, whatever its status
   * or enabled flag.
   */
  private static void postponeAutoRelease( AsyncParams asyncParams, final long lTimeout, final List<LicenseModule> modules ) {
    ICallable callable = new ICallable() {
      public Object call() {
        for( LicenseModule module : modules ){
          module.postponeAutoRelease( AsyncParams.SYNCH, lTimeout );
        }
        return null;
      }
    };

    AsyncCallHandler handler = new AsyncCallHandler( callable, asyncParams );
    AsyncResult result = handler.invoke();
    if( result.getThrowable() != null ){
      Logger.getLogger().error( result.getThrowable() );
    }
  }

  /**
   * {@inheritDoc}
   */
  public void releaseLicense( AsyncParams callParams ) {
    // Unlike activation, release does no filtering: every module in scope is released.
    ICallable callable = new ICallable() {
      public Object call() {
        for( LicenseModule module : getModules() ){
          module.releaseLicense( AsyncParams.SYNCH );
        }
        return null;
      }
    };

    AsyncCallHandler handler = new AsyncCallHandler( callable, callParams );
    AsyncResult result = handler.invoke();
    if( result.getThrowable() != null ){
      Logger.getLogger().error( result.getThrowable() );
    }
  }

  /**
   * {@inheritDoc}
   */
  public AsyncBoolResult isMainEnabled( AsyncParams callParams ) {
    return isRequirementEnabled( callParams, "Main" );
  }

  /**
   * {@inheritDoc}
   */
  public AsyncBoolResult isCommandLineEnabled( AsyncParams callParams ) {
    return isRequirementEnabled( callParams, "Command-Line-Execution" );
  }

  /**
   * {@inheritDoc}
   */
  public AsyncBoolResult isXMLReportGenerationEnabled( AsyncParams callParams ) {
    return isRequirementEnabled( callParams, "XML-Report-Generation" );
  }

  /**
   * {@inheritDoc}
   */
  public AsyncBoolResult isTCMEditable( AsyncParams callParams ){
    return isRequirementEnabled( callParams, "Team-Share-Edit" );
  }

  /**
   * {@inheritDoc}
   */
  public AsyncBoolResult isTCMResultUploadable( AsyncParams callParams ) {
    return isRequirementEnabled( callParams, "Team-Share-Results-Upload" );
  }

  /**
   * {@inheritDoc}
   */
  public AsyncBoolResult isGRSEnabled( AsyncParams callParams ) {
    return isRequirementEnabled( callParams, "Concerto-Access" );
  }

  /**
   * {@inheritDoc}
   */
  public AsyncBoolResult isEmailReportsEnabled( AsyncParams callParams ) {
    return isRequirementEnabled( callParams, "Email-Reports" );
  }

  /**
   * {@inheritDoc}
   */
  public AsyncBoolResult isRuleWizardEnabled( AsyncParams callParams ) {
    return isRequirementEnabled( callParams, "Rule-Wizard" );
  }

  /**
   * {@inheritDoc}
   */
  public AsyncBoolResult isCodingStandardsEnabled( AsyncParams callParams ) {
    return isRequirementEnabled( callParams, "Coding-Standards" );
  }

  public AsyncBoolResult isUnitTestingEnabled( AsyncParams callParams ) {
    return isRequirementEnabled( callParams, "Unit-Testing" );
  }

  /**
   * {@inheritDoc}
   */
  public AsyncBoolResult isApplicationMonitoringEnabled( AsyncParams callParams ) {
    return isRequirementEnabled( callParams, "Application-Monitoring" );
  }

  /**
   * {@inheritDoc}
   */
  public AsyncBoolResult isSourceControlEnabled( AsyncParams callParams ) {
    return isRequirementEnabled( callParams, "Source-Control" );
  }

  /**
   * {@inheritDoc}
   */
  public boolean enforceMaxErrors() {
    // Runs the check with AsyncParams.SYNCH and unwraps the boolean, so it gives a plain answer to
    // the caller.
    return isRequirementEnabled( AsyncParams.SYNCH, "Enforce-Max-Errors" ).booleanValue();
  }

  /**
   * {@inheritDoc}
   */
  public AsyncBoolResult isSnifferEnabled( AsyncParams callParams ) {
    return isRequirementEnabled( callParams, "Sniffer" );
  }

  /**
   * {@inheritDoc}
   */
  public AsyncBoolResult isSecurityEnabled( AsyncParams callParams ) {
    return isRequirementEnabled( callParams, "Security" );
  }

  /**
   * {@inheritDoc}
   */
  public AsyncBoolResult isParameterizationEnabled( AsyncParams callParams ) {
    return isRequirementEnabled( callParams, "Parameterization" );
  }

  /**
   * {@inheritDoc}
   */
  public AsyncBoolResult isBugFinderEnabled( AsyncParams callParams ) {
    return isRequirementEnabled( callParams, "Bug-Detective" );
  }

  /**
   * {@inheritDoc}
   */
  public AsyncBoolResult isEmbeddedTestingEnabled( AsyncParams callParams ) {
    return isRequirementEnabled( callParams, "Embedded-Testing" );
  }

  /**
   * {@inheritDoc}
   */
  public AsyncBoolResult isNativeTestsImportEnabled( AsyncParams callParams ) {
    return isRequirementEnabled( callParams, "Native-Tests-Import" );
  }

  /**
   * {@inheritDoc}
   */
  public AsyncBoolResult isCodeReviewEnabled( AsyncParams callParams ) {
    return isRequirementEnabled( callParams, "Code-Review" );
  }

  /**
   * {@inheritDoc}
   */
  public AsyncBoolResult isRuntimeErrorDetectionEnabled( AsyncParams callParams ) {
    return isRequirementEnabled( callParams, "Runtime-Error-Detection" );
  }

  /**
   * {@inheritDoc}
   */
  public int getMaxParallelJobs() {
    // Read straight from the service, so the tool scope has no effect on the limit.
    return _service.getLimit( "Max-Parallel-Jobs-Value" );
  }

  /**
   * {@inheritDoc}
   */
  public void startActivity() {
    // Forwards to each module in scope, and to none when the scope is empty.
    for( LicenseModule module : getModules() ){
      module.startActivity();
    }
  }

  /**
   * {@inheritDoc}
   */
  public void finishActivity() {
    for( LicenseModule module : getModules() ){
      module.finishActivity();
    }
  }

  /**
   * Returns TRUE at the first module whose tool identifier the service reports as enabled for the
   * code, and FALSE if none is or the scope is empty. The scope is resolved inside call(), so it
   * reflects the modules present when the handler runs.
   */
  private AsyncBoolResult isRequirementEnabled( AsyncParams callParams, final String sRequirementCode ) {
    ICallable callable = new ICallable() {
      public Object call() {
        for( LicenseModule module : getModules() ) {
          if( _service.isEnabled( sRequirementCode, module.getToolIdentifier() ) ) {
            return Boolean.TRUE;
          }
        }
        return Boolean.FALSE;
      }
    };

    AsyncCallHandler handler = new AsyncCallHandler( callable, callParams );
    return new AsyncBoolResult( handler.invoke() );
  }

  /**
   * Example: a tool id with no registered module gives an empty list, so loops do nothing and
   * checks return false.
   */
  private List<LicenseModule> getModules() {
    if( _sToolId == null ) {
      return _service.getModules();
    } else {
      LicenseModule module = _service.getModule( _sToolId );
      return module != null ? Collections.singletonList( module ) : Collections.<LicenseModule>emptyList();
    }
  }

  /**
   * The list follows the service's module order, not the set's order. The set must not be null,
   * since its size is read first.
   */
  private List<LicenseModule> getModules( Set<String> tools ) {
    List<LicenseModule> result = new ArrayList<LicenseModule>( tools.size() );
    for( LicenseModule module : _service.getModules() ) {
      if( tools.contains( module.getToolIdentifier() ) ) {
        result.add( module );
      }
    }
    return result;
  }

  /**
   * Disabled modules never qualify. The status is requested asynchronously, and only a result that
   * is already completed and NOT_ACTIVE counts. A result still pending makes the module count as
   * not activatable.
   */
  private static boolean canBeActivated( LicenseModule module ) {
    if( !module.isModuleEnabled() ) {
      return false;
    }
    LicenseStatusResult result = module.getLicenseStatus( AsyncParams.<LicenseStatus>defaultAsynch() );
    if( result.isCompleted() ) {
      if( result.getStatus() == LicenseStatus.NOT_ACTIVE ){
        return true;
      }
    }
    return false;
  }
}
