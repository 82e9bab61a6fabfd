/*
 * Holds the property names for the LOCAL section of the properties file as string constants, plus
 * a few fixed values and one numeric default. Implementing or importing the interface exposes all
 * of them. It has no behavior, so renaming any string changes which entry is read from existing
 * files.
 */
package com.ellelia.xtest.configuration.api;

/**
 * Defines configuration keys used in LOCAL section of the properties file.
 */
public interface ILocalSettingsConstants
{
  /**
   * The only key in the interface that ends in "local"; the other keys do not share a common
   * section prefix.
   */
  String STORAGE_DIR_LOCAL = "local.storage.dir";

  //console output verbosity options
  String CONSOLE_VERBOSITY_LEVEL  = "console.verbosity.level";
  /**
   * These three are values for CONSOLE_VERBOSITY_LEVEL, not keys, and they are matched as
   * lowercase text.
   */
  String CONSOLE_VERBOSITY_LOW    = "low";
  String CONSOLE_VERBOSITY_NORMAL = "normal";
  String CONSOLE_VERBOSITY_HIGH   = "high";

  // configuration directories
  String CONFIGS_USER_DIR    = "configuration.dir.user";
  /**
   * The two directory keys share the "configuration.dir." start, while CONFIGS_SHARE_PATH uses
   * "configuration.share.".
   */
  String CONFIGS_BUILTIN_DIR = "configuration.dir.builtin";
  String CONFIGS_SHARE_PATH  = "configuration.share.path";

  // rules providers
  String RULES_PROVIDER_KEY_PREFIX = "rules.provider";
  /**
   * Unlike RULES_PROVIDER_KEY_PREFIX, the short names from here through RULES_PROVIDER_SHARE_URL
   * do not include "rules.provider" in their own text.
   */
  String RULES_PROVIDER_ID = "id";
  String RULES_PROVIDER_ANALYZER = "analyzer";
  String RULES_PROVIDER_SEPARATOR = "separator";
  String RULES_PROVIDER_TYPE = "type";
  String RULES_PROVIDER_DATA = "data";
  String RULES_PROVIDER_MAPPING = "mapping";
  String RULES_PROVIDER_DEPRECATED = "deprecated";
  String RULES_PROVIDER_RULES_DIR = "dir";
  String RULES_PROVIDER_RULES_DIR_EXCLUDE_FILTER = "dir.exclude";
  String RULES_PROVIDER_CATEGORIES_DESCRIPTIONS = "categories";
  String RULES_PROVIDER_SHARE_PATH = "share.path";
  String RULES_PROVIDER_SHARE_URL = "share.url";
  /**
   * This holds the value "true", not a key name, so it is compared against a setting's value.
   */
  String RULES_PROVIDER_SHARE_URL_FROM_CONFIG = "true";

  // settings validation
  String SETTINGS_VALIDATION_ENABLED = "settings.validation";
  /**
   * Both prefixes end with a dot, unlike every other key here, so neither is a complete key by
   * itself.
   */
  String SETTINGS_VALIDATION_RULES_FILE_PREFIX = "settings.rules.file.";
  String SETTINGS_VALIDATION_RULES_RESOURCES_FILE_PREFIX = "settings.rules.res.file.";

  // reporter
  String MAIL_REPORT_COMPACT = "report.mail.compact";
  String MAIL_SECURITY = "report.mail.security";
  String MAIL_USERNAME = "report.mail.username";
  String MAIL_PASSWORD = "report.mail.password";
  String MAIL_SERVER = "report.mail.server";
  String MAIL_PORT = "report.mail.port";
  String MAIL_DOMAIN = "report.mail.domain";
  String MAIL_FROM = "report.mail.from";
  String MAIL_SASL_REALM = "report.mail.realm";
  String MAIL_CC = "report.mail.cc";
  String MAIL_FORMAT = "report.mail.format";
  String MAIL_EXCLUDE = "report.mail.exclude";
  String MAIL_ENABLED = "report.mail.enabled";
  /**
   * The key text ends in "exclude.developers" even though the constant is named MAIL_EXCLUDE_ALL.
   */
  String MAIL_EXCLUDE_ALL = "report.mail.exclude.developers";
  String MAIL_SUBJECT = "report.mail.subject";
  String MAIL_ON_ERROR_ONLY = "report.mail.on.error.only";
  String MAIL_UNKNOWN = "report.mail.unknown";
  String MAIL_ATTACHMENTS = "report.mail.attachments";
  String MAIL_INCLUDE = "report.mail.include";
  /**
   * This key uses an underscore in "time_delay" where most mail keys use dots.
   */
  String MAIL_TIME_DELAY = "report.mail.time_delay";

  // DTP
  String DTP_SERVER = "dtp.server";
  String DTP_PORT = "dtp.port";
  /**
   * This is the only non-String member: a default port number, not a key.
   */
  int DTP_DEFAULT_PORT = 8443;
  String DTP_USERNAME = "dtp.user";
  String DTP_PASSWORD = "dtp.password";
  String DTP_PROJECT = "dtp.project";
  String DTP_AUTOCONFIGURE = "dtp.autoconfig";
  String DTP_SHARE_ENABLED = "dtp.share.enabled";

  // license
  String LICENSE_USE_NETWORK = "license.use_network";
  String LICENSE_NETWORK_TYPE = "license.network.type";
  String LICENSE_NETWORK_EDITION = "license.network.edition";
  String LICENSE_CUSTOM_FEATURES = "license.custom_edition_features";
  String LICENSE_LOCAL_PASSWORD = "license.local.password";
  String LICENSE_LOCAL_EXPIRATION = "license.local.expiration";
  String LICENSE_RELEASE_ON_EXIT = "license.release.on.exit";
  String LICENSE_WAIT_FOR_TOKENS_TIME = "license.wait.for.tokens.time";

  //runtime processing mode
  String RUNTIME_COMMAND_LINE = "runtime.command_line";
  String RUNTIME_IDE_CONTROLLED = "runtime.ide_controlled";
  String RUNTIME_CQA_MODE = "runtime.cqa_mode";
  String RUNTIME_MODE = "runtime.mode";
  /**
   * A value for RUNTIME_MODE, not a key.
   */
  String RUNTIME_MODE_COVERAGE = "coverage";

  // encoding
  String ENCODING_MODE = "file.encoding.mode";
  String ENCODING_USER_DEFINED = "file.encoding.name";
  String ENCODING_AUTO_LANGUAGE = "file.encoding.lang";

  // Cloud VM mode
  String CLOUD_VM_MODE = "cloudvm";

  // parallel mode
  String PARALLEL_MODE = "parallel.mode";
  String PARALLEL_MAX_THREADS = "parallel.max_threads";
  String PARALLEL_FREE_MEMORY_LIMIT = "parallel.free_memory_limit";
  String PARALLEL_NO_MEMORY_LIMIT = "parallel.no_memory_limit";

  /**
   * The last three keys fall under no section heading.
   */
  String PROJECT_MODULE = "project.module";

  String SCONTROL_BRANCH = "scontrol.branch";

  String LOCAL_HELP_PATH = "help.local";

}
