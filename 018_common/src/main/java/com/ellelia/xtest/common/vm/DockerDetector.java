/*
 * Derives a machine identity for code running inside a Docker container from Linux proc files and,
 * when the daemon socket is mounted, from the Docker Engine HTTP API queried through curl.
 * getDockerContainerID scans cgroup files and then mountinfo line by line with a parser function,
 * returning the first container ID found, and createVMInfo hashes that ID into a machine ID.
 * getDockerInfo builds on the container ID to classify the environment as CONTAINER, SWARM or
 * ENGINE and picks the ID for each case. The static _dockerInfo cache is left for subclasses to
 * fill and read.
 */
package com.ellelia.xtest.common.vm;

import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.common.text.UString;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.MessageFormat;
import java.util.Optional;
import java.util.Scanner;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Provides a simple means of obtaining machine ID inside <a href="https://en.wikipedia.org/wiki/Docker_(software)">Docker</a> VM.
 */
public class DockerDetector implements IVEnvDetector {
  /**
   * The cgroup of PID 1 is read first, then the current process's own cgroup, both with
   * extractIdFromCgroup.
   */
  static String _CGROUP_PATH1 = "/proc/1/cgroup"; //$NON-NLS-1$
  static String _CGROUP_PATH2 = "/proc/self/cgroup"; //$NON-NLS-1$
  /**
   * Fallback source, scanned with extractIdFromMountinfo only when neither cgroup file yields an
   * ID.
   */
  static String _MOUNTINFO_PATH  = "/proc/self/mountinfo";  //$NON-NLS-1$
  /**
   * Whether this socket exists decides if getDockerInfo queries the Engine API at all; it is also
   * the mount destination createInfo searches for.
   */
  static String _DOCKER_SOCK  = "/var/run/docker.sock"; //$NON-NLS-1$

  private static final String _DOCKER_TAG         = "docker"; //$NON-NLS-1$
  /**
   * Mountinfo lines containing this path are rejected outright, so an ID is only taken from lines
   * under the containers path.
   */
  private static final String _DOCKER_OVERLAY_TAG = "/" + _DOCKER_TAG + "/overlay2/"; //$NON-NLS-1$ //$NON-NLS-2$
  private static final String _SCOPE_SUFFIX = ".scope"; //$NON-NLS-1$

  /**
   * Marks where the container ID starts in a mountinfo line; the ID ends at the first of the three
   * suffixes below.
   */
  private static final String _CONTAINER_PREFIX  = "/" + _DOCKER_TAG + "/containers/"; //$NON-NLS-1$ //$NON-NLS-2$
  private static final String _RESOLV_SUFFIX = "/resolv.conf";  //$NON-NLS-1$
  private static final String _HOSTNAME_SUFFIX = "/hostname";  //$NON-NLS-1$
  private static final String _HOSTS_SUFFIX = "/hosts";  //$NON-NLS-1$

  private static final String _INFO_COMMAND = "curl -s --unix-socket " + _DOCKER_SOCK + " http://v1.30/info"; //$NON-NLS-1$ //$NON-NLS-2$
  private static final String _SWARM_COMMAND = "curl -s --unix-socket " + _DOCKER_SOCK + " http://v1.30/swarm"; //$NON-NLS-1$ //$NON-NLS-2$
  /**
   * The {0} placeholder is filled with the container ID through MessageFormat in getDockerInfo.
   */
  private static final String _CONTAINER_COMMAND = "curl -s --unix-socket " + _DOCKER_SOCK + " http://v1.30/containers/{0}/json"; //$NON-NLS-1$ //$NON-NLS-2$

  protected static final String _PARASOFT_VOLUME = "parasoft-volume"; //$NON-NLS-1$

  /**
   * Accepts every strategy and every operating system.
   */
  @Override
  public boolean isAllowed( EVMStrategy vmStrategy ) {
    return true;
  }

  /**
   * Returns null when no proc file yields a container ID; otherwise the machine ID is the String
   * hash of the raw ID, which is also kept as the UUID text.
   */
  @Override
  public IVMInfo createVMInfo() {
    PerformanceMeter meter = Profiler.getProfiler( "VM Info Profiler" ) //$NON-NLS-1$
                                     .getMeter( VMInfoFactory.class, EVMType.Docker.toString() );
    meter.start();
    try {
      String id = getDockerContainerID();
      if ( UString.isEmpty( id ) ) {
        return null;
      }
      int iMachineId = id.hashCode();
      return new VMInfoFactory.BasicVMInfo( iMachineId, EVMType.Docker, id );
    }
    finally {
      meter.stop();
    }
  }

