package com.ellelia.xtest.common;

import com.ellelia.xtest.common.preferences.PropertiesUtil;

import java.util.Locale;

/**
 * Utilities to support locale-dependent operations.
 */
public final class ULocale {

  private ULocale() {}

  private static Locale _locale = null;

  public static synchronized Locale getLocale() {
    // The locale is resolved lazily once and cached; later changes to the system properties have
    // no effect unless setLocale resets it.
    if( _locale == null ) {
      String sLanguage = System.getProperty( "JTEST_LOCALE_LANGUAGE" );
      if( sLanguage != null ) {
        String sCountry = System.getProperty( "JTEST_LOCALE_COUNTRY" );
        if( sCountry == null ) {
          // A language without a country gives a language-only locale.
          sCountry = "";
        }
        _locale = new Locale( sLanguage, sCountry );
      }
      else {
        _locale = Locale.getDefault();
      }
    }
    return _locale;
  }

  public static synchronized void setLocale( Locale locale ) {
    // Passing null clears the cache, so the next getLocale call resolves the locale from the
    // properties again.
    _locale = locale;
  }

  /**
   * Returns the Locale corresponding to the indicated language, or null if the
   * language cannot be located on this system.
   */
  public static Locale getLocale( String sLang ) {
    Locale[] locales = Locale.getAvailableLocales();
    for( Locale locale : locales ) {
      // The first available locale whose language matches is returned, so "en" may give any
      // English variant; sLang must be non-null.
      if( sLang.equals( locale.getLanguage() ) ) {
        return locale;
      }
      if( sLang.equals( locale.toString() ) ) {
        return locale;
      }
    }
    return null;
  }

  /**
   * Indicates if the locale that we are using is in the USA.
   */
  public static boolean inUSA() {
    return getCountry().equals( Locale.US.getCountry() );
  }

  /**
   * Indicates if the locale that we are using is in JAPAN.
   */
  public static boolean inJAPAN() {
    return getCountry().equals( Locale.JAPAN.getCountry() );
  }

  /**
   * Indicates if the locale that we are using is Japanese
   */
  public static boolean isJapanese() {
    return getLanguage().equals( Locale.JAPANESE.getLanguage() );
  }

  /**
   * Indicates if the locale that we are using is English
   */
  public static boolean isEnglish() {
    return getLanguage().equals( Locale.ENGLISH.getLanguage() );
  }

  /**
   * Returns the language that we are using.
   */
  public static String getLanguage() {
    return getLocale().getLanguage();
  }

  /**
   * Returns the country that we are using.
   */
  public static String getCountry() {
    return getLocale().getCountry();
  }

  /**
   * Returns true if the given language is the current language or the
   * language format of User Settings setup.
   * 
   * @return true if the display language is same as User Settings setup
   */
  public static boolean checkDisplayLanguage( String sLanguageToCheck ) {
    String sLanguage = getLanguage();
    // A match against the configured user language format counts even when the active locale
    // differs.
    String sFormatLanguage = PropertiesUtil.USER_LANGUAGE_FORMAT;

    // In some cases, format type of User Setting is not same as current language
    if( sLanguageToCheck.equalsIgnoreCase( sLanguage ) ||
        sLanguageToCheck.equalsIgnoreCase( sFormatLanguage ) ) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Indicates if the locale that we are using is non English.
   */
  public static boolean isNonEnglishEnv() {
    if( checkDisplayLanguage( Locale.JAPANESE.getLanguage() ) ||
        checkDisplayLanguage( Locale.CHINESE.getLanguage() ) ||
        checkDisplayLanguage( Locale.KOREAN.getLanguage() ) ) {
      return true;
    }
    return false;
  }
}
