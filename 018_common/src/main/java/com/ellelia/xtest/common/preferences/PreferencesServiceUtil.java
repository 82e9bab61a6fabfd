package com.ellelia.xtest.common.preferences;

import com.ellelia.xtest.common.services.IStorableServiceContext;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsProvider;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PreferencesServiceUtil 
{
  private PreferencesServiceUtil(){}
  
  /**
   * Preferences service property.
   */
  public static final String PREFERENCES_ID_PROPERTY = "preferences.id";

  /**
   * Get IPreferences service for specified preferences ID. 
   * 
   * @param sPreferencesId - the preferences ID
   * @param context - IParasoftServiceContext instance.
   * @return IPreferences instance.
   */
  public static IPreferences getPreferences( String sPreferencesId,
                                             IParasoftServiceContext context )
  {
    // With several services matching this id, the first one returned is used.
    List<IPreferences> providers = ServiceUtil.getServices( 
        IPreferences.class,
        context,
        ServiceUtil.createPropertyFilter( PREFERENCES_ID_PROPERTY, sPreferencesId ) );
    if( providers.size() > 0 ) {
      return providers.get( 0 );
    }
    Logger.getLogger().warn( "Can not get IPreferences for:" + sPreferencesId );
    return null;
  }
  
  /**
   * Get IPreferences service for specified preferences type. 
   * 
   * @param <T> preferences type
   * @param preferencesClazz Preferences class instance. 
   *          It must have PREFERENCES_ID static field defined with supported IPreferences preferences ID. 
   * @param context - IParasoftServiceContext instance.
   * @return IPreferences instance.
   */
  @SuppressWarnings("unchecked")
  public static <T extends IPreferences> T getPreferences( Class<T> preferencesClazz,
                                                           IParasoftServiceContext context )
  {
    String sPreferencesId = getPreferencesId( preferencesClazz );
    String sFilter = null;
    if( sPreferencesId != null ) {
      sFilter = ServiceUtil.createPropertyFilter( PREFERENCES_ID_PROPERTY, sPreferencesId );
    }
    
    List<IPreferences> providers = ServiceUtil.getServices( 
        IPreferences.class,
        context,
        sFilter);
    int size = providers.size();
    // A single match is returned without a type check, so a provider of another class causes a
    // ClassCastException at the caller.
    if( size == 1 ) {
      return (T)providers.get( 0 );
    } else if( size > 1 ) {       
      for( IPreferences p : providers ) {
        // With several matches the one whose class fits the requested type is chosen. If none
        // fits, null is returned without the warning below.
        if( preferencesClazz.isAssignableFrom(p.getClass()) ) {
          return (T)p;  
        }  
      }
      return null;
    }    
    
    Logger.getLogger().warn( "Can not get IPreferences for:" + sPreferencesId );
    return null;
  }

  /**
   * Get preferences ID from preferences class.
   * @param preferencesClazz - preferences class
   * @return preferences ID or null if can not be read.
   */
  public static String getPreferencesId( Class<? extends IPreferences> preferencesClazz ) 
  {
    String sPreferencesId = null;
    try {
      // Only a field declared directly on this class is found, not one on a superclass. A missing
      // field leaves the id null, so all services go unfiltered.
      Field preferencesIdField = preferencesClazz.getDeclaredField("PREFERENCES_ID");      
      if( preferencesIdField != null ) {
        // The field must be static, because it is read with a null instance.
        sPreferencesId = (String)preferencesIdField.get( null );
      }      
    } catch (SecurityException e) {
      Logger.getLogger().error( e );
    } catch (NoSuchFieldException e) {
      Logger.getLogger().error( e );
    } catch (IllegalArgumentException e) {
      Logger.getLogger().error( e );
    } catch (IllegalAccessException e) {
      Logger.getLogger().error( e );
    }
    return sPreferencesId;
  }

  /**
   * Retrieves the preference store for given service context.
   *
   * @param context Service context defined by the caller.
   * @return preference store for this context or a new preference
   *         store if a store for given context does not exist.
   */
  public static IParasoftPreferenceStore getPreferencesStore( IParasoftServiceContext context )
  {
    IParasoftPreferenceStore store = null;
    if( context instanceof IStorableServiceContext ) {
      store = ((IStorableServiceContext)context).getStore();
    }
    if( store == null ) {
      // Without a stored context store, a new empty store is returned, so the caller's patches are
      // not saved anywhere shared.
      store = PPreferenceStore.getCleanInstance();
    }    
    return store;
  }
  
  /**
   * Retrieves the preferences store for specified preferences ID 
   * that contains user not default values for given context.  
   *
   * @param context Service context defined by the caller.
   * @param sPreferencesId - preferences ID
   * @return preference store for this context or a new preference
   *         store if a store for given context does not exist.
   */
  public static IParasoftPreferenceStore getPatchedPreferencesStore( IParasoftServiceContext context,
                                                                    String sPreferencesId )
  {
    IParasoftPreferenceStore store = getPreferencesStore( context );
    IPreferences preferences = getPreferences( sPreferencesId, context );
    if( preferences != null ) {
      ILocalSettingsProvider lsProvider = preferences.getLocalSettingsProvider();
      if( lsProvider != null ) {
        lsProvider.patchStore( store );
      }
    } else {
      Logger.getLogger().error( "Can not get IPreferences service" );
    }    
    return store;
  }
  
  /**
   * Get all IPreferences services, they has local settings provider defined. 
   * @param context - IParasoftServiceContext instance, used to obtain IPreferences services.
   * @return List of IPreferences services.
   */
  public static List<IPreferences> getPreferencesWithLocalSettings( IParasoftServiceContext context )
  {
    List<IPreferences> preferencesList = ServiceUtil.getServices( IPreferences.class, context );
    // Returns an empty list rather than null, so callers can iterate without checking.
    if( preferencesList == null ) {
      Logger.getLogger().warn( "Can not get IPreferences services" );
      return Collections.emptyList();
    }
    List<IPreferences> lsPreferencesList = new ArrayList<IPreferences>();
    for( IPreferences preferences : preferencesList ) {
      ILocalSettingsProvider lsProvider = preferences.getLocalSettingsProvider();
      if (lsProvider == null ) {
        continue;
      }
      lsPreferencesList.add(preferences);
    }
    return lsPreferencesList;
  }
  
  /**
   * Patch preferences store with local settings for given preferences ID.
   * @param store - IParasoftPreferenceStore instance to be patched.
   * @param context - IParasoftServiceContext instance, used to obtain IPreferences service.
   * @param sPreferencesId - the preferences ID.
   */
  public static void patchPreferencesStore( IParasoftPreferenceStore store,
                                            IParasoftServiceContext context,
                                            String sPreferencesId )
  {
    IPreferences preferences = getPreferences( sPreferencesId, context );
    if( preferences != null ) {
      ILocalSettingsProvider lsProvider = preferences.getLocalSettingsProvider();
      if( lsProvider != null ) {
        lsProvider.patchStore( store );
      }
    } else {
      Logger.getLogger().error( "Can not get IPreferences service" );
    }
  }
}
