/*
 * Stands in for an OSGi service registry outside a running framework. install extracts the
 * OSGI-INF entries of accepted jar bundles into local storage, parses component XML from the
 * plugin directories and the extracted one, and registers one lazily instantiating reference per
 * component in priority order. Lookups through getServiceReferences wait on _initLock until
 * install has finished. uninstall shuts down the services already created, deletes the extracted
 * directory, unregisters everything, and then calls postShutdown on those services.
 */
package com.ellelia.xtest.common.services.simulator;

import com.ellelia.xtest.common.BundleUtil;
import com.ellelia.xtest.common.filters.ITypedFilter;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.io.ZipUtils;
import com.ellelia.xtest.common.services.DefaultServicesProvider;
import com.ellelia.xtest.services.api.AbstractServicesProvider;
import com.ellelia.xtest.services.api.IParasoftServiceWithShutdown;
import com.ellelia.xtest.services.api.IServiceRef;
import com.ellelia.xtest.services.api.ServiceCaller;
import com.ellelia.xtest.services.api.diagnostics.IServicesDiagnosticsReporter;
import com.ellelia.xtest.services.api.diagnostics.ServiceDiagnosticCollector;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Provides services loaded from the OSGI-INF service component definitions of bundles
 * found in the plugin directories, extracting jar bundles when needed.
 */
public class OSGiServicesProviderSimulator extends DefaultServicesProvider {

  private final File[] _pluginDirs;
  private final File _localStorageDir;
  private final ITypedFilter<String> _bundleFilter;

  /**
   * Set in install's finally block even when install throws, so callers waiting in
   * waitForInitialized are released rather than left blocked.
   */
  private boolean _initialized = false;
  private final Object _initLock = new Object();

  private File _extractedPluginsDir = null;
  /**
   * Cached by getComponents; once it is set, later calls ignore their directory argument.
   */
  private List<ServiceComponent> _components = null;

  /**
   * Must be set before install, because each reference built there copies the factory value at
   * creation time.
   */
  private IObjectFactory _objectFactory = null;

  /**
   * Shared by every provider instance: once an implementation class name is added here after a
   * null or failed creation, every later getService for that class returns null without trying
   * again.
   */
  private static final Set<String> _INVALID_IMPLS = new HashSet<>();
  private static final String OSGIINF_DIR = "OSGI-INF";

  private static final class ServiceRef implements IServiceRef<Object> {

    private final ServiceComponent _component;
    private final IObjectFactory _factory;
    private Object _instance = null;

    private ServiceRef(ServiceComponent component, IObjectFactory factory) {
      _component = component;
      _factory = factory;
    }

    @Override
    synchronized public Object getService() {
      // The created instance is cached, so each reference yields one object for its lifetime.
      if (_instance != null) {
        return _instance;
      }

      if (_INVALID_IMPLS.contains(_component.getImplementation())) {
        return null;
      }

      try {
        if (_factory != null) {
          _instance = _factory.newInstance(_component);
        } else {
          // Without a factory, the class is loaded by name through this class's loader and built
          // with its no-argument constructor.
          Class<?> forName = Class.forName(_component.getImplementation());
          _instance = forName.newInstance();
        }
      } catch (Throwable thr) {
        Logger.getLogger().error(thr);
      }
      // A null here means the factory returned null or creation threw; in either case the
      // implementation is marked invalid.
      if (_instance == null) {
        _INVALID_IMPLS.add(_component.getImplementation());
      }
      return _instance;
    }

    @Override
    public String getProperty(String sKey) {
      return getProperties().getProperty(sKey);
    }

    public Properties getProperties() {
      Properties props = new Properties();
      // component.name is set first and is then overwritten if the component declares its own
      // property with that name.
      props.setProperty("component.name", _component.getImplementation());
      props.putAll(_component.getProperties());
      return props;
    }

    private ServiceComponent getComponent() {
      return _component;
    }

    private void shutdown() {
      // Only instances that were already created are shut down; a reference whose service was
      // never requested has a null instance and is skipped.
      if (_instance instanceof IParasoftServiceWithShutdown) {
        try {
          ((IParasoftServiceWithShutdown)_instance).shutdown();
        } catch (Throwable thr) {
          Logger.getLogger().warn(thr);
        }
      }
    }

