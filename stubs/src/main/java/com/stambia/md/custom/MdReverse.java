package com.stambia.md.custom;

import com.stambia.md.Attribute;
import com.stambia.md.MdNode;
import com.stambia.md.custom.exception.ReverseException;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stand-in for the designer's reverse base class: the methods the designer calls, and progress
 * reported on the console.
 */
public abstract class MdReverse {
	private static final Logger progress = LogManager.getLogger(MdReverse.class);

	public abstract void close();

	public abstract List<MdNode> doReverse(Object[] selectedChildren) throws ReverseException;

	public abstract AttributeRefResolver getAttributeRefResolver();

	public abstract List<String> getChildren(String type, String parentName, String nameFilter,
			String... typesFilter) throws ReverseException;

	public abstract List<Attribute> getMandatoryField();

	public abstract List<MdNode> getMdNodeChildren(String type, String parentName, String nameFilter,
			String... typesFilter) throws ReverseException;

	public abstract void setConf(String conf);

	public abstract void setConnection(Object connection) throws ReverseException;

	public abstract void setNode(MdNode node);

	protected void fireReverseStarted(Object[] objects, String title) {
		progress.info("{}: {}", title, Arrays.toString(objects));
	}

	protected void fireObjectReverseStarted(String object, String kind) {
		progress.info("{} {} ...", kind, object);
	}

	protected void fireObjectReverseEnded(String object, String kind) {
		progress.info("{} {} done", kind, object);
	}
}
