/*
 * Decides which Perforce repository a local path belongs to, either by matching stored
 * descriptions or by building one from environment values. If a P4CONFIG environment applies to
 * the path, it is matched against stored descriptions by port, client and user, and otherwise used
 * to guess a description. Without P4CONFIG, each stored description's server info is fetched so
 * the path can be checked against that client's root, and the system environment is the fallback.
 * Guessed descriptions are completed from a matching stored entry or flagged as needing user
 * input. Server info is cached in a static map that all instances share until resetCache clears
 * it.
 */
package com.ellelia.xtest.scontrol.internal.perforce;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.AbstractRepositoryRecognizer;
import com.ellelia.xtest.scontrol.api.IRepositoryProperties;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.internal.perforce.cmd.Env;
import com.ellelia.xtest.scontrol.internal.perforce.cmd.InfoEntry;
import com.ellelia.xtest.scontrol.internal.perforce.cmd.P4Command;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Recognizer of repository by way of preferences.
 */
public class PerforceRepositoryRecognizer extends AbstractRepositoryRecognizer {
  
  /**
   * Keyed by the "port:user:client" string from getInfoKey and filled only on successful lookups,
   * so a failed server query is tried again on the next call.
   */
  private static final Map<String,InfoEntry> INFO_ENTRIES = new HashMap<String,InfoEntry>();
  
	protected PerforceRepositoryRecognizer( IScmPreferences pref ) {
		super(pref);
	}
	
  @Override
  public String checkAvailability() {
    // Checks availability by running the configured p4 executable with "-h"; the returned string
    // comes straight from SourceControlUtil.isCommandAvailable.
    String sP4 = P4Command.getP4Exe(getPreferences());
    return SourceControlUtil.isCommandAvailable(new String[]{sP4, "-h"}, false); //NON-NLS-1$
  }
  
  static void resetCache() {
    // After this, the next getInfo for any key contacts the server again.
    INFO_ENTRIES.clear();
  }

  @Override
  protected boolean isPathCacheable(String sPath) {
    // A path is cacheable only when no P4CONFIG environment applies to it.
    Env p4ConfigEnv = P4Connection.envForP4Config( sPath );
    if( p4ConfigEnv == null ) {
      return true;
    }
    return false;
  }
  
	@Override
	public RepositoryDescription recognizeRepository(String sPath) {
		RepositoryDescription[] aDescriptions = getPreferences().getRepositoryDescriptions("perforce"); //NON-NLS-1$
		
		/* Example of a P4CONFIG file:
       P4PORT=perforce:1666 
       P4CLIENT=SomeClient 
       P4USER=aUser 
    */
		RepositoryDescription description;
		// P4CONFIG takes precedence over stored descriptions and the system environment; if it
		// matches no stored entry, guessFromEnv may still return null.
		Env p4ConfigEnv = P4Connection.envForP4Config( sPath );
		if( p4ConfigEnv != null ) {
      description = recognizeByP4Config( p4ConfigEnv, aDescriptions );
      if( description != null ) {
        Logger.getLogger().debug("recognizePerforceRepository("+sPath+") recognized from P4CONFIG: " + description); //NON-NLS-1$ //NON-NLS-2$
        return description;
      }
      description = guessFromEnv(sPath, p4ConfigEnv);
      Logger.getLogger().debug("recognizePerforceRepository("+sPath+") guessed from P4CONFIG: " + description); //NON-NLS-1$ //NON-NLS-2$
		} else {
      description = null;
		  // Stored descriptions are tried in order and the first whose client root contains the
		  // path wins; each check can contact the server unless its info is already cached.
		  for (RepositoryDescription aDescription : aDescriptions) {
        if( checkDescription(aDescription, sPath) ) {
          description = aDescription;
          break;
        }
      }
		  if (description == null) {
        description = guessFromSystemEnv(sPath);
      }
      Logger.getLogger().debug("recognizePerforceRepository("+sPath+"): " + description); //NON-NLS-1$ //NON-NLS-2$
		}
    return description;
	}

