package com.stambia.md.util;

import com.stambia.md.MdNode;

/**
 * Stand-in for the designer's metadata node factory.
 */
public class MdFactoryHelper {

	public static MdNode createMdNode(String defType) {
		return new MdNode(defType);
	}

	/** Creates the node and adds it under parent. */
	public static MdNode createMdNode(String defType, MdNode parent) {
		MdNode node = new MdNode(defType);
		parent.getNode().add(node);
		return node;
	}
}
