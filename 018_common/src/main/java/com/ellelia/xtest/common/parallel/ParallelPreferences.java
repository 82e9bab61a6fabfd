package com.ellelia.xtest.common.parallel;

import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.common.preferences.AbstractPreferences;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsTypes;
import com.ellelia.xtest.preference.api.localsettings.LocalSettingsKey;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.ArrayList;
import java.util.List;

public final class ParallelPreferences extends AbstractPreferences implements IParallelPreferences {
  
  /* Private constants */
  
  private static final int UNLIMITED_MEMORY_VALUE = 0;
  /**
   * Default percentage of maximum memory that should stay free.
   */
  private static final int DEFAULT_FREE_MEMORY_PERCENT_LIMIT = 25;
  
  
  /* Preferences keys */
  
  /**
   * Key for value of a {@link ParallelMode}.
   */
  public static final String PARALLEL_MODE_KEY = "parallel.mode";
  
  /**
   * Key for value of max threads count.
   */
  public static final String MAX_THREADS_KEY = "parallel.max_threads";
  
  /**
   * Key for value of free memory limit.
   */
  public final static String FREE_MEMORY_LIMIT_KEY = "parallel.free_memory_limit";

  /**
   * Key for the flag which forces unlimited memory usage in manual mode.
   */
  public final static String NO_MEMORY_LIMIT_KEY = "parallel.no_memory_limit";

  /**
   * System property for setting free memory limit.
   */
  public final static String PROPERTY_FREE_MEMORY_PERCENT_LIMIT = "multi.thread.free.memory.percent.limit";


  /**
   * System property or environment variable for setting threads per processor count.
   */
  public final static String PROPERTY_THREADS_PER_PROCESSOR = "THREADS_PER_PROCESSOR";
  
  
  /* Parallelization mode settings */
  
  public enum ParallelMode {
    /**
     * Parallelization is set to automatic, maximal number of threads 
     * is based on the processors amount.
     */
    Auto,
    
    /**
     * Parallelization is disabled. Value of number of parallel jobs is set to 1,
     * unlimited memory consumption.
     */
    Disabled,
    
    /**
     * Manual parallelization setting which allows user to enter custom number
     * of parallel jobs and memory usage limit.
     */
    Manual
  }

  
  /* Constructor */
  
  /**
   * Constructor.
   */
  public ParallelPreferences(final IParasoftServiceContext context) {
    super(context, new ParallelLocalSettingsProvider(context));
  }
  
  
  /* Public interface */
  
  public static IParallelPreferences get(IParasoftServiceContext context) {
    // Resolved through the preference service and may be null; callers fall back to static
    // defaults.
    return PreferencesServiceUtil.getPreferences(IParallelPreferences.class, context);
  }

  @Override
  public String getDisplayName() {
    return Messages.ParallelPreferencesExporter_Label;
  }
  
  @Override
  public String getId() {
    return PREFERENCES_ID;
  }
  
  @Override
  public int getMaxThreadsCount() {
    final ParallelMode mode = getMode();
    if (mode == ParallelMode.Auto) {
      // Auto ignores any stored thread count.
      return getDefaultMaxThreads();
    }
    else if (mode == ParallelMode.Disabled) {
      return 1;
    }
    
    // Manual
    final int value = getStore().getInt(MAX_THREADS_KEY);
    // 0 or a negative value falls back to the processor-based default.
    if (value <= 0) {
      // Invalid value set
      return getDefaultMaxThreads();
    }

    return value;
  }
  
  @Override
  public int getFreeMemoryLimit() {
    final ParallelMode mode = getMode();
    if (mode == ParallelMode.Auto) {
      return getDefaultFreeMemoryPercentLimit();
    }
    else if (mode == ParallelMode.Disabled) {
      return UNLIMITED_MEMORY_VALUE;
    }
    
    // Manual mode
    
    if (getStore().getBoolean(NO_MEMORY_LIMIT_KEY)) {
      return UNLIMITED_MEMORY_VALUE;
    }

    final int value = getStore().getInt(FREE_MEMORY_LIMIT_KEY);
    // Only 0 to 100 is accepted; 0 itself means unlimited.
    if (value < 0 || value > 100) {
      // invalid value set 
      return getDefaultFreeMemoryPercentLimit();
    }  
    
    return value;
  }
  

  /* Override hook methods */
  
  @Override
  protected void setDefaultPreferences(final IParasoftPreferenceStore store) {
    store.setDefault(PARALLEL_MODE_KEY, String.valueOf(ParallelMode.Auto));
    store.setDefault(MAX_THREADS_KEY, getDefaultMaxThreads());
    int defaultFreeMemLimit = getDefaultFreeMemoryPercentLimit();
    store.setDefault(FREE_MEMORY_LIMIT_KEY, defaultFreeMemLimit);
    // When the default is 0 or less, the no-limit flag defaults to true so Manual mode starts
    // unlimited.
    if (defaultFreeMemLimit <= 0) {
      // Unlimited memory usage is allowed. 
      store.setDefault(NO_MEMORY_LIMIT_KEY, true);
    }
  }
  
  
  /* Package default and private methods */
  
