/*
 * Matches the locations of an imported coverage file against a shared modifiable registry and
 * records, per original reference, the adapted reference, the matched references and a merge
 * strategy. processRepositories and processLocations only fill lookup maps. Matching happens
 * lazily inside getAdaptedLocation and tries four steps in turn: the registry's own reference id,
 * the default matcher, the symbol matcher, and finally the reference id the registry hands out for
 * the properties. When a match is found but its file hash changed, a symbol comparison decides
 * between keeping static data and replacing it all, and the registry entry is rewritten
 * accordingly.
 */
package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.common.locations.DefaultReferencesLocationMatcher;
import com.ellelia.xtest.common.locations.IModifiableLocationsReferences;
import com.ellelia.xtest.common.locations.IReferencesLocationMatcher;
import com.ellelia.xtest.common.locations.IRepositoriesReferences;
import com.ellelia.xtest.common.locations.LocationUtil;
import com.ellelia.xtest.common.locations.LocationsReader;
import com.ellelia.xtest.common.locations.RepositoriesReader;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.coverage.internal.xml.MatchedLocation.MergeStrategy;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.xml.sax.SAXException;

public class InternalLocationsAdapter implements ILocationsAdapter {
  private final IModifiableLocationsReferences _locationsReferences;
  private final IParasoftServiceContext _context;
  private final IReferencesLocationMatcher _defaultLocMatcher;
  /**
   * Both matchers are built over the same registry that the update methods edit.
   */
  private final SymbolReferenceLocationMatcher _symbolLocMatcher;
  /**
   * Locations still waiting to be matched, keyed by original reference; performMatching removes
   * each entry, so every reference is matched at most once.
   */
  private final Map<String, Properties> _readLocations = new HashMap<>();
  /**
   * Read repository id to registry repository id; a repeated read id overwrites the earlier
   * mapping.
   */
  private final Map<String, String> _repositoryRefsMap = new HashMap<>();
  /**
   * This and the next two maps are filled together in performMatching and hold the cached results
   * that getAdaptedLocation serves.
   */
  private final Map<String, String> _locationRefsMap = new HashMap<>();
  private final Map<String, Set<String>> _matchedLocationRefsMap = new HashMap<>();
  private final Map<String, MergeStrategy> _mergeStrategyMap = new HashMap<>();

  public InternalLocationsAdapter(IModifiableLocationsReferences locationsReferences,
          IParasoftServiceContext context) {
    _locationsReferences = locationsReferences;
    _context = context;
    _defaultLocMatcher = new DefaultReferencesLocationMatcher(_locationsReferences);
    _symbolLocMatcher = new SymbolReferenceLocationMatcher(_locationsReferences);
  }

  @Override
  public void processRepositories(RepositoriesReader repositoriesReader) throws SAXException {
    Map<String, Properties> readRepProperties = repositoriesReader.getRepositoriesProperties();
    Iterator<Entry<String, Properties>> readPropsIter = readRepProperties.entrySet().iterator();
    IRepositoriesReferences repRefs = _locationsReferences.getRepositoriesReferences();
    while (readPropsIter.hasNext()) {
      Entry<String, Properties> repositoryEntry = readPropsIter.next();
      String sReadRepositoryRefId = repositoryEntry.getKey();
      Properties repProps = repositoryEntry.getValue();
      String sRepositoryRefId = repRefs.getReferenceId(repProps);
      _repositoryRefsMap.put(sReadRepositoryRefId, sRepositoryRefId);
    }
  }

  @Override
  public void processLocations(LocationsReader locationsReader) throws SAXException {
    // References with no stored properties are not cached, so a later getAdaptedLocation for them
    // fails with "Adapted location reference not found."
    Set<String> originalLocRefs = locationsReader.getLocationRefs();
    for (String originalLocRef : originalLocRefs) {
      Properties storedLocation = locationsReader.getStoredLocation(originalLocRef);
      if (storedLocation == null) {
        continue;
      }
      _readLocations.put(originalLocRef, storedLocation);
    }
  }