    private void postShutdown() {
      if (_instance instanceof IParasoftServiceWithShutdown) {
        try {
          ((IParasoftServiceWithShutdown)_instance).postShutdown();
        } catch (Throwable thr) {
          Logger.getLogger().warn(thr);
        }
      }
    }
  }

  public static interface IObjectFactory {

    public Object newInstance(ServiceComponent component);
  }

  public OSGiServicesProviderSimulator(File[] pluginDirs, File localStorageDir,
      ITypedFilter<String> bundleFilter) {
    _pluginDirs = pluginDirs;
    _localStorageDir = localStorageDir;
    _bundleFilter = bundleFilter;
  }

  @Override
  public void install() {
    try {
      super.install();

      // Only entries whose names begin with OSGI-INF are copied out of each jar, which is all the
      // parser needs to find component XML.
      _extractedPluginsDir = extractJarBundles(new String[] {OSGIINF_DIR});

      List<File> dirsToScan = new ArrayList<>(Arrays.asList(_pluginDirs));
      // The extracted directory holds one subdirectory per jar, so scanning it like a plugin
      // directory also finds bundles that ship as jars.
      if (_extractedPluginsDir != null) {
        dirsToScan.add(_extractedPluginsDir);
      }

      List<IServiceRef<Object>> allRefs = new ArrayList<>();
      List<ServiceComponent> components = getComponents(dirsToScan);
      for (ServiceComponent comp : components) {
        allRefs.add(new ServiceRef(comp, _objectFactory));
      }
      // References are sorted before registration so the registry receives them in priority order.
      Collections.sort(allRefs, AbstractServicesProvider.PRIORITY_COMPARATOR);
      for (IServiceRef<Object> ref : allRefs) {
        ServiceRef myRef = (ServiceRef)ref;
        // Each reference is registered under the service interface name read from its component's
        // XML.
        registerServiceRef(myRef.getComponent().getService(), ref);
      }
      submitDiagnosticsInfo(components);
    } finally {
      synchronized (_initLock) {
        _initialized = true;
        _initLock.notifyAll();
      }
    }
  }

  @Override
  public List<IServiceRef<Object>> getServiceReferences(ServiceCaller callerContext,
      String sServiceName, String sFilter) {
    waitForInitialized(sServiceName);
    return super.getServiceReferences(callerContext, sServiceName, sFilter);
  }

  private void waitForInitialized(String sServiceName) {
    // This check without the lock skips the wait once install has finished; otherwise the method
    // waits up to 30 seconds and then continues whether or not initialization completed, logging
    // the final state.
    if (_initialized) {
      return;
    }
    synchronized (_initLock) {
      Logger.getLogger().warnTrace("Waiting for services initialization before returning " //$NON-NLS-1$
          + sServiceName);
      try {
        // Rechecked under the lock, so a notifyAll sent between the first check and this point
        // does not cause a full 30-second wait.
        if (!_initialized) {
          _initLock.wait(30000);
        }
      } catch (InterruptedException e) {
        Logger.getLogger().error(e);
      }
      Logger.getLogger().warn(
          "Finished waiting for services initialization, trying to return " + sServiceName //$NON-NLS-1$
              + " initialized: " + _initialized); //$NON-NLS-1$
    }
  }

  public void setObjectFactory(IObjectFactory factory) {
    _objectFactory = factory;
  }

  private static void submitDiagnosticsInfo(final List<ServiceComponent> components) {
    // The reporter reads the component list each time it is asked and groups the components by
    // bundle name.
    ServiceDiagnosticCollector.collect(new IServicesDiagnosticsReporter() {

      @Override
      public Collection<String> getBundleNames() {
        List<String> names = new ArrayList<>();
        for (ServiceComponent component : components) {
          String sName = component.getBundleName();
          // Bundle names keep the order in which they are first seen, with no duplicates.
          if (!names.contains(sName)) {
            names.add(sName);
          }
        }
        return names;
      }

      @Override
      public String[] getRegisteredServices(String sBundleName) {
        List<String> result = new ArrayList<>();
        for (ServiceComponent component : components) {
          if (sBundleName.equals(component.getBundleName())) {
            result.add(component.toString());
          }
        }
        return result.toArray(new String[result.size()]);
      }
    });
  }

