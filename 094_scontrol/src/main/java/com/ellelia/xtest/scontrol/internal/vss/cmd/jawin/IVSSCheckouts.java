/*
 * Typed Jawin dispatch wrapper over a VSS checkout collection, reading its size through the Count
 * property and single entries through the parameterised Item property. Like the other wrappers
 * here, it registers itself with IdentityManager when the class loads and reports the resulting
 * token through getIIDToken.
 */
package com.ellelia.xtest.scontrol.internal.vss.cmd.jawin;

import org.jawin.COMException;
import org.jawin.COMPtr;
import org.jawin.DispatchPtr;
import org.jawin.GUID;
import org.jawin.IUnknown;
import org.jawin.IdentityManager;
import org.jawin.Variant;

// Dispatch interface IVSSCheckouts
public class IVSSCheckouts  extends DispatchPtr
{
  public final static GUID DIID = new GUID("{8903a770-f55f-11cf-9227-00AA00A1EB95}");
  public final static int IID_TOKEN = IdentityManager.registerProxy(DIID,IVSSCheckouts.class);

    //constructors
    public IVSSCheckouts()
    {
    }

    public IVSSCheckouts(String progid) throws COMException
    {
      super(progid, DIID);
    }

    public IVSSCheckouts(GUID clsid) throws COMException
    {
      super(clsid, DIID);
    }

    public IVSSCheckouts(COMPtr comObject) throws COMException
    {
        super(comObject);
    }

    public int getIIDToken()
    {
      return IID_TOKEN;
    }

    public IUnknown _NewEnum()
    {

      return null;
    }

    // dispinterface accessor
   public int getCount() throws COMException
    {
      // Count comes back from the dispatch call as a boxed value, so it is cast to Integer and
      // unboxed.
      return ((Integer)get("Count")).intValue();
    }
    // dispinterface with param specified
    public IVSSCheckout getItem(Variant sItem) throws COMException
    {
      IVSSCheckout res = new IVSSCheckout();
      // sItem is passed as the argument of the Item property, and the returned dispatch pointer is
      // moved into a typed IVSSCheckout.
      DispatchPtr dispPtr = (DispatchPtr)get("Item", sItem);
      res.stealUnknown(dispPtr);
      return res;
    }
}
