package com.zenriza.addons.sap.ui;

import com.zenriza.addons.sap.ui.EditableViewerUI.ColumnInfo;
import com.zenriza.addons.sap.ui.EditableViewerUI.IElement;
import com.stambia.md.MdNode;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Invokes one BAPI: the first page takes the import parameters, import structures and table
 * rows; Next runs the function, and the second page shows the export parameters, export
 * structures and tables it returned.
 */
public class BapiWizard extends Wizard {
	private final Logger logger = LogManager.getLogger(BapiWizard.class);
	private final BapiControler controler = new BapiControler();
	private final BapiInvoker invoker;
	private final List<IElement> parameters;
	private final Map<String, List<IElement>> structures;
	private final Map<String, List<IElement>> tables;
	private final WizardPage inputPage;
	private final WizardPage outputPage;
	private Composite outputContent;

	public BapiWizard(MdNode bapi) {
		controler.setMdNode(bapi);
		invoker = new BapiInvoker(bapi, controler);
		parameters = controler.getInputParameterData();
		structures = controler.getInputStructureData();
		tables = controler.getInputTableData();
		setWindowTitle(controler.getBapiName());
		inputPage = new WizardPage("input") {
			public void createControl(Composite parent) {
				Composite c = content(parent);
				setControl(c.getParent());
				addViewer(c, "Import parameters", controler.getInputParametersColumns(), parameters, true);
				addViewers(c, structures, controler.getInputStructure(), controler.getInputStructureTooltips(), true, false);
				addViewers(c, tables, controler.getTables(), controler.getTablesTooltips(), true, true);
				fit(c);
			}
		};
		inputPage.setTitle(controler.getBapiName());
		inputPage.setDescription("Fill the import values, then press Next to call the function.");
		outputPage = new WizardPage("output") {
			public void createControl(Composite parent) {
				outputContent = content(parent);
				setControl(outputContent.getParent());
			}
		};
		outputPage.setTitle(controler.getBapiName());
		outputPage.setDescription("Values returned by the function.");
		addPage(inputPage);
		addPage(outputPage);
	}

	/** Opens the wizard modally over the active shell of the current display. */
	public void launch() {
		new WizardDialog(Display.getCurrent().getActiveShell(), this) {
			@Override
			protected void nextPressed() {
				if (getCurrentPage() != inputPage || call()) {
					super.nextPressed();
				}
			}
		}.open();
	}

	/** Runs the function and shows its results; a failure stays on the first page as its error message. */
	private boolean call() {
		try {
			invoker.prepare(parameters, structures, tables);
			invoker.invoke();
			for (Control child : outputContent.getChildren()) {
				child.dispose();
			}
			addViewer(outputContent, "Export parameters", controler.getOutputParametersColumns(), invoker.getOutputParameterDatas(), false);
			addViewers(outputContent, invoker.getOutputStructureDatas(), controler.getOutputStructures(),
					controler.getOutputStructureTooltips(), false, false);
			addViewers(outputContent, invoker.getOutputTablesDatas(), controler.getTables(), controler.getTablesTooltips(), false, false);
			fit(outputContent);
		} catch (Exception e) {
			inputPage.setErrorMessage(e.getMessage() == null ? e.toString() : e.getMessage());
			return false;
		}
		inputPage.setErrorMessage(null);
		return true;
	}

	/** Finish is offered once the function has run, on the second page. */
	@Override
	public boolean canFinish() {
		return getContainer().getCurrentPage() == outputPage;
	}

	@Override
	public boolean performFinish() {
		return true;
	}

	/** Releases the function and the server's connection. */
	@Override
	public boolean performCancel() {
		try {
			invoker.cancel();
		} catch (Exception e) {
			logger.warn("cancel", e);
		}
		return true;
	}

	/** The parameters' single row, shown only when there are parameter columns. */
	private static void addViewer(Composite c, String title, List<ColumnInfo> columns, List<IElement> rows, boolean editable) {
		if (!columns.isEmpty()) {
			new EditableViewerUI(c, title, null, columns, rows, editable, false);
		}
	}

	/** One viewer per structure or table, by name. */
	private static void addViewers(Composite c, Map<String, List<IElement>> data, Map<String, List<ColumnInfo>> columns,
			Map<String, String> tooltips, boolean editable, boolean growable) {
		for (String name : new TreeSet<String>(data.keySet())) {
			new EditableViewerUI(c, name, tooltips.get(name), columns.get(name), data.get(name), editable, growable);
		}
	}

	/** A content composite in a scrolled composite, the latter being the page's control. */
	private static Composite content(Composite parent) {
		ScrolledComposite scrolled = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		Composite c = new Composite(scrolled, SWT.NONE);
		c.setLayout(new GridLayout());
		scrolled.setContent(c);
		scrolled.setExpandHorizontal(true);
		scrolled.setExpandVertical(true);
		return c;
	}

	/** Lets the content scroll once its viewers are in. */
	private static void fit(Composite c) {
		((ScrolledComposite) c.getParent()).setMinSize(c.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		c.layout(true, true);
	}
}
