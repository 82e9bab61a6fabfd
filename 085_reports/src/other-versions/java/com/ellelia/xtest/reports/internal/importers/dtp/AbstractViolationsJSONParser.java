/*
 * Turns single JSON violation objects from a DTP report into IViolation instances; subclasses
 * supply location lookup, object creation, location attributes and filtering. Both public entry
 * points follow the same steps: get a location, create the violation, attach filter, location,
 * author, classification and suppression attributes, then run checkFilters and return null if it
 * rejects. createViolation also drops objects dated after the preference due date before anything
 * is built. Preferences, matcher, context and project info are fixed at construction and shared by
 * every call.
 */
package com.ellelia.xtest.reports.internal.importers.dtp;

import com.ellelia.xtest.common.DateUtil;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.common.locations.IImportLocationMatcher;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.ResultLocation;
import com.ellelia.xtest.results.api.importer.IImportPreferences;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * An abstract class implementing all common attributes parsing for violation import from JSON viols
 * report.
 */
public abstract class AbstractViolationsJSONParser implements IViolationJSONParser {

  /**
   * Results import preferences.
   */
  protected final IImportPreferences _prefs;

  /**
   * Locations matcher used to match paths from test repository used on server with what is used on
   * client side.
   */
  protected final IImportLocationMatcher _locationMatcher;

  /**
   * Service context.
   */
  protected final IParasoftServiceContext _context;

  /**
   * Violation projects info.
   */
  protected final XRestViolationsUtil.ViolationProjectsInfo _projects;

  /**
   * Maximum violation date, used to skip violations after that date.
   */
  protected final Date _dueByDate;

  /**
   * Only positive values are written to violations as dtpFilterId; zero or negative ids are kept
   * but never recorded.
   */
  private final int _filterId;

  protected static final String DUE_DATE_ATTR = "dueDate";
  protected static final String CLASSIFICATION_ATTR = "classification";
  protected static final String ACTION_ATTR = "action";

  protected static final String PRIORITY_ATTR = "priority";

  protected static final String ASSIGNEE_ATTR = "assignee";
  protected static final String OWNER_ATTR = "owner";

  protected AbstractViolationsJSONParser(
      IParasoftServiceContext context,
      IImportPreferences prefs,
      IImportLocationMatcher locationMatcher,
      int filterId) {
    _context = context;
    _prefs = prefs;
    _locationMatcher = locationMatcher;
    _filterId = filterId;
    _projects = new XRestViolationsUtil.ViolationProjectsInfo(prefs);
    // Parsed once here; a null or unparsable due date leaves this null, which turns the date check
    // off.
    _dueByDate = parseDate(_prefs.getDueDate());
  }

  @Override
  public final IViolation createViolation(JSONObject viol, ResultLocation location) throws ReportException {
    // Checked before creation so rejected objects are never built; when a due date is set, objects
    // without a parsable dueDate are dropped as well.
    if( _dueByDate != null && !checkViolNotAfterDueDate(viol) ) {
      return null;
    }

    IViolation violation = createViolation(location, viol);
    // Attributes are added before filtering so that checkFilters can inspect them.
    addAttrs(violation, viol);
    if( !checkFilters(violation) ) {
      return null;
    }
    return violation;
  }

  /**
   * Reads the object's own dueDate as the violation date; subclasses may override this to read a
   * different field.
   */
  protected String getViolDate(JSONObject object) {
    if( object.has(DUE_DATE_ATTR) ) {
      return object.getString(DUE_DATE_ATTR);
    }
    return null;
  }

  @Override
  public final IViolation createOutdatedViolation(JSONObject viol, List<Long> hashes) throws ReportException {
    // The base getLocation with hashes returns null, so this gives null unless a subclass
    // overrides that method.
    ResultLocation location = getLocation(viol, hashes);
    if( location == null ) {
      return null;
    }
    IViolation violation = createViolation(location, viol);
    addAttrs(violation, viol);
    if( !checkFilters(violation) ) {
      return null;
    }
    return violation;
  }

  /**
   * Adds viol attributes.
   */
  protected void addAttrs(IViolation violation, JSONObject viol) {
    if( violation == null ) {
      return;
    }
    if( _filterId > 0 ) {
      violation.addAttribute("dtpFilterId", String.valueOf(_filterId));
    }
    addLocationAttrs(violation, viol);
    addAuthorAttrs(violation, viol);
    addClassificationAttrs(violation, viol);
    addSuppressionAttrs(violation, viol);
  }

  private void addSuppressionAttrs(IViolation violation, JSONObject viol) {
    // A server-side suppression wins over a local one when both keys exist. Its date is parsed as
    // an ISO local date-time and stored as epoch milliseconds, and it is left out when parsing
    // gives null.
    if( viol.has("serverSuppReason") ) {
      // server suppression case
      violation.addAttribute("suppr.type", "dtp-server");
      violation.addAttribute("suppr.serverSide", Boolean.TRUE.toString());
      violation.addAttribute("suppr.reason", viol.getString("serverSuppReason"));
      violation.addAttribute("suppr.author", viol.getString("serverSuppAuthor"));
      Date date = DateUtil.parseIsoLocalDateTime(viol.getString("serverSuppDate"));
      if( date != null ) {
        violation.addAttribute("suppr.date", Long.toString(date.getTime()));
      }
    } else if( viol.has("suppReason") ) {
      // A local suppression is detected by suppReason; type and author come from suppType and
      // suppAuthor, and no date is stored.
      violation.addAttribute("suppr.type", viol.getString("suppType"));
      violation.addAttribute("suppr.reason", viol.getString("suppReason"));
      violation.addAttribute("suppr.author", viol.getString("suppAuthor"));
    }
  }

