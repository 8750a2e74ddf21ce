package com.zenriza.connector.sap.core.impl;

import com.zenriza.connector.sap.core.ISAPReverseAPI;
import com.zenriza.connector.sap.core.ISAPReverseAPI.WIDocFactory;
import com.zenriza.connector.sap.core.impl.Meta.Field;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Replacement for the SAP system reached through the SAP connector: functions and IDoc types as
 * its dictionary data describes them.
 */
final class SAPReverseAPI implements ISAPReverseAPI, WIDocFactory {
	/** Logon language of the texts. */
	private static final String LANG = "E";
	private static final String TEXT =
			" LEFT JOIN DD04T t ON t.ROLLNAME = e.ROLLNAME AND t.DDLANGUAGE = ?";
	private final Connection db;

	SAPReverseAPI(Connection db) {
		this.db = db;
	}

	/** Rows of a query as strings. */
	List<Object[]> query(String sql, Object... args) throws SQLException {
		try (PreparedStatement statement = db.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				statement.setObject(i + 1, args[i]);
			}
			try (ResultSet result = statement.executeQuery()) {
				List<Object[]> rows = new ArrayList<>();
				int count = result.getMetaData().getColumnCount();
				while (result.next()) {
					Object[] row = new Object[count];
					for (int i = 0; i < count; i++) {
						row[i] = result.getString(i + 1);
					}
					rows.add(row);
				}
				return rows;
			}
		}
	}

	/**
	 * Fields of a table or structure from DD03L in position order, without the .INCLUDE and .APPEND
	 * marker rows; none when it is unknown.
	 */
	Meta fields(String table) throws SQLException {
		return new Meta(query("SELECT d.FIELDNAME, d.DATATYPE, d.LENG, d.DECIMALS, d.ROLLNAME, e.DOMNAME,"
				+ " t.DDTEXT FROM DD03L d LEFT JOIN DD04L e ON e.ROLLNAME = d.ROLLNAME" + TEXT
				+ " WHERE d.TABNAME = ? AND d.FIELDNAME NOT LIKE '.%' ORDER BY d.POSITION", LANG, table));
	}

	/**
	 * A function exists when FUPARAREF has its parameters. A parameter is a structure, or a table of
	 * that line type, when its type has DD03L fields, else a scalar of a DD04L data element.
	 */
	public IJCoFunction createFunction(String name) throws SQLException {
		List<Object[]> parameters = query("SELECT PARAMETER, PARAMTYPE, STRUCTURE, OPTIONAL, PARAMTEXT"
				+ " FROM FUPARAREF WHERE FUNCNAME = ? ORDER BY POSITION", name);
		if (parameters.isEmpty()) {
			return null;
		}
		Function function = new Function(this, name);
		for (Object[] p : parameters) {
			String kind = (String) p[1], type = (String) p[2];
			Meta line = fields(type);
			Field field;
			if (line.fields.isEmpty()) {
				line = null;
				List<Object[]> element = query("SELECT e.ROLLNAME, e.DATATYPE, e.LENG, e.DECIMALS, e.ROLLNAME,"
						+ " e.DOMNAME, t.DDTEXT FROM DD04L e" + TEXT + " WHERE e.ROLLNAME = ?", LANG, type);
				if (element.isEmpty()) {
					throw new SQLException("Type " + type + " of parameter " + p[0] + " of " + name + " is unknown");
				}
				field = new Field(element.get(0));
			} else {
				field = new Field(new Object[] { "", kind.equals("T") ? "TABLE" : "STRUCTURE", "0", "0", type });
			}
			field.name = (String) p[0];
			field.text = (String) p[4];
			field.kind = kind.charAt(0);
			field.optional = "X".equals(p[3]);
			field.line = line;
			function.list(field.kind).add(field);
		}
		return function;
	}

	public WIDocFactory getIDocFactory() {
		return this;
	}

	public WIDocDocument createIDocDocument(String type) throws SQLException {
		return createIDocDocument(type, null);
	}

	/** The segments of the basic type, then those of the extension, each under its parent. */
	public WIDocDocument createIDocDocument(String basicType, String extension) throws SQLException {
		if (extension != null
				&& query("SELECT 1 FROM EDCIM WHERE CIMTYP = ? AND IDOCTYP = ?", extension, basicType).isEmpty()) {
			throw new SQLException("IDoc extension " + extension + " of basic type " + basicType + " is unknown");
		}
		List<Object[]> rows = query("SELECT s.SEGTYP, t.DDTEXT, s.OCCMIN, s.OCCMAX, s.PARSEG, s.IDOCTYP"
				+ " FROM IDOCSYN s LEFT JOIN DD02T t ON t.TABNAME = s.SEGTYP AND t.DDLANGUAGE = ?"
				+ " WHERE s.IDOCTYP IN (?, ?) ORDER BY s.IDOCTYP <> ?, s.NR", LANG, basicType, extension, basicType);
		if (rows.isEmpty() || !basicType.equals(rows.get(0)[5])) {
			throw new SQLException("IDoc type " + basicType + " is unknown");
		}
		Segment root = new Segment(new Object[] { extension == null ? basicType : extension, "", "1", "1" },
				new Meta(List.of()));
		Map<Object, Segment> segments = new HashMap<>(Map.of("", root));
		for (Object[] row : rows) {
			Segment segment = new Segment(row, fields((String) row[0]));
			segments.get(row[4]).children.add(segment);
			segments.put(row[0], segment);
		}
		return new WIDocDocument() {
			String client;

			public void setClient(String client) {
				this.client = client;
			}

			public WIDocSegment getRootSegment() {
				return root;
			}
		};
	}
}
