/*
 * Reads the list of disabled CQA rules as lines of etc/cqa_disabled_rules.csv under a given base
 * directory. Any IOException is turned into the checked CQADisabledRulesException, which keeps the
 * original exception as its cause.
 */
package com.ellelia.jtest.common.basic.constants;

import com.ellelia.jtest.common.basic.util.IOUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * An interface to access basic CQA disabled rules configuration data.<br>
 */
public class CQADisabledRules {

  private static final String JTEST_CQA_DISABLED_RULES_FILE_NAME = "etc/cqa_disabled_rules.csv";

  public static List<String> get(String baseDir) throws CQADisabledRulesException {
    // The relative path is resolved against baseDir with File(String, String); a null baseDir
    // makes it relative to the working directory.
    File settingsFile = new File(baseDir, JTEST_CQA_DISABLED_RULES_FILE_NAME);
    try {
      return IOUtil.readLines(settingsFile);
    } catch (IOException e) {
      throw new CQADisabledRulesException(JTEST_CQA_DISABLED_RULES_FILE_NAME + " file cannot be read!", e);
    }
  }

  public static class CQADisabledRulesException extends Exception {

    private static final long serialVersionUID = 1L;

    public CQADisabledRulesException(String message, Exception e) {
      super(message, e);
    }
  }
}
