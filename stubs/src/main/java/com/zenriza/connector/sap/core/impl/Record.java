package com.zenriza.connector.sap.core.impl;

import com.zenriza.connector.sap.core.ISAPReverseAPI.IJCoMetaData;
import com.zenriza.connector.sap.core.ISAPReverseAPI.IJCoTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the SAP system reached through the SAP connector: a structure (one row) or a
 * table (rows and a cursor) of a function parameter.
 */
final class Record implements IJCoTable {
	final Meta meta;
	final List<Object[]> rows = new ArrayList<>();
	private final boolean table;
	private int row;

	Record(Meta meta, boolean table) {
		this.meta = meta;
		this.table = table;
		clear();
	}

	/** The values of one field in all rows. */
	List<String> column(String name) {
		int index = meta.index(name);
		List<String> values = new ArrayList<>();
		for (Object[] r : rows) {
			values.add(r[index] == null ? "" : r[index].toString());
		}
		return values;
	}

	public IJCoMetaData getMetaData() {
		return meta;
	}

	public String getString(String name) {
		Object value = getValue(name);
		return value == null ? null : value.toString();
	}

	/** An unset field is empty; null when there is no current row. */
	public Object getValue(String name) {
		int index = meta.index(name);
		if (row < 0 || row >= rows.size()) {
			return null;
		}
		Object value = rows.get(row)[index];
		return value == null ? "" : value;
	}

	public void setValue(String name, Object value) {
		rows.get(row)[meta.index(name)] = value;
	}

	public void clear() {
		rows.clear();
		row = -1;
		if (!table) {
			appendRow();
		}
	}

	public int getNumRows() {
		return rows.size();
	}

	public int getNumColumns() {
		return meta.getFieldCount();
	}

	public void setRow(int row) {
		this.row = row;
	}

	public boolean nextRow() {
		if (row + 1 >= rows.size()) {
			return false;
		}
		row++;
		return true;
	}

	public void firstRow() {
		row = 0;
	}

	public void appendRow() {
		appendRows(1);
	}

	/** Moves onto the first new row. */
	public void appendRows(int count) {
		if (count > 0) {
			row = rows.size();
		}
		for (int i = 0; i < count; i++) {
			rows.add(new Object[meta.getFieldCount()]);
		}
	}
}
