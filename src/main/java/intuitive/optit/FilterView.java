/*
 * Shows the filter conditions in a three-column table (name, ignore CPU usage, ignore memory
 * usage) and lets the user toggle, add, edit, view or delete them. The view is the table's data
 * source, the controller for its check-box cells and the target for table and button commands, so
 * every edit goes straight to the SettingsModel. Rows index into the conditions vector, a snapshot
 * of the model's available conditions that updateConditions rebuilds after any change to the list.
 * Custom conditions can be edited and deleted, while the others can only be viewed. A global
 * disable switch greys out the table and remembers the selection so it can be restored later.
 */
package intuitive.optit;

import intuitive.filter.Condition;
import intuitive.table.CheckBoxEditor;
import intuitive.table.CheckBoxEditorController;
import intuitive.table.CheckBoxRenderer;
import intuitive.table.Column;
import intuitive.table.TableHeader;
import intuitive.table.TableScrollGroup;
import intuitive.table.TableView;
import intuitive.table.TableViewDataSource;

import java.io.IOException;

import netscape.application.Application;
import netscape.application.Button;
import netscape.application.Color;
import netscape.application.ContainerView;
import netscape.application.Font;
import netscape.application.Graphics;
import netscape.application.Rect;
import netscape.application.Target;
import netscape.application.View;
import netscape.constructor.Plan;
import netscape.util.Vector;

public class FilterView extends View implements Target, TableViewDataSource, CheckBoxEditorController, SettingsEditorView {
    SettingsModel model;
    ContainerView tableContainer;
    TableScrollGroup filterScrollGroup;
    TableView tableView;
    ConditionRenderer nameRenderer;
    Column nameColumn;
    Column CPUColumn;
    Column memoryColumn;
    TableHeader tableHeader;
    Button disableAllFilters, newButton, editButton, deleteButton;
    /**
     * Snapshot of the model's available conditions; row n of the table is element n, so it must be
     * refreshed through updateConditions whenever conditions are added or removed.
     */
    Vector conditions;
    /**
     * Row that was selected when all filters were disabled, or -1 for none; read back when filters
     * are enabled again.
     */
    int wasSelectedRow = -1;
    FilterEditor filterEditor;

    final static String NAME_COLUMN = "name";
    final static String CPU_COLUMN = "cpu";
    final static String MEMORY_COLUMN = "memory";

    /**
     * Name cells arrive as strings with a three-character prefix from dataForRow: "_C_" draws the
     * rest in bold and any other prefix draws it plain, e.g. "_C_MyFilter" shows "MyFilter" in
     * bold.
     */
    static class ConditionRenderer extends StringRenderer {
        Font normalFont = Font.fontNamed("Helvetica", Font.PLAIN, 12);
        Font boldFont = new Font(normalFont.name(), Font.BOLD, normalFont.size());

        public ConditionRenderer() {
        }

        public void renderObject(Graphics g, Object o, Rect cellRect, View cellView, boolean highlighted) {
           String str = (String)o;
           if (str.startsWith("_C_")) {
               setFont(boldFont);
           } else {
               setFont(normalFont);
           }
           // The first three characters are always cut off, so every value passed here must carry
           // a prefix.
           super.renderObject(g, str.substring(3), cellRect, cellView, highlighted);
        }
    }

    public FilterView() {
        init();
    }

    public void settingsEditorDidBecomeVisible() {
    }

