package com.ellelia.xtest.scontrol.api;

import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Contains repository properties (source control vendor, user, password, etc.).
 */
public final class RepositoryDescription
{
  /**
   * Creates an instance of the {@link RepositoryDescription} class.
   *
   * @param properties
   *          repository properties
   * @param credentials
   *          repository credentials
   */
  public RepositoryDescription(IRepositoryProperties properties,
      IRepositoryCredentials credentials)
  {
    _repositoryProperties = properties;
    _repositoryCredentials = credentials;
  }

  /**
   * Gets repository properties.
   *
   * @return repository properties, never null
   */
  public IRepositoryProperties getRepositoryProperties()
  {
    return _repositoryProperties;
  }

  /**
   * Gets repository credentials.
   *
   * @return repository credentials, never null
   */
  public IRepositoryCredentials getRepositoryCredentials()
  {
    return _repositoryCredentials;
  }

  /**
   * Converts this repository description to {@link Properties} instance. This method uses the
   * {@link IRepositoryProperties.ExportOptions#Full} option.
   *
   * @return described parameters gathered into {@link Properties} instance
   */
  public Properties toProperties()
  {
    return toProperties(IRepositoryProperties.ExportOptions.Full);
  }

  /**
   * Converts this repository description to {@link Properties} instance.
   *
   * @param options
   *          specifies export options
   *
   * @return described parameters gathered into {@link Properties} instance
   */
  public Properties toProperties(IRepositoryProperties.ExportOptions options)
  {
    Properties props = new Properties();
    // Credentials are added after properties, so a credential key overwrites a property key with
    // the same name.
    addAll(_repositoryProperties.toProperties(options), props);
    addAll(_repositoryCredentials.toProperties(), props);
    // The vendor key is set last, so it always reflects this description's vendor.
    props.setProperty(ILocalSettingsConstants.SCONTROL_VENDOR, getVendorId());
    if (_bUserInputRequired)
    {
      props.setProperty(VALIDATION_REQUIRED_PROP, Boolean.TRUE.toString());
    }
    return props;
  }

  /**
   * Loads properties into this description. This method combines
   * {@link IRepositoryProperties#load(Properties)} and
   * {@link IRepositoryCredentials#load(Properties)}.
   *
   * @param properties
   *          must be valid properties
   *
   * @throws IllegalArgumentException
   *           if key values were not set correctly
   */
  public void load(Properties properties) throws IllegalArgumentException
  {
    String sVendorId = getVendorId(properties);
    if (sVendorId == null)
    {
      throw new IllegalArgumentException("Missing required property key: " //$NON-NLS-1$
          + ILocalSettingsConstants.SCONTROL_VENDOR);
    }
    // A description only loads properties of its own vendor.
    if (!getVendorId().equals(sVendorId))
    {
      throw new IllegalArgumentException("Invalid repository identifier: " + sVendorId); //$NON-NLS-1$
    }
    loadRepositories(properties);
    if (properties.containsKey(VALIDATION_REQUIRED_PROP))
    {
      setUserInputRequired(true);
    }
  }

  /**
   * Detects repository type from given properties.
   *
   * @param properties repository properties
   * @return returns a repository type or null if the given properties does not
   *         contain required properties different to repository-independent
   */
  public static String getVendorId( Properties properties )
  {
    String sVendorId = properties.getProperty( ILocalSettingsConstants.SCONTROL_VENDOR );
    // The older property names the system, and the vendor id is looked up from it.
    if( sVendorId == null ) {
      // Try to obtain vendor using old property.
      String sName = properties.getProperty( VENDOR_PROP_OLD );
      SourceControlDescriptor desc = getDescriptor( sName, null );
      if( desc != null ) {
        sVendorId = desc.getVendorId();
      }
    }
    return sVendorId;
  }

  /**
   * Gets vendor identifier.
   *
   * @return vendor identifier, never null
   */
  public String getVendorId()
  {
    return _repositoryProperties.getVendorId();
  }

