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

public class SourceControlManager {

   /**
    * Instances created with caching disabled; kept apart from the cached map so the same
    * repository can have one instance of each kind.
    */
   private final Map<RepositoryDescription, ISourceControl> _sourceControls = new HashMap<RepositoryDescription, ISourceControl>();
   /**
    * Instances whose read and write caches are enabled; only these are reset by resetCaches.
    */
   private final Map<RepositoryDescription, ISourceControl> _cachedSourceControls = new HashMap<RepositoryDescription, ISourceControl>();
   /**
    * Vendors that failed the availability check or threw an unrecoverable error; they are skipped
    * for the rest of this manager's life and reported only once.
    */
   private final Set<String> _notAvailableVendorIds = new HashSet<String>();
   /**
    * Vendors whose availability check passed, so checkAvailability runs at most once per vendor.
    */
   private final Set<String> _availableVendorIds = new HashSet<String>();
   private final SourceControlPreferences _preferences;

   public static final String REPLACED_CREDENTIALS_INFO_KEY = "scontrol.replaced.credentials.info";

   /**
    * Constructor.
    */
   public SourceControlManager( IParasoftServiceContext context ) {
      _preferences = new SourceControlPreferences( context );
   }

   /**
    * Gets the preferences used for this object.
    */
   public SourceControlPreferences getSourceControlPreferences() {
      return _preferences;
   }

   /**
    * Get the appropriate ISourceControl object that will wrap the sPath
    */
   public ISourceControl getSourceControlInstance( String sPath, String sProjectPath, boolean bCached )
      throws SourceControlException {
      // A null result means no enabled source control claimed the path; recognizeRepository throws
      // instead when every source control is disabled.
      RepositoryDescription repositoryDesc = recognizeRepository( sPath, sProjectPath );
      if( repositoryDesc == null ) {
         // scontrol disabled or sPath not under scontrol
         return null;
      }

      if( repositoryDesc.isUserInputRequired() ) {
         // First try to fill in the missing data from a complete repository already defined in the
         // preferences.
         repositoryDesc = updateRepositoryDescription( repositoryDesc );
         if( repositoryDesc.isUserInputRequired() ) {
            // Only command line mode reports the mismatch as a setup problem; in other modes the
            // warning is logged and nothing is reported.
            if( UApplication.isCommandLineMode() ) {
               reportRepositoryMismatch( repositoryDesc );
            } else {
               Logger.getLogger().warn( "Source Control UI not implemented." );
            }
         }
         // if still user input
         if( repositoryDesc.isUserInputRequired() ) {
            Logger.getLogger().warn(
               new StringBuilder( "Skipping partially recognized repository: " ).append( //$NON-NLS-1$
                  repositoryDesc ).toString() );
            // Incomplete descriptions are stored so they are kept in the preferences even though
            // no instance is created for them.
            _preferences.addIncompleteRepositoryDescription( repositoryDesc );
            return null;
         }
      } else {
         // The report is made only when the preferences did not already hold this description, so
         // a repository is reported once, not on every lookup.
         if( _preferences.addRepositoryDescription( repositoryDesc ) ) {
            // newly added repositories are reported only in command line mode
            if( UApplication.isCommandLineMode() ) {
               reportNewRepositoryRecognized( repositoryDesc );
            }
         }
      }

      return getSourceControl( repositoryDesc, bCached );
   }

   /**
    * Get the appropriate ISourceControl object for the repository description.
    * This method will reuse already created instances if they match.
    */
   public ISourceControl getSourceControl( RepositoryDescription repositoryDesc, boolean bCached ) {
      // The cache flag picks both the map and the cache settings, so a cached and an uncached
      // request for the same repository never share an instance.
      Map<RepositoryDescription, ISourceControl> cache = bCached ? _cachedSourceControls : _sourceControls;

      ISourceControl sourceControl = cache.get( repositoryDesc );
      if( sourceControl != null ) {
         return sourceControl;
      }

      String sVendorId = repositoryDesc.getVendorId();
      SourceControlDescriptor descriptor = getDescriptor( sVendorId );
      ISourceControlFactory factory = descriptor != null ? descriptor.getFactory() : null;

      // With no factory for the vendor, null is returned and nothing is stored, so a later call
      // tries the factory lookup again.
      if( factory != null ) {
         sourceControl = factory.createSourceControl( repositoryDesc, _preferences );

         if( sourceControl instanceof AbstractSourceControl ) {
            AbstractSourceControl asc = (AbstractSourceControl)sourceControl;
            // Both read and write caching follow the same flag as the map the instance is stored
            // in.
            asc.setCacheReadEnabled( bCached );
            asc.setCacheWriteEnabled( bCached );
         }

         cache.put( repositoryDesc, sourceControl );
      }

      return sourceControl;
   }

