package com.ellelia.xtest.configuration.rules;

import java.text.MessageFormat;
import java.util.Properties;
import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * Bean containing the description of a rule.
 */
class DOMRuleDescriptionBody extends RuleDescriptionBody {

  /** Contains parent element in the hierarchy. */
  private final Stack<BodyElement> _stack = new Stack<BodyElement>();
  /**
   * Keys are looked up in the info properties file as ruleId.msg.index, e.g. rule "A.B" with index
   * 2 gives "A.B.msg.2".
   */
  private static final String MSG_PROPERTY_FORMAT = "{0}.msg.{1}";
  private static final String PARAM_PROPERTY_FORMAT = "{0}.param.{1}";

  private static final String MSG_TAG = "msg";
  private static final String PARAM_TAG = "param";
  private static final String NAME_ATTR = "name";
  private static final String VALUE_ATTR = "value"; 
  private static final String INDEX_ATTR = "index"; 

  /**
   * Create an internationalized element already with value attribute from info properties file and add it to the hierarchy.
   * @param sName tag name
   * @param attrs attribute list
   * @param sRuleId rule id
   * @param intlProperties info properties file
   */
  void startElement( String sName, Attributes attrs, String sRuleId, Properties intlProperties ) {
    // Builds the element tree as SAX events arrive: the stack top is the currently open element,
    // so each new element becomes its child, or a top-level element when nothing is open.
    BodyElement element = new BodyElement( sName );

    // copy tag attributes
    int count = attrs.getLength();
    for( int i = 0; i < count; i++ ) {
      element.addAttribute( attrs.getQName( i ), attrs.getValue( i ) );
    }

    // Runs after the attributes are copied, because the lookup key is built from the index or name
    // attribute, and the localized value overrides any value attribute the tag already had.
    internationalize( sRuleId, element, intlProperties );

    if( !_stack.isEmpty() ) {
      BodyElement parent = _stack.peek();
      parent.addChild( element );
    }
    else {
      _elements.add( element );
    }

    // Pushed even for empty tags; every start must be matched by endElement or later elements nest
    // under the wrong parent.
    _stack.push( element );
  }


  /**
   * Remove closed element from hierarchy.
   */
  void endElement() {
    // An unmatched end event is ignored rather than failing on an empty stack.
    if( !_stack.isEmpty() ) {
      _stack.pop();
    }
  }


  private static void internationalize( String sRuleId, BodyElement element, Properties intlProperties ) {
    String sKey = null;

    // Only msg and param tags are localized; a missing index or name attribute is formatted as
    // "null" in the key, which then simply finds no property.
    if( MSG_TAG.equals( element.getName() ) ) {
      String sIndex = element.getAttributes().get( INDEX_ATTR );
      sKey = MessageFormat.format( MSG_PROPERTY_FORMAT, sRuleId, sIndex );
    }
    else if( PARAM_TAG.equals( element.getName() ) ) {
      String sName = element.getAttributes().get( NAME_ATTR );
      sKey = MessageFormat.format( PARAM_PROPERTY_FORMAT, sRuleId, sName );
    }

    if( sKey != null ) {
      String sValue = intlProperties.getProperty( sKey );
      // With no property for the key, the element keeps its original attributes.
      if( sValue != null ) {
        element.addAttribute( VALUE_ATTR, sValue );
      }
    }
  }

}
