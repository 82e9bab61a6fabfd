package com.ellelia.xtest.common.ui.importers;

import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.preferences.GeneralPreferences;
import com.ellelia.xtest.common.preferences.IGeneralPreferences;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.services.ServiceContextLocalData;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.xeditors.custom.DateChooserControl;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Gathers all preferences for task importing.
 */
public class ImportPreferences {

  private IParasoftServiceContext _context = null;

  private IParasoftPreferenceStore _store = null;

  private static final char SEP = ',';

  private static final String DEFAULT_HOUR = "09";
  private static final String DEFAULT_MINUTE = "00";

  /**
   * Constructor. 
   * @param context Service context, must not be <code>null</code>.
   */
  protected ImportPreferences( IParasoftServiceContext context ) {
    _context = context;
    // Runs the one-time migration as soon as the context instance exists, so every getter below
    // already sees the enabled flags it sets.
    update();
  }

  /**
   * Returns instance of this class for the given context. Instance will be added to context, if
   * there is no instance of object for this context.
   * @param context Service context, must not be <code>null</code>.
   * @return Singleton of this class for the given context.
   */
  public static ImportPreferences get( IParasoftServiceContext context ) {
    // One instance per context, keyed by this class name; two threads racing here could each
    // create and register their own instance.
    ImportPreferences prefs = (ImportPreferences)ServiceContextLocalData.getContextData(context,
                                                                                        ImportPreferences.class.getName());
    if( prefs == null ) {
      prefs = new ImportPreferences( context );
      ServiceContextLocalData.addContextData( context, ImportPreferences.class.getName(), prefs );
    }
    return prefs;
  }

  /**
   * Returns task settings preference store.
   * @return Proper preference store.
   */
  public IParasoftPreferenceStore getStore() {
    // The store is fetched lazily and defaults are applied only on the first access, so
    // setDefaults runs at most once per instance.
    if( _store == null ) {
      _store = PreferencesServiceUtil.getPreferencesStore( _context );
      setDefaults( _store );
    }
    return _store;
  }

  /**
   * Returns name of user that should be set as author of all imported tasks.
   * @return Set author name, default user name, or <code>null</code> if author filter is disabled.
   */
  public String getAuthor() {
    if( getStore().getBoolean( "import.tasks.author.enabled" ) ) {
      // While the author is still at its default, the current user name is read on every call
      // instead of the one captured in setDefaults, so a later user name change is picked up.
      if( getStore().isDefault( "import.tasks.author" ) ) {
        IGeneralPreferences prefs = GeneralPreferences.get( _context );
        return prefs.getUserName();
      }
      return getStore().getString( "import.tasks.author" );
    }
    return null;
  }

  /**
   * Returns list of task severities that should be imported.
   * Returns <code>null</code> if the severity filter is disabled or the filter list is empty.
   * @return List of severity ids (ISeverityConsts) or <code>null</code> in case all should be
   *         imported.
   */
  public int[] getSeverities() {
    if( !getStore().getBoolean( "import.tasks.severity.enabled" ) ) {
      return null;
    }

    // An enabled filter with an empty list returns null, which means import all severities rather
    // than none.
    String sSeverities = getStore().getString( "import.tasks.severity" );
    if( UString.isEmpty( sSeverities ) ) {
      return null;
    }

    return toIntArray( sSeverities );
  }

  /**
   * Returns list of task priorities that should be imported or <code>null</code> in case all should be
   * imported.
   * Returns <code>null</code> if the priority filter is disabled or the filter list is empty.
   * @return List of priority ids or <code>null</code> in case all should be
   *         imported.
   */
  public int[] getPriorities() {
    if( !getStore().getBoolean( "import.tasks.priority.enabled" ) ) {
      return null;
    }

    String sPriorities = getStore().getString( "import.tasks.priority" );
    if( UString.isEmpty( sPriorities ) ) {
      return null;
    }

    return toIntArray( sPriorities );
  }

  /**
   * Returns identifier of the saved view on the server that should be used as a filter.
   * @return Proper filter id.
   */
  public int getFilterId() {
    return getStore().getInt( "import.tasks.filter" );
  }