  /**
   * A second call for the same reference returns at once because its properties were removed, so
   * the results cached on the first call are reused.
   */
  private void performMatching(String originalLocRef) {
    Properties storedLocation = _readLocations.remove(originalLocRef);
    if (storedLocation == null) {
      return;
    }
    MatchedLocation matchResult = tryToMatchDirectly(storedLocation, _symbolLocMatcher);
    if (matchResult == null) {
      matchResult = tryDefaultMatcher(storedLocation, _defaultLocMatcher, _symbolLocMatcher);
      if (matchResult == null) {
        matchResult = trySymbolMatcher(storedLocation, _symbolLocMatcher);
        if (matchResult == null) {
          // addNewLocation never returns null, so the three puts below always receive a result.
          matchResult = addNewLocation(storedLocation);
        }
      }
    }
    _locationRefsMap.put(originalLocRef, matchResult.adaptedLocRef);
    _matchedLocationRefsMap.put(originalLocRef, matchResult.matchedLocRefs);
    _mergeStrategyMap.put(originalLocRef, matchResult.mergeStrategy);
  }

  /**
   * Applies only when the registry already knows the stored properties, so the adapted reference
   * equals the registry's own id for them.
   */
  private MatchedLocation tryToMatchDirectly(Properties storedLocation,
          SymbolReferenceLocationMatcher symbolLocMatcher) {
    if (!_locationsReferences.hasReferenceId(storedLocation)) {
      return null;
    }
    long newFileHash = LocationUtil.getFileHash(storedLocation);
    String adaptedLocRef = _locationsReferences.getReferenceId(storedLocation);
    Set<String> matchedLocRefs = Collections.singleton(adaptedLocRef);
    Properties prevStoredLocation = _locationsReferences.getLocation(adaptedLocRef);
    long prevFileHash = LocationUtil.getFileHash(prevStoredLocation);
    // No registry entry or equal hashes counts as unchanged, and only missing binary hashes are
    // filled in.
    if (prevStoredLocation == null || newFileHash == prevFileHash) {
      // Matched: the same module, same file hash
      updateLocationBinaryHashes(adaptedLocRef, storedLocation);
      return new MatchedLocation(adaptedLocRef, matchedLocRefs,
              MergeStrategy.STATIC_DATA_SHOULD_MATCH);
    }
    // file hash different.
    SymbolReferenceLocationMatcher.MatchResult symbolMatchResult = symbolLocMatcher
            .findMatchingLocation(storedLocation);
    // Example: stored hash 42 against a registry hash of 17, with the symbol matcher giving null
    // or any strategy other than STATIC_DATA_SHOULD_MATCH, leads to the new hash and symbols being
    // written, a warning and REPLACE_ALL_DATA.
    if (symbolMatchResult == null || symbolMatchResult.getMatchedLocation() == null
            || !MergeStrategy.STATIC_DATA_SHOULD_MATCH.equals(symbolMatchResult.getMatchedLocation().mergeStrategy)) {
      updateLocationFileHashAndSymbol(adaptedLocRef, newFileHash, storedLocation);
      reportModifiedLocation(Objects.toString(LocationUtil.getURI(storedLocation)), null);
      return new MatchedLocation(adaptedLocRef, matchedLocRefs, MergeStrategy.REPLACE_ALL_DATA);
    }
    // Symbols identical. Fix file hash.
    updateLocationFileHash(adaptedLocRef, newFileHash, storedLocation);
    return new MatchedLocation(adaptedLocRef, matchedLocRefs,
            MergeStrategy.STATIC_DATA_SHOULD_MATCH);
  }

