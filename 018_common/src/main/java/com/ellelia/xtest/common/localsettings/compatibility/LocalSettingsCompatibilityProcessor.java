/*
 * Sorts setting keys into compatibility outcomes and supplies the data needed to act on them.
 * Rules arrive as Properties through addRules, which routes each rule type into one of three lists
 * of key matchers. Keys that begin with one of a fixed set of deprecated prefixes are handled
 * without any rule. validate checks the prefix first, then the upgrade, adjustment and removal
 * lists in that order, and the first match decides the outcome. upgrade and getAdjustmentMessage
 * are meant for keys that validate placed in the matching category, and they throw when no rule
 * exists.
 */
package com.ellelia.xtest.common.localsettings.compatibility;

import com.ellelia.xtest.common.localsettings.matchers.RuleMatchersFactory;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.configuration.api.IPreferenceCompatibilityRules;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * Compatibility processor is used when dealing with cases in which older
 * settings or setting values may contain keys and values that are not supported
 * in new jtest version.
 * 
 * This class is thread-safe for read-only operations. It is the client
 * responsibility to ensure that all changes are correctly sequenced so that the
 * processor does not change during asynchronous execution of compatibility
 * rules.
 */
public class LocalSettingsCompatibilityProcessor
{
  /**
   * Rules from RenamedKeys properties; each maps a key rule to the replacement key name that
   * upgrade returns.
   */
  private final List<UpgradeRule> _toUpgrade;
  /**
   * Rules from IncompatibleKeys properties, each with an optional per-key message.
   */
  private final List<KeyCompatibilityRule> _toAdjust;
  /**
   * Rules from UnsupportedKeys properties; they never carry a message.
   */
  private final List<KeyCompatibilityRule> _toRemove;

  /**
   * Checked with startsWith in array order, so the first listed prefix a key begins with is the
   * one reported in the adjustment message.
   */
  private static final String[] DEPRECATED_PREFIXES = {
      "results.", //$NON-NLS-1$
      "com.ellelia.eclipse.util.core.", //$NON-NLS-1$
      "com.ellelia.eclipse.checker.core." //$NON-NLS-1$
  };

  public LocalSettingsCompatibilityProcessor()
  {
    _toUpgrade = new ArrayList<UpgradeRule>();
    _toAdjust = new ArrayList<KeyCompatibilityRule>();
    _toRemove = new ArrayList<KeyCompatibilityRule>();
  }

  /**
   * A null rules set is ignored, so a service may return null for types it does not provide.
   * Calling again with the same type appends more rules rather than replacing the earlier ones.
   */
  public void addRules( IPreferenceCompatibilityRules.CompatibilityRulesType type, Properties rules, Properties messages )
  {
    if( rules == null ) {
      return;
    }

    switch( type ) {
      case RenamedKeys:
        addToUpgrade( rules );
        break;
      case IncompatibleKeys:
        addToAdjust( rules, messages );
        break;
      case UnsupportedKeys:
        addToRemove( rules );
        break;
      // Reached only for a rule type this switch does not know; its rules are dropped after the
      // warning.
      default:
        Logger.getLogger().warn( "Unsupported rule type " + type ); //$NON-NLS-1$
        break;
    }
  }

  private void addToUpgrade( Properties rules )
  {
    for( Enumeration<?> propertyNames = rules.propertyNames(); propertyNames.hasMoreElements(); ) {
      String sKey = (String)propertyNames.nextElement();
      String sVal = rules.getProperty( sKey );
      _toUpgrade.add( new UpgradeRule( sKey, sVal ) );
    }
  }

  /**
   * The message is looked up by the exact rule string, so a rule with no entry in messages, or any
   * rule when messages is null, gets a null message.
   */
  private void addToAdjust( Properties rules, Properties messages )
  {
    for( Enumeration<?> propertyNames = rules.propertyNames(); propertyNames.hasMoreElements(); ) {
      String sKey = (String)propertyNames.nextElement();
      String sMessage = messages == null ? null : messages.getProperty( sKey );
      _toAdjust.add( new KeyCompatibilityRule( sKey, sMessage ) );
    }
  }

  private void addToRemove( Properties rules )
  {
    for( Enumeration<?> propertyNames = rules.propertyNames(); propertyNames.hasMoreElements(); ) {
      String sKey = (String)propertyNames.nextElement();
      _toRemove.add( new KeyCompatibilityRule( sKey, null ) );
    }
  }

