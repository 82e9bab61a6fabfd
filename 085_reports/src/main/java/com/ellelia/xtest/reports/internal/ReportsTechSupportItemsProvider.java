/*
 * Registers the reports tech-support item under the id "reports"; one ReportsTechSupportItem is
 * created in a static initializer, and that same mutable list goes to every getItems caller.
 */
package com.ellelia.xtest.reports.internal;

import com.ellelia.xtest.common.api.techsupport.ITechSupportItem;
import com.ellelia.xtest.common.api.techsupport.ITechSupportItemsProviderService;

import java.util.ArrayList;
import java.util.List;

public class ReportsTechSupportItemsProvider implements ITechSupportItemsProviderService {

  private static final List<ITechSupportItem> ITEMS = new ArrayList<ITechSupportItem>();
  static {
    ITEMS.add( new ReportsTechSupportItem() );
  }
  
  public List<ITechSupportItem> getItems() {
    return ITEMS;
  }

  public String getId() {
    return "reports";
  }
}