   /**
    * Gets {@link IScannableSourceControl} object for the repository description.
    */
   public IScannableSourceControl getSourceScanner( RepositoryDescription repositoryDesc ) {
      String sVendorId = repositoryDesc.getVendorId();
      SourceControlDescriptor descriptor = getDescriptor( sVendorId );
      ISourceControlFactory factory = descriptor != null ? descriptor.getFactory() : null;

      if( factory instanceof IScannableSourceControlFactory ) {
         return ((IScannableSourceControlFactory)factory).createSourceScanner( repositoryDesc, _preferences );
      }

      // Null when the vendor is unknown or its factory cannot create scanners.
      return null;
   }

   /**
    * Check if path falls under source control and return corresponding
    * RepositoryDescription object. Method might trigger a configuration problem
    * if a source control is configured, but not available (configured
    * incorrectly)
    *
    * @return RepositoryDescription containing the recognized repository, or
    * <code>null</code> if no enabled source control recognized the path
    *  
    * @throws SourceControlException
    */
   public RepositoryDescription recognizeRepository( String sPath, String sProjectPath )
      throws SourceControlException {
      boolean bAllDisabled = true;
      RepositoryDescription repositoryDesc = null;

      // Descriptors are tried in registry order and the first recognizer that returns a
      // description wins.
      for( SourceControlDescriptor desc : ScmServiceRegistry.getAllDescriptors() ) {
         String sVendorId = desc.getVendorId();
         if( !_preferences.isSourceControlEnabled( sVendorId ) ) {
            continue;
         }

         // Cleared even for vendors that are unavailable, so an enabled but broken source control
         // does not cause the all-disabled error.
         bAllDisabled = false;
         if( _notAvailableVendorIds.contains( sVendorId ) ) {
            continue;
         }

         IRepositoryRecognizer recognizer = desc.getRecognizer( _preferences );

         if( !_availableVendorIds.contains( sVendorId ) ) {
            //Cache successful checkup
            String sFailReason = recognizer.checkAvailability();
            if( sFailReason != null ) {
               _notAvailableVendorIds.add( sVendorId );
               IParasoftServiceContext context = _preferences.getContext();
               String sUserMessage = NLS.getFormatted( Messages.SOURCE_CONTROL_NOT_AVAILABLE, new Object[] {
                  desc.getName(), sFailReason } );
               Logger.getLogger().warn( sUserMessage );
               SetupProblemsUtil.reportSourceControlMisconfig( sUserMessage, context );
               continue;
            }
         }
         // Also reached when the vendor was already known to be available; adding it again has no
         // effect.
         _availableVendorIds.add( sVendorId );

         try {
            repositoryDesc = recognizer.recognizeRepository( sPath, sProjectPath );
         } catch( UnrecoverableSourceControlException ex ) {
            // After an unrecoverable error the vendor is marked unavailable before rethrowing, so
            // later calls skip it and do not report it again.
            _notAvailableVendorIds.add( sVendorId );
            IParasoftServiceContext context = _preferences.getContext();
            String sUserMessage = NLS.getFormatted( Messages.SOURCE_CONTROL_NOT_AVAILABLE, new Object[] {
               desc.getName(), ex.getMessage() } );
            Logger.getLogger().warn( sUserMessage );
            SetupProblemsUtil.reportSourceControlMisconfig( sUserMessage, context );
            Logger.getLogger().warn( ex );
            throw ex;
         }

         if( repositoryDesc != null ) {
            break;
         }
      }

      // At least one source control needs to be enabled in order to continue.
      if( bAllDisabled ) {
         // Thrown only when no vendor is enabled; when vendors are enabled but none recognized the
         // path, null is returned.
         throw new ExplainedSourceControlException( Messages.ALL_SOURCE_CONTROLS_DISABLED );
      }

      // Replace the recognized repository with the matching one from the enabled
      // repositories defined in the preferences, ignoring local data
      if( repositoryDesc != null && _preferences.isAutoconfEnabled() ) {
         // The lookup may return null if no enabled repository matches, so with autoconf on a
         // recognized path can still give null.
         repositoryDesc = SourceControlPreferences.lookUpRepository( _preferences.getEnabledRepositories(),
            repositoryDesc.getRepositoryProperties(), IRepositoryProperties.RepositoryComparison.IgnoreLocalData );
      }

      return repositoryDesc;
   }

