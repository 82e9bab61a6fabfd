/*
 * Builds and queries a nearest-neighbour index over the embeddings of the documentation's .txt
 * pages, which are read from a directory or a zip archive. init creates the on-disk embeddings
 * cache and starts build on a single-thread executor. build reads every page, reuses cached
 * embeddings and asks the AI service for the rest, then installs the label map, mean/std
 * statistics, index and distance cutoff that getMatchingPages reads. Any pages still missing are
 * retried on a second, scheduled executor a minute later until every page is embedded or every
 * missing page has failed at least twice. A separate properties file, picked by locale, maps page
 * file names to documentation URLs.
 */
package com.ellelia.xtest.ai.assistant.documents;

import com.ellelia.xtest.ai.AIEmbeddingParameters;
import com.ellelia.xtest.ai.assistant.ProductInfo;
import com.ellelia.xtest.ai.assistant.embeddings.DataUtil;
import com.ellelia.xtest.ai.assistant.embeddings.NearestNeighbors;
import com.ellelia.xtest.ai.clients.OpenAIEmbeddingsClientFactory;
import com.ellelia.xtest.ai.configs.IOpenAIClientConfiguration;
import com.ellelia.xtest.common.ULocale;
import com.ellelia.xtest.common.api.ai.AIException;
import com.ellelia.xtest.common.api.ai.AIRateLimitException;
import com.ellelia.xtest.common.api.ai.IAIService;
import com.ellelia.xtest.common.api.ai.assistant.IDocumentationRetriever;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.io.ZipUtils;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.common.text.StringUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.spotify.voyager.jni.Index;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DocumentationRetriever implements IDocumentationRetriever {

  /**
   * A directory or zip archive; null means not configured, and the constructor then skips loading
   * the URL mappings.
   */
  private File _documentationLocation;
  private DocumentationEmbeddingsCache _cache;
  private DocumentationTestQueries _testQueries;
  /**
   * Index label (0..n-1, assigned in applyEmbeddingsToRuntime) to the page path that keys the
   * readFiles map.
   */
  private Map<Long, String> _labelToFile;
  /**
   * Row 0 and row 1 of the standardize result; each query vector is standardized against them so
   * it lives in the same space as the indexed vectors.
   */
  private double[][] _meanAndStd;
  private Index _index;
  private String _functionalState;
  /**
   * Config of the last build that was started; build skips when an equal config arrives, and
   * isHashCurrent rehashes it to tell running builds whether they are stale.
   */
  private IOpenAIClientConfiguration _cachedConfig;
  /**
   * Per-page count of individual embedding failures; an entry is removed once that page gets an
   * embedding, and build stops rescheduling when every missing page has a count of 2 or more.
   */
  private final Map<String, Integer> _failCount = new HashMap<>();
  /**
   * One worker, so builds requested through buildAync run one after another and never overlap.
   */
  private final ExecutorService _rebuildExec = Executors.newFixedThreadPool(1,
      new ConfigurableThreadFactory("DocumentationRetriever-Rebuild", true));
  private final ScheduledExecutorService _backgroundExec = Executors
      .newSingleThreadScheduledExecutor(new ConfigurableThreadFactory("DocumentationRetriever-Background", true));
  private final String _docsBaseUrl;
  private final Properties _docsPageUrlMappings = new Properties();

  /**
   * Static, so the index probe in isSupported runs once for all instances; null means not yet
   * probed.
   */
  private static Boolean _IS_SUPPORTED;

  private static final int BAND_WIDTH = 512;
  /**
   * Default maximum query distance keyed by embedding dimension rounded to a multiple of
   * BAND_WIDTH; dimensions that round to a key not listed here fall back to 0.76 in
   * calculateCutoff.
   */
  private static final Map<Integer, Float> EMBEDDING_DISTANCE_BANDS = new HashMap<>() {

    {
      put(0, 0.47f);
      put(1 * BAND_WIDTH, 0.57f);
      put(2 * BAND_WIDTH, 0.65f);
      put(3 * BAND_WIDTH, 0.70f);
      put(4 * BAND_WIDTH, 0.72f);
      put(5 * BAND_WIDTH, 0.74f);
      put(6 * BAND_WIDTH, 0.75f);
    }
  };

  /**
   * -1 whenever no index is built; getMatchingPages returns before comparing against it in that
   * case.
   */
  private float _calculatedCutoff = -1;

  private static final String TXT_DOC_EXT = ".txt";
  private static final String FULL_DOC_EXT = ".full";

  public DocumentationRetriever(File documentationLocation, DocumentationTestQueries testQueries) {
    // Delegates with a fixed default documentation base URL.
    this(documentationLocation, testQueries, "https://docs.vendor.example");
  }

  public DocumentationRetriever(File documentationLocation, DocumentationTestQueries testQueries, String docsBaseUrl) {
    _documentationLocation = documentationLocation;
    _testQueries = testQueries;
    _docsBaseUrl = docsBaseUrl;
    // Mappings are loaded once here, so a later change of locale or of the mappings file is not
    // picked up by this instance.
    loadMappingsFile(documentationLocation, _docsPageUrlMappings, getLanguagePostfixForMappings());
    Logger.getLogger().debug("DocumentationRetriever created for location: " + _documentationLocation);
  }

  /**
   * Fills docsPageUrlMappings from "docsPageUrl.mappings" plus the postfix; an IOException from
   * isDocumentationDir (a location that is neither a directory nor has a zip name) is only logged
   * and leaves the mappings empty.
   */
  private static void loadMappingsFile(File documentationLocation, Properties docsPageUrlMappings,
      String languagePostfix) {
    if (documentationLocation == null) {
      return;
    }
    try {
      if (isDocumentationDir(documentationLocation)) {
        loadMappingsFileFromDir(documentationLocation, docsPageUrlMappings, languagePostfix);
      } else {
        loadMappingsFileFromZip(documentationLocation, docsPageUrlMappings, languagePostfix);
      }
    } catch (IOException e) {
      Logger.getLogger().debug(e);
    }
  }

  private static void loadMappingsFileFromDir(File documentationLocation, Properties docsPageUrlMappings,
      String languagePostfix) {
    File mappingsFile = new File(documentationLocation, "docsPageUrl.mappings" + languagePostfix);
    Logger.getLogger().debug("Look up documentation URL from " + mappingsFile.getName());
    try (InputStream in = new FileInputStream(mappingsFile)) {
      docsPageUrlMappings.load(in);
    } catch (IOException ioe) {
      Logger.getLogger().debug("Could not load mappings file: " + mappingsFile.getAbsolutePath());
      // Retry once without the language postfix; the retry passes "", so this branch cannot
      // recurse again.
      if (!UString.isEmptyTrimmed(languagePostfix)) {
        loadMappingsFile(documentationLocation, docsPageUrlMappings, "");
      }
    }
  }

  private static void loadMappingsFileFromZip(File documentationLocation, Properties docsPageUrlMappings,
      String languagePostfix) throws IOException {
    String mappingsFileName = "docsPageUrl.mappings" + languagePostfix;
    Logger.getLogger().debug("Look up documentation URL from " + mappingsFileName);

    try (ZipFile zipFile = new ZipFile(documentationLocation)) {
      // The mappings file is looked up at the archive root first, then inside the first entry if
      // that entry is a directory.
      var entry = zipFile.getEntry(mappingsFileName);
      if (entry == null) {
        String dirName = getFirstDirectoryNameFromZip(zipFile);
        if (dirName != null) {
          entry = zipFile.getEntry(dirName + mappingsFileName);
        }
      }
      if (entry != null) {
        try (InputStream in = zipFile.getInputStream(entry)) {
          docsPageUrlMappings.load(in);
        }
      } else {
        Logger.getLogger().debug("Could not load mappings file: " + mappingsFileName);
        // Same single fallback to the unlocalized file as in the directory case.
        if (!UString.isEmptyTrimmed(languagePostfix)) {
          loadMappingsFile(documentationLocation, docsPageUrlMappings, "");
        }
      }
    }
  }

  /*
   * The first entry in a Zip file should be the top level directory. We assume that the Zip file was created in that
   * manner.
   */
  private static String getFirstDirectoryNameFromZip(ZipFile zipFile) {
    var entries = zipFile.entries();
    if (entries.hasMoreElements()) {
      var firstEntry = entries.nextElement();
      if (firstEntry.isDirectory()) {
        return firstEntry.getName();
      }
    }
    return null;
  }

  /**
   * Japanese locale gives "JP", Chinese gives "ZH", anything else or a null locale gives "", i.e.
   * the plain mappings file.
   */
  private static String getLanguagePostfixForMappings() {
    String languagePostfix = "";
    Locale systemLocale = ULocale.getLocale();
    if (systemLocale != null) {
      String language = systemLocale.getLanguage();
      if (language.equals(Locale.JAPANESE.getLanguage())) {
        languagePostfix = "JP";
      } else if (language.equals(Locale.CHINESE.getLanguage())) {
        languagePostfix = "ZH";
      }
    }
    return languagePostfix;
  }

  @Override
  public void init(IParasoftServiceContext context) {
    // The cache must exist before building, because both build paths load from and persist to it.
    _cache = new DocumentationEmbeddingsCache(getCacheFile(context));
    // No listener is passed, so no RAG state is reset on this first build.
    buildAync(context, null);
  }

  /**
   * True once any index has been installed, even a partial one from a background pass.
   */
  public boolean isInitialized() {
    return _index != null;
  }

  public String getDocsBaseUrl() {
    return _docsBaseUrl;
  }

  protected File getCacheFile(IParasoftServiceContext context) {
    File cacheDir = FileUtil.getLocalStorageDir(context, "com.ellelia.xtest.ai");
    // mkdirs result is ignored; a directory that cannot be created surfaces later as a cache read
    // or write IOException.
    cacheDir.mkdirs();
    return new File(cacheDir, "embeddings.dat");
  }

  @Override
  public boolean isConfigured() {
    return _documentationLocation != null;
  }

  @Override
  public synchronized String getState() {
    return _functionalState;
  }

  @Override
  public synchronized boolean isSupported() {
    if (_IS_SUPPORTED != null) {
      return _IS_SUPPORTED;
    }

    // Probes the native index by building one over a single 1-dimensional vector; an IOException
    // here marks the feature unsupported for the rest of the process.
    float[][] embeddingsArray = new float[1][1];
    try {
      NearestNeighbors.createIndex(embeddingsArray);
      _IS_SUPPORTED = Boolean.TRUE;
    } catch (IOException ioe) {
      Logger.getLogger().warn(ioe);
      _IS_SUPPORTED = Boolean.FALSE;
    }

    return _IS_SUPPORTED;
  }

  @Override
  public synchronized Map<String, String> getMatchingPages(String query, int pageLimit, IParasoftServiceContext context)
      throws AIException {
    Map<String, String> pages = new LinkedHashMap<>();
    // Blank queries, no statistics or a non-positive limit yield an empty map without calling the
    // AI service.
    if (!StringUtil.hasContent(query) || _meanAndStd == null || pageLimit < 1) {
      return pages;
    }

    if (_index == null) {
      return pages;
    }

    IAIService service = ServiceUtil.getService(IAIService.class, context);
    AIEmbeddingParameters queryParameters = new AIEmbeddingParameters(Arrays.asList(query));
    // One embedding is requested for the single query string, so only row 0 is used.
    float[][] embedding = service.getEmbeddings(queryParameters).getEmbeddings().stream().toArray(float[][]::new);
    DataUtil.standardizeRowToSample(embedding[0], _meanAndStd[0], _meanAndStd[1]);
    // The limit is clamped to the index size, e.g. a limit of 10 against 4 indexed pages asks for
    // 4 neighbours.
    pageLimit = Math.min((int)_index.getNumElements(), pageLimit);
    Index.QueryResults matches = _index.query(embedding[0], pageLimit);
    LinkedHashMap<String, Float> matchedFilesAndDistances = new LinkedHashMap<>();
    // Labels with no file mapping are dropped; the LinkedHashMap keeps the order in which the
    // index returned the matches.
    for (int i = 0; i < matches.getLabels().length; i++) {
      String file = _labelToFile.get(matches.getLabels()[i]);
      if (file != null) {
        matchedFilesAndDistances.put(file, matches.getDistances()[i]);
      }
    }
    Logger.getLogger().debug("Applied cutoff: " + _calculatedCutoff);
    Logger.getLogger().debug("All candidates: " + matchedFilesAndDistances);

    for (Map.Entry<String, Float> match : matchedFilesAndDistances.entrySet()) {
      // Only matches at or under the cutoff are kept, e.g. with cutoff 0.70 a distance of 0.68 is
      // kept and 0.72 dropped; a page that cannot be read is logged and skipped rather than
      // failing the query.
      if (match.getValue() <= _calculatedCutoff) {
        String file = match.getKey();
        try {
          String fileContent = getFileContent(file);
          pages.put(file, fileContent);
        } catch (IOException e) {
          Logger.getLogger().warn("Failed to read file: " + file, e);
        }
      }
    }
    return pages;
  }

  @Override
  public Future<?> buildAync(IParasoftServiceContext context, IClientRunEventListener listener) {
    // IOExceptions are logged inside the task, so the returned Future completes normally in that
    // case.
    return _rebuildExec.submit(() -> {
      try {
        build(context, listener);
      } catch (IOException e) {
        Logger.getLogger().warn("Could not build embeddings", e);
      }
    });
  }

  public void resetCache() {
    if (_cache != null) {
      try {
        // Overwrites the stored cache with an empty hash and no embeddings; _cachedConfig and the
        // in-memory index are left untouched, so a later build with an equal config is still
        // skipped.
        _cache.persist("", Collections.emptyMap());
      } catch (IOException e) {
        Logger.getLogger().warn("Failed to clear cache.", e);
      }
    }
  }

  private void build(IParasoftServiceContext context, IClientRunEventListener listener) throws IOException {

    if (!this.isSupported()) {
      Logger.getLogger().warn("Building assistant documentation is not supported in the current setup.");
      return;
    }

    IOpenAIClientConfiguration embeddingsConfig;
    try {
      embeddingsConfig = OpenAIEmbeddingsClientFactory.createEmbeddingsConfig(context);
    } catch (AIException e) {
      Logger.getLogger().warn("Could not create embeddings config", e);
      return;
    }
    // An equal config means the last build already covered it; file content changes alone do not
    // trigger a rebuild here.
    if (_cachedConfig != null && _cachedConfig.equals(embeddingsConfig)) {
      Logger.getLogger().debug("Embeddings config has not changed, building skipped.");
      return;
    }
    // Set before any work so that background passes started under the previous config see a
    // different hash in isHashCurrent and stop.
    _cachedConfig = embeddingsConfig;

    if (listener != null) {
      listener.setRAGState(null);
    }

    // -1 below selects the "docs not found" message, and all runtime search state is cleared so
    // getMatchingPages returns nothing.
    Map<String, String> fileContents = readFiles();
    if (fileContents.isEmpty()) {
      _functionalState = getFunctionalState(-1);
      Logger.getLogger().warn("Could not read assistant documentation location: " + _documentationLocation);
      _labelToFile = null;
      _meanAndStd = null;
      _index = null;
      _calculatedCutoff = -1f;
      return;
    }

    String hash = hash(embeddingsConfig, fileContents);
    // First pass runs with a synchronous listener: no sleeps, no chunk cap, and it stops at the
    // first rate-limit error.
    build(hash, fileContents, null, newListener(hash, fileContents, false, context), context);
  }

  private static String hash(IOpenAIClientConfiguration configuration, Map<String, String> fileContents) {
    // Combines the config and content hash codes into one string key; it identifies the cache
    // entry and is compared in isHashCurrent.
    return configuration.hashCode() + " " + fileContents.hashCode();
  }

  private DocumentationEmbeddings.IEmbeddingsCallListener newListener(String hash,
      Map<String, String> fileContents, boolean async, IParasoftServiceContext context) {
    return new DocumentationEmbeddings.IEmbeddingsCallListener() {
      private boolean shouldContinue = true;

      @Override
      public int getMaxTestChunk(int fileCount) {
        // Background passes embed at most 200 files per chunk, e.g. 500 files give chunks of 200;
        // the synchronous pass uses all files.
        return async ? Math.min(fileCount, 200) : fileCount;
      }

      @Override
      public boolean shouldContinueRetrieval() {
        return shouldContinue;
      }

      @Override
      public void embeddingsGenerated(Map<String, float[]> embeddings) {
        // Files that now have embeddings no longer count as failing.
        _failCount.keySet().removeAll(embeddings.keySet());
        if (async) {
          // In background mode each chunk is persisted and installed straight away, so search
          // improves while the rest is still being computed.
          try {
            _cache.persist(hash, embeddings);
            applyEmbeddingsToRuntime(embeddings, fileContents.size(), context);
          } catch (IOException e) {
            Logger.getLogger().warn("Could not build embeddings", e);
          }
          // Waits 60 seconds between background chunks and continues only if the config has not
          // changed meanwhile.
          shouldContinue = verifyEmbeddingsClientAfterSleep();
        }
      }

      @Override
      public boolean exceptionCaught(String filenameWhileTryIndividually, AIException ex) {
        if (async) {
          shouldContinue = verifyEmbeddingsClientAfterSleep();
        }
        // A rate limit ends the synchronous pass (async is false) but lets a background pass
        // continue if its hash is still current.
        if (ex instanceof AIRateLimitException) {
          shouldContinue = shouldContinue && async;
        } else if (filenameWhileTryIndividually != null) {
          Logger.getLogger().warn("Failed to get embedding: " + filenameWhileTryIndividually, ex);
          // Only failures tied to a single file are counted; these counts decide in build whether
          // another background pass is scheduled.
          _failCount.compute(filenameWhileTryIndividually, (k, v) -> (v == null) ? 1 : v + 1);
        }
        return shouldContinue;
      }

      private boolean verifyEmbeddingsClientAfterSleep() {
        Logger.getLogger().debug("Building parasoft knowledge base: Sleep for 60 seconds before the next embeddings call");
        try {
          // An interrupt just ends the wait early; the currentness check still runs.
          Thread.sleep(60 * 1000);
        } catch (InterruptedException ignored) {
        }
        return isHashCurrent(hash, fileContents);
      }
    };
  }

  /**
   * The same fileContents map is rehashed, so a mismatch arises only when the hash code of
   * _cachedConfig differs from the one used to build hash.
   */
  private boolean isHashCurrent(String hash, Map<String, String> fileContents) {
    String currentHash = hash(_cachedConfig, fileContents);
    return currentHash.equals(hash);
  }

  private synchronized void applyEmbeddingsToRuntime(Map<String, float[]> fileToEmbedding, int fileCount,
      IParasoftServiceContext context)
      throws IOException {
    // Integer percentage of pages embedded, truncated: 30 of 200 gives 15, which selects the
    // limited-capability message; 101 of 200 gives 50, still limited.
    int percentFunctional = (int)((double)fileToEmbedding.size() / fileCount * 100);
    _functionalState = DocumentationRetriever.getFunctionalState(percentFunctional);
    if (_functionalState != null) {
      Logger.getLogger().warn(_functionalState);
    }

    if (fileToEmbedding.isEmpty()) {
      _labelToFile = null;
      _meanAndStd = null;
      _index = null;
      _calculatedCutoff = -1f;
      return;
    }

    // Labels follow the iteration order of fileToEmbedding; each label is the row of its vector in
    // embeddingsArray.
    float[][] embeddingsArray = new float[fileToEmbedding.size()][];
    int label = 0;
    _labelToFile = new HashMap<>();
    for (Map.Entry<String, float[]> pathEmbedding : fileToEmbedding.entrySet()) {
      embeddingsArray[label] = pathEmbedding.getValue();
      _labelToFile.put((long)label++, pathEmbedding.getKey());
    }

    // Statistics are computed before the index is created from the same array, and queries are
    // standardized against them later.
    _meanAndStd = DataUtil.standardize(embeddingsArray);
    _index = NearestNeighbors.createIndex(embeddingsArray);
    // map the embedding dimension onto one of the distance bands
    int band = ((embeddingsArray[0].length + (BAND_WIDTH / 4)) / (BAND_WIDTH)) * BAND_WIDTH;
    _calculatedCutoff = calculateCutoff(band, context);
  }

  /**
   * Requires _index and _meanAndStd to be set, as applyEmbeddingsToRuntime does just before
   * calling it.
   */
  protected float calculateCutoff(int band, IParasoftServiceContext context) {
    float calculatedCutoff = EMBEDDING_DISTANCE_BANDS.getOrDefault(band, 0.76f);
    Logger.getLogger().debug("Dimension based cutoff set to " + calculatedCutoff);
    if (_testQueries == null) {
      return calculatedCutoff;
    }

    try {
      IAIService service = ServiceUtil.getService(IAIService.class, context);
      AIEmbeddingParameters queryParameters = new AIEmbeddingParameters(
                                                                        Arrays.asList(_testQueries.getGoodQuery(), _testQueries.getBadQuery()));
      float[][] goodBadQueryEmbedding = service
          .getEmbeddings(queryParameters)
          .getEmbeddings()
          .stream()
          .toArray(float[][]::new);

      DataUtil.standardizeRowsToSample(Arrays.asList(goodBadQueryEmbedding[0], goodBadQueryEmbedding[1]),
                                       _meanAndStd[0], _meanAndStd[1]);
      float[] closeMatchDistance = _index.query(goodBadQueryEmbedding[0], 1).getDistances();
      float[] farMatchDistance = _index.query(goodBadQueryEmbedding[1], 1).getDistances();

      // The band cutoff is kept only if it lies between the good query's nearest distance and the
      // bad query's; otherwise their midpoint is used, e.g. good 0.55, bad 0.80 and band 0.47 give
      // (0.55 + 0.80) / 2 = 0.675.
      if (calculatedCutoff < closeMatchDistance[0] || calculatedCutoff > farMatchDistance[0]) {
        calculatedCutoff = (closeMatchDistance[0] + farMatchDistance[0]) / 2;
        Logger.getLogger().debug("Sample query based cutoff set to avg of " + closeMatchDistance[0] + "and "
            + farMatchDistance[0] + " = " + calculatedCutoff);
      }
    } catch (AIException ignored) {
    }
    return calculatedCutoff;
  }

  /**
   * Shared by the first pass and the scheduled background passes; existingEmbeddings carries
   * results from the previous pass and is null on the first.
   */
  private void build(String hash, Map<String, String> fileContents,
      Map<String, float[]> existingEmbeddings, DocumentationEmbeddings.IEmbeddingsCallListener listener,
      IParasoftServiceContext context)
      throws IOException {
    Logger.getLogger().debug("Building parasoft knowledge base: Started");
    if (!isHashCurrent(hash, fileContents)) {
      Logger.getLogger().debug("Building parasoft knowledge base: Stopped");
      return;
    }

    Map<String, float[]> fileToEmbedding = null;
    try {
      // Any failure loading the cache is treated as an empty cache.
      fileToEmbedding = _cache.load(hash);
    } catch (Exception ignored) {
    }
    int cacheSize = (fileToEmbedding != null) ? fileToEmbedding.size() : 0;

    DocumentationEmbeddings docEmbeddings = new DocumentationEmbeddings(fileContents, context);
    // Both the cached and the carried-over embeddings are handed over before calculate, which then
    // reports progress through the listener.
    docEmbeddings.preCalculatedResult(fileToEmbedding);
    docEmbeddings.preCalculatedResult(existingEmbeddings);
    docEmbeddings.calculate(listener);
    fileToEmbedding = docEmbeddings.getEmbeddings();
    // Checked again because calculate can run for a long time, and a config change meanwhile makes
    // these results stale.
    if (!isHashCurrent(hash, fileContents)) {
      Logger.getLogger().debug("Building parasoft knowledge base: Stopped");
      return;
    }

    // Persists only when this pass added embeddings beyond what the cache already held.
    if (cacheSize < fileToEmbedding.size()) {
      _cache.persist(hash, fileToEmbedding);
    }
    applyEmbeddingsToRuntime(fileToEmbedding, fileContents.size(), context);
    Set<String> missing = new HashSet<>(fileContents.keySet());
    missing.removeAll(fileToEmbedding.keySet());

    // Stops when nothing is missing, or when every missing file has failed individually at least
    // twice; with no failures recorded, missing files always cause another pass.
    if (missing.isEmpty() || (!_failCount.isEmpty()
        && missing.stream().allMatch(x -> _failCount.getOrDefault(x, 0) >= 2))) {
      Logger.getLogger()
          .debug(String.format("Building parasoft knowledge base: Success processing %d files",
                               fileToEmbedding.size()));
    } else {
      // Otherwise schedules another pass that carries this pass's embeddings forward.
      buildAsync(hash, fileContents, fileToEmbedding, context);
    }

  }

  private void buildAsync(String hash, Map<String, String> fileContents,
      Map<String, float[]> existingEmbeddings, IParasoftServiceContext context) {
    Logger.getLogger().debug("Building parasoft knowledge base: Start a background thread to make the embeddings calls");

    DocumentationEmbeddings.IEmbeddingsCallListener listener = newListener(hash, fileContents, true, context);
    // Delayed one minute; each background pass may schedule the next through build, so passes run
    // one after another on the single scheduled thread.
    _backgroundExec.schedule(() -> {
      try {
        build(hash, fileContents, existingEmbeddings, listener, context);
      } catch (IOException e) {
        Logger.getLogger().warn("Could not build embeddings", e);
      }
    }, 1, TimeUnit.MINUTES);

  }

  protected Map<String, String> readFiles() throws IOException {
    // TreeMap keeps pages sorted by path, so the embeddings map receives files in a stable order.
    Map<String, String> pathToContentMap = new TreeMap<>();
    PerformanceMeter meter = getReadFilesPerformanceMeter();
    meter.start();
    try {
      if (isDocumentationDir(_documentationLocation)) {
        readFilesFromDir(pathToContentMap);
      } else {
        readFilesFromZip(pathToContentMap);
      }
    } finally {
      meter.stop();
    }
    return pathToContentMap;
  }

  protected PerformanceMeter getReadFilesPerformanceMeter() {
    return Profiler.getProfiler("AIAssistantDocumentationRetriever") //$NON-NLS-1$
        .getMeter(this.getClass().getName(), "readFiles"); //$NON-NLS-1$
  }

  /**
   * Throws when the location is neither a directory nor named like a zip file; every reader of the
   * location goes through this check.
   */
  private static boolean isDocumentationDir(File documentationLocation) throws IOException {
    if (documentationLocation.isDirectory()) {
      return true;
    }
    if (ZipUtils.isZipFile(documentationLocation.getName())) {
      return false;
    }
    throw new IOException("Invalid documentation location: " + documentationLocation);
  }

  private void readFilesFromDir(Map<String, String> pathToContentMap) {
    Path documentationDirPath = _documentationLocation.toPath();
    try {
      Files.walkFileTree(documentationDirPath, new SimpleFileVisitor<Path>() {
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
          if (file.getFileName().toString().endsWith(TXT_DOC_EXT)) {
            try {
              // Keys are paths relative to the root with platform separators and content is
              // trimmed; an unreadable file is logged and skipped.
              pathToContentMap.put(documentationDirPath.relativize(file).toString(),
                                   FileUtil.readFile(file.toFile(), "ISO-8859-1").trim());
            } catch (IOException e) {
              Logger.getLogger().warn("Failed to read: " + file, e);
            }
          }
          return FileVisitResult.CONTINUE;
        }
      });
    } catch (IOException e) {
      Logger.getLogger().warn("Could not access location", e);
    }
  }

  private void readFilesFromZip(Map<String, String> pathToContent) throws IOException {
    try (ZipFile zipFile = new ZipFile(_documentationLocation)) {
      zipFile.stream().filter(e -> e.getName().endsWith(TXT_DOC_EXT)).forEach(zipEntry -> {
        try {
          // Keys are zip entry names and, unlike the directory case, the content is not trimmed.
          pathToContent.put(zipEntry.getName(),
                            FileUtil.readFile(new BufferedReader(
                                                                 new InputStreamReader(zipFile.getInputStream(zipEntry), "ISO-8859-1"))));
        } catch (IOException e) {
          Logger.getLogger().warn("Failed to read: " + zipEntry.getName(), e);
        }
      });
    }
  }

  protected String getFileContent(String fileName) throws IOException {
    // Assumes a .txt name, as every key from readFiles has, e.g. "guide/intro.txt" becomes
    // "guide/intro.full".
    String fileNameFull = fileName.substring(0, fileName.length() - TXT_DOC_EXT.length()) + FULL_DOC_EXT;
    PerformanceMeter meter = getFileContentPerformanceMeter();
    meter.start();
    try {
      if (isDocumentationDir(_documentationLocation)) {
        return readContentFromDir(fileName, fileNameFull);
      }
      return readContentFromZip(fileName, fileNameFull);
    } finally {
      meter.stop();
    }
  }

  protected PerformanceMeter getFileContentPerformanceMeter() {
    return Profiler.getProfiler("AIAssistantDocumentationRetriever") //$NON-NLS-1$
        .getMeter(this.getClass().getName(), "getFileContent"); //$NON-NLS-1$
  }

  private String readContentFromDir(String fileName, String fileNameFull) throws IOException {
    Path documentationDirPath = _documentationLocation.toPath();
    // firstly, we try reading the file which contains whole article content.
    // Since not all txt files have the corresponding full files, trying reading the txt file in case of unsuccessfully reading the full file.
    Path filePath = documentationDirPath.resolve(fileNameFull);
    if (!Files.exists(filePath)) {
      filePath = documentationDirPath.resolve(fileName);
    }
    // Throws when neither the .full nor the .txt file is readable; getMatchingPages logs that and
    // skips the page.
    return FileUtil.readFile(filePath.toFile(), "ISO-8859-1");
  }

  private String readContentFromZip(String fileName, String fileNameFull) throws IOException {
    try (ZipFile zipFile = new ZipFile(_documentationLocation)) {
      // firstly, we try getting the file which contains whole article content.
      // Since not all txt files have the corresponding full files, trying getting the txt file in case of unsuccessfully getting the full file.
      ZipEntry zipFileEntry = zipFile.getEntry(fileNameFull);
      if (zipFileEntry == null) {
        zipFileEntry = zipFile.getEntry(fileName);
        if (zipFileEntry == null) {
          throw new IOException("File not found: " + fileName);
        }
      }
      return FileUtil.readFile(new BufferedReader(
                                                  new InputStreamReader(zipFile.getInputStream(zipFileEntry), "ISO-8859-1")));
    }
  }

  /**
   * -1 means no documents were read, 0 means nothing was embedded, 1 to 50 means partial search,
   * above 50 gives null (no warning).
   */
  private static String getFunctionalState(int percentFunctional) {
    if (percentFunctional < 0) {
      return Messages.OPENAI_ERROR_CONSTRUCTING_INDEX_DOCS_NOT_FOUND;
    } else if (percentFunctional == 0) {
      return Messages.OPENAI_ERROR_CONSTRUCTING_INDEX;
    } else if (percentFunctional <= 50) {
      return Messages.OPENAI_ERROR_CONSTRUCTING_INDEX_LIMITED_CAPABILITY;
    }

    return null;
  }

  @Override
  public boolean includeDocLinks() {
    // Links are offered only under the default company name and only when a mappings file was
    // loaded.
    if (!ProductInfo.isDefaultCompanyName()) {
      return false;
    }
    return !_docsPageUrlMappings.isEmpty();
  }

  @Override
  public String getDocsPageURL(String fileName) {
    // Lookup uses only the last path component, e.g. "docs/a/page.txt" looks up "page.txt";
    // unmapped names return null.
    String shortFileName = Paths.get(fileName)
        .getFileName()
        .toString();

    return _docsPageUrlMappings.getProperty(shortFileName);
  }
}
