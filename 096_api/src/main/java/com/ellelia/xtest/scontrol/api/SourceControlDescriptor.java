package com.ellelia.xtest.scontrol.api;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Source control descriptor provides core of the source control system.
 * <p>
 * It is created from {@link ISourceControlFactory} provided via {@link ISourceControlService}
 */
public class SourceControlDescriptor
{
  /**
   * @param sName user friendly name
   * @param sVendorId vendor identifier
   * @param factory create appropriate implementation of source control interface. Cannot be null.
   * @param sDefaultClientSettings default client path
   */
  public SourceControlDescriptor( String sName, String sVendorId, ISourceControlFactory factory, String sDefaultClientSettings )
  {
    // Uses "exec" as the key for the client settings.
    this( sName, sVendorId, factory, sDefaultClientSettings, CLIENT_KEY );
  }

  /**
   * @param sName user friendly name
   * @param sVendorId vendor identifier
   * @param factory create appropriate implementation of source control interface. Cannot be null.
   * @param sDefaultClientSettings default client path
   * @param sClientSettingsKey key of the client settings
   */
  public SourceControlDescriptor( String sName, String sVendorId, ISourceControlFactory factory, String sDefaultClientSettings, String sClientSettingsKey )
  {
    _sId = sVendorId;
    _sName = sName;
    _factory = factory;
    _sDefaultClientSettings = sDefaultClientSettings;
    _sClientSettingsKey = sClientSettingsKey;
  }
  
  /**
   * Creates an empty repository description using the factory.
   */
  public final RepositoryDescription createEmptyDescription()
  {
    // Every call delegates to the factory, so the factory decides whether a new instance is
    // returned each time.
    return _factory.createEmptyDescription();
  }
  
  public String getVendorId()
  {
    return _sId;
  }
  
  public String getName()
  {
    return _sName;
  }
  
  public ISourceControlFactory getFactory()
  {
    return _factory;
  }
  
  /**
   * A new recognizer is created on each call and may be null.
   */
  public IRepositoryRecognizer getRecognizer( IScmPreferences pref )
  {
    return _factory.createRepositoryRecognizer( pref );
  }
  
  public String getDefaultClientSettings()
  {
    return _sDefaultClientSettings;
  }
  
  public String getClientSettingsKey()
  {
    return _sClientSettingsKey;
  }
  
  /**
   * Returns a one-element list, or an empty list when the key is null; the result is fixed-size.
   */
  public Collection<String> getAllSettingsKeys()
  {
    String sClientKey = getClientSettingsKey();
    if( sClientKey == null )                            { return Collections.emptyList(); }
    return Arrays.asList( new String[]{ sClientKey } );
  }
  
  /**
   * Called when the source control system is being shut down; subclasses may override it to
   * release resources.
   */
  public void shutdown()
  {
    // nothing to be done, may be overriden
  }
  
  private final String _sId;
  private final String _sName;
  private final ISourceControlFactory _factory;
  private final String _sDefaultClientSettings;
  private final String _sClientSettingsKey;

  /** Key to exec property */
  private static final String CLIENT_KEY = "exec"; 
}
