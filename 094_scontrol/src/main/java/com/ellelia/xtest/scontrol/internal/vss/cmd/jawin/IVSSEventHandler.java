/*
 * Jawin proxy over a plain COM interface (COMPtr, not dispatch) for a VSS event handler,
 * registered with IdentityManager under its IID when the class loads. Its Init method throws
 * UnsupportedOperationException, so from Java only construction, binding and getIIDToken run.
 */
package com.ellelia.xtest.scontrol.internal.vss.cmd.jawin;

import org.jawin.COMException;
import org.jawin.COMPtr;
import org.jawin.GUID;
import org.jawin.IdentityManager;

// Interface IVSSEventHandler
public class IVSSEventHandler extends COMPtr
{
  public final static GUID IID = new GUID("{783cd4ea-9d54-11cf-B8EE-00608CC9A71F}");
  public final static int IID_TOKEN = IdentityManager.registerProxy(IID,IVSSEventHandler.class);

    //constructors
    public IVSSEventHandler()
    {
    }

    public IVSSEventHandler(String progid) throws COMException
    {
      super(progid, IID);
    }

    public IVSSEventHandler(GUID clsid) throws COMException
    {
      super(clsid, IID);
    }

    public IVSSEventHandler(COMPtr comObject) throws COMException
    {
        super(comObject);
    }

    public int getIIDToken()
    {
      return IID_TOKEN;
    }

    //method
    public int Init(Object[] pIVSS)
    {
      throw new UnsupportedOperationException();
    }

}
