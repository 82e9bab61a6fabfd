/*
 * Reports an engine-mode machine identity on Linux when the Docker or all-VM strategy is chosen,
 * reusing DockerDetector's environment classification. createVMInfo fills the shared _dockerInfo
 * cache on first use, returns null unless the result has type ENGINE, and hashes the trimmed
 * system ID into the machine ID. Session IDs are read from and written to a file named session
 * inside the mounted volume, through an ISessionInfo callback built over that file.
 */
package com.ellelia.xtest.common.vm;

import com.ellelia.xtest.common.encoding.EncodingUtil;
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
    if ( ArchInfo.isLinux() && ( vmStrategy == EVMStrategy.DOCKER_VM || vmStrategy == EVMStrategy.ALL_VM ) ) {
      return true;
    }
    Logger.getLogger().info( EVMType.Docker_Engine + ": VM UUID disabled." ); //$NON-NLS-1$
    return false;
  }

  @Override
  public IVMInfo createVMInfo() {
    PerformanceMeter meter = Profiler.getProfiler( "VM Info Profiler" ) //$NON-NLS-1$
                                     .getMeter( VMInfoFactory.class, EVMType.Docker_Engine.toString() );
    meter.start();
    try {
      // lazy initialization, calculate dockerInfo only once
      if ( _dockerInfo == null ) {
        _dockerInfo = DockerDetector.getDockerInfo();
      }
      if ( _dockerInfo == null || DockerDetector.Type.ENGINE != _dockerInfo.getType() ) {
        return null;
      }
      Logger.getLogger().info( EVMType.Docker_Engine + ": Info detected for engine api." );  //$NON-NLS-1$
      String sUUID = _dockerInfo.getSystemId().trim();
      int iMachineId = sUUID.hashCode();
      String mountedVolume = _dockerInfo.getParasoftVolume();
      Logger.getLogger().debug( EVMType.Docker_Engine + ": Info mounted volume: " + mountedVolume );  //$NON-NLS-1$
      // With no volume found the file is null, so both session callbacks throw instead of touching
      // the filesystem.
      File sessionFile = (mountedVolume == null) ? null : new File( mountedVolume, "session" );
      return new VMInfoFactory.SessionVMInfo( iMachineId, EVMType.Docker_Engine, sUUID, new VMInfoFactory.ISessionInfo() {
        @Override
        public String getSessionId() throws Exception { return DockerEngineDetector.getSessionId( sessionFile ); }
        @Override
        public String createSessionId() throws Exception { return DockerEngineDetector.createSessionId( sessionFile ); }
      } );
    }
    finally {
      meter.stop();
    }
  }
  
  /**
   * Reads the whole file as one string in the native encoding without trimming; a missing file or
   * empty content throws.
   */
  public static String getSessionId( File sessionFile ) throws Exception {
    String id = null;
    if (sessionFile != null && sessionFile.exists()) {
      id = new String( Files.readAllBytes( sessionFile.toPath() ), EncodingUtil.getNativeEncoding() );
    }
    if (UString.isEmpty( id )) {
      throw new Exception( "Cannot read session data from volume named " + _PARASOFT_VOLUME );
    }
    return id;
  }
  
  /**
   * Writes a fresh random UUID, creating or overwriting the file, and returns it; getSessionId
   * later reads back this same text.
   */
  public static String createSessionId( File sessionFile ) throws Exception {
    if (sessionFile == null) {
      throw new Exception( "Cannot find session data location at volume named " + _PARASOFT_VOLUME );
    }
    String sessionId = UUID.randomUUID().toString();
    Files.write( sessionFile.toPath(), sessionId.getBytes( EncodingUtil.getNativeEncoding() ) );
    return sessionId;
  }
}