	private static RepositoryDescription recognizeByP4Config( Env p4ConfigEnv, RepositoryDescription[] aDescriptions ) {
	  for (RepositoryDescription desc : aDescriptions) {
      Env descEnv = PerforceSourceControl.newEnvironment( desc );
      // Port and client must be non-null on both sides and equal as exact strings. For example, a
      // config with P4PORT=perforce:1666 and P4CLIENT=SomeClient matches only a description whose
      // environment has those same two strings.
      if( descEnv.getPort() != null && p4ConfigEnv.getPort() != null && 
          descEnv.getPort().equals( p4ConfigEnv.getPort() ) && 
          descEnv.getClient() != null && p4ConfigEnv.getClient() != null &&
          descEnv.getClient().equals( p4ConfigEnv.getClient() )  ) {
        // When the config's user is empty or blank, the stored user is not compared at all.
        String sUser = p4ConfigEnv.getUser();
        // A stored description with no user does not match when P4CONFIG names one.
        if( !UString.isNonEmptyTrimmed(sUser) || sUser.equals( descEnv.getUser() ) ) {
          return desc; // got proper description
        }
      }
    }
    return null;
  }

  private boolean checkDescription(RepositoryDescription rDesc, String sPath) {
    Env env = PerforceSourceControl.newEnvironment(rDesc);
	  // The description is rejected when no info is available, which happens when port, user or
	  // client is blank or when the server query fails.
	  InfoEntry info = getInfo(env);
    if (info == null) {
      return false;
    }
    return isClientPath(sPath, info);
  }

  private RepositoryDescription guessFromSystemEnv(String sPath) {
    Env env = new Env();
    P4Connection.patchWithSystemEnv(env, true);
    return guessFromEnv(sPath, env);
  }
  
	private RepositoryDescription guessFromEnv(String sPath, Env env) {
		// Nothing to guess from when no P4 variables are set
		if (!hasP4Properties(env.getEnvp())) {
		  return null;
		}
		// Info may be null here; in that case the path is not checked against a client root and
		// only the env's own values are used.
		InfoEntry info = getInfo(env);
		
		if (info != null && !isClientPath(sPath, info) ) {
		  Logger.getLogger().warn( "Not a client path " + sPath + " for " + info.getEnv() ); //NON-NLS-1$ //NON-NLS-2$
		  return null;
		}
		
		String sP4Port = env.getPort();
		// Values from the env take priority, and values reported by the server fill only blank
		// fields.
		if (info != null && UString.isEmptyTrimmed(sP4Port)) {
      sP4Port = info.getServerAddr();
	  }
	  String sClient = env.getClient();
		if (info != null && UString.isEmptyTrimmed(sClient)) {
      sClient = info.getClient();
    }
	  if (UString.isEmpty(sP4Port) || UString.isEmpty(sClient)) {
	    Logger.getLogger().debug( 
	        "Not enough env information to build repo description for " + sPath + ": " + env ); //NON-NLS-1$ //NON-NLS-2$
	    return null;
	  }

	  String sUser = env.getUser();
		if (info != null && UString.isEmptyTrimmed(sUser)) {
		  sUser = info.getUserName();
		  Logger.getLogger().debug( 
          "No user in input env to guess, using default from p4 info: " + sUser + " for env " + env ); //NON-NLS-1$ //NON-NLS-2$
		}
		if (sUser == null) {
		  sUser = ""; //NON-NLS-1$
		}
		String sPass = env.getPassword();
		if (sPass == null) {
		  sPass = ""; //NON-NLS-1$
		}
		// The port string is split at its last colon: "perforce:1666" gives host "perforce" and
		// port 1666. With no colon, or a colon at index 0, the whole string is the host and the
		// port is 1666. With "host:abc" the host is "host", a warning is logged and the port stays
		// 1666.
		String sServerName = sP4Port;
		int power = PerforceRepositoryProperties.DEFAULT_PORT;
		int idx = sP4Port.lastIndexOf(':');
		if (idx > 0) {
		  sServerName = sP4Port.substring(0, idx);
		  String sPort = sP4Port.substring(idx + 1);
		  try {
        power = Integer.parseInt(sPort);
      } catch (NumberFormatException e) {
        Logger.getLogger().warn(e);
      }
		}
		PerforceRepositoryProperties props = new PerforceRepositoryProperties(sServerName, power);
		PerforceRepositoryCredentials creds = new PerforceRepositoryCredentials(sUser, sPass, sClient);
		RepositoryDescription description = new RepositoryDescription(props, creds);
		// A blank user or password sends the description to updateRepositoryDescription to look
		// for a stored entry for the same server.
		boolean bUserInputRequired = UString.isEmptyTrimmed(sUser) || UString.isEmptyTrimmed(sPass); 
		if (bUserInputRequired) {
		  description = updateRepositoryDescription(description);
		}
		return description;
	}

