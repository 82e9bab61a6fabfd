/*
 * Regenerates the rule description files of configured rule providers. Non-shared providers, and
 * shared ones that fetch no usable pack, get a scan of their rules source directory. Shared
 * providers with a share URL whose mappings apply first fetch a rules.zip pack, either through a
 * DTP client for the "dtp" protocol or by a local copy or URL download, and extract it. The
 * directory scan collects .rule files through an exclude filter and hashes their modification
 * times together with the categories file. It compares that hash with one stored in a timestamp
 * file beside the descriptions file, and rebuilds the descriptions only on a mismatch or an empty
 * or unreadable stamp. A lock on that timestamp file, polled for up to 10 s, stops two processes
 * from regenerating the same descriptions at once.
 */
package com.ellelia.xtest.configuration.rules;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.USeverity;
import com.ellelia.xtest.common.UURL;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.configs.ConfigurationUrl;
import com.ellelia.xtest.common.dtp.DtpException;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.io.ZipUtils;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.xml.XMLException;
import com.ellelia.xtest.configuration.api.ConfigurationException;
import com.ellelia.xtest.configuration.api.rules.ICategoryDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescriptionBody;
import com.ellelia.xtest.configuration.api.rules.IRuleDescriptionProvider;
import com.ellelia.xtest.configuration.api.rules.IRuleDescriptionUpdateService;
import com.ellelia.xtest.configuration.dtp.XRestRulemapDtpClient;
import com.ellelia.xtest.configuration.internal.rules.RuleDescriptionProvider;
import com.ellelia.xtest.configuration.internal.rules.RulesDescriptionProviderFactory;
import com.ellelia.xtest.configuration.rules.mapping.RuleMappingUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.diagnostics.IDiagnosableService;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Holds no mutable state: each public call reloads the provider list from the given context, so
 * repeated calls see configuration changes.
 */
public class RuleDescriptionUpdateService implements IRuleDescriptionUpdateService {

  /**
   * scanDirectory collects a file only when its name ends with this suffix; the check is
   * case-sensitive.
   */
  private static final String RULE_FILE_EXTENSION = ".rule";
  /**
   * Created in the directory of the rules descriptions file, it holds a single 8-byte long hash
   * and is also the target of the inter-process lock.
   */
  private static final String RULES_TIMESTAMP_FILE = ".rules.xml.timestamp";
  /**
   * Inserted between base name and extension for the one-time backup, so a descriptions file with
   * base name N and extension E is copied to N_old.E.
   */
  private static final String OLD_FILE_SUFFIX = "_old.";

  /**
   * Refresh all local, non-shared rule providers:
   * <ul>
   * <li>scan the rules source directory</li>
   * <li>regenerate the rules.xml file</li>
   * </ul>
   * 
   * @param context
   * @param monitor
   * @throws ConfigurationException
   */
  @Override
  public void refreshLocalDescriptions(IParasoftServiceContext context, IProgressMonitor monitor)
    throws ConfigurationException {

    // Returns every configured provider; both shared and non-shared ones come back and are split
    // below.
    List<RuleDescriptionProvider> providerList = RulesDescriptionProviderFactory.loadProviders(context);

    // providers with neither a share id nor a share URL
    List<RuleDescriptionProvider> nonSharedProviders = new ArrayList<RuleDescriptionProvider>();

    // A share id or URL made only of whitespace counts as absent, because isShared uses trimmed
    // checks.
    for (RuleDescriptionProvider provider : providerList) {
      if (!isShared(provider)) {
        nonSharedProviders.add(provider);
      }
    }

    IConsole console = ConsoleServiceUtil.getConsoleSafe(context);
    // The method returns before startTask, so on an empty list the monitor is neither started nor
    // ended.
    if (nonSharedProviders.isEmpty()) {
      console.writeln(Messages.NO_RULE_PROVIDERS, MessageSeverity.LOW);
      Logger.getLogger().debug("No local rule providers registered."); //$NON-NLS-1$
      return;
    }

    // One tick per provider, including providers that are skipped for lacking a rules source
    // directory.
    monitor.startTask(Messages.REFRESHING_TASK, nonSharedProviders.size());
    for (RuleDescriptionProvider provider : nonSharedProviders) {
      // A provider without a source directory is passed to currentDetail with false and is only
      // ticked.
      boolean bRefresh = hasRulesDirectory(provider);
      monitor.currentDetail(provider.getProviderId(), bRefresh);
      if (bRefresh) {
        // Failures inside the locked scan are caught and reported within refreshDescriptions, so
        // one broken provider does not stop the loop.
        refreshDescriptions(provider, console);
      }
      monitor.tick();
    }
    monitor.endTask();
  }

