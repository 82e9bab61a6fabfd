package com.ellelia.xtest.scontrol.tfs.impl;

import com.microsoft.tfs.core.clients.versioncontrol.GetRequest;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ExtendedItem;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.PendingChange;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.PendingSet;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Workspace;
import com.microsoft.tfs.core.clients.versioncontrol.specs.ItemSpec;
import com.ellelia.xtest.scontrol.tfs.api.IExtendedItem;
import com.ellelia.xtest.scontrol.tfs.api.IPendingChange;
import com.ellelia.xtest.scontrol.tfs.api.IWorkspace;
import com.ellelia.xtest.scontrol.tfs.api.TFSDeletedState;
import com.ellelia.xtest.scontrol.tfs.api.TFSGetRequest;
import com.ellelia.xtest.scontrol.tfs.api.TFSItemSpec;
import com.ellelia.xtest.scontrol.tfs.api.TFSItemType;
import com.ellelia.xtest.scontrol.tfs.api.TFSRecursionType;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapts a TFS SDK Workspace to IWorkspace. Each call is logged with its arguments and the SDK's
 * result.
 */
public class WorkspaceImpl implements IWorkspace {

  WorkspaceImpl(Workspace workspace) {
    _workspace = workspace;
  }

  /**
   * Package-private, so classes of this package can reach the SDK workspace directly.
   */
  Workspace getWorkspace() {
    return _workspace;
  }

  @Override
  public boolean isIgnored(String sLocalPath) {
    boolean bIgnored = _workspace.isLocalPathExcluded(sLocalPath);
    Logger.log("WorkspaceImpl.isIgnored", new String[]{sLocalPath}, Boolean.valueOf(bIgnored));
    return bIgnored;
  }

  @Override
  public IExtendedItem[] getExtendedItems(TFSItemSpec[] specs, TFSDeletedState deletedState, TFSItemType itemType) {
    // One ItemSpec per spec, in the same order.
    ItemSpec[] itemSpecs = new ItemSpec[specs.length];
    for (int i = 0; i < specs.length; ++i) {
      itemSpecs[i] = Converters.getSpec(specs[i]);
    }
    // The SDK answers with one item array per spec. These are flattened in spec order, so the
    // result does not show which spec an item came from. Null groups are skipped.
    ExtendedItem[][] items = _workspace.getExtendedItems(itemSpecs, Converters.getDeletedState(deletedState),
        Converters.getItemType(itemType));
    List<IExtendedItem> result = new ArrayList<IExtendedItem>();
    if (items != null) {
      for (ExtendedItem[] specItems : items) {
        if (specItems != null) {
          for (ExtendedItem item : specItems) {
            result.add(new ExtendedItemImpl(item, _workspace));
          }
        }
      }
    }
    Logger.log("WorkspaceImpl.getExtendedItems", new String[]{}, "[" + result.size() + "]");
    return result.toArray(new IExtendedItem[result.size()]);
  }

  @Override
  public void pendEdit(String sLocalPath) {
    // RecursionType None limits the edit to this path. The count is only logged, so pending
    // nothing is not treated as a failure.
    int count = _workspace.pendEdit(new String[]{sLocalPath}, Converters.getRecursionType(TFSRecursionType.None));
    Logger.log("WorkspaceImpl.pendEdit", new String[]{sLocalPath}, Integer.valueOf(count));
  }

  @Override
  public void pendAdd(String sLocalPath, boolean bRecursive) {
    int count = _workspace.pendAdd(new String[]{sLocalPath}, bRecursive);
    Logger.log("WorkspaceImpl.pendAdd", new String[]{sLocalPath}, Integer.valueOf(count));
  }

  @Override
  public void pendDelete(String sLocalPath) {
    int count = _workspace.pendDelete(new String[]{sLocalPath}, Converters.getRecursionType(TFSRecursionType.None));
    Logger.log("WorkspaceImpl.pendDelete", new String[]{sLocalPath}, Integer.valueOf(count));
  }

  @Override
  public void undo(String sLocalPath, TFSRecursionType recursion) {
    // The number of undone changes is only logged.
    int count = _workspace.undo(new ItemSpec[]{new ItemSpec(sLocalPath, Converters.getRecursionType(recursion))});
    Logger.log("WorkspaceImpl.undo", new String[]{sLocalPath}, Integer.valueOf(count));
  }

  @Override
  public void get(TFSGetRequest request) {
    // Only the name of the item spec is logged.
    Logger.log("WorkspaceImpl.get", request.getItemSpec().getName());
    _workspace.get(new GetRequest(Converters.getSpec(request.getItemSpec()),
        Converters.getVersionSpec(request.getVersionSpec())));
  }

  @Override
  public void checkIn(IPendingChange[] changes, String sComment) {
    PendingChange[] pendingChanges = new PendingChange[changes.length];
    for (int i = 0; i < changes.length; ++i) {
      // Every change must be a PendingChangeImpl, such as one returned by getPendingChanges(); any
      // other IPendingChange throws ClassCastException.
      pendingChanges[i] = ((PendingChangeImpl) changes[i]).getChange();
    }
    // The new changeset number is only logged, not returned.
    int changeset = _workspace.checkIn(pendingChanges, sComment);
    Logger.log("WorkspaceImpl.checkIn", new String[]{sComment}, Integer.valueOf(changeset));
  }

  @Override
  public IPendingChange[] getPendingChanges(String sLocalPath, TFSRecursionType recursion) {
    PendingSet set = _workspace.getPendingSet(new ItemSpec[]{new ItemSpec(sLocalPath,
        Converters.getRecursionType(recursion))});
    // A null pending set or change array gives an empty result, never null.
    PendingChange[] changes = set != null ? set.getPendingChanges() : null;
    if (changes == null) {
      changes = new PendingChange[]{};
    }
    IPendingChange[] result = new IPendingChange[changes.length];
    for (int i = 0; i < changes.length; ++i) {
      result[i] = new PendingChangeImpl(changes[i]);
    }
    Logger.log("WorkspaceImpl.getPendingChanges", new String[]{sLocalPath}, "[" + result.length + "]");
    return result;
  }

  private final Workspace _workspace;
}
