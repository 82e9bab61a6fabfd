/*
 * Reads deprecation details from a "deprecated" element in the wrapped rule's body. That element's
 * attributes give the replacement id and category, and its type attribute tells whether the rule
 * was deleted or renamed. Each query rescans the body, and nothing is cached.
 */
package com.ellelia.xtest.configuration.rules;

import com.ellelia.xtest.configuration.api.rules.IDeprecatedRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescriptionBody;
import com.ellelia.xtest.configuration.internal.rules.RuleDescriptionWrapper;

/**
 * A deprecated rule represented by the wrapped original rule description object.
 */
public class DeprecatedRule extends RuleDescriptionWrapper implements IDeprecatedRuleDescription {

  private static final String DEPRECATED_TAG = "deprecated";
  private static final String TYPE_ATTR = "type";
  private static final String DELETE_TYPE = "delete";
  private static final String RENAME_TYPE = "rename";

  /**
   * Creates a deprecated rule by wrapping the original rule description object.
   */
  public DeprecatedRule( IRuleDescription rule ) {
    super( rule );
  }

  @Override
  public String getNewRuleId() {
    // Both the id and category attributes are needed; for example, category "naming" and id "X1"
    // with separator ":" give "naming:X1", otherwise null is returned.
    final String id = getAttr( "id" );
    final String cat = getAttr( "category" );
    return (id == null || cat == null) ? null : cat + _rule.getSeparator() + id;
  }

  /**
   * The constant is the receiver, so a missing deprecation element or type attribute yields false
   * rather than an exception.
   */
  public boolean isDeleted() {
    return DELETE_TYPE.equals( getAttr( TYPE_ATTR ) );
  }

  public boolean isRenamed() {
    return RENAME_TYPE.equals( getAttr( TYPE_ATTR ) );
  }

  /**
   * Returns null when the body or the deprecated element is absent, so callers must handle null.
   */
  private String getAttr( String sName ) {
    final IRuleDescriptionBody.Element deprecation = getElement( DEPRECATED_TAG );
    return (deprecation != null)
        ? deprecation.getAttributes().get( sName )
        : null;
  }

  private IRuleDescriptionBody.Element getElement( String sName ) {
    final IRuleDescriptionBody body = _rule.getBody();
    if( body == null ) {
      return null;
    }

    // A linear scan that returns the first element whose name matches, so any later element with
    // the same name is ignored.
    for( final IRuleDescriptionBody.Element element : body.getElements() ) {
      if( sName.equals( element.getName() ) ) {
        return element;
      }
    }
    return null;
  }

}
