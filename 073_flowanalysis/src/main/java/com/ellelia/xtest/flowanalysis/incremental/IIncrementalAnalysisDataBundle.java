/*
 * Accessors for what incremental analysis needs: a tools factory, the graphs repository and its
 * group, a class serialization policy, and the repository group returned by getFARepositoryGroup.
 */
package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.flowanalysis.repository.GraphsRepository;
import com.ellelia.xtest.repository.api.IClassSerializationPolicy;
import com.ellelia.xtest.repository.impl.jcs.JcsRepositoryGroup;

public interface IIncrementalAnalysisDataBundle {

  IIncrementalAnalysisToolsFactory getIncrementalAnalysisToolsFactory();

  JcsRepositoryGroup getGraphsRepositoryGroup();

  GraphsRepository getGraphsRepository();

  IClassSerializationPolicy getClassSerializationPolicy();

  JcsRepositoryGroup getFARepositoryGroup();

}