    void init() {
        try {
            Plan plan;

            // The interface plan is loaded through the running OptIt application; if loading
            // fails, the error is printed and no table or scroll group is built.
            plan = ((OptIt)Application.application()).loadInterface("FilterView", this);
            plan.unarchiveObjects(this);

            View contents = plan.viewWithContents();
            setBounds(0, 0, contents.width(), contents.height());
            addSubview(contents);
            tableContainer = (ContainerView)plan.componentNamed("tableContainer");
            disableAllFilters = (Button)plan.componentNamed("disableAllFilters");
            newButton = (Button)plan.componentNamed("newButton");
            editButton = (Button)plan.componentNamed("editButton");
            deleteButton = (Button)plan.componentNamed("deleteButton");
        } catch (IOException e) {
            System.out.println(String.valueOf(e));
            return;
        }

        tableView = new TableView(0, 0, 0, 0);
        // Single clicks send "selectionChanged" and double clicks send "editFilter" back to
        // performCommand, so a double click opens the editor for the row just selected.
        tableView.setDataSource(this);
        tableView.setRowInteriorHeight(18);
        tableView.setSelectionColor(new Color(0, 0, 128));
        tableView.setGridColor(new Color(127, 127, 127));
        tableView.setGridThickness(1);
        tableView.setTarget(this);
        tableView.setCommand("selectionChanged");
        tableView.setDoubleClickCommand("editFilter");

        // Create the headers for the table
        tableHeader = new TableHeader(0, 0, 0, 20);
        tableHeader.setTable(tableView);
        tableView.setHeader(tableHeader);

        // Create the Name column and initialize it.
        nameRenderer = new ConditionRenderer();
        nameColumn = new Column(NAME_COLUMN, nameRenderer);
        nameColumn.setTitle("Name");
        nameColumn.setWidth(35);
        // The Name column cannot shrink below its title's pixel width in 12-point Helvetica plus
        // 10 pixels of padding.
        nameColumn.setMinInteriorWidth((Font.fontNamed("Helvetica", Font.PLAIN, 12).fontMetrics().stringWidth(nameColumn.title()) + 10));
        tableView.addColumn(nameColumn);

        // Create the check boxes editor that will be used by the next 2 columns.
        CheckBoxEditor checkBoxEditor = new CheckBoxEditor(this);

        // Create the CPU Column.
        CPUColumn = new Column(CPU_COLUMN, new CheckBoxRenderer());
        CPUColumn.setTitle("Ignore CPU usage");
        CPUColumn.setWidth(125);
        CPUColumn.setResizable(false);
        CPUColumn.setEditor(checkBoxEditor);
        tableView.addColumn(CPUColumn);

        // Create the Memory column.
        memoryColumn = new Column(MEMORY_COLUMN, new CheckBoxRenderer());
        memoryColumn.setTitle("Ignore Memory usage");
        memoryColumn.setWidth(125);
        memoryColumn.setResizable(false);
        memoryColumn.setEditor(checkBoxEditor);
        tableView.addColumn(memoryColumn);

        // Wrap the table view in a scroll view.
        Rect interiorRect = tableContainer.interiorRect();
        filterScrollGroup = new TableScrollGroup(interiorRect.x, interiorRect.y, interiorRect.width, interiorRect.height);
        filterScrollGroup.setVertScrollBarDisplay(1);
        filterScrollGroup.setHorizScrollBarDisplay(0);
        filterScrollGroup.scrollView().setBuffered(false);
        filterScrollGroup.setContentView(tableView);
        filterScrollGroup.setHeader(tableHeader);
        filterScrollGroup.setBackgroundColor(Color.white);
        tableContainer.addSubview(filterScrollGroup);

        // All three header buttons are disabled and given a black disabled title, so they read as
        // plain labels and ignore clicks.
        Button button = tableHeader.getButtonByIdentifier(NAME_COLUMN);
        button.setImagePosition(0);
        button.setImage(OptIt.loadBitmap("empty"));
        button.setEnabled(false);
        button.setDisabledTitleColor(Color.black);

        button = tableHeader.getButtonByIdentifier(CPU_COLUMN);
        button.setImagePosition(0);
        button.setImage(OptIt.loadBitmap("empty"));
        button.setEnabled(false);
        button.setDisabledTitleColor(Color.black);

        button = tableHeader.getButtonByIdentifier(MEMORY_COLUMN);
        button.setImagePosition(0);
        button.setImage(OptIt.loadBitmap("empty"));
        button.setEnabled(false);
        button.setDisabledTitleColor(Color.black);

        // No model is set yet, so this starts the table with an empty condition list.
        updateConditions();
    }

    /**
     * Conditions are refreshed before the disable state is applied, because
     * disableAllFiltersChanged checks the saved row against the row count and the conditions list.
     * When filters are enabled, the first row is selected and the buttons are updated to match it.
     */
    public void setModel(SettingsModel theModel) {
        model = theModel;
        updateConditions();
        disableAllFilters.setState(model.isAllFiltersDisabled());
        disableAllFiltersChanged();
        if (!model.isAllFiltersDisabled()) {
            tableView.selectRow(0);
            tableView.scrollRowToVisible(0);
            selectionChanged();
        }
    }

