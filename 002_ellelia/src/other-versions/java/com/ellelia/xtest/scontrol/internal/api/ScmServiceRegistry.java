/*
 * Keeps a process-wide map from vendor id to SourceControlDescriptor, filled once when the class
 * loads from the ISourceControlService references that fit the current operating system and IDE.
 * Lookups go by vendor id, with descriptor name as a fallback, and descriptors can be added or
 * removed at runtime.
 */
package com.ellelia.xtest.scontrol.internal.api;

import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.scontrol.api.ISourceControlService;
import com.ellelia.xtest.scontrol.api.SourceControlDescriptor;
import com.ellelia.xtest.services.api.IServiceRef;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class ScmServiceRegistry
{
  /**
   * TreeMap keeps vendors sorted by id, so getAllVendors, getAllDescriptors and the name fallback
   * iterate in id order; a later put with the same id replaces the earlier descriptor.
   */
  private static final Map<String,SourceControlDescriptor> DESCRIPTORS = new TreeMap<>(); // <vendorId,descriptor>

  static {
    for( ISourceControlService service : readServices() ) {
      SourceControlDescriptor descriptor = service.getDescriptor();
      DESCRIPTORS.put( descriptor.getVendorId(), descriptor );
    }
  }

  private ScmServiceRegistry() {
  }

  public static Collection<SourceControlDescriptor> getAllDescriptors() {
    // These accessors return the map's live views rather than copies, so later registerDescriptor
    // or unregisterDescriptor calls show through.
    return DESCRIPTORS.values();
  }

  public static Set<String> getAllVendors() {
    return DESCRIPTORS.keySet();
  }

  public static SourceControlDescriptor getDescriptor( String sVendorId ) {
    SourceControlDescriptor result = DESCRIPTORS.get( sVendorId );
    if( result == null ) {
      // fall back to looking the descriptor up by its name
      sVendorId = getVendorForName( sVendorId );
      if( sVendorId != null ) {
        result = DESCRIPTORS.get( sVendorId );
      }
    }
    return result;
  }

  private static List<ISourceControlService> readServices() {
    List<ISourceControlService> result = new ArrayList<>();
    List<IServiceRef<ISourceControlService>> refs = ServiceUtil.getServiceReferences( ISourceControlService.class, null );
    for( IServiceRef<ISourceControlService> ref : refs ) {
      String sOS = ref.getProperty( "os" );
      String sIDE = ref.getProperty( "ide" );
      // A reference is skipped when its os or ide property does not fit the running platform, e.g.
      // os=win on a non-Windows system, or ide=eclipse while isVStudio() is true. References
      // without these properties are kept.
      if( ("win".equals( sOS ) && !SystemInfoUtil.isWindowsOS()) ||
          ("linux".equals( sOS ) && !SystemInfoUtil.isUnixOS()) ||
          ("eclipse".equals( sIDE ) && SystemInfoUtil.isVStudio()) ||
          ("vstudio".equals( sIDE ) && !SystemInfoUtil.isVStudio()) )
      {
        continue;
      }

      ISourceControlService service = ref.getService();
      // References whose service resolves to null are dropped, so they never reach the descriptor
      // map.
      if( service != null ) {
        result.add( service );
      }
    }
    return result;
  }

  private static String getVendorForName( String sName ) {
    for( SourceControlDescriptor desc : DESCRIPTORS.values() ) {
      if( sName.equals( desc.getName() ) ) {
        return desc.getVendorId();
      }
    }
    return null;
  }

  public static void registerDescriptor( SourceControlDescriptor descriptor ) {
    DESCRIPTORS.put( descriptor.getVendorId(), descriptor );
  }

  public static void unregisterDescriptor( String sKey ) {
    DESCRIPTORS.remove( sKey );
  }

}