  /**
   * Refresh all shared rule providers.
   * 
   * @throws ConfigurationException
   */
  @Override
  public void refreshSharedDescriptions(IParasoftServiceContext context, IProgressMonitor monitor)
                                                                                                 throws ConfigurationException {
    String meterName = getClass().getSimpleName();
    // The meter is stopped in the finally block, so the timing covers early returns and exceptions
    // too.
    PerformanceMeter pm = RuleProfiler.getMeter(getClass(), meterName + ".refreshSharedDescriptions");
    pm.start();
    try {
      List<RuleDescriptionProvider> providerList = RulesDescriptionProviderFactory.loadProviders(context);

      List<RuleDescriptionProvider> sharedProviders = new ArrayList<RuleDescriptionProvider>();
      for (RuleDescriptionProvider provider : providerList) {
        if (isShared(provider)) {
          sharedProviders.add(provider);
        }
      }
      IConsole console = ConsoleServiceUtil.getConsoleSafe(context);

      if (sharedProviders.isEmpty()) {
        console.writeln(Messages.NO_RULE_PROVIDERS_SHARED, MessageSeverity.LOW);
        Logger.getLogger().debug("No shared rule providers registered."); //$NON-NLS-1$
        return;
      }

      // Each shared provider gets a three-unit sub-monitor. For example, 4 providers give a
      // 12-unit task.
      monitor.startTask(Messages.REFRESHING_SHARED_TASK, sharedProviders.size() * 3);
      for (RuleDescriptionProvider provider : sharedProviders) {
        refreshSharedProvider(provider, monitor.subTask(3), context, console);
      }
    } finally {
      // This runs even on the empty-list return above, where startTask was never called.
      monitor.endTask();
      pm.stop();
    }
  }

  @Override
  public Properties getServiceSettings(IParasoftServiceContext context) {
    // The providers are serialized as freshly loaded. The list copy only widens the element type
    // to the interface that storeProviders takes.
    List<? extends IRuleDescriptionProvider> providerList = RulesDescriptionProviderFactory.loadProviders(context);

    return RulesDescriptionProviderFactory.storeProviders(new ArrayList<IRuleDescriptionProvider>(providerList));

  }

  @Override
  public String getDiagnosticInfo(IParasoftServiceContext context, IDiagnosableService.VerbosityLevel level) {
    return "";
  }

  private void refreshSharedProvider(RuleDescriptionProvider provider, IProgressMonitor monitor,
                                     IParasoftServiceContext context, IConsole console)
                                                                                       throws ConfigurationException {
    // Of these three units, two go to the fetch-and-extract step; the directory scan itself
    // reports no ticks.
    monitor.startTask(provider.getProviderId(), 3);
    try {
      boolean bDescFileExists = false;
      String sShareURL = provider.getShareURL();

      // A provider shared only by id, or whose mappings do not apply, skips the fetch and goes
      // straight to the directory scan.
      if (UString.isNonEmptyTrimmed(sShareURL) && RuleMappingUtil.shouldApplyMappings(provider, context)) {
        bDescFileExists = refreshDTPProvider(provider, monitor.subTask(2), context, console);
      }

      // The scan runs when no fetch was tried, when no DTP client could be made, or when the
      // extracted pack lacks rules.xml. A ConfigurationException from the fetch propagates instead
      // and ends the loop over shared providers.
      if (!bDescFileExists) {
        refreshDescriptions(provider, console);
      }
    } finally {
      monitor.endTask();
    }

  }

