/*
 * A SAX handler that turns one coverage report into ResourceCoverage entries. Each entry holds a
 * resource's coverable lines with their hashes and the line numbers that tests covered. The first
 * element's "ver" attribute picks the version 1 or version 2 attribute names, and any other value
 * stops the parse. Resources arrive in one of two ways: Loc elements registered by locRef and
 * referenced by later CvgData elements, or a CvgData without locRef followed by its own Loc.
 * Inside a CvgData, StatCvg adds lines, DynCvg marks whether its item is hidden, and CtxCvg adds
 * covered lines; per-resource state is cleared when the CvgData ends.
 */
package com.ellelia.xtest.mcc.ci.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

final class CoverageLineDataHandler extends DefaultHandler {

    static final String MONOLITHIC_ROOT_ELEMENT_NAME = "Coverage";

    /**
     * The value of this root attribute selects which of the V1 or V2 attribute names below are
     * read.
     */
    static final String COVERAGE_VERSION_ATTRIBUTE_NAME = "ver";

    static final String COVERAGE_V1_NAME = "1";
    static final String COVERAGE_V2_NAME = "2";

    /**
     * Element names are matched against the SAX localName argument, not qName.
     */
    static final String RESOURCE_TAG_NAME = "Loc";
    static final String COVERAGE_DATA_TAG_NAME = "CvgData";
    static final String STATIC_COVERAGE_DATA_TAG_NAME = "StatCvg";
    private static final String DYNAMIC_COVERAGE_DATA_TAG_NAME = "DynCvg";
    static final String TEST_COVERAGE_TAG = "CtxCvg";

    /**
     * The id that a Loc element shares with the CvgData element referring to it.
     */
    static final String LOC_REF_ATTRIBUTE_NAME = "locRef";

    static final String LINES_ATTRIBUTE_NAME_V1 = "lns";
    static final String LINES_ATTRIBUTE_NAME_V2 = "elems";
    static final String LINE_HASHES_ATTRIBUTE_NAME_V1 = "lnHashes";
    static final String LINE_HASHES_ATTRIBUTE_NAME_V2 = "hashes";
    static final String TEST_COVERAGE_ELEMENT_COVERED_LINES_ATTRIBUTE_NAME_V1 = "ids";
    static final String TEST_COVERAGE_ELEMENT_COVERED_LINES_ATTRIBUTE_NAME_V2 = "elemRefs";
    static final String RESOURCE_HASH_ATTRIBUTE_NAME = "hash";
    static final String PROJECT_PATH_ATTRIBUTE_NAME = "projPath";
    static final String PATH_RELATIVE_TO_PROJECT_ATTRIBUTE_NAME = "resProjPath";
    static final String SOURCE_CONTROL_DISPLAY_PATH_ATTRIBUTE_NAME = "scDispPath";
    static final String SOURCE_CONTROL_PATH_ATTRIBUTE_NAME = "scPath";
    static final String URI_ATTRIBUTE_NAME = "uri";

    private static final String STATIC_COVERAGE_ITEM_ID_ATTRIBUTE_NAME_V1 = "id";
    private static final String STATIC_COVERAGE_ITEM_ID_ATTRIBUTE_NAME_V2 = "itemRef";
    private static final String SHOW_ITEM_ATTRIBUTE_NAME = "show";
    private static final String DYNAMIC_COVERAGE_ITEM_ID_ATTRIBUTE_NAME_V1 = "item";
    private static final String DYNAMIC_COVERAGE_ITEM_ID_ATTRIBUTE_NAME_V2 = "itemRef";

    /**
     * Set once by handleStartRootElement from the version, and null until the first element has
     * been handled.
     */
    private String _staticCoverageItemIdAttributeName;
    private String _dynamicCoverageItemIdAttributeName;
    private String _testCoverageElementCoveredLinesAttributeName;
    private String _linesAttributeName;
    private String _lineHashesAttributeName;

    /**
     * Holds the accepted resources from Loc elements, keyed by locRef. A CvgData whose locRef is
     * missing here, whether unknown or filtered out, gets no coverage entry.
     */
    private final Map<String, Resource> _locRefToResource = new HashMap<String, Resource>();
    /**
     * Holds one entry for each CvgData that resolved to a resource, in document order.
     */
    private final List<ResourceCoverage> _resourceCoverages = new ArrayList<ResourceCoverage>();

