package com.ellelia.xtest.common.profiler;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.api.profiler.IProfiler;
import com.ellelia.xtest.common.api.profiler.IProfilerService;
import com.ellelia.xtest.common.services.RawServiceContext;
import com.ellelia.xtest.logging.api.ILoggerHandlerFactory;
import com.ellelia.xtest.logging.api.IReconfigurableFactory;
import com.ellelia.xtest.logging.api.ParasoftLogger;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.diagnostics.IProfilerStatisticsService;
import com.ellelia.xtest.services.api.diagnostics.ServiceDiagnosticCollector;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Simple profiler.
 * 
 * The following system property modifies profiler behaviour:
 * <ul>
 * <li>parasoft.profiler.disable - if true, then disables profiler at all (empty meters are returned)</li>
 * </ul>
 */
public class Profiler implements IProfiler{

  /**
   * Meter returned when profiling is not enabled.
   */
  public static final PerformanceMeter EMPTY_METER = new DummyPerformanceMeter();

  
  /**
   * The shared profiler is created with profiling off, so it records only when verbose logging or
   * diagnostic collection is active, and never when the disable property is set.
   */
  private static final Profiler _DEFAULT = new Profiler(false);
  /**
   * Maps ids to named profilers; a ConcurrentHashMap, yet creation and reset still lock the class
   * so that two callers cannot both create a profiler for one id.
   */
  protected static final Map<String, Profiler> _PROFILERS = new ConcurrentHashMap<String, Profiler>();
  private static final ParasoftLogger LOGGER = ParasoftLogger.getLogger(Profiler.class);

  public static final String FLOWANALYSIS_PROFILER_ID = "Flow Analysis Profiler";
  
  /**
   * Map of all meters. 
   */
  protected final Map<PerformanceMeterId, PerformanceMeter> _meters = new HashMap<PerformanceMeterId, PerformanceMeter>();

  /**
   * Null until setStoreMaxTimeObj is called; the value is passed to every meter created after
   * that, while meters that already exist keep the setting they were built with.
   */
  private Boolean _bStoreMaxTimeObj = null;
  protected Boolean _bProfilingEnabled = Boolean.FALSE;

  
  /**
   * Constructor
   */
  protected Profiler(boolean bProfilingEnabled){
    _bProfilingEnabled = bProfilingEnabled;
    // Looking up these services here is what creates them, for example the statistics service with
    // its command-file polling thread; the returned instances are not kept.
    ServiceUtil.getService(IProfilerStatisticsService.class);
    ServiceUtil.getService(IProfilerService.class, new RawServiceContext());
  }
  
  public void setStoreMaxTimeObj(boolean bStoreMaxTimeObj) {
    _bStoreMaxTimeObj = Boolean.valueOf(bStoreMaxTimeObj);
  }
  
  /**
   * Creates a new meter.
   * @param id name identifier of the meter
   * @return the new meter
   */
  protected PerformanceMeter createMeter( PerformanceMeterId id ) {
    PerformanceMeter meter = new MultiThreadPerformanceMeter(id, _bStoreMaxTimeObj);
    addMeter(id, meter);
    return meter;
  }

  /**
   * Returns the shared EMPTY_METER when profiling is off, so callers can always time code without
   * checking for null.
   */
  @Override
  public PerformanceMeter getMeter(Class<?> clazz, String sName ) {
    if(!isProfilingEnabled()){
      return EMPTY_METER;
    }
    return getMeterImpl(clazz, sName);
  }
  
  /**
   * Skips the enabled check, so it creates and records a meter even while profiling is off.
   */
  public PerformanceMeter getMeterImpl(Class<?> clazz, String sName ) {
    return getMeterImpl(PerformanceMeterId.createId(clazz, sName) );
  }

  /**
   * Creates, if necessary and then returns the meter.
   * @param className the class'es identifier 
   * @param sName a name identifier of the meter (i.e. the method name) 
   * @return the new meter
   */
  public PerformanceMeter getMeter(String className, String sName) {
    if(!isProfilingEnabled()){
      return EMPTY_METER;
    }
    return getMeterImpl(className, sName);
  }
  
  public PerformanceMeter getMeterImpl(String className, String sName) {
    return getMeterImpl(PerformanceMeterId.createId(className, sName) );
  }
  
  /**
   * Creates, if necessary and then returns the meter.
   * @param id the identifier of the meter
   * @return a meter 
   */
  public synchronized PerformanceMeter getMeter(PerformanceMeterId id) {
    if(!isProfilingEnabled()){
      return EMPTY_METER;
    }
    return getMeterImpl(id);
  }
    
  /**
   * A missing id gets a new meter created and registered; the same id always returns the same
   * meter until clear or resetAll.
   */
  public synchronized PerformanceMeter getMeterImpl(PerformanceMeterId id) {
    PerformanceMeter meter = (PerformanceMeter)_meters.get(id);
    return (meter!=null)?meter:createMeter(id);
  }
  
  protected synchronized void addMeter(PerformanceMeterId id, PerformanceMeter meter) {
    _meters.put(id, meter);
  }

  /**
   * @return collection of all meters
   */
  public synchronized Collection<PerformanceMeter> getAllMeters(){
    // Returns a copy, so callers can iterate it while other threads keep adding meters.
    List<PerformanceMeter> meters = new ArrayList<PerformanceMeter>();
    meters.addAll( _meters.values() );
    return meters;
  }
  
