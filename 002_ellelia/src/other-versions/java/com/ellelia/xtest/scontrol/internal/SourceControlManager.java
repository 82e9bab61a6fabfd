package com.ellelia.xtest.scontrol.internal;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.application.UApplication;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.problems.SetupProblemsUtil;
import com.ellelia.xtest.common.services.ServiceContextLocalData;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.AbstractRepositoryRecognizer;
import com.ellelia.xtest.scontrol.AbstractSourceControl;
import com.ellelia.xtest.scontrol.DefaultCredentials;
import com.ellelia.xtest.scontrol.UnrecoverableSourceControlException;
import com.ellelia.xtest.scontrol.api.IRepositoryCredentials;
import com.ellelia.xtest.scontrol.api.IRepositoryProperties;
import com.ellelia.xtest.scontrol.api.IRepositoryRecognizer;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.api.ISourceControlFactory;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlDescriptor;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.ExplainedSourceControlException;
import com.ellelia.xtest.scontrol.api.scanner.IScannableSourceControl;
import com.ellelia.xtest.scontrol.api.scanner.IScannableSourceControlFactory;
import com.ellelia.xtest.scontrol.internal.api.ScmServiceRegistry;
import com.ellelia.xtest.scontrol.preferences.SourceControlPreferences;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Contains all source control instances needed in application context. Allows recognizing repository by
 * working copy path, and then returns instance of source control bound to recognized repository.
 */
public class SourceControlManager {
  private final Map<RepositoryDescription, ISourceControl> _sourceControls;
  private final Map<RepositoryDescription, ISourceControl> _cachedSourceControls;
  private final Set<String> _notAvailableVendorIds;
  private final Set<String> _availableVendorIds;
  private final SourceControlPreferences _preferences;

  /**
   * This value is used to store in the context a set of notifications about replaced repositories that should be
   * displayed in GUI.
   */
  public static final String REPLACED_CREDENTIALS_INFO_KEY = "scontrol.replaced.credentials.info"; //$NON-NLS-1$

  public SourceControlManager( IParasoftServiceContext context ) {
    _sourceControls = new HashMap<RepositoryDescription, ISourceControl>();
    _cachedSourceControls = new HashMap<RepositoryDescription, ISourceControl>();
    _notAvailableVendorIds = new HashSet<String>();
    _availableVendorIds = new HashSet<String>();
    _preferences = new SourceControlPreferences( context );
  }

  public SourceControlPreferences getSourceControlPreferences() {
    return _preferences;
  }

  /**
   * Returns source control instance managing specified <i>sPath</i>, which may be working copy path or a file
   * path within working copy. Return <code>null</code> if there's no source control managing specified path is found.
   * Method returns source control only it's explicitly enabled in
   * {@link com.ellelia.xtest.scontrol.preferences.SourceControlPreferences preferences}.
   * <p>
   * Instances are kept separately for the cached and non-cached mode. If <b>bCached</b> flag is <code>true</code>,
   * then cache reading and writing is enabled in the created source control, which allows optimizing source control
   * accesses when scanning large number of files accessed through the same instance of source control.
   *
   * @param sPath path to be managed by source control (working copy path, single file path to working copy part or
   *        absolute URL).
   * @param sProjectPath path to the project, which is used to read project level configuration of repositories
   *        accessed via direct URL.
   * @return instance of source control whose repository is recognized from <i>sPath</i> or <code>null</code>
   *         when source control is not able to recognize specified <i>sPath</i>.
   * @throws SourceControlException in case there is not valid source control configured (incompatible version
   *         or not possible to access specified repository)
   */
  public ISourceControl getSourceControlInstance( String sPath, String sProjectPath, boolean bCached )
    throws SourceControlException {
    RepositoryDescription repositoryDesc = recognizeRepository( sPath, sProjectPath );
    if( repositoryDesc == null ) {
      return null;
    }

    // A description that needs user input is first matched against stored, complete repositories
    // to borrow their credentials.
    if( repositoryDesc.isUserInputRequired() ) {
      repositoryDesc = updateRepositoryDescription( repositoryDesc );

      // The update may have filled in credentials from a stored repository, so the flag is checked
      // again before any reporting.
      if( repositoryDesc.isUserInputRequired() ) {
        if( UApplication.isCommandLineMode() ) {
          reportRepositoryMismatch( repositoryDesc );
        } else {
          Logger.getLogger().warn( "Source Control UI not implemented." ); //$NON-NLS-1$
        }
      }

      // Checked a third time on purpose: whatever reporting path ran, an incomplete description is
      // stored but never turns into a source control instance.
      if( repositoryDesc.isUserInputRequired() ) {
        Logger.getLogger().warn( "Skipping partially recognized repository: " + repositoryDesc ); //$NON-NLS-1$
        // save partially filled description in settings but don't activate the source control
        _preferences.addIncompleteRepositoryDescription( repositoryDesc );
        return null;
      }
    } else if( _preferences.addRepositoryDescription( repositoryDesc ) ) {
      if( UApplication.isCommandLineMode() ) {
        reportNewRepositoryRecognized( repositoryDesc );
      }
    }

    return getSourceControl( repositoryDesc, bCached );
  }

