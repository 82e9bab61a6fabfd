package com.ellelia.xtest.reports.internal.importers.dtp;

import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.ResultLocation;

import java.util.List;

import org.json.JSONObject;

/**
 * Turns one server JSON object into a violation and its location. Each implementation decides
 * which JSON fields identify the resource.
 */
public interface IViolationJSONParser {
  /**
   * Provides a path used during comparing locations. Might be path to working directory, file repository path, etc.
   * Depends on the parser.
   */
  public String getPathComparisonValue(JSONObject object);
  
  
  /**
   * Returns id of the unbranched resource.
   */
  public String getUnbranchedResourceId( JSONObject object ) throws ReportException ;  
  
  /**
   * Creates a violation for the given location.
   */
  public IViolation createViolation( JSONObject object, ResultLocation location )
                                                                                 throws ReportException;

  /**
   * Creates violation restored from hash sequence attributes.
   */
  public IViolation createOutdatedViolation( JSONObject object,
                                             List<Integer> hashSequence )
                                                                         throws ReportException;

  /**
   * Recreate a ResultLocation including additional information that might be stored in JSONObject.
   */
  public ResultLocation getLocation( JSONObject object ) throws ReportException;
}
