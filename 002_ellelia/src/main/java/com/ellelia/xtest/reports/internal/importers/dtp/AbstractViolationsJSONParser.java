/*
 * Turns violation JSON objects returned by the server into IViolation instances. Current results
 * go through createViolation(JSONObject, ResultLocation), which can drop a violation by its due
 * date before building it; outdated results go through createOutdatedViolation, which first
 * resolves a location from change hashes. Both then share one pipeline: the subclass builds the
 * violation, addAttrs attaches filter, location, author, classification and suppression
 * attributes, and the subclass checkFilters decides whether to keep it. A null return means the
 * violation is dropped. The due-by date is parsed once in the constructor from the preferences and
 * then used for every call.
 */
package com.ellelia.xtest.reports.internal.importers.dtp;

import com.ellelia.xtest.common.DateUtil;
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

import org.json.JSONObject;

public abstract class AbstractViolationsJSONParser implements IViolationJSONParser {

  protected final IImportPreferences _prefs;
  protected final IImportLocationMatcher _locationMatcher;
  protected final IParasoftServiceContext _context;
  /**
   * Built from the preferences in the constructor and left for subclasses to use.
   */
  protected final XRestViolationsUtil.ViolationProjectsInfo _projects;
  /**
   * Null when the preferences give no due date or it does not parse as yyyy-MM-dd; while null, no
   * due-date filtering happens.
   */
  protected final Date _dueByDate;

  /**
   * Only a positive value is copied onto violations, as the dtpFilterId attribute.
   */
  private final int _filterId;

  protected AbstractViolationsJSONParser(
      IParasoftServiceContext context,
      IImportPreferences prefs,
      IImportLocationMatcher locationMatcher,
      int filterId ) {
    _context = context;
    _prefs = prefs;
    _locationMatcher = locationMatcher;
    _filterId = filterId;
    _projects = new XRestViolationsUtil.ViolationProjectsInfo( prefs );
    _dueByDate = parseDate( _prefs.getDueDate() );
  }

  protected static final String DUE_DATE_ATTR = "dueDate"; //$NON-NLS-1$
  protected static final String CLASSIFICATION_ATTR = "classification"; //$NON-NLS-1$
  protected static final String ACTION_ATTR = "action"; //$NON-NLS-1$
  protected static final String PRIORITY_ATTR = "priority"; //$NON-NLS-1$
  protected static final String ASSIGNEE_ATTR = "assignee"; //$NON-NLS-1$
  protected static final String OWNER_ATTR = "owner"; //$NON-NLS-1$

  @Override
  public final IViolation createViolation( JSONObject jViol, ResultLocation loc ) throws ReportException {
    // The due-date check runs before the violation is built, so rejected entries never reach the
    // subclass factory.
    if( _dueByDate != null && !checkViolNotAfterDueDate( jViol ) ) {
      return null;
    }
    IViolation viol = createViolation( loc, jViol );
    addAttrs( viol, jViol );
    if( !checkFilters( viol ) ) {
      return null;
    }
    return viol;
  }

  /**
   * Subclasses can override this to read the date from another field. A null return makes the
   * violation fail the due-date check whenever a due-by date is set.
   */
  protected String getViolDate( JSONObject jViol ) {
    return jViol.has( DUE_DATE_ATTR )
        ? jViol.getString( DUE_DATE_ATTR )
        : null;
  }

  /**
   * There is no due-date filter on this path. With the base getLocation(JSONObject, List), which
   * returns null, every outdated violation is dropped unless a subclass overrides it.
   */
  @Override
  public final IViolation createOutdatedViolation( JSONObject jViol, List<Integer> changeHashes )
      throws ReportException {
    ResultLocation loc = getLocation( jViol, changeHashes );
    if( loc == null ) {
      return null;
    }
    IViolation viol = createViolation( loc, jViol );
    addAttrs( viol, jViol );
    if( !checkFilters( viol ) ) {
      return null;
    }
    return viol;
  }

  protected void addAttrs( IViolation viol, JSONObject jViol ) {
    // The null guard here lets the subclass factory return null without the attribute helpers
    // failing.
    if( viol == null ) {
      return;
    }
    if( _filterId > 0 ) {
      viol.addAttribute( "dtpFilterId", String.valueOf( _filterId ) ); //$NON-NLS-1$
    }
    addLocationAttrs( viol, jViol );
    addAuthorAttrs( viol, jViol );
    addClassificationAttrs( viol, jViol );
    addSuppressionAttrs( viol, jViol );
  }

  /**
   * Server-side suppression wins over a local one when both keys are present. org.json getString
   * throws JSONException if a companion key such as serverSuppAuthor is missing. The date is
   * stored as epoch milliseconds and only when parsing yields a date.
   */
  private void addSuppressionAttrs( IViolation viol, JSONObject jViol ) {
    if( jViol.has( "serverSuppReason" ) ) {
      viol.addAttribute( "suppr.type", "dtp-server" ); //$NON-NLS-1$
      viol.addAttribute( "suppr.serverSide", Boolean.TRUE.toString() ); //$NON-NLS-1$
      viol.addAttribute( "suppr.reason", jViol.getString( "serverSuppReason" ) ); //$NON-NLS-1$
      viol.addAttribute( "suppr.author", jViol.getString( "serverSuppAuthor" ) ); //$NON-NLS-1$
      Date sup_date = DateUtil.parseIsoLocalDateTime( jViol.getString( "serverSuppDate" ) );
      if( sup_date != null ) {
        viol.addAttribute( "suppr.date", Long.toString( sup_date.getTime() ) ); //$NON-NLS-1$
      }
    }
    else if( jViol.has( "suppReason" ) ) {
      viol.addAttribute( "suppr.type", jViol.getString( "suppType" ) ); //$NON-NLS-1$
      viol.addAttribute( "suppr.reason", jViol.getString( "suppReason" ) ); //$NON-NLS-1$
      viol.addAttribute( "suppr.author", jViol.getString( "suppAuthor" ) ); //$NON-NLS-1$
    }
  }