  private boolean refreshDTPProvider(RuleDescriptionProvider provider, IProgressMonitor monitor,
                                     IParasoftServiceContext context, IConsole console)
                                                                                       throws ConfigurationException {

    console.writeln(Messages.UPDATE_DTP_RULEMAP);

    // Two ticks: one after the fetch attempt and one after a successful extraction.
    monitor.startTask(2);
    try {
      // The pack goes into the rules source directory if there is one, else into the folder
      // holding the rules descriptions file.
      File destDirectory = getRulesDirectory(provider);
      if (destDirectory == null) {
        destDirectory = new File(provider.getRulesFile().getFile()).getParentFile();
      }
      ConfigurationUrl config = null;
      // With a share id, the id and the share URL are joined with a dot before parsing, so the id
      // becomes a prefix of the spec.
      if (UString.isNonEmptyTrimmed(provider.getShareId())) {
        config = new ConfigurationUrl(provider.getShareId() + "." + provider.getShareURL());
      } else {
        config = new ConfigurationUrl(provider.getShareURL());
      }
      String rulesPackUrl = config.toExternalForm();
      // The old pack's checksum is taken before deletion so a fresh download can be compared with
      // it. Deleting first ensures a failed fetch cannot leave the old file to be mistaken for new
      // data.
      File rulesZipFile = new File(destDirectory, "rules.zip");
      byte[] checkSum = null;
      if (rulesZipFile.exists()) {
        checkSum = FileUtil.calculateChecksum(rulesZipFile);
        rulesZipFile.delete();
      }
      String providerId = provider.getProviderId();
      String sMessage = NLS.getFormatted(Messages.FETCHING_RULEPACK, new Object[]{rulesPackUrl, providerId});
      console.writeln(sMessage, MessageSeverity.NORMAL);
      Logger.getLogger().info("Fetching " + rulesPackUrl + " for " + providerId); //$NON-NLS-1$//$NON-NLS-2$

      // initialize service registry only when needed
      if ("dtp".equals(config.getProtocol())) {
        XRestRulemapDtpClient rulemapClient = createRuleMapClient(context);
        if (rulemapClient == null) {
          console.writeln(Messages.DTP_PROVIDER_CANNOT_CONNECT, MessageSeverity.HIGH);
          return false;
        }
        // The returned file replaces rulesZipFile; a null result goes to the failure branch below.
        rulesZipFile = rulemapClient.downloadRulePack(rulesPackUrl, rulesZipFile);
      } else {
        try {
          File sourceFile = new File(config.getSpec());
          // A share spec naming an existing local file is copied; otherwise it is downloaded if it
          // parses as a URL. An IOException here is logged and the fetch is treated as failed, so
          // no missing or partial file is checked or extracted below.
          if (sourceFile != null && sourceFile.exists()) {
            FileUtil.copyFile(sourceFile, rulesZipFile);
          } else if (UURL.isURL(rulesPackUrl)) {
            rulesZipFile = FileUtil.downloadFromURL(new URL(rulesPackUrl), rulesZipFile);
          } else {
            rulesZipFile = null;
          }
        } catch (IOException e) {
          Logger.getLogger().error(e);
          rulesZipFile = null;
        }
      }

      monitor.tick();
      // A failed fetch is reported on the console and thrown as ConfigurationException, so the
      // caller does not fall back to a directory scan.
      if (rulesZipFile == null) {
        String errosMsg = NLS.getFormatted(Messages.DTP_PROVIDER_MISCONFIGURED,
          new Object[]{rulesPackUrl});

        console.writeln(NLS.getFormatted(Messages.RULESPACK_DOWNLOAD_FAILED, new Object[]{rulesPackUrl}),
          MessageSeverity.HIGH);
        Logger.getLogger().error(errosMsg);
        throw new ConfigurationException(errosMsg);
      } else if ((checkSum != null) && (Arrays.equals(checkSum, FileUtil.calculateChecksum(rulesZipFile)))) {
        console.writeln(Messages.RULESPACK_UP_TO_DATE, MessageSeverity.LOW);
        Logger.getLogger().debug("Rules pack is up to date, skipped update");
        return true;
      } else {
        // The destination is cleared except for the new pack, so files from a previous pack do not
        // survive. File.delete fails on non-empty directories, so only plain files and empty
        // directories are removed.
        deleteAllChildFiles(destDirectory);
        try {
          ZipUtils.extract(rulesZipFile, destDirectory);
        } catch (IOException e) {
          Logger.getLogger().error(e);
          throw new ConfigurationException(Messages.RULESPACK_EXTRACT_FAILED);
        }

        monitor.tick();

        // A false result tells refreshSharedProvider the pack had no rules.xml, and the directory
        // scan then generates one.
        File rulesXMLFile = new File(destDirectory, "rules.xml");
        return rulesXMLFile.exists();
      }
    } finally {
      monitor.endTask();
    }
  }

