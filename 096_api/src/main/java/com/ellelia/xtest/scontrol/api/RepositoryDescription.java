package com.ellelia.xtest.scontrol.api;

import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Repository description is an aggregation of repository properties {@link IRepositoryProperties} and
 * methods to handle credentials {@link IRepositoryCredentials}.
 */
public final class RepositoryDescription
{
  private final IRepositoryProperties _repositoryProperties;
  private final IRepositoryCredentials _repositoryCredentials;
  /**
   * Only true values are written by toProperties, and load only ever sets this to true.
   */
  private boolean _bUserInputRequired = false;
  
  public RepositoryDescription( IRepositoryProperties properties, IRepositoryCredentials credentials ) {
    _repositoryProperties = properties;
    _repositoryCredentials = credentials;
  }
  
  public IRepositoryProperties getRepositoryProperties()
  {
    return _repositoryProperties;
  }
  
  public IRepositoryCredentials getRepositoryCredentials()
  {
    return _repositoryCredentials;
  }
  
  public Properties toProperties()
  {
    // Exports with the Full options.
    return toProperties( IRepositoryProperties.ExportOptions.Full );
  }
  
  /**
   * Produces the properties from description that meet the provided export options.
   */
  public Properties toProperties( IRepositoryProperties.ExportOptions options )
  {
    Properties props = new Properties();
    // Credentials are added after the repository properties, so a credential key overwrites a
    // repository key of the same name.
    addAll( _repositoryProperties.toProperties( options ), props );
    addAll( _repositoryCredentials.toProperties(), props );
    
    // "type" is written last, so it always holds this description's vendor id even if a source
    // contained a "type" key.
    props.setProperty( "type", getVendorId() );  //$NON-NLS-1$
    if( _bUserInputRequired ) {
      props.setProperty( VALIDATION_REQUIRED_PROP, Boolean.TRUE.toString() );
    }
    
    return props;
  }
  
  /**
   * Fills this description with given properties. 
   */
  public void load( Properties properties ) throws IllegalArgumentException
  {
    String sVendorId = getVendorId( properties );
    if( sVendorId == null ) {
      // Thrown when the properties have neither "type" nor an old "vcm" name that matches a
      // registered descriptor.
      throw new IllegalArgumentException( "Missing required property key: " + "type" ); //$NON-NLS-1$ //$NON-NLS-2$
    } else if( !getVendorId().equals( sVendorId ) ) {
      throw new IllegalArgumentException( "Invalid repository identifier: " + sVendorId ); //$NON-NLS-1$
    }
    // The vendor is checked before loading, so properties for a different vendor change nothing.
    loadRepositories( properties );

    // Only the presence of the key is checked; a value of "false" still sets the flag.
    if( properties.containsKey( VALIDATION_REQUIRED_PROP ) ) {
      setUserInputRequired( true );
    }
  }
  
  /**
   * Loads both parts even when the first one fails, so one exception reports all the missing keys
   * together.
   */
  private void loadRepositories( Properties properties ) throws IllegalKeysException
  {
    List<IllegalKeysException> exceptions = new ArrayList<IllegalKeysException>();
    // collect missing keys of both parts before failing
    try
    {
      _repositoryProperties.load( properties );
    }
    catch( IllegalKeysException ike )
    {
      exceptions.add( ike );
    }
    
    try
    {
      _repositoryCredentials.load( properties );
    }
    catch( IllegalKeysException ike )
    {
      exceptions.add( ike );
    }
    
    if( exceptions.size() > 0 ) {
      // Required and optional keys from both parts are merged into this exception.
      throw new IllegalKeysException( exceptions );
    }
  }
  
  /**
   * Provides vendor string, which is compared with properties vendor to create appropriate descriptor.
   */
  @SuppressWarnings("nls")
  public static String getVendorId( Properties properties )
  {
    // The old "vcm" property is consulted only when "type" is absent.
    String sVendorId = properties.getProperty( "type" );
    if( sVendorId == null ) {
      // fall back to the old name property
      String sName = properties.getProperty( VENDOR_PROP_OLD );
      // The lookup is by name only, so a vendor id of null is passed.
      SourceControlDescriptor desc = getDescriptor( sName, null );
      if( desc != null ) {
        sVendorId = desc.getVendorId();
      }
    }
    return sVendorId;
  }
  