  public ISourceControl getSourceControl( RepositoryDescription repositoryDesc, boolean bCached ) {
    // Cached and non-cached instances live in separate maps, so one repository can have two
    // instances with different cache settings.
    Map<RepositoryDescription, ISourceControl> cache = bCached ? _cachedSourceControls : _sourceControls;
    ISourceControl sourceControl = cache.get( repositoryDesc );

    if( sourceControl != null ) {
      return sourceControl;
    }

    // get factory to create source control instance for specified repository description
    String sVendorId = repositoryDesc.getVendorId();
    SourceControlDescriptor descriptor = getDescriptor( sVendorId );
    ISourceControlFactory factory = descriptor != null ? descriptor.getFactory() : null;
    if( factory != null ) {
      sourceControl = factory.createSourceControl( repositoryDesc, _preferences );
      // Cache flags can only be set on AbstractSourceControl subclasses. Other implementations are
      // stored as the factory built them.
      if( sourceControl instanceof AbstractSourceControl ) {
        AbstractSourceControl asc = (AbstractSourceControl)sourceControl;
        asc.setCacheReadEnabled( bCached );
        asc.setCacheWriteEnabled( bCached );
      }

      // Nothing is stored when no factory is found, so a later call tries to create the instance
      // again and returns null again.
      cache.put( repositoryDesc, sourceControl );
    }

    return sourceControl;
  }

  /**
   * Returns scanner instance for the given repository description, or <code>null</code>
   * if source control for that repository does not support scanning.
   */
  public IScannableSourceControl getSourceScanner( RepositoryDescription repositoryDesc ) {
    String sVendorId = repositoryDesc.getVendorId();
    SourceControlDescriptor descriptor = getDescriptor( sVendorId );
    ISourceControlFactory factory = descriptor != null ? descriptor.getFactory() : null;
    // Scanners are built fresh on each call and never stored, unlike source control instances.
    if( factory instanceof IScannableSourceControlFactory ) {
      IScannableSourceControlFactory scFactory = (IScannableSourceControlFactory)factory;
      return scFactory.createSourceScanner( repositoryDesc, _preferences );
    }

    return null;
  }