  /**
   * Returns null when the registry service is missing or client creation throws DtpException. The
   * caller then reports that it cannot connect and returns false.
   */
  protected XRestRulemapDtpClient createRuleMapClient(IParasoftServiceContext context) {
    IDtpServiceRegistry registry = ServiceUtil.getService(IDtpServiceRegistry.class, context);
    if (registry == null) {
      Logger.getLogger().error("Cannot create rule map client. Failed to locate service registry.");//$NON-NLS-1$
      return null;
    }

    try {
      return XRestRulemapDtpClient.create(registry);
    } catch (DtpException dtpe) {
      Logger.getLogger().error(dtpe);
      return null;
    }
  }

  /**
   * @return true if provider has a share id or a share URL.
   */
  private static boolean isShared(RuleDescriptionProvider provider) {
    // Either field set, after trimming, makes the provider shared; both blank makes it local.
    if (UString.isNonEmptyTrimmed(provider.getShareId()) || UString.isNonEmptyTrimmed(provider.getShareURL())) {
      return true;
    }

    return false;
  }

  /**
   * @return true if the provider is configured to use external rules source directory.
   */
  private static boolean hasRulesDirectory(RuleDescriptionProvider provider) {
    // Only the configured URL is checked here; whether it maps to a local, existing directory is
    // decided later in refreshDescriptions.
    if (provider.getRulesSourceDir() != null) {
      return true;
    }

    return false;
  }

