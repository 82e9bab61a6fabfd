/*
 * Offers the tce log-collecting item to the tech-support service under the id tce. A single item
 * is created once in the static initializer, and getItems returns that same shared list on each
 * call.
 */
package com.ellelia.xtest.common.ui.configs.web;

import com.ellelia.xtest.common.api.techsupport.ITechSupportItem;
import com.ellelia.xtest.common.api.techsupport.ITechSupportItemsProviderService;

import java.util.ArrayList;
import java.util.List;

public class TCWebEditorTechSupportItemsProvider implements ITechSupportItemsProviderService {

  private static final List<ITechSupportItem> ITEMS = new ArrayList<ITechSupportItem>();

  static {
    ITEMS.add(new TCWebEditorTechSupportItem());
  }

  public TCWebEditorTechSupportItemsProvider() {
  }

  public String getId() {
    return "tce";
  }

  public List<ITechSupportItem> getItems() {
    return ITEMS;
  }

}
