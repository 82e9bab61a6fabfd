package com.ellelia.xtest.reports.internal.importers.dtp;

import com.ellelia.xtest.reports.internal.importers.dtp.containers.staticanalysis.Rule;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

/**
 * Resolves the static analysis rules that were published for a build.
 */
public interface IRulesForBuildProvider {

  /**
   * @param buildId id of the build the rules were published for
   * @param filterId id of the filter, may be <code>null</code>
   * @return the rules of the build
   */
  List<Rule> findRulesForBuild( String buildId, Integer filterId ) throws IOException, URISyntaxException;
}
