/*
 * One test opens BapiWizard through BapiInvokeAction and drives it from a timer that is scheduled
 * before the modal dialog opens. The timer waits until the dialog is visible and laid out, presses
 * Next, edits a cell, adds rows, and then checks the output tables. The static helpers find
 * viewers by their label, tables, and visible buttons in the widget tree, and the result is
 * carried back to the test thread through failure. The other test skips the UI and checks that a
 * structure cell set on the controller's data reaches the function through prepare.
 */
package com.zenriza.addons.sap.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.stambia.md.MdNode;
import com.zenriza.addons.sap.ui.EditableViewerUI.IElement;
import example.DesignerExample;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class BapiWizardTest {

	/** Browses and reverses the function as the example does, and returns its node. */
	static MdNode bapi(String name) throws Exception {
		DesignerExample.start();
		MdNode bapi = DesignerExample.reversedBapi(DesignerExample.server(null), name);
		assertNotNull(bapi, name + " not reversed");
		return bapi;
	}

	/** The viewers under a control, by title. */
	static void viewers(Control c, Map<String, EditableViewerUI> found) {
		if (c instanceof EditableViewerUI) {
			// The title comes from the viewer's first child, its label, and the table is its
			// second child (see tables). The search does not descend into a viewer.
			found.put(((Label) ((EditableViewerUI) c).getChildren()[0]).getText(), (EditableViewerUI) c);
		} else if (c instanceof Composite) {
			for (Control child : ((Composite) c).getChildren()) {
				viewers(child, found);
			}
		}
	}

	static Map<String, Table> tables(WizardDialog dialog) {
		Map<String, EditableViewerUI> viewers = new HashMap<>();
		viewers(dialog.getCurrentPage().getControl(), viewers);
		Map<String, Table> tables = new HashMap<>();
		viewers.forEach((title, v) -> tables.put(title, (Table) v.getChildren()[1]));
		return tables;
	}

	static Control find(Control c, Class<?> type, String text) {
		// text is compared only by casting to Button, so it must be null for any other type.
		// Invisible controls are skipped, which keeps out the buttons on a hidden page.
		if (type.isInstance(c) && c.isVisible() && (text == null || text.equals(((Button) c).getText()))) {
			return c;
		}
		for (Control child : c instanceof Composite ? ((Composite) c).getChildren() : new Control[0]) {
			Control f = find(child, type, text);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	static void press(Control button) {
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** Adds a row with the Add button under the table and sets one cell of it. */
	static void addRow(Table table, String header, String value) {
		// A viewer's children are its label, its table and, only when growable, its button bar,
		// whose first button is Add. The value is set on the new element directly, without a
		// viewer refresh.
		press(((Composite) table.getParent().getChildren()[2]).getChildren()[0]);
		((IElement) table.getItem(table.getItemCount() - 1).getData()).setValue(header, value);
	}

	static String row(Table table, int index) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < table.getColumnCount(); i++) {
			s.append(i > 0 ? "|" : "").append(table.getItem(index).getText(i));
		}
		return s.toString();
	}

	@Test
	void readsTableThroughTheWizard() throws Exception {
		MdNode bapi = bapi("/SAPDS/RFC_READ_TABLE2");
		Display display = Display.getDefault();
		Throwable[] failure = { new AssertionError("the wizard was not driven") };
		// The timer gives up one minute after scheduling and then goes on to the checks, which
		// fail.
		long end = System.currentTimeMillis() + 60000;
		display.timerExec(100, new Runnable() {
			public void run() {
				WizardDialog dialog = null;
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof WizardDialog && shell.isVisible()) {
						dialog = (WizardDialog) shell.getData();
					}
				}
				Table parameters = dialog == null ? null : tables(dialog).get("Import parameters");
				// The timer polls every 100 ms until a visible dialog has an Import parameters
				// table whose first cell has a positive width, that is, once it has been laid out.
				if ((parameters == null || parameters.getItem(0).getBounds(0).width <= 0) && System.currentTimeMillis() < end) {
					display.timerExec(100, this);
					return;
				}
				try {
					Shell shell = dialog.getShell();
					// The first Next runs the function with empty parameters, so it fails. The
					// wizard stays on the input page and shows the function's error there.
					press(find(shell, Button.class, "&Next >"));
					assertEquals("input", dialog.getCurrentPage().getName());
					assertTrue(dialog.getCurrentPage().getErrorMessage().contains("TABLE_NOT_AVAILABLE"));

					// QUERY_TABLE through the cell editor, as typed; rows through Add.
					Rectangle cell = parameters.getItem(0).getBounds(0);
					// A left-button mouse down inside column 0 of the selected row opens the
					// cell's text editor, which find then locates inside the table.
					Event click = new Event();
					click.button = 1;
					click.x = cell.x + 2;
					click.y = cell.y + 2;
					parameters.setSelection(0);
					parameters.notifyListeners(SWT.MouseDown, click);
					Text editor = (Text) find(parameters, Text.class, null);
					editor.setText("T002");
					// DefaultSelection commits the typed text through TextEditing.setValue.
					editor.notifyListeners(SWT.DefaultSelection, new Event());
					Map<String, Table> in = tables(dialog);
					addRow(in.get("FIELDS"), "FIELDNAME", "LAISO");
					addRow(in.get("FIELDS"), "FIELDNAME", "SPRAS");
					addRow(in.get("OPTIONS"), "TEXT", "LAISO = 'DE'");
					press(find(shell, Button.class, "&Next >"));

					assertEquals("output", dialog.getCurrentPage().getName());
					assertNull(dialog.getErrorMessage());
					Map<String, Table> out = tables(dialog);
					Table fields = out.get("FIELDS");
					// Each expected row joins the row's column texts with "|" in column order.
					assertEquals(2, fields.getItemCount());
					assertEquals("LAISO|000000|000002|C|2-Character SAP Language Code", row(fields, 0));
					assertEquals("SPRAS|000002|000001|C|Language Key", row(fields, 1));
					assertEquals(1, out.get("TBLOUT128").getItemCount());
					assertEquals("DED", row(out.get("TBLOUT128"), 0));
					failure[0] = null;
				} catch (Throwable t) {
					failure[0] = t;
				} finally {
					// Disposing every shell closes the dialog, so the run call below returns
					// whether the checks passed or failed.
					for (Shell shell : display.getShells()) {
						shell.dispose();
					}
				}
			}
		});
		new BapiInvokeAction().run(bapi, null, new HashMap<>());
		// The failure recorded in the timer is rethrown here on the test's own thread.
		if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
	}

	@Test
	void structureRowReachesTheFunction() throws Exception {
		MdNode bapi = bapi("Z_BAPI_CUSTOMER_MAINTAIN");
		BapiControler controler = new BapiControler();
		controler.setMdNode(bapi);
		BapiInvoker invoker = new BapiInvoker(bapi, controler);
		Map<String, List<IElement>> structures = controler.getInputStructureData();
		// The input structure is a single row at index 0.
		structures.get("CUSTOMERDATA").get(0).setValue("NAME1", "Becker KG");
		invoker.prepare(controler.getInputParameterData(), structures, controler.getInputTableData());
		assertEquals("Becker KG", invoker.function.getImportParameterList().getStructure("CUSTOMERDATA").getString("NAME1"));
	}
}
