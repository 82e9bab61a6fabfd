/*
 * Writes coverage files in the second storage format. Each writeCoverage call restarts the
 * coverable ref counter and creates fresh id-to-ref maps. It hands those maps to each dynamic and
 * static info storage that implements the V2 storage interfaces, then delegates the writing to the
 * superclass. As coverables are written, writeCoverable gives each one a numeric itemRef and
 * records it in the shared map, so storages can write refs instead of ids. Location metadata is
 * followed by a Tests element that lists each distinct test once with its own testRef.
 */
package com.ellelia.xtest.coverage.internal.storage.v2;

import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.coverage.LocationCoverageData;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.coverage.api.results.CoverageDynamicData;
import com.ellelia.xtest.coverage.api.results.ICoverageInfo;
import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.coverage.calculators.ICoverageCalculator;
import com.ellelia.xtest.coverage.factories.ICoverageInfoXmlStorage;
import com.ellelia.xtest.coverage.factories.ICoverageInfoXmlStorageV2;
import com.ellelia.xtest.coverage.infos.IntegerAsStringCache;
import com.ellelia.xtest.coverage.internal.CoverageException;
import com.ellelia.xtest.coverage.internal.storage.CoverageStorageFactory;
import com.ellelia.xtest.coverage.internal.xml.CoverableItemsStructureProvider;
import com.ellelia.xtest.coverage.internal.xml.CoverageFactoriesManager;
import com.ellelia.xtest.coverage.internal.xml.CoverageXmlWriter;
import com.ellelia.xtest.coverage.internal.xml.CoveredLocMetadata;
import com.ellelia.xtest.coverage.xml.CoverageDataFile;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Implementation of writer of coverage ".cvg" xml file using second version of format. Is writing header 
 * with coverage storage version and writing tests metadata in new form. <b>Important !</b> Tests metadata 
 * element can be found after coverage storage metadata element.
 */
public class CoverageWriterV2 extends CoverageXmlWriter
{
  /**
   * Coverable id to itemRef, shared by reference with V2 storages and replaced on each
   * writeCoverage call.
   */
  private Map<String, String> _idItemRefMap;
  /**
   * Source of itemRef values; reset to 0 per writeCoverage, so the first coverable written in a
   * file gets ref 1.
   */
  private final AtomicInteger _refGenerator = new AtomicInteger(0);
  private Map<String, String> _idElemRefMap;
  private final CoverageFactoriesManager _factoriesManager;

  /**
   * Constructor.
   * @param rs -  Reference to xTest common services context.
   * @param factoriesManager - Reference to coverage factories manager.
   */
  CoverageWriterV2(IParasoftServiceContext rs, CoverageFactoriesManager factoriesManager) {

    super(rs, factoriesManager);
    _factoriesManager = factoriesManager;
  }

  @Override
  protected String getStorageVersion() {

    return CoverageStorageFactory.StorageVersion.V2.versionId;
  }

  @Override
  protected CoveredLocMetadata writeMetadata(XMLStreamWriter xmlw, String sLocationRef,
      List<IDynamicCoverageInfo> dynamicInfos, CoveredLocMetadata metadata) throws XMLStreamException {

    writeLocationElement(xmlw, sLocationRef);
    return writeTestCaseStats(xmlw, dynamicInfos, metadata);
  }

  @Override
  protected CoveredLocMetadata writeCoverage(ICoverageCalculator calculator, LocationCoverageData data,
      CoverageDataFile file, Set<String> affectingSessions) throws CoverageException {
    _refGenerator.set(0);
    _idItemRefMap = new HashMap<>();
    _idElemRefMap = new HashMap<>(); // maps element id to element ref

    // every storage gets the id collector maps, so that when it creates the coverage info
    // it knows what to write as coverable ref
    for (ICoverageInfoXmlStorage<IDynamicCoverageInfo> dynamicCovXmlStorage : _factoriesManager
        .getDynamicInfoStorages().values()) {

      setIdItemRefMapInStorage(dynamicCovXmlStorage);
    }

    for (ICoverageInfoXmlStorage<IStaticCoverageInfo> staticCovXmlStorage : _factoriesManager
        .getStaticInfoStorages().values()) {

      setIdItemRefMapInStorage(staticCovXmlStorage);
    }
    // The maps are installed before delegating so they are in place for everything the superclass
    // writes during this call.
    return super.writeCoverage(calculator, data, file, affectingSessions);
  }

