package com.ellelia.xtest.results.reassignments;

import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Marks violations with their reassigned author.
 */
public interface IReassignMarker
{
  /**
   * Determines the reassigned author of the given violation.
   * 
   * @param xmlViolation the xml violation wrapper
   * @param ctx the service context
   * @return author or null
   */
  public String reassign( IViolation xmlViolation, IParasoftServiceContext ctx );
}
