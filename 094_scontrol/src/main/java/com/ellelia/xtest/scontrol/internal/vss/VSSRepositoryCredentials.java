package com.ellelia.xtest.scontrol.internal.vss;

import com.ellelia.xtest.scontrol.DefaultCredentials;

/**
 * Besides user and password, records whether the credentials were checked and whether that check
 * passed.
 */
public final class VSSRepositoryCredentials extends DefaultCredentials
{

  private boolean _bChecked = false;
  private boolean _bValid = false;

  /**
   * @param sUser user name.
   * @param sPass password.
   */
  public VSSRepositoryCredentials( String sUser, String sPass )
  {
    super( sUser, sPass );
  }

  /**
   * Returns <b>true</b> if these credentials were validated.
   */
  public boolean isChecked()
  {
    return _bChecked;
  }

  public void setChecked( boolean bChecked )
  {
    _bChecked = bChecked;
  }

  /**
   * Returns <b>true</b> if these credentials are working.
   */
  public boolean isValid()
  {
    return _bValid;
  }

  public void setValid( boolean bValid )
  {
    _bValid = bValid;
  }

}
