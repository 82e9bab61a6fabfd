package com.ellelia.xtest.results.api.suppressions;

import java.io.File;

/**
 * Interface of registered <i>Parasoft Service</i> which allows to register violation suppressions related actions.
 */
public interface ICommentSuppressionsService extends IWritableSuppressionsService {

  /**
   * Returns violation suppressions computer based on his extension
   * 
   * @param  sExt violation file extension
   * @return violation suppressions computer or <b>null</b> when is not registered any computer
   */
  public ICommentSuppressionsComputer getSuppressionInfoComputer( String sExt );

  /**
   * Computes source code suppressions for a file.
   * 
   * @param fFile file to parse or <b>null</b> if not available
   * @param sCharSetName content encoding. When unknown should be the 'platform default' (e.g. null) --
   *        to enable reporting lines and columns consistent with 'platform default'.
   * @return suppressions in the file or <b>null</b> if cannot be computed or not supported.
   */
  public ICommentSuppressions getSuppressions( File fFile, String sCharSetName );
}
