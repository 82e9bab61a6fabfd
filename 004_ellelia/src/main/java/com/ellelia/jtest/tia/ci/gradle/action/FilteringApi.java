package com.ellelia.jtest.tia.ci.gradle.action;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.gradle.api.Action;
import org.gradle.api.tasks.testing.Test;
import org.gradle.api.tasks.testing.TestFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract API to manipulating with test filters
 */
public class FilteringApi {

  private final static Logger log = LoggerFactory.getLogger(FilteringApi.class);



  private final Test _test;
  /**
   * Null means the API has not been probed yet; the first call to isNewApi decides it once per
   * instance.
   */
  private Boolean _bNewAPI = null;
  
  /**
   * Filled only by isNewFilteringApiExists, so these are null until isNewApi has returned true.
   */
  private Method _excludeMethod = null;
  private Method _setFailOnNoMatchingTestsMethod = null;
  
  
  
  public FilteringApi(Test test) {
    _test = test;
  }
  
  /**
   * Return true if the new <code>test.filter</code> API is available on target configuration
   * @return if new API is available
   */
  protected boolean isNewApi() {
    // Probing also caches both Method objects, which the reflective invoke helpers depend on being
    // non-null.
    if (_bNewAPI == null) {
      if (isNewFilteringApiExists()) {
        log.debug("TIA-GRADLE: New filtering API is used."); //$NON-NLS-1$
        _bNewAPI = true;
      } else {
        _bNewAPI = false;
      }
    }
    return _bNewAPI;
  }
  
  /**
   * Add patterns exclusion into filtering api
   * @param patterns to exclude
   * @return API
   */
  public FilteringApi excludePatterns(final String... patterns) {
    if (isNewApi()) {
      // New-API patterns are used as given, so the empty suffix leaves each pattern unchanged.
      String[] convertedPatterns = toNewAPIformat(patterns, ""); //$NON-NLS-1$
      // The filter action runs later inside Gradle; a reflective failure then surfaces as
      // CannotExcludeTestsException.
      _test.filter(getExcludeFilter(convertedPatterns));
    } else {
      // Old API works on class file paths, so names are converted, e.g. a.b.FooTest becomes
      // a/b/FooTest.class.
      _test.exclude(toOldAPIformat(patterns));
    }
    return this;
  }



  /**
   * Returns action that set exclude pattern to {@link TestFilter}
   * @param convertedPatterns to set to {@link TestFilter#setExcludePatterns(String...)}
   * @return filter to exclude
   */
  @SuppressWarnings("boxing")
  protected Action<TestFilter> getExcludeFilter(final String[] convertedPatterns) {
    Action<TestFilter> excludeFilter = testFilter -> {
      try {
        // Turned off first so that excluding every test does not make Gradle fail the run for
        // having no matching tests.
        invokeSetFailOnNoMatchingTests(testFilter);
        invokeExcludeMethod(testFilter, convertedPatterns);
      } catch (IllegalAccessException e) {
        log.debug("TIA-GRADLE: Cannot exclude test - no access to API!"); //$NON-NLS-1$
        throw new CannotExcludeTestsException(e);
      } catch (InvocationTargetException e) {
        log.debug("TIA-GRADLE: Cannot exclude test - exception throwing by internal API!"); //$NON-NLS-1$
        throw new CannotExcludeTestsException(e);
      }
    };
    return excludeFilter;
  }

  protected void invokeExcludeMethod(TestFilter testFilter, final String[] convertedPatterns)
          throws InvocationTargetException, IllegalAccessException {
    // The array is wrapped in an Object[] so reflection passes it as the single varargs argument
    // rather than spreading it.
    _excludeMethod.invoke(testFilter, new Object[] { convertedPatterns });
  }

  protected void invokeSetFailOnNoMatchingTests(TestFilter testFilter)
          throws InvocationTargetException, IllegalAccessException {
    _setFailOnNoMatchingTestsMethod.invoke(testFilter, false);
  }
  
  /**
   * Add pattern inclusion into filtering api
   * @param patterns to include
   * @return API
   */
  @SuppressWarnings("boxing")
  public FilteringApi includePatterns(final String... patterns) {
    if (isNewApi()) {
      // Each pattern gets a trailing "**", e.g. a.b.FooTest becomes a.b.FooTest**, so its test
      // methods also match.
      String[] convertedPatterns = toNewAPIformat(patterns, "**"); //$NON-NLS-1$
      _test.filter(testFilter -> testFilter.setIncludePatterns(convertedPatterns));
    } else {
      _test.include(toOldAPIformat(patterns));
    }
    return this;
  }
  

  /**
   * Convert old patterns form in list to new format via concatenation
   * @param patterns to convert
   * @param sConcat to concat to string
   * @return array of strings (patterns)
   */
  private String[] toNewAPIformat(String[] patterns, final String sConcat) {
    List<String> newFormatList = new ArrayList<>();
    for (String pattern : patterns) {
      newFormatList.add(pattern.concat(sConcat));
    }
    return newFormatList.toArray(new String[newFormatList.size()]);
  }

  /**
   * Convert new patterns form in list to old format via replacement.
   * @param patterns to convert
   * @return array of strings (patterns)
   */
  private String[] toOldAPIformat(final String[] patterns) {
    List<String> oldFormatList = new ArrayList<>();
    for (String pattern : patterns) {
      // Every dot is replaced, so a nested or package-qualified name like a.b.C becomes
      // a/b/C.class.
      oldFormatList.add(pattern.replace(".", "/") + ".class"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    return oldFormatList.toArray(new String[oldFormatList.size()]);
  }

  /**
   * Returns true if both methods (required by our plugin) are available
   * @return if both methods related to new filtering api are available
   */
  public static boolean isNewFilteringAPIAvailable() {
    try {
      // Both methods must exist; a missing one is reported by getMethod as NoSuchMethodException
      // and maps to false.
      return getSetExcludePatternsMethod() != null && getSetFailOnNoMatchingTestsMethod() != null;
    } catch (final NoSuchMethodException e) {
      /* no such method */
      return false;
    }
  }

  /**
   * Return true if the new <code>testFilter.setExcludePatterns</code> API is available on target configuration; cache the method for future use
   * 
   * @return if new API is available
   */
  private boolean isNewFilteringApiExists() {
    try {
      _excludeMethod = getSetExcludePatternsMethod();
      // The failure setter is looked up only after the exclude method is found, so it may stay
      // null on false.
      if (_excludeMethod == null) {
        return false;
      }
      _setFailOnNoMatchingTestsMethod = getSetFailOnNoMatchingTestsMethod();
      return _setFailOnNoMatchingTestsMethod != null;
    } catch (final NoSuchMethodException e) {
      /* no such method */
      return false;
    }
  }
  
  /**
   * @return setFailOnNoMatchingTests(boolean)
   * @throws NoSuchMethodException
   *              if target configuration not contain needed method
   */
  private static Method getSetFailOnNoMatchingTestsMethod() throws NoSuchMethodException {
    return TestFilter.class.getMethod("setFailOnNoMatchingTests", boolean.class); //$NON-NLS-1$
  }
  
  /**
   * @return setExcludePatterns(String...)
   * @throws NoSuchMethodException
   *              if target configuration not contain needed method
   */
  private static Method getSetExcludePatternsMethod()
          throws NoSuchMethodException {
    return TestFilter.class.getMethod("setExcludePatterns", new Class[] { String[].class }); //$NON-NLS-1$
  }
}
