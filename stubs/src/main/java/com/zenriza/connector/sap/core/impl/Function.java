package com.zenriza.connector.sap.core.impl;

import com.zenriza.connector.sap.core.ISAPReverseAPI.IJCoField;
import com.zenriza.connector.sap.core.ISAPReverseAPI.IJCoFunction;
import com.zenriza.connector.sap.core.ISAPReverseAPI.IJCoListMetaData;
import com.zenriza.connector.sap.core.ISAPReverseAPI.IJCoParameterFieldIterator;
import com.zenriza.connector.sap.core.ISAPReverseAPI.IJCoParameterList;
import com.zenriza.connector.sap.core.ISAPReverseAPI.IJCoStructure;
import com.zenriza.connector.sap.core.ISAPReverseAPI.IJCoTable;
import com.zenriza.connector.sap.core.impl.Meta.Field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Replacement for the SAP system reached through the SAP connector: a function with its parameter
 * lists, of which /SAPDS/RFC_READ_TABLE2 and BAPI_MONITOR_GETLIST run on the system's data.
 */
final class Function implements IJCoFunction {
	private final SAPReverseAPI api;
	private final String name;
	private final Params imports = new Params(), exports = new Params(), changing = new Params(),
			tables = new Params();

	Function(SAPReverseAPI api, String name) {
		this.api = api;
		this.name = name;
	}

	Params list(char kind) {
		return kind == 'I' ? imports : kind == 'E' ? exports : kind == 'C' ? changing : tables;
	}

	public IJCoParameterList getImportParameterList() {
		return imports;
	}

	public IJCoParameterList getExportParameterList() {
		return exports;
	}

	public IJCoParameterList getChangingParameterList() {
		return changing;
	}

	public IJCoParameterList getTableParameterList() {
		return tables;
	}

	/** Leaves each table on its first row. */
	public void execute() throws Exception {
		// Only these two functions run here, answered by SQL on the in-memory database, and any
		// other name throws, whereas a SAP system runs every function module it holds.
		switch (name) {
		case "/SAPDS/RFC_READ_TABLE2" -> readTable();
		case "BAPI_MONITOR_GETLIST" -> listBapis();
		default -> throw new Exception("Function " + name + " cannot be run in this SAP system");
		}
		tables.records.values().forEach(Record::firstRow);
	}

	private static String columns(List<Field> fields) {
		return fields.stream().map(f -> '"' + f.name + '"').collect(Collectors.joining(", "));
	}

	/**
	 * The FIELDS (all when none is given) of QUERY_TABLE's rows where the OPTIONS hold, padded and
	 * joined by DELIMITER, in the narrowest TBLOUT table that holds them.
	 */
	private void readTable() throws Exception {
		String table = imports.string("QUERY_TABLE").trim(), delimiter = imports.string("DELIMITER");
		Meta all = api.fields(table);
		if (all.fields.isEmpty()) {
			throw new Exception("TABLE_NOT_AVAILABLE: table " + table + " does not exist");
		}
		Record fields = tables.record("FIELDS");
		List<Field> read = new ArrayList<>();
		for (String field : fields.column("FIELDNAME")) {
			read.add(all.fields.get(all.index(field.trim())));
		}
		if (read.isEmpty()) {
			read = all.fields;
		}
		fields.clear();
		int width = -delimiter.length();
		for (Field f : read) {
			fields.appendRow();
			fields.setValue("FIELDNAME", f.name);
			fields.setValue("OFFSET", String.format("%06d", width + delimiter.length()));
			fields.setValue("LENGTH", String.format("%06d", f.length));
			fields.setValue("TYPE", switch (f.type) {
			case "NUMC" -> "N";
			case "DATS" -> "D";
			case "TIMS" -> "T";
			case "DEC", "CURR", "QUAN" -> "P";
			case "INT4" -> "I";
			default -> "C";
			});
			fields.setValue("FIELDTEXT", f.text);
			width += delimiter.length() + f.length;
		}
		Record out = null;
		for (Field parameter : tables.meta.fields) {
			if (parameter.name.startsWith("TBLOUT")) {
				Record r = tables.record(parameter.name);
				int size = r.meta.fields.get(0).length;
				r.clear();
				if (size >= width && (out == null || size < out.meta.fields.get(0).length)) {
					out = r;
				}
			}
		}
		if (!imports.string("NO_DATA").isBlank()) {
			return;
		}
		if (out == null) {
			throw new Exception("DATA_BUFFER_EXCEEDED: rows of " + width + " characters");
		}
		// The OPTIONS lines are joined and spliced into an H2 SQL WHERE clause, so an ABAP
		// condition works here only when it is also valid H2 SQL, such as MANDT = '100' but not
		// MANDT EQ '100'.
		String where = String.join(" ", tables.record("OPTIONS").column("TEXT"));
		for (Object[] row : api.query("SELECT " + columns(read) + " FROM \"" + table + '"'
				+ (where.isBlank() ? "" : " WHERE " + where))) {
			StringBuilder wa = new StringBuilder();
			for (int i = 0; i < row.length; i++) {
				int length = read.get(i).length;
				wa.append(i > 0 ? delimiter : "")
						.append(String.format("%-" + length + "s", row[i] == null ? "" : row[i]), 0, length);
			}
			out.rows.add(new Object[] { wa.toString() });
		}
	}

	/** All BAPIs of the BAPI directory; RETURN stays empty. */
	private void listBapis() throws Exception {
		Record list = tables.record("BAPILIST");
		list.clear();
		list.rows.addAll(api.query("SELECT " + columns(list.meta.fields) + " FROM BAPIDIR ORDER BY 1, 2"));
		exports.record("RETURN").clear();
	}

	static final class Params implements IJCoParameterList {
		final Meta meta = new Meta(List.of());
		final Map<String, Record> records = new HashMap<>();
		private final Map<String, Object> values = new HashMap<>();

		void add(Field parameter) {
			meta.fields.add(parameter);
			if (parameter.line != null) {
				records.put(parameter.name, new Record(parameter.line, parameter.kind == 'T'));
			}
		}

		Record record(String name) {
			Record record = records.get(name);
			if (record == null) {
				throw new IllegalArgumentException("No structure or table parameter " + name);
			}
			return record;
		}

		/** The value of a scalar parameter, empty when unset. */
		String string(String name) {
			Object value = values.get(name);
			return value == null ? "" : value.toString();
		}

		public IJCoListMetaData getListMetaData() {
			return meta;
		}

		public IJCoStructure getStructure(String name) {
			return record(name);
		}

		public IJCoTable getTable(String name) {
			return record(name);
		}

		public void setValue(String name, Object value) {
			if (records.containsKey(name)) {
				throw new IllegalArgumentException("Parameter " + name + " is not a scalar");
			}
			meta.index(name);
			values.put(name, value);
		}

		public void clear() {
			values.clear();
			records.values().forEach(Record::clear);
		}

		/** The scalar parameters. */
		public IJCoParameterFieldIterator getParameterFieldIterator() {
			Iterator<Field> scalars = meta.fields.stream().filter(f -> f.line == null).iterator();
			return new IJCoParameterFieldIterator() {
				public boolean hasNextField() {
					return scalars.hasNext();
				}

				public IJCoField nextField() {
					String name = scalars.next().name, value = string(name);
					return new IJCoField() {
						public String getName() {
							return name;
						}

						public String getString() {
							return value;
						}
					};
				}
			};
		}
	}
}