  /**
   * Checks whether specified <code>sPath</code> is working copy of one of the registered source controls.
   * @param sPath a path to be processed by configured source controls. May be single file or given as an URL.
   * @return repository recognized by one of active {@link IRepositoryRecognizer recognizers}.
   */
  public RepositoryDescription recognizeRepository( String sPath, String sProjectPath )
    throws SourceControlException {
    boolean bAllDisabled = true;
    RepositoryDescription repositoryDesc = null;
    for( SourceControlDescriptor desc : ScmServiceRegistry.getAllDescriptors() ) {

      String sVendorId = desc.getVendorId();
      if( !_preferences.isSourceControlEnabled( sVendorId ) ) {
        continue;
      }
      bAllDisabled = false;

      // A vendor put here after a failed availability check or an unrecoverable error is skipped
      // for the rest of this manager's life and never checked again.
      if( _notAvailableVendorIds.contains( sVendorId ) ) {
        continue; // go to next
      }

      IRepositoryRecognizer recognizer = desc.getRecognizer( _preferences );
      // Availability is checked only once per vendor. Later calls reuse the result from
      // _availableVendorIds or _notAvailableVendorIds.
      if( !_availableVendorIds.contains( sVendorId ) ) {
        // If first time (not cached), then check if that source control is available
        String sFailReason = recognizer.checkAvailability();
        if( sFailReason != null ) {
          _notAvailableVendorIds.add( sVendorId );
          IParasoftServiceContext context = _preferences.getContext();
          String sUserMessage = NLS.getFormatted( Messages.SOURCE_CONTROL_NOT_AVAILABLE, desc.getName(), sFailReason );
          Logger.getLogger().warn( sUserMessage );
          SetupProblemsUtil.reportSourceControlMisconfig( sUserMessage, context );
          continue; // go to next
        }
      } // end of if( !_availableVendorIds.contains( sVendorId ) )
      _availableVendorIds.add( sVendorId );

      // Only if source control is already available, proceed with recognition
      try {
        repositoryDesc = recognizer.recognizeRepository( sPath, sProjectPath );
      } catch( UnrecoverableSourceControlException ex ) {
        // remember that source control is not available (and report that) if we receive unrecoverable (due some
        // incompatible versions or environment) exception
        _notAvailableVendorIds.add( sVendorId );
        IParasoftServiceContext context = _preferences.getContext();
        String sUserMessage = NLS.getFormatted( Messages.SOURCE_CONTROL_NOT_AVAILABLE, desc.getName(), ex.getMessage() );
        Logger.getLogger().warn( sUserMessage );
        SetupProblemsUtil.reportSourceControlMisconfig( sUserMessage, context );
        // inform caller about the problem
        Logger.getLogger().warn( ex );
        // Rethrown after the vendor is marked unavailable, so the loop stops and no later vendor
        // is tried for this path.
        throw ex;
      }

      // The first enabled vendor that recognizes the path wins, so descriptor order decides which
      // one is tried first.
      if( repositoryDesc != null ) {
        break; // ret repositoryDesc
      }
    } // end of for

    // Thrown only when no descriptor at all is enabled. When vendors are only unavailable, or none
    // recognizes the path, the method returns null instead.
    if( bAllDisabled ) {
      throw new ExplainedSourceControlException( Messages.ALL_SOURCE_CONTROLS_DISABLED );
    }

    // With autoconf on, the recognized description is swapped for a matching enabled repository,
    // ignoring local data. This lookup can turn a recognized repository back into null.
    if( (repositoryDesc != null) && _preferences.isAutoconfEnabled() ) {
      repositoryDesc = SourceControlPreferences.lookUpRepository(
        _preferences.getEnabledRepositories(), repositoryDesc.getRepositoryProperties(),
        IRepositoryProperties.RepositoryComparison.IgnoreLocalData );
    }

    return repositoryDesc;
  }

  public synchronized void resetCaches() {
    // Only cached-mode instances are reset. Instances in _sourceControls were created with caching
    // turned off.
    for( ISourceControl scontrol : _cachedSourceControls.values() ) {
      scontrol.resetCache();
    }
    // The recognizers' shared description cache is also cleared, besides the per-instance caches
    // of cached-mode controls.
    AbstractRepositoryRecognizer.resetDescriptionsCache();
  }

  public List<ISourceControl> getInstances() {
    List<ISourceControl> instances = new ArrayList<ISourceControl>();
    // Returns a new list holding both maps' values. One repository can appear twice, once per
    // mode.
    instances.addAll( _cachedSourceControls.values() );
    instances.addAll( _sourceControls.values() );
    return instances;
  }

