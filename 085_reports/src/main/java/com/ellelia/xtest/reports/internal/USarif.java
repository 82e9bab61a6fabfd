/*
 * Holds per-session lookup state: repository references keyed by location ref and repository URLs
 * keyed by repository ref live here, while URIs, branches, revisions and rule documentation are
 * delegated to UXslTransformation's shared maps. initialize must run before the setters store
 * anything, and cleanup drops all of it; the two local maps answer with an empty string while
 * unset. Setters return their argument, so one call can store and yield a value in one expression.
 */
package com.ellelia.xtest.reports.internal;

import com.ellelia.xtest.results.snapshot.IGoalReferenceReportProvider;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class USarif {
  
  private static Map<String,String> _repRefs = null; // Contains repository reference mappings for location refs
  private static Map<String,String> _repUrls = null; // Contains repository URL mappings for repository refs
  private static boolean _hasRefReport = false;

  private USarif() {}

  /**
   * Also initializes the shared UXslTransformation state, replacing any maps filled earlier.
   */
  public static void initialize(IParasoftServiceContext context) {
    UXslTransformation.initialize(context);

    USarif._repRefs = new HashMap<String, String>();
    USarif._repUrls = new HashMap<String, String>(); 
    // report status is active if any goal reference report provider is active
    List<IGoalReferenceReportProvider> providers =  ServiceUtil.getServices(IGoalReferenceReportProvider.class, context);
    for (IGoalReferenceReportProvider provider : providers) {
      // The flag is only ORed here, so it stays true once any provider is active; cleanup is what
      // resets it to false.
      USarif._hasRefReport |= provider.isActive();
    }
  }

  public static void cleanup() {
    UXslTransformation.cleanup();

    USarif._repRefs = null;
    USarif._repUrls = null;
    USarif._hasRefReport = false;
  }

  // The following methods delegate to UXslTransformation
  public static String getUri(String locRef) {
    return UXslTransformation.getUri(locRef);
  }
  
  public static String setUri(String locRef, String uri) {
    return UXslTransformation.setUri(locRef, uri);
  }
  

  public static String getRepRef(String locRef) {
    if (_repRefs == null) {
      return "";
    }
    // Once initialized, an unknown locRef yields null from the map, not an empty string.
    return _repRefs.get(locRef);
  }

  /**
   * Before initialize or after cleanup the value is dropped but still returned.
   */
  public static String setRepRef(String locRef, String repRef) {
    if (_repRefs != null) {
      _repRefs.put(locRef, repRef);
    }
    return repRef;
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
  

  public static String getRepUrl(String repRef) {
    if (_repUrls == null) {
      return "";
    }
    return _repUrls.get(repRef);
  }

  public static String setRepUrl(String repRef, String url) {
    if (_repUrls != null) {
      _repUrls.put(repRef, url);
    }
    return url;
  }

  /**
   * Only slashes are escaped, e.g. "src/a.c" becomes "src%2Fa.c"; other characters are left as
   * they are.
   */
  public static String encodeSlash(String rawString) {
      return rawString.replace("/", "%2F");
  }

  public static String getRuleDoc(String analyzer, String ruleId) {
    return UXslTransformation.getRuleDoc(analyzer, ruleId);
  }

  public static boolean getRefReportStatus() {
    return _hasRefReport;
  }
}