  /**
   * Sets whether user input is required, in other words whether these properties must be validated
   * by the user.
   *
   * @param bUserInputRequired
   *          whether user input is required
   */
  public void setUserInputRequired(boolean bUserInputRequired)
  {
    _bUserInputRequired = bUserInputRequired;
  }

  /**
   * Checks whether user input is required, in other words whether these properties must be
   * validated by the user.
   *
   * @return whether user input is required
   */
  public boolean isUserInputRequired()
  {
    return _bUserInputRequired;
  }

  /**
   * Formats repository description for use in user interface.
   */
  @Override
  public String toString()
  {
    return new StringBuilder()
        .append('(')
        .append(getVendorId())
        .append(") ") //$NON-NLS-1$
        .append(_repositoryProperties.format(_repositoryCredentials))
        .toString();
  }

  /**
   * Check if two instances are equal
   *
   * @param obj the object to be checked
   *
   * @return <tt>true</tt> if two instances are equal, in other words each member variable of this
   *         instance is equal to a corresponding member variable of the given instance
   */
  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof RepositoryDescription))
    {
      return false;
    }
    RepositoryDescription desc = (RepositoryDescription)obj;
    if (_repositoryProperties.equals(desc.getRepositoryProperties())
        && _repositoryCredentials.equals(desc.getRepositoryCredentials()))
    {
      return true;
    }
    return false;
  }

  /**
   * Computes the hash code for this instance
   *
   * @return the hash code for this instance
   */
  @Override
  public int hashCode()
  {
    return _repositoryProperties.hashCode() + 31 * _repositoryCredentials.hashCode();
  }

  /**
   * Creates repository based on given properties. If given properties have unsupported
   * source control type, then {@code null} is returned.
   * @param properties repository properties
   * @return new repository instance or {@code null} if repository
   * is not supported.
   * @throws IllegalArgumentException if key values were not set correctly
   */
  public static RepositoryDescription create( Properties properties ) throws IllegalArgumentException
  {
    String sVendorId = getVendorId( properties );
    SourceControlDescriptor desc = getDescriptor( null, sVendorId );
    if( desc != null ) {
      RepositoryDescription result = desc.createEmptyDescription();
      result.load( properties );
      return result;
    }
    return null;
  }

  private void loadRepositories(Properties properties)
      throws IllegalKeysException
  {
    // Both parts are loaded before anything is thrown, so one exception reports the bad keys of
    // both.
    List<IllegalKeysException> exceptions = new ArrayList<IllegalKeysException>();
    try
    {
      _repositoryProperties.load(properties);
    }
    catch (IllegalKeysException ex)
    {
      exceptions.add(ex);
    }
    try
    {
      _repositoryCredentials.load(properties);
    }
    catch (IllegalKeysException ex)
    {
      exceptions.add(ex);
    }
    if (exceptions.size() > 0)
    {
      throw new IllegalKeysException(exceptions);
    }
  }

  private static void addAll(Properties fromProperties, Properties toProperties)
  {
    for (Object key : fromProperties.keySet())
    {
      // This cast needs every key to be a String; setProperty guarantees that.
      String sKey = (String)key;
      String sValue = fromProperties.getProperty(sKey);
      toProperties.setProperty(sKey, sValue);
    }
  }

  private static SourceControlDescriptor getDescriptor( String sName, String sVendorId )
  {
    List<ISourceControlService> services = ServiceUtil.getServices( ISourceControlService.class );
    for( ISourceControlService service : services ) {
      SourceControlDescriptor desc = service.getDescriptor();
      // The first service that matches by vendor id or by name wins, and the services are checked
      // in the order returned. Null arguments never match.
      if( desc.getVendorId().equals( sVendorId ) ) {
        return desc;
      }
      if( desc.getName().equals( sName ) ) {
        return desc;
      }
    }
    return null;
  }

  private final IRepositoryProperties _repositoryProperties;
  private final IRepositoryCredentials _repositoryCredentials;

  private boolean _bUserInputRequired = false;

  private static final String VENDOR_PROP_OLD = "vcm"; //$NON-NLS-1$

  public static final String VALIDATION_REQUIRED_PROP = "needsValidation"; //$NON-NLS-1$
}