  /**
   * Uses the same hash and symbol decision as tryToMatchDirectly, but the candidate is the default
   * matcher's result.
   */
  private MatchedLocation tryDefaultMatcher(Properties storedLocation,
          IReferencesLocationMatcher defaultLocMatcher,
          SymbolReferenceLocationMatcher symbolLocMatcher) {
    IReferencesLocationMatcher.IReferenceMatchResult matchResult = defaultLocMatcher
            .findMatchingLocation(storedLocation);
    if (matchResult == null || matchResult.getMatchedLocations().size() == 0) {
      return null;
    }
    long newFileHash = LocationUtil.getFileHash(storedLocation);
    List<Pair<String, Properties>> matchedLocations = matchResult.getMatchedLocations();
    // Only the first candidate is used; any further matches are ignored.
    String adaptedLocRef = matchedLocations.get(0).getFirst();
    Set<String> matchedLocRefs = Collections.singleton(adaptedLocRef);
    Properties prevStoredLocation = matchedLocations.get(0).getSecond();
    long prevFileHash = LocationUtil.getFileHash(prevStoredLocation);
    if (prevStoredLocation == null || newFileHash == prevFileHash) {
      // Matched: the same URL and file hash
      updateLocationBinaryHashes(adaptedLocRef, storedLocation);
      return new MatchedLocation(adaptedLocRef, matchedLocRefs,
              MergeStrategy.STATIC_DATA_SHOULD_MATCH);
    }
    // Different file hash. Trying symbols to see if content matches
    SymbolReferenceLocationMatcher.MatchResult symbolMatchResult = symbolLocMatcher
            .findMatchingLocation(storedLocation);
    if (symbolMatchResult == null || symbolMatchResult.getMatchedLocation() == null
            || !MergeStrategy.STATIC_DATA_SHOULD_MATCH.equals(symbolMatchResult.getMatchedLocation().mergeStrategy)) {
      updateLocationFileHashAndSymbol(adaptedLocRef, newFileHash, storedLocation);
      reportModifiedLocation(Objects.toString(LocationUtil.getURI(storedLocation)), null);
      return new MatchedLocation(adaptedLocRef, matchedLocRefs, MergeStrategy.REPLACE_ALL_DATA);
    }
    // Symbols identical. Fix file hash.
    updateLocationFileHash(adaptedLocRef, newFileHash, storedLocation);
    return new MatchedLocation(adaptedLocRef, matchedLocRefs,
            MergeStrategy.STATIC_DATA_SHOULD_MATCH);
  }

  private MatchedLocation trySymbolMatcher(Properties storedLocation,
          SymbolReferenceLocationMatcher symbolLocMatcher) {
    // A non-null result whose matched location is null also returns null here, which passes
    // control on to addNewLocation.
    SymbolReferenceLocationMatcher.MatchResult cvgMatchResult = symbolLocMatcher
            .findMatchingLocation(storedLocation);
    if (cvgMatchResult == null) {
      return null;
    }
    List<Pair<String, String>> modifiedLocations = cvgMatchResult.getModifiedLocations();
    // Each pair carries the adapted URI first and the previous URI second, matching the order of
    // reportModifiedLocation's parameters.
    for (Pair<String, String> modifiedLocation : modifiedLocations) {
      reportModifiedLocation(modifiedLocation.getFirst(), modifiedLocation.getSecond());
    }
    return cvgMatchResult.getMatchedLocation();
  }

  /**
   * The registry's properties are edited and then written back through updateLocation; an
   * unregistered reference is only logged.
   */
  private void updateLocationFileHash(String locationRefId, long newFileHash,
          Properties storedLocation) {
    Properties location = _locationsReferences.getLocation(locationRefId);
    if (location == null) {
      Logger.getLogger().error("Failed to update file hash. Location not registered.");
      return;
    }
    // The hash is stored as a decimal string, for example 42 becomes "42".
    location.setProperty("hash", String.valueOf(newFileHash));
    rewriteProperty(storedLocation, location, "binHash");
    _locationsReferences.updateLocation(location);
  }

  /**
   * Like updateLocationFileHash, but the three symbol keys are also copied, because the content
   * changed.
   */
  private void updateLocationFileHashAndSymbol(String locationRefId, long newFileHash,
          Properties storedLocation) {
    Properties location = _locationsReferences.getLocation(locationRefId);
    if (location == null) {
      Logger.getLogger().error("Failed to update file hash. Location not registered.");
      return;
    }
    location.setProperty("hash", String.valueOf(newFileHash));
    rewriteProperty(storedLocation, location, "sym");
    rewriteProperty(storedLocation, location, "symId");
    rewriteProperty(storedLocation, location, "symHash");
    rewriteProperty(storedLocation, location, "binHash");
    _locationsReferences.updateLocation(location);
  }

