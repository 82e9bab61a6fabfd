/*
 * Describes an AccuRev server by host and port, with an optional default stream used to resolve
 * revisions that lack a stream name. Instances are built directly or filled from a Properties
 * object by load, and written back with toProperties. Repository identity comes from host and port
 * only. equalsRepository compares host names through SourceControlUtil, while equals, hashCode and
 * toString use the exact host string and the port, so the default stream never affects equality.
 */
package com.ellelia.xtest.scontrol.internal.accurev;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IRepositoryCredentials;
import com.ellelia.xtest.scontrol.api.IRepositoryProperties;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.util.Properties;

/**
 * Implementation of {@linkplain com.ellelia.xtest.scontrol.api.IRepositoryProperties} for the AccuRev.
 */
public class ARRepositoryProperties implements IRepositoryProperties {

  private String _sHost=null;
  /**
   * load keeps the current port when the "port" key is missing or its value is not a number.
   */
  private int _port=DEFAULT_PORT;
  private String _sDefaultStream=null;
  
  public ARRepositoryProperties( String sHost ){
    this( sHost, DEFAULT_PORT );
  }
  
  public ARRepositoryProperties( String sHost, int port ){
    _sHost=sHost;
    _port=port;
  }  
  
  /**
   * @param sHost
   * @param port
   * @param sDefaultStream binds repository properties to particular stream. Can be null 
   */
  public ARRepositoryProperties( String sHost, int port, String sDefaultStream ){
    this( sHost, port );
    _sDefaultStream=sDefaultStream;
  }
    
  public String getHost(){
    return _sHost;
  }
  
  public int getPort(){
    return _port;
  }
  
  /**
   * Can be used to resolve revisions. Stream is used when revision does not have it (backing streams name). 
   * @return default stream.
   */
  public String getDefaultStream() {
    return _sDefaultStream;
  }
  
  public boolean isVirtualVersionsMode(){
    return true;
  }
  
  /** 
   * {@inheritDoc}
   */
  @Override
  public String getVendorId(){
    return "accurev";
  }
 
  /** 
   * {@inheritDoc}
   */
  @Override
  public boolean equalsRepository( IRepositoryProperties properties ){
    // The full comparison delegates to the two-argument form, which ignores the comparison mode
    // and checks only host and port.
    return equalsRepository(properties, RepositoryComparison.Full);
  }
  
  /** 
   * {@inheritDoc}
   */
  @Override
  public boolean equalsRepository( IRepositoryProperties repositoryProperties, RepositoryComparison comparison ){
    if (!(repositoryProperties instanceof ARRepositoryProperties)){
      return false;
    }
    final ARRepositoryProperties props=(ARRepositoryProperties)repositoryProperties;
    // Host names go through SourceControlUtil.compareHostNames with a true flag, unlike equals,
    // which needs identical host strings.
    if (SourceControlUtil.compareHostNames( props.getHost(), getHost(), true)){
      if (props.getPort() == getPort()){
        return true;
      }      
    }    
    return false;
  }
  
  /** 
   * {@inheritDoc}
   */
  @Override
  public String format( IRepositoryCredentials credentials ){
    return toString();
  }
  
  public void load( Properties properties ) throws IllegalArgumentException{
    SourceControlUtil.verifyProperties( properties, new String[]{"host"}, 
      new String[]{"port"} );
    _sHost=properties.getProperty( "host" );
    if( properties.containsKey( "port" )){
      String sPort=properties.getProperty( "port" );
      try{
        // A non-numeric port is logged and the previous value kept; for example, "abc" on a fresh
        // instance leaves 5050.
        _port=Integer.parseInt( sPort );
      }catch( NumberFormatException e ){
        Logger.getLogger().warn( e );
      }
    }
    if( properties.containsKey( STREAM )){
      _sDefaultStream=properties.getProperty( STREAM );
    }
  }

  public Properties toProperties( ExportOptions options ){
    Properties properties = new Properties();
    properties.setProperty( "port", String.valueOf( _port ) );
    properties.setProperty( "host", _sHost);
    // The stream key is written only for a non-blank default stream, so loading the result leaves
    // a fresh instance's stream null.
    if( UString.isNonEmptyTrimmed( _sDefaultStream ) ){
      properties.setProperty( STREAM, _sDefaultStream );
    }
    return properties;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Properties toProperties(){
    return toProperties( ExportOptions.Full );
  }
  
  @Override
  public int hashCode(){
    // The hash is taken from the "host:port" string, so it matches equals, which also ignores the
    // default stream.
    return toString().hashCode();
  }
  
  @Override
  public boolean equals( Object object ){
    if( !( object instanceof ARRepositoryProperties)){
      return false;
    }
    final ARRepositoryProperties props=(ARRepositoryProperties)object;
    if( (props.getHost().equals( getHost() ))
        && (props.getPort() == getPort() )){
      return true;
    }   
    return false;
  }  
  
  @Override
  public String toString(){
    // For example, host "build" and port 5050 give "build:5050". format returns this same string
    // and ignores the credentials.
    return _sHost+':'+_port;
  }
  
  public static final int DEFAULT_PORT=5050;  

  private static final String STREAM="stream";
}
