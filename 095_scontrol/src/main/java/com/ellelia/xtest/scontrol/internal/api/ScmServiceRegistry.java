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

/***
 * Class for loading/storing SCM descriptors.
 */
public final class ScmServiceRegistry {

  /**
   * A TreeMap keeps vendors in sorted id order; it is filled once at class load and is not
   * synchronized.
   */
  private static final Map<String, SourceControlDescriptor> DESCRIPTORS =
    new TreeMap<String, SourceControlDescriptor>();

  static {
    for( ISourceControlService service : readServices() ) {
      SourceControlDescriptor descriptor = service.getDescriptor();
      // With two services sharing a vendor id, the one read later wins.
      DESCRIPTORS.put( descriptor.getVendorId(), descriptor );
    }
  }

  private ScmServiceRegistry() {
    // only static members
  }

  /**
   * Gets all known {@link SourceControlDescriptor descriptors}.
   */
  public static Collection<SourceControlDescriptor> getAllDescriptors() {
    // Live views: registerDescriptor and unregisterDescriptor show up in them, and iterating while
    // the registry changes can fail.
    return DESCRIPTORS.values();
  }

  /**
   * Gets all known vendor ids.
   */
  public static Set<String> getAllVendors() {
    return DESCRIPTORS.keySet();
  }

  /**
   * Gets the descriptor for specified vendor id, if repository is not found by vendor id, function
   * tries to find by vendor name.
   * 
   * @param sVendorId Vendor id or vendor name
   * @return The descriptor or <code>null</code> if not found
   */
  public static SourceControlDescriptor getDescriptor( String sVendorId ) {
    SourceControlDescriptor result = DESCRIPTORS.get( sVendorId );
    if( result == null ) {
      sVendorId = getVendorForName( sVendorId );
      if( sVendorId != null ) {
        result = DESCRIPTORS.get( sVendorId );
      }
    }
    return result;
  }

  private static List<ISourceControlService> readServices() {
    List<ISourceControlService> result = new ArrayList<ISourceControlService>();

    List<IServiceRef<ISourceControlService>> refs = ServiceUtil.getServiceReferences( ISourceControlService.class,
      null );

    for( IServiceRef<ISourceControlService> ref : refs ) {
      String sOS = ref.getProperty( "os" );
      String sIDE = ref.getProperty( "ide" );

      // A service tagged for another OS or IDE is skipped; an untagged one loads everywhere.
      if( "win".equals( sOS ) && !SystemInfoUtil.isWindowsOS() || "linux".equals( sOS ) && !SystemInfoUtil.isUnixOS() ||
        "eclipse".equals( sIDE ) && SystemInfoUtil.isVStudio() || "vstudio".equals( sIDE ) &&
        !SystemInfoUtil.isVStudio() ) {
        // Skip the service meant for another OS or IDE
      }
      else {
        ISourceControlService service = ref.getService();
        // A reference whose service cannot be obtained is dropped silently.
        if( service != null ) {
          result.add( service );
        }
      }
    }

    return result;
  }

  private static String getVendorForName( String sName ) {
    for( SourceControlDescriptor desc : DESCRIPTORS.values() ) {
      // The name match is exact and the first in vendor id order wins; a null name throws here.
      if( sName.equals( desc.getName() ) ) {
        return desc.getVendorId();
      }
    }
    return null;
  }

  /**
   * Register descriptor in the registry. Replaces previously registered descriptor with the same
   * vendor Id.
   */
  public static void registerDescriptor( SourceControlDescriptor descriptor ) {
    DESCRIPTORS.put( descriptor.getVendorId(), descriptor );
  }

  /**
   * Removes previously registered descriptor.
   */
  public static void unregisterDescriptor( String sKey ) {
    DESCRIPTORS.remove( sKey );
  }
}
