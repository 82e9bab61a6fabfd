/*
 * Reads a rule-map XML document with SAX into an IRuleMap of rule mappings, rule clones and
 * category mappings, which getRuleMap returns. Each parse call builds a fresh handler. When
 * parsing succeeds, the handler's result replaces the held map as a whole instead of merging into
 * it. The handler keeps the names of open elements on a stack, so text inside defParameters is
 * loaded as properties and attached to the enclosing rule or clone when that element closes.
 * Parameter keys prefixed with a rule id are cut down to bare names before they are stored.
 */
package com.ellelia.xtest.configuration.rules.mapping;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.configuration.api.rules.mapping.ICategoryMapping;
import com.ellelia.xtest.configuration.api.rules.mapping.IRuleClone;
import com.ellelia.xtest.configuration.api.rules.mapping.IRuleMap;
import com.ellelia.xtest.configuration.api.rules.mapping.IRuleMapping;
import com.ellelia.xtest.configuration.rules.util.RuleParserUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses rule mapping files.
 */
@SuppressWarnings("nls")
public class RuleMappingParser {

  /**
   * Starts as an empty DefaultRuleMap, so getRuleMap returns an empty map before any parse and
   * after a failed first parse.
   */
  private IRuleMap _ruleMap = new DefaultRuleMap();

  /**
   * Passed to every SAX parse, so setOptions only affects parses started after it is called.
   */
  private RuleParserUtil.RuleParsingOptions _options = new RuleParserUtil.RuleParsingOptions();

  public void setOptions(RuleParserUtil.RuleParsingOptions options) {
    if(options == null) {
      throw new IllegalArgumentException("Null options are not allowed, use defaults.");
    }
    _options = options;
  }

  /**
   * A null file is ignored. A file that cannot be turned into a URL is logged as a warning and
   * leaves the current map untouched.
   */
  public void parseFile(File mappingFile) {
    if(mappingFile == null) {
      return;
    }
    try {
      parseFile(mappingFile.toURL());
    } catch(MalformedURLException e) {
      Logger.getLogger().warn(e);
    }
  }

  /**
   * Read errors are logged as warnings rather than thrown, so on failure callers keep seeing the
   * previous map.
   */
  public void parseFile(URL mappingFile) {
    try {
      doParseFile(mappingFile);
    } catch(IOException e) {
      Logger.getLogger().warn(e);
    }
  }

  /**
   * Unlike the file variants, every failure here is logged as an error, and on any of them the old
   * map stays in place.
   */
  public void parseStream(InputStream in) {
    try {
      RuleMapFileHandler handler = new RuleMapFileHandler();
      RuleParserUtil.saxParse(in, handler, _options);
      _ruleMap = handler.getRuleMap();
    } catch(ParserConfigurationException e) {
      Logger.getLogger().error(e);
    } catch(SAXException e) {
      Logger.getLogger().error(e);
    } catch(IOException e) {
      Logger.getLogger().error(e);
    }
  }

  /**
   * Lets IOException reach the caller, while a null URL is a no-op.
   */
  protected void doParseFile(URL mappingFile) throws IOException {
    if(mappingFile == null) {
      return;
    }
    RuleMapFileHandler handler = new RuleMapFileHandler();
    RuleParserUtil.saxParse(mappingFile, handler, _options);
    _ruleMap = handler.getRuleMap();
  }

  public IRuleMap getRuleMap() {
    return _ruleMap;
  }

  /**
   * Returns null when no defParameters were read. A key that starts with the old id, or else with
   * the new id, followed by a separator loses that id and the one separator character. With old id
   * "ABC", "ABC.max" becomes "max", while "ABCD" and "other" are kept unchanged. The old id is
   * tried first. If two keys strip to the same name, the later one in Properties iteration order
   * overwrites the earlier.
   */
  private static Map<String, String> removeRuleIdPrefixFromParamIds(String sOldId, String sNewId,
      Properties overridenDefaultParameters) {
    if(overridenDefaultParameters == null) {
      return null;
    }

    final Map<String, String> fixedOverridenDefaultParameters = new HashMap<String, String>();

    overridenDefaultParameters.forEach((key, value) -> {
      String sKey = ((String)key);
      if(startsWithRuleId(sOldId, sKey)) {
        // starts with old id, cut it off
        fixedOverridenDefaultParameters.put(sKey.substring(sOldId.length() + 1), (String)value);
      } else if(startsWithRuleId(sNewId, sKey)) {
        // starts with new id, cut if off
        fixedOverridenDefaultParameters.put(sKey.substring(sNewId.length() + 1), (String)value);
      } else {
        // does not start with rule id prefix
        fixedOverridenDefaultParameters.put((String)key, (String)value);
      }
    });

    return fixedOverridenDefaultParameters;
  }

