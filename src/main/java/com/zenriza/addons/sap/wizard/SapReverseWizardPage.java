/*
 * Wizard page that shows a SapReverseComposite built on the node given to the constructor, and
 * ignores the composite's page-complete and event callbacks.
 */
package com.zenriza.addons.sap.wizard;

import com.zenriza.addons.sap.properties.SapReverseComposite;
import com.zenriza.md.ui.editor.ui.MdWizardPage;
import com.stambia.md.MdNode;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class SapReverseWizardPage extends MdWizardPage {
    /**
     * Kept so the anonymous composite's getNode override can return the same node that was passed
     * to the superclass.
     */
    private MdNode server;
    private SapReverseComposite composite;

    public SapReverseWizardPage(String pageName, MdNode node) {
        super(pageName, node);
        this.server = node;
    }

    public void createControl(Composite parent) {
        composite = new SapReverseComposite(parent, SWT.NONE) {
            @Override
            public MdNode getNode() {
                return server;
            }

            // Left empty, so the composite's completion state never changes this page's
            // completion.
            @Override
            public void handePageComplete(boolean complete) {
                // Do nothing
            }

            @Override
            public void handleEvent() {
                // Do nothing
            }
        };
        // JFace expects createControl to set the page control.
        setControl(composite);
    }
}
