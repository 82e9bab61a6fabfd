package com.ellelia.xtest.results.api.issuetracking;

import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

import java.util.List;

/**
 * An interface of a <i>Parasoft Service</i> which allows managing requirements, tasks and other forms of application
 * lifecycle management tied to violations using associations. These associations are called <i>issue tracking tags</i>.
 */
public interface IIssueTrackingTagsService extends IParasoftService {

  /**
   * Returns available issue tracking tags.
   * 
   * @return list of tags, e.g. requirements, tasks, tests etc.
   */
  List<String> getAvailableTags();

  /**
   * @param sTag
   *          the issue tracking tag
   * @return URL formatting pattern
   */
  String getURLTemplate( String sTag );

  /**
   * Adds associations (tags) between a violation and a requirement/task/issue/etc.
   * 
   * @param result
   *          violation based result
   * @param associations
   *          association identifiers eg. {@code req-1}
   * @param tag
   *          the tag used for association
   */
  void addAssociation( IAttributedResult result, String tag, String... associations );

  /**
   * Returns a list of issue tracking tag associations for a particular violation.
   * 
   * @param result
   *          result object (e.g. Violation, Participant, etc.)
   * @param selectedTags
   *          the list of tags for which the violation associations are to be returned; if the list is empty all
   *          associations shall be returned
   * @return a list of associations
   */
  List<IssueTrackingTagAssociation> getAssociations( IAttributedResult result,
                                                     List<String> selectedTags );

  /**
   * Factory service for {@link IIssueTrackingTagsService}.
   */
  interface Factory extends IParasoftServiceFactory<IIssueTrackingTagsService, IParasoftServiceContext> {

  }

}
