/*
 * Edits a piecewise one-dimensional function as a two-column x/y table of unit values, next to a
 * graph that shows the first loaded value in red and the current table contents in blue. loadValue
 * fills the table and adds the red series once. Each table change fires two model listeners: one
 * validates without messages and redraws the blue series from saveValue, the other pushes the edit
 * through updateValue. A one-permit semaphore, shared by loadValue and that second listener, keeps
 * table events raised during a load from feeding back as edits, and skips a load that starts while
 * an update is running. The predefined-function buttons replace the whole table after the user
 * confirms.
 */
package merlin.gui.value;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.function.IntToDoubleFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.table.TableCellEditor;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.property.Function1dProp;
import merlin.data.value.IFunction1d;
import merlin.data.value.PiecewiseFunction1d;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.Graph;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LWSeries;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.theUtil;

/**
 * Property editor for a piecewise function
 */
public class PiecewiseFunction1dEditor extends AValEditor<PiecewiseFunction1d>
{
    /**
     * Property description that supplies the column titles, unit types, per-column filters and the
     * predefined functions offered as buttons.
     */
    private final Function1dProp d_prop;
    private final guiTable d_table;
    private final Graph d_graph;
    /**
     * Red "Previous Values" series; it is set only on the first non-null load and never reset, so
     * later loads keep the original curve on the graph.
     */
    private LWSeries d_loadedSeries;
    /**
     * Single permit, taken with tryAcquire by loadValue and by the update listener, so neither
     * ever blocks; whichever finds it taken skips its work.
     */
    private final Semaphore d_valLock;

    /**
     * Constructor
     * @param prop property
     */
    public PiecewiseFunction1dEditor(Function1dProp prop)
    {
        //initialize
        super(PiecewiseFunction1d.class);
        d_prop = prop;
        d_valLock = new Semaphore(1);

        //create table
        String[] colDefs = new String[] { prop.x.desc, prop.y.desc };
        guiTableEditor table = new guiTableEditor(
            guiTableUtil.fixedColumnTable(colDefs, new Class<?>[] { UnitDouble.class, UnitDouble.class }), 30);
        d_table = table.getTable();
        // Cells may stay empty, so rows can be partly filled; validateData and saveValue ignore
        // any row where x or y is null.
        d_table.setNullValuesAllowed(true);

        //add buttons
        List<JButton> buttons = new ArrayList<>(prop.predef.length);
        // One button per predefined function, in the order of prop.predef.
        for (final Function1dProp.PredefFunction predefFunc : prop.predef) {
            JButton button = new JButton(predefFunc.longDesc);
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    //prompt to see if we want to continue since it may overwrite current values
                    if (JOptionPane.showConfirmDialog(PiecewiseFunction1dEditor.this,
                        Intl.intl("The current values will be overwritten. Do you want to continue?"),
                        Intl.intl("Reset Values?"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        //close any edits
                        TableCellEditor editor = d_table.getCellEditor();
                        // Cancelling rather than stopping the edit keeps a half-typed cell from
                        // being committed on top of the generated data.
                        if (editor != null)
                            editor.cancelCellEditing();

                        //generate and load new val
                        Component comp = e.getSource() instanceof Component
                            ? (Component)e.getSource()
                            : Application.getApp().getActiveFrame();
                        IFunction1d newVal = predefFunc.func.apply(comp);
                        // A null result from the generator leaves the table as it was.
                        if (newVal != null)
                            setValue(newVal.toPiecewise(UnitSystem.getType(prop.x.unitType, false).getUnit()));
                    }
                }
            });
            buttons.add(button);
        }

