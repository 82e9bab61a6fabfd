package com.ellelia.xtest.cpp.util.nls;

import java.util.List;
import java.util.Locale;

/**
 * Chooses the locale of localized resources from the locales that are available.
 */
public final class LocaleUtil {

  /**
   * The locale of the not localized resources.
   */
  public static final String DEFAULT_LOCALE = "en"; //$NON-NLS-1$

  private LocaleUtil() {
    // do nothing
  }

  /**
   * @return id of the locale the resources are localized for: a supported locale
   *         (see {@link MessageResourceBundle#SUPPORTED_LOCALES}) matching the default locale, or
   *         {@link #DEFAULT_LOCALE}
   */
  public static String getLocaleId() {
    // The first supported locale that matches wins, so the order of SUPPORTED_LOCALES decides
    // between a language-only id and a full id that both match.
    for( String sLocale : MessageResourceBundle.SUPPORTED_LOCALES ) {
      if( matches( sLocale ) ) {
        return sLocale;
      }
    }
    // When no supported locale matches, the resources are used unlocalized.
    return DEFAULT_LOCALE;
  }

  /**
   * Chooses the candidate that matches the default locale best: the one naming the whole locale
   * (e.g. zh_CN) before one naming only its language (e.g. zh).
   * @param locales candidate locale ids
   * @return the chosen candidate or <code>null</code> if none matches
   */
  public static String chooseLocale( List<String> locales ) {
    String sChosen = null;
    for( String sCandidate : locales ) {
      // The candidate is trimmed first, so " zh " matches like "zh" and the trimmed form is what
      // gets returned.
      String sLocale = sCandidate.trim();
      // A longer match wins: "zh_CN" (5 chars) beats "zh" (2). Of two matches with equal length,
      // the earlier one stays.
      if( matches( sLocale ) && ((sChosen == null) || (sLocale.length() > sChosen.length())) ) {
        sChosen = sLocale;
      }
    }
    return sChosen;
  }

  /**
   * A locale id matches when the default locale is it or more specific than it, e.g. "zh" and
   * "zh_CN" both match zh_CN.
   */
  private static boolean matches( String sLocale ) {
    // An empty id would otherwise match a root default locale (""), or one with no language such
    // as "_US".
    if( sLocale.isEmpty() ) {
      return false;
    }
    String sDefault = Locale.getDefault().toString();
    // The '_' makes the prefix end at a component boundary, so "en" matches "en_US" but not "enx".
    return sDefault.equals( sLocale ) || sDefault.startsWith( sLocale + '_' );
  }
}
