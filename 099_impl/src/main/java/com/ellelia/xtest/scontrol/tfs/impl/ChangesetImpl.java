/*
 * Wraps a TFS SDK changeset, passing through its id, owner, comment and creation time, and
 * wrapping each of its changes in a ChangeImpl; every getter logs its result through Logger.
 */
package com.ellelia.xtest.scontrol.tfs.impl;

import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Change;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Changeset;
import com.ellelia.xtest.scontrol.tfs.api.IChange;
import com.ellelia.xtest.scontrol.tfs.api.IChangeset;

public class ChangesetImpl implements IChangeset {

  ChangesetImpl(Changeset changeset) {
    _changeset = changeset;
  }

  @Override
  public int getChangesetId() {
    int id = _changeset.getChangesetID();
    Logger.log("ChangesetImpl.getChangesetId", new String[]{}, Integer.valueOf(id));    
    return id;
  }

  @Override
  public String getOwner() {
    String owner = _changeset.getOwner();
    Logger.log("ChangesetImpl.getOwner", new String[]{}, owner);
    return owner;
  }

  @Override
  public String getComment() {
    String comment = _changeset.getComment();
    Logger.log("ChangesetImpl.getComment", new String[]{}, comment);
    return comment;
  }

  @Override
  public long getCreationDate() {
    // Converts the SDK's calendar date to epoch milliseconds.
    long date = _changeset.getDate().getTimeInMillis();
    Logger.log("ChangesetImpl.getCreationDate", new String[]{}, Long.valueOf(date));
    return date;
  }

  @Override
  public IChange[] getChanges() {
    Change[] changes = _changeset.getChanges();
    // A missing change array is treated as empty, so callers always get a non-null array.
    if (null == changes) {
      changes = new Change[] {};
    }
    IChange[] result = new IChange[changes.length];
    for (int i = 0 ; i < result.length ; ++i) {
      result[i] = new ChangeImpl(changes[i]);
    }
    // Only the count is logged, e.g. "[3]", not the changes themselves.
    Logger.log("ChangesetImpl.getChanges", new String[]{}, "[" + result.length + "]");    
    return result;
  }

  final private Changeset _changeset;

}