  public synchronized void shutdownInstances() {
    List<ISourceControl> instances = getInstances();
    for( ISourceControl scontrol : instances ) {
      // Only AbstractSourceControl instances can be shut down. Other instances in the list are
      // left alone.
      if( scontrol instanceof AbstractSourceControl ) {
        ((AbstractSourceControl)scontrol).shutdown();
      }
    }
  }

  /**
   * Returns source control descriptor for specified unique <i>sVendorId</i>. Returned value may be <code>null</code>
   * when source control for specified <i>sVendorId</i> is not found.
   *
   * @param sVendorId a unique source control vendor identifier.
   * @return source control descriptor for specified unique <i>sVendorId</i>.
   */
  public static SourceControlDescriptor getDescriptor( String sVendorId ) {
    return ScmServiceRegistry.getDescriptor( sVendorId );
  }

  /**
   * Returns repository description with updated credentials, if 'similar' repository is defined in settings.
   *
   * @param description properties and credentials to be matched against known repositories.
   *
   * @return repository description holding either specified as argument repository properties and credentials
   *         or matching repository properties with updated credentials.
   */
  private RepositoryDescription updateRepositoryDescription( RepositoryDescription description ) {
    IRepositoryProperties properties = description.getRepositoryProperties();
    IRepositoryCredentials credentials = description.getRepositoryCredentials();
    RepositoryDescription[] aDescriptions = _preferences.getRepositoryDescriptions();
    for( RepositoryDescription existingDescription : aDescriptions ) {
      if( existingDescription.isUserInputRequired() ) {
        continue;
      }
      IRepositoryProperties existingProps = existingDescription.getRepositoryProperties();
      IRepositoryCredentials existingCreds = existingDescription.getRepositoryCredentials();

      // Properties and credentials are compared only when both have exactly the same runtime
      // classes. This check also makes the DefaultCredentials cast of existingCreds below valid.
      if( (properties.getClass() == existingProps.getClass()) &&
          (credentials.getClass() == existingCreds.getClass()) ) {
        // it is possible that currently user has different credentials then originally
        if( existingProps.equalsRepository( properties ) ) {
          if( credentials instanceof DefaultCredentials ) {
            String sUser1 = ((DefaultCredentials)credentials).getUser();
            String sUser2 = ((DefaultCredentials)existingCreds).getUser();
            // A stored entry is skipped only when both user names are present and differ. If
            // either is blank, the stored credentials are taken over.
            if( UString.isNonEmptyTrimmed( sUser1 ) &&
                UString.isNonEmptyTrimmed( sUser2 ) &&
                !sUser1.equals( sUser2 ) ) {
              continue;
            }
          }
          // user has different credentials (host, user, etc.) for the repository
          notifyAboutCredentialsReplacement( properties, credentials, existingCreds );
          // The stored properties and credentials replace the guessed ones, and the first match
          // wins.
          return new RepositoryDescription( existingProps, existingCreds );
        }
      }
    }

    return description;
  }

  /**
   * Logs the credentials replacement and stores the message in {@link #REPLACED_CREDENTIALS_INFO_KEY} context data.
   */
  private synchronized void notifyAboutCredentialsReplacement( IRepositoryProperties properties,
                                                               IRepositoryCredentials credentials,
                                                               IRepositoryCredentials settingsCreds ) {
    // The message carries the stored user name but no credential secrets beyond what format()
    // includes.
    String sMsg =
      "Updating guessed repo description: " + properties.format( credentials ) + IStringConstants.LINE_SEPARATOR + //$NON-NLS-1$
      "with credentials matched from similar repository already defined in preferences: " + //$NON-NLS-1$
    properties.format( settingsCreds );
    if( settingsCreds instanceof DefaultCredentials ) {
      sMsg += IStringConstants.LINE_SEPARATOR + "for user " + ((DefaultCredentials)settingsCreds).getUser(); //$NON-NLS-1$
    }
    Logger.getLogger().info( sMsg );

    IParasoftServiceContext context = _preferences.getContext();
    @SuppressWarnings( "unchecked" )
    Set<String> notifications = (Set<String>)ServiceContextLocalData.getContextData( context,
      REPLACED_CREDENTIALS_INFO_KEY );
    // The notification set is created lazily and shared through the context. Because it is a Set,
    // repeating the same message does not duplicate it.
    if( notifications == null ) {
      notifications = new HashSet<String>();
      ServiceContextLocalData.addContextData( context, REPLACED_CREDENTIALS_INFO_KEY, notifications );
    }
    notifications.add( sMsg );
  }