  @Override
  public void uninstall() {
    // References are captured before super.uninstall so that postShutdown can still reach them
    // after the registry is cleared.
    List<IServiceRef<Object>> localRefs = getAllReferences();
    for (IServiceRef<Object> ref : localRefs) {
      if (ref instanceof ServiceRef) {
        ((ServiceRef)ref).shutdown();
      }
    }
    // The extracted copies are removed between shutdown and unregistering, and postShutdown runs
    // last.
    if (_extractedPluginsDir != null && _extractedPluginsDir.isDirectory()) {
      FileUtil.recursiveDelete(_extractedPluginsDir);
    }
    super.uninstall();
    for (IServiceRef<Object> ref : localRefs) {
      if (ref instanceof ServiceRef) {
        ((ServiceRef)ref).postShutdown();
      }
    }
  }

  public File extractJarBundles(final String[] jarEntriesToExtract) {
    boolean bExtracted = false;
    // Every jar extracts into its own subdirectory under .plugins in local storage; the method
    // returns that directory if at least one jar succeeded, and null otherwise.
    File destDir = new File(_localStorageDir, ".plugins"); //$NON-NLS-1$
    for (File pluginsDir : _pluginDirs) {
      File[] pluginFiles = pluginsDir.listFiles();
      if (pluginFiles != null) {
        for (File file : pluginFiles) {
          // Non-jar files and bundles rejected by the filter are skipped; an IOException for one
          // jar is logged and the other jars still extract.
          if (!isJarFile(file) || !isRequiredBundle(file)) {
            continue;
          }
          try {
            extractBundle(file, destDir, jarEntriesToExtract);
            bExtracted = true;
          } catch (IOException e) {
            Logger.getLogger().error(
                MessageFormat.format(
                    "Error while extracting bundle: {0} to directory: {1}. Error: {2} ", //$NON-NLS-1$
                    file.getAbsolutePath(), destDir.getAbsolutePath(), e.toString()));
          }
        }
      }
    }
    return bExtracted ? destDir : null;
  }

  /**
   * Synchronized and cached, so the component XML is parsed at most once per provider.
   */
  protected synchronized List<ServiceComponent> getComponents(List<File> pluginsLoc) {
    if (_components == null) {
      File[] aPluginsLoc = pluginsLoc.toArray(new File[pluginsLoc.size()]);
      _components = ServiceComponentParser.getAllServiceComponents(aPluginsLoc, _bundleFilter);
    }
    return _components;
  }

  private static boolean isJarFile(File file) {
    if (file.isFile() && "jar".equals(FileUtil.getExtension(file))) { //$NON-NLS-1$
      return true;
    }
    return false;
  }

  protected boolean isRequiredBundle(File file) {
    // A null filter accepts every bundle.
    if (_bundleFilter == null) {
      return true;
    }
    // Jars are filtered by the bundle name from BundleUtil, while ServiceComponentParser applies
    // the same filter to directory file names.
    String sBundleName = BundleUtil.getBundleName(file);
    return _bundleFilter.accepts(sBundleName);
  }

  private static void extractBundle(File bundleJar, File destDir, final String[] jarEntriesToExtract)
      throws IOException {
    // The jar's name without its extension becomes the subdirectory name; a null name aborts this
    // jar with an IOException, which extractJarBundles logs.
    String sBundleDirName = FileUtil.getNoExtensionName(bundleJar);
    if (sBundleDirName == null) {
      throw new IOException("Failed to obtain bundle directory name."); //$NON-NLS-1$
    }
    File bundleDir = new File(destDir, sBundleDirName);
    if (!bundleDir.isDirectory()) {
      bundleDir.mkdirs();
    }
    Logger.getLogger().info(
        MessageFormat.format("Extracting bundle {0} into {1}", bundleJar.getAbsoluteFile(),
            bundleDir));
    ZipUtils.extract(bundleJar, bundleDir, new ITypedFilter<String>() {
      @Override
      public boolean accepts(String name) {
        // A null list extracts every entry; otherwise an entry is kept when its name starts with
        // any listed prefix, so OSGI-INF also matches OSGI-INF/component.xml.
        if (jarEntriesToExtract == null) {
          return true;
        }
        for (String dir : jarEntriesToExtract) {
          if (name != null && name.startsWith(dir)) {
            return true;
          }
        }
        return false;
      }
    });
  }
}