   /**
    * Resets all {@link AbstractSourceControl} caches.
    */
   public synchronized void resetCaches() {
      // Only the cached instances hold caches; uncached instances are left alone.
      for( ISourceControl scontrol : _cachedSourceControls.values() ) {
         if( scontrol != null ) {
            scontrol.resetCache();
         }
      }
      AbstractRepositoryRecognizer.resetDescriptionsCache();
   }

   /**
    * Gets all active source control instances.
    */
   public List<ISourceControl> getInstances() {
      List<ISourceControl> instances = new ArrayList<ISourceControl>();
      // The list holds the cached instances first, then the uncached ones; it is a new list, so
      // changing it does not touch the maps.
      instances.addAll( _cachedSourceControls.values() );
      instances.addAll( _sourceControls.values() );
      return instances;
   }

   /**
    * Shuts down all source control instances. Shutdown is performed on each
    * source control implementing {@link AbstractSourceControl}.
    */
   public synchronized void shutdownInstances() {
      List<ISourceControl> instances = getInstances();
      for( ISourceControl scontrol : instances ) {
         if( scontrol instanceof AbstractSourceControl ) {
            ((AbstractSourceControl)scontrol).shutdown();
         }
      }
   }

   /**
    * Shuts down all source control descriptors.
    */
   public void shutdownDescriptors() {
      ScmServiceRegistry.getAllDescriptors().forEach( SourceControlDescriptor::shutdown );
   }

   /**
    * Gets source control descriptor for given vendor id.
    */
   public static SourceControlDescriptor getDescriptor( String sVendorId ) {
      return ScmServiceRegistry.getDescriptor( sVendorId );
   }

   /**
    * Update recognized RepositoryDescription from other repositories defined in the
    * preferences which do not require user input and whose properties and credentials
    * are of the same classes and whose properties match the recognized repository.
    * <p>
    * A defined repository is not used if both it and the recognized repository
    * specify a user name and the user names differ.
    * 
    * @param description The description to update.
    * @return The resulting description, possibly with updated credentials.
    * @see IRepositoryCredentials
    */
   private RepositoryDescription updateRepositoryDescription( RepositoryDescription description ) {
      IRepositoryProperties properties = description.getRepositoryProperties();
      IRepositoryCredentials credentials = description.getRepositoryCredentials();
      RepositoryDescription[] aDescriptions = _preferences.getRepositoryDescriptions();
      for( RepositoryDescription existingDescription : aDescriptions ) {

         if( !existingDescription.isUserInputRequired() ) {
            IRepositoryProperties existingProps = existingDescription.getRepositoryProperties();
            IRepositoryCredentials existingCreds = existingDescription.getRepositoryCredentials();
            // The class checks come before the casts below, so the existing credentials are a
            // DefaultCredentials whenever the recognized ones are.
            if( properties.getClass() == existingProps.getClass()
               && credentials.getClass() == existingCreds.getClass() //
               && existingProps.equalsRepository( properties ) ) {

               if( (credentials instanceof DefaultCredentials) ) {
                  String sUser1 = ((DefaultCredentials)credentials).getUser();
                  String sUser2 = ((DefaultCredentials)existingCreds).getUser();
                  // If user from preferences is different than user specified in credentials,
                  // we should not reuse them.
                  if( (UString.isNonEmptyTrimmed( sUser1 )) && (UString.isNonEmptyTrimmed( sUser2 )) &&
                     (!sUser1.equals( sUser2 )) ) {
                     continue;
                  }
               }

               // return the new description with properties and credentials
               // from existingDescription
               notifyAboutCredentialsReplacement( properties, credentials, existingCreds );
               // The returned description uses both the properties and the credentials from the
               // preferences, not only the credentials.
               return new RepositoryDescription( existingProps, existingCreds );
            }
         }
      }
      return description;
   }

