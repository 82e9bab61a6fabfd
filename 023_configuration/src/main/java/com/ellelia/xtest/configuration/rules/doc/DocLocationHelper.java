/*
 * Finds HTML documentation pages for rules and categories, either directly in a documentation
 * directory or by extracting them from a documentation zip into a target directory. Lookups from a
 * zip go through getDocumentation. It finds the entry name inside the zip, choosing a
 * locale-specific variant, and hashes the CRCs of all entries. It then compares that hash with the
 * value stored in a checksum file under the target root, and reuses extracted files when they
 * match. On a mismatch it may delete the earlier extraction and rewrites the checksum, then
 * extracts either one page plus shared CSS files or the whole archive, resolving each output path
 * through resolveEntryPath.
 */
package com.ellelia.xtest.configuration.rules.doc;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.base.nls.IntlUtil;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.common.text.UString;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Keeps the documentation root (a directory or a zip file), the directory that extracted files go
 * to, and the cleanup flag, all fixed at construction.
 */
public class DocLocationHelper {

  protected DocLocationHelper(File root, Path targetDir, boolean allowDocsCleanup) {
    _root = root;
    _targetDir = targetDir;
    _allowDocsCleanup = allowDocsCleanup;
  }

  /**
   * Returns the extracted file or folder for itemToUnzip, or null when the item is not in the zip
   * or no topmost folder can be resolved. ROOT_FS asks for the whole tree, and the result is then
   * the localized topmost folder. With unzipAll set, the whole archive is extracted even when one
   * page is requested.
   */
  protected File getDocumentation(Path zippedRoot, Path targetRoot, String itemToUnzip, boolean unzipAll) throws IOException {

    PerformanceMeter meter = Profiler.getDefault().getMeter(this.getClass(), "DocLocationHelper.getDocumentation()");
    try {

      // The meter is stopped in the finally block, so every return and every exception ends the
      // measurement.
      meter.start();
      //get full path of file inside zip (if file names starts from folder structure)
      String sItemToUnzip = getItemPathInsideZip(zippedRoot, itemToUnzip);
      if (sItemToUnzip == null) {
        Logger.getLogger().warn("Cannot find item " + itemToUnzip + " in zip archive " + zippedRoot);
        return null;
      }
      Path targetItem = null;
      // With ROOT_FS the target is the target root itself; otherwise it is the entry path found in
      // the zip, so "R1.html" found as "docs/R1.html" maps to targetRoot/docs/R1.html.
      if (!UString.isEmpty(itemToUnzip) && ROOT_FS.equals(itemToUnzip)) {
        targetItem = targetRoot;
      }
      else {
        targetItem = targetRoot.resolve(sItemToUnzip);
      }
      //check checksum
      Path checksumFile = targetRoot.resolve(CHECKSUM_FILE);
      // The hash is recomputed from the archive on each call, so replacing the zip with different
      // content causes a fresh extraction even under the same file name.
      long lChecksum = calculateZipHash(zippedRoot);
      String actualChecksum = String.valueOf(lChecksum);
      if (isLocalStorageActual(actualChecksum, checksumFile)) {
        // A matching checksum alone is not trusted. A single item must exist on disk, and a whole
        // tree must pass the file-count check in isUnzipped; otherwise control falls through to
        // extraction.
        if (!ROOT_FS.equals(itemToUnzip) && Files.exists(targetItem)) {
          return targetItem.toFile();
        }
        else if (ROOT_FS.equals(itemToUnzip) && isUnzipped(zippedRoot, targetRoot)) {
          Path topmostInZip = getLocalizedTopMostInZip(zippedRoot);
          // If no localized topmost folder can be found, the target root is returned instead.
          if (topmostInZip == null) {
            return targetRoot.toFile();
          }
          return targetRoot.resolve(topmostInZip).toFile();
        }
        //otherwise target folder may not be fully unpacked or separate file is missing, so continue if needed
      }
      else {
        try {
          // Cleanup runs only when a checksum file already existed, which means an earlier
          // extraction happened; a first run leaves the target untouched. The checksum is written
          // before extraction, which is why the existence checks above are still needed after an
          // interrupted run.
          if (Files.exists(checksumFile) && _allowDocsCleanup) {
            deleteOldDocumentation(targetRoot, zippedRoot);
          }
          Files.write(checksumFile, actualChecksum.getBytes(StandardCharsets.UTF_8), StandardOpenOption.WRITE,
              StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE);
        }
        catch (IOException ioe) {
          // A write failure is only logged; the next call will see no matching checksum and
          // extract again.
          Logger.getLogger().warn("Cannot write checksum file " + checksumFile);
          //continue and unzip anyway
        }
      }
      Path targetPath = unzipToTargetPath(zippedRoot, targetRoot, sItemToUnzip, unzipAll);
      return targetPath == null ? null : targetPath.toFile();
    }
    finally {
      meter.stop();
    }

  }

