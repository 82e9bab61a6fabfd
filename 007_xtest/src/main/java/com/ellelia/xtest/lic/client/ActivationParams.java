package com.ellelia.xtest.lic.client;

/**
 * Parameters of a license activation request.
 */
public class ActivationParams {

  /**
   * Both flags are final, set once in the constructor and never changed afterwards.
   */
  private final boolean _bApply;
  private final boolean _bBorrow;

  /**
   * @param bApply <code>true</code> if the current configuration is applied (not only checked)
   * @param bBorrow <code>true</code> if a network license is to be borrowed
   */
  public ActivationParams( boolean bApply, boolean bBorrow ) {
    _bApply = bApply;
    _bBorrow = bBorrow;
  }

  public boolean isApply() {
    return _bApply;
  }

  public boolean isBorrow() {
    return _bBorrow;
  }
}
