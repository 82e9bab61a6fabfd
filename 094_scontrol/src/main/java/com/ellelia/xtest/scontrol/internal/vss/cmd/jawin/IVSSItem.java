/*
 * Wraps a COM dispatch interface for a single item through Jawin, mapping each accessor or method
 * to a late-bound property read, property write or method call by name. Calls that yield another
 * object build an empty wrapper and hand it the returned dispatch pointer through stealUnknown, so
 * the caller gets a typed IVSSItem, IVSSItems, IVSSCheckouts or IVSSVersions. Each call runs
 * against the live COM object, and any failure reaches the caller as a COMException.
 */
package com.ellelia.xtest.scontrol.internal.vss.cmd.jawin;

import org.jawin.COMException;
import org.jawin.COMPtr;
import org.jawin.DispatchPtr;
import org.jawin.GUID;
import org.jawin.IdentityManager;

public class IVSSItem extends DispatchPtr {
  /**
   * Registered with IdentityManager in the static block below, which ties this interface id to
   * this class; the resulting token is what getIIDToken reports.
   */
  public final static GUID DIID = new GUID("{2a0de0e7-2e9f-11d0-9236-00AA00A1EB95}");
  public final static int IID_TOKEN;
  static {
    IID_TOKEN = IdentityManager.registerProxy(DIID, IVSSItem.class);
  }

  /**
   * Creates a wrapper with no interface pointer yet; the object-returning methods below fill it
   * afterwards with stealUnknown.
   */
  public IVSSItem() {
    super();
  }

  public IVSSItem(String progid) throws COMException {
    super(progid, DIID);
  }

  public IVSSItem(GUID clsid) throws COMException {
    super(clsid, DIID);
  }

  /**
   * Wraps an existing pointer, which is how IVSSItems turns each enumerated element into an item.
   */
  public IVSSItem(COMPtr ptr) throws COMException {
    super(ptr);
  }

  public int getIIDToken() {
    return IID_TOKEN;
  }

  // IVSSItem

  public String getSpec() throws COMException {
    // get fetches the named dispatch property, and the cast assumes the COM side returns a string.
    return (String)get("Spec");
  }

  public boolean getBinary() throws COMException {
    // The Boolean is unboxed, so a null property value would raise NullPointerException rather
    // than return false.
    return (Boolean)get("Binary");
  }

  public void setBinary(boolean newValue) throws COMException {
    put("Binary", newValue);
  }

  public boolean getDeleted() throws COMException {
    return (Boolean)get("Deleted");
  }

  public void setDeleted(boolean newValue) throws COMException {
    put("Deleted", newValue);
  }

  public int getType() throws COMException {
    return (Integer)get("Type");
  }

  public String getLocalSpec() throws COMException {
    return (String)get("LocalSpec");
  }

  public void setLocalSpec(String newValue) throws COMException {
    put("LocalSpec", newValue);
  }

  public String getName() throws COMException {
    return (String)get("Name");
  }

  public void setName(String newValue) throws COMException {
    put("Name", newValue);
  }

  public IVSSItem getParent() throws COMException {
    // The new wrapper takes over the reference held by dispPtr, so close the returned item rather
    // than dispPtr.
    final IVSSItem res = new IVSSItem();
    final DispatchPtr dispPtr = (DispatchPtr)get("Parent");
    res.stealUnknown(dispPtr);
    return res;
  }

  public int getVersionNumber() throws COMException {
    return (Integer)get("VersionNumber");
  }

  // Methods
  public IVSSItems getItems(boolean bIncludeDeleted) throws COMException {
    final IVSSItems res = new IVSSItems();
    // The flag is boxed and passed as the parameter of the indexed Items property.
    final DispatchPtr dispPtr = (DispatchPtr)get("Items", bIncludeDeleted ? Boolean.TRUE : Boolean.FALSE);
    res.stealUnknown(dispPtr);
    return res;
  }

  /**
   * The whole array is passed as one argument, not spread into separate arguments.
   */
  public void Get(String[] lpLocalPath, int iFlags) throws COMException {
    // invokeN takes an Object array, so the int flags are boxed to Integer.
    invokeN("Get", new Object[]{lpLocalPath, new Integer(iFlags)});
  }

