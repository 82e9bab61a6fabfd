package com.ellelia.xtest.flowanalysis.api.preferences;

/**
 * Flow property names.
 */
public interface IFAProperties extends IFAPreferences {

  String FA_STORAGE_ENABLED = "flowanalysis.storage.enabled";
  String FA_STORAGE_DETAILED_VIOL_INFO_FILE = "flowanalysis.detailed.violations.info.file";
  boolean FA_STORAGE_ENABLED_DEFAULT = false;
  String FA_STORAGE_ADDITIONAL_LOCATIONS = "flowanalysis.storage.additional.locations";
  /**
   * It contains manually provided list of storage repositories.
   */
  String FA_STORAGE_CUSTOM_LOCATION = "flowanalysis.storage.custom.location";
  /**
   * It contains string used to map absolute file paths between scopes.
   */
  String FA_STORAGE_PATH_MAPPINGS = "flowanalysis.storage.path.mappings";
  /**
   * Enables reading additional data from a repository.
   */
  String FA_STORAGE_READ_ADDITIONAL_DATA = "flowanalysis.storage.read.additional.data";
  
  /**
   * Up-to-date check.
   * It contain paths to directories on which method checks if a class is up-to-date.
   */
  String FA_STORAGE_UPTODATE_CHECK_DIRS = "flowanalysis.storage.uptodate.check.dirs";
  /**
   * "." checks relative to the current working directory.
   */
  String FA_STORAGE_UPTODATE_CHECK_DIRS_DEFAULT = ".";

  /**
   * Up to date check flag for nonexisting files.
   */
  String FA_STORAGE_UPTODATE_CHECK_NONEXISTING_FILES = "flowanalysis.storage.uptodate.check.nonexisting.files";
  boolean FA_STORAGE_UPTODATE_CHECK_NONEXISTING_FILES_DEFAULT = false;
  
  /**
   * This property contains list of custom elements which should be added during pre-scan.
   */
  String FA_STORAGE_PRESCAN_ADDITIONAL_CFGS = "flowanalysis.storage.prescan.additional.cfgs";

  /**
   * Location of JCS configuration <String>.
   */
  String FA_STORAGE_JCS = "flowanalysis.storage.jcs";

  /**
   * Clean all files from repository when occurs JCSException.
   */
  String FA_CLEAR_STORAGE_JCS_WHEN_JCSEXCEPTION_OCCURS = "flowanalysis.remove.jcs.repository.when.jcsexception.occurs";

  /**
   * If property is set to <b>true</b>, files will be zipped.
   */
  String FA_STORAGE_USE_ZIP = "flowanalysis.storage.zip";
  String FA_COMPACT_DATA_PREANALYSIS = "flowanalysis.compact.data.preanalysis";

  /**
   * Disables preanalysis.
   */
  String FA_PREANALYSIS_DISABLED = "flowanalysis.preanalysis.disabled";
  String FA_IGNORE_REPOSITORY_VERSION = "flowanalysis.ignore.repository.version";
  String FA_TIMEOUTS_SETUP = "flowanalysis.report.timeouts.setup.problems";
  /**
   * A prefix, not a full key; the rest of the property name is appended to it.
   */
  String FA_LEGACY_MESSAGES_FOR_PREFIX = "flowanalysis.legacy.messages.for.";

  /** When enabled, inputs are sorted by CFG count before analysis. */
  String FA_SORT_INPUTS_BY_CFG_COUNT = "flowanalysis.sort.inputs.by.cfg.count";
  String FA_OUTPUT_PERFORMANCE_INFO = "flowanalysis.output.performance.info";
  String FA_SUSPICIOUS_POINT_SEARCH_LIMIT_FILE = "flowanalysis.sp.search.limit.file";
  String FA_SUSPICIOUS_POINT_SEARCH_LIMIT_METHOD = "flowanalysis.sp.search.limit.method";
  String FA_LOG_VIOLATIONS_LENGTH = "flowanalysis.log.violations.length";

  /** Specifies at which level graphs will be dumped. */
  String FA_DUMP_GRAPHS_LEVEL = "flowanalysis.dump.graphs.level";
  /**
   * Specifies where graphs should be dumped to. Path should point to the directory.
   */
  String FA_DUMP_GRAPHS_LOCATION = "flowanalysis.dump.graphs.location";
  /**
   * The key string says "location" although the constant names path elements; the key string is
   * what is read.
   */
  String FA_DUMP_VIOLATION_PATHELEMENTS = "flowanalysis.dump.violation.location";
  /** Specifies which files (graphs) are subject to dumping. */
  String FA_DUMP_GRAPHS_FILES = "flowanalysis.dump.graphs.files";
  /** Specifies which methods (graphs) are subject to dumping. */
  String FA_DUMP_GRAPHS_METHODS = "flowanalysis.dump.graphs.methods";

  /** Additional assemblies dirs (with types) for correct analysis. */
  String ADDITIONAL_ASSEMBLIES_DIRS = "dottest.reference.assemblies.dirs";

  /** Skip deprecated violation data. */
  String FA_SKIP_DEPRECATED_VIOLATION_DATA = "flowanalysis.skip.deprecated.violation.data";

  /** Specifies additional Java VM parameters while launching in multiprocess mode */
  String FA_MULTIPROCESS_COMMAND_ADDITIONAL_JAVA_OPTS = "flowanalysis.mp.additional.java.opts";

  /**
   * Analyze project by project flag.
   * If flag is enabled then each project/package is analyzed independently.
   */
  String FA_ANALYZE_PROJECT_BY_PROJECT = "flowanalysis.analyze.project.by.project";

  /** Use parallelization at graph level. */
  String FA_PARALLELIZE_BY_GRAPHS = "flowanalysis.parallelize.by.graphs";

  /** Page Bit Size of IL Data Reader */
  String FA_IL_DATA_READER_PAGE_BIT_SIZE = "flowanalysis.ildata.reader.page.bit.size";

  /** Max Page Count of IL Data Reader. See flowanalysis.ildata.reader.page.bit.size */
  String FA_IL_DATA_READER_MAX_PAGE_COUNT = "flowanalysis.ildata.reader.max.page.count";
  
  /**
   * Like the keys above, this holds only a property name, not its default value.
   */
  String FA_REPORT_VIOLATIONS_FOR_GENERATED_CODE = "flowanalysis.report.violations.for.generated.code"; 
}