  /**
   * Refresh directory based rule provider by scanning its rules source directory and generating a rules.xml file.
   */
  private static void refreshDescriptions(RuleDescriptionProvider provider, IConsole console) {
    // getRulesDirectory creates a missing directory, so the existence check below fails only if
    // that creation failed. A null result covers both an unset URL and a non-file URL.
    final File directory = getRulesDirectory(provider);
    String providerId = provider.getProviderId();

    if (directory == null) {
      String sMessage = NLS.getFormatted(Messages.PROVIDER_HAS_NO_RULES_DIR, new Object[]{providerId});
      console.writeln(sMessage, MessageSeverity.LOW);
      Logger.getLogger().debug("Provider " + providerId + //$NON-NLS-1$ 
        " has no rules source directory, nothing to refresh here."); //$NON-NLS-1$
      return;
    }

    if (!directory.exists()) {
      String sMessage = NLS.getFormatted(Messages.PROVIDER_DIR_DOESNT_EXIST, new Object[]{directory, providerId});
      Logger.getLogger().info("Rules directory " + directory + " does not exist for provider " //$NON-NLS-1$ //$NON-NLS-2$
        + providerId + ", skipping"); //$NON-NLS-1$
      console.writeln(sMessage, MessageSeverity.NORMAL);
      return;
    }

    FileLock fileLock = null;
    RandomAccessFile timestampFile = null;

    try {
      URL rulesFileURL = provider.getRulesFile();
      // A non-file descriptions URL raises IllegalArgumentException, which the catch below reports
      // as a refresh failure for this provider.
      File ruleDescFile = UURL.getLocalFile(rulesFileURL);
      if (ruleDescFile == null) {
        throw new IllegalArgumentException("Not a file-based URL for provider: " + provider.getProviderId()); //$NON-NLS-1$
      }

      // Opened in "rw" mode, which creates an empty file on first use; a length of zero then marks
      // the descriptions as out of date.
      timestampFile = getRulesTimestampFile(ruleDescFile);
      long startTime = System.currentTimeMillis();
      // tryLock returns null while another process holds the lock, so the loop retries every 100
      // ms. About 100 failed attempts reach the 10 s limit and raise TimeoutException, which the
      // catch below reports.
      while (true) {
        // use file lock to prevent other instances from refreshing descriptions in the same time
        fileLock = timestampFile.getChannel().tryLock();
        if (fileLock != null) {
          break;
        }

        if ((System.currentTimeMillis() - startTime) >= 10000L) {
          throw new TimeoutException("Cannot lock timestamp file. Timeout: 10s reached."); //$NON-NLS-1$
        }

        Thread.sleep(100L);

      }

      String sMessage = NLS.getFormatted(Messages.UPDATE_SCANNING_DIR, new Object[]{directory, providerId});
      Logger.getLogger().debug("Rule update service scanning directory: " + directory + //$NON-NLS-1$
        " for provider " + providerId); //$NON-NLS-1$

      console.writeln(sMessage, MessageSeverity.LOW);

      // The categories file is optional; when it is present, its modification time is part of the
      // hash, so editing it alone triggers a rebuild.
      File categoriesDescriptionsFile = UURL.getLocalFile(provider.getCategoriesDescriptionsFile());
      if (categoriesDescriptionsFile != null) {
        sMessage = NLS.getFormatted(Messages.USING_CATEGORIES_DESCRIPTIONS_FILE,
          new Object[]{categoriesDescriptionsFile.getPath()});
        Logger.getLogger().debug("using categories description file: " + categoriesDescriptionsFile.getPath()); //$NON-NLS-1$
        console.writeln(sMessage, MessageSeverity.LOW);
      }

      List<File> ruleFiles = new ArrayList<File>();

      // The hash depends on the order that directory listings return, so a different listing order
      // also counts as a change.
      FileFilter filter = getRulesDirectoryFilter(provider);
      scanDirectory(directory, ruleFiles, filter);
      long currentHash = calculateModificationHash(ruleFiles, categoriesDescriptionsFile);

      // The new hash is written only after the descriptions are dumped. If generation throws, the
      // old stamp stays and the next run retries.
      if (isOutOfDate(timestampFile, currentHash)) {
        doRefreshDescriptions(provider, directory, categoriesDescriptionsFile, ruleDescFile, ruleFiles, console);
        writeRulesTimestampHash(timestampFile, currentHash);
      } else {
        console.writeln(Messages.RULE_FILE_UP_TO_DATE, MessageSeverity.LOW);
        Logger.getLogger().debug("Rules file is up to date, skipped update"); //$NON-NLS-1$
      }
    } catch (Throwable thr) {
      String sMessage = NLS.getFormatted(Messages.RULES_REFRESH_FAILED, new Object[]{providerId});
      console.writeln(sMessage, MessageSeverity.HIGH);
      Logger.getLogger().error(thr);
    } finally {
      // The lock is released before the file is closed; each step logs its own IOException so the
      // other still runs.
      if (fileLock != null) {
        try {
          fileLock.release();
        } catch (IOException ioe) {
          Logger.getLogger().error(ioe);
        }
      }
      if (timestampFile != null) {
        try {
          timestampFile.close();
        } catch (IOException ioe) {
          Logger.getLogger().error(ioe);
        }
      }
    }

  }

