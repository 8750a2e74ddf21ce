/*
 * Drives the SAP reverse wizard on a sample server node: text typed into the page's second child
 * must end up as the server's reverseLanguage attribute, and a later reverse browse of tables
 * matching T* must return T002 with the description Sprachenschlüssel.
 */
package com.zenriza.addons.sap.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.stambia.md.MdNode;
import example.DesignerExample;

import java.util.Iterator;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class SapReverseWizardPageTest {

    @Test
    void languageTypedOnThePageIsUsedByTheNextBrowse() throws Exception {
        DesignerExample.start();
        MdNode server = DesignerExample.server(null);
        // Display.getDefault creates the SWT display on this thread if none exists yet, and the
        // dialog's shells need one.
        Display.getDefault();
        WizardDialog dialog = DesignerExample.reverseWizard(server);
        try {
            dialog.create();
            Composite page = (Composite) dialog.getCurrentPage().getControl();
            ((Text) page.getChildren()[1]).setText("DE");
        } finally {
            dialog.close();
        }
        assertEquals("DE", server.getAttributeValueByShortCode("reverseLanguage"));
        String text = null;
        // Each returned top node is searched at every depth, since T002 may sit anywhere below it.
        for (MdNode top : DesignerExample.browse(DesignerExample.reverse(server), "table", "T*")) {
            for (Iterator<?> it = top.eAllContents(); it.hasNext();) {
                MdNode node = (MdNode) it.next();
                if ("T002".equals(node.getName())) {
                    text = node.getAttributeValueByShortCode("description");
                }
            }
        }
        assertEquals("Sprachenschlüssel", text);
    }
}