  /**
   * @param clazz
   * @return collection of all meters for a given class
   */
  public synchronized Collection<PerformanceMeter> getAllClassMeters(Class<?> clazz) {
    List<PerformanceMeter> resultMeters = new ArrayList<PerformanceMeter>();
    Iterator<PerformanceMeter> result = _meters.values().iterator();
    while (result.hasNext()) {
      PerformanceMeter performanceMeter = (PerformanceMeter) result.next();
      PerformanceMeterId id = performanceMeter.getId();
      if(id.appliesToClass(clazz)){
        resultMeters.add(performanceMeter);
      }
      
    }
    
    return resultMeters;
  }
  
  /**
   * Merges the meters with this profiler meters. 
   * @param meters
   */
  public final synchronized void mergeMeters( Collection<PerformanceMeter> meters ){
    Iterator<PerformanceMeter> iterator = meters.iterator();
    while (iterator.hasNext()) {
      PerformanceMeter performanceMeter = (PerformanceMeter) iterator.next();
      // Goes through getMeter, so when profiling is off each merge goes into EMPTY_METER and the
      // incoming data is dropped.
      PerformanceMeter actualMeter = getMeter( performanceMeter.getId() );
      actualMeter.merge( performanceMeter );
    }
  }
  
  public synchronized void reset() {
    for(PerformanceMeter meter: _meters.values())
      meter.reset();
  }
  
  /**
   * Resets all profilers and meters.
   */
  public static synchronized void resetAll(){
    // The default profiler's meters are only zeroed and stay registered, while named profilers are
    // zeroed, emptied and removed, so a later getProfiler with the same id builds a new one.
    _DEFAULT.reset();
    for(Profiler profiler: _PROFILERS.values()){
      profiler.reset();
      profiler.clear();
    }
    _PROFILERS.clear();
  }
  
  public synchronized void clear() {
    _meters.clear();
  }
  
  protected boolean isProfilingEnabled(){
    if(isProfilingDisabled()){
      return false;
    }
    // Returns false whenever the disable property is set, however the other switches are set.
    if(isVerboseEnabled() || ServiceDiagnosticCollector.isEnabled() || _bProfilingEnabled){
      return true;
    }
    return false;
  }

  private final static String PROFILER_DISABLE = "parasoft.profiler.disable";
  /**
   * @return true if parasoft.profiler.disable was set true. 
   */
  static boolean isProfilingDisabled(){
    String disableProperty = System.getProperty(PROFILER_DISABLE);
    // Only a case-insensitive "true" disables profiling; a missing property or any other text
    // leaves it on.
    return Boolean.valueOf(disableProperty).booleanValue();
  }
  
  /**
   * @return active system wide profiler
   */
  public static synchronized Profiler getDefault(){
    return _DEFAULT;
  }
  
  /**
   * @param sId
   * @return a profiler for a given id
   */
  public static Profiler getProfiler(String sId) {
    // A profiler created through this call is disabled by default; when the id already exists, the
    // existing one is returned whatever flag it was made with.
    return getProfiler(sId, false);
  }
  
  /**
   * @return a profiler for a given id
   */
  public static synchronized Profiler getProfiler(String sId, boolean bEnabled) {
    Profiler profiler = _PROFILERS.get(sId);
    if(profiler==null){
      // The flag is used only the first time an id is seen.
      profiler = new Profiler(bEnabled);
      _PROFILERS.put(sId, profiler);
    }
    return profiler;
  }
  
  /**
   * @return the string dump of the profilers statistics 
   */
  static synchronized String getProfilerLog(){
    StringBuilder sb = new StringBuilder();
    Set<Entry<String, Profiler>> entries = _PROFILERS.entrySet();
    for (Iterator<Entry<String, Profiler>> iterator = entries.iterator(); iterator.hasNext();) {
      Entry<String, Profiler> entry = iterator.next();
      String sKey = (String)entry.getKey();
      Profiler profiler = (Profiler)entry.getValue();
      sb.append(format(sKey, profiler));
    }
    // The default profiler always comes last in the dump, after the named ones, which appear in
    // map order.
    sb.append( format("Default Profiler", _DEFAULT ) );
    return sb.toString();
  }

  private static String format(String sKey, Profiler profiler) {
    StringWriter writer = new StringWriter();
    writer.write(IStringConstants.LINE_SEPARATOR);
    writer.write(sKey);
    try{
      if(!DefaultProfileTableFormatter.printStatistics(writer, profiler)){
        // Leaves a profiler out of the log entirely, header included, when the formatter reports
        // that it printed nothing.
        return "";
      }
    }catch(IOException e){
      LOGGER.warn(e);
    }
    return writer.toString();
  }
  
  static ParasoftLogger getProfilerLogger(){
    return LOGGER;
  }
  
  public static boolean isVerboseEnabled() {
    ILoggerHandlerFactory loggingFactory = ParasoftLogger.getCurrentFactory();
    if( loggingFactory instanceof IReconfigurableFactory) {
      if( ((IReconfigurableFactory)loggingFactory).isEnabled() || 
          ((IReconfigurableFactory)loggingFactory).isCustomConfigured()) {
        return true;
      }
      return false;
    }
    // When the logging factory cannot be reconfigured, verbose mode counts as on, which turns
    // profiling on for every profiler.
    return true;
  }
  
  /**
   * Hooks called as an activity starts and ends; both are empty here.
   */
  public static void notifyActivityStarted( PerformanceMeter meter, long time ){
    
  }
  
  public static void notifyActivityEnded( PerformanceMeter meter, long time ){
    
  }

}
