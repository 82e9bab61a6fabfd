package com.ellelia.xtest.configuration.api.rules.mapping;

import com.ellelia.xtest.configuration.api.rules.IClonedRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IMappedRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRulesService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages mapped rules.
 */
public class MappedRulesHelper {
  /**
   * Built on the first lookup and never rebuilt, so rules the service returns later are not
   * indexed. Keys are original rule ids; each value lists every rule mapped or cloned from that
   * original.
   */
  private Map<String, Collection<IRuleDescription>> _mappedRules = null;
  private final IRulesService _service;

  public MappedRulesHelper( IRulesService rules ) {
    _service = rules;
  }

  /**
   * Get mapped rules from the given rule.
   * 
   * @param rule
   *          rule to get mapped rules from. It can be mapped or original rule.
   * @return mapped rules, or <code>null</code> if no rules are mapped from the given rule.
   */
  public synchronized Collection<IRuleDescription> getMappedRules( IRuleDescription rule ) {
    // Looks up by the rule's own id, so a rule only gets results if other rules were mapped or
    // cloned from its id.
    return getMappedRules( rule.getRuleId() );
  }

  /**
   * Get mapped rules from the given rule ID.
   * 
   * @param sRuleId
   *          rule ID to get mapped rules from
   * @return mapped rules, or <code>null</code> if no rules are mapped from the given rule.
   */
  public synchronized Collection<IRuleDescription> getMappedRules( String sRuleId ) {
    // The method is synchronized, so concurrent first calls build the index only once.
    if( _mappedRules == null ) {
      _mappedRules = new HashMap<String, Collection<IRuleDescription>>();
      // One pass groups every derived rule under its original's id, keeping the service's order.
      List<IRuleDescription> allRules = _service.getRules();
      for( IRuleDescription item : allRules ) {
        IRuleDescription original = getOriginalRule( item );
        // Rules that are neither mapped nor cloned have no original and are not indexed.
        if( original == null ) {
          continue;
        }
        String sOriginalId = original.getRuleId();
        Collection<IRuleDescription> mappings = _mappedRules.get( sOriginalId );
        if( mappings == null ) {
          mappings = new ArrayList<IRuleDescription>();
          _mappedRules.put( sOriginalId, mappings );
        }
        mappings.add( item );
      }
    }
    // Null for ids with no derived rules, including ids unknown to the service.
    return _mappedRules.get( sRuleId );
  }

  /**
   * Returns original rule.
   * 
   * @param rule
   *          rule to get original from.
   * @return original rule.
   */
  public static IRuleDescription asOriginalRule( IRuleDescription rule ) {
    // Falls back to the rule itself, so the result is not null whenever the argument is not null.
    IRuleDescription original = getOriginalRule( rule );
    if( original != null ) {
      return original;
    }
    return rule;
  }

  /**
   * Returns original rule of the given cloned/mapped rule.
   * 
   * @param rule
   *          rule to get original from.
   * @return original rule, or <code>null</code> if the given rule is not a mapped nor cloned rule.
   */
  public static IRuleDescription getOriginalRule( IRuleDescription rule ) {
    // The clone check runs first, so a rule implementing both interfaces resolves through
    // IClonedRuleDescription.
    if( rule instanceof IClonedRuleDescription ) {
      return ((IClonedRuleDescription)rule).getOriginal();
    } else if( rule instanceof IMappedRuleDescription ) {
      return ((IMappedRuleDescription)rule).getOriginal();
    }
    // else: original rule (i.e. not mapped, not cloned)
    return null;
  }
}
