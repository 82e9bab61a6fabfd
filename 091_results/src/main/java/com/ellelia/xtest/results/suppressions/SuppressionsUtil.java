package com.ellelia.xtest.results.suppressions;

import com.ellelia.xtest.configuration.api.rules.IRulesService;
import com.ellelia.xtest.results.api.IDupCodeViolation;
import com.ellelia.xtest.results.api.IPathElement;
import com.ellelia.xtest.results.api.IResultPostProcessorService;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.attributes.ISuppressionAttributes;
import com.ellelia.xtest.results.api.suppressions.IMultiLocationSuppression;
import com.ellelia.xtest.results.api.suppressions.ISuppression;
import com.ellelia.xtest.results.api.suppressions.ISuppressionsService;
import com.ellelia.xtest.results.api.suppressions.SuppressionsException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.text.MessageFormat;
import java.util.List;

/**
 * Utility methods for dealing with suppressions.
 * 
 */
public final class SuppressionsUtil {

  private SuppressionsUtil() {

  }

  /**
   * Determines whether the supplied violation is suppressed.
   * 
   * @param violation the violation
   * @return <code>true</code> iff the violation is suppressed.
   */
  public static boolean isSuppressed(IViolation violation) {
    // Only presence is tested, so a violation whose "suppr.type" is set to any value, even an
    // empty string, counts as suppressed.
    String sSuppressionType = violation.getAttribute("suppr.type");
    if (sSuppressionType != null) {
      return true;
    }
    return false;
  }

  /**
   * Determines whether the supplied path element is suppressed.
   * 
   * @param pathElement the path element
   * @return <code>true</code> iff the path element is suppressed.
   */
  public static boolean isSuppressed(IPathElement pathElement) {
    // Same rule as for violations: any non-null "suppr.type" marks the path element as suppressed.
    String sSuppressionType = pathElement.getAttribute("suppr.type");
    if (sSuppressionType != null) {
      return true;
    }
    return false;
  }

  /**
   * Retrieves suppression for given violation, taking care of rule equivalents as well.
   * 
   * @param violation
   * @param context
   * @return suppression or <code>null</code> if not suppressed
   */
  public static ISuppression getSuppression(IViolation violation, IParasoftServiceContext context) {
    // Providers are asked in the order the service lookup returns them, and the first non-null
    // answer wins.
    List<ISuppressionsService> providers = ServiceUtil.getServices(ISuppressionsService.class, context);
    ISuppression suppression = getSuppressionImpl(violation, providers);
    if (suppression != null) {
      return suppression;
    }

    // create converted violations if we have access to rules service and the violation is a rule violation
    if (violation instanceof IRuleViolation) {
      IRuleViolation ruleViolation = (IRuleViolation) violation;
      final IRulesService ruleService = ServiceUtil.getService(IRulesService.class, context);
      if (ruleService != null) {
        // Equivalents are tried in list order, and the first one that yields a suppression stops
        // the search.
        List<String> ruleEquivalentsIds = ruleService.getSuppressionEquivalents(ruleViolation.getRuleId());
        for (String ruleEquivalentId : ruleEquivalentsIds) {
          suppression = getSuppressionImpl(convertToEquivalentViolation(ruleViolation, ruleEquivalentId), providers);
          if (suppression != null) {
            // The match is wrapped so its reason names both the equivalent rule that matched and
            // the rule the violation actually carries.
            suppression = convertToEquivalentSuppression(suppression, ruleEquivalentId, ruleViolation.getRuleId());
            return suppression;
          }
        }
        return null;
      }
    }
    return null;
  }

  /**
   * Tries to get a suppression from all given providers.
   */
  private static ISuppression getSuppressionImpl(IViolation violation, List<ISuppressionsService> providers) {
    ISuppression suppression = null;
    for (ISuppressionsService provider : providers) {
      // A failing provider is logged and skipped rather than aborting the lookup, so one broken
      // provider cannot hide suppressions from the others.
      try {
        suppression = provider.getSuppression(violation);
        if (suppression != null) {
          break;
        }
      } catch (SuppressionsException se) {
        Logger.getLogger().error(se);
      }
    }
    return suppression;
  }

  /**
   * Returns a violation that shares all properties but the ruleId with the given parameter.
   * 
   * @param violation The original violation
   * @param ruleEquivalentId The replacement ruleId
   */
  private static IRuleViolation convertToEquivalentViolation(IRuleViolation violation, String ruleEquivalentId) {
    return new RuleEquivalentViolation(violation, ruleEquivalentId);
  }