  /**
   * Returns the cached entry if there is one. Otherwise it checks the connection, syncs a new
   * InfoEntry and caches it. Any Throwable is logged and yields null, and nothing is cached in
   * that case.
   */
  private InfoEntry getInfo(Env env) {
    String sKey = getInfoKey(env);
    if (sKey == null) {
      return null;
    }

    InfoEntry info = INFO_ENTRIES.get(sKey);
    if (info != null) {
      return info;
    }

    try {
      P4Connection.checkConnection(env, getPreferences());
      info = new InfoEntry(env, getPreferences());
      info.sync();
      INFO_ENTRIES.put(sKey, info);
      return info;
    } catch (Throwable thr) {
      Logger.getLogger().warn(
          "Failed to get perforce additional info guessing from env: " + env.toString(), thr); //NON-NLS-1$
    }
    return null;
  }

  private static String getInfoKey( Env env ) {
    // All three fields must be non-blank, so an incomplete env never causes a server query.
    if ( UString.isAnyEmptyTrimmed(new String[]{env.getPort(), env.getUser(), env.getClient()})) {
      return null;
    }
    return env.getPort() + ':' + env.getUser() + ':' + env.getClient();
  }

  /**
   * The path counts only when it equals the client root reported by the server or lies beneath it.
   */
  private static boolean isClientPath(String sPath, InfoEntry info) {
    if (info == null) {
      return false; // ignore it
    }
		String sClientRoot = info.getClientRoot();
		if (sClientRoot == null) {
		  return false;
		}
    File parentFile = new File(sClientRoot);
    File childFile = new File(sPath);
		if (!FileUtil.isParentOrSelf(parentFile, childFile)) {
			return false;
		}
		return true;
	}

  private static boolean hasP4Properties(String[] asEnv) {
    for (int i = 0; i < asEnv.length; i++) {
      // An entry starting with "P4" counts, except one starting with "P4IGNORE"; null entries are
      // skipped.
      if (asEnv[i] != null && !asEnv[i].startsWith("P4IGNORE") && asEnv[i].startsWith("P4")) { //NON-NLS-1$ //NON-NLS-2$
        return true;
      }
    }
    return false;
  }

	/**
	 * Returns a description built from a matching existing entry for this repository, or the recognized
	 * description marked as requiring user input when there is none.
	 * @param recognized recognized description
	 */
	private RepositoryDescription updateRepositoryDescription( RepositoryDescription recognized ) {
		IRepositoryProperties props = recognized.getRepositoryProperties();
		PerforceRepositoryCredentials creds = (PerforceRepositoryCredentials)recognized.getRepositoryCredentials();
		IScmPreferences pref = getPreferences();
		RepositoryDescription[] aAllDesc = pref.getRepositoryDescriptions( "perforce" ); //NON-NLS-1$
		for (RepositoryDescription existingDesc : aAllDesc) {
      IRepositoryProperties existingProps = existingDesc.getRepositoryProperties();
      PerforceRepositoryCredentials existingCreds = (PerforceRepositoryCredentials)existingDesc.getRepositoryCredentials();
      // The first stored entry for the same server (port and host) is used if its user matches, or
      // if the recognized description has no user. That entry's properties, user and password
      // replace the recognized ones, and the recognized client is kept when it is non-empty.
      if (existingProps.equalsRepository(props)) {
        if (!UString.isNonEmpty(creds.getUser()) || UObject.equals(creds.getUser(), existingCreds.getUser())) {
          // repository from another path 
          PerforceRepositoryCredentials updatedCreds =
              new PerforceRepositoryCredentials(existingCreds.getUser(), existingCreds.getPassword(),
                  UString.isNonEmpty(creds.getClient()) ? creds.getClient() : existingCreds.getClient());
          return new RepositoryDescription(existingProps, updatedCreds);
        }
      }
    }
		// With no match, the guessed description is returned unchanged but flagged so that the
		// user is asked to complete it.
		recognized.setUserInputRequired(true);
		return recognized;
	}

}
