/*
 * Matches a newly read coverage location against the locations already held in an
 * IModifiableLocationsReferences store, using symbol strings of the form id:hash. The constructor
 * indexes every stored location once, both by full symbol and by symbol id. findMatchingLocation
 * then walks the symbols of a new location against those two maps to pick a merge strategy, and
 * reports ids whose hash changed as pairs of URIs. Binary locations (those with symId) and
 * compilable ones (those with sym) are told apart by property. While matching, the binHash lists
 * of compilable locations are rewritten in place through updateLocation, so matching also changes
 * the store.
 */
package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.collections.IObjectComparator;
import com.ellelia.xtest.common.collections.MapWithComparator;
import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.common.locations.IModifiableLocationsReferences;
import com.ellelia.xtest.common.locations.LocationUtil;
import com.ellelia.xtest.common.text.UString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

public class SymbolReferenceLocationMatcher {

  /**
   * Store indexed by the constructor; findMatchingLocation reads previous locations from it by
   * reference id and writes rewritten binHash values back into it.
   */
  private final IModifiableLocationsReferences _locationReferences;
  /**
   * Map of symbols and related locations references along with data required for symbol comparison/merging.
   */
  private final Map<String, SymbolLocationData> _locations;
  /**
   * Map of symbol IDs and related locations references.
   */
  private final Map<String, String> _symbols;

  public SymbolReferenceLocationMatcher( IModifiableLocationsReferences locReferences )
  {
    // Keys are compared through the comparator from createLocationComparator; the default
    // LocationComparator compares and hashes the symbol strings themselves.
    IObjectComparator<String> locationComparator = createLocationComparator();
    _locations = MapWithComparator.createHashMap( 0, locationComparator );
    _symbols = new HashMap<>();

    Set<Properties> storedLocations = locReferences.getLocations();

    for( Properties location : storedLocations ) {
      String refId = locReferences.getReferenceId( location );

      // bSCData records only whether the location carries a repRef property, and it is kept as the
      // second half of the stored pair next to the reference id.
      String sRepositoryRef = location.getProperty( "repRef" );
      boolean bSCData = sRepositoryRef != null;
      List<String> symbols = resolveSymbols( location );
      // Binary hashes line up with symbols by position: the first symbol takes the first hash, and
      // once the hashes run out the remaining symbols get null.
      Iterator<String> binHashes = resolveBinaryHashes( location ).iterator();

      if( symbols != null ) {
        for( String symbol : symbols ) {
          String binaryHash = binHashes.hasNext() ? binHashes.next() : null;

          // Only symbols in valid id:hash form are indexed. When two stored locations share a
          // symbol or a symbol id, the one iterated later overwrites the earlier entry, in the
          // iteration order of the returned set.
          if( updateSymbolsMap( symbol, refId ) )
          {
            _locations.put( symbol, new SymbolLocationData( location, new Pair<String,Boolean>( refId, Boolean.valueOf( bSCData ) ),
                                                            binaryHash ) );
        }
      }
    }
    }

    _locationReferences = locReferences;
  }

  /**
   * Records symbol id to refId and returns true, or returns false after resolveSymbolIdAndHash has
   * logged the bad symbol, so the caller does not index it.
   */
  private boolean updateSymbolsMap( String symbol, String refId )
  {
    Pair<String,String> symbolIdAndHash = resolveSymbolIdAndHash( symbol );
    if( symbolIdAndHash == null )
    {
      return false;
    }
    _symbols.put( symbolIdAndHash.getFirst(), refId );
    return true;
  }

  /**
   * Splits on the single colon, e.g. "Foo:1a2b" gives ("Foo", "1a2b"). ":x", "x:" and "a:b:c" are
   * logged and answered with null, because the colon must appear exactly once and be neither first
   * nor last.
   */
  Pair<String,String> resolveSymbolIdAndHash( String symbol )
  {
    int separatorIdx = symbol.indexOf( ":" );
    int lastSeparatorIdx = symbol.lastIndexOf( ":" );
    if( separatorIdx > 0 && separatorIdx != symbol.length() - 1 && separatorIdx == lastSeparatorIdx ) {
      return new Pair<>( symbol.substring( 0, separatorIdx ), symbol.substring( separatorIdx + 1 ) );
    }
    else
    {
      Logger.getLogger().error( "Skipping illegal symbol data in location: " + symbol );
      return null;
    }
  }

