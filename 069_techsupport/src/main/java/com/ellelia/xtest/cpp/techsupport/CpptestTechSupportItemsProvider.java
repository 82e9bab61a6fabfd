/*
 * Registers the C/C++test tech support items under the id "cpptest". Those items are kept in one
 * static list.
 */
package com.ellelia.xtest.cpp.techsupport;

import com.ellelia.xtest.common.api.techsupport.ITechSupportItem;
import com.ellelia.xtest.common.api.techsupport.ITechSupportItemsProviderService;

import java.util.ArrayList;
import java.util.List;

public class CpptestTechSupportItemsProvider implements ITechSupportItemsProviderService {

  private static final String _ID = "cpptest";

  @Override
  public String getId() {
    return _ID;
  }

  /**
   * The list is built once, when the class loads, and filled by an anonymous ArrayList subclass.
   * getItems returns this same instance, not a copy.
   */
  private static final List<ITechSupportItem> ITEMS = new ArrayList<ITechSupportItem>() {{
    add(new CpptestLogsTechSupportItem());
  }};

  @Override
  public List<ITechSupportItem> getItems() {
    return ITEMS;
  }
}