  /**
   * Shared cache for getDockerInfo results; this class never assigns it, so whichever subclass
   * fills it first decides the value all detectors see.
   */
  protected static DockerInfo _dockerInfo = null;

  protected enum Type {
    CONTAINER, ENGINE, SWARM;
  }

  /**
   * Immutable result of getDockerInfo: systemId holds the container, swarm or engine ID depending
   * on type, and the volume field holds the session volume's mount destination or null.
   */
  protected static class DockerInfo {
    private final String systemId;
    private final String parasoftVolume;
    private final Type   type;

    public DockerInfo( String systemId, String parasoftVolume, Type type ) {
      this.systemId = systemId;
      this.parasoftVolume = parasoftVolume;
      this.type = type;
    }

    public String getSystemId() {
      return this.systemId;
    }

    public String getParasoftVolume() {
      return this.parasoftVolume;
    }

    public Type getType() {
      return type;
    }
  }

  /**
   * Classifies in order: no container ID gives null; no daemon socket gives CONTAINER with the
   * container ID; a non-empty swarm ID gives SWARM; otherwise, unless the info reports Docker
   * Desktop, this container's inspect data is fetched and its Mounts handed to createInfo.
   * Desktop, a missing Mounts array and any exception from curl or JSON parsing all end in ENGINE
   * with an empty system ID.
   */
  protected static DockerInfo getDockerInfo() {
    String containerId = getDockerContainerID();
    if ( UString.isEmpty( containerId ) ) {
      Logger.getLogger().debug( EVMType.Docker + ": Container id not found." ); //$NON-NLS-1$
      return null;
    }
    if (!new File( _DOCKER_SOCK ).exists() ) {
      Logger.getLogger().warn( EVMType.Docker + ": Socket File is not found." ); //$NON-NLS-1$
      return new DockerInfo( containerId, null, Type.CONTAINER );
    }
    Logger.getLogger().debug( EVMType.Docker + ": Socket file located." ); //$NON-NLS-1$
    try {
      // The curl output lines are joined with newlines into one JSON document before parsing.
      String info = String.join( "\n", VMUtil.exec( _INFO_COMMAND, false ) ); //$NON-NLS-1$
      JSONObject json = new JSONObject( info );
      String swarmId = getSwarmId( json );
      if ( !UString.isEmpty( swarmId ) ) {
        Logger.getLogger().info( EVMType.Docker + ": It is in swarm mode." ); //$NON-NLS-1$
        return new DockerInfo( swarmId, null, Type.SWARM );
      }
      if ( "Docker Desktop".equals( json.getString( "OperatingSystem" ) ) ) { //$NON-NLS-1$ //$NON-NLS-2$
        Logger.getLogger().info( EVMType.Docker + ": Cannot generate machine ID for desktop." ); //$NON-NLS-1$
      }
      else {
        String containerInfo = String.join( "\n", VMUtil.exec( MessageFormat.format( _CONTAINER_COMMAND, containerId ), false ) ); //$NON-NLS-1$
        JSONArray mounts = new JSONObject( containerInfo ).getJSONArray( "Mounts" ); //$NON-NLS-1$
        if ( mounts != null ) {
          return createInfo( mounts, json.getString( "ID" ), json.getString( "Name" ) ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        Logger.getLogger().warn( EVMType.Docker + ": Cannot generate machine ID because container is not connected to the daemon running on the mounted unix socket" ); //$NON-NLS-1$
      }
    }
    catch (Exception exc) {
      Logger.getLogger().debug( EVMType.Docker + ": " + exc.getMessage() ); //$NON-NLS-1$
    }
    return new DockerInfo( "", null, Type.ENGINE ); //$NON-NLS-1$
  }

  /**
   * Returns null unless the info object has a Swarm section with a non-empty NodeID; only then is
   * the separate swarm query run, and that response's top-level ID, not the node ID, becomes the
   * system ID.
   */
  private static String getSwarmId( JSONObject json ) throws Exception {
    JSONObject infoSwarm = json.getJSONObject( "Swarm" ); //$NON-NLS-1$
    if ( infoSwarm == null || UString.isEmpty( infoSwarm.getString( "NodeID" ) ) ) { //$NON-NLS-1$
      return null;
    }
    String swarmResult = String.join( "\n", VMUtil.exec( _SWARM_COMMAND, false ) ); //$NON-NLS-1$
    return new JSONObject( swarmResult ).getString( "ID" ); //$NON-NLS-1$
  }

  /**
   * Returns the first non-null ID from a fixed order of sources: PID 1 cgroup, own cgroup, then
   * mountinfo with the mountinfo parser. A missing file is only logged so the next source is still
   * tried; if all fail the result is null.
   */
  public static String getDockerContainerID() {
    String sUUID = null;
    Function<String,String> parser = DockerDetector::extractIdFromCgroup;
    try {
      sUUID = extractDockerId( new File( _CGROUP_PATH1 ), parser );
      if ( sUUID != null ) {
        return sUUID;
      }
    } catch ( FileNotFoundException exc ) {
      Logger.getLogger().debug( EVMType.Docker + ": Path for cgroup is not found." ); //$NON-NLS-1$
    }
    try {
      sUUID = extractDockerId( new File( _CGROUP_PATH2 ), parser );
      if ( sUUID != null ) {
        return sUUID;
      }
    } catch ( FileNotFoundException exc ) {
      Logger.getLogger().debug( EVMType.Docker + ": Alternative path for cgroup is not found." ); //$NON-NLS-1$
    }
    try {
      parser = DockerDetector::extractIdFromMountinfo;
      sUUID = extractDockerId( new File( _MOUNTINFO_PATH ), parser );
      if ( sUUID != null ) {
        return sUUID;
      }
    } catch ( FileNotFoundException exc ) {
      Logger.getLogger().debug( EVMType.Docker + ": Path for mountinfo is not found." ); //$NON-NLS-1$
    }
    return sUUID;
  }

  /**
   * Applies parser to each line and stops at the first non-null result, returning null when no
   * line matches; a missing file propagates as FileNotFoundException so the caller can log which
   * source was absent, and the scanner is closed in every case.
   */
  private static String extractDockerId( File file, Function<String,String> parser ) throws FileNotFoundException {
    Scanner scanner = null;
    try {
      scanner = new Scanner( file );
      Logger.getLogger().debug( EVMType.Docker + ": Processing file: " + file.getName() ); //$NON-NLS-1$
      while ( scanner.hasNextLine() ) {
        String sLine = scanner.nextLine();
        String sUUID = parser.apply( sLine );
        if ( sUUID != null ) {
          return sUUID;
        }
      }

      return null;
    }
    finally {
      if ( scanner != null ) {
        scanner.close();
      }
    }
  }

  /**
   * Example: in the first sample the text after the first 'docker' is '/1a97...68c', and skipping
   * one character leaves the bare ID; in the second, '-e918....scope' becomes 'e918...' once the
   * separator is skipped and '.scope' removed; the third has no 'docker' and yields null.
   */
  static String extractIdFromCgroup( String sLine ) {
    // try to remove "docker" from lines leading it like:
    // "6:cpuacct,cpu:/docker/1a975a60d9b56c82b586dbd06576e10006a28b0fdc60bc6a032ae30b3357b68c"
    // or "...4:cpu:/system.slice/docker-e9187a532836cfa6f8d0d8ea2f6fa8d7aaa7ed9227a07a6632e52e768c849814.scope"
    // or "...2:name=systemd:/kubepods/besteffort/pod16516d69-335f-45eb-9be4-954af601689d/cf5ce0926c6aebb5a6466b45ef56d7d9765b465112389e6369a1ad9e70f7faa7"
    if ( sLine == null || sLine.trim().length() == 0 ) {
      return null;
    }
    // Lowercasing makes the tag match case-insensitive, so the returned ID is lowercase too.
    sLine = sLine.toLowerCase();
    int iDockerIndex = sLine.indexOf( _DOCKER_TAG );
    if ( iDockerIndex < 0 ) {
      return null;
    }
    String sId = sLine.substring( iDockerIndex + _DOCKER_TAG.length() );
    if ( sId.isEmpty() ) {
      Logger.getLogger().debug( "Empty id part after 'docker' prefix in line: " + sLine ); //$NON-NLS-1$
      return null;
    }

    // now the expected content is only containerId or containerId followed by .scope
    // preceded by a single separator character ("/" or "-") which is skipped
    sId = sId.substring( 1 ).replace( _SCOPE_SUFFIX, "" ).trim(); //$NON-NLS-1$
    // A remaining slash means more path followed the ID, so the line is rejected rather than
    // returning a partial path.
    if ( UString.isEmpty( sId ) || sId.contains( "/" ) ) { //$NON-NLS-1$
      Logger.getLogger().debug( "Unexpected content after extracting container ID from cgroup line: " + sLine );  //$NON-NLS-1$
      return null;
    }
    return sId;
  }

  /**
   * Example: in the sample the text after '/docker/containers/' is '2117...09/resolv.conf
   * /etc/resolv.conf rw,relatime'; the first '/resolv.conf' sits right after the ID, so cutting
   * there leaves the bare ID.
   */
  static String extractIdFromMountinfo( String sLine ) {
    // try to remove "docker" from lines leading it like:
    // 55 25 8:3 /var/lib/docker/containers/2117ca81a0dba5365c13c8e9b118b26588a43b1d1b3242aacfdec2d486aecf09/resolv.conf /etc/resolv.conf rw,relatime
    if ( sLine == null || sLine.trim().length() == 0 ) {
      return null;
    }
    sLine = sLine.toLowerCase();
    if ( sLine.contains( _DOCKER_OVERLAY_TAG ) ) {
      return null;
    }
    int iDockerContIndex = sLine.indexOf( _CONTAINER_PREFIX );
    if ( iDockerContIndex < 0 ) {
      return null;
    }
    String sId = sLine.substring( iDockerContIndex + _CONTAINER_PREFIX.length() );
    int iIndex = findMountInfoSuffixIndex( sId );
    if ( iIndex < 0 ) {
      Logger.getLogger().debug( "Unexpected line content. None of required suffixes is found for line: " + sLine );  //$NON-NLS-1$
      return null;
    }
    sId = sId.substring( 0, iIndex ).trim();
    if ( UString.isEmpty( sId ) || sId.contains( "/" ) ) { //$NON-NLS-1$
      Logger.getLogger().debug( "Unexpected content after extracting container ID from mountinfo line: " + sLine );  //$NON-NLS-1$
      return null;
    }
    return sId;
  }

  /**
   * Returns the index of the first suffix found in the order resolv.conf, hostname, hosts, or -1
   * when none occurs; an earlier-listed suffix wins even if another appears sooner in the string.
   */
  private static int findMountInfoSuffixIndex( String sId ) {
    int indexOf = sId.indexOf( _RESOLV_SUFFIX );
    if ( indexOf > -1 ) {
      return indexOf;
    }
    indexOf = sId.indexOf( _HOSTNAME_SUFFIX );
    if ( indexOf > -1 ) {
      return indexOf;
    }
    indexOf = sId.indexOf( _HOSTS_SUFFIX );
    return indexOf;
  }

  /**
   * systemId joins engine ID, engine name and the host-side Source of the socket bind mount with
   * hyphens, e.g. 'E1', 'node' and '/var/run/docker.sock' give 'E1-node-/var/run/docker.sock'.
   * Without that bind mount systemId stays empty yet the type is still ENGINE, and the session
   * volume is looked up only when the bind exists.
   */
  private static DockerInfo createInfo( JSONArray mounts, String engineId, String name ) {
    String systemId = ""; //$NON-NLS-1$
    String parasoftVolume = null;
    Optional<JSONObject> socketBind = findMount( mounts, "bind", "Destination", _DOCKER_SOCK );
    if ( socketBind.isPresent() ) {
      systemId = String.join( "-", engineId, name, socketBind.get().getString( "Source" ) ); //$NON-NLS-1$ //$NON-NLS-2$
      Optional<JSONObject> volumeMnt = findMount( mounts, "volume", "Name", _PARASOFT_VOLUME );
      if ( volumeMnt.isPresent() ) {
        parasoftVolume = volumeMnt.get().getString( "Destination" ); //$NON-NLS-1$
      }
      else {
        Logger.getLogger().warn( EVMType.Docker + ": Cannot get session data location because there is no volume named: " + _PARASOFT_VOLUME ); //$NON-NLS-1$
      }
    }
    else {
      Logger.getLogger().warn( EVMType.Docker + ": Cannot generate machine ID because there is no unix socket mounted." ); //$NON-NLS-1$
    }
    Logger.getLogger().info( EVMType.Docker + ": It is in engine api mode." ); //$NON-NLS-1$
    return new DockerInfo( systemId, parasoftVolume, Type.ENGINE );
  }

  /**
   * Matches a mount whose Type equals type and whose field called name equals value.
   */
  private static Optional<JSONObject> findMount( JSONArray mounts, String type, String name, String value ) {
    return findFirst( mounts, obj -> type.equals( obj.getString( "Type" ) ) && value.equals( obj.getString( name ) ) ); //$NON-NLS-1$
  }

  /**
   * Linear scan in array order; the first match wins, so later duplicates are ignored.
   */
  private static Optional<JSONObject> findFirst( JSONArray array, Predicate<JSONObject> predicate ) {
    for ( int i = 0, n = array.length(); i < n; i++ ) {
      JSONObject item = array.getJSONObject( i );
      if ( predicate.test( item ) ) {
        return Optional.of( item );
      }
    }
    return Optional.empty();
  }
}
