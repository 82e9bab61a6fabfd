/*
 * Static mappings between the API's TFS enums and specs and the TFS SDK's types, used by the
 * wrapper classes in both directions. In the recursion, item type and deleted state mappings,
 * unknown or null inputs fall back to a default: NONE for recursion, ANY for item type and deleted
 * state, and Any when converting SDK item types back.
 */
package com.ellelia.xtest.scontrol.tfs.impl;

import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ChangeType;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.DeletedState;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemType;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.RecursionType;
import com.microsoft.tfs.core.clients.versioncontrol.specs.ItemSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.ChangesetVersionSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.LatestVersionSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.VersionSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.WorkspaceVersionSpec;
import com.ellelia.xtest.scontrol.tfs.api.TFSChangeType;
import com.ellelia.xtest.scontrol.tfs.api.TFSDeletedState;
import com.ellelia.xtest.scontrol.tfs.api.TFSItemSpec;
import com.ellelia.xtest.scontrol.tfs.api.TFSItemType;
import com.ellelia.xtest.scontrol.tfs.api.TFSRecursionType;
import com.ellelia.xtest.scontrol.tfs.api.TFSVersionSpec;

final class Converters {

  private Converters() {
  }
  
  /**
   * Latest takes precedence over workspace, and anything else becomes a changeset version built
   * from getRevision.
   */
  public static VersionSpec getVersionSpec(TFSVersionSpec spec) {
    if (spec.isLatest()) {
      return LatestVersionSpec.INSTANCE;
    }
    if (spec.isWorkspace()) {
      // The workspace must be a WorkspaceImpl from this package; any other implementation makes
      // the cast throw ClassCastException.
      WorkspaceImpl workspace = (WorkspaceImpl) spec.getWorkspace();
      return new WorkspaceVersionSpec(workspace.getWorkspace());
    }
    return new ChangesetVersionSpec(spec.getRevision());
  }
  
  public static RecursionType getRecursionType(TFSRecursionType recursionType) {
    if (recursionType == TFSRecursionType.None) {
      return RecursionType.NONE;
    }
    else if (recursionType == TFSRecursionType.OneLevel) {
      return RecursionType.ONE_LEVEL;
    }
    else if (recursionType == TFSRecursionType.Full) {
      return RecursionType.FULL;
    }
    else {
      // Any other value, including null, means no recursion.
      return RecursionType.NONE;  
    }
  }
  
  public static ItemType getItemType(TFSItemType type) {
    if (type == TFSItemType.File) {
      return ItemType.FILE;
    }
    else if (type == TFSItemType.Folder) {
      return ItemType.FOLDER;
    }
    else {
      // Any other value, including null, matches items of any type.
      return ItemType.ANY;
    }
  }

  public static TFSItemType getTfsItemType(ItemType type) {
    if (type == ItemType.FILE) {
      return TFSItemType.File;
    } else if (type == ItemType.FOLDER) {
      return TFSItemType.Folder;
    } else {
      return TFSItemType.Any;
    }
  }

  public static ItemSpec getSpec(TFSItemSpec spec) {
    // Keeps the path string unchanged and only converts the recursion depth.
    return new ItemSpec(spec.getName(), Converters.getRecursionType(spec.getRecursionType()));
  }
  
  public static DeletedState getDeletedState(TFSDeletedState state) {
    if (state == TFSDeletedState.NonDeleted) {
      return DeletedState.NON_DELETED;
    }
    else if (state == TFSDeletedState.Any) {
      return DeletedState.ANY;
    }
    else if (state == TFSDeletedState.Deleted) {
      return DeletedState.DELETED;
    }
    else {
      // Any other value, including null, matches both deleted and non-deleted items.
      return DeletedState.ANY;  
    }
  }
  
  /**
   * Converts <code>ChangeType</code> to <code>TFSChangeType</code>
   * @param type the <code>ChangeType</code> to be converted from
   * @return converted <code>TFSChangeType</code> value or <code>TFSChangeType.Other</code> if <code>type</code> could not be converted
   */  
  public static TFSChangeType getTfsChangeType(ChangeType type) {
    TFSChangeType result;
    // ChangeType is a flag set, so the checks run in priority order: a change that is both ADD and
    // EDIT maps to Add, and one carrying none of the four checked flags maps to Other.
    if (ChangeType.NONE.equals(type)) {
      result = TFSChangeType.None;
    } else if (type.contains(ChangeType.ADD)) {
      result = TFSChangeType.Add;
    } else if (type.contains(ChangeType.EDIT)) {
      result = TFSChangeType.Edit;
    } else if (type.contains(ChangeType.DELETE)) {
      result = TFSChangeType.Delete;
    } else if (type.contains(ChangeType.BRANCH)) {
      result= TFSChangeType.Branch;
    } else {
      result = TFSChangeType.Other;
    }
    Logger.log("Converters.getTfsChangeType", new String[] {type.toString()}, result);
    return result;    
  }

}