  /**
   * Returns restriction that imported tasks due to date should not be older.
   * @return Date string or <code>null</code>.
   */
  public String getDueDate() {
    if( getStore().getBoolean( "import.tasks.date.enabled" ) ) {
      return getStore().getString( "import.tasks.date" );
    }
    return null;
  }

  /**
   * Returns maximum number of tasks that can be imported.
   * @return Configured limit or <code>-1</code> if number of imported items should not be limited.
   */
  public int getLimit() {
    if( getStore().getBoolean( "import.tasks.limit.enabled" ) ) {
      // A non-numeric limit falls back to -1, meaning no limit, even while the limit flag is on.
      return UInteger.parseInt( getStore().getString( "import.tasks.limit" ),
                                -1 );
    }
    return -1;
  }

  /**
   * Returns service context used for preference store retrieving.
   * @return Used service context.
   */
  public IParasoftServiceContext getContext() {
    return _context;
  }

  /**
   * Set default values for task importers.
   * @param store Preference store to put values, must not be <code>null</code>.
   */
  protected void setDefaults( IParasoftPreferenceStore store ) {
    IGeneralPreferences prefs = GeneralPreferences.get( _context );
    String sUserName = prefs.getUserName();

    // No defaults are set for the severity, priority or filter keys, so they read as the store's
    // own empty or zero values.
    store.setDefault( "import.tasks.date",
                      DateChooserControl.getDefaultValue() );
    store.setDefault( "import.tasks.author.enabled", true );
    store.setDefault( "import.tasks.author", sUserName );
    store.setDefault( "import.tasks.limit.enabled", true );
    store.setDefault( "import.tasks.limit", 500 );
    store.setDefault( "_auto.import.enabled", false );
    store.setDefault( "_auto.import.time.chooser.hour", DEFAULT_HOUR );
    store.setDefault( "_auto.import.time.chooser.minute", DEFAULT_MINUTE );
  }

  /**
   * Transforms string representation of integers list into integer array.
   * @param sValue String of separated integer values, must not be <code>null</code>.
   * @return Array of integer values.
   */
  static int[] toIntArray( String sValue ) {
    // Tokens that do not parse, or parse to zero or less, are dropped, so "3,,x,-1,5" gives {3,
    // 5}; an input with no valid tokens gives an empty array.
    String[] asTokens = sValue.split( String.valueOf( SEP ) );
    List<Integer> values = new ArrayList<>();

    for( String sToken : asTokens ) {
      int value = UInteger.parseInt( sToken );
      if( value > 0 ) {
        values.add( value );
      }
    }
    return UInteger.toIntArray( values );
  }

  /**
   * Transforms collection of integers to string representation of integers list.
   * @param ids List of integers, must not be <code>null</code>.
   * @return String of separated integer values, never <code>null</code>.
   */
  static String toString( List<Integer> ids ) {
    // Writes the format toIntArray reads back, for example [1, 4] gives "1,4" and an empty list
    // gives "".
    StringBuilder sb = new StringBuilder();
    for( Integer id : ids ) {
      if( sb.length() > 0 ) {
        sb.append( SEP );
      }
      sb.append( id.toString() );
    }
    return sb.toString();
  }

  private void update() {
    // The "_import.updated" marker makes this run once per store, not once per instance; it is set
    // before the checks so a stored list is never re-examined.
    if( getStore().getBoolean( "_import.updated" ) ) {
      return;
    }

    getStore().setValue( "_import.updated", true );

    //If severities are set, enable the severity filter flag
    String sSeverities = getStore().getString( "import.tasks.severity" );
    if( !UString.isEmpty( sSeverities ) ) {
      getStore().setValue( "import.tasks.severity.enabled", true );
    }
    //If priorities are set, enable the priority filter flag
    String sPriorities = getStore().getString( "import.tasks.priority" );
    if( !UString.isEmpty( sPriorities ) ) {
      getStore().setValue( "import.tasks.priority.enabled", true );
    }
  }

}
