/*
 * Converts a table of value pairs to and from one property keyed by the table id, whose value is
 * the URL-encoded cells joined with semicolons. Encoding each cell turns any semicolon inside it
 * into an escape, so splitting on semicolons when reading recovers the cells; reading then groups
 * them two at a time into rows.
 */
package com.ellelia.xtest.configuration.internal.rules.params;

import static com.ellelia.xtest.configuration.internal.rules.params.TextRow.TRowBuilder.createSimpleRow;

import com.ellelia.xtest.configuration.internal.rules.params.TextTable.TTableBuilder;
import com.ellelia.xtest.logging.api.ParasoftLogger;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Properties;

public class DotTestTableManager {
  
  public final static ParasoftLogger LOGGER = ParasoftLogger.getLogger(DotTestTableManager.class);

  static Properties toProperties( TextTable table ) {
    Properties result = new Properties();

    String sKey = table.getTableId();
    StringBuilder sb = new StringBuilder();
    for ( TextRow row : table.getRows() ) {
      String asValues[] = row.getValues();
      for ( int i = 0; i < asValues.length; ++i ) {
        String sValue = asValues[ i ];
        try {
          // If encoding fails, the raw value is logged at debug level and written unchanged.
          sValue = URLEncoder.encode(sValue, "UTF-8");
        }
        catch ( Throwable thr ) {
          LOGGER.debug("Could not encode value of dotTest table property: " + sValue, thr);
        }
        sb.append(sValue);
        sb.append(";");
      }
    }
    // Drops the trailing separator; an empty table yields an empty property value.
    if ( sb.length() > 0 ) {
      sb.deleteCharAt(sb.length() - 1);
    }
    result.setProperty(sKey, sb.toString());

    return result;
  }

  static TextTable toTable( Properties properties, String sTableId, Map<String, String[]> tabToColumnId ) {
    String asColumnNames[] = tabToColumnId.get(sTableId);
    String sPropertyValue = properties.getProperty(sTableId);

    // Limit -1 keeps trailing empty cells. An empty value splits into one empty cell, which gives
    // zero rows. Five cells give 5/2 = 2 pairs, so an odd last cell is dropped; for example
    // "a;b;c" gives one row (a, b). The property must be present.
    String asValuesArray[] = sPropertyValue.split(";", -1);
    for ( int i = 0; i < asValuesArray.length; ++i ) {
      try {
        asValuesArray[ i ] = URLDecoder.decode(asValuesArray[ i ], "UTF-8");
      }
      catch ( Throwable thr ) {
        LOGGER.debug("Could not decode value of dotTest table property: " + asValuesArray[ i ], thr);
      }
    }

    TTableBuilder tableBuilder = new TTableBuilder( sTableId, asColumnNames );
    for ( int i = 0; i < asValuesArray.length / 2; ++i ) {
      tableBuilder.addRow(createSimpleRow(new String[]{asValuesArray[ i * 2 ],
          asValuesArray[ i * 2 + 1 ]}));
    }
    return tableBuilder.createTable();
  }

}
