/*
 * Gathers the support items offered by every registered item-provider service into one list, and
 * resolves the local storage directory that holds this module's state. Both are static helpers
 * that share no state.
 */
package com.ellelia.xtest.techsupport.internal;

import com.ellelia.xtest.common.api.techsupport.ITechSupportItem;
import com.ellelia.xtest.common.api.techsupport.ITechSupportItemsProviderService;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides utility methods for the Techsupport service.
 */
public final class TechSupportUtil {

  private TechSupportUtil() {
  }

  /**
   * Walks the providers in the order ServiceUtil returns them and appends each item as given, so
   * items repeated across providers are kept, and the result is empty when the provider list is
   * empty.
   */
  public static List<ITechSupportItem> collectItems() {
    List<ITechSupportItem> result = new ArrayList<>();

    List<ITechSupportItemsProviderService> providers = ServiceUtil.getServices(ITechSupportItemsProviderService.class);
    for (ITechSupportItemsProviderService provider : providers) {
      for (ITechSupportItem item : provider.getItems()) {
        result.add(item);
      }
    }
    return result;
  }

  public static File getTechSupportStateDir(IParasoftServiceContext context) {
    return FileUtil.getLocalStorageDir(context, STATE_MODULE_ID);
  }

  /**
   * Module id used as the key for the local storage directory lookup.
   */
  private static final String STATE_MODULE_ID = "com.ellelia.xtest.techsupport";
}
