/*
 * A repository file: reads its name, status, version notation, history, parent folder and
 * description, and moves content by checkout, checkin, streamed checkout, adding a local file or
 * removal with its local copy. Several of these operations throw IOException.
 */
package com.ellelia.xtest.scontrol.internal.starteam.api;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public interface IFile {

  public String getFullName();

  public void updateStatus() throws IOException;

  public STFileStatus getStatus() throws IOException;

  public String getDotNotation();

  public IItem[] getHistory();

  public void deleteSyncInfo(File f);

  public void removeAndDeleteLocal() throws IOException;

  public IFolder getParentFolder();

  public String getDescription();

  public void checkout() throws IOException;

  public void checkin(String sComment) throws IOException;

  public void checkoutToStream(OutputStream os) throws IOException;

  public void add(File file, String sDescription, String sComment) throws IOException;

  public String getName();

}