  private void updateLocationBinaryHashes(String locationRefId, Properties storedLocation) {
    Properties location = _locationsReferences.getLocation(locationRefId);
    if (location == null) {
      Logger.getLogger().error("Failed to update binary hashes. Location not registered.");
      return;
    }
    // An existing binHash is never overwritten, and updateLocation runs only when a value was
    // actually added.
    String binaryHashes = location.getProperty("binHash");
    if (binaryHashes == null) {
      binaryHashes = storedLocation.getProperty("binHash");
      if (binaryHashes != null) {
        location.setProperty("binHash", binaryHashes);
        _locationsReferences.updateLocation(location);
      }
    }
  }

  /**
   * Makes the destination key mirror the source: it is copied when present and removed when
   * absent, so no stale value survives.
   */
  private void rewriteProperty(Properties source, Properties destination, String key) {
    String symbols = source.getProperty(key);
    if (symbols != null) {
      destination.setProperty(key, symbols);
    } else {
      destination.remove(key);
    }
  }

  /**
   * The two-URI message is chosen only when a previous URI is given and differs; the direct and
   * default paths pass null and so get the single-URI form. Objects.toString turns an absent URI
   * into "null".
   */
  private void reportModifiedLocation(String adaptedLocationUri, String prevLocationUri) {
    String message;
    if (prevLocationUri != null && !prevLocationUri.equals(adaptedLocationUri)) {
      message = NLS.getFormatted(Messages.IMPORTING_FOR_MODIFIED_LOCATIONS_MSG,
              new Object[] { prevLocationUri, adaptedLocationUri });
    } else {
      message = NLS.getFormatted(Messages.IMPORTING_FOR_MODIFIED_LOCATION_MSG,
              new Object[] { adaptedLocationUri });
    }
    // The same text goes to the log as a warning and to the console with low severity.
    Logger.getLogger().warn(message);
    IConsole console = ConsoleServiceUtil.getConsoleSafe(_context);
    console.writeln(message.toString(), MessageSeverity.LOW);
  }

  private MatchedLocation addNewLocation(Properties storedLocation) {
    // Whatever reference id the registry gives for these properties becomes the adapted reference,
    // with no hash or symbol checks.
    String adaptedLocRef = _locationsReferences.getReferenceId(storedLocation);
    Set<String> matchedLocRefs = Collections.singleton(adaptedLocRef);
    return new MatchedLocation(adaptedLocRef, matchedLocRefs,
            MergeStrategy.STATIC_DATA_SHOULD_MATCH);
  }

  @Override
  public Map<String, String> getRepositoriesMapping() {
    // Returns the internal map itself, so later processRepositories calls show up in it.
    return _repositoryRefsMap;
  }

  @Override
  public ILocationsAdapter.AdaptedLocationData getAdaptedLocation(String sOriginalLocRef)
          throws SAXException {
    // Matching must run before the lookups below, which read only its cached results.
    performMatching(sOriginalLocRef);
    String adaptedLocationRef = _locationRefsMap.get(sOriginalLocRef);
    if (adaptedLocationRef == null) {
      throw new SAXException("Adapted location reference not found.");
    }
    Set<String> locationRefs = _matchedLocationRefsMap.get(sOriginalLocRef);
    if (UCollection.isEmpty(locationRefs)) {
      throw new SAXException("Matched location references not found.");
    }
    MergeStrategy mergeStrategy = _mergeStrategyMap.get(sOriginalLocRef);
    if (mergeStrategy == null) {
      throw new SAXException("Internal error while processing location.");
    }
    // The location is read from the registry again, so it includes the hash and symbol updates
    // made during matching.
    Properties storedLocation = _locationsReferences.getLocation(adaptedLocationRef);
    if (storedLocation == null) {
      throw new SAXException("Location not found.");
    }
    ReadLocation adaptedLocation = new ReadLocation(adaptedLocationRef, storedLocation);
    return new ILocationsAdapter.AdaptedLocationData(adaptedLocation, mergeStrategy, locationRefs);
  }

  @Override
  public boolean shouldSkip(String originalLocRef) {
    return false;
  }

  @Override
  public String getOriginalFileHash(ITestableInput input) {
    return null;
  }
}
