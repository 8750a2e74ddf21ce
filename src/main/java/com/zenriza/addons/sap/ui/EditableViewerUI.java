package com.zenriza.addons.sap.ui;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * A titled table over a list of rows, one column per ColumnInfo. Cells are edited in place when
 * the viewer is editable, and Add and Remove buttons change the row list when it may grow. The
 * viewer fills its parent's width, which must have a GridLayout.
 */
public class EditableViewerUI extends Composite {

	/** Type of a cell's value as it is handed to SAP. */
	public enum DataType {
		STRING
	}

	/** One column: its header (the SAP field name), its type and its tooltip. */
	public static class ColumnInfo {
		public final String header;
		public final DataType type;
		public final String tooltip;

		public ColumnInfo(String header, DataType type, String tooltip) {
			this.header = header;
			this.type = type;
			this.tooltip = tooltip;
		}
	}

	/** One row of cells, by column header. */
	public interface IElement {
		Collection<ColumnInfo> getColumnInfo();

		/** The typed value of a cell, null when the cell was never set. */
		Object getValueForSAP(String header);

		void setValue(String header, String value);
	}

	/** A row whose cells are held as strings in a map by header. */
	public static class Element implements IElement {
		private final Collection<ColumnInfo> columns;
		private final Map<String, String> values;

		public Element(Collection<ColumnInfo> columns, Map<String, String> values) {
			this.columns = columns;
			this.values = values;
		}

		public Collection<ColumnInfo> getColumnInfo() {
			return columns;
		}

		/** Every column is STRING, so the stored string is the value. */
		public Object getValueForSAP(String header) {
			return values.get(header);
		}

		public void setValue(String header, String value) {
			values.put(header, value);
		}
	}

	private final TableViewer viewer;

	public EditableViewerUI(Composite parent, String title, String tooltip, Collection<ColumnInfo> columns,
			List<IElement> rows, boolean editable, boolean growable) {
		super(parent, SWT.NONE);
		setLayout(new GridLayout());
		setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		Label label = new Label(this, SWT.NONE);
		label.setText(title);
		label.setToolTipText(tooltip);

		viewer = new TableViewer(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setToolTipText(tooltip);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		for (ColumnInfo info : columns) {
			TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
			column.getColumn().setText(info.header);
			column.getColumn().setToolTipText(info.tooltip);
			column.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					return text((IElement) element, info.header);
				}
			});
			if (editable) {
				column.setEditingSupport(new TextEditing(info.header));
			}
		}
		viewer.setInput(rows);
		for (TableColumn column : table.getColumns()) {
			column.pack();
			column.setWidth(Math.max(column.getWidth(), 80));
		}
		GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
		data.heightHint = table.getHeaderHeight() + table.getItemHeight() * (growable ? 5 : Math.min(Math.max(rows.size(), 1), 10))
				+ table.getHorizontalBar().getSize().y;
		table.setLayoutData(data);

		if (growable) {
			Composite buttons = new Composite(this, SWT.NONE);
			buttons.setLayout(new RowLayout());
			Button add = new Button(buttons, SWT.PUSH);
			add.setText("Add");
			add.addListener(SWT.Selection, e -> {
				IElement row = new Element(columns, new HashMap<String, String>());
				rows.add(row);
				viewer.refresh();
				viewer.reveal(row);
			});
			Button remove = new Button(buttons, SWT.PUSH);
			remove.setText("Remove");
			remove.addListener(SWT.Selection, e -> {
				rows.removeAll(viewer.getStructuredSelection().toList());
				viewer.refresh();
			});
		}
	}

	/** The cell as shown and edited: empty when never set. */
	private static String text(IElement element, String header) {
		Object value = element.getValueForSAP(header);
		return value == null ? "" : value.toString();
	}

	/** Text editor of one column's cells. */
	private class TextEditing extends EditingSupport {
		private final String header;
		private final TextCellEditor editor = new TextCellEditor(viewer.getTable());

		TextEditing(String header) {
			super(viewer);
			this.header = header;
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			return editor;
		}

		@Override
		protected boolean canEdit(Object element) {
			return true;
		}

		@Override
		protected Object getValue(Object element) {
			return text((IElement) element, header);
		}

		/** An unchanged cell keeps its state, so a cell never set stays null. */
		@Override
		protected void setValue(Object element, Object value) {
			if (!value.equals(getValue(element))) {
				((IElement) element).setValue(header, (String) value);
				viewer.update(element, null);
			}
		}
	}
}
