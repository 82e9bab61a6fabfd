/*
 * Supplies the fixed set of built-in tech support items under the provider id "common". The static
 * block builds the item list once per class load, so every provider instance returns the same list
 * in the same order. TechSupportService puts each entry from these items under a "common/" folder
 * in the package.
 */
package com.ellelia.xtest.techsupport;

import com.ellelia.xtest.common.api.techsupport.ITechSupportItem;
import com.ellelia.xtest.common.api.techsupport.ITechSupportItemsProviderService;
import com.ellelia.xtest.techsupport.internal.ConsoleTechSupportItem;
import com.ellelia.xtest.techsupport.internal.DiagnosticsTechSupportItem;
import com.ellelia.xtest.techsupport.internal.EnvironmentTechSupportItem;
import com.ellelia.xtest.techsupport.internal.LicenseTechSupportItem;
import com.ellelia.xtest.techsupport.internal.LogsTechSupportItem;
import com.ellelia.xtest.techsupport.internal.TestConfigurationTechSupportItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides common tech support items.
 */
public class CommonTechSupportItemsProvider implements ITechSupportItemsProviderService {

  /**
   * Shared by all instances and filled only by the static block below. Its insertion order is the
   * order in which items are processed and logged.
   */
  private static final List<ITechSupportItem> ITEMS = new ArrayList<ITechSupportItem>();
  
  static {
    ITEMS.add( new EnvironmentTechSupportItem() );
    ITEMS.add( new LogsTechSupportItem() );
    ITEMS.add( new DiagnosticsTechSupportItem() );
    ITEMS.add( new ConsoleTechSupportItem() );
    ITEMS.add( new LicenseTechSupportItem() );
    ITEMS.add( new TestConfigurationTechSupportItem() );
  }

  /**
   * Public constructor.
   */
  public CommonTechSupportItemsProvider() {}

  @Override
  public List<ITechSupportItem> getItems() {
    // Returns the shared static list itself, so the same instance comes back on every call and
    // from every provider object.
    return ITEMS;
  }

  @Override
  public String getId() {
    // TechSupportService uses this id both as the section label in the package log and as the
    // folder prefix for each entry's target location.
    return "common";
  }

}