  /**
   * Order sets precedence: a key matching both an upgrade rule and a removal rule is reported as
   * KeyToUpgrade, and a key such as "results.foo" is reported as PrefixedKey whatever rules match
   * it. sKey must be non-null, since the prefix check calls startsWith on it.
   */
  public CompatibilityResult validate( String sKey )
  {
    if( hasDeprecatedPrefix( sKey ) ) {
      return CompatibilityResult.PrefixedKey;
    }

    if( null != findRule( sKey, _toUpgrade ) ) {
      return CompatibilityResult.KeyToUpgrade;
    }

    if( null != findRule( sKey, _toAdjust ) ) {
      return CompatibilityResult.KeyToAdjust;
    }

    if( null != findRule( sKey, _toRemove ) ) {
      return CompatibilityResult.KeyToRemove;
    }

    return CompatibilityResult.OK;
  }

  private static boolean hasDeprecatedPrefix( String sKey )
  {
    if( getDeprecatedPrefix( sKey ) != null ) {
      return true;
    }
    return false;
  }

  private static String getDeprecatedPrefix( String sKey )
  {
    for( String sBackCompatibilityPrefix : DEPRECATED_PREFIXES ) {
      if( sKey.startsWith( sBackCompatibilityPrefix ) ) {
        return sBackCompatibilityPrefix;
      }
    }
    return null;
  }

  /**
   * Returns the replacement key name, not a value. Call it only for keys that validate reported as
   * KeyToUpgrade; any other key with no matching upgrade rule throws.
   */
  public String upgrade( String sKey )
  {
    UpgradeRule rule = findRule( sKey, _toUpgrade );
    if( rule == null ) {
      throw new IllegalArgumentException( "No upgrade rule for " + sKey ); //$NON-NLS-1$
    }
    return rule.getUpgradedValue();
  }

  /**
   * @param sKey the key to be adjusted
   * @return the adjustment message associated with the key
   * @throws IllegalArgumentException when no message can be found for the key
   */
  public String getAdjustmentMessage( String sKey )
  {
    // Prefixed keys get a formatted message that names the prefix, for example "results." for
    // "results.foo", and need no adjustment rule.
    if( hasDeprecatedPrefix( sKey ) ) {
      return NLS.getFormatted( Messages.LocalSettingsCompatibilityUtil_RemovePrefix,
          getDeprecatedPrefix( sKey ) );
    }

    // A matching rule whose message was absent returns null here rather than throwing.
    KeyCompatibilityRule rule = findRule( sKey, _toAdjust );
    if( rule == null ) {
      throw new IllegalArgumentException( "No adjustment rule for " + sKey ); //$NON-NLS-1$
    }
    return rule.getMessage();
  }

  /**
   * Linear scan that returns the first rule, in insertion order, whose matcher accepts the key, or
   * null; it is used for all three rule lists.
   */
  private static <T extends KeyCompatibilityRule> T findRule( String sKey, Collection<T> toUpgrade )
  {
    for( T rule : toUpgrade ) {
      if( rule.keyMatches( sKey ) ) {
        return rule;
      }
    }
    return null;
  }

  public static enum CompatibilityResult
  {
    OK, KeyToUpgrade, KeyToAdjust, KeyToRemove, PrefixedKey
  }

  /**
   * Pairs a matcher, chosen by RuleMatchersFactory from the rule string, with an optional message.
   * Keys are compared through the matcher, not by string equality.
   */
  private static class KeyCompatibilityRule
  {
    private final RuleMatchersFactory.IRuleMatcher _keyMatcher;
    private final String _sMessage;

    public KeyCompatibilityRule( String sKeyRule, String sMessage )
    {
      _keyMatcher = RuleMatchersFactory.assignMatcher( sKeyRule );
      _sMessage = sMessage;
    }

    public boolean keyMatches( String sKey )
    {
      return _keyMatcher.matches( sKey );
    }

    public String getMessage()
    {
      return _sMessage;
    }
  }

  /**
   * Reuses the parent's key matching and adds the replacement key; its message is always null.
   */
  private static final class UpgradeRule extends KeyCompatibilityRule
  {
    private final String _sUpgradedValue;

    public UpgradeRule( String sOldKeyRule, String sUpgradeRule )
    {
      super( sOldKeyRule, null );
      _sUpgradedValue = sUpgradeRule;
    }

    public String getUpgradedValue()
    {
      return _sUpgradedValue;
    }
  }

}
