package com.ellelia.xtest.dupcode.api;

import com.ellelia.xtest.results.api.IDupCodeViolation;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.List;

public interface IDupCodeRule {

  /**
   * Gets the unique rule Id.
   * @return Rule id.
   */
  String getId();

  /**
   * Gets language Id that this rule is for.
   * @return Language Id.
   */
  String getLanguageId();

  /**
   * Gets token handler.
   * If no handler is needed return null.
   * @return Token handler for language.
   */
  IDupCodeTokenHandler getTokenHandler();

  /**
   * For the given provider  prepares duplicated code implementations specific
   * for the language.
   *
   * @param context  context in which the service should be executed
   * @param tokens         all tokens from all analyzed modules
   * @return prepared implementations
   */
  List<IDupCodeImpl> getImplementations( IParasoftServiceContext context, ITokenProvider tokens );

  /**
   * Last chance to filter out violations returned as duplicated code.
   *
   * @param unfilteredViolations the violations before filtering
   * @return a new array containing violations without false duplicated code detections
   */
  IDupCodeViolation[] filterViolations( IDupCodeViolation[] unfilteredViolations );

}
