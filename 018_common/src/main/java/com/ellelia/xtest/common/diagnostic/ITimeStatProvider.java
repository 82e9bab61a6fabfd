package com.ellelia.xtest.common.diagnostic;

/**
 * Provides the source of time statistics supposed to be watched as histogram.
 */
public interface ITimeStatProvider
  {
  
  /**
   * Gets identifier of the statisticss.
   * @return The identifier.
   */
  String getId();
  
  /**
   * Gets the label is supposed to be used in UI.
   * @return The label.
   */
  String getLabel();
  
  /**
   * Creates new instance of data related to this provider.
   * @return The object representing the actual data.
   * <p>It should be the same object once created.</p>
   * @see com.ellelia.xtest.common.diagnostic.ITimeStatData
   */
  ITimeStatData createData();
  
  }

// EOF