  /**
   * Walks the symbols of currLocation in order and returns at the first symbol whose match settles
   * a strategy. Otherwise it collects the reference ids of previous locations to replace, and at
   * the end returns REPLACE_STATIC_DATA for them or a result with no matched location. Returns
   * null when the location has no symbols, and every result carries the URI pairs gathered up to
   * that point.
   */
  public MatchResult findMatchingLocation( Properties currLocation )
  {
    List<String> symbols = resolveSymbols( currLocation );

    if( symbols == null ) {
      return null;
    }// no symbols

    Iterator<String> binHashes = resolveBinaryHashes( currLocation ).iterator();

    Set<String> locationsToUpdate = new HashSet<>();
    List<Pair<String,String>> modifiedLocations = new ArrayList<>();
    for( String symbol : symbols )
    {
      String binaryHash = binHashes.hasNext() ? binHashes.next() : null;
      SymbolLocationData locationData = _locations.get( symbol );

      // No stored location has this exact id:hash. If one has the same id, the hash changed, so
      // the pair (current URI, previous URI) is recorded; either way nothing is matched for this
      // symbol.
      if( locationData == null ) {
        Pair<String,String> symbolIdAndHash = resolveSymbolIdAndHash( symbol );
        if( symbolIdAndHash != null )
        {
          String refId = _symbols.get( symbolIdAndHash.getFirst() );
          if( refId != null )
          {
            Properties prevLocation = _locationReferences.getLocation( refId );
            // Objects.toString turns a missing URI into the text "null" instead of failing.
            String currUri = Objects.toString( LocationUtil.getURI( currLocation ) );
            String prevUri = Objects.toString( LocationUtil.getURI( prevLocation ) );

            modifiedLocations.add( new Pair<>( currUri, prevUri ) );
          }
        }
        continue;
      }// no existing data for symbol

      String refId = locationData.getData().getFirst();
      Properties prevLocation = _locationReferences.getLocation( refId );

      // Binary means the location carries symId; a location without it takes the compilable
      // branches below.
      boolean isCurrLocBinary = isBinaryLocation( currLocation );
      boolean isPrevLocBinary = isBinaryLocation( prevLocation );

      if( isCurrLocBinary ) {
        if( isPrevLocBinary ) {
          boolean isCurrLocRuntime = isRuntimeLocation( currLocation );
          boolean isPrevLocRuntime = isRuntimeLocation( prevLocation );

          // Runtime data does not replace static data, so a runtime current location against a
          // static previous one keeps the previous coverage and ends the search.
          if( isCurrLocRuntime && !isPrevLocRuntime ) { // keep static coverage
            return new MatchResult( locationData.getData().getFirst(),
                                    MatchedLocation.MergeStrategy.KEEP_STATIC_DATA,
                                    modifiedLocations );
          }
          if( !isCurrLocRuntime && isPrevLocRuntime ) {
            // to be replaced in previous locations reference (load new static for previous runtime)
            locationsToUpdate.add( refId );
            continue;
          }

          // Two binaries of the same kind with the same symbol: the current one replaces the
          // previous only if it carries a projId that the previous lacks.
          if( shouldUpdateBinProjectInfo( currLocation, prevLocation ) ) {
            locationsToUpdate.add( refId );
            continue;
          }

          // same static coverage, current location will not be used at all
          return new MatchResult( locationData.getData().getFirst(),
                                  MatchedLocation.MergeStrategy.STATIC_DATA_SHOULD_MATCH,
                                  modifiedLocations );
        }
        else {// prevLocation is not binary

          // new is binary
          if( shouldUpdateBinaryHash( locationData.getBinaryHash(), binaryHash ) ) {
            // The compilable previous location takes the binary's hash for this symbol and
            // overwrites a different one, since updateIfPresent is true; the previous static data
            // is kept.
            updateSourceLocationBinaryHash( prevLocation, symbol, binaryHash, true );
          }
          return new MatchResult( locationData.getData().getFirst(), MatchedLocation.MergeStrategy.KEEP_STATIC_DATA, modifiedLocations );
        }
      }
      else if( isPrevLocBinary ) {

        // Compilable current against binary previous: the previous binary entry is marked to be
        // replaced by the current location.
        locationsToUpdate.add( refId );// update data with compilable
        if( shouldUpdateBinaryHash( binaryHash, locationData.getBinaryHash() ) ) {
          // Copies the binary's hash into the current location only where its entry for this
          // symbol is blank, because updateIfPresent is false, so a differing non-blank hash is
          // left as it is.
          updateSourceLocationBinaryHash( currLocation, symbol, locationData.getBinaryHash(), false );
        }
      }
    } // for symbols

    // not matched according to our symbol id or source
    if( !locationsToUpdate.isEmpty() ) {
      // The set holds the previous reference ids marked for replacement above, and the current
      // location's own reference id becomes the adapted reference.
      String adaptedLocRef = _locationReferences.getReferenceId( currLocation );
      return new MatchResult( locationsToUpdate, adaptedLocRef, MatchedLocation.MergeStrategy.REPLACE_STATIC_DATA, modifiedLocations );
    }
    // Reached when no symbol settled a match, e.g. all symbols are unknown or both sides are
    // compilable; the matched location is null and only the URI pairs are returned.
    return new MatchResult( modifiedLocations );
  }