  /**
   * Regenerates the rules descriptions file for given rule provider.
   */
  private static void doRefreshDescriptions(
                                            RuleDescriptionProvider provider,
                                            File directory,
                                            File categoriesDescriptionsFile,
                                            File ruleDescFile,
                                            List<File> ruleFiles,
                                            IConsole console) throws IOException, XMLException {
    Logger.getLogger().info("Rules have changed, performing update"); //$NON-NLS-1$
    console.writeln(Messages.RULE_FILE_NEEDS_UPDATE, MessageSeverity.NORMAL);

    List<IRuleDescription> ruleDescriptions = new ArrayList<IRuleDescription>();

    // A rule file that throws IOException while being read is logged and left out; the remaining
    // files are still written.
    for (File ruleFile : ruleFiles) {
      try {
        WizardRuleFile wizRF = WizardRuleFile.getWizardRuleFile(ruleFile);
        ruleDescriptions.add(new RuleDescriptionImpl(wizRF, directory, provider));
      } catch (IOException ex) {
        Logger.getLogger().warn(ex);
      }
    }

    // This message depends on scanned files, not parsed ones, so it appears even when every rule
    // file failed to load.
    if (!ruleFiles.isEmpty()) {
      String sMessage = NLS.getFormatted(Messages.RULES_FOUND,
        new Object[]{directory, provider.getProviderId()});
      Logger.getLogger().debug("Rules refresh service, found rules: " + directory); //$NON-NLS-1$
      console.writeln(sMessage, MessageSeverity.LOW);
    }

    // A null result means no categories file or an unreadable one, and the writer is then built
    // from rule descriptions alone.
    Collection<ICategoryDescription> categoryDescriptions = readDescriptions(categoriesDescriptionsFile, provider);
    RuleDescriptionWriter writer = null;
    if (categoryDescriptions != null) {
      writer = new RuleDescriptionWriter(categoryDescriptions, ruleDescriptions);
    } else {
      writer = new RuleDescriptionWriter(ruleDescriptions);
    }

    // The backup is made once: an existing _old file is never overwritten, so it keeps the first
    // version found before regeneration.
    if (ruleDescFile.exists()) {
      // create the backup copy if doesn't exist
      String sExtension = FileUtil.getExtension(ruleDescFile);
      String sName = FileUtil.getNoExtensionName(ruleDescFile);

      File ruleDescBackup =
        new File(ruleDescFile.getParentFile(), sName + OLD_FILE_SUFFIX + sExtension);
      if (!ruleDescBackup.exists()) {
        FileUtil.copyFile(ruleDescFile, ruleDescBackup);
      }
    } else {
      // create the parent directory of the rules data file if necessary
      File ruleDescDir = ruleDescFile.getParentFile();
      // The first generation may target a folder that does not exist yet, so it is created before
      // dump writes the file.
      if (!ruleDescDir.isDirectory()) {
        String sAbsolutePath = ruleDescDir.getAbsolutePath();

        String sMsg = NLS.getFormatted(Messages.CREATING_RULES_DATA_DIRECTORY,
          new Object[]{sAbsolutePath});
        Logger.getLogger().info("Creating directory for rules data file: " + sAbsolutePath); //$NON-NLS-1$
        console.writeln(sMsg, MessageSeverity.NORMAL);
        ruleDescDir.mkdirs();
      }
    }
    // Overwrites the descriptions file with every loaded rule and, when available, the category
    // descriptions.
    writer.dump(ruleDescFile);

    String sMessage = NLS.getFormatted(Messages.RULES_REFRESHED, new Object[]{ruleDescFile});
    Logger.getLogger().debug("Rules refresh service, successfully written rules descriptions file: " //$NON-NLS-1$
      + ruleDescFile);
    console.writeln(sMessage, MessageSeverity.LOW);
  }

  /**
   * Returns null when no source directory URL is set or it is not a local file. As a side effect
   * it creates a missing directory, which both refreshDescriptions and refreshDTPProvider rely on.
   */
  protected static File getRulesDirectory(RuleDescriptionProvider provider) {
    URL ruleDirectory = provider.getRulesSourceDir();
    if (ruleDirectory == null) {
      return null;
    }

    File rulesDirectory = UURL.getLocalFile(ruleDirectory);
    if (rulesDirectory != null && !rulesDirectory.exists()) {
      rulesDirectory.mkdirs();
    }
    return rulesDirectory;
  }

  /**
   * rules.zip is kept because it is the pack about to be extracted and the checksum baseline for
   * the next fetch.
   */
  private static void deleteAllChildFiles(File directory) {
    if (directory == null) {
      return;
    }

    File[] children = directory.listFiles();
    for (File child : children) {
      if (child.exists() && !child.getName().equals("rules.zip")) {
        child.delete();
      }
    }
  }

  /**
   * @return exclude filter for the provider (refer to {@link RegExpFilter} and {@link AcceptAllFilter} for more information)
   */
  private static FileFilter getRulesDirectoryFilter(RuleDescriptionProvider provider) {
    // A missing pattern, or one that fails to compile and is logged, falls back to accepting every
    // file.
    String sRegExpFilter = provider.getRulesExcludeFilter();
    if (sRegExpFilter != null) {
      try {
        return new RegExpFilter(sRegExpFilter);
      } catch (PatternSyntaxException psex) {
        Logger.getLogger().warn(
          "The rule exclude pattern seems to be invalid:" + sRegExpFilter);
      }
    }

    return new AcceptAllFilter();
  }

