package com.ellelia.xtest.lic.client.internal.validator;

import com.ellelia.xtest.common.text.UString;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * This class is used to represent licence keys in following formats:
 * <ul>
 *    <li> Legacy:   &lt;password&gt;
 *    <li> Extended: &lt;plainText&gt;_&lt;password&gt;_&lt;suffix&gt;
 * </ul>
 */
public final class LocalLicensePassword
{
  /**
   * A legacy key sets only the password; plain text and suffix stay null, so isExtendedPassword is
   * false for it.
   */
  private String _sPasswordPlainText = null;
  private String _sPassword = null;
  private String _sPasswordSuffix = null;

  private static final String EXTENDED_PASSWORD_SEPARATOR = "_";

  /**
   * Constructor. <code>sLicenseKey</code> can be in following format:
   * <ul>
   *    <li> Legacy:   &lt;password&gt;
   *    <li> Extended: &lt;plainText&gt;_&lt;password&gt;_&lt;suffix&gt;
   * </ul>
   * @param sLicenseKey - license key, either in legacy or extended format.
   */
  public LocalLicensePassword( String sLicenseKey )
  {
    // Any underscore selects the extended form; a null key throws NullPointerException here.
    if( sLicenseKey.indexOf( EXTENDED_PASSWORD_SEPARATOR ) < 0 ) {
      initSimple( sLicenseKey );

    } else {
      initExtended( sLicenseKey );
    }
  }

  /**
   * @return encoded part of the password.
   */
  public String getPassword()
  {
    return _sPassword;
  }

  /**
   * @return plain text part of the password.
   */
  public String getPasswordPlainText()
  {
    return _sPasswordPlainText;
  }

  /**
   * @return suffix part of the password.
   */
  public String getPasswordSuffix()
  {
    return _sPasswordSuffix;
  }

  /**
   * If password is in extended form, all fields must be non-empty.
   * @return true if password is in extended form.
   */
  public boolean isExtendedPassword()
  {
    // All three parts must be non-empty; a legacy or partly parsed key returns false.
    if( UString.isNonEmpty( _sPassword )
        && UString.isNonEmpty( _sPasswordPlainText )
        && UString.isNonEmpty( _sPasswordSuffix ) )
    {
      return true;

    } else {
      return false;
    }
  }

  private void initSimple( String sLicenseKey )
  {
    _sPasswordPlainText = null;
    _sPassword          = sLicenseKey;
    _sPasswordSuffix    = null;
  }

  private void initExtended( String sExtendedLicenseKey )
  {
    // try to parse extendd format
    StringTokenizer  tokenizer;
    try {
      // StringTokenizer drops empty tokens, so "a__b_c" yields a, b, c; tokens after the third are
      // ignored.
      tokenizer = new StringTokenizer( sExtendedLicenseKey, EXTENDED_PASSWORD_SEPARATOR );

      // init fields
      _sPasswordPlainText = tokenizer.nextToken();
      // With fewer than three tokens, fields read before the failure keep their values and the
      // rest stay null. For example "a_b" leaves the suffix null.
      _sPassword          = tokenizer.nextToken();
      _sPasswordSuffix    = tokenizer.nextToken();

    } catch( NoSuchElementException exc ) {
      // password format is incorrect
      Logger.getLogger().error( "Incorect format of extended license: " + sExtendedLicenseKey, exc );
    }
  }

}
