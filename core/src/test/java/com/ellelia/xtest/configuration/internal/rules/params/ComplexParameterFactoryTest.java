package com.ellelia.xtest.configuration.internal.rules.params;

import static org.junit.Assert.assertEquals;

import com.ellelia.xtest.configuration.internal.rules.params.TextRow.TRowBuilder;
import com.ellelia.xtest.configuration.internal.rules.params.TextTable.TTableBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

public class ComplexParameterFactoryTest {

  /** A duo list whose second key has no values yet, so its row carries no child table. */
  @Test
  public void duoListWithAKeyWithoutValuesIsStoredAndReadBack() {
    Map<String, String[]> columns = new HashMap<>();
    columns.put( "keys", new String[] { "key" } );
    columns.put( "values", new String[] { "value" } );
    // The same columns map names each table's columns when writing and is passed again when
    // reading back.
    TextTable values = new TTableBuilder( "values", columns.get( "values" ) )
      .addRow( TRowBuilder.createSimpleRow( new String[] { "malloc" } ) ).createTable();
    TextTable table = new TTableBuilder( "keys", columns.get( "keys" ) )
      .addRow( new TRowBuilder( new String[] { "alloc" } ).addChildTable( values ).createRow() )
      .addRow( TRowBuilder.createSimpleRow( new String[] { "free" } ) ).createTable();

    Properties stored = ComplexParameterFactory.getProperties( table, ITableReaderNames.SA_DUO_LIST );
    TextTable read = ComplexParameterFactory.getVisualObject( stored, ITableReaderNames.SA_DUO_LIST, "keys",
      new String[] { "values" }, columns );

    assertEquals( 2, read.getRowNumber() );
    assertEquals( "free", read.getRow( 1 ).getValues()[0] );
    // "free" was built without a child table, yet it reads back with an empty one.
    assertEquals( 0, read.getRow( 1 ).getChildTables().get( 0 ).getRowNumber() );
    assertEquals( "malloc", read.getRow( 0 ).getChildTables().get( 0 ).getRow( 0 ).getValues()[0] );
  }
}