   private synchronized void notifyAboutCredentialsReplacement( IRepositoryProperties properties,
      IRepositoryCredentials credentials, IRepositoryCredentials settingsCreds ) {
      String sMsg = new StringBuilder( "Updating guessed repo description: " )
         .append( properties.format( credentials ) ).append( IStringConstants.LINE_SEPARATOR ) //
         .append( "with credentials matched from similar repository already defined in preferences: " )
         .append( properties.format( settingsCreds ) ).toString();

      if( settingsCreds instanceof DefaultCredentials ) {
         sMsg = new StringBuilder( sMsg ).append( IStringConstants.LINE_SEPARATOR ) //
            .append( "for user " )
            .append( ((DefaultCredentials)settingsCreds).getUser() ).toString();
      }
      Logger.getLogger().info( sMsg );

      IParasoftServiceContext context = _preferences.getContext();
      // The messages are collected once per service context in a set, so the same replacement text
      // is kept only once however often it happens.
      @SuppressWarnings( "unchecked" )
      Set<String> notifications = (Set<String>)ServiceContextLocalData.getContextData( context,
         REPLACED_CREDENTIALS_INFO_KEY );
      if( notifications == null ) {
         notifications = new HashSet<String>();
         ServiceContextLocalData.addContextData( context, REPLACED_CREDENTIALS_INFO_KEY, notifications );
      }
      notifications.add( sMsg );
   }

   private void reportRepositoryMismatch( RepositoryDescription repositoryDesc ) {
      // check for a repository defined for this vendor id in the preferences, which is similar
      // to the recognized repository
      // NOTE: this may result in more than 1 match
      RepositoryDescription[] existingRepos = _preferences.getRepositoryDescriptions( repositoryDesc.getVendorId() );

      if( UArrays.isEmpty( existingRepos ) ) {
         reportNewRepositoryRecognized( repositoryDesc );
      } else {
         IRepositoryProperties expectedProps = repositoryDesc.getRepositoryProperties();
         IRepositoryCredentials expectedCreds = repositoryDesc.getRepositoryCredentials();

         // check to see if one of the results is matching
         for( RepositoryDescription existing : existingRepos ) {
            IRepositoryProperties props = existing.getRepositoryProperties();
            IRepositoryCredentials creds = existing.getRepositoryCredentials();
            // check to see if there is a matching instance with different local properties (if so,
            // generate the problem and exit prematurely)
            if( props.equalsRepository( expectedProps, IRepositoryProperties.RepositoryComparison.IgnoreLocalData ) && !props.equalsRepository( expectedProps ) ) {
               String sTitle = NLS.getFormatted( Messages.MATCHING_REPOSITORY_SIMILAR, new Object[] { repositoryDesc.getVendorId() } );

               String sMessage = new StringBuilder( sTitle ).append( IStringConstants.LINE_SEPARATOR ) //
                  .append( diffRepos( expectedProps, props ) ) //
                  .toString();

               SetupProblemsUtil.reportSourceControlMisconfig( sMessage, _preferences.getContext() );
               return;
            }
            // check to see if there is a matching instance with different credentials (if so, generate
            // the problem and exit prematurely)
            if( props.equalsRepository( expectedProps, IRepositoryProperties.RepositoryComparison.IgnoreLocalData ) && !creds.equals( expectedCreds ) ) {
               String sMessage = NLS.getFormatted( Messages.MATCHING_REPOSITORY_DIFFERENT_CREDENTIALS, new Object[] { repositoryDesc.toString() } );

               SetupProblemsUtil.reportSourceControlMisconfig( sMessage, _preferences.getContext() );
               return;
            }
         }

         // report every defined repository of the same type as the recognized repository description
         String sTitle = NLS.getFormatted( Messages.MATCHING_REPOSITORY_SAME_TYPE, new Object[] { repositoryDesc.getVendorId() } );
         for( RepositoryDescription existing : existingRepos ) {
            String sMessage = new StringBuilder( sTitle ).append( IStringConstants.LINE_SEPARATOR ) //
               .append( diffRepos( expectedProps, existing.getRepositoryProperties() ) ) //
               .toString();

            SetupProblemsUtil.reportSourceControlMisconfig( sMessage, _preferences.getContext() );
         }
      }
   }