  /**
   * Reports to the context how the given repository differs from the configured repositories of the same type.
   * @param repositoryDesc the given repository.
   */
  private void reportRepositoryMismatch( RepositoryDescription repositoryDesc ) {
    // check if some repository of the same verndorId type exist
    RepositoryDescription[] existingRepos = _preferences.getRepositoryDescriptions( repositoryDesc.getVendorId() );
    // When no repository of this vendor is configured yet, this is reported as a new repository,
    // not as a mismatch.
    if( UArrays.isEmpty( existingRepos ) ) {
      reportNewRepositoryRecognized( repositoryDesc );
      return;
    }

    IRepositoryProperties expectedProps = repositoryDesc.getRepositoryProperties();
    IRepositoryCredentials expectedCreds = repositoryDesc.getRepositoryCredentials();
    for( RepositoryDescription existing : existingRepos ) {
      IRepositoryProperties props = existing.getRepositoryProperties();
      IRepositoryCredentials creds = existing.getRepositoryCredentials();

      // The first existing repo equal apart from local data, but not fully equal, is reported with
      // a per-key diff, and reporting stops there.
      if( props.equalsRepository( expectedProps, IRepositoryProperties.RepositoryComparison.IgnoreLocalData ) &&
          !props.equalsRepository( expectedProps ) ) {
        // In this case repositories don't match so we are taking one with full difference information
        String sTitle = NLS.getFormatted( Messages.MATCHING_REPOSITORY_SIMILAR, repositoryDesc.getVendorId() );
        String sMessage = sTitle + IStringConstants.LINE_SEPARATOR + diffRepos( expectedProps, props );
        SetupProblemsUtil.reportSourceControlMisconfig( sMessage, _preferences.getContext() );
        return;
      }

      // Same repository, ignoring local data, but with other credentials: one message is reported
      // and the method ends.
      if( props.equalsRepository( expectedProps, IRepositoryProperties.RepositoryComparison.IgnoreLocalData ) &&
          !creds.equals( expectedCreds ) ) {
        String sMessage = NLS.getFormatted( Messages.MATCHING_REPOSITORY_DIFFERENT_CREDENTIALS,
          repositoryDesc.toString() );
        SetupProblemsUtil.reportSourceControlMisconfig( sMessage, _preferences.getContext() );
        return;
      }
    }

    // The repositories differ so we write information about all
    String sTitle = NLS.getFormatted( Messages.MATCHING_REPOSITORY_SAME_TYPE, repositoryDesc.getVendorId() );
    for( RepositoryDescription existing : existingRepos ) {
      String sMessage = sTitle + IStringConstants.LINE_SEPARATOR +
      diffRepos( expectedProps, existing.getRepositoryProperties() );
      SetupProblemsUtil.reportSourceControlMisconfig( sMessage, _preferences.getContext() );
    }
  }

  /**
   * Reports that the new repository has been recognized and can be saved in context setup.
   * @param repositoryDesc the given repository.
   */
  private void reportNewRepositoryRecognized( RepositoryDescription repositoryDesc ) {
    Properties properties = repositoryDesc.toProperties();
    String sKeysInfo = prepareKeysInfo( properties, repositoryDesc.getVendorId() );

    // check if this information is already present to avoid reporting unrequired alerts
    List<Properties> invalidRepositories = _preferences.getInvalidRepositories();
    // No hint is reported if an invalid repository already stored in preferences would give the
    // same key listing.
    for( Properties keys : invalidRepositories ) {
      String sVendor = RepositoryDescription.getVendorId( keys );
      // Stored entries without a vendor id are skipped, since their key listing cannot be built.
      if( sVendor != null ) {
        String sInvalidKeysInfo = prepareKeysInfo( keys, sVendor );
        if( sKeysInfo.equals( sInvalidKeysInfo ) ) {
          return;
        }
      }
    }

    // otherwise report the hint
    String sMessage = NLS.getFormatted( Messages.NO_REPOSITORIES_BUT_INFO_FOUND, repositoryDesc.getVendorId(),
      sKeysInfo );
    SetupProblemsUtil.reportSourceControlMisconfig( sMessage, _preferences.getContext() );
  }

