package com.zenriza.connector.sap.core.impl;

import com.zenriza.connector.sap.core.ISAPReverseAPI.IJCoListMetaData;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the SAP system reached through the SAP connector: the fields of a structure or
 * table, or the parameters of a parameter list.
 */
final class Meta implements IJCoListMetaData {
	final List<Field> fields = new ArrayList<>();

	/** One field per row of name, data type, length, decimals, data element, domain and text. */
	Meta(List<Object[]> rows) {
		for (Object[] row : rows) {
			fields.add(new Field(row));
		}
	}

	int index(String name) {
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).name.equals(name)) {
				return i;
			}
		}
		throw new IllegalArgumentException("Field " + name + " does not exist");
	}

	public int getFieldCount() {
		return fields.size();
	}

	public String getName(int index) {
		return fields.get(index).name;
	}

	public String getTypeAsString(int index) {
		return fields.get(index).type;
	}

	public int getDecimals(int index) {
		return fields.get(index).decimals;
	}

	public int getLength(int index) {
		return fields.get(index).length;
	}

	public String getDescription(int index) {
		return fields.get(index).text;
	}

	public boolean isStructure(int index) {
		return fields.get(index).line != null && !isTable(index);
	}

	public boolean isImport(int index) {
		return fields.get(index).kind == 'I';
	}

	public boolean isExport(int index) {
		return fields.get(index).kind == 'E';
	}

	public boolean isChanging(int index) {
		return fields.get(index).kind == 'C';
	}

	public boolean isTable(int index) {
		return fields.get(index).kind == 'T';
	}

	public boolean isOptional(int index) {
		return fields.get(index).optional;
	}

	static final class Field {
		String name, type, element, domain, text;
		int length, decimals;
		/** Parameter kind: I, E, C or T. */
		char kind;
		boolean optional;
		/** Line type of a structure or table parameter. */
		Meta line;

		Field(Object[] row) {
			name = (String) row[0];
			type = (String) row[1];
			length = Integer.parseInt((String) row[2]);
			decimals = Integer.parseInt((String) row[3]);
			element = (String) row[4];
			domain = row.length > 5 ? (String) row[5] : null;
			text = row.length > 6 && row[6] != null ? (String) row[6] : "";
		}
	}
}
