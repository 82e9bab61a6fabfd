package com.ellelia.xtest.common.api.techsupport;

import com.ellelia.xtest.services.api.IParasoftService;

import java.util.List;

/**
 * Provides the items of the tech support package of one module.
 */
public interface ITechSupportItemsProviderService extends IParasoftService
{
  /** @return id of the provider, also the folder of its items in the package */
  String getId();

  /** @return the items */
  List<ITechSupportItem> getItems();
}
