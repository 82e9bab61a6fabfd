/*
 * Callback contract for editing one stored suppression, handed over through edit.
 */
package com.ellelia.xtest.suppressions.share;

public interface ISuppressionEditor{

  void edit( IStorableSuppression suppression );

}
