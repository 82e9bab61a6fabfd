/*
 * Turns findings downloaded from DTP into a lazy stream of IViolation objects by draining a queue
 * of REST clients one at a time. Each client is read in packages of up to 500 JSON objects from a
 * running offset. Each package is sorted by the parser's path value and walked by fetchNext.
 * Findings whose location cannot be resolved are set aside per package. Once their package has
 * been walked, they are replayed as outdated violations, using hashes fetched in one call from the
 * unbranched-resource client. A package smaller than 500, or a client that cannot page, moves on
 * to the next client.
 */
package com.ellelia.xtest.reports.internal.importers.dtp;

import com.ellelia.xtest.common.api.io.IFileInfoService;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.dtp.DtpException;
import com.ellelia.xtest.common.dtp.DtpUtil;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.iterators.AbstractIterator;
import com.ellelia.xtest.common.locations.IImportLocationMatcher;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.internal.importers.dtp.DtpViolationsImporter.DtpImporterProgressThread;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.ResultLocation;
import com.ellelia.xtest.results.api.importer.IImportPreferences;
import com.ellelia.xtest.results.api.importer.IViolationImportResult;
import com.ellelia.xtest.results.locations.ResultLocationUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DtpImportViolationsResult extends AbstractIterator<IViolation> implements IViolationImportResult {

  private final IParasoftServiceContext _context;
  private final IFileInfoService _fileInfoService;
  private final IImportPreferences _prefs;
  private final IImportLocationMatcher _locationMatcher;
  private final List<AbstractXRestViolationsClient> _clients = new LinkedList<AbstractXRestViolationsClient>();
  private final DtpImporterProgressThread _progressThread;

  /**
   * Number of entries in the list currently being walked, which is either a downloaded package or
   * the not-matched replay list.
   */
  private int _violCount = 0;
  /**
   * Size of the last downloaded package; processNotMatched leaves it unchanged, so after a replay
   * fetchNext can still tell whether the package was full and another page may follow.
   */
  private int _importedViolCount = 0;

  private List<JSONObject> _sortedObjects = null;

  private int _iterationIndex = 0;

  private String _sErrorMessage = null;

  private int _offset = 0;
  private int _processed = 0;
  /**
   * Stays -1 (total unknown) unless the first package holds fewer than 500 objects; for example, a
   * first download of 120 gives a count of 120, while a download of 500 leaves it at -1.
   */
  private int _knownCount = -1;
  private int _violationsCount = 0;
  /**
   * Incremented on every download attempt, so the not-matched sets and processed flags below are
   * kept separately for each package.
   */
  private int _currentViolationsPackageId = 0;

  /**
   * Findings of a package whose location was null, collected only when an unbranched-resource
   * client exists.
   */
  private final Map<Integer, Set<JSONObject>> _notMatchedForPackages = new HashMap<Integer, Set<JSONObject>>();
  private final Map<JSONObject, List<Integer>> _unbranchedResourceHashes = new HashMap<JSONObject, List<Integer>>();
  /**
   * Marks packages whose not-matched findings have already been replayed, so the replay happens
   * once per package.
   */
  private final Map<Integer, Boolean> _processedNotMatched = new HashMap<Integer, Boolean>();

  private final XRestUnbranchedResourceClient _unbranchedResourceClient;

  private boolean _bFinished = false;

  private AbstractXRestViolationsClient _currentViolationsClient = null;
  private IViolationJSONParser _currentJsonParser = null;

  private static final int VIOL_PACKAGE_LIMIT = 500;

  private static final class ViolationsPathComparator implements Comparator<JSONObject> {

    private final IViolationJSONParser _jsonParser;

    public ViolationsPathComparator(IViolationJSONParser jsonParser) {
      super();

      _jsonParser = jsonParser;
    }

    @Override
    public int compare(JSONObject arg0, JSONObject arg1) {
      // Both comparison values pass through UString.getNotNull before being compared as strings,
      // so each package ends up ordered by the parser's path value.
      String sCompareVal1 = UString.getNotNull(_jsonParser.getPathComparisonValue(arg0));
      String sCompareVal2 = UString.getNotNull(_jsonParser.getPathComparisonValue(arg1));
      return sCompareVal1.compareTo(sCompareVal2);
    }
  }

  DtpImportViolationsResult( IParasoftServiceContext context, IImportPreferences prefs,
                             IImportLocationMatcher locationMatcher,
                             List<AbstractXRestViolationsClient> clients,
                             DtpImporterProgressThread progressThread) {
    // A failure to create the unbranched-resource client is only logged; passing null turns off
    // the collection and replay of unmatched findings.
    this(context, prefs, locationMatcher, clients, progressThread, createUnbranchedResourceClient(context));
  }

  DtpImportViolationsResult( IParasoftServiceContext context, IImportPreferences prefs,
                             IImportLocationMatcher locationMatcher,
                             List<AbstractXRestViolationsClient> clients,
                             DtpImporterProgressThread progressThread, XRestUnbranchedResourceClient unbranchedResourceClient ) {
    // initClients rejects a null or empty list, so the shiftViolationsClient call below always has
    // a client to remove.
    initClients(clients);
    _unbranchedResourceClient = unbranchedResourceClient;
    _context = context;
    _prefs = prefs;
    _locationMatcher = locationMatcher;
    _progressThread = progressThread;
    _fileInfoService = ServiceUtil.getService(IFileInfoService.class, context);
    this.shiftViolationsClient();
    // The first package is downloaded eagerly so that getCount can answer before iteration starts.
    this.importViolPackage();
    if (_importedViolCount < VIOL_PACKAGE_LIMIT) {
      _knownCount = _importedViolCount;
    }
  }

  private void initClients(List<AbstractXRestViolationsClient> clients) {
    if (clients == null || clients.isEmpty()) {
      throw new IllegalArgumentException("Clients cannot be null or empty list");
    }
    _clients.addAll(clients);
  }

  private static XRestUnbranchedResourceClient createUnbranchedResourceClient(IParasoftServiceContext context) {
    IDtpServiceRegistry dtpServiceRegistry = ServiceUtil.getService(IDtpServiceRegistry.class, context);
    try {
      return XRestUnbranchedResourceClient.create(dtpServiceRegistry);
    } catch (DtpException e) {
      Logger.getLogger().warn(e);
      return null;
    }
  }

  @Override
  public String getErrorMessage() {
    return _sErrorMessage;
  }

  @Override
  public int getCount() {
    return _knownCount;
  }

  @Override
  public int getIndex() {
    // Counts every object visited, including skipped entries and replayed not-matched entries, not
    // only the violations returned.
    return _processed;
  }

  @Override
  protected IViolation fetchNext() {
    // The loop continues while the current list still has entries or other clients wait; each pass
    // either returns a violation or refills the list.
    while (_violCount > 0 || !_clients.isEmpty()) {
      while (_iterationIndex < _violCount && !this.isLimitReached()) {
        try {
          final JSONObject obj = _sortedObjects.get(_iterationIndex);
          // Only a not-matched replay list contains objects that are still in the package's
          // not-matched set, because createOutdatedViolation removes each one as it is consumed.
          if (isNotMatched(obj)) {
            final IViolation violation = this.createOutdatedViolation(obj);
            if (violation != null) {
              return violation;
            } else {
              continue;
            }
          }
          final IViolation result = this.createViolation(obj);
          if (result == null) {
            continue;
          }
          // Only resolved findings count toward the preference limit; outdated ones do not.
          _violationsCount++;
          return result;
        } catch (ReportException re) {
          Logger.getLogger().warn(re);
        } finally {
          // This finally block also runs on return and continue, so the next call resumes after
          // the current object and no object is visited twice.
          _processed++;
          _iterationIndex++;
        }
      }
      if (this.isLimitReached()) {
        break;
      }

      // A full package from a paging client may have more pages behind it, so its unmatched
      // findings are replayed first and then the next offset is fetched.
      if (_importedViolCount >= VIOL_PACKAGE_LIMIT && _currentViolationsClient.supportPackageReading()) {
        if (hasNotMatchedToProcess()) {
          processNotMatched();
          continue;
        }
        // Get next package of file violations
        importViolPackage();
      } else {
        if (hasNotMatchedToProcess()) {
          processNotMatched();
          continue;
        }
        // The client import all elements at once, switch to next client (if any)
        if (!_clients.isEmpty()) {
          this.shiftViolationsClient();
          // The offset is per client; it is reset after the shift so the new client starts at its
          // first element.
          _offset = 0;

          importViolPackage();
          continue;
        } else {
          // all violations imported
          _violCount = 0;
          // Clearing both counts makes the while condition false, because the client queue is
          // already empty.
          _importedViolCount = 0;
        }
      }

      if (UString.isNonEmptyTrimmed(_sErrorMessage) || _progressThread.isCanceled()) {
        break;
      }
    }
    // Stops the progress ticker on every exit path; the thread's endTask ignores repeated calls.
    _progressThread.endTask();
    if (!_bFinished) {
      _bFinished = true;
    }
    return null;
  }

  private void importViolPackage() {
    _iterationIndex = 0;
    _violCount = 0;
    _importedViolCount = 0;
    // Reached after the last client is consumed; the zeroed counts leave the caller nothing to
    // walk.
    if (_currentViolationsClient == null) {
      return;
    }
    try {
      // The progress thread ticks only while a download is active; the finally block pauses it
      // again, even after a failure.
      _progressThread.setActive(true);
      _sortedObjects = _currentViolationsClient.doImport(_offset, VIOL_PACKAGE_LIMIT);
      // Counted before the null check, so an empty result still opens a fresh, empty not-matched
      // bucket.
      _currentViolationsPackageId++;
      if (_sortedObjects == null) {
        Logger.getLogger().debug("Empty import result for client: "
            + _currentViolationsClient.getClass().getSimpleName());
        return;
      }
      Collections.sort(_sortedObjects, new ViolationsPathComparator(_currentJsonParser));
      _importedViolCount = _sortedObjects.size();
      _violCount = _importedViolCount;
      Logger.getLogger().debug(
          "Downloaded " + _violCount + " tasks starting from offset " + _offset + ", client: "
              + _currentViolationsClient.getClass().getSimpleName());
      // Advanced only after a successful download; on an exception the message set below makes
      // fetchNext stop.
      _offset += VIOL_PACKAGE_LIMIT;
    } catch (final JSONException je) {
      Logger.getLogger().error(je);
      _sErrorMessage = Messages.FAILED_TO_IMPORT_FINDINGS;
    } catch (final URISyntaxException ue) {
      Logger.getLogger().error(ue);
      _sErrorMessage = Messages.FAILED_TO_IMPORT_FINDINGS;
    } catch (final IOException ioe) {
      Logger.getLogger().error(ioe);
      _sErrorMessage = DtpUtil.getDTPErrorMessage(ioe);
    } finally {
      _progressThread.setActive(false);
    }
  }

  private IViolation createViolation( JSONObject object ) throws ReportException {
    final ResultLocation location = _currentJsonParser.getLocation(object);

    // An unresolved location is not returned now; the finding is parked for the replay pass, or
    // dropped when there is no unbranched-resource client.
    if (location == null) {
      if (_unbranchedResourceClient != null) {
        Set<JSONObject> notMatched = _notMatchedForPackages.get(_currentViolationsPackageId);
        if (notMatched == null) {
          notMatched = new HashSet<JSONObject>();
          _notMatchedForPackages.put(_currentViolationsPackageId, notMatched);
        }
        notMatched.add(object);
      }
      return null;
    }

    final IViolation violation = _currentJsonParser.createViolation(object, location);

    if (violation != null) {
      ResultLocationUtil.getLocationsProcessor().process( violation, _fileInfoService );
    }

    return violation;
  }

  private IViolation createOutdatedViolation( JSONObject obj ) throws ReportException {
    final List<Integer> hashes = _unbranchedResourceHashes.get(obj);
    // The hashes may be null when loading failed or the id had no entry; the parser receives them
    // as they are.
    removeNotMatched(obj);
    final IViolation violation = _currentJsonParser.createOutdatedViolation(obj, hashes);
    if (violation != null) {
      ResultLocationUtil.getLocationsProcessor().process( violation, _fileInfoService );
    }
    return violation;
  }

  private boolean isNotMatched( JSONObject object ) {
    final Set<JSONObject> notMatched = _notMatchedForPackages.get(_currentViolationsPackageId);
    if (UCollection.isEmpty(notMatched)) {
      return false;
    }
    return notMatched.contains(object);
  }

  private void removeNotMatched( JSONObject object ) {
    final Set<JSONObject> notMatched = _notMatchedForPackages.get(_currentViolationsPackageId);
    if (UCollection.isEmpty(notMatched)) {
      return;
    }
    notMatched.remove(object);
  }

  /**
   * Returns true only once per package, and only when the package left unmatched findings.
   */
  private boolean hasNotMatchedToProcess() {
    Boolean bProcessed = _processedNotMatched.get(_currentViolationsPackageId);
    bProcessed = bProcessed != null ? bProcessed.booleanValue() : false;
    if (bProcessed) {
      return false;
    }
    final Set<JSONObject> notMatched = _notMatchedForPackages.get(_currentViolationsPackageId);
    if (UCollection.isEmpty(notMatched)) {
      return false;
    }
    return true;
  }

  private void processNotMatched() {
    _iterationIndex = 0;
    _violCount = 0;
    final Set<JSONObject> notMatched = _notMatchedForPackages.get(_currentViolationsPackageId);
    if (UCollection.isEmpty(notMatched)) {
      return;
    }
    // Walks a sorted copy, because createOutdatedViolation removes entries from the set during the
    // walk.
    _sortedObjects = new ArrayList<JSONObject>(notMatched);
    Collections.sort(_sortedObjects, new ViolationsPathComparator(_currentJsonParser));

    // A failure to load hashes is only logged, so the outdated violations are still produced, just
    // without hashes.
    try {
      loadUnbranchedResourceHashes(notMatched);
    } catch (ReportException e) {
      Logger.getLogger().warn("Cannot load hashes fo unbranched resources", e);
    }

    _violCount = _sortedObjects.size();
    _processedNotMatched.put(_currentViolationsPackageId, true);
  }

  private void loadUnbranchedResourceHashes( Set<JSONObject> notMatched ) throws ReportException {
    if (_unbranchedResourceClient == null) {
      Logger.getLogger().debug("Cannot load unbranched resources. Client is null");
      return;
    }

    try {
      // All ids are resolved in one request, for example f1 and f2 with id A and f3 with id B; a
      // reply of only A to {1,2} gives f1 and f2 the list [1,2] and leaves f3 without an entry.
      final Map<String, List<JSONObject>> unbranchedResourceIds = new HashMap<String, List<JSONObject>>();
      for (final JSONObject object : notMatched) {
        final String sId = _currentJsonParser.getUnbranchedResourceId(object);
        // Findings with no id are left out of the request and get no hashes.
        if (!UString.isEmpty(sId)) {
          // Findings that share an id are grouped, and each of them receives the hashes.
          List<JSONObject> objects = unbranchedResourceIds.get(sId);
          if (objects == null) {
            objects = new ArrayList<JSONObject>();
            unbranchedResourceIds.put(sId, objects);
          }
          objects.add(object);
        }
      }

      if (unbranchedResourceIds.isEmpty())
        return;

      final Map<String, Set<Integer>> hashesForUnbranchedResourceIds = _unbranchedResourceClient
          .getHashesForEachUnbranchedResourceId(
              new HashSet<String>(unbranchedResourceIds.keySet()));

      for (final Entry<String, Set<Integer>> entry : hashesForUnbranchedResourceIds.entrySet()) {
        final List<JSONObject> objects = unbranchedResourceIds.get(entry.getKey());
        if (objects == null) {
          continue;
        }
        for (final JSONObject object : objects) {
          _unbranchedResourceHashes.put(object, new ArrayList<Integer>(entry.getValue()));
        }
      }

    } catch (DtpException e) {
      throw new ReportException(e);
    }
  }

  private void shiftViolationsClient() {
    // LinkedList.remove(0) throws on an empty list; every caller either follows initClients or
    // checks isEmpty first.
    _currentViolationsClient = _clients.remove(0);
    _currentJsonParser = _currentViolationsClient != null ? _currentViolationsClient.getJSONParser(
        _context, _prefs, _locationMatcher) : null;
  }

  /**
   * A negative preference limit means no limit; otherwise the stream stops once that many resolved
   * violations have been returned.
   */
  private boolean isLimitReached() {
    final int limit = _prefs.getLimit();
    if (limit >= 0) {
      if (_violationsCount >= limit) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }
}
