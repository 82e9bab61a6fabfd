/*
 * Writes rule documentation to a file and returns that file, for one rule, for one category, or
 * for every rule that a caller-supplied filter accepts.
 */
package com.ellelia.xtest.configuration.api.rules;

import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.IOException;

public interface IRuleDocumentationWriterService extends IParasoftService {

  File writeDocumentation(IParasoftServiceContext context, IRuleFilter filter) throws IOException;

  File writeDocumentation(IParasoftServiceContext context, IRuleDescription rule) throws IOException;

  File writeDocumentation(IParasoftServiceContext context, ICategoryDescription category) throws IOException;

  /**
   * Predicate that the filter-based writeDocumentation overload uses to pick rule descriptions.
   */
  public interface IRuleFilter {
    boolean accept(IRuleDescription rule);
  }

}
