/*
 * Holds per-session lookup state: repository references, repository URLs, rule descriptions and
 * rule categories are kept in maps created by initialize and dropped by cleanup, while URIs,
 * branches, revisions and rule documentation go to UXslTransformation's shared maps. Getters on
 * the local maps return an empty string while the maps are unset and null for an unknown key once
 * set; setters store only between initialize and cleanup and return their value in every case. It
 * also derives compact result ids and UTC timestamps.
 */
package com.ellelia.xtest.reports.internal;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.reports.ReportsUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class USast {
  
  private static Map<String,String> _repRefs = null; // Contains repository reference mappings for location refs
  private static Map<String,String> _repUrls = null; // Contains repository URL mappings for repository refs
  private static Map<String,String> _ruleDescs = null; // Contains rule descriptions for each rule id
  private static Map<String,String> _ruleCats = null; // Contains rule categories for each rule id

  private USast() {}

  /**
   * Shares UXslTransformation with USarif, so initializing here also resets any URIs, branches,
   * revisions and cached rule docs that USarif filled.
   */
  public static void initialize(IParasoftServiceContext context) {
    UXslTransformation.initialize(context);

    USast._repRefs = new HashMap<String, String>();
    USast._repUrls = new HashMap<String, String>();  
    USast._ruleDescs = new HashMap<String, String>(); 
    USast._ruleCats = new HashMap<String, String>();
  }

  public static void cleanup() {
    UXslTransformation.cleanup();

    USast._repRefs = null;
    USast._repUrls = null;
    USast._ruleDescs = null;
    USast._ruleCats = null;
  }

  // The following methods delegate to UXslTransformation
  public static String getUri(String locRef) {
    return UXslTransformation.getUri(locRef);
  }

  public static String setUri(String locRef, String uri) {
    return UXslTransformation.setUri(locRef, uri);
  }

  public static String getRuleDoc(String analyzer, String ruleId) {
    return UXslTransformation.getRuleDoc(analyzer, ruleId);
  }

  /**
   * Encodes the 64-bit hash in base 36; a negative hash would start with '-', which is replaced by
   * 'M', e.g. -35 gives "-z" and then "Mz".
   */
  public static String calculateResultId(String resultIdStr) {
    return Long.toString(UString.hash64(resultIdStr), 36).replace('-', 'M');
  }

  /**
   * The session start time of the XML report (yyyy-MM-ddTHH:mm:ss with zone) plus elapsed seconds,
   * as a UTC time yyyy-MM-ddTHH:mm:ss, e.g. "2024-07-01T22:15:00+02:00" and 4 give
   * "2024-07-01T20:15:04".
   */
  public static String getUtcTime(String sSessionTime, double elapsedSeconds) {
    // Fixed Locale.US and a UTC zone keep the output independent of the JVM defaults; the pattern
    // carries no zone suffix.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    // A missing elapsed time comes as NaN, which Math.round turns into 0.
    return format.format(new Date(ReportsUtil.getSessionLongDate(sSessionTime) + Math.round(elapsedSeconds * 1000)));
  }

  public static String setRepRef(String locRef, String repRef) {
    if (_repRefs != null) {
      _repRefs.put(locRef, repRef);
    }
    return repRef;
  }

  public static String getRepRef(String locRef) {
    if (_repRefs == null) {
      return "";
    }
    return _repRefs.get(locRef);
  }

  public static String getBranch(String locRef) {
    return UXslTransformation.getBranch(locRef);
  }

  public static String setBranch(String locRef, String branch) {
    return UXslTransformation.setBranch(locRef, branch);
  }

  public static String getRevision(String locRef) {
    return UXslTransformation.getRevision(locRef);
  }

  public static String setRevision(String locRef, String revision) {
    return UXslTransformation.setRevision(locRef, revision);
  }

  public static String setRepUrl(String repRef, String url) {
    if (_repUrls != null) {
      _repUrls.put(repRef, url);
    }
    return url;
  }

  public static String getRepUrl(String repRef) {
    if (_repUrls == null) {
      return "";
    }
    return _repUrls.get(repRef);
  }

  /**
   * The rule description and category maps are keyed by rule id alone, so a later set for the same
   * id overwrites the earlier one.
   */
  public static String setRuleDesc(String ruleId, String ruleDesc) {
    if (_ruleDescs != null) {
      _ruleDescs.put(ruleId, ruleDesc);
    }
    return ruleDesc;
  }

  public static String getRuleDesc(String ruleId) {
    if (_ruleDescs == null) {
      return "";
    }
    return _ruleDescs.get(ruleId);
  }

  public static String setRuleCat(String ruleId, String ruleCat) {
    if (_ruleCats != null) {
      _ruleCats.put(ruleId, ruleCat);
    }
    return ruleCat;
  }

  public static String getRuleCat(String ruleId) {
    if (_ruleCats == null) {
      return "";
    }
    return _ruleCats.get(ruleId);
  }
}
