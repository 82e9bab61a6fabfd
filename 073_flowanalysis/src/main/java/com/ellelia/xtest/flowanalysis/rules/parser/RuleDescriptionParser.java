/*
 * Reads a provider's XML rules file with SAX and turns each rule element into a
 * FlowAnalysisRuleDescription. parse or parseFile opens the URL and runs a fresh RuleFileHandler
 * over it; on success, handlerDone copies that handler's rules into the list that getRules
 * returns. The handler keeps a stack of full category ids as elements open and close, builds the
 * current rule from its attributes, and feeds nested elements to a RuleDescriptionBody until the
 * rule closes.
 */
package com.ellelia.xtest.flowanalysis.rules.parser;

import com.ellelia.xtest.configuration.rules.RuleDescriptionBody;
import com.ellelia.xtest.configuration.api.rules.ICategoryDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescriptionProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class RuleDescriptionParser {

  private final IRuleDescriptionProvider _provider;
  /**
   * Accumulates across every parseFile call; duplicate ids are checked only within one file's
   * handler, so the same id from two files appears twice.
   */
  private final List<IRuleDescription> _rules = new ArrayList<>();

  public RuleDescriptionParser(final IRuleDescriptionProvider provider) {
    _provider = provider;
  }

  public void parse() {

    // A failed read is logged as a warning and leaves the list as it was, so callers get no
    // exception.
    try {
      parseFile(_provider.getRulesFile());
    } catch (final IOException e) {
      Logger.getLogger().warn(e);
    }

  }

  public void parseFile(final URL file) throws IOException {
    final RuleFileHandler handler = createHandler();
    // Any failure while opening or parsing, including SAX errors, is rethrown as an IOException
    // carrying only the message, and handlerDone is then skipped, so rules from a partly read file
    // are dropped.
    try (InputStream in = file.openStream();) {
      final SAXParserFactory factory = SAXParserFactory.newInstance();
      // do not resolve external entities or DTDs
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
      final SAXParser parser = factory.newSAXParser();
      parser.parse(in, handler);
    } catch (final Exception e) {
      throw new IOException(e.getMessage());
    }
    handlerDone(handler);
  }

  /**
   * Subclasses can supply their own handler and override handlerDone to collect more than the
   * rules.
   */
  protected RuleFileHandler createHandler() {
    return new RuleFileHandler(_provider);
  }

  protected void handlerDone(final RuleFileHandler handler) {
    final Collection<IRuleDescription> rules = handler.getRules();
    _rules.addAll(rules);
  }

  public List<IRuleDescription> getRules() {
    return _rules;

  }

  protected static class RuleFileHandler extends DefaultHandler {
    private final IRuleDescriptionProvider _provider;
    /**
     * Keyed by full rule id, which both detects duplicates and supplies the result; its values
     * come back in no set order.
     */
    private final Map<String, IRuleDescription> _rules = new HashMap<>();
    private final List<ICategoryDescription> _categories = new ArrayList<>();

    /**
     * The top is the full id of the innermost open category, e.g. "io.leak" for category "leak"
     * nested in "io".
     */
    private final Stack<String> _categoryStack = new Stack<>();

    private FlowAnalysisRuleDescription _currentRule = null;
    /**
     * Both are null outside a rule element; the body is created even when the rule was rejected,
     * so nested elements are still consumed.
     */
    private RuleDescriptionBody _currentBody = null;

    public RuleFileHandler(final IRuleDescriptionProvider provider) {
      _provider = provider;
    }

    Collection<IRuleDescription> getRules() {
      return _rules.values();
    }

    Collection<ICategoryDescription> getCategories() {
      return _categories;
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName,
      final Attributes attributes) {
      if (IRuleConstants.RULE_TAG.equals(qName)) {
        _currentRule = handleRule(attributes);
        _currentBody = new RuleDescriptionBody();
      } else if (IRuleConstants.CATEGORY_TAG.equals(qName)) {
        handleCategory(attributes);
      } else if (_currentBody != null) {
        _currentBody.startElement(qName, attributes);
      }
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) {
      if (IRuleConstants.RULE_TAG.equals(qName)) {
        // An empty body is not attached, so getBody stays null for rules with no nested content; a
        // rejected rule's body is discarded.
        if (_currentRule != null && !_currentBody.isEmpty()) {
          _currentRule.setBody(_currentBody);
        }
        _currentRule = null;
        _currentBody = null;
      } else if (IRuleConstants.CATEGORY_TAG.equals(qName)) {
        // Each category close pops the id pushed at its open, keeping the stack in step with the
        // nesting.
        _categoryStack.pop();
      } else if (_currentBody != null) {
        _currentBody.endElement(qName);
      }
    }

    private void handleCategory(final Attributes attributes) {
      // Categories are named by the name attribute, not id, and their full id chains onto the
      // enclosing category.
      final String sId = attributes.getValue(IRuleConstants.NAME_ATTR);
      String sParentId = null;

      if (!_categoryStack.isEmpty()) {
        sParentId = _categoryStack.peek();
      }

      final String sCategoryId = getFullId(sParentId, sId);
      _categoryStack.push(sCategoryId);
    }

    private FlowAnalysisRuleDescription handleRule(final Attributes attributes) {
      // Rules must sit inside a category; a top-level rule is logged and rejected.
      final String parentCategory = _categoryStack.isEmpty() ? null : _categoryStack.peek();
      if (parentCategory == null) {
        Logger.getLogger().warn("Missing parent category for rule: " + attributes.getValue(IRuleConstants.ID_ATTR)); //$NON-NLS-1$
        return null;
      }

      final FlowAnalysisRuleDescription rule = new FlowAnalysisRuleDescription();
      rule.setProviderId(_provider.getProviderId());
      rule.setAnalyzerId(_provider.getAnalyzerId());
      // The rule copies the provider's separator, the same one getFullId joins with, so
      // getCategoryId splits the id at the character that built it.
      rule.setSeparator(_provider.getSeparator());

      int count = attributes.getLength();
      // Attributes are read in document order, and an id rejection returns at once, dropping
      // whatever was already set on this rule.
      for (int i = 0; i < count; i++) {
        final String sKey = attributes.getQName(i);
        final String sValue = attributes.getValue(i);

        if (IRuleConstants.ID_ATTR.equals(sKey)) {
          if (sValue.indexOf(32) >= 0) { // 32 is the ASCII code for the space character
            Logger.getLogger().info("Skipping rule with spaces in id '" + sValue + '\''); // $NON-NLS-1$
            return null;
          }
          final String fullId = getFullId(parentCategory, sValue);
          // The first rule with a given full id wins; later ones in the same file are skipped with
          // an info message.
          if (_rules.containsKey(fullId)) {
            Logger.getLogger().info("Skipping rule, same id already exists: " + fullId); //$NON-NLS-1$
            return null;
          }
          rule.setRuleId(fullId);
        } else if (IRuleConstants.HEADER_ATTR.equals(sKey)) {
          rule.setHeader(sValue);
        } else if (IRuleConstants.SEVERITY_ATTR.equals(sKey)) {
          try {
            // A non-integer value is logged and the severity stays -1.
            final int severity = Integer.parseInt(attributes.getValue(IRuleConstants.SEVERITY_ATTR));
            rule.setSeverity(severity);
          } catch (final NumberFormatException x) {
            Logger.getLogger().warn(x);
          }
        } else {
          // Every other attribute, such as name, description or impl, is kept in the rule's
          // attribute map.
          rule.addAttribute(sKey, sValue);
        }
      }

      // Without an id attribute the rule is rejected and never stored.
      if (rule.getRuleId() == null) {
        Logger.getLogger().warn("Missing rule identifier!"); //$NON-NLS-1$
        return null;
      }

      _rules.put(rule.getRuleId(), rule);

      return rule;
    }

    private String getFullId(final String sParentId, final String id) {
      if (sParentId == null) {
        return id;
      } else {
        // Joins with the provider's separator: parent "io" and id "leak" with '.' give "io.leak";
        // with no parent the id is used alone.
        return sParentId + _provider.getSeparator() + id;
      }
    }
  }

}