    /**
     * The coverage being filled between a CvgData start and end. While it is null, StatCvg
     * elements are skipped.
     */
    private ResourceCoverage _currentCoverage;
    /**
     * Item ids of StatCvg elements marked show="false" in the current CvgData. DynCvg elements
     * with these ids have their test coverage skipped.
     */
    private final Set<String> _ignoredItemIds = new HashSet<String>();
    /**
     * Set at each DynCvg start and applied to the CtxCvg elements that come after it.
     */
    private boolean _ignoreCurrentItemCoverage = false;
    /**
     * Line numbers already taken for the current resource, so a line repeated in a later StatCvg
     * keeps the hash from its first occurrence.
     */
    private final Set<Integer> _currentResourceLineNumbers = new HashSet<Integer>();
    private boolean _isRootElementProcessed = false;
    /**
     * True while the current CvgData has no locRef, meaning the next Loc element supplies the
     * resource for this coverage directly.
     */
    private boolean _isInSingleResourceDocument;

    /**
     * The resource of the current coverage. While it is null, CtxCvg data is ignored.
     */
    private Resource _currentResource;

    private final ResourceFilter _resourceFilter;

    CoverageLineDataHandler(ResourceFilter resourceFilter) {
        _resourceFilter = resourceFilter;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    List<ResourceCoverage> getResourceCoverages() {
        return _resourceCoverages;
    }

    /**
     * A copy of the accepted resources registered by locRef, in the hash map's unspecified order.
     */
    List<Resource> getResources() {
        return new ArrayList<Resource>(_locRefToResource.values());
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SaxTerminationException {

        // The first element seen, whatever its name, is treated as the root and must carry a
        // supported version. It is handled before the name dispatch so the attribute-name fields
        // are set before any data is read.
        if (!_isRootElementProcessed) {
            handleStartRootElement(attributes);
        }

        if (RESOURCE_TAG_NAME.equals(localName)) {
            handleStartResourceElement(attributes);
        } else if (COVERAGE_DATA_TAG_NAME.equals(localName)) {
            handleStartCoverageDataElement(attributes);
        } else if (STATIC_COVERAGE_DATA_TAG_NAME.equals(localName)) {
            collectLineDataFromStaticCoverageAttributes(attributes);
        } else if (DYNAMIC_COVERAGE_DATA_TAG_NAME.equals(localName)) {
            handleStartDynamicCoverageDataElement(attributes);
        } else if (TEST_COVERAGE_TAG.equals(localName)) {
            collectCoveredLinesDataFromTestCoverage(attributes);
        }

    }

    /**
     * For example, ver="2" makes StatCvg read "elems" and "hashes". A missing or other value
     * throws SaxTerminationException, which CoverageFileReader turns into an empty result.
     */
    private void handleStartRootElement(Attributes attributes) throws SaxTerminationException {

        String coverageVersion = attributes.getValue(COVERAGE_VERSION_ATTRIBUTE_NAME);

        if (COVERAGE_V1_NAME.equals(coverageVersion)) {
            _staticCoverageItemIdAttributeName = STATIC_COVERAGE_ITEM_ID_ATTRIBUTE_NAME_V1;
            _dynamicCoverageItemIdAttributeName = DYNAMIC_COVERAGE_ITEM_ID_ATTRIBUTE_NAME_V1;
            _testCoverageElementCoveredLinesAttributeName = TEST_COVERAGE_ELEMENT_COVERED_LINES_ATTRIBUTE_NAME_V1;
            _linesAttributeName = LINES_ATTRIBUTE_NAME_V1;
            _lineHashesAttributeName = LINE_HASHES_ATTRIBUTE_NAME_V1;
        } else if (COVERAGE_V2_NAME.equals(coverageVersion)) {
            _staticCoverageItemIdAttributeName = STATIC_COVERAGE_ITEM_ID_ATTRIBUTE_NAME_V2;
            _dynamicCoverageItemIdAttributeName = DYNAMIC_COVERAGE_ITEM_ID_ATTRIBUTE_NAME_V2;
            _testCoverageElementCoveredLinesAttributeName = TEST_COVERAGE_ELEMENT_COVERED_LINES_ATTRIBUTE_NAME_V2;
            _linesAttributeName = LINES_ATTRIBUTE_NAME_V2;
            _lineHashesAttributeName = LINE_HASHES_ATTRIBUTE_NAME_V2;
        } else {
            throw new SaxTerminationException();
        }

        _isRootElementProcessed = true;
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (COVERAGE_DATA_TAG_NAME.equals(localName)) {
            handleEndCoverageDataElement();
        }
    }

    /**
     * Sorting by line number keeps the lines list ordered even when StatCvg elements list lines
     * out of order. The ignored ids and seen line numbers belong to one resource, so they are
     * cleared for the next CvgData.
     */
    private void handleEndCoverageDataElement() {
        if (_currentCoverage != null) {
            Collections.sort(_currentCoverage.lines, new LineNumberComparator());
        }
        _currentResource = null;
        _currentCoverage = null;
        _ignoredItemIds.clear();
        _currentResourceLineNumbers.clear();
    }

    private void handleStartDynamicCoverageDataElement(Attributes attributes) {
        String itemId = attributes.getValue(_dynamicCoverageItemIdAttributeName);
        // The result stays in force for every CtxCvg element until the next DynCvg start.
        _ignoreCurrentItemCoverage = _ignoredItemIds.contains(itemId);
    }

    private void collectCoveredLinesDataFromTestCoverage(Attributes attributes) {
        // A CtxCvg that comes before any resolved CvgData, or that belongs to a hidden item, adds
        // nothing.
        if (_currentResource == null || _ignoreCurrentItemCoverage) {
            return;
        }

        // Values are stored as line numbers exactly as given; for example, "4 7" adds 4 and 7, and
        // duplicates collapse in the set.
        List<Integer> coveredLines = parseNumbersList(attributes.getValue(_testCoverageElementCoveredLinesAttributeName));
        _currentCoverage.coveredLineNumbers.addAll(coveredLines);
    }

    /**
     * In a single-resource document, a rejected resource stops the whole parse and the file yields
     * nothing. Otherwise a rejected resource is left out of the map, so its CvgData is skipped
     * later.
     */
    private void handleStartResourceElement(Attributes attributes) throws SaxTerminationException {
        Resource resource = createResourceFromAttributes(attributes);
        boolean acceptResource = _resourceFilter.accept(resource);

        if (_isInSingleResourceDocument) {
            if (!acceptResource) {
                throw new SaxTerminationException();
            }
            initializeCurrentCoverage(resource);
        } else if (acceptResource) {
            String locRef = attributes.getValue(LOC_REF_ATTRIBUTE_NAME);
            // A repeated locRef replaces the resource registered earlier.
            _locRefToResource.put(locRef, resource);
        }
    }

    private Resource createResourceFromAttributes(Attributes attributes) {
        // The hash attribute is required: a missing or non-numeric value makes Long.parseLong
        // throw NumberFormatException out of the parse.
        long hash = Long.parseLong(attributes.getValue(RESOURCE_HASH_ATTRIBUTE_NAME));

        String projectPath = attributes.getValue(PROJECT_PATH_ATTRIBUTE_NAME);
        String pathRelativeToProject = attributes.getValue(PATH_RELATIVE_TO_PROJECT_ATTRIBUTE_NAME);
        String sourceControlDisplayPath = attributes.getValue(SOURCE_CONTROL_DISPLAY_PATH_ATTRIBUTE_NAME);
        String sourceControlPath = attributes.getValue(SOURCE_CONTROL_PATH_ATTRIBUTE_NAME);
        String uri = attributes.getValue(URI_ATTRIBUTE_NAME);

        String searchPath = createSearchPath(projectPath, pathRelativeToProject, sourceControlDisplayPath, sourceControlPath, uri);

        return new Resource(searchPath, hash);
    }

    /**
     * Picks the first available identity in priority order: project path plus relative path, then
     * the source-control display path, then the source-control path, then the URI. For example,
     * projPath "//app" with resProjPath "src/A.java" gives "app/src/A.java", and a lone scPath
     * "/repo/A.java" gives "sourceControl:/repo/A.java".
     */
    private static String createSearchPath(String projectPath, String pathRelativeToProject, String sourceControlDisplayPath, String sourceControlPath, String uri) {
        String searchPath;
        if (projectPath != null && pathRelativeToProject != null) {
            searchPath = removeLeadingSlashes(projectPath) + "/" + pathRelativeToProject;
        } else if (sourceControlDisplayPath != null) {
            searchPath = "sourceControl:/" + removeLeadingSlashes(sourceControlDisplayPath);
        } else if (sourceControlPath != null) {
            searchPath = "sourceControl:/" + removeLeadingSlashes(sourceControlPath);
        } else {
            searchPath = "uri:/" + removeLeadingSlashes(uri);
        }
        return searchPath;
    }

    private static String removeLeadingSlashes(String str) {
        // Strips every leading slash, not just one, so "///a/b" becomes "a/b".
        return str.replaceFirst("^/+", "");
    }

    private void handleStartCoverageDataElement(Attributes attributes) {
        String locRef = attributes.getValue(LOC_REF_ATTRIBUTE_NAME);
        // Recomputed at every CvgData start. A missing locRef means the resource comes from a Loc
        // element that follows.
        _isInSingleResourceDocument = locRef == null;
        if (_isInSingleResourceDocument) {
            return;
        }

        Resource resource = _locRefToResource.get(locRef);
        // An unknown or filtered-out locRef leaves the coverage null, so the nested StatCvg and
        // CtxCvg elements are skipped.
        if (resource == null) {
            return;
        }

        initializeCurrentCoverage(resource);
    }

    /**
     * The new coverage is added to the result list right away, so it is returned even if no lines
     * are ever added to it.
     */
    private void initializeCurrentCoverage(Resource resource) {
        _currentResource = resource;
        _currentCoverage = new ResourceCoverage();
        _resourceCoverages.add(_currentCoverage);

        _currentCoverage.resource = _currentResource;
        _currentCoverage.lines = new ArrayList<Line>();
        _currentCoverage.coveredLineNumbers = new HashSet<Integer>();
    }

    private void collectLineDataFromStaticCoverageAttributes(Attributes attributes) {
        if (_currentCoverage == null) {
            return;
        }

        String showItemAttribute = attributes.getValue(SHOW_ITEM_ATTRIBUTE_NAME);
        // A missing show attribute counts as visible, and any value other than a case-insensitive
        // "true" hides the item.
        boolean showItem = showItemAttribute == null || Boolean.parseBoolean(showItemAttribute);
        if (!showItem) {
            String itemId = attributes.getValue(_staticCoverageItemIdAttributeName);
            _ignoredItemIds.add(itemId);
            return;
        }

        List<Integer> lineNumbers = parseNumbersList(attributes.getValue(_linesAttributeName));
        List<Integer> lineHashes = parseNumbersList(attributes.getValue(_lineHashesAttributeName));
        // Lines and hashes pair up by position, so unequal counts drop the whole element. For
        // example, lines "3 4" with hashes "11" add nothing, and so do lines given without any
        // hashes.
        if (lineNumbers.size() != lineHashes.size()) {
            // ignore invalid line coverage
            return;
        }

        for (int i = 0; i < lineNumbers.size(); i++) {
            Integer lineNumber = lineNumbers.get(i);

            // There may be more than one <StatCvg> element for a resource. If so, then the lines may be repeated in different elements.
            // Only consider the lines from the first occurence of the line number.
            boolean lineAdded = _currentResourceLineNumbers.add(lineNumber);
            if (lineAdded) {
                _currentCoverage.lines.add(new Line(lineNumber, lineHashes.get(i)));
            }
        }
    }

    /**
     * Splits on single spaces only. A double space, a leading space or an empty string produces an
     * empty token, which makes Integer.parseInt throw NumberFormatException.
     */
    private static List<Integer> parseNumbersList(String str) {
        if (str == null) {
            return Collections.emptyList();
        }
        String[] values = str.split(" ");
        List<Integer> parsedNumbers = new ArrayList<Integer>(values.length);
        for (String numberString : values) {
            // could be incorrect numeric value
            parsedNumbers.add(Integer.parseInt(numberString));
        }
        return parsedNumbers;
    }

}
