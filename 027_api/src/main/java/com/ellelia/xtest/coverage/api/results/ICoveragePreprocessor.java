package com.ellelia.xtest.coverage.api.results;

import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

import java.io.IOException;

/**
 * Methods and facilities to simplify Coverage Session Manager initialization.
 */
@Deprecated
public interface ICoveragePreprocessor extends IParasoftService {

  /**
   * Adds and augments a raw coverage info object. Throws exception if some
   * problem is detected in the result object.
   *
   * @param sourceInfo
   *          the result to add
   *
   * @throws IOException
   *           together with an error message if the result cannot be added
   */
  @Deprecated
  void addResult( ICoverageInfo sourceInfo ) throws IOException;


  /**
   * Executes preprocessing phase and releases any memory resources.
   */
  @Deprecated
  void flush();

  /**
   * Factory of the preprocessor.
   */
  @Deprecated
  interface Factory extends IParasoftServiceFactory<ICoveragePreprocessor, IParasoftServiceContext> {}

}
