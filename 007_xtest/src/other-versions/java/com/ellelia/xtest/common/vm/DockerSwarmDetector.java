/*
 * Recognises a Docker swarm on Linux and stores its session as a swarm secret, calling the Docker
 * API through curl over the Unix socket. Identity is the trimmed system id and its hash, as in the
 * engine detector. Lookup lists all secrets and returns the ID of the secret named SESSION_ID_KEY.
 * Creation posts a secret holding a random UUID. It makes up to three attempts and deletes a
 * same-named secret after each failure, so the session id is always the secret's Docker ID rather
 * than the stored UUID.
 */
package com.ellelia.xtest.common.vm;

import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.common.license.ArchInfo;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.common.text.UString;

import java.text.MessageFormat;
import java.util.Base64;
import java.util.UUID;

public class DockerSwarmDetector extends DockerDetector {

  /**
   * Every command sends its request through the socket at _DOCKER_SOCK; "-s" keeps curl's progress
   * output out of the response.
   */
  private static final String _GET_SECRET_COMMAND = new StringBuilder( "curl -s --unix-socket " ).
      append( _DOCKER_SOCK ).append( " http://v1.30/secrets" ).toString();

  /**
   * MessageFormat replaces {0} with the JSON payload sent as the POST body.
   */
  private static final String _CREATE_SECRET_COMMAND = new StringBuilder( "curl -s --unix-socket " ).
      append( _DOCKER_SOCK ).append( " http://v1.30/secrets/create -X POST -d {0}" ).toString();

  /**
   * {0} is the ID of the secret to remove.
   */
  private static final String _DELETE_SECRET_COMMAND = new StringBuilder( "curl -s --unix-socket " ).
      append( _DOCKER_SOCK ).append( " http://v1.30/secrets/{0} -X DELETE" ).toString();

  /**
   * Secret name under which the session is stored and looked up.
   */
  private static final String SESSION_ID_KEY = "parasoft-session";

  @Override
  public boolean isAllowed( EVMStrategy vmStrategy ) {
    if( ArchInfo.isLinux() && (vmStrategy == EVMStrategy.DOCKER_VM || vmStrategy == EVMStrategy.ALL_VM) ) {
      return true;
    }
    Logger.getLogger().info( EVMType.Docker_Swarm + ": VM UUID disabled." );
    return false;
  }

  @Override
  public IVMInfo createVMInfo() {
    PerformanceMeter meter = Profiler.getProfiler( "VM Info Profiler" ).getMeter( VMInfoFactory.class,
                                                                                  EVMType.Docker_Swarm.toString() );
    meter.start();
    try {
      if( _dockerInfo == null ) {
        _dockerInfo = DockerDetector.getDockerInfo();
      }
      if( _dockerInfo == null || Type.SWARM != _dockerInfo.getType() ) {
        return null;
      }
      Logger.getLogger().info( EVMType.Docker_Swarm + ": Info detected for swarm." );
      String sUUID = _dockerInfo.getSystemId().trim();
      int iMachineId = sUUID.hashCode();
      return new VMInfoFactory.SessionVMInfo( iMachineId, EVMType.Docker_Swarm, sUUID, new VMInfoFactory.ISessionInfo() {
        @Override
        public String getSessionId() throws Exception {
          return getSwarmSessionId();
        }

        @Override
        public String createSessionId() throws Exception {
          return createSwarmSessionId();
        }
      } );
    }
    finally {
      meter.stop();
    }
  }

  private static String getSwarmSessionId() throws Exception {
    String id = getSwarmSessionIdInternal();
    if( UString.isEmpty( id ) ) {
      throw new Exception( "No session id is found from the Docker Swarm session" );
    }
    return id;
  }

  private static String getSwarmSessionIdInternal() throws Exception {
    // The output lines are joined back into one text, which must parse as a JSON array of secrets.
    String response = String.join( "\n", VMUtil.exec( _GET_SECRET_COMMAND, false ) );
    JSONArray secrets = new JSONArray( response );
    for( int i = 0; i < secrets.length(); i++ ) {
      JSONObject secret = secrets.getJSONObject( i );
      JSONObject spec = secret.getJSONObject( "Spec" );
      // Matching is by the Name inside Spec; the returned value is the secret's ID, matching what
      // createSwarmSessionId returns.
      if( spec != null && SESSION_ID_KEY.equals( spec.getString( "Name" ) ) ) {
        return secret.getString( "ID" );
      }
    }
    // Null means no session secret; getSwarmSessionId turns that into an exception.
    return null;
  }

  private static String createSwarmSessionId() throws Exception {
    String sessionId = UUID.randomUUID().toString();
    // The UUID is stored as URL-safe Base64 in Data, but callers only ever receive the secret ID.
    JSONObject createPayload = new JSONObject().
        put( "Name", SESSION_ID_KEY ).
        put( "Data", Base64.getUrlEncoder().encodeToString( sessionId.getBytes() ) );

    String id = null;
    Exception ex = null;
    // At most three attempts; the loop stops as soon as an attempt yields a non-null ID.
    for( int i = 0; i < 3 && id == null; i++ ) {
      // curl request to create secret
      try {
        String responseString = String.join( "\n", VMUtil.exec( MessageFormat.
            format( _CREATE_SECRET_COMMAND, createPayload.toString() ), false ) );
        id = new JSONObject( responseString ).getString( "ID" );
        // Cleared on success so that a failure from an earlier attempt is not rethrown.
        ex = null;
      }
      catch( Exception e ) {
        // secret could already be created, attempt to delete and recreate
        Logger.getLogger().debug( EVMType.Docker_Swarm + ": Session id may already exist and needs to be deleted." );
        ex = e;
      }
      // After a failure, an existing secret with the same name is deleted so the next attempt can
      // recreate it; errors here are only logged.
      if( id == null ) {
        try {
          // get the existing secret id
          Logger.getLogger().debug( EVMType.Docker_Swarm + ": Checking for existing session id." );
          String existingId = getSwarmSessionIdInternal();
          if( !UString.isEmpty( existingId ) ) {
            // delete the secret if it exists
            Logger.getLogger().debug( EVMType.Docker_Swarm + ": Attempting to remove existing session id." );
            VMUtil.exec( MessageFormat.format( _DELETE_SECRET_COMMAND, existingId ), false );
          }
          else {
            Logger.getLogger().debug( EVMType.Docker_Swarm + ": Session id does not exist." );
          }
        }
        catch( Exception exc ) {
          Logger.getLogger().debug( exc.getMessage() );
        }
      }
    }
    // If the last attempt still failed, its exception is rethrown.
    if( ex != null ) {
      Logger.getLogger().debug( EVMType.Docker_Swarm + ": Cannot create session id: " + ex.getMessage() );
      throw ex;
    }
    // An empty ID such as "" ends the loop as non-null but is rejected here.
    if( UString.isEmpty( id ) ) {
      throw new Exception( "Cannot create session id for the Docker Swarm session" );
    }
    return id;
  }

}
