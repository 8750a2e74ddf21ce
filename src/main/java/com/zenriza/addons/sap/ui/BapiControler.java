/*
 * Turns a BAPI metadata node into column layouts and empty input rows for editable viewers.
 * setMdNode must be called first. It reads the BAPI name and five optional containers: import
 * parameters, tables, import structures, export parameters and export structures. For each, it
 * builds one column per field child, and for tables and structures it keys these by child name
 * beside their description tooltips. The getters hand out these results, and the get…Data methods
 * build new row holders from them for callers to fill.
 */
package com.zenriza.addons.sap.ui;

import com.zenriza.addons.sap.ui.EditableViewerUI.ColumnInfo;
import com.zenriza.addons.sap.ui.EditableViewerUI.DataType;
import com.zenriza.addons.sap.ui.EditableViewerUI.Element;
import com.zenriza.addons.sap.ui.EditableViewerUI.IElement;
import com.stambia.md.MdNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BapiControler {


	/**
	 * Every collection field stays null until setMdNode runs. After that it holds either a new
	 * mutable collection or an immutable empty one when its container is absent.
	 */
	List<ColumnInfo> inputParametersColumns;	
	Map<String,List<ColumnInfo> > _tables;
	Map<String,String > _tablesTooltips;	
	Map<String,List<ColumnInfo> > inputStructure;	
	Map<String,String > inputStructureTooltips;	
	List<ColumnInfo> outputParametersColumns;	
	Map<String,String > outputStructureTooltips;
	Map<String,List<ColumnInfo> > outputStructures;	
	String bapiName;

	/**
	 * Returns the first child with the given definition code, or null if there is none; any
	 * further matches are ignored.
	 */
	private MdNode getNode(MdNode node,String deftype ){
		List<MdNode> l = node.getNodeByCode(deftype);
		if (l.isEmpty()){
			return null;
		}
		return l.get(0);		
	}

	/**
	 * Calling this again replaces every field, so earlier layouts are not merged with new ones.
	 */
	public void setMdNode(MdNode node){
		this.bapiName = node.getAttributeValueByShortCode("abapName");
		MdNode params = getNode(node, "com.stambia.appl.sap.bapi.importParameterContainer");
		if (params!=null){
			this.inputParametersColumns = getColumnInfos(params);
		} else {
			this.inputParametersColumns = Collections.emptyList();
		}
		MdNode tables = getNode(node, "com.stambia.appl.sap.bapi.tableContainer");
		if (tables!=null){
			this._tables = new HashMap<String, List<ColumnInfo>>();
			this._tablesTooltips = new HashMap<String, String>();
			// Two tables with the same name share one key, and the later one overwrites both its
			// columns and its tooltip.
			for (MdNode n:tables.getNodeByCode("com.stambia.appl.sap.bapi.table")){
				this._tables.put(n.getName(), getColumnInfos(n));
				this._tablesTooltips.put(n.getName(), n.getAttributeValueByShortCode("description"));
			}
		} else {
			this._tables = Collections.emptyMap();
			this._tablesTooltips = Collections.emptyMap();
		}
		MdNode structures = getNode(node, "com.stambia.appl.sap.bapi.importStructureContainer");
		if (structures!=null){
			this.inputStructure = new HashMap<String, List<ColumnInfo>>();
			this.inputStructureTooltips = new HashMap<String, String>();
			for (MdNode n:structures.getNodeByCode("com.stambia.appl.sap.bapi.structure")){
				this.inputStructure.put(n.getName(), getColumnInfos(n));
				this.inputStructureTooltips.put(n.getName(), n.getAttributeValueByShortCode("description"));
			}						
		} else {
			this.inputStructure =  Collections.emptyMap();
			this.inputStructureTooltips = Collections.emptyMap();
		}
		

		
		MdNode oparams = getNode(node, "com.stambia.appl.sap.bapi.exportParameterContainer");		
		if (oparams!=null){
			this.outputParametersColumns = getColumnInfos(oparams);
		} else {
			this.outputParametersColumns = Collections.emptyList();
		}
		MdNode ostructures = getNode(node, "com.stambia.appl.sap.bapi.exportStructureContainer");
		if (ostructures!=null){
			this.outputStructures = new HashMap<String, List<ColumnInfo>>();
			this.outputStructureTooltips = new HashMap<String, String>();
			// Export structures use the same child code as import structures, but they are read
			// from a different container, so the two maps never mix.
			for (MdNode n:ostructures.getNodeByCode("com.stambia.appl.sap.bapi.structure")){
				this.outputStructures.put(n.getName(), getColumnInfos(n));
				this.outputStructureTooltips.put(n.getName(), n.getAttributeValueByShortCode("description"));
			}
		} else {
			this.outputStructures = Collections.emptyMap();
			this.outputStructureTooltips = Collections.emptyMap();
		}
		
	}
	
	/**
	 * Every field is typed STRING whatever its SAP type, and its header is the field name, which
	 * later serves as the SAP field key. Columns keep the children's order.
	 */
	private  List<ColumnInfo> getColumnInfos(MdNode node){
		List<ColumnInfo> l= new ArrayList<ColumnInfo>();
		for (MdNode n:node.getNodeByCode("com.stambia.appl.sap.bapi.field")){
			l.add(new  ColumnInfo(n.getName(), DataType.STRING, n.getAttributeValueByShortCode("description")));
		}
		return l;
	}


	/**
	 * The getters return the internal collections directly. Changes made by a caller therefore
	 * alter this controller, and the immutable empty ones throw if modified.
	 */
	public List<ColumnInfo> getInputParametersColumns() {
		return inputParametersColumns;
	}

	public Map<String, List<ColumnInfo>> getTables() {
		return _tables;
	}

	public Map<String, List<ColumnInfo>> getInputStructure() {
		return inputStructure;
	}

	public List<ColumnInfo> getOutputParametersColumns() {
		return outputParametersColumns;
	}

	public Map<String, List<ColumnInfo>> getOutputStructures() {
		return outputStructures;
	}


	public String getBapiName() {
		return bapiName;
	}

	public Map<String, String> getTablesTooltips() {
		return _tablesTooltips;
	}

	public Map<String, String> getInputStructureTooltips() {
		return inputStructureTooltips;
	}

	public Map<String, String> getOutputStructureTooltips() {
		return outputStructureTooltips;
	}
	
	
	
	/**
	 * Each table gets an empty list for the caller to fill with rows, so a BAPI with no tables
	 * yields an empty map.
	 */
	public Map<String,List<IElement>> getInputTableData(){
		Map<String,List<IElement>> map = new HashMap<String, List<IElement>>();
		for (String tName:getTables().keySet()){
			map.put(tName,new ArrayList<IElement>());
		}
		return map;
		
	}
	
	/**
	 * Yields at most one row: a single element holding all input parameter columns and an empty
	 * value map. If there are no columns, it yields no row.
	 */
	public List<IElement> getInputParameterData(){
		List<IElement> l = new ArrayList<IElement>();
		List<ColumnInfo> cols = getInputParametersColumns();
		if (!cols.isEmpty()){
			l.add(new Element(cols, new HashMap<String, String>()));
		}
		return l;
	}

	
	/**
	 * A structure with null or no columns gets no key at all, unlike tables. For example,
	 * structure A with two fields and structure B with none give a map holding only A.
	 */
	public Map<String,List<IElement>> getInputStructureData(){
		Map<String,List<IElement>> map = new HashMap<String, List<IElement>>();
		for (String tName:getInputStructure().keySet()){
			List<IElement> l = new ArrayList<IElement>();
			List<ColumnInfo> cols = getInputStructure().get(tName);
			if (cols!=null && !cols.isEmpty()){
				l.add(new Element(
						cols,
						new HashMap<String, String>()));
				map.put(tName, l);
			}
		}
		return map;
		
	}
}
