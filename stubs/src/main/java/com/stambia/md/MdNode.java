package com.stambia.md;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * Stand-in for the designer's metadata node: a typed, named node with attributes, held in an EMF
 * containment tree.
 */
public class MdNode extends MinimalEObjectImpl.Container {
	private final String defType;
	private String name;
	private BigInteger position;
	private MdNode parent;
	private MdNode substituteContainer;
	/** One store for attributes, whether named by short code or by XML name. */
	private final Map<String, String> attributes = new LinkedHashMap<>();

	/** Containment list: an added node leaves its former parent; a node already here is not added twice. */
	private final EList<MdNode> children = new BasicEList<MdNode>() {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean isUnique() {
			return true;
		}

		@Override
		protected void didAdd(int index, MdNode node) {
			if (node.parent != null && node.parent != MdNode.this) {
				node.parent.children.remove(node);
			}
			node.parent = MdNode.this;
		}

		@Override
		protected void didRemove(int index, MdNode node) {
			node.parent = null;
		}
	};

	public MdNode(String defType) {
		this.defType = defType;
	}

	public String getDefType() {
		return defType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public BigInteger getPosition() {
		return position;
	}

	public void setPosition(BigInteger position) {
		this.position = position;
	}

	public EList<MdNode> getNode() {
		return children;
	}

	public List<MdNode> getNodeByCode(String type) {
		return children.stream().filter(n -> n.defType.equals(type)).collect(Collectors.toList());
	}

	public MdNode getNodeByName(String type, String nodeName) {
		for (MdNode n : getNodeByCode(type)) {
			if (nodeName.equals(n.name)) {
				return n;
			}
		}
		return null;
	}

	/**
	 * The byXmlName flag is ignored here, so short codes and XML names share one map, unlike the
	 * designer's node, where a short code and an XML name are separate keys; a null value removes
	 * the entry.
	 */
	public void setAttribute(String attributeName, String value, boolean byXmlName) {
		if (value == null) {
			attributes.remove(attributeName);
		} else {
			attributes.put(attributeName, value);
		}
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public String getAttributeValueByShortCode(String attributeName) {
		return attributes.get(attributeName);
	}

	public String getAttributeValueByXmlName(String attributeName) {
		return attributes.get(attributeName);
	}

	/** Evaluates an attribute reference such as "@module". */
	public String evaluate(String expression) throws XPathExpressionException {
		// Only a reference of the form @name is read here, from this node's own attributes; any
		// other XPath expression throws, where the designer's node evaluates it.
		if (!expression.startsWith("@")) {
			throw new XPathExpressionException("Unsupported expression: " + expression);
		}
		return attributes.get(expression.substring(1));
	}

	/** Resolves the designer's named expressions from this node and its ancestors. */
	public Object evaluateXpathExpression(String expressionName) throws XPathExpressionException {
		switch (expressionName) {
		case "ABAP_NAME":
			MdNode bapi = ancestor("com.stambia.appl.sap.bapi");
			return bapi == null ? null : bapi.attributes.get("abapName");
		case "COMPONENT_NAME":
			MdNode component = ancestor("com.stambia.appl.sap.component");
			return component == null ? null : component.name;
		case "INTERNAL_REVERSE_LANGUAGE":
			MdNode server = ancestor("com.stambia.appl.sap.server");
			return server == null ? null : server.attributes.get("reverseLanguage");
		default:
			throw new XPathExpressionException("Unknown expression: " + expressionName);
		}
	}

	/** This node or its nearest container of the given type. */
	private MdNode ancestor(String type) {
		MdNode n = this;
		while (n != null && !n.defType.equals(type)) {
			n = n.parent;
		}
		return n;
	}

	public MdNode getSubstituteContainer() {
		return substituteContainer;
	}

	public void setSubstituteContainer(MdNode substituteContainer) {
		this.substituteContainer = substituteContainer;
	}

	@Override
	public EObject eContainer() {
		return parent;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public EList<EObject> eContents() {
		return (EList) children;
	}
}
