package com.ellelia.xtest.common.services;

import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.List;

/**
 * A holder class which stores a Parasoft Service instance. Makes it easier to 
 * retrieve a service for given Parasoft service class. 
 * 
 * Provides capability of creating Parasoft Service instance when it's declared in static 
 * way (such as static field in a class). ParasoftServiceProxy makes the creation of the instance 
 * lazy: the service instance is created when first requested by the user.
 *
 */
public class ParasoftServiceProxy<T extends IParasoftService> {

  private T _service = null;
  private Class<T> _clazz  = null;
  private IParasoftServiceContext _context = null;
  private String _sFilter = null;
  
  public ParasoftServiceProxy( Class<T> serviceClass ){
    this( serviceClass, null);
  }
  
  public ParasoftServiceProxy( Class<T> serviceClass, IParasoftServiceContext context ){
    this( serviceClass, context, null );
  }
  
  public ParasoftServiceProxy( Class<T> serviceClass, IParasoftServiceContext context, String sFilter ){
    // A null context and a null filter are passed through to ServiceUtil as they are.
    _context = context;
    _sFilter = sFilter;
    _clazz  = serviceClass;
  } 
  
  public T getService(){
    init();
    return _service;
  }

  //
  // Helper methods.
  //
  
  private synchronized void init(){
    // A null result is not remembered, so lookup is retried on the next getService().
    if ( _service == null ){
      _service = createService();
    }
  }
  
  private T createService(){

    if ( _sFilter != null ){
      List<T> l = ServiceUtil.getServices( _clazz, _context, _sFilter );
      if ( l.isEmpty() ){
        Logger.getLogger().error( "Cannot get services for:"+_clazz.getName() );
        return null;
      }else{
        // With a filter, only the first matching service is used; an empty match is logged and
        // returns null.
        return l.get(0);
      }
    }else{
      return ServiceUtil.getService( _clazz, _context );
    }
  }
  
}
