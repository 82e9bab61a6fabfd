package com.ellelia.xtest.results.api.reassignments;

import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

/**
 * Interface of registered <i>Parasoft Service</i> which allows to register violation reassignments related actions.
 */
public interface IReassignmentsService extends IParasoftService {

  /**
   * @return the violation reassignment type, e.g. 'shared'
   */
  public String getType();

  /**
   * @param  violation to check
   * @return the violation reassignment if exists otherwise return null 
   * @throws ReassignmentsException when violation reassignment cannot be loaded
   */
  public IReassignment getReassignment( IViolation violation ) throws ReassignmentsException;

  /**
   * Factory for {@link IReassignmentsService}.
   */
  public interface Factory extends IParasoftServiceFactory<IReassignmentsService, IParasoftServiceContext> {
  }

}