  public void Get(String lpLocalPath, int iFlags) throws COMException {
    invokeN("Get", new Object[]{lpLocalPath, new Integer(iFlags)});
  }

  public void Checkout(String comment, String lpLocalPath, int iFlags) throws COMException {
    invokeN("Checkout", new Object[]{comment, lpLocalPath, new Integer(iFlags)});
  }

  public void Checkin(String comment, String lpLocalPath, int iFlags) throws COMException {
    invokeN("Checkin", new Object[]{comment, lpLocalPath, new Integer(iFlags)});
  }

  public void UndoCheckout(String lpLocalPath, int iFlags) throws COMException {
    invokeN("UndoCheckout", new Object[]{lpLocalPath, new Integer(iFlags)});
  }

  public int getIsCheckedOut() throws COMException {
    // Returned as an int count or code rather than a boolean; intValue unboxes it, and a null
    // would throw.
    return ((Integer)get("IsCheckedOut")).intValue();
  }

  public IVSSCheckouts getCheckouts() throws COMException {
    final IVSSCheckouts res = new IVSSCheckouts();
    final DispatchPtr dispPtr = (DispatchPtr)get("Checkouts");
    res.stealUnknown(dispPtr);
    return res;
  }

  public boolean getIsDifferent(String lpLocalPath) throws COMException {
    // lpLocalPath is the index of the IsDifferent property, so each path is compared on its own.
    return ((Boolean)get("IsDifferent", lpLocalPath)).booleanValue();
  }

  public IVSSItem Add(String lpLocalPath, String comment, int iFlags) throws COMException {
    final IVSSItem res = new IVSSItem();
    // The Add method returns the dispatch pointer of the newly created child, which is wrapped as
    // an IVSSItem.
    final DispatchPtr dispPtr = (DispatchPtr)invokeN("Add", new Object[]{lpLocalPath, comment, new Integer(iFlags)});
    res.stealUnknown(dispPtr);
    return res;
  }

  public IVSSItem NewSubproject(String lpSubProject, String comment) throws COMException {
    final IVSSItem res = new IVSSItem();
    final DispatchPtr dispPtr = (DispatchPtr)invokeN("NewSubproject", new Object[]{lpSubProject, comment});
    res.stealUnknown(dispPtr);
    return res;
  }

  /**
   * pIItem is sent as a single array argument, together with the comment and flags.
   */
  public void Share(Object[] pIItem, String comment, int iFlags) throws COMException {
    invokeN("Share", new Object[]{pIItem, comment, new Integer(iFlags)});
  }

  public void Destroy() throws COMException {
    // An empty argument array invokes the method with no parameters.
    invokeN("Destroy", new Object[]{});
  }

  public void Move(Object[] pINewParent) throws COMException {
    invokeN("Move", new Object[]{pINewParent});
  }

  public void Label(String label, String comment) throws COMException {
    invokeN("Label", new Object[]{label, comment});
  }

  public IVSSVersions getVersions(int iFlags) throws COMException {
    final IVSSVersions res = new IVSSVersions();
    // The flags select which versions the returned collection covers; iterate them with
    // IVSSVersions.getNext.
    final DispatchPtr dispPtr = (DispatchPtr)get("Versions", new Integer(iFlags));
    res.stealUnknown(dispPtr);
    return res;
  }

  public IVSSItem getVersion(Object version) throws COMException {
    final IVSSItem res = new IVSSItem();
    // version is passed through unchanged as the property argument; the result is another IVSSItem
    // for that version.
    final DispatchPtr dispPtr = (DispatchPtr)get("Version", version);
    res.stealUnknown(dispPtr);
    return res;
  }

  public IVSSItems getLinks() throws COMException {
    final IVSSItems res = new IVSSItems();
    final DispatchPtr dispPtr = (DispatchPtr)get("Links");
    res.stealUnknown(dispPtr);
    return res;
  }

  public IVSSItem Branch(String comment, int iFlags) throws COMException {
    final IVSSItem res = new IVSSItem();
    final DispatchPtr dispPtr = (DispatchPtr)invokeN("Branch", new Object[]{comment, new Integer(iFlags)});
    res.stealUnknown(dispPtr);
    return res;
  }
}
