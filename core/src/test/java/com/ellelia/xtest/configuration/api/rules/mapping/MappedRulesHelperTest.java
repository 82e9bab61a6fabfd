package com.ellelia.xtest.configuration.api.rules.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ellelia.xtest.configuration.api.rules.IClonedRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IMappedRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRulesService;
import com.ellelia.xtest.configuration.api.rules.RuleType;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

public class MappedRulesHelperTest {

  @Test
  public void mappedAndClonedRulesAreGroupedUnderTheirOriginal() {
    IRuleDescription original = rule( IRuleDescription.class, "BD-PB-NP", null );
    IRuleDescription mapped = rule( IMappedRuleDescription.class, "CERT-EXP34", original );
    IRuleDescription clone = rule( IClonedRuleDescription.class, "BD-PB-NP-1", original );
    IRuleDescription other = rule( IRuleDescription.class, "NAMING-01", null );
    final List<IRuleDescription> all = Arrays.asList( original, mapped, clone, other );
    // Only getRules is answered. Any other call on this service returns null, and a method with a
    // primitive return type would throw on unboxing it.
    IRulesService service = (IRulesService)Proxy.newProxyInstance( getClass().getClassLoader(),
      new Class<?>[] { IRulesService.class }, ( p, m, a ) -> "getRules".equals( m.getName() ) ? all : null );

    MappedRulesHelper helper = new MappedRulesHelper( service );
    Collection<IRuleDescription> derived = helper.getMappedRules( original );
    // Derived rules come back in the order getRules lists them: the mapped rule first, then the
    // clone.
    assertEquals( Arrays.asList( mapped, clone ), derived );
    // A rule that nothing maps to gives null, not an empty collection.
    assertNull( helper.getMappedRules( "NAMING-01" ) );
    // A mapped rule is not itself an original, so it has no derived rules.
    assertNull( helper.getMappedRules( mapped ) );

    assertSame( original, MappedRulesHelper.asOriginalRule( clone ) );
    // A rule without an original is returned as it is.
    assertSame( other, MappedRulesHelper.asOriginalRule( other ) );
  }

  @Test
  public void ruleTypeValuesRoundTrip() {
    for( RuleType type : RuleType.values() ) {
      // Setting values are matched whatever their case, as the upper-cased value must parse back.
      assertSame( type, RuleType.parseDtpValue( type.toDtpValue() ) );
      assertSame( type, RuleType.parseSettingValue( type.toSettingValue().toUpperCase() ) );
    }
    assertSame( RuleType.FlowAnalysis, RuleType.parseDtpValue( "FA" ) );
    // An unknown value and null both fall back to CodingStandards.
    assertSame( RuleType.CodingStandards, RuleType.parseDtpValue( "unknown" ) );
    assertSame( RuleType.CodingStandards, RuleType.parseSettingValue( null ) );
  }

  private static IRuleDescription rule( Class<? extends IRuleDescription> type, String sId, IRuleDescription original ) {
    return (IRuleDescription)Proxy.newProxyInstance( MappedRulesHelperTest.class.getClassLoader(), new Class<?>[] { type },
      ( p, m, a ) -> {
        switch( m.getName() ) {
          case "getRuleId":
            return sId;
          case "getOriginal":
            return original;
          // Equality and hash are by identity, so two rules never compare equal by id; a null
          // answer here would fail on unboxing.
          case "equals":
            return p == a[0];
          case "hashCode":
            return System.identityHashCode( p );
          case "toString":
            return sId;
          default:
            return null;
        }
      } );
  }
}
