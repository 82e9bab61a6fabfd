/*
 * Loads deprecated-rule metadata: the provider supplies the file location, a RuleDescriptionParser
 * set up with the current options parses it, and each parsed description is wrapped as a
 * DeprecatedRule. Call setOptions before parseDeprecatedRules for the options to apply.
 */
package com.ellelia.xtest.configuration.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescriptionProvider;
import com.ellelia.xtest.configuration.rules.util.RuleParserUtil;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Parser for deprecated rules.<br>
 * Uses {@link RuleDescriptionParser}.
 */
public final class DeprecatedRuleParser {

  private final IRuleDescriptionProvider _provider;
  /**
   * Default options are used until setOptions replaces them.
   */
  private RuleParserUtil.RuleParsingOptions _options = new RuleParserUtil.RuleParsingOptions();

  //=============================================================================================

  public DeprecatedRuleParser( IRuleDescriptionProvider provider ) {
    _provider = provider;
  }

  //=============================================================================================

  public void setOptions( RuleParserUtil.RuleParsingOptions options ) {
    // Rejecting null keeps _options always usable by the parser.
    if( options == null ) {
      throw new IllegalArgumentException( "Null options are not allowed, use defaults." );
    }

    _options = options;
  }

  //=============================================================================================

  /**
   * Reads provided deprecated rule metadata file.
   * @return found deprecated rules
   */
  public List<DeprecatedRule> parseDeprecatedRules() {
    List<DeprecatedRule> result = new ArrayList<DeprecatedRule>();

    URL file = _provider.getDeprecatedRulesFile();
    // A missing file gives an empty list, never null.
    if( file == null ) { return result; }

    // A new parser is created on each call.
    RuleDescriptionParser parser = new RuleDescriptionParser( _provider );
    parser.setOptions( _options );

    try {
      parser.parseFile( file );

      List<IRuleDescription> rules = parser.getRules();
      for( IRuleDescription rule : rules ) {
        result.add( new DeprecatedRule( rule ) );
      }
    }
    catch( IOException e ) {
      // An I/O failure is only logged, and the list built so far is returned without throwing.
      Logger.getLogger().warn( e );
    }

    return result;
  }

}
