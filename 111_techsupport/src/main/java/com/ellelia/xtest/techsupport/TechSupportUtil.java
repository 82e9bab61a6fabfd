package com.ellelia.xtest.techsupport;

import com.ellelia.xtest.common.api.techsupport.ITechSupportItem;
import com.ellelia.xtest.common.api.techsupport.ITechSupportItemsProviderService;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to get generic information about tech support package content.
 */
public final class TechSupportUtil {
  
  /**
   * Module id naming this module's local storage directory.
   */
  private static final String STATE_MODULE_ID = "com.ellelia.xtest.techsupport";

  /**
   * Private constructor.
   */
  private TechSupportUtil() {}
  
  /**
   * @return collected tech support items in order in which providers were loaded
   */
  public static List<ITechSupportItem> collectItems() {
    // Builds a new list each call, flattening every provider's items in provider order.
    List<ITechSupportItem> result = new ArrayList<ITechSupportItem>();
    List<ITechSupportItemsProviderService> providers = ServiceUtil.getServices(
      ITechSupportItemsProviderService.class );
    for( ITechSupportItemsProviderService provider : providers ) {
      for( ITechSupportItem item : provider.getItems() ) {
        result.add( item );
      }
    }
    return result;
  }
  
  /**
   * @param context
   * @return state directory for tech support module
   */
  public static File getTechSupportStateDir( IParasoftServiceContext context ) {
    // The state directory is keyed by this module's id within the given context's local storage.
    return FileUtil.getLocalStorageDir( context, STATE_MODULE_ID );
  }

}
