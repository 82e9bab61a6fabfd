package com.ellelia.xtest.coverage.infos;

import com.ellelia.xtest.common.api.IBinaryTestableInput;
import com.ellelia.xtest.common.api.ICompilableTestableInput;
import com.ellelia.xtest.common.api.IRuntimeBinaryTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.locations.IModifiableLocationsReferences;
import com.ellelia.xtest.common.locations.LocationUtil;
import com.ellelia.xtest.coverage.ICoverageManager;
import com.ellelia.xtest.coverage.LocationCoverageData;
import com.ellelia.xtest.coverage.api.ICoverageSessionManager;
import com.ellelia.xtest.coverage.api.results.ICoverageInfoBuilder;
import com.ellelia.xtest.coverage.api.results.ICoverageInfoBuilderFactory;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Implementation of coverage info builder factory, returns an instances
 * of coverage info builder which can later create coverage infos itself.
 */
public class CoverageInfoBuilderFactory implements ICoverageInfoBuilderFactory {

  private final ICoverageSessionManager _coverageSessionService;
  private final ICoverageManager _coverageManager;

  public CoverageInfoBuilderFactory(ICoverageSessionManager coverageSessionService, ICoverageManager coverageManager) {
    _coverageSessionService = coverageSessionService;
    _coverageManager = coverageManager;
  }

  /**
   * Get information builder appropriate to coverage type given by sTypeId.
   * Coverage info builder must be finally converted into proper coverage info
   * classes by calling appropriate `getXXXInfos` api (see
   * {@linkplain #getStaticInfos()} and {@linkplain #getDynamicInfos()}).
   *
   * Behaviour for <b> empty </b> result:
   * <br> If load static infos: This can occur if input is empty or has no results.
   * <br> If not load static infos: This can occur if input does not exist yet.
   *
   * @param sTypeId Coverage type id
   * @param input Testable input to create builder for
   * @return Coverage info builder accompanying given type and input
   */
  @SuppressWarnings("unchecked")
  @Override
  public <T extends ICoverageInfoBuilder> T getBuilder(String sTypeId, ITestableInput input) {
    // Static infos are loaded by default.
    return getBuilder(sTypeId, input, true);
  }

  /**
   * Creates coverage info builder based on {@code input} and {@code sTypeId}.
   * Coverage info builder must be finally converted into proper coverage info
   * classes by calling appropriate `getXXXInfos` api (see
   * {@linkplain #getStaticInfos()} and {@linkplain #getDynamicInfos()}).
   *
   * @param sTypeId Coverage type id
   * @param input Testable input to create builder for
   * @param bLoadStaticInfos if {@code true} - static infos will be also loaded
   *
   * @return Coverage info builder accompanying given type and input
   */
  @SuppressWarnings("unchecked")
  @Override
  public <T extends ICoverageInfoBuilder> T getBuilder(String sTypeId, ITestableInput input,
                                                       boolean bLoadStaticInfos) {
    Map<String, Long> symbols = getSymbols(input);
    String sLocRef = null;
    // The location reference is needed both to load static infos and to compare symbols. When
    // neither applies, the flush and lookup are skipped and sLocRef stays null. The builder then
    // gets no static infos and null modified symbols.
    if (bLoadStaticInfos || symbols != null) {
      // make sure that all data are written to files before they will be read using _coverageManager in getStaticInfos(String, String, boolean)
      _coverageSessionService.flush();
      sLocRef = _coverageManager.getLocationRef(input);
    }
    final List<IStaticCoverageInfo> staticInfos = getStaticInfos(sTypeId, sLocRef, bLoadStaticInfos);
    final Set<String> modifiedSymbols = getModifiedSymbols(symbols, sLocRef);

    // Only "LC" and "DC" are supported. Runtime binary input gets a runtime-specific line builder.
    if ("LC".equals(sTypeId)) {
      if (input instanceof IRuntimeBinaryTestableInput) {
        return (T)new RuntimeLineCoverageInfoBuilder(
          (IRuntimeBinaryTestableInput)input, staticInfos, modifiedSymbols);
      }
      return (T)new LineCoverageInfoBuilder(input, staticInfos, modifiedSymbols);
    } else if ("DC".equals(sTypeId)) {
      return (T)new DecisionCoverageInfoBuilder(input, staticInfos, modifiedSymbols);
    }

    // Any other type id yields null, so callers must check the result.
    return null;
  }

  /**
   * Retrieves modified symbols between given input and original input.
   *
   * @param input Testable input
   * @param originalInput Original testable input
   * @return Modified symbols between {@code input} and {@code originalInput}
   */
  static Set<String> getModifiedSymbols(ITestableInput input, ITestableInput originalInput) {
    Map<String, Long> symbols = getSymbols(input);
    Map<String, Long> originalSymbols = getSymbols(originalInput);
    return getModifiedSymbols(symbols, originalSymbols);
  }