  /**
   * Provides vendor string, which is compared with properties vendor to create appropriate descriptor.
   */
  public String getVendorId()
  {
    // The vendor id always comes from the repository properties part.
    return _repositoryProperties.getVendorId();
  }
  
  /**
   * If set to {@code true} information about repository was collected from unsuccessful detect operation.
   */
  public void setUserInputRequired( boolean bUserInputRequired )
  {
    _bUserInputRequired = bUserInputRequired;
  }
  
  /**
   * If returned {@code true} information about repository was collected from unsuccessful detect operation.
   */
  public boolean isUserInputRequired()
  {
    return _bUserInputRequired;
  }
  
  @Override
  @SuppressWarnings("nls")
  public String toString()
  {
    // For example, vendor "svn" gives "(svn) " followed by the formatted properties and
    // credentials.
    return new StringBuilder().append( '(' )
                              .append( getVendorId() )
                              .append( ") " )
                              .append( _repositoryProperties.format( _repositoryCredentials ) ).toString();
  }
  
  @Override
  public boolean equals( Object obj )
  {
    // The user-input-required flag is ignored, so it plays no part in equality or in hashCode.
    if( !(obj instanceof RepositoryDescription) ) {
      return false;
    }
    
    RepositoryDescription desc = (RepositoryDescription)obj;
    
    if( _repositoryProperties.equals( desc.getRepositoryProperties() ) &&
        _repositoryCredentials.equals( desc.getRepositoryCredentials() ) ) {
      return true;
    } else {
      return false;
    }
  }
  
  @Override
  public int hashCode()
  {
    // Uses the same two fields as equals, so equal descriptions have equal hashes.
    return _repositoryProperties.hashCode() + ( 31 * _repositoryCredentials.hashCode() );
  }
  
  /**
   * Constructs repository description basing on global properties list
   * and loads the properties into it.
   * @see {@link #load(Properties)}
   * @return new instance of repository description, or null if no matching descriptor is found.
   */
  public static RepositoryDescription create( Properties properties ) throws IllegalArgumentException 
  {
    String sVendorId = getVendorId( properties );
    
    // Matches by vendor id only. A null id matches nothing, so null is returned.
    SourceControlDescriptor desc = getDescriptor(null, sVendorId );
    if( desc != null ) {
      // Every call creates a new description, so no state is shared between results.
      RepositoryDescription result = desc.createEmptyDescription();
      result.load( properties );
      return result;
    }
    return null;
  }
  
  private static void addAll( Properties repPropertiesToAdd, Properties repPropertiesTarget )
  {
    for( Object keyObj : repPropertiesToAdd.keySet() ) {
      // Assumes every key is a String; a key of any other type throws ClassCastException.
      String sKey = (String)keyObj;
      String sValue = repPropertiesToAdd.getProperty( sKey );
      
      repPropertiesTarget.setProperty( sKey, sValue );
    }
  }
  
  private static SourceControlDescriptor getDescriptor( String sName,  String sVendorId )
  {
    // The first registered service that matches wins, so duplicate vendor ids or names are
    // resolved by service order.
    List<ISourceControlService> services = ServiceUtil.getServices( ISourceControlService.class );
    for( ISourceControlService service : services ) {
      SourceControlDescriptor desc = service.getDescriptor();
      // The id is compared before the name, but within each service in turn; a name match in an
      // earlier service beats an id match in a later one.
      if( desc.getVendorId().equals( sVendorId ) ) {
        return desc;
      } else if( desc.getName().equals( sName ) ) {
        return desc;
      }
    }
    return null;
  }

  /** Key to <code>name</code> property */
  private static final String VENDOR_PROP_OLD = "vcm"; //$NON-NLS-1$

  /**
   * Any value under this key sets isUserInputRequired to true when loaded.
   */
  public static final String VALIDATION_REQUIRED_PROP = "needsValidation"; //$NON-NLS-1$
}
