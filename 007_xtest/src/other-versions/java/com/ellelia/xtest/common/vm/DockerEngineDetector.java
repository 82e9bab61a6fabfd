/*
 * Recognises a standalone Docker engine, as opposed to a swarm, on Linux, and builds a
 * session-capable VM info record. Docker info is fetched from DockerDetector.getDockerInfo only
 * while the inherited _dockerInfo field is still null. Identity is the trimmed system id and its
 * hash. The session id lives in a file named "session" inside the volume path that the docker info
 * reports. The anonymous ISessionInfo delegates reading and creating that file to the two static
 * helpers.
 */
package com.ellelia.xtest.common.vm;

import com.ellelia.xtest.common.license.ArchInfo;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.common.text.UString;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

public class DockerEngineDetector extends DockerDetector {

  @Override
  public boolean isAllowed( EVMStrategy vmStrategy ) {
    // Both conditions must hold: the OS must be Linux and the strategy must be DOCKER_VM or
    // ALL_VM.
    if( ArchInfo.isLinux() && (vmStrategy == EVMStrategy.DOCKER_VM || vmStrategy == EVMStrategy.ALL_VM) ) {
      return true;
    }
    Logger.getLogger().info( EVMType.Docker_Engine + ": VM UUID disabled." );
    return false;
  }

  @Override
  public IVMInfo createVMInfo() {
    PerformanceMeter meter = Profiler.getProfiler( "VM Info Profiler" ).getMeter( VMInfoFactory.class,
                                                                                  EVMType.Docker_Engine.toString() );
    meter.start();
    try {
      if( _dockerInfo == null ) {
        _dockerInfo = DockerDetector.getDockerInfo();
      }
      // A swarm result is left for the swarm detector, so this detector returns null unless the
      // type is ENGINE.
      if( _dockerInfo == null || Type.ENGINE != _dockerInfo.getType() ) {
        return null;
      }
      Logger.getLogger().info( EVMType.Docker_Engine + ": Info detected for engine api." );
      String sUUID = _dockerInfo.getSystemId().trim();
      int iMachineId = sUUID.hashCode();
      String mountedVolume = _dockerInfo.getParasoftVolume();
      Logger.getLogger().debug( EVMType.Docker_Engine + ": Info mounted volume: " + mountedVolume );
      // With no volume the session file is null, so later getSessionId and createSessionId calls
      // throw instead of touching the disk.
      File sessionFile = mountedVolume == null ? null : new File( mountedVolume, "session" );
      // The session callbacks run only when the caller invokes them, so building this record
      // performs no file I/O.
      return new VMInfoFactory.SessionVMInfo( iMachineId, EVMType.Docker_Engine, sUUID, new VMInfoFactory.ISessionInfo() {
        @Override
        public String getSessionId() throws Exception {
          return DockerEngineDetector.getSessionId( sessionFile );
        }

        @Override
        public String createSessionId() throws Exception {
          return DockerEngineDetector.createSessionId( sessionFile );
        }
      } );
    }
    finally {
      meter.stop();
    }
  }

  /**
   * The whole file is decoded with the platform default charset and is not trimmed; a missing or
   * empty file throws.
   */
  public static String getSessionId( File sessionFile ) throws Exception {
    String id = null;
    if( sessionFile != null && sessionFile.exists() ) {
      id = new String( Files.readAllBytes( sessionFile.toPath() ) );
    }
    if( UString.isEmpty( id ) ) {
      throw new Exception( "Cannot read session data from volume named parasoft-volume" );
    }
    return id;
  }

  /**
   * Files.write creates the file or truncates an existing one, so any previous id is replaced; a
   * missing parent directory makes it throw.
   */
  public static String createSessionId( File sessionFile ) throws Exception {
    if( sessionFile == null ) {
      throw new Exception( "Cannot find session data location at volume named parasoft-volume" );
    }
    String sessionId = UUID.randomUUID().toString();
    Files.write( sessionFile.toPath(), sessionId.getBytes() );
    return sessionId;
  }
}
