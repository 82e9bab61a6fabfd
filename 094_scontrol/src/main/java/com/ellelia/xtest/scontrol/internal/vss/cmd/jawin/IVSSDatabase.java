/*
 * Typed Jawin dispatch wrapper over a VSS database: opening and closing it, the current project,
 * item and user lookup, and project-rights settings. Open passes the ini path and credentials to
 * the COM Open method and retries it when VSS reports an access violation. Object-valued members
 * wrap the returned dispatch pointer in the matching typed class, while scalar members cast the
 * boxed property value.
 */
package com.ellelia.xtest.scontrol.internal.vss.cmd.jawin;

import org.jawin.COMError;
import org.jawin.COMException;
import org.jawin.COMPtr;
import org.jawin.DispatchPtr;
import org.jawin.GUID;
import org.jawin.IdentityManager;

// Dispatch interface IVSSDatabase
public class IVSSDatabase  extends DispatchPtr
{
  public final static GUID DIID = new GUID("{2a0de0e2-2e9f-11d0-9236-00AA00A1EB95}");
  public final static int IID_TOKEN = IdentityManager.registerProxy(DIID,IVSSDatabase.class);

    //constructors
    public IVSSDatabase()
    {
    }

    public IVSSDatabase(String progid) throws COMException
    {
      super(progid, DIID);
    }

    public IVSSDatabase(GUID clsid) throws COMException
    {
      super(clsid, DIID);
    }

    public IVSSDatabase(COMPtr comObject) throws COMException
    {
        super(comObject);
    }

    public int getIIDToken()
    {
      return IID_TOKEN;
    }

    //method
    public void Open(String srcSafeIni, String username, String password) throws COMException
    {
      // Counts access-violation failures; with the limit of 6 below, Open is tried at most 7
      // times, e.g. six failures each wait 5 seconds (30 seconds in all) and a seventh failure is
      // thrown.
      int failuresCounter = 0;
      boolean bDone = false;
      do {
        try {
          invokeN("Open", new Object[] {srcSafeIni, username, password});
          bDone = true;
        } catch ( COMError comError ) {
          // A COMError after the sixth retry, or one whose message lacks the access-violation
          // text, is rethrown wrapped in a COMException, so callers only see the declared checked
          // exception; a COMException from invokeN is not caught here and propagates directly.
          if( failuresCounter < 6 ) {
            String sMsg = comError.getMessage();
            // only retry on "Access Violation" errors
            if( sMsg.indexOf( "Access Violation" ) != -1 ) {
              ++failuresCounter;
              try {
                // Waits 5 seconds before the loop tries again; an interrupt only cuts the wait
                // short, and the retry still happens.
                Thread.sleep( 5000 );
              } catch ( InterruptedException interruptedException ) {
                // do nothing if interrupted
              }
            } else {
              throw new COMException( comError );
            }
          } else {
            throw new COMException( comError );
          }
        }
      } while( !bDone );
    }

    public String getSrcSafeIni() throws COMException
    {
      return (String)get("SrcSafeIni");
    }


    // dispinterface accessor
   public String getDatabaseName() throws COMException
    {
      return (String)get("DatabaseName");
    }


   //method
    public void closeDb() throws COMException
    {
      // The Java name is closeDb, but the COM method invoked is Close, with no arguments.
      invokeN("Close", new Object[] {});
    }

    // dispinterface accessor
   public String getUsername() throws COMException
    {
      return (String)get("Username");
    }


    // dispinterface accessor
   public String getCurrentProject() throws COMException
    {
      return (String)get("CurrentProject");
    }

    public void setCurrentProject(String currentProject) throws COMException
    {
      put("CurrentProject", currentProject);
    }


    // dispinterface with param specified
    public IVSSItem getVSSItem(String spec, boolean bDeleted) throws COMException
    {
      // The deleted flag is boxed to Boolean for the dispatch call, and the result is wrapped
      // through the IVSSItem COMPtr constructor rather than through stealUnknown as the other
      // object accessors do.
      return new IVSSItem((DispatchPtr)getN("VSSItem", new Object[] {spec, bDeleted?Boolean.TRUE:Boolean.FALSE}));
    }

    //method
    public IVSSUser AddUser(String user, String password, boolean bReadOnly) throws COMException
    {
      IVSSUser res = new IVSSUser();
      // AddUser is a method call through invokeN, not a property read, so the new name, password
      // and read-only flag go as arguments and the returned pointer becomes an IVSSUser.
      DispatchPtr dispPtr = (DispatchPtr)invokeN("AddUser", new Object[] {user, password, bReadOnly?Boolean.TRUE:Boolean.FALSE});
      res.stealUnknown(dispPtr);
      return res;
    }

    // dispinterface with param specified
    public IVSSUser getUser(String name) throws COMException
    {
      IVSSUser res = new IVSSUser();
      DispatchPtr dispPtr = (DispatchPtr)get("User", name);
      res.stealUnknown(dispPtr);
      return res;
    }

    // dispinterface accessor
   public IVSSUsers getUsers() throws COMException
    {
      IVSSUsers res = new IVSSUsers();
      DispatchPtr dispPtr = (DispatchPtr)get("Users");
      res.stealUnknown(dispPtr);
      return res;
    }


    // dispinterface accessor
   public boolean getProjectRightsEnabled() throws COMException
    {
      // Scalar properties arrive boxed; this one is cast to Boolean and unboxed, and the rights
      // accessors below do the same with Integer.
      return ((Boolean)get("ProjectRightsEnabled")).booleanValue();
    }

    public void setProjectRightsEnabled(boolean projectRightsEnabled) throws COMException
    {
      put("ProjectRightsEnabled", projectRightsEnabled);
    }


    // dispinterface accessor
   public int getDefaultProjectRights() throws COMException
    {
      return ((Integer)get("DefaultProjectRights")).intValue();
    }

    public void setDefaultProjectRights(int defaultProjectRights) throws COMException
    {
      put("DefaultProjectRights", defaultProjectRights);
    }

}
