/*
 * Registers the tech support items of the license area under the id "license"; the only item is a
 * LicenseLogTechSupportItem.
 */
package com.ellelia.xtest.lic.client.internal.techsupport;

import com.ellelia.xtest.common.api.techsupport.ITechSupportItem;
import com.ellelia.xtest.common.api.techsupport.ITechSupportItemsProviderService;

import java.util.Arrays;
import java.util.List;

public class LicenseTechSupportItemsProvider implements ITechSupportItemsProviderService
{
  public final static String ID = "license";

  /**
   * Built once and shared by every caller; Arrays.asList returns a fixed-size list, so items
   * cannot be added or removed through it.
   */
  private final static List<ITechSupportItem> ITEMS = Arrays.asList( new ITechSupportItem[]{ new LicenseLogTechSupportItem() } );

  public String getId()
  {
    return ID;
  }

  public List<ITechSupportItem> getItems()
  {
    return ITEMS;
  }

}