  /**
   * Returns a new suppression that will use a different description in <code>getReason</code>.
   * 
   * @param suppression The intial suppression
   * @param ruleEquivalentId The used equivalent rule
   * @param ruleId The original rule
   */
  private static ISuppression convertToEquivalentSuppression(ISuppression suppression, String ruleEquivalentId, String ruleId) {
    // Date, user and type are passed through unchanged; only getReason is rewritten.
    return new ISuppression() {
      private final ISuppression _orig = suppression;
      private final String _ruleEquivalentId = ruleEquivalentId;
      private final String _ruleId = ruleId;

      @Override
      public long getDate() {
        return _orig.getDate();
      }

      @Override
      public String getUser() {
        return _orig.getUser();
      }

      @Override
      public String getType() {
        return _orig.getType();
      }

      @Override
      public String getReason() {
        // MessageFormat arguments are, in order, the original reason, the equivalent rule id and
        // the original rule id, matching placeholders {0}, {1} and {2}.
        return MessageFormat.format(Messages.EQUIVALENT_SUPPRESSION_REASON, _orig.getReason(), _ruleEquivalentId, _ruleId);
      }
    };
  }

  /**
   * Returns the singleton suppressions post-processor
   * 
   * @return the suppressions post-processor
   */
  public static IResultPostProcessorService getSuppressionsProcessor() {
    final String sFilter = ServiceUtil.createPropertyFilter("post.processor.id",
                                                            "SuppressionsProcessor");
    List<IResultPostProcessorService> processors = ServiceUtil.getServices(IResultPostProcessorService.class, sFilter);
    // Null is returned both when no processor is registered and when more than one matches the
    // filter.
    if (processors.size() == 1) {
      return processors.get(0);
    }
    return null;
  }

  /**
   * Returns the suppression attributes of a violation
   * 
   * @param violation the violation
   * @return the suppression attributes, or <code>null</code> if the supplied violation is not suppressed.
   */
  public static SuppressionAttributes getSuppressionAttributes(IViolation violation) {
    if (!isSuppressed(violation)) {
      return null;
    }

    String sSupressType = violation.getAttribute("suppr.type");
    String sReason = violation.getAttribute("suppr.reason");
    // Comment-type suppressions without a stored reason get a fixed fallback text, so callers
    // always see some reason for them.
    if (sReason == null && "comment".equals(sSupressType)) {
      sReason = SUPPRESSED_IN_CODE_COMMENT;
    }
    String sAuthor = violation.getAttribute("suppr.author");
    // The date stays -1 when the attribute is absent or not a valid long; a parse failure is
    // logged and does not fail the call.
    long lDate = -1;
    String sDate = violation.getAttribute("suppr.date");
    if (sDate != null) {
      try {
        lDate = Long.parseLong(sDate);
      } catch (NumberFormatException nfe) {
        Logger.getLogger().error(nfe);
      }
    }
    return new SuppressionAttributes(sSupressType, sReason, sAuthor, lDate);
  }

  /**
   * Reports the content of this object as attributes of the given violation.
   * 
   * @param violation
   */
  public static void setAttributes(IViolation violation, ISuppressionAttributes attributes) {
    // Null attributes clear all four keys, which un-suppresses the violation, because isSuppressed
    // looks only at "suppr.type".
    if (attributes == null) {
      violation.addAttribute("suppr.type", null);
      violation.addAttribute("suppr.reason", null);
      violation.addAttribute("suppr.author", null);
      violation.addAttribute("suppr.date", null);
    } else {
      violation.addAttribute("suppr.type", attributes.getType());
      violation.addAttribute("suppr.reason", attributes.getReason());
      violation.addAttribute("suppr.author", attributes.getAuthor());
      // The creation time is always written here, even when it is 0, unlike the overload that
      // takes raw values.
      violation.addAttribute("suppr.date", Long.toString(attributes.getCreationTime()));
    }
  }

  /**
   * Reports the content of this object as attributes of the given path element.
   * 
   * @param pathElement
   */
  public static void setAttributes(IPathElement pathElement, ISuppressionAttributes attributes) {
    if (attributes == null) {
      pathElement.addAttribute("suppr.type", null);
      pathElement.addAttribute("suppr.reason", null);
      pathElement.addAttribute("suppr.author", null);
      pathElement.addAttribute("suppr.date", null);
    } else {
      pathElement.addAttribute("suppr.type", attributes.getType());
      pathElement.addAttribute("suppr.reason", attributes.getReason());
      pathElement.addAttribute("suppr.author", attributes.getAuthor());
      pathElement.addAttribute("suppr.date", Long.toString(attributes.getCreationTime()));
    }
  }

