package com.ellelia.xtest.results.reassignments;

import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.reassignments.IReassignment;
import com.ellelia.xtest.results.api.reassignments.IReassignmentsService;
import com.ellelia.xtest.results.api.reassignments.ReassignmentsException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.List;

/**
 * Looks up the reassignments of violations in the registered reassignment services.
 */
public final class ReassignmentsUtil {

  private ReassignmentsUtil() {}

  /**
   * @return the author the violation is reassigned to by the first service that knows it,
   *         <code>null</code> when it is not reassigned
   */
  public static String getReassignedAuthor( IViolation violation, IParasoftServiceContext context ) {
    List<IReassignmentsService> services = ServiceUtil.getServices( IReassignmentsService.class, context );
    // Services are asked in the order they are returned, and the first non-null reassignment wins,
    // even when its author is null.
    for( IReassignmentsService service : services ) {
      try {
        IReassignment reassignment = service.getReassignment( violation );
        if( reassignment != null ) {
          return reassignment.getAssignedAuthor();
        }
      } catch( ReassignmentsException e ) {
        // A failing service is logged and skipped, and the next service is asked.
        Logger.getLogger().warn( e );
      }
    }
    return null;
  }

}
