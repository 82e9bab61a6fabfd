/*
 * Detects once which cloud or container environment the process runs in, and caches the result for
 * the whole JVM. provideVMInfo reads the candidate types from a system property or from a default
 * list. It tries one detector per type in list order, and the first allowed detector that yields
 * an info object wins. That object is stored in static state that getVMInfo also reads. The
 * strategy passed on the first call stays fixed until resetVMInfoFactory clears all three fields.
 * BasicVMInfo and SessionVMInfo are the info holders, and the second adds a session check through
 * ISessionInfo.
 */
package com.ellelia.xtest.common.vm;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * A collection of static factory methods for the creation of VMInfo instances
 * and its providers.
 */
public class VMInfoFactory {

  private static EVMStrategy _strategy = null;
  private static boolean _bInitialized = false;
  private static volatile IVMInfo _info = null;

  private static final String CLOUD_VM_CONFIG_ENV_VARIABLE = "parasoft.cloudvm.config"; //$NON-NLS-1$

  private static final List<EVMType> DEFAULT_VM_LIST = Collections
      .unmodifiableList(Arrays.asList(EVMType.Docker, EVMType.AWS, EVMType.Azure));

  /**
   * Provide the VMInfo object for given strategy. Returns <code>null</code>
   * when there is no such VMInfo.
   */
  public static synchronized IVMInfo provideVMInfo( EVMStrategy strategy ) {
    // The property is parsed on every call, even after detection has run. Names are split on
    // commas, trimmed and matched to enum constants case-sensitively. One unknown name makes
    // parseEVMType return null, and the filter then drops the whole list: "Docker, Kubernetes"
    // gives [Docker, Kubernetes], while "Docker,Foo" falls back to the default list.
    final List<EVMType> cloudVMsTypes = Optional.ofNullable(System.getProperty(CLOUD_VM_CONFIG_ENV_VARIABLE))
        .map(cloudVmEnvVar -> cloudVmEnvVar.split(","))
        .map(cloudVmVars -> Arrays.stream(cloudVmVars).map(String::trim)
            .map(VMInfoFactory::parseEVMType)
            .collect(Collectors.toList()))
        .filter(cloudVmVars -> cloudVmVars.stream().allMatch(Objects::nonNull))
        .orElse(DEFAULT_VM_LIST);

    Logger.getLogger().debug("Available Cloud VMs: " + cloudVMsTypes ); //$NON-NLS-1$

    // Only the first call runs detection; later calls return the cached _info, which may be null,
    // whatever strategy they pass.
    if( !_bInitialized ) {
      _strategy = strategy;
      _bInitialized = true;

      for( EVMType evmType : cloudVMsTypes ) {
        Logger.getLogger().debug( evmType + ": Detection..." ); //$NON-NLS-1$

        final IVEnvDetector envDetector;
        switch( evmType ) {
          case Docker:
            envDetector = new DockerDetector();
            break;
          case Docker_Swarm:
            envDetector = new DockerSwarmDetector();
            break;
          case Docker_Engine:
            envDetector = new DockerEngineDetector();
            break;
          case Kubernetes:
            envDetector = new KubernetesDetector();
            break;
          case AWS:
            envDetector = new AWSDetector();
            break;
          case Azure:
            envDetector = new AzureDetector();
            break;
          default:
            envDetector = null;
            break;
        }

        // List order sets the priority: detection stops at the first type whose detector is
        // allowed for the strategy and returns non-null. Types with no case above are skipped.
        if( envDetector != null && envDetector.isAllowed( _strategy ) ) {
          _info = envDetector.createVMInfo();
        }

        if( _info != null ) {
          break;
        }
      }

      if( _info == null ) {
        Logger.getLogger().debug( "No Cloud VMInfo found" ); //$NON-NLS-1$
      }
      else {
        Logger.getLogger().debug( _info.getType() + ": Info provided with UUID: " + _info.getUUID() ); //$NON-NLS-1$
      }
    }
    else if( strategy != _strategy ) {
      // Strategies are compared by reference; a different one is only logged, and the earlier
      // result is still returned.
      Logger.getLogger().error( "VM detection strategy already set to: " + //$NON-NLS-1$
                                  _strategy + ", skipped switching to: " + //$NON-NLS-1$
                                  strategy );
    }

    return _info;
  }

  /**
   * Get previously provided VMInfo. If there was no successful VMInfo
   * provisioning prior to this call then returns <code>null</code>.
   */
  public static IVMInfo getVMInfo() {
    return _info;
  }

  /**
   * Clears all cached state, so the next provideVMInfo call detects again with its own strategy.
   */
  static void resetVMInfoFactory() {
    _strategy = null;
    _bInitialized = false;
    _info = null;
  }

  private static EVMType parseEVMType( String sEVMType ) {
    try {
      return EVMType.valueOf( sEVMType );
    } catch( IllegalArgumentException iae ) {
      Logger.getLogger().error( "Unrecognized EVMType argument: " + sEVMType ); //$NON-NLS-1$
      return null;
    }
  }

  static class BasicVMInfo implements IVMInfo {
    private final int _iMachineId;
    private final EVMType _type;
    private final String _sUUID;

    BasicVMInfo( int iMachineId, EVMType type, String sUUID ) {
      _iMachineId = iMachineId;
      _type = type;
      _sUUID = sUUID;
    }

    public int getMachineId() {
      return _iMachineId;
    }

    public EVMType getType() {
      return _type;
    }

    public String getUUID() {
      return _sUUID;
    }

    public boolean isSessionInvalid() throws Exception {
      // always false
      return false;
    }
  }


  interface ISessionInfo {
    String createSessionId() throws Exception;
    String getSessionId() throws Exception;
  }


  static class SessionVMInfo extends BasicVMInfo {
    private final ISessionInfo sessionInfo;
    private String sessionId;

    SessionVMInfo( int iMachineId, EVMType type, String sUUID, ISessionInfo sessionInfo ) {
      super( iMachineId, type, sUUID );
      this.sessionInfo = sessionInfo;
    }

    @Override
    public synchronized boolean isSessionInvalid() throws Exception {
      // The first call records the session id and reports valid; later calls compare it with the
      // current id. The stored id is never replaced, so once the ids differ, every call reports
      // invalid for as long as they differ. A null from createSessionId leaves the id unset, so
      // the next call creates it again.
      if( sessionId == null ) {
        sessionId = sessionInfo.createSessionId();
      } else if( !sessionId.equals( sessionInfo.getSessionId() ) ) {
        Logger.getLogger().debug( getType() + ": Session has become invalid." ); //$NON-NLS-1$
        return true;
      }

      return false;
    }
  }

}
