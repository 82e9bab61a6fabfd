/*
 * Creates TFS SDK objects and wraps them in the tool's own interfaces. The constructor sets
 * verbose logging from the preferences. getWorkstation wraps the current SDK workstation with
 * default persistence. getTeamProjectCollection builds a collection for a URL, using credentials
 * chosen by createCredentials and logging the call with the password masked.
 */
package com.ellelia.xtest.scontrol.tfs.internal.impl;

import com.microsoft.tfs.core.TFSTeamProjectCollection;
import com.microsoft.tfs.core.clients.versioncontrol.Workstation;
import com.microsoft.tfs.core.config.persistence.DefaultPersistenceStoreProvider;
import com.microsoft.tfs.core.httpclient.Credentials;
import com.microsoft.tfs.core.httpclient.DefaultNTCredentials;
import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;
import com.microsoft.tfs.core.util.CredentialsUtils;
import com.microsoft.tfs.core.util.URIUtils;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.tfs.api.IElementsFactory;
import com.ellelia.xtest.scontrol.tfs.api.ITeamProjectCollection;
import com.ellelia.xtest.scontrol.tfs.api.IWorkstation;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

/**
 * A factory of tool elements.
 */
public class ElementsFactoryImpl implements IElementsFactory {

  public ElementsFactoryImpl( IScmPreferences prefs ) {
    // The setting is static in Logger, so the last factory constructed decides verbose logging for
    // all of them.
    Logger.setSControlVerboseLogEnabled( SourceControlUtil.isSControlVerboseLogEnabled( prefs ) );
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.scontrol.tfs.api.IElementsFactory#getWorkstation()
   */
  public IWorkstation getWorkstation() {
    // configures cache and properties folders
    Workstation workstation = Workstation.getCurrent( DefaultPersistenceStoreProvider.INSTANCE );

    // Uses the local toString so a null workstation is logged as "null" instead of throwing.
    Logger.log( "ElementsFactoryImpl.getWorkstation", new String[0], toString( workstation ) ); //$NON-NLS-1$
    return new WorkstationImpl( workstation );
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.scontrol.tfs.api.IElementsFactory#getTeamProjectCollection(java.lang.String, java.lang.String, java.lang.String)
   */
  public ITeamProjectCollection getTeamProjectCollection( String sUrl, String sUser, String sPass ) {
    // The password is replaced by a fixed mask in the log, while the user name and URL are logged
    // as given.
    Logger.log( "ElementsFactoryImpl.getTeamProjectCollection", sUrl, sUser, "*****" ); //$NON-NLS-1$

    Credentials credentials = createCredentials( sUser, sPass );

    TFSTeamProjectCollection collection = new TFSTeamProjectCollection( URIUtils.newURI( sUrl ), credentials );

    return new TeamProjectCollectionImpl( collection );
  }

  /*
   * Creates credentials for TFS connection.
   */
  private static Credentials createCredentials( String sUser, String sPassword ) {
    Credentials credentials = null;

    // An empty user name selects the current user's integrated credentials when the platform
    // supports them; otherwise username and password are used, even when the user name is empty.
    if( UString.isEmpty( sUser ) && CredentialsUtils.supportsDefaultCredentials() ) {
      credentials = new DefaultNTCredentials();
    }
    else {
      credentials = new UsernamePasswordCredentials( sUser, sPassword );
    }

    return credentials;
  }

  /*
   * @return non-null string for parameter
   */
  private static String toString( Workstation workstation ) {
    // Gives a non-null string for logging, so a null workstation does not break the log call.
    if( workstation == null ) {
      return "null"; //$NON-NLS-1$
    }
    return "workstation: " + workstation.getName(); //$NON-NLS-1$
  }
}
