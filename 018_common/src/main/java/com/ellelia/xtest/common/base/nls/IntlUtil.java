package com.ellelia.xtest.common.base.nls;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers for localized resources: locale suffixes and the localized variants of a file name.
 * Variants are always ordered from the most specific locale to the default (not localized) one.
 */
public final class IntlUtil {

  /** Locales for which localized resources may be deployed. */
  public static final String[] SUPPORTED_LOCALES = { "ja", "zh_CN" };

  /**
   * Every variant from buildVariantsWithEncodings is given this encoding.
   */
  private static final String _DEFAULT_ENCODING = "UTF-8";

  private IntlUtil() {
    // static helpers only
  }

  /**
   * @return the locale the resources are localized for
   */
  public static Locale getLocale() {
    return Locale.getDefault();
  }

  /**
   * Builds the suffixes of the localized variants, from the most to the least specific one. For
   * ja_JP and ".properties" that is "_ja_JP.properties", "_ja.properties" and (if
   * <code>isDefault</code>) ".properties".
   * @param locale locale
   * @param supportedLocales locales to keep, <code>null</code> keeps all of them
   * @param ext extension appended to every suffix
   * @param isDefault whether the not localized suffix comes last
   * @return the suffixes
   */
  public static String[] getIntlSuffixes(Locale locale, String[] supportedLocales, String ext, boolean isDefault) {
    List<String> result = new ArrayList<String>(4);
    for (String sLocale : getLocaleNames(locale)) {
      // Names are compared in the form Locale.toString gives, e.g. "zh_CN", and must match
      // exactly.
      if ((supportedLocales == null) || Arrays.asList(supportedLocales).contains(sLocale)) {
        result.add("_" + sLocale + ext);
      }
    }
    if (isDefault) {
      // The not localized suffix is the bare extension and always comes last.
      result.add(ext);
    }
    return result.toArray(new String[result.size()]);
  }

  /**
   * Builds the localized variants of a file, for example messages_ja.properties and
   * messages.properties for messages.properties.
   */
  public static File[] buildVariants(File file) {
    String[] asNames = buildVariants(file.getName());
    File parent = file.getParentFile();
    File[] result = new File[asNames.length];
    for (int i = 0; i < asNames.length; i++) {
      result[i] = new File(parent, asNames[i]);
    }
    return result;
  }

  /**
   * Builds the localized variants of a file name, for example index_ja.html and index.html for
   * index.html.
   */
  public static String[] buildVariants(String sFileName) {
    // A leading dot, as in ".project", is no extension, so the whole name is the base.
    int dot = sFileName.lastIndexOf('.');
    String sBase = (dot > 0) ? sFileName.substring(0, dot) : sFileName;
    String sExt = (dot > 0) ? sFileName.substring(dot) : "";
    // With the locale ja_JP, "index.html" gives "index_ja.html" and "index.html", since only "ja"
    // is supported.
    String[] asSuffixes = getIntlSuffixes(getLocale(), SUPPORTED_LOCALES, sExt, true);
    String[] result = new String[asSuffixes.length];
    for (int i = 0; i < asSuffixes.length; i++) {
      result[i] = sBase + asSuffixes[i];
    }
    return result;
  }

  /**
   * Builds the localized variants of a file together with the encoding each variant is written in.
   */
  public static Map<File, String> buildVariantsWithEncodings(File file) {
    Map<File, String> result = new LinkedHashMap<File, String>();
    for (File variant : buildVariants(file)) {
      result.put(variant, _DEFAULT_ENCODING);
    }
    return result;
  }

  /**
   * Builds the variants of a file placed in a locale folder: ja_JP/x.html, ja/x.html and, last,
   * /x.html for the not localized one.
   */
  public static File[] buildParentVariants(File file) {
    List<File> result = new ArrayList<File>();
    for (String sLocale : getLocaleNames(getLocale())) {
      // The locale names are not filtered by the supported locales here, unlike in buildVariants.
      result.add(new File(sLocale, file.getPath()));
    }
    // An empty parent resolves against the file system root, giving e.g. "/x.html".
    result.add(new File("", file.getPath()));
    return result.toArray(new File[result.size()]);
  }

  /**
   * Builds the variants of a folder holding locale folders: docs/ja_JP, docs/ja and, last,
   * docs/ for the not localized one.
   */
  public static File[] buildLeafVariants(File file) {
    List<File> result = new ArrayList<File>();
    for (String sLocale : getLocaleNames(getLocale())) {
      result.add(new File(file, sLocale));
    }
    // The folder itself is the last, not localized variant.
    result.add(new File(file, File.separator));
    return result.toArray(new File[result.size()]);
  }

  /**
   * Closes the given stream, logging a failure.
   */
  public static void close(Closeable closeable) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (IOException e) {
      // A failure to close is logged, not thrown, so this can be called in finally blocks.
      Logger.getLogger().warn("Cannot close " + closeable, e);
    }
  }

  /** ja_JP gives ja_JP and ja. */
  private static List<String> getLocaleNames(Locale locale) {
    List<String> result = new ArrayList<String>(3);
    // ja_JP gives "ja_JP"; each pass drops the last '_' part, so a variant locale adds a third,
    // more specific name.
    String sLocale = locale.toString();
    // The root locale gives "" and so no localized names, only the default variant.
    while (!sLocale.isEmpty()) {
      result.add(sLocale);
      int offset = sLocale.lastIndexOf('_');
      if (offset == -1) {
        break;
      }
      sLocale = sLocale.substring(0, offset);
    }
    return result;
  }
}
