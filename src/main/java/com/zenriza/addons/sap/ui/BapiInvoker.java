/*
 * Sends the BAPI inputs the user entered into a SAP function call and reads the results back as
 * viewer rows, using a BapiControler's column layouts. The constructor finds the enclosing server
 * node. prepare then connects and creates the function if needed, and fills import, changing,
 * table and structure values. invoke executes the call, and the getOutput… methods read from the
 * same function object. So reads must follow invoke, which must follow prepare. cancel disconnects
 * and drops the function so that the next prepare rebuilds it.
 */
package com.zenriza.addons.sap.ui;

import com.zenriza.addons.sap.properties.SapConnectionComposite;
import com.zenriza.addons.sap.reverse.SAPFactoryProvider;
import com.zenriza.addons.sap.ui.EditableViewerUI.ColumnInfo;
import com.zenriza.addons.sap.ui.EditableViewerUI.Element;
import com.zenriza.addons.sap.ui.EditableViewerUI.IElement;
import com.zenriza.connector.sap.core.ISAPReverseAPI;
import com.zenriza.connector.sap.core.ISAPReverseAPI.IJCoField;
import com.zenriza.connector.sap.core.ISAPReverseAPI.IJCoFunction;
import com.zenriza.connector.sap.core.ISAPReverseAPI.IJCoParameterFieldIterator;
import com.zenriza.connector.sap.core.ISAPReverseAPI.IJCoParameterList;
import com.zenriza.connector.sap.core.ISAPReverseAPI.IJCoStructure;
import com.zenriza.connector.sap.core.ISAPReverseAPI.IJCoTable;
import com.zenriza.connector.sap.core.ISAPReverseAPI.ISAPConnection;
import com.stambia.md.MdNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BapiInvoker {
		
	 /**
	  * sapAPI, connection and function stay null until init runs.
	  */
	 ISAPReverseAPI sapAPI;
	 ISAPConnection connection; 
	 IJCoFunction function;
	 BapiControler controler;
	private MdNode sapServer;


	/**
	 * Climbs the containers until the server definition type matches. If no ancestor matches, the
	 * walk reaches a null container and throws NullPointerException.
	 */
	public BapiInvoker(MdNode bapi,BapiControler controler) {
		this.controler = controler;
		this.sapServer = bapi;		
		// walk up to the enclosing SAP server node
		while (!sapServer.getDefType().equals("com.stambia.appl.sap.server")){
			sapServer = (MdNode) sapServer.eContainer();
		}	
	}	
	
	/**
	 * Runs only while the connection or function is missing, so repeated prepare calls reuse them.
	 * A failure evaluating the module is ignored and leaves moduleName null.
	 */
	private void init() throws Exception {
		if (connection ==null || function ==null){
			connection = SapConnectionComposite.connect(sapServer,true,true);
			String moduleName = null;
			try {
				moduleName = sapServer.evaluate("@module");
			} catch (Exception e) {
				
			}			
			sapAPI = SAPFactoryProvider.INSTANCE.getReverseFactory(moduleName).createAPI(connection);
			// The name is upper-cased, so "bapi_user_get" becomes "BAPI_USER_GET".
			function = sapAPI.createFunction(controler.getBapiName().toUpperCase());		
		}
	}		
	

		public void prepare(List<IElement> parametersData, Map<String,List<IElement>> structureDatas,Map<String,List<IElement>> tableData) throws Exception
		{
		init();	
		IJCoParameterList paramList = function.getImportParameterList();				
		// Clearing first stops import values from an earlier run from lingering.
		paramList.clear();
		// Changing parameters share the import row (see SapReverse) but go to the changing list.
		IJCoParameterList changing = function.getChangingParameterList();
		List<String> changingNames = new ArrayList<String>();
		// The changing field names are gathered once so that each parameter below can be routed by
		// name.
		for (int j = 0; j < changing.getListMetaData().getFieldCount(); j++){
			changingNames.add(changing.getListMetaData().getName(j));
		}
		for (IElement e:parametersData){
			for (ColumnInfo i:e.getColumnInfo()){
				Object o = e.getValueForSAP(i.header);		
				// A null parameter is sent as an empty string, whereas the table and structure
				// loops skip nulls and leave the cleared field untouched.
				if (o==null){
					o = "";
				}
				(changingNames.contains(i.header) ? changing : paramList).setValue(i.header, o);
			}
		}
		for (String k:tableData.keySet()){
			IJCoTable table = function.getTableParameterList().getTable(k);
			// One row is appended per element, and nextRow is called after each element so the
			// next element writes to another row.
			table.clear();
			table.appendRows(tableData.get(k).size());
			for (IElement e:tableData.get(k)){
				for (ColumnInfo i:e.getColumnInfo()){
					Object o = e.getValueForSAP(i.header);
					if (o!=null){
						table.setValue(i.header, o);
					}
				}
				table.nextRow();
			}
		}
		
		for (String k:structureDatas.keySet()){
			// Structures come from the import list. When one key has several elements, they write
			// into the same structure, and later values overwrite earlier ones.
			IJCoStructure structure = function.getImportParameterList().getStructure(k);
			structure.clear();
			List<IElement> l = structureDatas.get(k);
			if (l!=null){
				for (IElement e:l){
					for (ColumnInfo i:e.getColumnInfo()){
						Object o = e.getValueForSAP(i.header);
						if (o!=null){
							structure.setValue(i.header, o);
						}
					}
				}
			}
		}
		
		
	}
	
	

	/**
	 * Only function is reset, but that alone is enough to make init reconnect on the next prepare.
	 */
	public void cancel() throws Exception {		
		SapConnectionComposite.disConnect(sapServer);	
		function =null;
	}

	/**
	 * Depends on prepare having created function.
	 */
	public void invoke() throws Exception {
		function.execute();
	}
	
	/**
	 * Reads from the first row and returns an empty list when there are no rows. Each value is
	 * concatenated with an empty string, so a null becomes the text "null".
	 */
	private List<IElement> getTablesData(String tableName,Collection<ColumnInfo> cols){		
		List<IElement> res = new ArrayList<IElement>();
		
		IJCoTable t = function.getTableParameterList().getTable(tableName);
		t.firstRow();
		if (t.getNumRows()<=0){
			return res;
		}
		do {
			Map<String,String> datas = new HashMap<String,String>();
			for (ColumnInfo i:cols){
				datas.put(i.header,""+ t.getValue(i.header));
			}
			res.add(new Element(cols,datas));
		} while (t.nextRow());
		return res;
		
	}
	/**
	 * Always returns exactly one element, built from the export structure with one value per
	 * controller column.
	 */
	private List<IElement> getStructureData(String structureName,Collection<ColumnInfo> cols){		
		List<IElement> res = new ArrayList<IElement>();		
		IJCoStructure structure = function.getExportParameterList().getStructure(structureName);		
			Map<String,String> datas = new HashMap<String,String>();
			for (ColumnInfo i:cols){
				datas.put(i.header,""+ structure.getValue(i.header));
			}
			res.add(new Element(cols,datas));
			return res ;
		
	}
	
	
	/**
	 * The same table names used for input are read back after the call.
	 */
	public Map<String, List<IElement>> getOutputTablesDatas(){
		Map<String, List<IElement>> res = new HashMap<String, List<IElement>>();
		for (String tname:controler.getTables().keySet()){
			res.put(tname,getTablesData(tname, controler.getTables().get(tname)));
		}
		return res;
	}

	

	public Map<String, List<IElement>> getOutputStructureDatas(){
		Map<String, List<IElement>> res = new HashMap<String, List<IElement>>();
		for (String tname:controler.getOutputStructures().keySet()){
			res.put(tname,getStructureData(tname, controler.getOutputStructures().get(tname)));
		}
		return res;	
	}
	
	
	/**
	 * Yields at most one element. When the controller has export columns, it copies every field in
	 * the export list, keyed by field name, not only the listed columns.
	 */
	public List<IElement> getOutputParameterDatas(){
		List<IElement> res = new ArrayList<IElement>();
		Map<String,String> datas = new HashMap<String,String>();
		if (!controler.getOutputParametersColumns().isEmpty()){
			IJCoParameterFieldIterator it = function.getExportParameterList().getParameterFieldIterator();
			while (it.hasNextField()){
				IJCoField f = it.nextField();
				datas.put(f.getName(), f.getString());
			}
			res.add(new Element(controler.outputParametersColumns,datas));
		}
		return res;
	}
	
	
	
}