  /**
   * True only when the current hash is non-blank and the previous one is blank or different:
   * (null, "h1") and ("h0", "h1") give true, while ("h1", "h1") and ("h1", "") give false.
   */
  private boolean shouldUpdateBinaryHash( String previousHash, String currentHash ) {
    if( UString.isEmptyTrimmed( currentHash ) ) {
      // new is not binary or not containing correct binaryData
      return false;
    }

    // previous is empty or different
    if( UString.isEmptyTrimmed( previousHash ) || !previousHash.equals( currentHash ) ) {
      return true;
    }
    return false;
  }

  private boolean isBinaryLocation( Properties location ) {
    if( location.getProperty( "symId" ) != null ) {
      return true;
    }
    return false;
  }

  /**
   * A missing runtime property parses as false, so such a location counts as static.
   */
  private boolean isRuntimeLocation( Properties location ) {
    return Boolean.parseBoolean( location.getProperty( "runtime" ) );
  }

  private boolean isCompilableLocation( Properties location ) {
    if( location.getProperty( "sym" ) != null ) {
      return true;
    }
    return false;
  }

  protected IObjectComparator<String> createLocationComparator()
  {
    return new LocationComparator();
  }

  /**
   * A sym property takes precedence and is split on ';' and trimmed, e.g. "A:1; B:2" gives [A:1,
   * B:2]. Otherwise symId and symHash form one symbol, and a location lacking either of them
   * yields null.
   */
  private List<String> resolveSymbols( Properties location ) {

    String symbolsLoc = location.getProperty( "sym" );
    if( symbolsLoc == null ) {
      // binary location
      String symbolId = location.getProperty( "symId" );
      String symbolHash = location.getProperty( "symHash" );

      if( symbolId != null && symbolHash != null ) {
        String symLoc = symbolId + ":" + symbolHash;
        return Arrays.asList( new String[] {symLoc} );
      }
      return null;
    }

    return Arrays.stream( symbolsLoc.split( ";" ) )//
            .map( String::trim )//
            .collect( Collectors.toList() );
  }

  /**
   * Returns hashes aligned by position with resolveSymbols: one hash for a binary location, the
   * split binHash list for a compilable one, or an empty list, which pairs every symbol with null.
   * String.split drops trailing empty entries, so "h1;;" yields a single hash.
   */
  private List<String> resolveBinaryHashes( Properties location ) {
    if( isBinaryLocation( location ) ) {
      String binaryHash = location.getProperty( "hash" );
      if( binaryHash != null ) {
        return Collections.singletonList( binaryHash );
      }
      else {
        Logger.getLogger().error( "Binary location without hash spotted." );
      }
    }
    else if( isCompilableLocation( location ) ) {
      String binHashes = location.getProperty( "binHash" );
      if( binHashes != null ) {
        return Arrays.stream( binHashes.split( ";" ))//
                  .map( UString::trimToNull )//
                  .collect( Collectors.toList() );
      }
    }
    return Collections.emptyList();
  }

  private boolean shouldUpdateBinProjectInfo( Properties curr, Properties prev )
  {
    if( curr.getProperty( "projId" ) != null && prev.getProperty( "projId" ) == null )
    {
      return true;
    }
    return false;
  }

