/*
 * Adapts an SDK file to IFile by forwarding name, status, history, check-in, check-out, add and
 * removal calls to the wrapped File. Results that are SDK objects come back wrapped in FolderImpl
 * or ItemImpl, and the SDK's integer status is mapped onto STFileStatus.
 */
package com.ellelia.xtest.scontrol.internal.starteam.sdk;

import com.ellelia.xtest.scontrol.internal.starteam.api.IFile;
import com.ellelia.xtest.scontrol.internal.starteam.api.IFolder;
import com.ellelia.xtest.scontrol.internal.starteam.api.IItem;
import com.ellelia.xtest.scontrol.internal.starteam.api.STFileStatus;
import com.starbase.starteam.File;
import com.starbase.starteam.Item;

import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;

public class FileImpl implements IFile {

  /**
   * The wrapped SDK file. It is public, so other code can read it directly, but final, so it is
   * fixed for the wrapper's lifetime.
   */
  public final File _file;

  public FileImpl(File file_) {
    _file = file_;
  }

  /**
   * {@inheritDoc}
   */
  public String getFullName() {
    return _file.getFullName();
  }

  /**
   * {@inheritDoc}
   */
  public void updateStatus() throws IOException {
    // Passes true for both SDK flags. Callers that read getStatus afterwards see the result of
    // this refresh.
    _file.updateStatus(true, true);
  }

  /**
   * {@inheritDoc}
   */
  public STFileStatus getStatus() throws IOException {
    // Only status codes 0 and 3 are mapped, to FILE_CURRENT and FILE_MODIFIED. Any other code, say
    // 1, is logged as a warning and returns null, so callers must allow for a null status.
    int status = _file.getStatus();
    switch (status) {
      case 0: {
        return STFileStatus.FILE_CURRENT;
      }
      case 3: {
        return STFileStatus.FILE_MODIFIED;
      }
      default: {
        Logger.getLogger().warn(MessageFormat.format("Got unknow status{0}", status));
        return null;
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  public String getDotNotation() {
    return _file.getDotNotation();
  }

  /**
   * {@inheritDoc}
   */
  public IItem[] getHistory() {
    // A null history is returned as null. Otherwise each SDK item is wrapped in an ItemImpl in the
    // same order.
    Item[] aHistory = _file.getHistory();
    if (aHistory == null) {
      return null;
    }
    IItem[] aResult = new IItem[aHistory.length];
    for (int i = 0; i < aResult.length; ++i) {
      aResult[i] = new ItemImpl(aHistory[i]);
    }
    return aResult;
  }

  /**
   * {@inheritDoc}
   */
  public void deleteSyncInfo(java.io.File ioFile_) {
    _file.deleteSyncInfo(ioFile_);
  }

  /**
   * {@inheritDoc}
   */
  public void removeAndDeleteLocal() throws IOException {
    _file.removeAndDeleteLocal();
  }

  /**
   * {@inheritDoc}
   */
  public IFolder getParentFolder() {
    // The SDK parent is wrapped without a null check, so the FolderImpl may hold null;
    // ElementsFactoryImpl.createFile returns null for such a wrapper.
    return new FolderImpl(_file.getParentFolder());
  }

  /**
   * {@inheritDoc}
   */
  public String getDescription() {
    return _file.getDescription();
  }

  /**
   * {@inheritDoc}
   */
  public void checkout() throws IOException {
    // The fixed arguments 0 and three true flags are passed to the SDK; no caller input changes
    // them.
    _file.checkout(0, true, true, true);
  }

  /**
   * {@inheritDoc}
   */
  public void checkin(String sComment_) throws IOException {
    // Uses the same fixed 0 and three true flags as checkout, after the caller's comment.
    _file.checkin(sComment_, 0, true, true, true);
  }

  /**
   * {@inheritDoc}
   */
  public void checkoutToStream(OutputStream out_) throws IOException {
    _file.checkoutToStream(out_, 0, true);
  }

  /**
   * {@inheritDoc}
   */
  public void add(java.io.File ioFile_, String sName_, String sComment_) throws IOException {
    // Passes an empty string between the name and the comment, and the fixed 0, true, true
    // arguments.
    _file.add(ioFile_, sName_, "", sComment_, 0, true, true);
  }

  /**
   * {@inheritDoc}
   */
  public String getName() {
    return _file.getName();
  }

  @Override
  public String toString() {
    return _file.toString();
  }
}
