package com.ellelia.jtest.tiacmd.modifiedlayer;

import com.ellelia.jtest.tiacmd.dto.IModifiedDTO;
import com.ellelia.jtest.tiacmd.dto.IReportDTO;
import com.ellelia.jtest.tiacmd.dto.ModifiedDTO;
import com.ellelia.jtest.tiacmd.reportlayer.parsers.CoverageParser;
import com.ellelia.jtest.tiacmd.reportlayer.resource.EResourceState;
import com.ellelia.jtest.tiacmd.reportlayer.resource.Resource;
import com.ellelia.jtest.tiacmd.utils.FileHash;
import com.ellelia.jtest.tiacmd.utils.MappingPathUtil;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Finds resources, tests and suites whose local file hash no longer matches the stored report,
 * plus tests that cover modified resources.
 */
public class ModifiedProcessor {

  private static Logger _LOGGER = LoggerFactory.getLogger(ModifiedProcessor.class);

  /**
   * Remembered remote and local prefixes, cleared when each call starts; this static state is not
   * synchronized.
   */
  private static Path _REMOTE_PREFIX = null;
  private static Path _LOCAL_PREFIX = null;

  public static final IModifiedDTO processReports(String sRootDir, File referenceCoverageFile, IReportDTO reportDTO)
      throws IOException, ParserConfigurationException, SAXException {
    ModifiedDTO modifiedDTO = new ModifiedDTO();
    _REMOTE_PREFIX = null;
    _LOCAL_PREFIX = null;
    List<Resource> cOldResource = reportDTO.getExistingResources();
    List<Resource> cOldTest = reportDTO.getExistingTestResources();
    List<Resource> cOldSuites = reportDTO.getExistingSuiteResources();

    Path searchRootPath = getSearchRootPath(sRootDir);

    /* find modified resources by comparing hashes of the local files */
    List<Resource> modifiedResources = new ArrayList<>();
    for (Resource oldResource : cOldResource) {
      // Missing files, bad URIs and unreadable files all count as modified, since any state other
      // than HASH_MATCH is kept.
      if (checkLocalResource(searchRootPath, oldResource) != EResourceState.HASH_MATCH) {
        modifiedResources.add(oldResource);
      }
    }
    modifiedDTO.setModifiedResources(modifiedResources);

    List<Resource> modifiedTestResources = new ArrayList<>();
    for (Resource oldTest : cOldTest) {
      if (checkLocalResource(searchRootPath, oldTest) != EResourceState.HASH_MATCH) {
        modifiedTestResources.add(oldTest);
      }
    }
    modifiedDTO.setModifiedTestResources(modifiedTestResources);

    List<Resource> modifiedSuiteResources = new ArrayList<>();
    for (Resource oldSuite : cOldSuites) {
      if (checkLocalResource(searchRootPath, oldSuite) != EResourceState.HASH_MATCH) {
        modifiedSuiteResources.add(oldSuite);
      }
    }
    modifiedDTO.setModifiedSuiteResources(modifiedSuiteResources);
    // A related test is selected when its locRef equals the locRef of any modified resource from
    // the first list; modified tests and suites do not take part.
    modifiedDTO.setModifiedRelatedTests(CoverageParser.parseLocRelatedTestIds(referenceCoverageFile,
        locRefId -> modifiedResources.stream().filter(modifiedResource -> modifiedResource.getLocRef().equals(locRefId)).collect(Collectors.toList()).size() > 0));
    return modifiedDTO;
  }


  /**
   * Reads the attributes {@code sRootDir} and returns normalized, absolute path. If path does not exist,
   * throws {@link IllegalStateException}.
   */
  private static Path getSearchRootPath(String sRootDir) {
    // Normalized and made absolute first, so relative inputs such as "./a/../b" resolve against
    // the current working dir.
    Path searchRootPath = Paths.get(sRootDir).normalize().toAbsolutePath();
    if (Files.notExists(searchRootPath)) {
      String sMsg = "Search root path not exists: " + searchRootPath.toString();
      _LOGGER.error("TIA-CORE: " + sMsg);
      throw new IllegalStateException(sMsg);
    }
    return searchRootPath;
  }

