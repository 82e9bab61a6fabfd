/*
 * Registers the license tech support items under the ID "license", returning a fixed list that
 * holds one LicenseLogTechSupportItem.
 */
package com.ellelia.xtest.lic.client.internal.techsupport;

import com.ellelia.xtest.common.api.techsupport.ITechSupportItem;
import com.ellelia.xtest.common.api.techsupport.ITechSupportItemsProviderService;

import java.util.Arrays;
import java.util.List;

/**  
 * License tech support items provider.  
 *  
 */ 
public class LicenseTechSupportItemsProvider implements ITechSupportItemsProviderService {

  /** Provider ID */
  public static final String ID = "license";

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public List<ITechSupportItem> getItems() {
    return ITEMS;
  }

  /**
   * The list is built once per class. Arrays.asList gives a fixed-size list, so every getItems
   * caller shares it and cannot add or remove items.
   */
  private static final List<ITechSupportItem> ITEMS =
      Arrays.asList( new ITechSupportItem[] { new LicenseLogTechSupportItem() } );
}