    /**
     * Disabling stores the current selection in wasSelectedRow and clears it. Enabling restores
     * that row only if it still exists: if row 5 was saved and the list now has 3 rows, nothing is
     * reselected and Edit and Delete are not re-enabled here. Delete returns only for a custom
     * condition.
     */
    void disableAllFiltersChanged() {
        if (model != null && model.isAllFiltersDisabled()) {
            tableView.setEnabled(false);
            tableView.setBackgroundColor(Color.lightGray);
            filterScrollGroup.setBackgroundColor(Color.lightGray);
            wasSelectedRow = tableView.selectedRow();
            tableView.selectRow(-1);
            editButton.setEnabled(false);
            newButton.setEnabled(false);
            deleteButton.setEnabled(false);
            nameRenderer.setColor(Color.darkGray);
        } else {
            tableView.setBackgroundColor(Color.white);
            filterScrollGroup.setBackgroundColor(Color.white);
            tableView.setEnabled(true);
            if (wasSelectedRow != -1 && wasSelectedRow < tableView.rowCount()) {
                tableView.selectRow(wasSelectedRow);
                tableView.scrollRowToVisible(wasSelectedRow);
                editButton.setEnabled(true);
                // Reaching this point means wasSelectedRow was set in the disabled branch, which
                // requires a model, so model is non-null here.
                if (model.isCustomCondition((Condition)conditions.elementAt(wasSelectedRow))) {
                    deleteButton.setEnabled(true);
                }
            }
            newButton.setEnabled(true);
            nameRenderer.setColor(Color.black);
        }
        // Marks the whole scroll group for redraw so the new background and text colours show
        // everywhere, not only in the table.
        filterScrollGroup.setDirty(true);
    }

    /**
     * Dispatches by command name and ignores unknown names. For the disable switch, the checkbox
     * state is written to the model first, because disableAllFiltersChanged reads it back from the
     * model.
     */
    public void performCommand(String command, Object obj) {
        if (command.equals("disableAllFiltersChanged")) {
            model.setDisableAllFilters(disableAllFilters.state());
            disableAllFiltersChanged();
        } else if (command.equals("selectionChanged")) {
            selectionChanged();
        } else if (command.equals("newFilter")) {
            newFilter();
        } else if (command.equals("editFilter")) {
            editFilter();
        } else if (command.equals("deleteFilter")) {
            deleteFilter();
        }
    }

    /**
     * The editor is created once, on first use, and bound to whatever root view this view has at
     * that moment.
     */
    void validateFilterEditor() {
        if (filterEditor == null) {
            filterEditor = new FilterEditor();
            filterEditor.setRootView(rootView());
        }
    }

    void newFilter() {
        Condition condition;

        validateFilterEditor();

        // A null result means no condition was created and nothing changes. Otherwise the new
        // condition is registered as custom with both ignore boxes checked, and the last row of
        // the refreshed list is selected.
        if ((condition = filterEditor.createNewCondition()) != null) {
            model.addCustomCondition(condition);
            model.addCPUCondition(condition.ID());
            model.addMemoryCondition(condition.ID());
            updateConditions();
            tableView.selectRow(conditions.count() - 1);
            tableView.scrollRowToVisible(conditions.count() - 1);
            selectionChanged();
        }
    }

    void editFilter() {
        validateFilterEditor();

        int row = tableView.selectedRow();
        // Custom conditions are edited in place, then pushed back to the model and the table is
        // repainted for any name change. Any other selected row opens a read-only view.
        if (row != -1 && row < conditions.count() && model.isCustomCondition((Condition)conditions.elementAt(row))) {
            filterEditor.editCondition((Condition)conditions.elementAt(row));
            model.updateCustomCondition((Condition)conditions.elementAt(row));
            tableView.setDirty(true);
        } else if (row != -1) {
            filterEditor.viewCondition((Condition)conditions.elementAt(row));
        }
    }

