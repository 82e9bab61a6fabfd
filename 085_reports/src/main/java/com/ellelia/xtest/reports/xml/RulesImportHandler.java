/*
 * Holds imported rule attributes by rule id and category descriptions by category id. The maps are
 * filled either directly with add and set calls, or by the SAX handler from getRulesSAXReader,
 * which writes into this instance's maps as elements arrive. Lookups simply read the maps, so
 * results depend on what was imported before the call, and a later entry replaces an earlier one
 * with the same id.
 */
package com.ellelia.xtest.reports.xml;

import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.configuration.api.rules.RuleScope;
import com.ellelia.xtest.results.api.attributes.IRuleAttributes;
import com.ellelia.xtest.results.api.importer.IRulesImportHandler;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RulesImportHandler implements IRulesImportHandler {

  /**
   * Map storing (rule ID -> rule attributes) entries with SAX XML import.
   */
  private final Map<String, IRuleAttributes> _rulesMap = new HashMap<>();

  /**
   * Map storing (category ID -> category description) with SAX XML import.
   */
  private final Map<String, String> _categoriesMap = new HashMap<>();

  /**
   * Gets {@link IRuleAttributes} of a rule, given its rule id.
   * @param ruleId rule Id.
   * @return Rule attribute collection.
   */
  public IRuleAttributes getRuleAttributes(String ruleId) {
    // Returns null for a rule id that was never imported.
    return _rulesMap.get(ruleId);
  }

  /**
   * Gets description of a category, given its category id.
   * @return category description.
   */
  public String getCategoryDescription(String categoryId) {
    return _categoriesMap.get(categoryId);
  }

  public void addRule(String ruleId, IRuleAttributes ruleAttributes) {
    _rulesMap.put(ruleId, ruleAttributes);
  }

  public void addCategory(String categoryId, String categoryDesc) {
    _categoriesMap.put(categoryId, categoryDesc);
  }

  /**
   * Merges into the existing entries rather than replacing the map; on equal ids, the values
   * passed in win.
   */
  public void setRules(Map<String, IRuleAttributes> rules) {
    _rulesMap.putAll(rules);
  }

  public void setCategories(Map<String, String> categories) {
    _categoriesMap.putAll(categories);
  }

  /**
   * Each call returns a new handler, and all of them write into the same maps of this instance.
   */
  public ContentHandler getRulesSAXReader() {
    return new RulesReader();
  }

  private final class RulesReader extends DefaultHandler {
    public RulesReader() {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException {
      // Container and statistics elements are accepted but ignored; only Rule and Category
      // elements carry data.
      if ("Rules".equals(qName) || "RulesList".equals(qName)) {
        ;
      }
      else if ("Rule".equals(qName)) {
        String severity = attributes.getValue("sev");
        String category = attributes.getValue("cat");
        String description = attributes.getValue("desc");
        String ruleId = attributes.getValue("id");
        // All four attributes are required; if one is missing, parsing stops with an exception and
        // rules added earlier stay in the map.
        if ((severity == null) || (category == null) || (description == null) || (ruleId == null)) {
          throw new SAXException("Expected attribute missing");
        }
        // The desc attribute becomes the rule header, and every imported rule gets line scope,
        // whatever the input says.
        IRuleAttributes ruleAttributes = new RuleAttributes(
                                                            UInteger.parseInt(severity),
                                                            category,
                                                            description,
                                                            RuleScope.line);
        addRule(ruleId, ruleAttributes);
      }
      else if ("CategoriesList".equals(qName)) {
        ;
      }
      else if ("Category".equals(qName)) {
        String categoryId = attributes.getValue("name");
        String categoryDesc = attributes.getValue("desc");
        // Both the name and the description are required for a category to be stored.
        if ((categoryId == null) || (categoryDesc == null)) {
          throw new SAXException("Expected attribute missing");
        }
        addCategory(categoryId, categoryDesc);
      }
      else if ("SeverityList".equals(qName)) {
        ;
      }
      else if ("Severity".equals(qName)) {
        ;
      }
      else if ("Stats".equals(qName)) {
        ;
      }
      else {
        // Any element name outside the known set aborts the import, so the format is closed to
        // unknown tags.
        throw new SAXException("Tag with illegal name spotted.");
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

      // The end-tag checks mirror startElement, rejecting the same unknown names while doing
      // nothing for known ones.
      if ("Rules".equals(qName) || "RulesList".equals(qName)) {
        ;
      }
      else if ("Rule".equals(qName)) {
        ;
      }
      else if ("CategoriesList".equals(qName)) {
        ;
      }
      else if ("Category".equals(qName)) {
        ;
      }
      else if ("SeverityList".equals(qName)) {
        ;
      }
      else if ("Severity".equals(qName)) {
        ;
      }
      else if ("Stats".equals(qName)) {
        ;
      }
      else {
        throw new SAXException("Tag with illegal name spotted.");
      }
    }

    /**
     * An immutable value holder for one imported rule; its values are fixed at construction.
     */
    private class RuleAttributes implements IRuleAttributes {

      private final int _severity;
      private final String _sRuleCategory;
      private final String _sRuleHeader;
      private final RuleScope _ruleScope;

      public RuleAttributes(int severity, String sRuleCategory, String sRuleHeader, RuleScope ruleScope) {
        _severity = severity;
        _sRuleCategory = sRuleCategory;
        _sRuleHeader = sRuleHeader;
        _ruleScope = ruleScope;
      }

      public int getSeverity() {
        return _severity;
      }

      public String getRuleCategory() {
        return _sRuleCategory;
      }

      public String getRuleHeader() {
        return _sRuleHeader;
      }

      public RuleScope getRuleScope() {
        return _ruleScope;
      }

    }
  }

  /**
   * A rule counts as active only when it was imported or added, whatever its attributes are.
   */
  public boolean isRuleActive(String sRuleId) {
    return _rulesMap.containsKey(sRuleId);
  }
}