  /**
   * Folds the hash codes of the decimal lastModified strings with a 31 multiplier, wrapping on
   * long overflow. For example, one file modified at 1000 gives "1000".hashCode() = 1507423, and
   * so a hash of 1507423. Order, count and times all affect the result, but content edits that
   * keep the timestamp do not.
   */
  private static long calculateModificationHash(List<File> ruleFiles, File categoriesDescriptionsFile) {
    long hash = 0;
    for (File file : ruleFiles) {
      hash = (hash * 31) + String.valueOf(file.lastModified()).hashCode();
    }

    if (categoriesDescriptionsFile != null) {
      hash = (hash * 31) + String.valueOf(categoriesDescriptionsFile.lastModified()).hashCode();
    }

    return hash;
  }

  private static boolean isOutOfDate(RandomAccessFile timestampFile, long currentHash)
                                                                                     throws IOException {
    // An empty stamp file means no earlier generation, or one that never reached
    // writeRulesTimestampHash.
    if (timestampFile.length() == 0L) {
      Logger.getLogger().info("Rules timestamp file not found, update will be performed"); //$NON-NLS-1$
      return true;
    } else {
      try {
        // Reads from offset 0 of the freshly opened file. A stamp shorter than 8 bytes raises an
        // EOFException, which is logged and treated as out of date.
        long lastHash = readRulesTimestampHash(timestampFile);
        if (currentHash == lastHash) {
          return false;
        } else {
          Logger.getLogger().info("Rules timestamp has changed, update will be performed"); //$NON-NLS-1$
          return true;
        }
      } catch (IOException ex) {
        Logger.getLogger().error(ex);
        return true;
      }
    }
  }

  private static RandomAccessFile getRulesTimestampFile(File ruleDescFile)
                                                                          throws FileNotFoundException {
    // The absolute form guarantees a non-null parent for a relative path, and mkdirs lets the "rw"
    // open succeed.
    File timestampDir = ruleDescFile.getAbsoluteFile().getParentFile();
    timestampDir.mkdirs();
    return new RandomAccessFile(new File(timestampDir, RULES_TIMESTAMP_FILE), "rw"); //$NON-NLS-1$
  }

  private static long readRulesTimestampHash(RandomAccessFile timestampFile) throws IOException {
    return timestampFile.readLong();
  }

  private static void writeRulesTimestampHash(RandomAccessFile timestampFile, long hash)
                                                                                       throws IOException {
    // Truncating to zero also moves the file pointer back to 0, after isOutOfDate advanced it with
    // readLong, so the long always lands at the start.
    timestampFile.setLength(0L);
    timestampFile.writeLong(hash);
  }

  private static Collection<ICategoryDescription> readDescriptions(
                                                                   File categoriesDescriptionsFile,
                                                                   IRuleDescriptionProvider provider) {
    // Without a categories file there is nothing to read; the null result selects the writer
    // constructor without categories.
    if (categoriesDescriptionsFile == null) {
      return null;
    }

    Properties descriptions = new Properties();
    FileInputStream stream = null;
    try {
      stream = new FileInputStream(categoriesDescriptionsFile);
      descriptions.load(stream);
    } catch (IOException ioe) {
      // A read failure returns null, the same as no file, so generation continues without
      // categories.
      return null;
    } finally {
      UIO.close(stream);
    }
    Collection<ICategoryDescription> result = new ArrayList<ICategoryDescription>();
    Set<?> keySet = descriptions.keySet();
    // Each property key becomes one category using the provider's separator, in the iteration
    // order of the Properties key set.
    for (Object key : keySet) {
      String sKey = (String) key;
      String sValue = descriptions.getProperty(sKey);
      CategoryDescription category = new CategoryDescription(sKey, sValue, provider.getSeparator());
      result.add(category);
    }
    return result;
  }