  /**
   * Tries the exact page "<id>.html" first. Otherwise it searches the documentation tree by name,
   * extracting the whole zip first when the root is a zip. No match gives null, one match gives
   * that file, and several matches give the documentation directory.
   */
  protected String guessRuleFile(String sRuleId) {
    try {
      if (!_root.exists()) {
        Logger.getLogger().warn("Documentation location does not exist: " + _root);
        return null;
      }
      File guessedExactMatch = getRuleFile(sRuleId);
      // For a directory root, getRuleFile builds the path without checking it, so isFile is what
      // confirms an exact match.
      if (guessedExactMatch != null && guessedExactMatch.isFile()) {
        return guessedExactMatch.getAbsolutePath();
      }
      Path targetLoc = getTargetPathForDocs();
      if (targetLoc == null) {
        Logger.getLogger().warn("Target location for documentation is null");
        return null;
      }
      File unzippedDocs = _root;
      // Only a root whose path ends in ".zip" is extracted; any other root is searched as it is.
      if (_root.isFile() && _root.getAbsolutePath().endsWith(".zip")) {
        unzippedDocs = getDocumentation(_root.toPath(), targetLoc, ROOT_FS, true);
        if (unzippedDocs == null) {
          Logger.getLogger().error("Cannot unzip file from " + _root);
          return null;
        }
      }
      File[] sCandidateFiles = FileUtil.listFilesByName(unzippedDocs, sRuleId);
      if (UArrays.isEmpty(sCandidateFiles)) {
        return null;
      }
      if (sCandidateFiles.length != 1) {
        return unzippedDocs.getAbsolutePath(); //several matches - return the documentation directory
      }
      return sCandidateFiles[0].getAbsolutePath();
    }
    catch (IOException ioe) {
      Logger.getLogger().error("Cannot guess doc file for rule " + sRuleId);
      return null;
    }
  }

  /**
   * For a directory root this returns "<categoryId>.html" under it without checking that it
   * exists. For a zip root it extracts the whole archive (unzipAll true) and returns the category
   * page.
   */
  protected File getCategoryFile(String categoryId) {
    String sDocPage = categoryId + ".html";
    try {
      if (_root.isDirectory()) {
        return new File(_root, sDocPage);
      }
      else if (!_root.exists()) {
        Logger.getLogger().warn("Documentation location does not exist: " + _root);
        return null;
      }
      Path targetRoot = getTargetPathForDocs();
      if (targetRoot == null) {
        return null;
      }
      return getDocumentation(_root.toPath(), targetRoot, sDocPage, true);
    }
    catch (IOException ioe) {
      Logger.getLogger().warn("Cannot get doc file for category " + sDocPage);
      return null;
    }
  }

  /**
   * Works like getCategoryFile, but a zip root extracts only the page and the CSS files (unzipAll
   * false).
   */
  protected File getRuleFile(String sRuleId) {
    String sDocPage = sRuleId + ".html";
    try {
      if (_root.isDirectory()) {
        return new File(_root, sDocPage);
      }
      else if (!_root.exists()) {
        Logger.getLogger().warn("Documentation location does not exist: " + _root);
        return null;
      }
      else {
        Path targetLoc = getTargetPathForDocs();
        if (targetLoc == null) {
          Logger.getLogger().warn("Target location for documentation is null");
          return null;
        }
        return getDocumentation(_root.toPath(), targetLoc, sDocPage, false);
      }
    }
    catch (IOException ioe) {
      Logger.getLogger().warn("Cannot get doc file for rule " + sDocPage);
      return null;
    }
  }