        //set units
        UnitSystem sys = MerlinApp.getApp().getUnitSystem();
        Unit<?> xUnit = sys.getUnit(prop.x.unitType);
        Unit<?> yUnit = sys.getUnit(prop.y.unitType);
        // The editors use the current unit system's units, the same ones loadValue converts
        // entries into, so typed and loaded values agree.
        d_table.getColumnModel().getColumn(0).setCellEditor(new guiTable.UnitDoubleEditor(xUnit));
        d_table.getColumnModel().getColumn(1).setCellEditor(new guiTable.UnitDoubleEditor(yUnit));
        d_table.autoSizeColumns(700);
        d_table.getColumnModel().getColumn(0).setPreferredWidth(100);
        d_table.getColumnModel().getColumn(1).setPreferredWidth(100);

        //make table bigger
        d_table.setPreferredScrollableViewportSize(new Dimension(
            d_table.getPreferredSize().width,
            Math.max(300, d_table.getPreferredSize().height)));

        //create graph
        d_graph = new Graph();
        d_graph.setTitle(prop.desc);
        d_graph.setAutoRangeX(true);
        d_graph.setAutoRangeY(true);
        d_graph.setLegendVisible(true);
        // The unit is appended in parentheses only when its text is non-empty; a dimensionless
        // axis shows just the description.
        d_graph.setXTitle(xUnit.toString().isEmpty() ? prop.x.desc : String.format("%s (%s)", prop.x.desc, xUnit.toString()));
        d_graph.setYTitle(yUnit.toString().isEmpty() ? prop.y.desc : String.format("%s (%s)", prop.y.desc, yUnit.toString()));
        guiPanel graphWrapper = new guiPanel();
        graphWrapper.add(d_graph, BorderLayout.CENTER);
        graphWrapper.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        // The graph asks for 1.5 times the table editor's width; the height of 1 leaves the height
        // to the grid layout.
        graphWrapper.setPreferredSize(new Dimension(table.getPreferredSize().width * 3/2, 1));

        //setup listeners
        final LWSeries[] valChanging = new LWSeries[] { null };
        d_table.getModel().addTableModelListener(e -> {
            //make sure data is valid without reporting errors
            if (!validateData(false, false))
                return;

            //update changing value
            PiecewiseFunction1d value = saveValue();
            // removeSeries ignores null, so the first valid edit only adds a series.
            removeSeries(valChanging[0]);
            valChanging[0] = toSeries(prop, value, Intl.intl("New Values"), Color.BLUE);
            addSeries(valChanging[0]);
        });

        //update value listener
        d_table.getModel().addTableModelListener(e -> {
            //update merlin data - make sure we don't try to refresh
            if (d_valLock.tryAcquire()) {
                updateValue();
                d_valLock.release();
            }
        });

        //setup layout
        GridBagHelper helper = new GridBagHelper(this);
        helper.addRow(table, new double[] { 0, 1 }, new int[] { 1, 1 },
            graphWrapper, new double[] { 1, 1 }, new int[] { 1, 1 });

