/*
 * Stands in for the Jawin Windows COM bridge (org.jawin), which no registry serves. COM does not exist outside
 * Windows, so initializing COM or creating a COM object fails with a COMException; only the members that the
 * callers use are offered.
 */
package org.jawin;

/** A reference to a COM object through IDispatch (late bound properties and methods). */
public class DispatchPtr extends COMPtr {

  public DispatchPtr() {
  }

  public DispatchPtr( String progid, GUID iid ) throws COMException {
    super( progid, iid );
  }

  public DispatchPtr( GUID clsid, GUID iid ) throws COMException {
    super( clsid, iid );
  }

  public DispatchPtr( COMPtr other ) throws COMException {
    super( other );
  }

  public Object get( String name ) throws COMException {
    throw COMException.unavailable( "IDispatch.get(" + name + ")" );
  }

  public Object get( String name, Object index ) throws COMException {
    throw COMException.unavailable( "IDispatch.get(" + name + ")" );
  }

  public Object getN( String name, Object[] args ) throws COMException {
    throw COMException.unavailable( "IDispatch.get(" + name + ")" );
  }

  public void put( String name, Object value ) throws COMException {
    throw COMException.unavailable( "IDispatch.put(" + name + ")" );
  }

  public void put( String name, Object index, Object value ) throws COMException {
    throw COMException.unavailable( "IDispatch.put(" + name + ")" );
  }

  public Object invoke( String name ) throws COMException {
    throw COMException.unavailable( "IDispatch.invoke(" + name + ")" );
  }

  public Object invokeN( String name, Object[] args ) throws COMException {
    throw COMException.unavailable( "IDispatch.invoke(" + name + ")" );
  }
}