  /**
   * Equality behind LocationComparator, delegated to UObject.equals.
   */
  private static boolean equals( String location1, String location2 )
  {
    if( !UObject.equals( location1, location2 ) ) {
      return false;
    }
    return true;
  }

  /**
   * null hashes to 1 and any other string to 31 + its own hashCode, so equal strings share a hash.
   */
  private static int hashCode( String location )
  {
    int hash = 1;
    if( location != null )
    {
      hash = 31 * hash + location.hashCode();
    }
    return hash;
  }

  /**
   * Rebuilds the binHash of a compilable location with one entry per symbol and replaces only the
   * entry of symbolToUpdate. For example, sym "A:1;B:2" with binHash "h1", updated for B:2 with
   * h2, gives "h1;h2". With updateIfPresent false, an existing non-blank entry is kept, and
   * non-compilable locations are left untouched.
   */
  private void updateSourceLocationBinaryHash( Properties locationToUpdate, String symbolToUpdate, String binaryHashToUpdate,
                                               boolean updateIfPresent ) {
    if( !isCompilableLocation( locationToUpdate ) )
    {
      return;
    }

    List<String> symbols = resolveSymbols( locationToUpdate );
    Iterator<String> binaryHashes = resolveBinaryHashes( locationToUpdate ).iterator();
    StringBuilder updatedBinaryHashes = null;
    for( String symbol : symbols )
    {
      if( updatedBinaryHashes == null ) {
        updatedBinaryHashes = new StringBuilder( );
      }
      else {
        updatedBinaryHashes.append( ";" );
      }

      String updatedBinaryHash = null;
      if( binaryHashes.hasNext() ) {
        updatedBinaryHash = binaryHashes.next();
      }

      if( symbolToUpdate.equals( symbol ) &&
          ( updateIfPresent || UString.isEmptyTrimmed( updatedBinaryHash ) ) ) {
        updatedBinaryHash = binaryHashToUpdate;
      }

      // Missing entries become empty strings so the positions stay aligned with the symbols.
      if( updatedBinaryHash == null ) {
        // this should not occur except bad data read in from the beginning
        updatedBinaryHash = "";
      }
      updatedBinaryHashes.append( updatedBinaryHash );
    }
    locationToUpdate.setProperty( "binHash", updatedBinaryHashes.toString() );
    // Writes the rewritten properties back into the store so later lookups see the new hashes.
    _locationReferences.updateLocation( locationToUpdate );
  }

  /**
   * Supplies the static equals and hashCode below to MapWithComparator for its keys.
   */
  private static final class LocationComparator implements IObjectComparator<String>
  {
    public boolean equals( String location1, String location2 )
    {
      return SymbolReferenceLocationMatcher.equals( location1, location2 );
    }

    public int hashCode( String location )
    {
      return SymbolReferenceLocationMatcher.hashCode( location );
    }
  }

  /**
   * Result of findMatchingLocation: a matched location with its merge strategy, or null when
   * nothing matched, plus the (current, previous) URI pairs of symbols whose hash changed.
   */
  class MatchResult
  {

    private final MatchedLocation _matchedLocation;
    private final List<Pair<String,String>> _modifiedLocations;

    MatchResult( Set<String> matchedLocations, String adaptedLocation, MatchedLocation.MergeStrategy strategy,
                 List<Pair<String,String>> modifiedLocations )
    {
      _matchedLocation = new MatchedLocation( adaptedLocation, matchedLocations, strategy );
      _modifiedLocations = modifiedLocations;
    }

    /**
     * Single-reference match, where the adapted location is the previous location itself.
     */
    MatchResult( String locationRef, MatchedLocation.MergeStrategy strategy, List<Pair<String,String>> modifiedLocations )
    {
      _matchedLocation = new MatchedLocation( locationRef, Collections.singleton( locationRef ), strategy );
      _modifiedLocations = modifiedLocations;
    }

    MatchResult( List<Pair<String,String>> modifiedLocations )
    {
      _matchedLocation = null;
      _modifiedLocations = modifiedLocations;
    }

    public MatchedLocation getMatchedLocation()
    {
      return _matchedLocation;
    }

    public List<Pair<String,String>> getModifiedLocations()
    {
      return _modifiedLocations;
    }

  }
}