        //add buttons
        guiPanel buttonPanel = new guiPanel();
        GridBagHelper buttonHelper = new GridBagHelper(buttonPanel);
        for (JButton button : buttons)
            buttonHelper.addRow(button, 1.0, 0);
        buttonHelper.finalizeRows();
        // The button panel takes its own row below the table and graph.
        helper.addRow(buttonPanel, 0);
    }

    @Override
    public void add(GridBagHelper helper)
    {
        //add self to parent editor with all available room
        helper.addRow(this, 1.0);
    }

    /**
     * Removes a series from the graph
     * @param series series
     */
    private void removeSeries(LWSeries series)
    {
        if (series == null)
            return;
        d_graph.removeSeries(series);
        // The series leaves the graph at once; closing it and repainting are queued on the event
        // thread to run afterwards.
        EventQueue.invokeLater(() -> series.close());
        EventQueue.invokeLater(() -> d_graph.repaint());
    }

    /**
     * Adds a series to the graph
     * @param series series
     */
    private void addSeries(LWSeries series)
    {
        if (series == null)
            return;
        // The series is opened before it is handed to the graph.
        series.open();
        d_graph.addSeries(series);
        EventQueue.invokeLater(() -> d_graph.repaint());
    }

    /**
     * Converts a data object to a series
     * @param prop data properties
     * @param data data
     * @param desc description
     * @param color color
     * @return series
     */
    private static LWSeries toSeries(Function1dProp prop, PiecewiseFunction1d data, String desc, Color color)
    {
        //get units
        UnitSystem sys = MerlinApp.getApp().getUnitSystem();
        Unit<?> xUnit = sys.getUnit(prop.x.unitType);
        Unit<?> yUnit = sys.getUnit(prop.y.unitType);

        //get data
        UnitDouble range = data.entries[data.entries.length - 1].x.sub(data.entries[0].x);
        // Two extra points beyond the entries: index 0 sits before the first entry and index
        // length+1 after the last one.
        Supplier<IntStream> indices = () -> IntStream.range(0, data.entries.length + 2);
        Supplier<IntToDoubleFunction> xVals = () -> {
            // The end points lie a million ranges out; for x from 0 to 10 they are at -1e7 and
            // 10+1e7, and with a single entry both coincide with it.
            UnitDouble offset = range.scale(1E6);
            return i -> {
                UnitDouble x;
                if (i == 0 || i == data.entries.length + 1)
                    x = (i == 0 ? data.entries[0].x.sub(offset) : data.entries[data.entries.length - 1].x.add(offset));
                else
                    x = data.entries[i - 1].x;
                return x.get(xUnit);
            };
        };
        final Supplier<IntToDoubleFunction> yVals = () -> i -> {
            // The end points reuse the y of the first or last entry, so the curve is drawn flat
            // outside its domain.
            if (i == 0) i++;
            else if (i == data.entries.length + 1) i--;
            return data.entries[i - 1].y.get(yUnit);
        };

        //pad the graph past the last x value by 10% of the x range
        final double range_min = range.get(xUnit) * 0.1;

        //create series
        final double range_max = data.entries[data.entries.length - 1].x.get(xUnit) + range_min;
        return new LWSeries(indices, xVals, yVals, desc, color, 14, 0, 1) {
            //find graph bounds
            public double getMinX() { return 0; }
            @Override public double getMaxX() { return range_max; }
            public double getMinY() { return 0; }
        };
    }

    /**
     * Gets value from table
     * @param row row
     * @return value
     */
    private UnitDouble getValue(int row)
    {
        // Reads column 1, the y value, of the given row.
        return (UnitDouble)((guiDefaultTableModel)d_table.getModel()).getValueAt(row, 1);
    }

    /**
     * Sets value to table
     * @param row row
     * @param val value
     */
    private void setValue(int row, UnitDouble val)
    {
        ((guiDefaultTableModel)d_table.getModel()).setValueAt(val, row, 1);
    }

    @Override
    public boolean validateData(boolean outputError, boolean setFocusToError)
    {
        //base class checks
        if (!super.validateData(outputError, setFocusToError))
            return false;

        //get the model
        guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();
        // Despite its name, this holds the row count.
        int nCol = model.getRowCount();

        //perform advanced checks
        if (d_prop.x.filter != Filters.acceptAll(UnitDouble.class) || d_prop.y.filter != Filters.acceptAll(UnitDouble.class)) {
            for (int row = 0; row < nCol; row++) {
                for (int col = 0; col < 2; col++) {
                    UnitDouble val = (UnitDouble)model.getValueAt(row, col);
                    if (val != null) {
                        Predicate<UnitDouble> filt = col == 0 ? d_prop.x.filter : d_prop.y.filter;
                        if (!filt.test(val)) {
                            if (setFocusToError) {
                                d_table.setRowSelectionInterval(row, row);
                                d_table.setColumnSelectionInterval(col, col);
                            }
                            if (outputError) {
                                String msg = String.format(Intl.intl("Error in table at row %d, col %d:%n%s"),
                                    row + 1, col + 1, filt.toString());
                                // The cell is flagged only when output is requested; the selection
                                // was already moved above when focus is wanted.
                                d_table.flagInvalidCell(row, col, outputError, setFocusToError, msg);
                            }
                            return false;
                        }
                    }
                }
            }
        }

        //make sure there's no duplicate values for x
        Map<UnitDouble, UnitDouble> found = new HashMap<>();
        for (int row = 0; row < nCol; row++) {
            UnitDouble x = (UnitDouble)model.getValueAt(row, 0);
            UnitDouble y = (UnitDouble)model.getValueAt(row, 1);
            if (x != null && y != null) {
                // Rows (1,2) and (1,2) pass; rows (1,2) and (1,3) flag the second row's x cell.
                if (found.get(x) == null || found.get(x).equals(y))
                    found.put(x, y);
                else {
                    String msg = String.format(Intl.intl("Multiple values specified for %1$s=%2$s"), d_prop.x.desc, MerlinUtil.format(x, d_prop.x.unitType));
                    d_table.flagInvalidCell(row, 0, outputError, setFocusToError, msg);
                    return false;
                }
            }
        }

        //make sure there's enough data points
        if (found.size() < 2) {
            if (outputError)
                JOptionPane.showMessageDialog(this, Intl.intl("There must be at least two entries."), Intl.intl("Not Enough Entries"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        //data is valid
        return true;
    }
    @Override
    protected void loadValue(PiecewiseFunction1d value)
    {
        //try to acquire semaphore
        if (!d_valLock.tryAcquire())
            return;

        //add existing data to graph
        if (d_loadedSeries == null && value != null) {
            d_loadedSeries = toSeries(d_prop, value, Intl.intl("Previous Values"), Color.RED);
            addSeries(d_loadedSeries);
        }

        //delete old data
        guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();
        // Rows are removed from the end. Each removal fires both listeners, but only the redraw
        // listener runs during a load.
        for (int i = model.getRowCount() - 1; i >= 0; i--)
            model.removeRow(i);

        //if value is non-null, set new data
        if (value != null) {
            //add new data
            PiecewiseFunction1d.Entry[] entries = value.entries;
            // Each entry is converted into the current unit system's units before it is placed in
            // the table.
            for (int i = 0; i < entries.length; i++) {
                //get entry
                PiecewiseFunction1d.Entry entry = entries[i];

                //add entry to table
                Unit<?> xUnit = MerlinApp.getApp().getUnitSystem().getUnit(d_prop.x.unitType);
                Unit<?> yUnit = MerlinApp.getApp().getUnitSystem().getUnit(d_prop.y.unitType);
                model.setValueAt(entry.x.convert(xUnit), i, 0);
                model.setValueAt(entry.y.convert(yUnit), i, 1);
            }
        }

        //clear modified flag
        setModified(false);
        d_valLock.release();
    }

    @Override
    protected PiecewiseFunction1d saveValue()
    {
        //get model
        guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();
        int nRow = model.getRowCount();

        //only take the last entered value for each x
        Map<UnitDouble, UnitDouble> entries = new HashMap<>();
        for (int row = 0; row < nRow; row++) {
            UnitDouble x = (UnitDouble)model.getValueAt(row, 0);
            UnitDouble y = (UnitDouble)model.getValueAt(row, 1);
            if (x != null && y != null)
                entries.put(x, y);
        }

        //create final sorted array
        List<PiecewiseFunction1d.Entry> entryList = new ArrayList<>(theUtil.map(
            entries.entrySet(),
            e -> new PiecewiseFunction1d.Entry(e.getKey(), e.getValue())));
        // HashMap order is arbitrary, so the sort gives the ascending order that toSeries relies
        // on for its first and last entries.
        Collections.sort(entryList);
        return new PiecewiseFunction1d((PiecewiseFunction1d.Entry[])theUtil.toArray(entryList, PiecewiseFunction1d.Entry.class));
    }
}
