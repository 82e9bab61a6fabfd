/*
 * Wraps a COM dispatch interface for a collection of users, with Count and lookup by name that
 * yields IVSSUser wrappers.
 */
package com.ellelia.xtest.scontrol.internal.vss.cmd.jawin;

import org.jawin.COMException;
import org.jawin.COMPtr;
import org.jawin.DispatchPtr;
import org.jawin.GUID;
import org.jawin.IUnknown;
import org.jawin.IdentityManager;
import org.jawin.Variant;

public class IVSSUsers extends DispatchPtr {
  public final static GUID DIID = new GUID("{2a0de0e4-2e9f-11d0-9236-00AA00A1EB95}");
  public final static int IID_TOKEN;
  static {
    IID_TOKEN = IdentityManager.registerProxy(DIID, IVSSUsers.class);
  }

  public IVSSUsers() {
    super();
  }

  public IVSSUsers(String progid) throws COMException {
    super(progid, DIID);
  }

  public IVSSUsers(GUID clsid) throws COMException {
    super(clsid, DIID);
  }

  public IVSSUsers(COMPtr ptr) throws COMException {
    super(ptr);
  }

  public int getIIDToken() {
    return IID_TOKEN;
  }

  // IVSSUsers

  public int getCount() throws COMException {
    return (Integer)get("Count");
  }

  /**
   * The Variant is forwarded unchanged as the Item index; the returned user owns the stolen
   * pointer.
   */
  public IVSSUser getItem(Variant UserName) throws COMException {
    final IVSSUser res = new IVSSUser();
    final DispatchPtr dispPtr = (DispatchPtr)get("Item", UserName);
    res.stealUnknown(dispPtr);
    return res;
  }

  public IUnknown _NewEnum() {
    return null;
  }
}
