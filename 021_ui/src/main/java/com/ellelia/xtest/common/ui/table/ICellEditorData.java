package com.ellelia.xtest.common.ui.table;

/**
 * Describes the editor of the cells of one column for the toolkit backend; a column without one
 * is not edited in place.
 */
public interface ICellEditorData {
}
