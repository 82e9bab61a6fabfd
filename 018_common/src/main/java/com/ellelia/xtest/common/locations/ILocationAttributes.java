package com.ellelia.xtest.common.locations;

import com.ellelia.xtest.common.path.IPathContext;
import com.ellelia.xtest.results.api.attributes.IResultAttributes;

import java.util.Properties;

/**
 * Attributes of the location of a result that are common to all results of the resource.
 */
public interface ILocationAttributes extends IResultAttributes {

  /** @return the location stored as properties (uri, projId, resProjPath, hash ...) */
  Properties storeLocation();

  String getName();

  String getProjectName();

  String getProjectId();

  /** @return the line of the location, -1 if not known */
  int getLineNumber();

  /** @return the hash of the location, -1 if not known */
  long getLocationHash();

  /**
   * The URI as text, not a java.net.URI.
   */
  String getUri();

  /** @return the path context of path related results, <code>null</code> if there is none */
  IPathContext getPathContext();
}
