package com.ellelia.xtest.results.api.suppressions;

import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

/**
 * Interface of registered <i>Parasoft Service</i> which allows to register violation suppressions related actions.
 */
public interface ISuppressionsService extends IParasoftService {

  /**
   * @return the violation suppression type, e.g. in-file
   */
  public String getType();

  /**
   * @param  violation to check
   * @return the violation suppression if exists otherwise return null 
   * @throws SuppressionsException when violation suppression cannot be loaded
   */
  public ISuppression getSuppression( IViolation violation ) throws SuppressionsException;

  /**
   * Factory for {@link ISuppressionsService}.
   */
  public interface Factory extends IParasoftServiceFactory<ISuppressionsService, IParasoftServiceContext> {
  }

}
