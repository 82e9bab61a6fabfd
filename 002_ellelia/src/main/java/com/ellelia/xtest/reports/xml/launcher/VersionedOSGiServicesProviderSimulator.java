/*
 * Extends the OSGi service simulator so that a file filter picks bundles, while the superclass
 * gets an accept-all name filter. The same filter drives both bundle selection and service
 * component parsing. Components are parsed once and cached for this instance.
 */
package com.ellelia.xtest.reports.xml.launcher;

import com.ellelia.xtest.common.filters.ITypedFilter;
import com.ellelia.xtest.common.services.simulator.OSGiServicesProviderSimulator;
import com.ellelia.xtest.common.services.simulator.ServiceComponent;
import com.ellelia.xtest.common.services.simulator.ServiceComponentParser;

import java.io.File;
import java.util.List;

/**
 * A specific version of <code>OSGiServicesProviderSimulator</code> that supports multiple
 * plugin versions. The included versions are determined by {@link ITypedFilter}.
 */
class VersionedOSGiServicesProviderSimulator extends OSGiServicesProviderSimulator {

  private final ITypedFilter<File> _bundleFilter;
  private List<ServiceComponent> _components = null;

  @SuppressWarnings("restriction")
  public VersionedOSGiServicesProviderSimulator( File[] pluginDirs, File localStorageDir, ITypedFilter<File> bundleFilter ) {
    // Every name is accepted here, so bundle selection rests on _bundleFilter.
    super( pluginDirs, localStorageDir, new ITypedFilter<String>() {
      public boolean accepts( String arg ) {
        return (true);
      }
    } );
    _bundleFilter = bundleFilter;
  }

  @Override
  @SuppressWarnings("restriction")
  protected synchronized List<ServiceComponent> getComponents( List<File> pluginsLoc ) {
    // Parses only on the first call; later calls return the cached list and ignore the pluginsLoc
    // they pass. The synchronized modifier keeps two callers from parsing at once.
    if( _components == null ) {
      File[] aPluginsLoc = pluginsLoc.toArray( new File[pluginsLoc.size()] );
      _components = ServiceComponentParser.getServiceComponents( aPluginsLoc, _bundleFilter );
    }
    return (_components);
  }

  @Override
  protected boolean isRequiredBundle( File file ) {
    // Without a filter every bundle file counts as required.
    if( _bundleFilter == null ) {
      return (true);
    }
    return (_bundleFilter.accepts( file ));
  }

}
