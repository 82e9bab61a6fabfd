/*
 * Opens a testassist.properties file in the application's local storage directory, creating the
 * file when it is absent, and gets a preference store for it from the application's factory. The
 * constructor throws IllegalStateException when no store results, so the getters can use the store
 * without a null check. The location strategy is read back by matching the stored text to an enum
 * constant name.
 */
package com.ellelia.xtest.common.ui.testassist;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.application.IAppPreferenceStoreFactory;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Test assistant preferences interface.
 * 
 * <p>PRIVATE CLASS
 */
public class AssistantPreferences {

  /**
   * Strategy determining location of tests class.
   */
  public enum TestClassLocationStrategy {
    TESTS_SOURCE_FOLDER("Dedicated source folder in same project, named 'tests'"),
    TESTS_PROJECT("Dedicated project, name ending with '.tests'"), SAME_FOLDER(
        "Same folder, next to tested class");

    private final String _sDescription;

    TestClassLocationStrategy(String sDescription) {
      _sDescription = sDescription;
    }

    public String getDescription() {
      return _sDescription;
    }
  }

  private IParasoftPreferenceStore _store = null;
  /**
   * Keeps assistant keys apart from other keys in the store, e.g. the strategy key becomes
   * "com.ellelia.xtest.testassist.testClassLocationStrategy".
   */
  private static final String KEY_PREFIX = "com.ellelia.xtest.testassist.";

  public static final String TEST_CLASS_LOCATION_STRATEGY_KEY =
      KEY_PREFIX + "testClassLocationStrategy";

  public AssistantPreferences() {
    super();
    File storageDir = UUIApplication.get().getLocalStorageDir();

    File storeFile = new File(storageDir, "testassist.properties");
    try {
      if (!storeFile.isFile()) {
        storeFile.createNewFile();
      }
      URL storeUrl = storeFile.toURL();
      IAppPreferenceStoreFactory factory = UUIApplication.get().getPreferenceStoreFactory();
      _store = factory.getPreferenceStore(storeUrl.toExternalForm());
    }
    catch (IOException e) {
      // Logging is enough here: a failed file creation leaves _store null, and the check below
      // then throws with the file path.
      Logger.getLogger().error(e);
    }
    if (_store == null) {
      throw new IllegalStateException(
          "Store must be available for preferences to work. Tried file " + storeFile);
    }
  }

  /**
   * Returns preference store.
   * @return store
   */
  public IParasoftPreferenceStore getStore() {
    return _store;
  }



  /**
   * Returns test class location strategy.
   * @return strategy
   */
  public TestClassLocationStrategy getTestClassLocationStrategy() {
    String sVal = _store.getString(TEST_CLASS_LOCATION_STRATEGY_KEY);
    // A blank or whitespace-only value means no strategy was chosen and yields null rather than a
    // default.
    if (UString.isEmptyTrimmed(sVal)) {
      return null;
    }
    for (TestClassLocationStrategy s : TestClassLocationStrategy.values()) {
      // The match is exact and case-sensitive against the constant name, so "SAME_FOLDER" matches,
      // while "same_folder" or a description text falls through to null.
      if (sVal.equals(s.name())) {
        return s;
      }
    }
    return null;
  }
}
