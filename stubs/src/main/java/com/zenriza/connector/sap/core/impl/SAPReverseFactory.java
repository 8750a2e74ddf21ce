package com.zenriza.connector.sap.core.impl;

import com.zenriza.connector.sap.core.ISAPReverseAPI;
import com.zenriza.connector.sap.core.ISAPReverseAPI.ISAPConnection;
import com.zenriza.connector.sap.core.ISAPReverseAPI.ISAPReverseFactory;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.h2.tools.RunScript;

/**
 * Replacement for the SAP system reached through the SAP connector. Each connection opens its own
 * in-memory H2 database, filled by sap-system.sql, from which the API computes its answers.
 */
public class SAPReverseFactory implements ISAPReverseFactory {

	public ISAPReverseAPI createAPI(ISAPConnection connection) {
		return new SAPReverseAPI(((SapConnection) connection).db);
	}

	/** Needs host, client and user, as a SAP logon does. */
	public ISAPConnection createConnection(Map<String, String> settings) throws Exception {
		for (String key : new String[] { "host", "client", "user" }) {
			String value = settings.get(key);
			if (value == null || value.isBlank()) {
				throw new IllegalArgumentException("SAP logon needs the connection setting " + key);
			}
		}
		// An unnamed in-memory database is private to this JDBC connection.
		Connection db = org.h2.Driver.load().connect("jdbc:h2:mem:", new Properties());
		try (Reader script = new InputStreamReader(
				SAPReverseFactory.class.getResourceAsStream("/sap-system.sql"), StandardCharsets.UTF_8)) {
			RunScript.execute(db, script);
		}
		return new SapConnection(db);
	}

	static final class SapConnection implements ISAPConnection {
		final Connection db;

		SapConnection(Connection db) {
			this.db = db;
		}

		public String createTID() {
			return UUID.randomUUID().toString().replace("-", "").substring(0, 24).toUpperCase();
		}

		public void close() throws Exception {
			db.close();
		}
	}
}