  /**
   * @return default free memory limit value
   */
  static int getDefaultFreeMemoryPercentLimit() {
    // The system property overrides the default only when it is positive. It is not capped at 100
    // here.
    int limit = DEFAULT_FREE_MEMORY_PERCENT_LIMIT;
    
    // system property check
    final int sysPropsLimit = getDefaultMemoryLimitFromSystemProperties();
    if (sysPropsLimit > 0) {
      limit = sysPropsLimit; 
    }
    
    return limit;
  }
  
  /**
   * @return default maximal threads count value.
   */
  static int getDefaultMaxThreads() {
    int cpuCount = Runtime.getRuntime().availableProcessors();
    if (cpuCount <= 0) { // probably wont happen
      Logger.getLogger().warn("Runtime.availableProcessors returned: " + cpuCount);
      cpuCount = 1;
    }

    // Threads per processor
    return cpuCount * getThreadsPerProcessorCount();
  }
  
  /**
   * @return all the important keys needed to set preferences.
   */
  static List<LocalSettingsKey> getLSKeys() {
    final List<LocalSettingsKey> keys = new ArrayList<LocalSettingsKey>(4);
    keys.add(new LocalSettingsKey(PARALLEL_MODE_KEY, PARALLEL_MODE_KEY, ILocalSettingsTypes.KeyType.NORMAL));
    keys.add(new LocalSettingsKey(MAX_THREADS_KEY, MAX_THREADS_KEY, ILocalSettingsTypes.KeyType.NORMAL));
    keys.add(new LocalSettingsKey(FREE_MEMORY_LIMIT_KEY, FREE_MEMORY_LIMIT_KEY, ILocalSettingsTypes.KeyType.NORMAL));
    keys.add(new LocalSettingsKey(NO_MEMORY_LIMIT_KEY, NO_MEMORY_LIMIT_KEY, ILocalSettingsTypes.KeyType.BOOLEAN));
    return keys;
  }
  
  /**
   * Returns the parallel mode stored in preferences, {@link ParallelMode#Auto} if none or invalid.
   */
  private ParallelMode getMode() {
    String mode = getStore().getString(PARALLEL_MODE_KEY);
    
    if (UString.isEmpty(mode)) {   
      return ParallelMode.Auto;
    }
    
    try {
      // Only the first character is uppercased, so "auto" matches Auto but "AUTO" does not.
      mode = cap1stChar(mode);
      return Enum.valueOf(ParallelMode.class, mode);
    } 
    catch (final IllegalArgumentException e) {
      Logger.getLogger().warn("Invalid ParallelMode value in store: " + mode);
      // An invalid value is reset in the store, so the warning is logged only once.
      getStore().setToDefault(PARALLEL_MODE_KEY);
      return ParallelMode.Auto;
    }
  }

  
  /* Private methods */
  
  /**
   * @return number of threads per processor (guaranteed to be greater than 0).
   */
  private static int getThreadsPerProcessorCount() {
    // Read from a system property or an environment variable; an empty or absent value means 1.
    final String threadsPerProcessor = USystem.getPropOrEnv(PROPERTY_THREADS_PER_PROCESSOR);
    if (UString.isNonEmpty(threadsPerProcessor)) {
      try {
        final int threads = Integer.parseInt(threadsPerProcessor);
        if (threads < 1) {
          Logger.getLogger().warn(PROPERTY_THREADS_PER_PROCESSOR + " cannot be less than 1 (" + threads + ')');
          return 1;
        }

        Logger.getLogger().debug(PROPERTY_THREADS_PER_PROCESSOR + '=' + threads);
        return threads;
      }
      catch (final NumberFormatException nfe) {
        // A non-numeric value is logged and falls back to 1.
        Logger.getLogger().warn(nfe);
      }
    }
    return 1;
  }

  /**
   * Returns the free memory limit from <tt>multi.thread.free.memory.percent.limit</tt> system property.
   * 
   * @return the free memory limit, if not configured, returns -1
   */
  private static int getDefaultMemoryLimitFromSystemProperties() {
    final String sFreeMemoryLimit = System.getProperty(PROPERTY_FREE_MEMORY_PERCENT_LIMIT);
    if (UString.isNonEmpty(sFreeMemoryLimit)) {
      try {
        // Returned as parsed, with no range check; the caller uses it only when it is positive.
        return Integer.parseInt(sFreeMemoryLimit);
      }
      catch (final NumberFormatException e) {
        Logger.getLogger().warn("Invalid memory limit selected, possible values are from 0 to 100");
        return -1;
      }
    }
    return -1;
  }
 
  /**
   * Capitalizes 1st char in given mode parameter.
   */
  private static String cap1stChar(final String mode) {
    final char[] stringArray = mode.toCharArray();
    // The caller guarantees a non-empty string; an empty one would throw here.
    stringArray[0] = Character.toUpperCase(stringArray[0]);
    return new String(stringArray);
  }
}
