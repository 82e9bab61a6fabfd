/*
 * Reader names that ComplexParameterFactory compares to pick a converter; NullRetTable is handled
 * exactly like FATable there.
 */
package com.ellelia.xtest.configuration.internal.rules.params;

/**
 * Constant names for table readers
 */
public interface ITableReaderNames {
  public final static String FA_TABLE = "FATable";
  public final static String SA_TABLE = "SATable";
  public final static String FA_HIERARCHICAL_TABLE = "FAHierarchicalTable";
  public final static String SA_DUO_LIST = "SADuoList";
  public final static String DOTTEST_TABLE = "DotTestTable";
  public final static String FA_TABLE_LEGACY_BD_PB_NP = "NullRetTable";
}
