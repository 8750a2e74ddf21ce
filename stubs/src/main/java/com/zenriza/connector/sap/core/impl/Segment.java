package com.zenriza.connector.sap.core.impl;

import com.zenriza.connector.sap.core.ISAPReverseAPI.WIDocRecordMetaData;
import com.zenriza.connector.sap.core.ISAPReverseAPI.WIDocSegment;
import com.zenriza.connector.sap.core.ISAPReverseAPI.WIDocSegmentMetaData;
import com.zenriza.connector.sap.core.impl.Meta.Field;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the SAP system reached through the SAP connector: an IDoc segment, its child
 * segments and its fields (the DD03L fields of the segment's structure).
 */
final class Segment implements WIDocSegment, WIDocSegmentMetaData, WIDocRecordMetaData {
	final List<Segment> children = new ArrayList<>();
	private final String type, text;
	private final long min, max;
	private final Meta meta;

	/** From a row of segment type, text, minimum and maximum occurrence. */
	Segment(Object[] row, Meta meta) {
		type = (String) row[0];
		text = row[1] == null ? "" : (String) row[1];
		min = Long.parseLong((String) row[2]);
		max = Long.parseLong((String) row[3]);
		this.meta = meta;
	}

	private Field field(int index) {
		return meta.fields.get(index);
	}

	public WIDocSegmentMetaData getSegmentMetaData() {
		return this;
	}

	public WIDocSegmentMetaData[] getChildren() {
		return children.toArray(new WIDocSegmentMetaData[0]);
	}

	public String getType() {
		return type;
	}

	public String getDescription() {
		return text;
	}

	public long getMinOccurrence() {
		return min;
	}

	public long getMaxOccurrence() {
		return max;
	}

	public WIDocRecordMetaData getRecordMetaData() {
		return this;
	}

	public int getNumFields() {
		return meta.getFieldCount();
	}

	public boolean isDatatypeDecimal(int index) {
		return List.of("DEC", "CURR", "QUAN").contains(field(index).type);
	}

	public int getLength(int index) {
		return field(index).length;
	}

	public int getInternalLength(int index) {
		return field(index).length;
	}

	/** A decimal field's output adds its decimals and the decimal point. */
	public int getOutputLength(int index) {
		return isDatatypeDecimal(index) ? field(index).length + field(index).decimals + 1 : field(index).length;
	}

	public String getDataElementName(int index) {
		return field(index).element;
	}

	public String getDomainName(int index) {
		return field(index).domain;
	}

	public String getName(int index) {
		return field(index).name;
	}

	public String getDataTypeName(int index) {
		return field(index).type;
	}

	public String getDescription(int index) {
		return field(index).text;
	}
}
