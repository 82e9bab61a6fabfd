package com.ellelia.xtest.configuration.rules;

import com.ellelia.xtest.configuration.api.rules.ICategoryDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescriptionProvider;
import com.ellelia.xtest.configuration.api.rules.RuleScope;
import com.ellelia.xtest.configuration.rules.util.RuleParserUtil;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the rule and category descriptions of a rules file (<code>rules</code> root, nested
 * <code>category</code> elements named by <code>name</code>, <code>rule</code> elements with
 * <code>id</code>, <code>header</code>, <code>severity</code>, <code>scope</code>,
 * <code>quickfix</code> and other attributes, and the rule body elements). Rule and category ids
 * are the full ids: the enclosing category ids joined with the provider's separator.
 */
public class RuleDescriptionParser {

  private final IRuleDescriptionProvider _provider;
  /**
   * Never null: setOptions rejects null, and the defaults apply until it is called.
   */
  private RuleParserUtil.RuleParsingOptions _options = new RuleParserUtil.RuleParsingOptions();
  /**
   * Accumulates over parseFile calls; duplicate ids are dropped only within one file.
   */
  private final List<IRuleDescription> _rules = new ArrayList<IRuleDescription>();
  private final List<ICategoryDescription> _categories = new ArrayList<ICategoryDescription>();

  public RuleDescriptionParser( IRuleDescriptionProvider provider ) {
    _provider = provider;
  }

  public void setOptions( RuleParserUtil.RuleParsingOptions options ) {
    if( options == null ) {
      throw new IllegalArgumentException( "Null options are not allowed, use defaults." ); //$NON-NLS-1$
    }
    _options = options;
  }

  /**
   * Reads the rules file of the provider; a file that cannot be read is logged and gives no rules.
   */
  public void parse() {
    URL rulesFile = _provider.getRulesFile();
    if( rulesFile == null ) {
      Logger.getLogger().warn( "No rules file for provider: " + _provider.getProviderId() ); //$NON-NLS-1$
      return;
    }
    try {
      parseFile( rulesFile );
    } catch( IOException e ) {
      Logger.getLogger().warn( e );
    }
  }

  /**
   * Reads the rules file; the rules and categories are added only when the whole file is read.
   */
  public void parseFile( URL file ) throws IOException {
    // Translations are loaded first so that they win over the attribute values of headers and
    // descriptions.
    RuleFileHandler handler = new RuleFileHandler( RuleIntlUtil.loadIntlProperties( file ) );
    // If the parse throws, the handler is discarded and nothing from this file is added.
    RuleParserUtil.saxParse( file, handler, _options );
    // In order of first appearance in the file.
    _rules.addAll( handler._rules.values() );
    _categories.addAll( handler._categories.values() );
  }

  public List<IRuleDescription> getRules() {
    return _rules;
  }

  public List<ICategoryDescription> getCategories() {
    return _categories;
  }

  private final class RuleFileHandler extends DefaultHandler {

    private final Properties _intlProperties;
    private final Map<String, IRuleDescription> _rules = new LinkedHashMap<String, IRuleDescription>();
    private final Map<String, ICategoryDescription> _categories = new LinkedHashMap<String, ICategoryDescription>();
    private final Stack<String> _categoryStack = new Stack<String>();
    private RuleDescription _currentRule = null;
    private DOMRuleDescriptionBody _currentBody = null;
    /**
     * 0 outside a rule, 1 on the rule element itself and more inside its body.
     */
    private int _ruleDepth = 0;

    RuleFileHandler( Properties intlProperties ) {
      _intlProperties = intlProperties;
    }

    @Override
    public void startElement( String sUri, String sLocalName, String sQName, Attributes attributes ) {
      // Inside a rule every element is body content, even one named rule or category.
      if( _ruleDepth > 0 ) {
        _ruleDepth++;
        // The body is null for a skipped rule, but its elements are still counted so the depth
        // stays right.
        if( _currentBody != null ) {
          _currentBody.startElement( sQName, attributes, _currentRule.getRuleId(), _intlProperties );
        }
      } else if( IRuleConstants.RULE_TAG.equals( sQName ) ) {
        _ruleDepth = 1;
        _currentRule = createRule( attributes );
        // A skipped rule gets no body, so its content is read and then dropped.
        _currentBody = _currentRule != null ? new DOMRuleDescriptionBody() : null;
      } else if( IRuleConstants.CATEGORY_TAG.equals( sQName ) ) {
        startCategory( attributes );
      }
    }

