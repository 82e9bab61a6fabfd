/*
 * Lazily builds and caches a chain: license definition providers found through the service
 * registry (or a default provider when none is found), one definition per provider, one storage
 * per definition, and one initialized module per storage. Each getter fills its cache on first
 * call by calling the getter below it, so the first getModules call drives the whole chain and
 * later calls return the same lists. Every module reports through an adapter to one shared
 * aggregate listener, which fans events out to outside listeners. dispose clears those listeners
 * and stops the license check of each module already created.
 */
package com.ellelia.xtest.lic.client.internal.service;

import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.lic.client.LicenseDefinitionStorage;
import com.ellelia.xtest.lic.client.LicenseListenerAdapter;
import com.ellelia.xtest.lic.client.LicenseModule;
import com.ellelia.xtest.lic.client.internal.LicenseProfiler;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseDefinitionProvider;
import com.ellelia.xtest.services.api.license.ILicenseListener;
import com.ellelia.xtest.services.api.license.LicenseDefinition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

class LicenseServiceModules {

   /**
    * These caches are filled once on first access and are never reset, not even by dispose.
    */
   private List<LicenseDefinition> _definitions = null;
   private List<LicenseDefinitionStorage> _storages = null;
   private List<LicenseModule> _modules = null;
   private final IParasoftServiceContext _context;
   private List<ILicenseDefinitionProvider> _providers = null;

   /**
    * All module adapters forward to this one listener, so outside listeners added before or after
    * module creation receive changes from every module.
    */
   private final AggregateListener _listener = new AggregateListener();

   LicenseServiceModules( IParasoftServiceContext context ) {
      _context = context;
   }

   synchronized List<LicenseModule> getModules() {
      if( _modules != null ) {
         return _modules;
      }

      List<LicenseDefinitionStorage> storages = getStorages();
      // The flag given to every module is true only with two or more storages, e.g. false when a
      // single storage exists.
      boolean bCanDisableModule = storages.size() > 1;

      _modules = new ArrayList<>( storages.size() );
      for( LicenseDefinitionStorage storage : storages ) {
         LicenseModule module = new LicenseModule( storage, bCanDisableModule );
         module.initializeModule();

         // The adapter pairs the shared aggregate listener with this module's tool identifier;
         // dispose later removes it by passing an adapter built from the same two values.
         LicenseListenerAdapter listener = new LicenseListenerAdapter( _listener, module.getToolIdentifier() );
         module.addListener( listener );

         _modules.add( module );
      }
      return _modules;
   }

   /**
    * Guarded by its own lock object rather than this object's monitor, though getDefinitions takes
    * that monitor while the storage list is being built.
    */
   List<LicenseDefinitionStorage> getStorages() {
      synchronized( STORAGES_LOCK ) {
         // _storages is lazy initialized
         if( _storages != null ) {
            return _storages;
         }

         _storages = new ArrayList<>();
         // One storage per definition, in provider order, each given the service context.
         for( LicenseDefinition def : getDefinitions() ) {
            _storages.add( new LicenseDefinitionStorage( def, _context ) );
         }
         return _storages;
      }
   }

   synchronized List<LicenseDefinition> getDefinitions() {
      // _definitions is lazy initialized
      if( _definitions != null ) {
         return _definitions;
      }

      _definitions = new ArrayList<>();
      for( ILicenseDefinitionProvider prov : getProviders() ) {
         // Each provider's definition is read once here; getProvider and getRegisteredTools call
         // getLicenseDefinition again on every lookup instead of using this list.
         _definitions.add( prov.getLicenseDefinition() );
      }
      return _definitions;
   }

   List<ILicenseDefinitionProvider> getProviders() {
      synchronized( PROVIDERS_LOCK ) {
         // _providers is lazy initialized
         if( _providers != null ) {
            return _providers;
         }

         _providers = new ArrayList<>();
         _providers.addAll( ServiceUtil.getServices( ILicenseDefinitionProvider.class ) );

         // An empty registry result falls back to a single default provider, so callers of
         // getProviders never get an empty list.
         if( _providers.isEmpty() ) {
            Logger.getLogger().info( "No tool definition providers available, using default." );
            _providers.add( new XtestLicenseDefinitionProvider() );
         }

         return _providers;
      }
   }

