/*
 * Creates the top-level TFS SDK wrappers. It builds the current workstation through the SDK's
 * default persistence store. It also builds a team project collection connected with credentials
 * made from a user name and password. Creating the factory sets the verbose-logging flag in
 * Logger, which is static and so affects every wrapper in this package.
 */
package com.ellelia.xtest.scontrol.tfs.impl;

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

public class ElementsFactoryImpl implements IElementsFactory {
  
  public ElementsFactoryImpl(IScmPreferences prefs) {
    // A later factory overwrites this flag for all existing wrappers too.
    Logger.setSControlVerboseLogEnabled(SourceControlUtil.isSControlVerboseLogEnabled(prefs));
  }
  
  @Override
  public IWorkstation getWorkstation() {
    Workstation workstation = Workstation.getCurrent(DefaultPersistenceStoreProvider.INSTANCE);
    Logger.log("ElementsFactoryImpl.getWorkstation", new String[]{}, toString(workstation));
    return new WorkstationImpl(workstation);
  }
    
  @SuppressWarnings("deprecation")
  @Override
  public ITeamProjectCollection getTeamProjectCollection(final String sUrl, final String sUser, final String sPass) {
    // The password is logged as a fixed mask, never in clear.
    Logger.log("ElementsFactoryImpl.getTeamProjectCollection", sUrl, sUser, "*****");

    final Credentials credentials = createCredentials(sUser, sPass);
    TFSTeamProjectCollection tpc = new TFSTeamProjectCollection(URIUtils.newURI(sUrl),
                                                                credentials);
    return new TeamProjectCollectionImpl(tpc);
  }

  /**
   * Gets account credentials.
   * 
   *  @param sUser Account user name
   *  @param sPassword Account password
   *  @return Account credentials
   */
  @SuppressWarnings("deprecation")
  private static Credentials createCredentials(final String sUser, final String sPassword) {
    Credentials credentials = null;
    // An empty user name selects the current logged-on user's default credentials when the
    // platform supports them; otherwise the given name and password are used even if the name is
    // empty.
    if (UString.isEmpty(sUser) && CredentialsUtils.supportsDefaultCredentials()) {
      credentials = new DefaultNTCredentials();
    } else {
      credentials = new UsernamePasswordCredentials(sUser, sPassword);
    }
    return credentials;
  }

  private static String toString(Workstation workstation) {
    // Null-safe label for the log line.
    return workstation == null ? "null" : "workstation: " + workstation.getName();
  }

}