   private void reportNewRepositoryRecognized( RepositoryDescription repositoryDesc ) {
      Properties properties = repositoryDesc.toProperties();
      String sKeysInfo = prepareKeysInfo( properties, repositoryDesc.getVendorId() );

      // first search for invalid repositories in the preferences with the same keys info
      List<Properties> invalidRepositories = _preferences.getInvalidRepositories();
      // A recognized repository that the preferences already list as invalid, with the same key
      // text, is not reported again.
      for( Properties keys : invalidRepositories ) {
         String sVendor = RepositoryDescription.getVendorId( keys );
         // Stored invalid entries may lack a vendor id; such entries are skipped.
         if( sVendor != null ) { //may happen
            String sInvalidKeysInfo = prepareKeysInfo( keys, sVendor );
            if( sKeysInfo.equals( sInvalidKeysInfo ) ) {
               // already defined in the preferences as invalid, nothing to report
               return;
            }
         }
      }

      String sMessage = NLS.getFormatted( Messages.NO_REPOSITORIES_BUT_INFO_FOUND, new Object[] {
         repositoryDesc.getVendorId(), sKeysInfo } );
      SetupProblemsUtil.reportSourceControlMisconfig( sMessage, _preferences.getContext() );
   }

   private static String prepareKeysInfo( Properties properties, String sVendorId ) {
      List<String> sInfoMessages = new ArrayList<String>();
      Set<Map.Entry<Object, Object>> entrySet = properties.entrySet();
      for( Map.Entry<Object, Object> entry : entrySet ) {
         String sKey = (String)entry.getKey();
         String sValue = (String)entry.getValue();
         // Blank values and the two bookkeeping keys are left out, so the text lists only keys a
         // user would set, in the scontrol.rep.vendor.key=value form.
         if( !UString.isEmptyTrimmed( sValue ) && !"needsValidation".equals( sKey )
            && !"type".equals( sKey ) ) {
            sValue = escapeBackslashes( sValue );
            sInfoMessages.add(
               new StringBuilder( "scontrol.rep." ).append( sVendorId ) //
                  .append( "." ).append( sKey ) //
                  .append( "=" ).append( sValue ).toString() );
         }
      }
      Iterator<String> iterator = sInfoMessages.iterator();
      // The result begins with a line separator and has none at the end, so it can follow a
      // message text directly.
      StringBuffer sbResult = new StringBuffer( IStringConstants.LINE_SEPARATOR );
      while( iterator.hasNext() ) {
         String sInfo = iterator.next();
         sbResult.append( sInfo );
         if( iterator.hasNext() ) {
            sbResult.append( IStringConstants.LINE_SEPARATOR );
         }
      }
      return sbResult.toString();
   }

   private static String diffRepos( IRepositoryProperties props1, IRepositoryProperties props2 ) {
      Properties properties1 = props1.toProperties();
      Properties properties2 = props2.toProperties();
      // A sorted union of keys gives a steady order, and a key present on only one side is still
      // listed, shown against the missing-property text.
      SortedSet<Object> allKeys = new TreeSet<Object>();
      allKeys.addAll( (Set<?>)properties1.keySet() );
      allKeys.addAll( (Set<?>)properties2.keySet() );

      StringBuilder sbResult = new StringBuilder();
      for( Object key : allKeys ) {
         String sKey = (String)key;
         String sVal1 = properties1.getProperty( sKey );
         String sVal2 = properties2.getProperty( sKey );
         if( sVal1 == null ) {
            sVal1 = Messages.NO_REPOSITORY_PROPERTY;
         }
         if( sVal2 == null ) {
            sVal2 = Messages.NO_REPOSITORY_PROPERTY;
         }
         String sPropertyMsg = null;
         if( sVal1.equals( sVal2 ) ) {
            sPropertyMsg = NLS.getFormatted( Messages.REPOSITORY_PROPERTY_MATCHED, new Object[] {
               sKey, sVal1 } );
         } else {
            sPropertyMsg = NLS.getFormatted( Messages.REPOSITORY_PROPERTY_UNMATCHED, new Object[] {
               sKey, sVal1, sVal2 } );
         }
         sbResult.append( sPropertyMsg ).append( IStringConstants.LINE_SEPARATOR );
      }

      return sbResult.toString();
   }

   private static String escapeBackslashes( String sValue ) {
      // Every run of one or two backslashes or slashes becomes a single escaped backslash; for
      // example "C:\\src/a" becomes "C:\\\\src\\\\a", with two backslash characters per separator.
      if( sValue.contains( "\\" ) ) {
         sValue = sValue.replace( "\\", "/" );
         sValue = sValue.replace( "//", "/" );
         sValue = sValue.replace( "/", "\\\\" );
      }
      return sValue;
   }
}