  private static String prepareKeysInfo( Properties properties, String sVendorId ) {
    List<String> sInfoMessages = new ArrayList<String>();
    Set<Map.Entry<Object, Object>> entrySet = properties.entrySet();
    for( Map.Entry<Object, Object> entry : entrySet ) {
      String sKey = (String)entry.getKey();
      String sValue = (String)entry.getValue();
      // don't send keys that have empty values or node is not needed (RepositoryDescription has correct data)
      if( UString.isEmptyTrimmed( sValue ) ||
          "needsValidation".equals( sKey ) || //$NON-NLS-1$
          "type".equals( sKey ) ) { //$NON-NLS-1$
        continue;
      }
      sValue = escapeBackslashes( sValue );
      // Each line has the form scontrol.rep.<vendor>.<key>=<value>. Order follows the Properties
      // iteration order, which is not sorted.
      String sMessage = "scontrol.rep." + sVendorId + "." + sKey + "=" + sValue; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      sInfoMessages.add( sMessage );
    }
    Iterator<String> iterator = sInfoMessages.iterator();
    // The result starts with a line separator, and no separator follows the last entry. With no
    // usable keys, the result is just the separator.
    StringBuffer sbResult = new StringBuffer( IStringConstants.LINE_SEPARATOR );
    while( iterator.hasNext() ) {
      String sInfo = iterator.next();
      sbResult.append( sInfo );
      // append new line only till the last entry
      if( iterator.hasNext() ) {
        sbResult.append( IStringConstants.LINE_SEPARATOR );
      }
    }
    return sbResult.toString();
  }

  private static String diffRepos( IRepositoryProperties props1, IRepositoryProperties props2 ) {
    Properties properties1 = props1.toProperties();
    Properties properties2 = props2.toProperties();

    // Keys from both sides are merged and sorted so each key appears once. A key found on only one
    // side is shown against NO_REPOSITORY_PROPERTY.
    SortedSet<Object> allKeys = new TreeSet<Object>();
    allKeys.addAll( properties1.keySet() );
    allKeys.addAll( properties2.keySet() );

    StringBuilder sbResult = new StringBuilder();
    for( Object key : allKeys ) {
      String sKey = (String)key;
      String sVal1 = properties1.getProperty( sKey );
      String sVal2 = properties2.getProperty( sKey );

      sVal1 = sVal1 != null ? sVal1 : Messages.NO_REPOSITORY_PROPERTY;
      sVal2 = sVal2 != null ? sVal2 : Messages.NO_REPOSITORY_PROPERTY;
      String sPropertyMsg = null;
      if( sVal1.equals( sVal2 ) ) {
        sPropertyMsg = NLS.getFormatted( Messages.REPOSITORY_PROPERTY_MATCHED, sKey, sVal1 );
      } else {
        sPropertyMsg = NLS.getFormatted( Messages.REPOSITORY_PROPERTY_UNMATCHED, sKey, sVal1, sVal2 );
      }
      sbResult.append( sPropertyMsg ).append( IStringConstants.LINE_SEPARATOR );
    }
    return sbResult.toString();
  }

  /**
   * Values without a backslash come back unchanged, forward slashes included.
   */
  private static String escapeBackslashes( String sValue ) {
    if( sValue.contains( "\\" ) ) { //$NON-NLS-1$
      // replace backslashes (eg. registry keys on windows) by double backslashes to be written correctly
      sValue = sValue.replace( "\\", "/" );
      sValue = sValue.replace( "//", "/" );
      sValue = sValue.replace( "/", "\\\\" );
    }
    return sValue;
  }

}
