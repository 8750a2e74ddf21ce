package com.zenriza.md.ui.editor.ui;

import com.stambia.md.MdNode;

import org.eclipse.jface.wizard.WizardPage;

/**
 * Stand-in for the designer's wizard page on a metadata node.
 */
public abstract class MdWizardPage extends WizardPage {
	protected final MdNode node;

	protected MdWizardPage(String pageName, MdNode node) {
		super(pageName);
		this.node = node;
	}
}
