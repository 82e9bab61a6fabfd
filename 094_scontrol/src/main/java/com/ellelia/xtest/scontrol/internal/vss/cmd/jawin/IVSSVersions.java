/*
 * Wraps a COM collection of versions and reads them through its enumerator in batches. Every
 * IVSSVersion handed out by getNext is also kept in a list, so close can release each version and
 * the enumerator before releasing the collection.
 */
package com.ellelia.xtest.scontrol.internal.vss.cmd.jawin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jawin.COMException;
import org.jawin.COMPtr;
import org.jawin.DispatchPtr;
import org.jawin.GUID;
import org.jawin.IEnumVariant;
import org.jawin.IUnknown;
import org.jawin.IdentityManager;

public class IVSSVersions extends DispatchPtr {
  public final static GUID DIID = new GUID("{783cd4e7-9d54-11cf-B8EE-00608CC9A71F}");
  public final static int IID_TOKEN;
  static {
    IID_TOKEN = IdentityManager.registerProxy(DIID, IVSSVersions.class);
  }

  public IVSSVersions() {
    super();
  }

  public IVSSVersions(String progid) throws COMException {
    super(progid, DIID);
  }

  public IVSSVersions(GUID clsid) throws COMException {
    super(clsid, DIID);
  }

  public IVSSVersions(COMPtr ptr) throws COMException {
    super(ptr);
  }

  public int getIIDToken() {
    return IID_TOKEN;
  }

  // IVSSVersions

  private IUnknown _newEnum = null;
  /**
   * Accumulates every version returned by any getNext call, and is used only to close them.
   */
  private Collection /* IVSSVersion */_referencedVersions = null;

  /**
   * Caches the enumerator object and queries a fresh IEnumVariant on it each call.
   */
  private IEnumVariant _NewEnum() throws COMException {
    if(_newEnum == null) {
      _newEnum = (IUnknown)invoke("_NewEnum");
    }
    return (IEnumVariant)_newEnum.queryInterface(IEnumVariant.class);
  }

  /**
   * maxCount sets the batch size, not a limit, because the loop keeps calling Next until it
   * returns 0. With 25 versions and maxCount 10, the batches are 10, 10, 5 and then 0, so all 25
   * are returned.
   */
  public synchronized Collection getNext(int maxCount) throws COMException {
    if(_referencedVersions == null) {
      _referencedVersions = new ArrayList(maxCount);
    }
    final Collection versions = new ArrayList(maxCount);
    final IEnumVariant enumVariant = _NewEnum();
    int filledObjects = 0;
    // A fresh array for each batch keeps stale pointers from an earlier batch out of the result.
    do {
      final Object[] objects = new Object[maxCount];
      filledObjects = enumVariant.Next(maxCount, objects);
      for(int i = 0; i < filledObjects; i++) {
        versions.add(new IVSSVersion((COMPtr)objects[i]));
      }
    } while(filledObjects > 0);
    // Closes the queried interface only; the cached _newEnum is released in close.
    enumVariant.close();
    // Recorded so that close releases these versions as well.
    _referencedVersions.addAll(versions);

    return versions;
  }

  /**
   * Closes the enumerator, then each version ever returned, then this collection.
   */
  public synchronized void close() throws COMException {
    if(_newEnum != null) {
      _newEnum.close();
      _newEnum = null;
    }
    if(_referencedVersions != null) {
      for(final Iterator i = _referencedVersions.iterator(); i.hasNext();) {
        final IUnknown item = (IUnknown)i.next();
        item.close();
      }
      _referencedVersions = null;
    }
    super.close();
  }
}