    @Override
    public void endElement( String sUri, String sLocalName, String sQName ) {
      if( _ruleDepth > 1 ) {
        _ruleDepth--;
        if( _currentBody != null ) {
          _currentBody.endElement();
        }
      } else if( _ruleDepth == 1 ) {
        _ruleDepth = 0;
        // The body is non-null whenever the rule is, and an empty body leaves the rule's body
        // null.
        if( (_currentRule != null) && !_currentBody.isEmpty() ) {
          _currentRule.setBody( _currentBody );
        }
        _currentRule = null;
        _currentBody = null;
      } else if( IRuleConstants.CATEGORY_TAG.equals( sQName ) && !_categoryStack.isEmpty() ) {
        _categoryStack.pop();
      }
    }

    private void startCategory( Attributes attributes ) {
      String sName = attributes.getValue( IRuleConstants.NAME_ATTR );
      String sParentId = _categoryStack.isEmpty() ? null : _categoryStack.peek();
      // For example, parent "a" and name "b" with separator '.' give "a.b"; without a parent the
      // id is the name itself.
      String sCategoryId = getFullId( sParentId, sName );
      // Pushed even when the id is null, so that the matching end pops it.
      _categoryStack.push( sCategoryId );
      // A translated description wins; the attribute is only the default.
      String sDescription = _intlProperties.getProperty( RuleIntlUtil.getCategoryDescriptionKey( sCategoryId ),
        attributes.getValue( IRuleConstants.DESCRIPTION_ATTR ) );
      // A repeated category keeps its first description, but rules inside it still get its id.
      if( (sCategoryId != null) && !_categories.containsKey( sCategoryId ) ) {
        _categories.put( sCategoryId, new CategoryDescription( sCategoryId, sDescription, _provider.getSeparator() ) );
      }
    }

    private RuleDescription createRule( Attributes attributes ) {
      String sId = attributes.getValue( IRuleConstants.ID_ATTR );
      // A rule without an id is skipped together with its body.
      if( sId == null ) {
        Logger.getLogger().warn( "Missing rule identifier in " + _provider.getRulesFile() ); //$NON-NLS-1$
        return null;
      }
      String sRuleId = getFullId( _categoryStack.isEmpty() ? null : _categoryStack.peek(), sId );
      // Within one file the first rule with a given id wins; later ones are skipped with their
      // bodies.
      if( _rules.containsKey( sRuleId ) ) {
        Logger.getLogger().info( "Skipping rule, same id already exists: " + sRuleId ); //$NON-NLS-1$
        return null;
      }
      RuleDescription rule = new RuleDescription();
      rule.setSeparator( _provider.getSeparator() );
      rule.setRuleId( sRuleId );
      rule.setProviderId( _provider.getProviderId() );
      rule.setAnalyzerId( _provider.getAnalyzerId() );
      for( int i = 0; i < attributes.getLength(); i++ ) {
        String sKey = attributes.getQName( i );
        String sValue = attributes.getValue( i );
        // The id is already applied as the full rule id.
        if( IRuleConstants.ID_ATTR.equals( sKey ) ) {
          continue;
        } else if( IRuleConstants.HEADER_ATTR.equals( sKey ) ) {
          // The translation is looked up by the full rule id.
          rule.setHeader( _intlProperties.getProperty( RuleIntlUtil.getRuleHeaderKey( sRuleId ), sValue ) );
        } else if( IRuleConstants.SEVERITY_ATTR.equals( sKey ) ) {
          try {
            // An unparsable severity is logged and leaves the -1 default.
            rule.setSeverity( Integer.parseInt( sValue.trim() ) );
          } catch( NumberFormatException e ) {
            Logger.getLogger().warn( "Illegal severity of rule " + sRuleId + ": " + sValue ); //$NON-NLS-1$ //$NON-NLS-2$
          }
        } else if( IRuleConstants.SCOPE_ATTR.equals( sKey ) ) {
          // A null from adapt leaves the default line scope.
          RuleScope scope = RuleScope.adapt( sValue );
          if( scope != null ) {
            rule.setScope( scope );
          }
        } else if( IRuleConstants.QUICKFIX_ATTR.equals( sKey ) ) {
          // Only "true", in any case, gives true; any other value gives false.
          rule.setQuickfix( Boolean.parseBoolean( sValue ) );
        } else {
          // Any other attribute is kept as it is, in file order.
          rule.addAttribute( sKey, sValue );
        }
      }
      // The rule is registered only after all of its attributes are read.
      _rules.put( sRuleId, rule );
      return rule;
    }

    private String getFullId( String sParentId, String sId ) {
      if( sParentId == null ) {
        return sId;
      }
      // The separator char is appended as a character; for example, "a" and "b" give "a.b".
      return sParentId + _provider.getSeparator() + sId;
    }
  }

}
