package com.ellelia.xtest.scontrol.scanner;

import com.ellelia.xtest.scontrol.api.RepositoryDescription;

/**
 * A scannable source control bound to a repository description.
 */
public abstract class RevisionScannableSourceControl extends ScannableSourceControl {

  /**
   * The description is fixed at construction, so each instance serves exactly one repository.
   */
  protected RevisionScannableSourceControl(
      RepositoryDescription repositoryDescription ) {
    _desc = repositoryDescription;
  }

  protected final RepositoryDescription _desc;

}