  /**
   * Tries the current locale from most to least specific: language, country and variant; then
   * language and country; then language; then an empty pattern. The first candidate matching at
   * any level wins.
   */
  private File getLocalizedRes(File[] localizedCandidates) {
    Locale currentLoc = IntlUtil.getLocale();
    File localizedFile = filterFilesByProps(Arrays.asList(localizedCandidates), currentLoc.getLanguage(),
        currentLoc.getCountry(), currentLoc.getVariant());
    if (localizedFile != null) {
      return localizedFile;
    }
    localizedFile = filterFilesByProps(Arrays.asList(localizedCandidates), currentLoc.getLanguage(),
        currentLoc.getCountry());
    if (localizedFile != null) {
      return localizedFile;
    }
    localizedFile = filterFilesByProps(Arrays.asList(localizedCandidates), currentLoc.getLanguage());
    if (localizedFile != null) {
      return localizedFile;
    }
    localizedFile = filterFilesByProps(Arrays.asList(localizedCandidates), "");
    return localizedFile;
  }

  /**
   * Joins props with "_" and returns the first file whose path starts with that pattern as its
   * first segment, or ends with it as its last segment. It returns null when no file matches, and
   * list order decides between several matches.
   */
  private File filterFilesByProps(List<File> files, String ... props) {
    String pattern = UString.concatenate(props, "_");
    return files.stream().filter(f -> f.getPath().startsWith(pattern + File.separator) ||
        f.getPath().endsWith(File.separator + pattern)).findFirst().orElse(null);
  }

  /**
   * The target directory must already exist, because this method only checks it. A missing
   * directory raises IOException, which the public lookups catch and turn into null.
   */
  private Path getTargetPathForDocs() throws IOException {
    if (_targetDir == null) {
      Logger.getLogger().warn("Temp directory for documentation is null");
      return null;
    }
    if (!Files.isDirectory(_targetDir)) {
      String sErrorMessage = "Failed to create temporary directory for documentation at " + _targetDir;
      Logger.getLogger().warn(sErrorMessage);
      throw new IOException(sErrorMessage);
    }

    return _targetDir;
  }

  //if file names are from folders - returns top most actual name associated with zipped file
  //if file name to look for is a part of external path (not everything from the beginning), tries to find localized file (if exists)
  private String getItemPathInsideZip(Path zippedRoot, String itemToUnzip) throws IOException {
    // ROOT_FS is returned unchanged without opening the zip.
    if (ROOT_FS.equals(itemToUnzip)) {
      return itemToUnzip;
    }
    List<String> foundItems = new ArrayList<>();
    try (ZipFile zipFile = new ZipFile(zippedRoot.toFile())) {
      Enumeration<? extends ZipEntry> entries = zipFile.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        // Matching on the exact name or on "/"+name means "R1.html" matches "docs/de/R1.html" but
        // not "docs/XR1.html".
        if (entry.getName().endsWith("/" + itemToUnzip) || entry.getName().equals(itemToUnzip)) {
          foundItems.add(entry.getName());
        }
      }
    }
    if (foundItems.isEmpty()) {
      return null;
    }