  /**
   * Recursive walk in which the filter also applies to directories, so an excluded directory
   * prunes its whole subtree. A null listing, as for a non-directory or an I/O error, adds
   * nothing.
   */
  private static void scanDirectory(File directory, List<File> ruleFiles, FileFilter filter) {
    String[] list = directory.list();
    if (list == null) {
      return;
    }
    for (String sChildFile : list) {
      File childFile = new File(directory, sChildFile);

      if (filter.accept(childFile)) {
        if (childFile.isDirectory()) {
          scanDirectory(childFile, ruleFiles, filter);
        } else if (isRuleFile(sChildFile)) {
          ruleFiles.add(childFile);
        }
      }
    }
  }

  private static boolean isRuleFile(String sFileName) {
    return sFileName.endsWith(RULE_FILE_EXTENSION);
  }

  /**
   * RuleDescriptionImpl is meant for internal use intended by
   * RuleDescriptionUpdateService.
   */
  private static final class RuleDescriptionImpl extends RuleDescription {

    public RuleDescriptionImpl(
                               WizardRuleFile rule, File rulesDir, IRuleDescriptionProvider provider) {
      setRuleId(rule.getCompleteId());
      setHeader(rule.getHeader());
      int severity = USeverity.getSeverity(rule.getSeverity());
      setSeverity(severity);
      setSeparator(provider.getSeparator());
      addAttribute("impl", rule.getCompleteId());
      addAttribute("autogen", Boolean.TRUE.toString());
      String sRule = computeRuleFilePath(rule, rulesDir);
      RuleDescriptionBody.BodyElement element = new RuleDescriptionBody.BodyElement("file");
      element.addAttribute("path", sRule);
      RuleDescriptionBodyImpl body = new RuleDescriptionBodyImpl();
      body.addElement(element);
      setBody(body);
    }

    /**
     * Returns the relative path of the rule file from
     * the specified directory; if it isn't a subfile
     * of the specified directory then returns the
     * absolute path of the rule file.
     *
     * @param rule the rule file
     * @param rulesDir the rules directory
     * @return relative/absolute path to rule file
     */
    private static String computeRuleFilePath(WizardRuleFile rule, File rulesDir) {
      File ruleFile = rule.getFile();
      String sRelativePath = PathUtil.resolveRelativePath(rulesDir, ruleFile);
      if (sRelativePath != null) {
        return sRelativePath;
      } else {
        // rule file is not a descendant of rulesDir, so return absolute path
        return ruleFile.getAbsolutePath();
      }
    }
  }

  /**
   * RuleDescriptionBodyImpl is meant for internal use intended by
   * RuleDescriptionUpdateService.
   */
  private static final class RuleDescriptionBodyImpl extends RuleDescriptionBody {

    /**
     * Exposes an addElement method that appends directly to the inherited _elements list, which
     * RuleDescriptionImpl uses to build its single-element body.
     */
    public RuleDescriptionBodyImpl() {}

    public void addElement(IRuleDescriptionBody.Element element) {
      _elements.add(element);
    }
  }

  /**
   * Accept strategy - accept everything. Used when no exclude rules pattern is specified.
   */
  private static final class AcceptAllFilter implements FileFilter {

    @Override
    public boolean accept(File pathname) {
      return true;
    }
  }

  /**
   * Reg exp filter - for every rule source file, it reads its absolute path
   * and matches with given exclude rules pattern, so it can determine if the rules source file should be skipped (not included in
   * final rules.xml)
   */
  private static final class RegExpFilter implements FileFilter {
    /**
     * Compiled in the constructor, so a PatternSyntaxException surfaces inside
     * getRulesDirectoryFilter, where it is caught.
     */
    private final Pattern _pattern;

    RegExpFilter(String sExcludeFilterExpression) {
      _pattern = Pattern.compile(sExcludeFilterExpression);
    }

    @Override
    public boolean accept(File file) {
      String sAbsolutePath = file.getAbsolutePath();
      Matcher matcher = _pattern.matcher(sAbsolutePath);
      // matches() needs the whole absolute path to match. For example, ".*Internal.*" excludes
      // /rules/Internal/a.rule, while "Internal" alone excludes nothing.
      return !matcher.matches();
    }
  }
}
