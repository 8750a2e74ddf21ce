/*
 * Metadata action that opens the BAPI wizard for the given node. Any exception from building or
 * launching the wizard is logged as a warning, and the action always returns null.
 */
package com.zenriza.addons.sap.ui;

import com.stambia.md.MdNode;
import com.stambia.md.custom.IExecute;
import com.stambia.md.custom.exception.ExecuteException;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BapiInvokeAction implements IExecute {
    private final Logger logger = LogManager.getLogger(BapiInvokeAction.class);    
	@Override
	public Object run(Object object, String configuration,Map<String,String> params) throws ExecuteException {

		// This cast sits outside the try block, so a non-MdNode object throws ClassCastException
		// to the caller.
		MdNode node = (MdNode) object;
		try {
			BapiWizard wiz = new BapiWizard(node);
			wiz.launch();
		} catch (Exception e) {
			logger.warn("unexpected", e);
		} 
		return null;

	}
}
