/*
 * Holds one table row: its values, an optional id, optional child tables and a flag marking rows
 * that come from predefined FA rows. Rows are built through TRowBuilder. Neither the row nor the
 * builder copies the values array or the child list, so later changes to them show through.
 */
package com.ellelia.xtest.configuration.internal.rules.params;

import java.util.ArrayList;
import java.util.List;

public class TextRow {

  private final String _asRowValues[];
  private final List<TextTable> _childTables;
  private final String _sRowId;
  private final boolean _faPredefinedRowIdentifier;

  private TextRow( String sRowId, String asValues[], List<TextTable> childTables, boolean faPredefinedRowIdentifier ) {
    _sRowId = sRowId;
    _asRowValues = asValues;
    _childTables = childTables;
    _faPredefinedRowIdentifier = faPredefinedRowIdentifier;
  }

  public List<TextTable> getChildTables() {
    return _childTables;
  }

  public String getRowId() {
    return _sRowId;
  }

  public boolean isFaPredefinedRowIdentifier() {
    return _faPredefinedRowIdentifier;
  }

  public String[] getValues() {
    return _asRowValues;
  }

  public static class TRowBuilder {

    private final String _asValues[];
    /**
     * Stays null until a child table is added or set, so a row without children returns null,
     * which callers check for.
     */
    private List<TextTable> _childTables = null;
    private String _sRowId;
    private boolean _faPredefinedRowIdentifier;

    /**
     * Creates a row with no id, no children and the flag set to false.
     */
    public static TextRow createSimpleRow( String asValues[] ) {
      return new TextRow( null, asValues, null, false );
    }

    public TRowBuilder( String asValues[] ) {
      _asValues = asValues;
    }

    public TRowBuilder addChildTable( TextTable table ) {
      if ( _childTables == null ) {
        _childTables = new ArrayList<TextTable>();
      }
      _childTables.add( table );
      return this;
    }

    /**
     * The created row shares this builder's child list, so adding a child afterwards also changes
     * rows already created.
     */
    public TextRow createRow() {
      return new TextRow( _sRowId, _asValues, _childTables, _faPredefinedRowIdentifier );
    }

    /**
     * Replaces any child tables added before.
     */
    public TRowBuilder setChildTables( List<TextTable> childTables ) {
      _childTables = childTables;
      return this;
    }

    public TRowBuilder setRowId( String sRowId ) {
      _sRowId = sRowId;
      return this;
    }

    public TRowBuilder setFaPredefinedRowIdentifier( boolean faPredefinedRowIdentifier ) {
      _faPredefinedRowIdentifier = faPredefinedRowIdentifier;
      return this;
    }
  }
}