  /**
   * True only for a non-empty id that the key strictly extends, with a character that is neither
   * letter nor digit right after the id. For id "ABC", the keys "ABC" and "ABC1" both give false.
   */
  private static boolean startsWithRuleId(String ruleId, String sKey) {
    if(UString.isEmpty(ruleId) //
        || !sKey.startsWith(ruleId) || sKey.length() <= ruleId.length()
        || Character.isLetterOrDigit(sKey.charAt(ruleId.length()))) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * One instance serves one parse. It collects three lists and holds per-element state between
   * startElement, characters and endElement.
   */
  private static final class RuleMapFileHandler extends DefaultHandler {

    /**
     * Names of the open elements, pushed on start and popped on end. characters reads the top to
     * tell whether it is inside defParameters.
     */
    private Stack<String> _currentElement = new Stack<String>();

    private final List<IRuleMapping> _ruleMappings;
    private final List<ICategoryMapping> _catMappings;
    private final List<IRuleClone> _clones;

    /**
     * Attributes of the open rule or clone, and properties read from its defParameters text. Both
     * are cleared when that element ends, so they do not carry over into the next one.
     */
    private Map<String, String> _ruleAttributes = null;
    private Properties _ruleOverridenDefaultParameters = null;

    private RuleMapFileHandler() {
      _ruleMappings = new ArrayList<>();
      _catMappings = new ArrayList<>();
      _clones = new ArrayList<>();
    }

    private IRuleMap getRuleMap() {
      return new DefaultRuleMap(_ruleMappings, _clones, _catMappings);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
      _currentElement.push(qName);
      // Rules and clones keep their attributes now but are built at their end tag, after their
      // defParameters body. Categories are built at once from the SAX attributes.
      if("rule".equals(qName)) {
        _ruleAttributes = new HashMap<String, String>();
        XMLUtil.processAttributesToMap(attributes, _ruleAttributes);
      } else if("category".equals(qName)) {
        handleCategory(attributes);
      } else if("clone".equals(qName)) {
        _ruleAttributes = new HashMap<String, String>();
        XMLUtil.processAttributesToMap(attributes, _ruleAttributes);
      } else {
        qName = null;
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      if("rule".equals(qName)) {
        handleRule(_ruleAttributes, _ruleOverridenDefaultParameters);
        _ruleAttributes = null;
        _ruleOverridenDefaultParameters = null;
      } else if("clone".equals(qName)) {
        handleClone(_ruleAttributes, _ruleOverridenDefaultParameters);
        _ruleAttributes = null;
        _ruleOverridenDefaultParameters = null;
      }

      // Popped after handling, which keeps the stack balanced with the push in startElement.
      _currentElement.pop();
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      // SAX may deliver one text node in several chunks. Each chunk is loaded into the same lazily
      // created Properties, so the lines accumulate.
      if("defParameters".equals(_currentElement.peek())) {
        String cdata = new String(ch, start, length);
        if(_ruleOverridenDefaultParameters == null) {
          _ruleOverridenDefaultParameters = new Properties();
        }
        try {
          _ruleOverridenDefaultParameters.load(new StringReader(cdata));
        } catch(IOException exc) {
          Logger.getLogger().error(exc);
        }
      }
    }

    /**
     * A rule without an id is dropped. newId and header may be null, and severity may be -1.
     */
    private void handleRule(Map<String, String> attributes,
        Properties overridenDefaultParameters) {
      String sOldId = attributes.get("id");
      if(sOldId == null) {
        return;
      }
      String sNewId = attributes.get("newId");
      String sHeader = attributes.get("header");
      String sSev = attributes.get("severity");

      Map<String, String> fixedOverridenDefaultParameters = removeRuleIdPrefixFromParamIds(sOldId, sNewId,
          overridenDefaultParameters);

      RuleMapping mapping = new RuleMapping( //
          sOldId, //
          sNewId, //
          sHeader, //
          toInteger(sSev), //
          fixedOverridenDefaultParameters //
      );
      _ruleMappings.add(mapping);
    }

    /**
     * Both id and description are required, and a category missing either is skipped silently.
     */
    private void handleCategory(Attributes attributes) {
      String sId = attributes.getValue("id");
      String sDescription = attributes.getValue("description");

      if(sId == null || sDescription == null) {
        return;
      }

      CategoryMapping mapping = new CategoryMapping(sId, sDescription);
      _catMappings.add(mapping);
    }

    /**
     * A clone needs both the source id and the new id, otherwise nothing is recorded.
     */
    private void handleClone(Map<String, String> attributes,
        Properties overridenDefaultParameters) {
      String sOrigId = attributes.get("id");
      String sCloneId = attributes.get("newId");

      if(sOrigId == null || sCloneId == null) {
        return;
      }

      String sHeader = attributes.get("header");
      String sSev = attributes.get("severity");

      Map<String, String> fixedOverridenDefaultParameters = removeRuleIdPrefixFromParamIds(sOrigId, sCloneId,
          overridenDefaultParameters);

      RuleClone clone = new RuleClone( //
          sOrigId, //
          sCloneId, //
          sHeader, //
          toInteger(sSev), //
          fixedOverridenDefaultParameters //
      );
      _clones.add(clone);
    }

    /**
     * Gives -1 for a missing, empty or unparsable value such as "high", while "0x10" gives 16.
     * RuleMappingUtil treats -1 as keeping the rule's own severity, and the writer omits it.
     */
    private static int toInteger(String sValue) {
      if(UString.isNonEmpty(sValue)) {
        try {
          //use decode instead of parseInt to support hex and octal
          return Integer.decode(sValue).intValue();
        } catch(NumberFormatException e) {
          return -1;
        }
      }
      return -1;
    }
  }
}
