/*
 * Wraps a COM dispatch interface for one user account. Name and ReadOnly can be read and written,
 * the password can only be set, and the project rights are an indexed property keyed by project
 * path.
 */
package com.ellelia.xtest.scontrol.internal.vss.cmd.jawin;

import org.jawin.COMException;
import org.jawin.COMPtr;
import org.jawin.DispatchPtr;
import org.jawin.GUID;
import org.jawin.IdentityManager;

public class IVSSUser extends DispatchPtr {
  public final static GUID DIID = new GUID("{2a0de0e3-2e9f-11d0-9236-00AA00A1EB95}");
  public final static int IID_TOKEN;
  static {
    IID_TOKEN = IdentityManager.registerProxy(DIID, IVSSUser.class);
  }

  public IVSSUser() {
    super();
  }

  public IVSSUser(String progid) throws COMException {
    super(progid, DIID);
  }

  public IVSSUser(GUID clsid) throws COMException {
    super(clsid, DIID);
  }

  public IVSSUser(COMPtr ptr) throws COMException {
    super(ptr);
  }

  public int getIIDToken() {
    return IID_TOKEN;
  }

  // IVSSUser

  // Methods
  public void Delete() throws COMException {
    invokeN("Delete", new Object[]{});
  }

  public String getName() throws COMException {
    return (String)get("Name");
  }

  public void setName(String newValue) throws COMException {
    put("Name", newValue);
  }

  /**
   * There is no matching getter; the password can only be written.
   */
  public void setPassword(String newValue) throws COMException {
    put("Password", newValue);
  }

  public boolean getReadOnly() throws COMException {
    return (Boolean)get("ReadOnly");
  }

  public void setReadOnly(boolean newValue) throws COMException {
    put("ReadOnly", newValue);
  }

  /**
   * The project path is the property index; intValue unboxes the result, so a null would throw.
   */
  public int getProjectRights(String lpSubProject) throws COMException {
    return ((Integer)get("ProjectRights", lpSubProject)).intValue();
  }

  /**
   * put sends the path as the index and the int as the new value.
   */
  public void setProjectRights(String lpSubProject, int newValue) throws COMException {
    put("ProjectRights", lpSubProject, newValue);
  }

  /**
   * Runs the COM method that removes the rights entry for lpProject.
   */
  public void RemoveProjectRights(String lpProject) throws COMException {
    invokeN("RemoveProjectRights", new Object[]{lpProject});
  }
}
