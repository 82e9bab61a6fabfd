/*
 * Wraps a VSS source control or repository recognizer in a dynamic proxy so that every call runs
 * on the single VSS service thread. The proxy's handler checks the current thread first. Off that
 * thread, it queues the call through VSSThreadProxy and blocks until the result arrives. On that
 * thread, it calls the target directly, which stops nested calls made from the service thread from
 * waiting on a queue that only this thread can drain.
 */
package com.ellelia.xtest.scontrol.internal.vss.threading;

import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.internal.vss.IVSSRepositoryRecognizer;
import com.ellelia.xtest.scontrol.internal.vss.IVSSSourceControl;
import com.ellelia.xtest.scontrol.internal.vss.VSSSourceControl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Creates proxies whose methods are invoked in the VSS service thread.
 */
public final class VSSThreadDelegateFactory { 

  /**
   * Proxy routes every method through invoke, including equals, hashCode and toString, and each
   * call is forwarded to _wrapObj.
   */
  protected static class VSSThreadDelegate implements InvocationHandler { 
    private final Object _wrapObj;

    public VSSThreadDelegate( Object wrapObj ) {
      _wrapObj = wrapObj;
    }

    @Override
    public Object invoke( Object proxy, Method method, Object[] args )
      throws Throwable { 
      if( VSSThreadProxy.invokeRequired() ) {
        // Failures come back already converted to SourceControlException by getResult.
        return VSSThreadProxy.invoke( _wrapObj, method, args );
      }else {
        // Already on the service thread, so the call runs directly; exceptions arrive wrapped in
        // InvocationTargetException and are unwrapped here.
        try {
          return method.invoke( _wrapObj, args );
        }catch( InvocationTargetException e ) {
          throw e.getTargetException();
        }
    }
     
    }
  }

  public static ISourceControl getInstance( IVSSSourceControl sourceControl ) { 
    VSSThreadDelegate delegate = new VSSThreadDelegate( sourceControl );
    // The proxy implements only the interface in _REF_IVSS_SOURCE_CONTROL and is defined through
    // VSSSourceControl's class loader, which must be able to see that interface.
    return (ISourceControl)Proxy.newProxyInstance( VSSSourceControl.class.getClassLoader(),
                         _REF_IVSS_SOURCE_CONTROL, delegate );
  }

  public static IVSSRepositoryRecognizer getInstance( IVSSRepositoryRecognizer recognizer ) { 
    VSSThreadDelegate delegate = new VSSThreadDelegate( recognizer );
    return (IVSSRepositoryRecognizer)Proxy.newProxyInstance( VSSSourceControl.class.getClassLoader(),
                         _REF_IVSS_REPOSITORY_RECOGNIZER, delegate );
  }
  
  private VSSThreadDelegateFactory(){ };

  /**
   * One-element interface arrays passed to Proxy.newProxyInstance and shared by every proxy; they
   * are never modified.
   */
  private final static Class[]        _REF_IVSS_SOURCE_CONTROL = { 
    IVSSSourceControl.class }; 
  private final static Class[]        _REF_IVSS_REPOSITORY_RECOGNIZER = { 
    IVSSRepositoryRecognizer.class }; 
}
