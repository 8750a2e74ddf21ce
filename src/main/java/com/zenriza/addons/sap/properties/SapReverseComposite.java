package com.zenriza.addons.sap.properties;

import com.stambia.md.MdNode;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Reverse settings of a SAP server node: the ISO code of the language of the reversed
 * descriptions. Each change is written to the node at once.
 */
public abstract class SapReverseComposite extends Composite {

	/** Reads the setting from getNode(), which must be usable during construction. */
	public SapReverseComposite(Composite parent, int style) {
		super(parent, style);
		setLayout(new GridLayout(2, false));
		Label label = new Label(this, SWT.NONE);
		label.setText("Reverse language:");
		Text language = new Text(this, SWT.BORDER);
		language.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		language.setToolTipText("ISO code such as EN or DE. When empty or unknown to SAP, E is used.");
		String value = getNode().getAttributeValueByShortCode("reverseLanguage");
		language.setText(value == null ? "" : value);
		language.addModifyListener(e -> {
			// An empty text clears the setting.
			getNode().setAttribute("reverseLanguage", language.getText().isEmpty() ? null : language.getText(), false);
			handleEvent();
			handePageComplete(true);
		});
	}

	/** The SAP server node whose settings are shown. */
	public abstract MdNode getNode();

	public abstract void handePageComplete(boolean complete);

	/** Called after each change written to the node. */
	public abstract void handleEvent();
}