   /**
    * Linear search that forces module creation on first use and returns null when no tool
    * identifier matches; a null sToolId throws NullPointerException.
    */
   LicenseModule getModule( String sToolId ) {
      for( LicenseModule module : getModules() ) {
         if( sToolId.equals( module.getToolIdentifier() ) ) {
            return module;
         }
      }
      return null;
   }

   /**
    * Matches against each definition's controller id, not a module's tool identifier, and returns
    * null when nothing matches.
    */
   ILicenseDefinitionProvider getProvider( String sToolId ) {
      for( ILicenseDefinitionProvider provider : getProviders() ) {
         if( sToolId.equals( provider.getLicenseDefinition().getControllerId() ) ) {
            return provider;
         }
      }
      return null;
   }

   /**
    * Duplicate controller ids collapse, so two providers sharing an id count once.
    */
   Set<String> getRegisteredTools() {
      Set<String> result = new HashSet<>();
      for( ILicenseDefinitionProvider provider : getProviders() ) {
         result.add( provider.getLicenseDefinition().getControllerId() );
      }
      return result;
   }

   void addLicenseListener( ILicenseListener listener ) {
      _listener.addListener( listener );
   }

   void removeLicenseListener( ILicenseListener listener ) {
      _listener.removeListener( listener );
   }

   synchronized void dispose( boolean bReleaseLicense ) {
      /*
       * The ILicenseDefinitionProvider instances are not disposed.
       */
      _listener.clear();

      // Only modules already created are disposed; if getModules was never called, nothing is
      // built or stopped here.
      if( null != _modules ) {
         for( LicenseModule module : _modules ) {
            final String sToolId = module.getToolIdentifier();
            if( bReleaseLicense ) {
               Logger.getLogger().info( "Disposing module and releasing license for " + sToolId );
            } else {
               Logger.getLogger().info( "Disposing module without releasing license for " + sToolId );
            }
            try {
               // mark the module as disposing before its license check is stopped
               module.setModuleDisposing();

               module.removeListener( new LicenseListenerAdapter( _listener, sToolId ) );
               // Stops synchronously, so each module finishes before the next one is handled.
               module.stopLicenseCheck( AsyncParams.SYNCH, bReleaseLicense );
            } catch( Throwable thr ) {
               // just log to keep on disposing other modules
               Logger.getLogger().warn( thr );
            }
         }
      }
   }

   // ----------------------------------------------

   private static final class AggregateListener implements ILicenseListener {

      /**
       * Copy-on-write lets licenseStateChanged iterate a snapshot while other threads add or
       * remove listeners.
       */
      private final List<ILicenseListener> _listeners = new CopyOnWriteArrayList<>();

      @Override
      public void licenseStateChanged( String sAnalyzerId ) {
         // The meter times the whole fan-out; finally stops it even when a listener throws, which
         // also skips the remaining listeners.
         PerformanceMeter meter = LicenseProfiler.getMeter( LicenseServiceModules.class,
                                                            "LicenseServiceModules .statusChanged" );
         meter.start();
         try {

            for( ILicenseListener listener : _listeners ) {
               listener.licenseStateChanged( sAnalyzerId );
            }

         } finally {
            meter.stop();
         }
      }

      private void addListener( ILicenseListener listener ) {
         // A repeated add of an equal listener is logged and ignored, so it is not notified twice.
         if( _listeners.contains( listener ) ) {
            Logger.getLogger().warn( "Listener already added: " + listener );
            return;
         }

         PerformanceMeter meter = LicenseProfiler.getMeter( LicenseServiceModules.class,
                                                            "LicenseServiceModules.addListener" );
         meter.start();
         _listeners.add( listener );
         meter.stop();
      }

      private void removeListener( ILicenseListener listener ) {
         PerformanceMeter meter = LicenseProfiler.getMeter( LicenseServiceModules.class,
                                                            "LicenseServiceModules.removeListener" );
         meter.start();
         _listeners.remove( listener );
         meter.stop();
      }

      private void clear() {
         _listeners.clear();
      }
   }

   // ----------------------------------------------
   private final Object STORAGES_LOCK = new Object();
   /**
    * Guards only the provider cache, which getProvider and getRegisteredTools reach without
    * holding this object's monitor.
    */
   private final Object PROVIDERS_LOCK = new Object();

}