  private void setIdItemRefMapInStorage(ICoverageInfoXmlStorage<? extends ICoverageInfo> storage) {

    // Storages implementing neither V2 interface are left untouched; one implementing both
    // receives both maps.
    if (storage instanceof ICoverageInfoXmlStorageV2) {
      ((ICoverageInfoXmlStorageV2) storage).setIdItemRefMap(_idItemRefMap);
    }
    if (storage instanceof IDecisionCoverageInfoXmlStorageV2) {
      ((IDecisionCoverageInfoXmlStorageV2) storage).setIdElemRefMap(_idElemRefMap);
    }
  }

  @Override
  protected CoveredLocMetadataV2 writeTestCaseStats(XMLStreamWriter xmlw, List<IDynamicCoverageInfo> dynamicInfos,
      CoveredLocMetadata coveredLocMetadata) throws XMLStreamException {

    // Written on every call, even when dynamicInfos is empty, in which case the Tests element has
    // no children.
    xmlw.writeStartElement("Tests");

    Map<TestCaseIdentifier, String> testCaseIdentifiers = new HashMap<>();
    AtomicInteger refGen = new AtomicInteger(0); // refs should start from 1

    for (IDynamicCoverageInfo dynamicInfo : dynamicInfos) {
      Map<TestCaseIdentifier, Collection<CoverageDynamicData>> results = dynamicInfo.getResultsMap();

      for (TestCaseIdentifier tcIdentifier : results.keySet()) {

        // A test that appears in several dynamic infos is written once and keeps its first ref.
        // For example, if the infos yield tests A, B and then B, C, the refs are A=1, B=2, C=3 and
        // three Test elements are written.
        if (testCaseIdentifiers.containsKey(tcIdentifier)) {
          continue;
        }

        String ref = IntegerAsStringCache.getIntegerAsString(refGen.incrementAndGet());
        testCaseIdentifiers.put(tcIdentifier, ref);

        xmlw.writeStartElement("Test");
        // Insertion order fixes the attribute order: testRef, then id, then the optional tCase and
        // props, each omitted when null.
        Map<String, String> attrsMap = new LinkedHashMap<>();
        attrsMap.put("testRef", ref);
        attrsMap.put("id", tcIdentifier.getTestId());
        String sTestCaseId = tcIdentifier.getTestCaseId();
        if (sTestCaseId != null) {
          attrsMap.put("tCase", sTestCaseId);
        }
        String sProperties = tcIdentifier.getTestProperties();
        if (sProperties != null) {
          attrsMap.put("props", sProperties);
        }
        XMLUtil.writeElementAttributes(xmlw, attrsMap);
        xmlw.writeEndElement();
      }
    }

    xmlw.writeEndElement();

    // The identifier-to-ref map travels with the metadata, so later lookups by identifier return
    // the same ref written here.
    return new CoveredLocMetadataV2(coveredLocMetadata, testCaseIdentifiers);
  }

  @Override
  protected void writeCoverable(XMLStreamWriter xmlw, CoverableItem coverableItem,
      CoverableItemsStructureProvider itemsProvider) throws XMLStreamException {
    // StAX attaches this attribute to the start element most recently opened, so it is written
    // before the superclass emits anything for this coverable.
    String itRef = IntegerAsStringCache.getIntegerAsString(_refGenerator.incrementAndGet());
    xmlw.writeAttribute("itemRef", itRef);
    // A coverable id seen twice in one call would have its earlier ref overwritten here.
    _idItemRefMap.put(coverableItem.getId(), itRef);
    super.writeCoverable(xmlw, coverableItem, itemsProvider);
  }
}