    return getLocalizedItem(foundItems, itemToUnzip);
  }

  /**
   * Builds locale variants of the item's parent folder and picks the one for the current locale.
   * It then maps that variant to a real entry name by comparing parent folders, and returns null
   * with a warning when nothing matches.
   */
  String getLocalizedItem(List<String> foundItems, String itemToUnzip) {
    File fileItemToUnzip = new File(itemToUnzip);
    File[] localizedCandidates = IntlUtil.buildParentVariants(fileItemToUnzip);
    File localizedFileByLocale = getLocalizedRes(localizedCandidates);

    String localizedFileName = matchedWithExistingItems(foundItems, localizedFileByLocale, true);
    if (localizedFileName == null) {
      Logger.getLogger().warn("Cannot find localized documentation for configured locale for file: " + itemToUnzip);
    }

    return localizedFileName;
  }

  /**
   * Uses a cheap completeness test that compares counts, not names. For "docs.zip" it counts
   * regular files under targetRoot/docs and needs at least as many as the zip has file entries.
   */
  private boolean isUnzipped(Path zippedRoot, Path targetRoot) throws IOException {
    if (!Files.isDirectory(targetRoot)) { //nothing unzipped if target does not exist
      return false;
    }
    String sDirWithDocs = FileUtil.getNoExtensionName(zippedRoot.toFile());
    Path dirWithDocs = targetRoot.resolve(sDirWithDocs);
    if (!Files.exists(dirWithDocs)) {
      return false;
    }
    try (ZipFile zipFile = new ZipFile(zippedRoot.toFile()); Stream<Path> targetFiles = Files.walk(dirWithDocs)) {
      long countInZip = zipFile.stream().filter(f -> !f.isDirectory()).count();
      long countInTarget = targetFiles.filter(path -> Files.isRegularFile(path)).count();

      return countInTarget >= countInZip; //target may contain additional files, so at least as many as in zip
    }
  }

  /**
   * Works only when targetRoot is the configured target directory. It deletes the folder named
   * after the zip without its extension, and logs a failure on any single path instead of
   * aborting.
   */
  private void deleteOldDocumentation(Path targetRoot, Path zippedRoot) throws IOException {
    if (!targetRoot.equals(getTargetPathForDocs())) {
      return;
      //must never get outside temp folder
    }
    String dirWithDocs = FileUtil.getNoExtensionName(zippedRoot.toFile());
    Path dirWithDocsPath = targetRoot.resolve(dirWithDocs);
    if (!Files.isDirectory(dirWithDocsPath)) {
      return;
    }
    try (Stream<Path> items = Files.walk(dirWithDocsPath)) {
      // In reverse order "a/b/c" comes before "a/b", so files and subfolders are deleted before
      // their parents. Paths ending in ".zip" are kept, and deleting a folder that still holds one
      // fails and is logged.
      items.sorted(Comparator.reverseOrder()).filter(path -> !path.toString().endsWith(".zip")).forEach(entry -> {
        try {
          Files.delete(entry);
        }
        catch (IOException ioException) {
          Logger.getLogger().warn("Cannot delete file " + entry);
        }
      });
    }
  }

  /**
   * Folds each entry's CRC into one 64-bit value in entry order, starting from FNV_OFFSET_BASIS.
   * Entry names and timestamps are not part of it, so only content and order change the value.
   * AtomicLong lets the lambda update the running value.
   */
  private long calculateZipHash(Path zippedRoot) throws IOException {
    AtomicLong totalHash = new AtomicLong(FNV_OFFSET_BASIS);
    try (ZipFile zip = new ZipFile(zippedRoot.toFile())) {
      zip.stream().forEach(item -> {
        totalHash.updateAndGet(hash -> operate(hash, item.getCrc()));
      });
      return totalHash.get();
    }
  }

  //implementation below not intended to provide good mix in result value - just to get a unique value for the same valued and structured zip
  private long operate(long hash, long crcItem) {
    // Java long multiplication wraps on overflow, so the product always stays within 64 bits.
    hash ^= crcItem;
    hash *= FNV_PRIME;
    return hash;
  }

  /**
   * Compares the first line of the checksum file with the decimal hash string. A missing file or a
   * read error gives false, which forces extraction.
   */
  private boolean isLocalStorageActual(String actualChecksum, Path checksumFile) {
    if (Files.exists(checksumFile)) {
      try {
        String checksum = Files.readAllLines(checksumFile).get(0);
        return checksum.equals(actualChecksum);
      }
      catch (IOException ioe) {
        Logger.getLogger().warn("Cannot read checksum file " + checksumFile);
      }
    }
    return false;
  }

  /**
   * When the entry is missing or is a directory (ROOT_FS "/" is normally not an entry), it
   * extracts everything and returns the localized topmost folder, or null. For a file entry it
   * extracts the CSS files, then the page alone or the whole archive, and returns the page's path.
   */
  private Path unzipToTargetPath(Path zippedRoot, Path targetRoot, String itemToUnzipRaw, boolean unzipAll) throws IOException {
    //zip paths usually use '/' as separators, not '\'
    String itemToUnzip = itemToUnzipRaw.replace(File.separator, "/");
    try (ZipFile zipFile = new ZipFile(zippedRoot.toFile())) {
      //if not an existing file, but a dir, consider the requested item as a directory
      //and unzip everything to target
      ZipEntry itemEntry = zipFile.getEntry(itemToUnzip);
      if (itemEntry == null || itemEntry.isDirectory()) {
        //unzip all and return existing topmost folder with documentation if requested item is a directory
        unzipAll(zipFile, targetRoot);
        Path topmost = getLocalizedTopMostInZip(zippedRoot);
        if(topmost == null) {
          return null;
        }
        return targetRoot.resolve(topmost.toString());
      }
      // CSS files come out before the page so it can find its stylesheets; with unzipAll set, the
      // full extraction that follows overwrites them.
      resolveCssFiles(zippedRoot, zipFile, targetRoot);
      //zip file entry names have path in *nix-style format
      Path itemFullPath = resolveEntryPath(targetRoot, itemToUnzip);
      Path parentPath = itemFullPath.getParent();
      if (parentPath != null) {
        // Creating the parent is needed when only the single page is copied, because Files.copy
        // does not create directories.
        Files.createDirectories(parentPath);
      }
      if (unzipAll) {
        unzipAll(zipFile, targetRoot);
      }
      else {
        Files.copy(zipFile.getInputStream(itemEntry), itemFullPath, StandardCopyOption.REPLACE_EXISTING);
      }
      return itemFullPath;
    }
  }

  /**
   * Collects directory entries under "<zip name without extension>/", such as "docs/en/" and
   * "docs/de/" for docs.zip, and picks the one for the current locale. It returns null when there
   * are no such entries, including zips that store no directory entries.
   */
  private Path getLocalizedTopMostInZip(Path zippedRoot) {
    String topmost = FileUtil.getNoExtensionName(zippedRoot.toFile());
    if (topmost == null) {
      Logger.getLogger().warn("The name for topmost candidate inside zip is null " + zippedRoot);
      return null;
    }
    try (ZipFile zipFile = new ZipFile(zippedRoot.toFile())) {
      List<String> topmostCandidates = zipFile.stream().filter(ZipEntry::isDirectory).map(ZipEntry::getName).filter(
          name -> name.startsWith(topmost + "/")).collect(Collectors.toList());
      if (UCollection.isEmpty(topmostCandidates)) {
        Logger.getLogger().warn("Cannot resolve correct file structure inside zip for " + zippedRoot);
        return null;
      }
      File localizedTopmost = resolveLocalizedTopMost(topmostCandidates, new File(topmost));
      return localizedTopmost.toPath();
    }
    catch (IOException ioe) {
      Logger.getLogger().warn("Cannot get topmost item in zip " + zippedRoot);
      return null;
    }
  }

  /**
   * Builds locale variants of the root's last name, picks the current locale's variant and maps it
   * to a found entry by last segment. With no match it returns root itself, which callers resolve
   * to targetRoot/<zip name>.
   */
  File resolveLocalizedTopMost(List<String> foundItems, File root) {
    File[] localizedCandidates = IntlUtil.buildLeafVariants(new File(root.getName()));
    File localizedFileByLocale = getLocalizedRes(localizedCandidates);
    String localizedFileName = matchedWithExistingItems(foundItems, localizedFileByLocale, false);
    if (localizedFileName != null) {
      return new File(localizedFileName);
    }
    Logger.getLogger().warn("Cannot find localized documentation for configured locale for file: " + root.getName());

    return root;
  }

  /**
   * A localized segment of one character or less counts as the default locale and returns the
   * shortest found item. Otherwise it takes the first item ending with the localized path, then
   * falls back to a prefix match on the parent folder name (checkParent) or on the file name.
   */
  String matchedWithExistingItems(List<String> foundItems, File localizedFile, boolean checkParent) {
    if (localizedFile != null) {
      String localizedSegment = checkParent ? localizedFile.getParentFile().getName() : localizedFile.getName();
      if (localizedSegment.length() <= 1) {
        return getItemInDefaultLocale(foundItems);
        //default localized doc, we stop here
      }
      // Mapping through File turns "/"-separated entry names into platform separators, so they
      // compare correctly with the File path of the candidate.
      String sLocalizedItem = foundItems.stream().map(File::new).map(File::getPath).filter(
          path -> path.endsWith(localizedFile.getPath())).findFirst().orElse(null);
      if (sLocalizedItem == null) {
        sLocalizedItem = foundItems.stream().filter(sItem -> {
          File file = new File(sItem);
          if (checkParent) {
            return localizedFile.getPath().startsWith(file.getParentFile().getName());
          }
          return localizedFile.getName().startsWith(file.getName());
        }).findFirst().orElse(null);
      }
      return sLocalizedItem;
    }
    return null;
  }

  /**
   * Returns the item with the fewest path segments, taking the first on ties; "docs/R1.html" (2)
   * wins over "docs/de/R1.html" (3).
   */
  private String getItemInDefaultLocale(List<String> foundItems) {
    int minLength = Integer.MAX_VALUE;
    int minIdx = -1;
    for (int i = 0; i < foundItems.size(); i++) {
      Path itemPath = Paths.get(foundItems.get(i));
      if (itemPath.getNameCount() < minLength) {
        minLength = itemPath.getNameCount();
        minIdx = i;
      }
    }

    return foundItems.get(minIdx);
  }

  /**
   * Extracts file entries over existing files and creates folders for directory entries. Each file
   * creates its own parent folders, so entry order does not matter.
   */
  private void unzipAll(ZipFile zipFile, Path targetDir) throws IOException {
    Enumeration<? extends ZipEntry> entries = zipFile.entries();
    while (entries.hasMoreElements()) {
      ZipEntry entry = entries.nextElement();
      if (!entry.isDirectory()) {
        Path targetPath = resolveEntryPath(targetDir, entry.getName());
        Files.createDirectories(targetPath.getParent());
        Files.copy(zipFile.getInputStream(entry), targetPath, StandardCopyOption.REPLACE_EXISTING);
        continue;
      }
      Files.createDirectories(resolveEntryPath(targetDir, entry.getName()));
    }
  }

  /**
   * Normalizes both sides before comparing, so a name like "../x.html" that leaves the base is
   * rejected with IOException. The returned path is the plain, non-normalized resolution.
   */
  private static Path resolveEntryPath(Path targetDir, String entryName) throws IOException {
    Path base = targetDir.toAbsolutePath().normalize();
    if (!base.resolve(entryName).normalize().startsWith(base)) {
      throw new IOException("Zip entry is outside of target directory: " + entryName);
    }
    return targetDir.resolve(entryName);
  }

  /**
   * For each name in CSS_FILES it finds the localized entry path and copies it. Names missing from
   * the zip or already on disk are skipped, so a stylesheet shared by several pages is extracted
   * once.
   */
  private void resolveCssFiles(Path zippedRoot, ZipFile zipFile, Path targetDir) throws IOException {
    for (String cssFile : CSS_FILES) {
      String cssPathInZip = getItemPathInsideZip(zippedRoot, cssFile);
      if (cssPathInZip == null) {
        Logger.getLogger().debug(NLS.getFormatted("Css file {0} not found in zip archive", new Object[] { cssFile }));
        continue;
      }
      Path cssPath = resolveEntryPath(targetDir, cssPathInZip);
      if (Files.exists(cssPath)) {
        //css file can be shared between different .htm doc files in zip, and checking dir before calling extract is not enough (call can be external)
        continue;
      }

      // The name found may carry platform separators from the File-based matching, but zip entry
      // lookups need "/".
      cssPathInZip = cssPathInZip.replace(File.separator, "/");
      ZipEntry cssItem = zipFile.getEntry(cssPathInZip);
      if (cssItem == null) {
        Logger.getLogger().warn("Css file not found in zip archive");
        continue;
      }
      Path parentDir = cssPath.getParent();
      if (parentDir != null) {
        Files.createDirectories(parentDir);
      }
      Files.copy(zipFile.getInputStream(cssItem), cssPath, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  //this tool is not allowed to work with zip file - it must unzip it, and only after it can provide files from doc zip
  private static final List<String> CSS_FILES = Arrays.asList(new String[] { "book.css", "dtue.css" });
  /**
   * Marks a request for the whole documentation tree rather than a single file.
   */
  public static final String ROOT_FS = "/";
  /**
   * Stored in the target root; holds the decimal string of the zip hash.
   */
  private static final String CHECKSUM_FILE = "checksum.file";
  //use FNV hash as simple and relatively fast-calculated
  private static final long FNV_OFFSET_BASIS = 0xcbf29ce484222325L;
  private static final long FNV_PRIME = 1099511628211L;

  /**
   * Either a documentation directory or a zip file; lookups branch on which one it is.
   */
  private final File _root;
  private final Path _targetDir;
  private final boolean _allowDocsCleanup;
}
