package com.zenriza.connector.sap.core;

import java.util.Map;

/**
 * Stand-in for the SAP connector's reverse API, written from the add-on's calls. Its
 * implementation, com.zenriza.connector.sap.core.impl.SAPReverseFactory, is a replacement for the
 * SAP system.
 */
public interface ISAPReverseAPI {

	/** Returns null when the system has no function of that name. */
	IJCoFunction createFunction(String name) throws Exception;

	WIDocFactory getIDocFactory() throws Exception;

	interface ISAPReverseFactory {
		ISAPReverseAPI createAPI(ISAPConnection connection) throws Exception;

		/** Opens a connection with the settings read from the SAP server node. */
		ISAPConnection createConnection(Map<String, String> settings) throws Exception;
	}

	interface ISAPConnection {
		String createTID() throws Exception;

		void close() throws Exception;
	}

	interface IJCoFunction {
		IJCoParameterList getImportParameterList();

		IJCoParameterList getExportParameterList();

		IJCoParameterList getChangingParameterList();

		IJCoParameterList getTableParameterList();

		void execute() throws Exception;
	}

	interface IJCoParameterList {
		IJCoListMetaData getListMetaData();

		IJCoStructure getStructure(String name);

		IJCoTable getTable(String name);

		void setValue(String name, Object value);

		void clear();

		IJCoParameterFieldIterator getParameterFieldIterator();
	}

	interface IJCoMetaData {
		int getFieldCount();

		String getName(int index);

		String getTypeAsString(int index);

		int getDecimals(int index);

		int getLength(int index);

		String getDescription(int index);
	}

	interface IJCoListMetaData extends IJCoMetaData {
		boolean isStructure(int index);

		boolean isImport(int index);

		boolean isExport(int index);

		boolean isChanging(int index);

		boolean isTable(int index);

		boolean isOptional(int index);
	}

	interface IJCoStructure {
		IJCoMetaData getMetaData();

		String getString(String name);

		Object getValue(String name);

		void setValue(String name, Object value);

		void clear();
	}

	interface IJCoTable extends IJCoStructure {
		int getNumRows();

		int getNumColumns();

		void setRow(int row);

		boolean nextRow();

		void firstRow();

		void appendRow();

		void appendRows(int count);
	}

	interface IJCoParameterFieldIterator {
		boolean hasNextField();

		IJCoField nextField();
	}

	interface IJCoField {
		String getName();

		String getString();
	}

	interface WIDocFactory {
		WIDocDocument createIDocDocument(String type) throws Exception;

		WIDocDocument createIDocDocument(String basicType, String extension) throws Exception;
	}

	interface WIDocDocument {
		void setClient(String client);

		WIDocSegment getRootSegment();
	}

	interface WIDocSegment {
		WIDocSegmentMetaData getSegmentMetaData();
	}

	interface WIDocSegmentMetaData {
		WIDocSegmentMetaData[] getChildren();

		String getType();

		String getDescription();

		long getMinOccurrence();

		long getMaxOccurrence();

		WIDocRecordMetaData getRecordMetaData();
	}

	interface WIDocRecordMetaData {
		int getNumFields();

		boolean isDatatypeDecimal(int index);

		int getLength(int index);

		int getInternalLength(int index);

		int getOutputLength(int index);

		String getDataElementName(int index);

		String getDomainName(int index);

		String getName(int index);

		String getDataTypeName(int index);

		String getDescription(int index);
	}
}
