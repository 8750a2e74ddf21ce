package com.zenriza.addons.sap.properties;

import com.zenriza.addons.sap.reverse.SAPFactoryProvider;
import com.zenriza.connector.sap.core.ISAPReverseAPI.ISAPConnection;
import com.stambia.md.MdNode;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens the SAP connection of a SAP server node through the connector factory of the server's
 * module, with the connection settings read from the node's attributes, and keeps one connection
 * per server node until disConnect.
 */
public class SapConnectionComposite {

	private static final String[] SETTINGS = { "host", "systemNumber", "client", "user", "password" };

	private static final Map<MdNode, ISAPConnection> connections = new HashMap<>();

	/**
	 * With reuse, the connection kept for this server is returned when there is one. With keep, a
	 * newly opened connection is kept for the next calls, in place of the former one.
	 */
	public static synchronized ISAPConnection connect(MdNode server, boolean reuse, boolean keep)
			throws Exception {
		ISAPConnection connection = connections.get(server);
		if (reuse && connection != null) {
			return connection;
		}
		Map<String, String> settings = new HashMap<>();
		for (String setting : SETTINGS) {
			settings.put(setting, server.getAttributeValueByShortCode(setting));
		}
		connection = SAPFactoryProvider.INSTANCE.getReverseFactory(server.evaluate("@module"))
				.createConnection(settings);
		if (keep) {
			disConnect(server);
			connections.put(server, connection);
		}
		return connection;
	}

	public static synchronized void disConnect(MdNode server) throws Exception {
		ISAPConnection connection = connections.remove(server);
		if (connection != null) {
			connection.close();
		}
	}
}
