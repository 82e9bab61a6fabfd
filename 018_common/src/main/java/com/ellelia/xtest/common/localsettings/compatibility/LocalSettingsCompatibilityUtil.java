/*
 * Applies the compatibility rules from every registered IPreferenceCompatibilityRules service to a
 * set of settings, either a plain Properties object or a preference store. It edits that set in
 * place and reports each change on a console. Both entry points wrap their input in the private
 * IProperties adapter, build a processor from the services, classify every key, then act on each
 * category. All keys are classified before any key is changed. Categories are handled in the
 * declaration order of CompatibilityResult: renamed keys move to their new names, adjusted,
 * unsupported and prefixed keys are removed with a console line, and keys judged OK are left
 * alone.
 */
package com.ellelia.xtest.common.localsettings.compatibility;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.localsettings.compatibility.LocalSettingsCompatibilityProcessor.CompatibilityResult;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.preferences.PreferenceStoreUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.configuration.api.IPreferenceCompatibilityRules;
import com.ellelia.xtest.configuration.api.IPreferenceCompatibilityRules.CompatibilityRulesType;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.PreferenceChangeDisallowedException;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public final class LocalSettingsCompatibilityUtil
{
  private LocalSettingsCompatibilityUtil()
  {
  }

  /**
   * Edits the given Properties object directly; no copy is made.
   */
  public static void checkCompatibility( Properties propertiesToCheck, IConsole console )
  {
    IProperties props = new PropertiesWrapper( propertiesToCheck );
    LocalSettingsCompatibilityProcessor processor = setupProcessor( props );
    performCompatibilityCheck( processor, props, console );
  }

  public static void checkCompatibility( IParasoftPreferenceStore store, IConsole console )
  {
    // If the store disallows the change, the error is logged and the check is skipped; the group
    // change is ended in any case, so listeners that already began it are released.
    try {
      store.beginPropertiesGroupChange();
      IProperties props = new PreferenceStoreWrapper( store );
      LocalSettingsCompatibilityProcessor processor = setupProcessor( props );
      performCompatibilityCheck( processor, props, console );
    }
    catch( PreferenceChangeDisallowedException ex ) {
      Logger.getLogger().error( ex );
    }
    finally {
      store.endPropertiesGroupChange();
    }
  }

  private static void performCompatibilityCheck( LocalSettingsCompatibilityProcessor processor,
      IProperties propertiesToCheck, IConsole console )
  {
    // A TreeMap keyed by the enum orders categories by declaration, so upgrades run before
    // adjustments, removals and prefixed removals, and the console groups appear in that order.
    Map<CompatibilityResult, SortedSet<String>> resultsMap = new TreeMap<CompatibilityResult, SortedSet<String>>();
    collectCheckResults( processor, propertiesToCheck, resultsMap );

    for( Iterator<Entry<CompatibilityResult, SortedSet<String>>> iterator = resultsMap.entrySet()
        .iterator(); iterator.hasNext(); ) {
      final Entry<CompatibilityResult, SortedSet<String>> entry = iterator.next();
      CompatibilityResult result = entry.getKey();
      Collection<String> collectedKeys = entry.getValue();
      if( collectedKeys.isEmpty() ) {
        continue;
      }
      // OK has no case, so keys that passed validation are neither changed nor reported.
      switch( result ) {
        case KeyToUpgrade:
          processUpgrade( collectedKeys, processor, propertiesToCheck, console );
          break;
        case KeyToAdjust:
          processAdjustment( collectedKeys, processor, propertiesToCheck, console );
          break;
        case KeyToRemove:
          processRemoval( collectedKeys, propertiesToCheck, console );
          break;
        case PrefixedKey:
          processPrefixedRemoval( collectedKeys, processor, propertiesToCheck, console );
          break;
      }
    }
  }

  private static void processUpgrade( Collection<String> keys,
      LocalSettingsCompatibilityProcessor processor, IProperties properties, IConsole console )
  {
    console.writeln( Messages.LocalSettingsCompatibilityUtil_UpgradingKeys,
        MessageSeverity.NORMAL );
    for( String sKey : keys ) {
      // The value is read before the old key is removed, because removal on a preference store
      // resets the key to its default and the original value would be lost.
      String sValue = properties.getProperty( sKey );
      // Every key in this collection was classified KeyToUpgrade through the same rule lookup, so
      // a rule exists and this call does not throw.
      String sNewKey = processor.upgrade( sKey );
      // A blank replacement name leaves the old key in place and only logs a warning.
      if( UString.isEmptyTrimmed( sNewKey ) ) {
        Logger.getLogger().warn( "No new key specified to upgrade " + sKey ); //$NON-NLS-1$
        continue;
      }
      // The old key is dropped even when the new key already exists, and in that case the existing
      // value wins. For example, with old.key=1, a rule renaming it to new.key, and new.key=2
      // already set, old.key is removed and new.key stays 2.
      properties.remove( sKey );
      if( properties.containsKey( sNewKey ) ) {
        String sMsg = NLS.getFormatted( Messages.LocalSettingsCompatibilityUtil_UpgradeKeyPresent,
            sKey, sNewKey );
        console.writeln( "   - " + sMsg, MessageSeverity.NORMAL ); //$NON-NLS-1$
      }
      else {
        properties.setProperty( sNewKey, sValue );
        String sMsg = NLS.getFormatted( "{0} => {1}", sKey, sNewKey ); //$NON-NLS-1$
        console.writeln( "   - " + sMsg, MessageSeverity.NORMAL ); //$NON-NLS-1$
      }
    }
  }

  /**
   * Adjusted keys are removed, not rewritten; the console line carries the rule's message, if it
   * has one.
   */
  private static void processAdjustment( Collection<String> keys,
      LocalSettingsCompatibilityProcessor processor, IProperties properties, IConsole console )
  {
    console.writeln( Messages.LocalSettingsCompatibilityUtil_KeysToAdjust, MessageSeverity.HIGH );
    for( String sKey : keys ) {
      properties.remove( sKey );
      StringBuilder sb = buildMessage( processor, sKey );
      console.writeln( sb.toString(), MessageSeverity.HIGH );
    }
  }

  /**
   * Follows the same flow as adjustment, but the message comes from the prefix branch of
   * getAdjustmentMessage.
   */
  private static void processPrefixedRemoval( Collection<String> keys,
      LocalSettingsCompatibilityProcessor processor, IProperties properties, IConsole console )
  {
    console.writeln( Messages.LocalSettingsCompatibilityUtil_KeysWithDeprecatedPrefixes,
        MessageSeverity.HIGH );
    for( String sKey : keys ) {
      properties.remove( sKey );
      StringBuilder sb = buildMessage( processor, sKey );
      console.writeln( sb.toString(), MessageSeverity.HIGH );
    }
  }

  /**
   * Produces a line of three spaces, a dash and the key, followed by a colon and the message only
   * when the message is non-empty after trimming.
   */
  private static StringBuilder buildMessage( LocalSettingsCompatibilityProcessor processor,
      String sKey )
  {
    StringBuilder sb = new StringBuilder();
    sb.append( "   - " ).append( sKey ); //$NON-NLS-1$
    // Only keys classified KeyToAdjust or PrefixedKey reach this call, and each has a message
    // source, so it does not throw.
    String sAdjustMessage = processor.getAdjustmentMessage( sKey );
    if( UString.isNonEmptyTrimmed( sAdjustMessage ) ) {
      sb.append( ": " ).append( sAdjustMessage ); //$NON-NLS-1$
    }
    return sb;
  }

  /**
   * Unsupported keys have no message, so only the key name is printed.
   */
  private static void processRemoval( Collection<String> keys, IProperties properties,
      IConsole console )
  {
    console.writeln( Messages.LocalSettingsCompatibilityUtil_KeysNotSupported, MessageSeverity.HIGH );
    for( String sKey : keys ) {
      properties.remove( sKey );
      console.writeln( "   - " + sKey, MessageSeverity.HIGH ); //$NON-NLS-1$
    }
  }

  private static void collectCheckResults( LocalSettingsCompatibilityProcessor processor,
      IProperties propertiesToCheck,
      Map<CompatibilityResult, SortedSet<String>> checkResult )
  {
    // For a Properties input this is the live object. Nothing is changed until every key is
    // classified, so the enumeration sees the original key set.
    Properties props = propertiesToCheck.toProperties();
    for( Enumeration<?> propertiesNames = props.propertyNames(); propertiesNames.hasMoreElements(); ) {
      String sKey = (String)propertiesNames.nextElement();
      // skip commented-out keys
      if( UString.startsWithIgnoreCase( UString.trim( sKey ), "#" ) ) { //$NON-NLS-1$
        continue;
      }
      // Every key that is not commented out gets an entry, OK keys included, so each set is
      // created holding at least one key.
      CompatibilityResult result = processor.validate( sKey );
      SortedSet<String> checkedSettings = checkResult.get( result );
      if( checkedSettings == null ) {
        checkedSettings = new TreeSet<String>();
        checkResult.put( result, checkedSettings );
      }
      checkedSettings.add( sKey );
    }
  }

  /**
   * Asks each service for every rule type and passes a fresh snapshot of the current settings each
   * time, so the rules a service returns can depend on those settings. Messages are requested only
   * for IncompatibleKeys.
   */
  private static LocalSettingsCompatibilityProcessor setupProcessor( IProperties preferences )
  {
    LocalSettingsCompatibilityProcessor processor = new LocalSettingsCompatibilityProcessor();
    List<IPreferenceCompatibilityRules> servicesList = ServiceUtil
        .getServices( IPreferenceCompatibilityRules.class );
    for( IPreferenceCompatibilityRules service : servicesList ) {
      for( CompatibilityRulesType type : IPreferenceCompatibilityRules.CompatibilityRulesType
          .values() ) {
        Properties rules = service.getRules( type, preferences.toProperties() );
        Properties messages = CompatibilityRulesType.IncompatibleKeys == type
            ? service.getIncompatibleKeysMessages( preferences.toProperties() )
            : null;
        processor.addRules( type, rules, messages );
      }
    }

    return processor;
  }

  /**
   * Internal abstraction layer over common interface of {@link Properties} and {@link IParasoftPreferenceStore}.
   */
  private static interface IProperties
  {
    void remove( String sKey );

    void setProperty( String sKey, String sValue );

    String getProperty( String sKey );

    boolean containsKey( String sKey );

    Properties toProperties();
  }

  /**
   * Adapts a preference store; removing a key resets it to its default instead of deleting it.
   */
  private static final class PreferenceStoreWrapper implements IProperties
  {
    private final IParasoftPreferenceStore _store;

    private PreferenceStoreWrapper( IParasoftPreferenceStore store )
    {
      _store = store;
    }

    @Override
    public void remove( String sKey )
    {
      _store.setToDefault( sKey );
    }

    @Override
    public void setProperty( String sKey, String sValue )
    {
      _store.setValue( sKey, sValue );
    }

    @Override
    public String getProperty( String sKey )
    {
      return _store.getString( sKey );
    }

    @Override
    public boolean containsKey( String sKey )
    {
      return _store.contains( sKey );
    }

    @Override
    public Properties toProperties()
    {
      return PreferenceStoreUtil.toProperties( _store, false );
    }
  }

  /**
   * Adapts a Properties object; each operation acts directly on the wrapped instance, and
   * toProperties returns that same instance.
   */
  private static final class PropertiesWrapper implements IProperties
  {
    private final Properties _props;

    private PropertiesWrapper( Properties props )
    {
      _props = props;
    }

    @Override
    public void remove( String sKey )
    {
      _props.remove( sKey );
    }

    @Override
    public void setProperty( String sKey, String sValue )
    {
      _props.setProperty( sKey, sValue );
    }

    @Override
    public String getProperty( String sKey )
    {
      return _props.getProperty( sKey );
    }

    @Override
    public boolean containsKey( String sKey )
    {
      return _props.containsKey( sKey );
    }

    @Override
    public Properties toProperties()
    {
      return _props;
    }
  }
}
