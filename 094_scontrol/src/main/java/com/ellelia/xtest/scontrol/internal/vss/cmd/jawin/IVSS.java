/*
 * Typed Jawin dispatch wrapper over the root VSS automation object, whose one COM member here
 * leads to the database object. Loading the class registers it with Jawin's IdentityManager, and
 * the constructors bind to a COM object by program id, class id or an existing pointer.
 */
package com.ellelia.xtest.scontrol.internal.vss.cmd.jawin;

import org.jawin.COMException;
import org.jawin.COMPtr;
import org.jawin.DispatchPtr;
import org.jawin.GUID;
import org.jawin.IdentityManager;

// Dispatch interface IVSS
public class IVSS  extends DispatchPtr
{
  public final static GUID DIID = new GUID("{783cd4eb-9d54-11cf-B8EE-00608CC9A71F}");
  public final static int IID_TOKEN = IdentityManager.registerProxy(DIID,IVSS.class);

    //constructors
    public IVSS()
    {
    }

    public IVSS(String progid) throws COMException
    {
      super(progid, DIID);
    }

    public IVSS(GUID clsid) throws COMException
    {
      super(clsid, DIID);
    }

    public IVSS(COMPtr comObject) throws COMException
    {
        super(comObject);
    }

    public int getIIDToken()
    {
      return IID_TOKEN;
    }

    // dispinterface accessor
   public IVSSDatabase getVSSDatabase() throws COMException
    {
      IVSSDatabase res = new IVSSDatabase();
      DispatchPtr dispPtr = (DispatchPtr)get("VSSDatabase");
      // stealUnknown hands the COM reference of the untyped property result to the typed wrapper,
      // so callers get IVSSDatabase methods on that same object.
      res.stealUnknown(dispPtr);
      return res;
    }

}
