package com.ellelia.xtest.scontrol.api;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Descriptor for a specific source control vendor.
 */
public class SourceControlDescriptor {

  private final String _sId;
  private final String _sName;
  private final ISourceControlFactory _factory;
  private final String _sDefaultClientSettings;
  private final String _sClientSettingsKey;

  /**
   * Key used by the four-argument constructor, so vendors built that way always report "exec" as
   * their client settings key.
   */
  private static final String CLIENT_KEY = "exec";

  /**
   * <p>Instantiates the descriptor for the given vendor.</p>
   * 
   * @param sName user-friendly name, as presented in GUIs.
   * @param sVendorId unique identifier for the vendor.
   * @param factory factory that will instantiate recognizer/source control instances for this vendor.
   * @param sDefaultClientSettings default value to use for the path to the client executable. Can't be <code>null</code>.
   */
  public SourceControlDescriptor( String sName, String sVendorId, ISourceControlFactory factory, String sDefaultClientSettings ) {
    // Delegates with the default "exec" key; pass null through the five-argument constructor for a
    // vendor without a client executable.
    this( sName, sVendorId, factory, sDefaultClientSettings, CLIENT_KEY );
  }

  /**
   * <p>Instantiates the descriptor for the given vendor.</p>
   * 
   * @param sName user-friendly name, as presented in GUIs.
   * @param sVendorId unique identifier for the vendor.
   * @param factory factory that will instantiate recognizer/source control instances for this vendor.
   * @param sDefaultClientSettings default value to use for the path to the client executable. Can't be <code>null</code>.
   * @param sClientSettingsKey preferences key for the path to the client executable. Can be <code>null</code>.
   */
  public SourceControlDescriptor( String sName, String sVendorId, ISourceControlFactory factory, String sDefaultClientSettings, String sClientSettingsKey ) {
    _sId = sVendorId;
    _sName = sName;
    _factory = factory;
    _sDefaultClientSettings = sDefaultClientSettings;
    // No argument is checked here; a null factory only fails later, when createEmptyDescription or
    // getRecognizer is called.
    _sClientSettingsKey = sClientSettingsKey;
  }

  /**
   * Creates an empty repository description for this source control type. Typically used in preferences
   * pages, to add repositories to the configuration.
   * @return The same as {@link ISourceControlFactory#createEmptyDescription()}.
   */
  public final RepositoryDescription createEmptyDescription() {
    // Each call goes to the factory, so callers get whatever instance the factory returns, new or
    // shared.
    return _factory.createEmptyDescription();
  }

  /**
   * @return Unique identifier for the scontrol vendor.
   */
  public String getVendorId() {
    return _sId;
  }

  /**
   * @return User-friendly name of the scontrol vendor.
   */
  public String getName() {
    return _sName;
  }

  /**
   * @return Factory that will instantiate recognizer/source control instances for this vendor.
   */
  public ISourceControlFactory getFactory() {
    return _factory;
  }

  /**
   * @param preferences The preferences implementation that will be passed to the factory to set up the client.
   * @return A repository recognizer for the vendor. This instance may have an initialized client. Shortcut for
   *  {@link ISourceControlFactory#createRepositoryRecognizer(IScmPreferences)}.
   */
  public IRepositoryRecognizer getRecognizer( IScmPreferences preferences ) {
    // A new recognizer is requested from the factory on every call; the descriptor keeps no
    // reference to it.
    return _factory.createRepositoryRecognizer( preferences );
  }

  /**
   * @return The default value that should be used to initialize source control preferences for the "exec" setting.
   */
  public String getDefaultClientSettings() {
    return _sDefaultClientSettings;
  }

  /**
   * @return The key for the path to the client executable in the preferences, or <code>null</code> if the vendor
   * does not use a client executable.
   */
  public String getClientSettingsKey() {
    return _sClientSettingsKey;
  }

  /**
   * Returns all settings keys for the current implementation, or an empty collection if no extra settings are needed.
   *
   * @return The keys
   */
  public Collection<String> getAllSettingsKeys() {
    String sClientKey = getClientSettingsKey();
    // Holds either zero or one key: empty when the vendor has no client executable, otherwise just
    // the client key.
    return sClientKey == null ? Collections.emptyList() : Arrays.asList( sClientKey );
  }

}
