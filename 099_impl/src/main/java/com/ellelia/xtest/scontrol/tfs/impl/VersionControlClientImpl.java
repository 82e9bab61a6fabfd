package com.ellelia.xtest.scontrol.tfs.impl;

import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.BranchObject;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Changeset;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Item;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemIdentifier;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Workspace;
import com.ellelia.xtest.scontrol.tfs.api.IBranchObject;
import com.ellelia.xtest.scontrol.tfs.api.IChangeset;
import com.ellelia.xtest.scontrol.tfs.api.IItem;
import com.ellelia.xtest.scontrol.tfs.api.IVersionControlClient;
import com.ellelia.xtest.scontrol.tfs.api.IWorkspace;
import com.ellelia.xtest.scontrol.tfs.api.TFSRecursionType;
import com.ellelia.xtest.scontrol.tfs.api.TFSVersionSpec;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapts the TFS SDK VersionControlClient to IVersionControlClient. It wraps each SDK result in
 * the api types and logs every call with its arguments and result.
 */
public class VersionControlClientImpl implements IVersionControlClient {

  VersionControlClientImpl(VersionControlClient client) {
    _client = client;
  }

  @Override
  public IWorkspace getWorkspace(String sLocalPath) {
    // When no workspace is found the result is null, and it is passed on as null rather than
    // wrapped.
    Workspace workspace = _client.tryGetWorkspace(sLocalPath);
    Logger.log("VersionControlClientImpl.getWorkspace", new String[]{sLocalPath}, workspace);
    return workspace != null ? new WorkspaceImpl(workspace) : null;
  }

  @Override
  public List<IItem> getItems(String sPath, TFSVersionSpec version, TFSRecursionType recursion) {
    // A null item array gives an empty list, never null.
    Item[] items = _client.getItems(sPath, Converters.getVersionSpec(version), Converters.getRecursionType(recursion))
        .getItems();
    List<IItem> result = new ArrayList<IItem>();
    if (items != null) {
      for (Item item : items) {
        result.add(new ItemImpl(item));
      }
    }
    Logger.log("VersionControlClientImpl.getItems", new String[]{sPath}, "[" + result.size() + "]");
    return result;
  }

  @Override
  public List<IChangeset> queryHistory(String sPath, TFSRecursionType recursion, TFSVersionSpec fromVersion,
      TFSVersionSpec toVersion) {
    // History is always read as of LATEST. A null fromVersion or toVersion leaves that end of the
    // range open.
    Changeset[] changesets = _client.queryHistory(sPath, Converters.getVersionSpec(TFSVersionSpec.LATEST),
        Converters.getRecursionType(recursion), fromVersion != null ? Converters.getVersionSpec(fromVersion) : null,
        toVersion != null ? Converters.getVersionSpec(toVersion) : null, true);
    Logger.log("VersionControlClientImpl.queryHistory", new String[]{sPath},
        "[" + (changesets == null ? 0 : changesets.length) + "]");
    return toChangesets(changesets);
  }

  @Override
  public IItem getBranchFromItem(String sPath, TFSVersionSpec version) {
    Item item = _client.getItem(sPath, Converters.getVersionSpec(version));
    Logger.log("VersionControlClientImpl.getBranchFromItem", new String[]{sPath}, item);
    return item != null ? new ItemImpl(item) : null;
  }

  @Override
  public List<IChangeset> getMergeCandidates(String sSourcePath, String sTargetPath, TFSRecursionType recursion) {
    Changeset[] changesets = _client.getMergeCandidates(sSourcePath, sTargetPath,
        Converters.getRecursionType(recursion));
    Logger.log("VersionControlClientImpl.getMergeCandidates", new String[]{sSourcePath, sTargetPath},
        "[" + (changesets == null ? 0 : changesets.length) + "]");
    return toChangesets(changesets);
  }

  @Override
  public IBranchObject[] queryBranchObjects(String sServerPath, TFSRecursionType recursion) {
    BranchObject[] branches = _client.queryBranchObjects(new ItemIdentifier(sServerPath),
        Converters.getRecursionType(recursion));
    // A null result becomes an empty array, so callers never get null.
    if (branches == null) {
      branches = new BranchObject[]{};
    }
    IBranchObject[] result = new IBranchObject[branches.length];
    for (int i = 0; i < branches.length; ++i) {
      result[i] = new BranchObjectImpl(branches[i]);
    }
    Logger.log("VersionControlClientImpl.queryBranchObjects", new String[]{sServerPath}, "[" + result.length + "]");
    return result;
  }

  @Override
  public void downloadFile(String sServerPath, TFSVersionSpec version, OutputStream out) {
    Logger.log("VersionControlClientImpl.downloadFile", sServerPath);
    // Writes into the caller's stream, which is not closed here.
    _client.downloadFileToStream(sServerPath, Converters.getVersionSpec(version), out);
  }

  /**
   * A null array gives an empty list.
   */
  private static List<IChangeset> toChangesets(Changeset[] changesets) {
    List<IChangeset> result = new ArrayList<IChangeset>();
    if (changesets != null) {
      for (Changeset changeset : changesets) {
        result.add(new ChangesetImpl(changeset));
      }
    }
    return result;
  }

  private final VersionControlClient _client;
}