  protected void addClassificationAttrs( IViolation viol, JSONObject jViol ) {
    addClassificationAttrs( viol, jViol, ACTION_ATTR );
  }

  /**
   * Priority, due date and classification are each copied only when they are non-blank after
   * trimming. The action attribute is always added.
   */
  protected void addClassificationAttrs( IViolation viol, JSONObject jViol, String actionAttrName ) {
    if( viol == null ) {
      return;
    }
    String sPriority = XRestViolationsUtil.getAttr( jViol, PRIORITY_ATTR, false );
    if( !UString.isEmptyTrimmed( sPriority ) ) {
      viol.addAttribute( PRIORITY_ATTR, sPriority );
    }
    String sDueDate = XRestViolationsUtil.getAttr( jViol, DUE_DATE_ATTR, false );
    if( !UString.isEmptyTrimmed( sDueDate ) ) {
      viol.addAttribute( DUE_DATE_ATTR, sDueDate );
    }
    String sClassification = XRestViolationsUtil.getAttr( jViol, CLASSIFICATION_ATTR, false );
    if( !UString.isEmptyTrimmed( sClassification ) ) {
      viol.addAttribute( CLASSIFICATION_ATTR, sClassification );
    }
    addActionAttr( viol, jViol, actionAttrName );
  }

  /**
   * The value is read from sAttrName but always stored under ACTION_ATTR, so subclasses can map a
   * differently named JSON field. A blank or missing value becomes "None". Expects a non-null
   * viol; addClassificationAttrs checks this before calling.
   */
  protected void addActionAttr( IViolation viol, JSONObject jViol, String sAttrName ) {
    String sAction = XRestViolationsUtil.getAttr( jViol, sAttrName, false );
    if( UString.isEmptyTrimmed( sAction ) ) {
      sAction = "None"; //$NON-NLS-1$
    }
    viol.addAttribute( ACTION_ATTR, sAction );
  }

  protected void addAuthorAttrs( IViolation viol, JSONObject jViol ) {
    if( viol == null ) {
      return;
    }
    String sAuthor;

    // The assignee takes precedence, and the owner is consulted only when the assignee is blank.
    // The auth attribute is added only if one of them is non-blank.
    sAuthor = XRestViolationsUtil.getAttr( jViol, ASSIGNEE_ATTR, false );
    if( UString.isEmptyTrimmed( sAuthor ) ) {
      sAuthor = XRestViolationsUtil.getAttr( jViol, OWNER_ATTR );
    }
    if( !UString.isEmptyTrimmed( sAuthor ) ) {
      viol.addAttribute( "auth", sAuthor ); //$NON-NLS-1$
    }
  }

  protected void addLocationAttrs(
      IViolation viol,
      String repPath,
      String branch,
      Integer hash ) {
    // Empty repository path or branch values and a null hash are left out rather than stored as
    // empty attributes.
    if( UString.isNonEmpty( repPath ) ) {
      viol.addAttribute( "repPath", repPath ); //$NON-NLS-1$
    }
    if( UString.isNonEmpty( branch ) ) {
      viol.addAttribute( "branch", branch ); //$NON-NLS-1$
    }
    if( hash != null ) {
      viol.addAttribute( "locHash", hash.toString() ); //$NON-NLS-1$
    }
  }

  abstract public ResultLocation getLocation( JSONObject jViol ) throws ReportException;

  protected ResultLocation getLocation( JSONObject jViol, List<Integer> changeHashes ) throws ReportException {
    return null;
  }

  /**
   * Returns true only when the violation's date parses and is not later than the due-by date. An
   * equal date counts as not after, so a violation due on the due-by day itself is kept.
   */
  private boolean checkViolNotAfterDueDate( JSONObject jViol ) {
    Date violDate = parseDate( getViolDate( jViol ) );
    if( violDate != null && !violDate.after( _dueByDate ) ) {
      return true;
    }
    return false;
  }

  private Date parseDate( String rawDate ) {
    if( rawDate == null ) {
      return null;
    }
    // A new formatter is created on each call, since SimpleDateFormat instances are not safe to
    // share across threads. parse(String) ignores trailing text, so a value with a time part after
    // the date parses to midnight of that date in the default time zone.
    SimpleDateFormat fmt = new SimpleDateFormat( "yyyy-MM-dd" ); //$NON-NLS-1$
    Date date = null;
    try {
      date = fmt.parse( rawDate );
    }
    catch( ParseException pe ) {
      // A malformed date is logged and yields null rather than failing the import.
      Logger.getLogger().error( pe );
    }
    return date;
  }

  protected abstract IViolation createViolation(
      ResultLocation resultLoc,
      JSONObject jViol )
      throws ReportException;

  /**
   * Returns false to drop the violation from the result.
   */
  protected abstract boolean checkFilters( IViolation viol );

  protected abstract void addLocationAttrs( IViolation viol, JSONObject jViol );

}
