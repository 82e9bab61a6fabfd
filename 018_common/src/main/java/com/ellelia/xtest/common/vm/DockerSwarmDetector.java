/*
 * Detects a Docker Swarm environment on Linux and builds VM info that carries a session.
 * createVMInfo looks up and caches the Docker info and returns null unless it reports the SWARM
 * type. Otherwise it wraps the trimmed system ID and its hash in a SessionVMInfo whose callbacks
 * read or create a Docker secret named SESSION_ID_KEY. The secret calls run curl against the
 * Docker Engine API over a Unix socket through VMUtil.exec and parse the JSON replies. Creating
 * the secret makes up to three attempts and deletes any stale secret of that name between them.
 */
package com.ellelia.xtest.common.vm;

import com.ellelia.xtest.common.encoding.EncodingUtil;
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

    @Override
    public boolean isAllowed( EVMStrategy strategy ) {
        // Allowed only on Linux with DOCKER_VM or ALL_VM. For example, KUBERNETES_VM on Linux is
        // refused and logged.
        if( ArchInfo.isLinux() &&
                (strategy == EVMStrategy.DOCKER_VM || strategy == EVMStrategy.ALL_VM)) {
            return true;
        }
        Logger.getLogger().info( EVMType.Docker_Swarm + ": VM UUID disabled." ); //$NON-NLS-1$
        return false;
    }

    @Override
    public IVMInfo createVMInfo() {
        PerformanceMeter meter = Profiler.getProfiler( PROFILER_IDENTIFIER ).getMeter( VMInfoFactory.class, EVMType.Docker_Swarm.toString() );
        // The finally block stops the meter on every exit, including the early null return.
        meter.start();
        try {
            // The lookup is cached in the field so later calls skip it. A lookup that yields null
            // leaves the field null, so it is tried again on the next call.
            if( _dockerInfo == null ) {
                _dockerInfo = getDockerInfo();
            }
            // Returns null when there is no Docker info or it is not a swarm, so this detector
            // yields no VM info for those cases.
            if( _dockerInfo == null || Type.SWARM != _dockerInfo.getType() ) {
                return null;
            }
            Logger.getLogger().info( EVMType.Docker_Swarm + ": Info detected for swarm." ); //$NON-NLS-1$
            // The value is trimmed so surrounding whitespace cannot change it. The machine ID is
            // String.hashCode of that text, so the same system ID always gives the same machine
            // ID.
            String sUUID = _dockerInfo.getSystemId().trim();
            int iMachineId = sUUID.hashCode();
            return new VMInfoFactory.SessionVMInfo( iMachineId, EVMType.Docker_Swarm, sUUID,
                    new VMInfoFactory.ISessionInfo() {

                @Override
                public String getSessionId() throws Exception {
                    // The callbacks defer all curl calls until a session ID is actually requested
                    // or created.
                    return getSwarmSessionId();
                }

                @Override
                public String createSessionId() throws Exception {
                    return createSwarmSessionId();
                }
            });
        } finally {
            meter.stop();
        }
    }

    private static String getSwarmSessionId() throws Exception {
        String id = getSwarmSessionIdInternal();
        // A null or empty lookup result, meaning no secret has that name, becomes an exception, so
        // callers never get a blank session ID.
        if( UString.isEmpty( id ) ) {
            throw new Exception( "No session id is found from the Docker Swarm session" ); //$NON-NLS-1$
        }
        return id;
    }

    private static String getSwarmSessionIdInternal() throws Exception {
        // The output lines are joined back into one JSON array text. A reply that is not an array
        // makes the JSONArray constructor throw, and the exception reaches the caller.
        String response = String.join("\n", VMUtil.exec( _GET_SECRET_COMMAND, false )); //$NON-NLS-1$
        JSONArray secrets = new JSONArray(response);
        // Returns the ID of the first secret whose Spec.Name equals SESSION_ID_KEY, or null if no
        // secret matches.
        for( int i = 0, len = secrets.length(); i < len; ++i ) {
            JSONObject secret = secrets.getJSONObject( i );
            JSONObject spec = secret.getJSONObject( "Spec" ); //$NON-NLS-1$
            if( spec != null && SESSION_ID_KEY.equals( spec.getString( "Name" ) ) ) { //$NON-NLS-1$
                return secret.getString( "ID" ); //$NON-NLS-1$
            }
        }
        return null;
    }

    private static String createSwarmSessionId() throws Exception {
        // A random UUID becomes the secret's Data as base64url of its native-encoded bytes. The
        // value returned later is the ID Docker assigns to the secret, not this UUID.
        String sessionId = UUID.randomUUID().toString();
        JSONObject createPayload = new JSONObject().put("Name", SESSION_ID_KEY).put("Data",  //$NON-NLS-1$ //$NON-NLS-2$
                Base64.getUrlEncoder().encodeToString(sessionId.getBytes(EncodingUtil.getNativeEncoding())));
        // id and ex describe only the latest attempt. The loop ends early as soon as an ID is
        // obtained.
        String id = null;
        Exception ex = null;
        /*
         * Up to 3 attempts; a session secret left over from before is removed between attempts.
         */
        for( int i = 0; i < 3 && id == null; ++i ) {
            try {
                String responseString = String.join("\n", VMUtil.exec( MessageFormat.format( _CREATE_SECRET_COMMAND, createPayload.toString() ), false )); //$NON-NLS-1$
                id = new JSONObject(responseString).getString( "ID" ); //$NON-NLS-1$
                // Clearing ex means a success after earlier failures does not throw below.
                ex = null;
            } catch( Exception e ) {
                Logger.getLogger().debug(EVMType.Docker_Swarm + ": Session id may already exist and needs to be deleted." ); //$NON-NLS-1$
                ex = e;
            }
            // After a failed attempt, any existing secret with the same name is looked up and
            // deleted so the next create can succeed. Errors here are only logged, so the loop
            // goes on.
            if( id == null ) {
                // Clean up preexisting session keys.
                try {
                    Logger.getLogger().debug( EVMType.Docker_Swarm + ": Checking for existing session id." ); //$NON-NLS-1$
                    String existingId = getSwarmSessionIdInternal();
                    if( !UString.isEmpty( existingId ) ) {
                        Logger.getLogger().debug( EVMType.Docker_Swarm + ": Attempting to remove existing session id." ); //$NON-NLS-1$
                        VMUtil.exec(MessageFormat.format(_DELETE_SECRET_COMMAND, existingId), false);
                    } else {
                        Logger.getLogger().debug( EVMType.Docker_Swarm + ": Session id does not exist." ); //$NON-NLS-1$
                    }
                } catch( Exception exc ) {
                    Logger.getLogger().debug( exc.getMessage() );
                }
            }
        }
        // The last attempt's exception takes precedence. For example, three failed creates rethrow
        // the third failure. With no exception, an empty ID still fails.
        if( ex != null ) {
            Logger.getLogger().debug( EVMType.Docker_Swarm + ": Cannot create session id: " + ex.getMessage() ); //$NON-NLS-1$
            throw ex;
        } else if( UString.isEmpty( id ) ) {
            throw new Exception( "Cannot create session id for the Docker Swarm session" ); //$NON-NLS-1$
        }
        return id;
    }

    /**
     * These are curl commands for the Docker secrets API. MessageFormat fills {0} with the JSON
     * payload for create and with the secret ID for delete.
     */
    private static final String _GET_SECRET_COMMAND = new StringBuilder( "curl -s --unix-socket " ).append( _DOCKER_SOCK ).append( " http://v1.30/secrets" ).toString(); //$NON-NLS-1$ //$NON-NLS-2$
    private static final String _CREATE_SECRET_COMMAND = new StringBuilder( "curl -s --unix-socket " ).append( _DOCKER_SOCK ).append( " http://v1.30/secrets/create -X POST -d {0}" ).toString(); //$NON-NLS-1$ //$NON-NLS-2$
    private static final String _DELETE_SECRET_COMMAND = new StringBuilder( "curl -s --unix-socket " ).append( _DOCKER_SOCK ).append( " http://v1.30/secrets/{0} -X DELETE" ).toString(); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * The secret name used both to find and to create the session secret.
     */
    private static final String SESSION_ID_KEY = "parasoft-session"; //$NON-NLS-1$
}