  /**
   * Returns statics infos for given type id and location ref.
   * @param sTypeId Coverage type id
   * @param sLocRef Location reference string
   * @param bLoadStaticInfos if false empty list will be returned
   * @return Static infos list
   */
  private List<IStaticCoverageInfo> getStaticInfos(String sTypeId, String sLocRef, boolean bLoadStaticInfos) {
    // If either condition is false, an immutable empty list is returned.
    if (bLoadStaticInfos && sLocRef != null) {
      LocationCoverageData cvgData = _coverageManager.getCoverageData(sLocRef, sTypeId);
      if (cvgData == null) {
        // No coverage data is recorded for this location and type.
        return Collections.emptyList();
      }
      IStaticCoverageInfo[] aInfos = cvgData.getStaticInfos();
      // The fixed-size list is backed by the returned array.
      return Arrays.asList(aInfos);
    }
    return Collections.emptyList();
  }

  /**
   * Compares symbols to symbols stored in coverage session for given location ref.
   * If given location ref or symbols are not specified returns <code>null</code>
   *
   * @param symbols Symbols collected during compliance test
   * @param sLocRef Location reference string
   * @return Modified symbols
   */
  private Set<String> getModifiedSymbols(Map<String, Long> symbols, String sLocRef) {
    if (symbols != null && sLocRef != null) {
      IModifiableLocationsReferences references = _coverageManager.getLocationsReferences();
      Properties locationProperties = references.getLocation(sLocRef);
      if (locationProperties == null) {
        // With no stored location there is no baseline. Null is returned instead of marking every
        // symbol as modified.
        return null;
      }

      Map<String, Long> originalSymbols = getSymbols(locationProperties);
      return getModifiedSymbols(symbols, originalSymbols);
    }

    return null;
  }

  /**
   * Compares symbols to symbols from original location properties.
   * If given original properties or symbols are not specified returns <code>null</code>
   *
   * @param symbols Symbols collected during compliance test
   * @param originalSymbols The original location properties
   * @return Modified symbols
   */
  static private Set<String> getModifiedSymbols(Map<String, Long> symbols, Map<String, Long> originalSymbols) {
    // Null means the symbols cannot be compared. An empty set means they were compared and nothing
    // changed.
    if (symbols == null || originalSymbols == null) {
      return null;
    }

    // LinkedHashSet keeps the order of the current symbols.
    Set<String> modified = new LinkedHashSet<String>();

    for (Map.Entry<String, Long> symbol : symbols.entrySet()) {
      Long originalHash = originalSymbols.get(symbol.getKey());
      // A symbol is unchanged only if the original has it with an equal hash. New symbols and
      // changed hashes count as modified, and symbols present only in the original are not
      // reported. Example: current {a=1, b=2, c=3} against original {a=1, b=5} gives {b, c}.
      if (originalHash != null && originalHash.equals(symbol.getValue())) {
        continue;
      }
      modified.add(symbol.getKey());
    }

    return modified;
  }

  /**
   * Gets currently compiled symbols
   * If given input is not instance of binary or compilable testable input returns <code>null</code>
   *
   * @param input The input from which we create info builder
   * @return symbols Symbols from current compliance test
   */
  static private Map<String, Long> getSymbols(ITestableInput input) {
    // Binary input is checked first, so an input that is both binary and compilable is treated as
    // a single symbol.
    if (input instanceof IBinaryTestableInput) {
      IBinaryTestableInput binaryInput = (IBinaryTestableInput)input;
      return Collections.singletonMap(binaryInput.getSymbolId(), binaryInput.getSymbolHash());
    } else if (input instanceof ICompilableTestableInput) {
      ICompilableTestableInput compilableInput = (ICompilableTestableInput)input;
      List<String> symbolIds = compilableInput.getSymbolIds();
      Map<String, Long> result = new LinkedHashMap<String, Long>();
      // Entries keep the order of getSymbolIds.
      symbolIds.forEach(symbolId -> result.put(symbolId, compilableInput.getSymbolHash(symbolId)));

      return result;
    }

    // Other input kinds have no symbols, and null turns off modification tracking for them.
    return null;
  }

  /**
   * Gets original symbols from coverage session 
   *
   * @param locationProperties The original location properties from coverage session
   * @return originalSymbols Symbols from original compliance test
   */
  private Map<String, Long> getSymbols(Properties locationProperties) {

    // A binary location is stored as symId plus symHash. Otherwise the location is stored as a
    // "sym" string parsed by LocationUtil.
    String symbolId = locationProperties.getProperty("symId");
    if (symbolId != null) {
      Long symbolHash = null;
      String symbolHashValue = locationProperties.getProperty("symHash");

      try {
        // A missing or malformed symHash leaves the hash null. That symbol then never matches and
        // is always reported as modified.
        symbolHash = Long.parseLong(symbolHashValue);
      }
      catch (NumberFormatException nfe) {
        Logger.getLogger().warn("Symbol hash code property for binary location not found.");
      }

      // singletonMap accepts the possibly null hash.
      return Collections.<String, Long>singletonMap(symbolId, symbolHash);
    }

    String symbols = locationProperties.getProperty("sym");
    if (symbols != null) {
      return LocationUtil.parseSymbols(symbols);
    }

    return null;
  }
}
