package com.ellelia.xtest.scontrol.internal.accurev;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IRepositoryPath;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.File;

/**
 * Implementation of {@linkplain IRepositoryPath} for the AccuRev SCM.
 */
public class ARPath implements IRepositoryPath {
  // AccuRev depot path format is:  ./stream_name/depot/rest_of_path, where 'stream_name' can be omitted 
  private String _sStream=null;
  private String _sDepotRelativePath=null;
  
  private int _elementId=-1;
  
  /**
   * Creates a new a ARPath object.
   * @param sStream stream name
   * @param sDepotRelativePath path thats starts with and includes depot (ex: "\.\stream_name\depot\path"), if stream name is missing final value is: ( "\.\depot\path" )
   * @param elementId element id 
   */
  public ARPath( String sStream, String sDepotRelativePath, int elementId ){
    _elementId=elementId;
    _sStream=sStream;
    _sDepotRelativePath=SourceControlUtil.normalizeSeparators(
        sDepotRelativePath, IStringConstants.FILE_SEPARATOR.charAt(0));
    // This makes sure the stored path always starts with the depot separator, for example
    // "depot/a" becomes "/./depot/a" on Unix.
    if(!_sDepotRelativePath.startsWith( DEPOT_SEPARATOR  )){
      _sDepotRelativePath=DEPOT_SEPARATOR + _sDepotRelativePath;
    }
    // make sure we deal with valid relative path
    int i=0;
    final String sDouble=
        IStringConstants.FILE_SEPARATOR + IStringConstants.FILE_SEPARATOR;
    // Doubled separators are collapsed one at a time, so "a//b" becomes "a/b" and "a///b" needs
    // two passes.
    while(( i=_sDepotRelativePath.indexOf( sDouble ) ) != -1 ){
      _sDepotRelativePath=_sDepotRelativePath.substring( 0, i+1 )+ (
        _sDepotRelativePath.length() > i+2 ? 
            _sDepotRelativePath.substring( i+2 ) : "" );
    }
  }

  public boolean equalsPath( IRepositoryPath path ) {
    return this.equals( path );
  }

  public String getFileName() {
    return new File( _sDepotRelativePath ).getName();
  }
  /** 
   * {@inheritDoc}
   */
  @Override
  public String toDisplayForm() {
    StringBuffer buffer=new StringBuffer();
    buffer.append( _sStream );
    buffer.append( _sDepotRelativePath );
    return buffer.toString();
  }
  /** 
   * {@inheritDoc}
   */
  @Override
  public String toExternalForm() {
    StringBuffer buffer=new StringBuffer();
    buffer.append( _sStream );
    buffer.append( _sDepotRelativePath );
    // The element id is appended only when it is positive. For example "Main/./d/f.c:42".
    if( _elementId > 0){
      buffer.append( EID_SEPARATOR );
      buffer.append( String.valueOf( _elementId ));  
    }
    return buffer.toString();
  }
  
  /**
   * @param sRepositoryPath path that contains stream name.
   * @return path
   */
  public static ARPath parse( String sRepositoryPath ){
    return parse( sRepositoryPath, null );
  }
  /**
   * Creates an ARPath object for the given string, or returned null if it is not a valid repository path. 
   * @param sRepositoryPath
   * @param sDefaultStream may be null when sRepositoryPath contains stream name.
   * @return path
   */
  public static ARPath parse( String sRepositoryPath, String sDefaultStream ){
    int index = sRepositoryPath.indexOf( WIN_DEPOT_SEPARATOR );
    if ( index < 0 ) {
      index = sRepositoryPath.indexOf( UNIX_DEPOT_SEPARATOR );
      if( index < 0 ) {
        return null;
      }
    }
    // A path that begins with the depot separator has no stream of its own, so a default stream is
    // required.
    if( index == 0 && UString.isEmptyTrimmed( sDefaultStream ) ) {
      // without stream nobody knows backing stream
      return null;
    }
    String sStream = index > 0 ? sRepositoryPath.substring( 0, index ) : sDefaultStream;
    String sDepotRelativePath = sRepositoryPath.substring( index );
    int elementId=-1;
    int eidIdx=sDepotRelativePath.lastIndexOf( EID_SEPARATOR );
    // This takes the text after the last ':' as the element id. If it is not a number, the text
    // stays part of the path.
    if( eidIdx > 0 ){
      String sId=sDepotRelativePath.substring( eidIdx+1 );
      try{
        elementId=Integer.parseInt( sId );
        sDepotRelativePath=sDepotRelativePath.substring( 0, eidIdx );        
      }catch ( NumberFormatException e ) {
        Logger.getLogger().warn( e.getMessage() );
      }
    }
    return new ARPath( sStream, sDepotRelativePath, elementId );
  }

  public String getStream(){
    return _sStream;
  }
  
  public String getDepotRelativePath(){
    return _sDepotRelativePath;
  }
  
  public int getElementId(){
    return _elementId;
  }
  
  public void setElementId( final int elementId ) {
    _elementId=elementId;
  }
  
  public String getRelativePath(){
    String sRelativePath = getDepotRelativePath();
    // The depot-separator prefix is stripped, so "/./depot/a" yields "depot/a".
    if( sRelativePath.startsWith( WIN_DEPOT_SEPARATOR ) ) {
      sRelativePath = sRelativePath.substring( WIN_DEPOT_SEPARATOR.length() );        
    }else if( sRelativePath.startsWith( UNIX_DEPOT_SEPARATOR ) ) {
      sRelativePath = sRelativePath.substring( UNIX_DEPOT_SEPARATOR.length() );              
    }
    return sRelativePath;
  }
  
  @Override
  public String toString(){
    return toExternalForm();
  }
  
  @Override
  public int hashCode() {
    // The hash uses stream and depot path only, as equals does, so the element id does not affect
    // it.
    return toDisplayForm().hashCode();
  }
  
  @Override
  public boolean equals( Object object ){
    if( !(object instanceof ARPath) ) {
      return false;
    }
    ARPath path=(ARPath)object;
    // Equality compares stream and depot path only, and throws if this path's stream is null.
    if( _sStream.equals( path.getStream() ) &&
        _sDepotRelativePath.equals( path.getDepotRelativePath() ) ) 
    {
      return true;
    }
    return false;
  }
  
  /**
   * Just check if separator is required and joins both. No other validity checks.
   * @param sParent
   * @param sChild
   * @return path
   */
  public static String combine( String sParent, String sChild ) {
    if( !sParent.endsWith( IStringConstants.FILE_SEPARATOR ) ){
      sParent+=IStringConstants.FILE_SEPARATOR;
    }
    // Only one leading separator is removed from the child. For example, combining "a" and "/b"
    // gives "a/b".
    if( sChild.startsWith( IStringConstants.FILE_SEPARATOR ) ) {
      if( sChild.length() > 1 ) {
        sChild=sChild.substring( 1 );
      }else {
        sChild="";
      }
    }
    return sParent+sChild;
  }
  
  private static final long serialVersionUID = 5513281969665011152L;
  
  public static final String DEPOT_SEPARATOR=
    IStringConstants.FILE_SEPARATOR + '.' + IStringConstants.FILE_SEPARATOR;
  private static final String WIN_DEPOT_SEPARATOR="\\.\\";
  private static final String UNIX_DEPOT_SEPARATOR="/./";
  static final char EID_SEPARATOR=':';
}