  /**
   * Reports the content of this object as attributes of the given violation and its path elements if any.
   * 
   * @param violation
   * @param suppression
   * @return whether the given suppression suppresses the violation
   */
  public static boolean setAttributes(IViolation violation, ISuppression suppression) {
    // Null also lands in this branch, because instanceof is false for null; it clears the
    // attributes and reports not suppressed.
    if (!(suppression instanceof IMultiLocationSuppression)) {
      if (suppression == null) {
        setAttributes(violation, (ISuppressionAttributes) null);
        return false;
      }
      setAttributes(violation, new SuppressionAttributes(suppression));
      return true;
    }
    IMultiLocationSuppression complexSuppression = (IMultiLocationSuppression) suppression;
    IPathElement[] aPathElements = getPathElements(violation);
    int notSuppressedElements = 0;
    if (aPathElements != null) {
      for (IPathElement pathElem : aPathElements) {
        // Each path element gets its own suppression state; unsuppressed elements are counted to
        // decide the violation's own state below.
        ISuppression pathElemSuppression = complexSuppression.getSuppression(pathElem);
        if (pathElemSuppression == null) {
          setAttributes(pathElem, (ISuppressionAttributes) null);
          notSuppressedElements ++;
        } else {
          setAttributes(pathElem, new SuppressionAttributes(pathElemSuppression));
        }
      }
    }
    // An explicit violation-level suppression always wins; otherwise the violation counts as
    // suppressed only while too few path elements remain unsuppressed.
    ISuppression violSuppression = complexSuppression.getViolationSuppression();
    if (violSuppression == null) {
      // Example for duplicate code, minimum 2: with 3 elements of which 1 is unsuppressed, 1 < 2,
      // so the violation is suppressed. With 2 unsuppressed it stays reported.
      if (notSuppressedElements >= getMinPathElements(violation)) {
        violSuppression = null;
      } else {
        violSuppression = suppression;
      }
    }
    if (violSuppression == null) {
      setAttributes(violation, (ISuppressionAttributes) null);
      return false;
    }
    setAttributes(violation, new SuppressionAttributes(violSuppression));
    return true;
  }

  /**
   * Reports violation's suppression attributes as attributes of the given violation.
   * 
   * @param violation
   * @param type
   * @param reason
   * @param author
   * @param creationTime
   */
  public static void setAttributes(IViolation violation, String type, String reason, String author, long creationTime) {
    violation.addAttribute("suppr.type", type);
    violation.addAttribute("suppr.reason", reason);
    violation.addAttribute("suppr.author", author);
    // A creation time of 0 is stored as a null date rather than "0".
    violation.addAttribute("suppr.date", creationTime != 0 ? Long.toString(creationTime) : null);
  }

  /**
   * Reports suppression attributes as attributes of the given path element.
   * 
   * @param pathElement
   * @param type
   * @param reason
   * @param author
   * @param creationTime
   */
  public static void setAttributes(IPathElement pathElement, String type, String reason, String author, long creationTime) {
    pathElement.addAttribute("suppr.type", type);
    pathElement.addAttribute("suppr.reason", reason);
    pathElement.addAttribute("suppr.author", author);
    pathElement.addAttribute("suppr.date", creationTime != 0 ? Long.toString(creationTime) : null);
  }

  /**
   * Returns the path elements of given violation if it has any.
   * 
   * @param violation
   * @return path elements or <code>null</code> is violation has no path elements
   */
  private static IPathElement[] getPathElements( IViolation violation ) {
    // Only duplicate-code violations carry path elements; every other type yields null, so the
    // multi-location loop is skipped.
    if( violation instanceof IDupCodeViolation ) {
      IDupCodeViolation dupViolation = (IDupCodeViolation)violation;
      return dupViolation.getPathElements();
    }
    return null;
  }

  private static final int _MIN_DUPCODE_PATH_ELEMENTS = 2;

  /**
   * Returns the minimum number of path elements for given violation to be valid.
   * 
   * @param violation
   * @return minimum number of path elements
   */
  private static int getMinPathElements( IViolation violation ) {
    // Duplicate code needs at least two locations to be meaningful; every other violation needs
    // one.
    if( violation instanceof IDupCodeViolation ) {
      return _MIN_DUPCODE_PATH_ELEMENTS;
    }
    return 1;
  }

  private static final String SUPPRESSED_IN_CODE_COMMENT = "Suppressed in Code Comment";

}