  protected void addClassificationAttrs(IViolation violation, JSONObject viol) {
    // Uses the default action key; the overload lets subclasses read the action from a different
    // key.
    addClassificationAttrs(violation, viol, ACTION_ATTR);
  }

  protected void addClassificationAttrs(IViolation violation, JSONObject viol, String sActionAttrName) {
    if( violation == null ) {
      return;
    }
    // Priority, due date and classification are copied only when they are non-blank after
    // trimming.
    String sPriority = XRestViolationsUtil.getAttr(viol, PRIORITY_ATTR, false);
    if( !UString.isEmptyTrimmed(sPriority) ) {
      violation.addAttribute(PRIORITY_ATTR, sPriority);
    }
    String sDueDate = XRestViolationsUtil.getAttr(viol, DUE_DATE_ATTR, false);
    if( !UString.isEmptyTrimmed(sDueDate) ) {
      violation.addAttribute(DUE_DATE_ATTR, sDueDate);
    }
    String sClassification = XRestViolationsUtil.getAttr(viol, CLASSIFICATION_ATTR, false);
    if( !UString.isEmptyTrimmed(sClassification) ) {
      violation.addAttribute(CLASSIFICATION_ATTR, sClassification);
    }
    addActionAttr(violation, viol, sActionAttrName);
  }

  /**
   * Whatever key the action is read from, it is stored under ACTION_ATTR, and a blank or missing
   * value becomes "None", so every violation that gets here has an action. There is no null check
   * on the violation; this relies on the caller's check.
   */
  protected void addActionAttr(IViolation violation, JSONObject viol, String sAttrName) {
    String sAction = XRestViolationsUtil.getAttr(viol, sAttrName, false);
    if( UString.isEmptyTrimmed(sAction) ) {
      sAction = "None";
    }
    violation.addAttribute(ACTION_ATTR, sAction);
  }

  protected void addAuthorAttrs(IViolation violation, JSONObject viol) {
    if( violation == null ) {
      return;
    }
    // The assignee takes precedence, and the owner is read only when the assignee is blank; if
    // both are blank, no auth attribute is added.
    String sAuthor = XRestViolationsUtil.getAttr(viol, ASSIGNEE_ATTR, false);
    if( UString.isEmptyTrimmed(sAuthor) ) {
      // try owner as author
      sAuthor = XRestViolationsUtil.getAttr(viol, OWNER_ATTR);
    }
    if( !UString.isEmptyTrimmed(sAuthor) ) {
      violation.addAttribute("auth", sAuthor);
    }
  }

  /**
   * Adds location attributes
   * @param sRepositoryPath repository path
   * @param sBranch repository branch
   * @param fileHash file hash
   */
  protected void addLocationAttrs(IViolation violation, String sRepositoryPath, String sBranch, Long fileHash) {
    // An empty path or branch and a null hash are skipped, so absent data leaves no empty
    // attributes; the hash is stored in decimal form.
    if( UString.isNonEmpty(sRepositoryPath) ) {
      violation.addAttribute("repPath", sRepositoryPath);
    }
    if( UString.isNonEmpty(sBranch) ) {
      violation.addAttribute("branch", sBranch);
    }
    if( fileHash != null ) {
      violation.addAttribute("locHash", fileHash.toString());
    }
  }

  @Override
  abstract public ResultLocation getLocation(JSONObject viol) throws ReportException;

  protected ResultLocation getLocation(JSONObject viol, List<Long> hashes) throws ReportException {
    return null;
  }

  /**
   * @param viol JSON viol to be checked
   * @return true if violation date is effectively before or equal to due
   */
  private boolean checkViolNotAfterDueDate(JSONObject viol) {
    // Passes only when the object's date parses and is not after the due date. Both dates come
    // from the same day-only pattern and so fall at midnight, which means a violation due on the
    // due day itself passes because after() is false for equal times.
    Date violDate = parseDate(getViolDate(viol));
    if( violDate != null && !violDate.after(_dueByDate) ) {
      return true;
    }
    return false;
  }

  /**
   * Accepts only the yyyy-MM-dd pattern; a parse failure is logged as an error and returns null
   * instead of throwing. A new formatter is made on each call because SimpleDateFormat instances
   * are not thread-safe.
   */
  private Date parseDate(String dueDate) {
    if( dueDate == null ) {
      return null;
    }
    SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd");
    try {
      return parser.parse(dueDate);
    } catch( ParseException pe ) {
      Logger.getLogger().error(pe);
      return null;
    }
  }

  /**
   * Creates a violation for given location using parsed data
   * @param locationImpl location
   * @param viol JSON viol to be checked
   * @return violation instance or null
   */
  protected abstract IViolation createViolation(ResultLocation locationImpl,
                                                JSONObject viol) throws ReportException;

  /**
   * Checks if this violation match with several filters
   * @param violImpl violation instance
   * @return true if all filters are matched
   */
  protected abstract boolean checkFilters(IViolation violImpl);

  /**
   * Creates and adds location attributes.
   * @param viol JSON viol object
   */
  protected abstract void addLocationAttrs(IViolation violation, JSONObject viol);

}