    void deleteFilter() {
        int row = tableView.selectedRow();
        // Only a selected custom condition can be deleted. Its ID is also removed from the CPU and
        // memory sets, and the refresh clears the selection if it now points past the end.
        if (row != -1 && row < conditions.count() && model.isCustomCondition((Condition)conditions.elementAt(row))) {
            Condition condition = (Condition)conditions.elementAt(row);
            model.removeCustomCondition(condition);
            model.removeCPUCondition(condition.ID());
            model.removeMemoryCondition(condition.ID());
            updateConditions();
        }
    }

    /**
     * Sets the buttons from the selection: no row gives a disabled "Details..." button; a built-in
     * row gives an enabled "Details..." with Delete disabled; a custom row gives "Edit..." with
     * Delete enabled.
     */
    void selectionChanged() {
        int row = tableView.selectedRow();
        if (row != -1 && row < conditions.count() && model.isCustomCondition((Condition)conditions.elementAt(row))) {
            editButton.setEnabled(true);
            editButton.setTitle("Edit...");
            deleteButton.setEnabled(true);
        } else {
            editButton.setTitle("Details...");
            deleteButton.setEnabled(false);
            if (row == -1) {
                editButton.setEnabled(false);
            } else {
                editButton.setEnabled(true);
            }
        }
    }

    /**
     * Without a model the list is empty, so the table shows no rows. The table is resized to fit
     * the new row count, and a selection past the end is dropped, e.g. selecting row 3 of 4 and
     * deleting it leaves 3 rows, and since 3 >= 3 the selection is cleared.
     */
    void updateConditions() {
        if (model != null) {
            conditions = model.availableConditions();
        } else {
            conditions = new Vector();
        }
        tableView.sizeToMinSize();
        if (tableView.selectedRow() >= conditions.count()) {
            tableView.selectRow(-1);
        }
        selectionChanged();
    }

    public int rowCount(TableView tableview) {
        return conditions != null ? conditions.count() : 0;
    }

    /**
     * Name cells get a "_C_" or "_N_" prefix for ConditionRenderer. The check-box columns return
     * Integer 1 for checked and 0 for unchecked, based on whether the condition's ID is in the
     * model's CPU or memory set. Any other column yields an empty string.
     */
    public Object dataForRow(TableView tableview, int row, Object column) {
        if (conditions == null) {
            return null;
        }
        if (column.equals(NAME_COLUMN)) {
            Condition condition = (Condition)conditions.elementAt(row);
            if (model.isCustomCondition(condition)) {
                return (new StringBuffer("_C_")).append(condition.name()).toString();
            } else {
                return (new StringBuffer("_N_")).append(condition.name()).toString();
            }
        } else if (column.equals(CPU_COLUMN)) {
            if (model.hasCPUCondition(((Condition)conditions.elementAt(row)).ID())) {
                return new Integer(1);
            } else {
                return new Integer(0);
            }
        } else if (column.equals(MEMORY_COLUMN)) {
            if (model.hasMemoryCondition(((Condition)conditions.elementAt(row)).ID())) {
                return new Integer(1);
            } else {
                return new Integer(0);
            }
        }
        return "";
    }

    /**
     * Called by the check-box editor; any value above zero counts as checked and adds the row's
     * condition ID to the matching set, while zero or less removes it. Nothing is written while no
     * model is set.
     */
    public void setValueForCell(Object column, int row, Object obj) {
        if (model == null) {
            return;
        }
        Integer state = (Integer)obj;
        if (column.equals(CPU_COLUMN)) {
            if (state.intValue() > 0) {
                model.addCPUCondition(((Condition)conditions.elementAt(row)).ID());
            } else {
                model.removeCPUCondition(((Condition)conditions.elementAt(row)).ID());
            }
        } else if (column.equals(MEMORY_COLUMN)) {
            if (state.intValue() > 0) {
                model.addMemoryCondition(((Condition)conditions.elementAt(row)).ID());
            } else {
                model.removeMemoryCondition(((Condition)conditions.elementAt(row)).ID());
            }
        } else {
            System.out.println((new StringBuffer("Unknown id ")).append(column).toString());
        }
    }

}