  /**
   * Checks resource state by comparing the hash of the local file with the stored one.
   */
  private static EResourceState checkLocalResource(Path searchRootPath, Resource oldResource) throws IOException {
    // A null resource or URI means NOT_FOUND, which callers also treat as modified.
    if (oldResource == null || oldResource.getUri() == null) {
      return EResourceState.NOT_FOUND;
    }
    Optional<Path> oLocalResourcePath = remoteToLocal(searchRootPath, oldResource);

    if (!oLocalResourcePath.isPresent()) {
      return EResourceState.NOT_FOUND;
    }
    try {
      int hash = FileHash.hashFile(oLocalResourcePath.get().toFile());
      // Compares int hashes, so two different contents that happen to hash the same count as
      // unchanged.
      if (hash == oldResource.getHash()) {
        return EResourceState.HASH_MATCH;
      } else { // log
        _LOGGER.debug("TIA-CORE: Modified resource locRef: " + oldResource.getLocRef() + ", uri: " + oldResource.getUri() + ", current hash: " + hash);
      }
    } catch (IOException exc) {
      // A failed read falls through to HASH_DIFFERENT, not NOT_FOUND.
      _LOGGER.warn("TIA-CORE: Cannot count hash for file: " + oLocalResourcePath.get().toString() + " (" + exc.getMessage() + ")");
    }
    return EResourceState.HASH_DIFFERENT;
  }

  /**
   * Converts the URI
   * from
   * {@link Resource#getUri()}
   * to a local {@link Path}.
   * 
   * Translate the remote uri to local Path without knowing the root how and where the analyzed directory stands on the build agent.
   * 1. Use {@link MappingPathUtil#mapPath(Path, Path, Path)} with the last found prefixes.
   * 2. Use {@link MappingPathUtil#createVariationsToCheck(Path, Path)} and remember the prefixes of the first existing variation.
   * 
   * @param localRootPath search root on the local disc
   * @param oldResource test case resource
   * @return local path, empty if local file not found
   */
  private static Optional<Path> remoteToLocal(Path localRootPath, Resource oldResource) {
    try {
      Path remotePath = MappingPathUtil.urlToPath(oldResource.getUri());
      // Tries the prefixes cached from an earlier match first, so later resources skip the
      // variation search when they share the same root.
      Path mappedPath = MappingPathUtil.mapPath(remotePath, _REMOTE_PREFIX, _LOCAL_PREFIX);
      if (mappedPath != null && Files.exists(mappedPath)) {
        return Optional.ofNullable(mappedPath);
      }
      List<MappingPathUtil.PathVariation> cPathVariation = MappingPathUtil.createVariationsToCheck(localRootPath, remotePath);
      for (MappingPathUtil.PathVariation pathVariation:  cPathVariation) {
        if (Files.exists(pathVariation.getPath())) {
          // The first variation that exists fixes the cached prefixes for every following lookup
          // of the same call.
          _REMOTE_PREFIX = MappingPathUtil.findRemoteRoot(remotePath, pathVariation.getPath(), localRootPath);
          _LOCAL_PREFIX = pathVariation.getRoot();
          return Optional.ofNullable(pathVariation.getPath());
        }
      }
    } catch (URISyntaxException e) {
      _LOGGER.warn("TIA-CORE: Incorrect URI! Resource locRef: " + oldResource.getLocRef() + " has uri: " + oldResource.getUri());
      // A malformed URI gives an empty result without touching the cached prefixes.
      return Optional.empty();
    }
    _LOGGER.info("TIA-CORE: Local file not found! Resource locRef: " + oldResource.getLocRef() + " has uri: " + oldResource.getUri());
    return Optional.empty();
  }
}
