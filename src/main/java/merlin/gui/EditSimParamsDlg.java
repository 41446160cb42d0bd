/*
 * Edits a SimParams object through a tabbed dialog with OK and Cancel buttons and six EditorPanel
 * tabs: time, output, paths, behavior, FDS data and miscellaneous. load hands the same SimParams
 * to every panel so each copies its fields into widgets, then marks the dialog unmodified; store
 * walks the same panels in the same order and writes the widget values back. Panels share no state
 * with each other and only touch the SimParams passed in. The FDS tab parses Smokeview/PLOT3D
 * output on background threads and posts status label updates to the Swing event thread. Its
 * validateData parses the file again synchronously before the dialog may accept.
 */
package merlin.gui;

import static merlin.Intl.intl;

import inferno.io.fdsout.DataFinder;
import inferno.io.fdsout.DataFinderSmvPlot3d;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.SimParams;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiSeparator;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

/**
 * Sim parameters edit dialog.
 *
 */
public class EditSimParamsDlg extends guiDialog
{
	/**
	 * Keyed by the translated tab title. Insertion order fixes both the tab order and the order in
	 * which load and store visit the panels. A second panel under an equal title would replace the
	 * first.
	 */
	private Map<String, EditorPanel> d_tabs = new LinkedHashMap<>();

    /**
     * Constructor
     */
    public EditSimParamsDlg(JFrame parent)
    {
        super(parent, intl("Simulation Parameters"), OK | CANCEL);

        // Tabs
        d_tabs.put(intl("Time"), new TimeEditor());
        d_tabs.put(intl("Output"), new OutputEditor());
        d_tabs.put(intl("Paths"), new PathingEditor());
        d_tabs.put(intl("Behavior"), new BehaviorEditor());
        d_tabs.put(intl("FDS Data"), new FdsOutputLinkageEditor());
        d_tabs.put(intl("Misc"), new MiscEditor());

        // TabbedPane
        JTabbedPane tabPane = new JTabbedPane();
        // Adds one tab per map entry in insertion order, so the tabs appear exactly as they were
        // put into d_tabs above.
        for (Entry<String, EditorPanel> e : d_tabs.entrySet())
			tabPane.addTab(e.getKey(), e.getValue());

        // Layout
        guiPanel basePane = getDialogPane();
        basePane.setLayout(new BorderLayout());
        basePane.add(tabPane, BorderLayout.CENTER);
    }

    /**
     * Load the sim params into the editors
     */
    public void load(SimParams sp)
    {
    	// Each panel copies only its own SimParams fields, so the order matters only for display,
    	// not for correctness.
    	for (Entry<String, EditorPanel> e : d_tabs.entrySet())
			e.getValue().load(sp);
		
		// Cleared after loading so the widget changes made by load itself do not count as user
		// edits. The FDS panel's background loader may later call setModified(true) once its parse
		// finishes.
		setModified(false);
    }

    /** 
     * Store the editor values into the sim params
     */
    public void store(SimParams sp)
    {
    	// Writes happen in tab order; fields of SimParams that no panel stores keep their earlier
    	// values.
    	for (Entry<String, EditorPanel> e : d_tabs.entrySet())
			e.getValue().store(sp);
    }

    /**
     * Contract for one tab: load copies SimParams fields into widgets, store copies widget values
     * back into the same fields.
     */
    private static abstract class EditorPanel extends guiPanel
    {
    	public abstract void load(SimParams sp);
    	public abstract void store(SimParams sp);
    }

    /**
     *Time tab
     */
    private static class TimeEditor extends EditorPanel
    {
        private guiCheckBox        d_ckMaxTime;
        private guiUnitDoubleField d_fldMaxTime;
        private guiLabel           d_labDT;
        private guiUnitDoubleField d_fldDT;

        /**
         * The time limit value and its on/off flag are separate SimParams fields. The field is
         * linked to the checkbox, and both are kept even when the limit is off.
         */
        public TimeEditor()
        {
            // Create components
            d_ckMaxTime = new guiCheckBox(intl("Time Limit:"));
            // No default value here, unlike the step-size field below; the value always comes from
            // load.
            d_fldMaxTime = new MerlinUDF(SI.SECOND, DoubleVR.above(0, false));
            LinkStatus.link(d_ckMaxTime,d_fldMaxTime);
            
            d_labDT = new guiLabel(intl("Time Step Size:"));
            // The default step of 0.025 s shows until load replaces it with sp.dtSim.
            d_fldDT = new MerlinUDF(0.025, DoubleVR.above(0, false),SI.SECOND);

            // Layout
            int top = 12;
            int bottom = 12;
            int left = 12;
            int right = 12;
            int opts = GridBagConstraints.WEST;

            setLayout(new GridBagLayout());
            GridBagUtil.add(this, d_ckMaxTime,
                            0, 0, 1, 1, left, right, top, bottom, 0, 0, 0, opts);
            GridBagUtil.add(this, d_fldMaxTime,
                            1, 0, 1, 1, top, 0, bottom, 5, 0, 0, 0, opts);

            GridBagUtil.add(this, d_labDT,
                            0, 1, 1, 1, 0, right, 12, bottom, 0, 0, 0, opts);
            GridBagUtil.add(this, d_fldDT,
                            1, 1, 1, 1, 0, 0, 12, 5, 0, 0, 0, opts);

            // Glue
            GridBagUtil.addGlue(this);
        }

        @Override
        public void load(SimParams sp)
        {
            // The value is set before the flag, so the field already holds the saved limit when
            // the checkbox is applied.
            d_fldMaxTime.setValue(sp.runTimeMax);
            d_ckMaxTime.setSelected(sp.runTimeMaxFlag);
            d_fldDT.setValue(sp.dtSim);
        }

        @Override
        public void store(SimParams sp)
        {
            // getValue returns Object, so each unit field is cast to the UnitDouble type that
            // SimParams holds.
            sp.runTimeMax = (UnitDouble)d_fldMaxTime.getValue();
            sp.runTimeMaxFlag = d_ckMaxTime.isSelected();
            sp.dtSim = (UnitDouble)d_fldDT.getValue();
        }
    }

    /**
     * Output tab
     */
    private static class OutputEditor extends EditorPanel
    {
        private guiLabel           d_labVisDT;
        private guiUnitDoubleField d_fldVisDT;
        private guiLabel           d_labCSVDT;
        private guiUnitDoubleField d_fldCSVDT;
        private guiLabel           d_labStatusDT;
        private guiUnitDoubleField d_fldStatusDT;
        private guiUnitDoubleField d_fldSlowSpeed;
        /**
         * Shows two translated labels but holds Boolean items: true means merge all per-occupant
         * CSV output into one file, false means one file per occupant.
         */
        private final guiComboBox<Boolean> d_occCSVOptions;

        /**
         * Three output intervals in seconds (3D, CSV, runtime status) plus a jam speed threshold
         * and the CSV file mode, laid out as label/field rows by GridBagHelper.
         */
        public OutputEditor()
        {
        	d_labVisDT = new guiLabel(intl("3D Output Freq.:"));
            d_fldVisDT = new  MerlinUDF(1.0, DoubleVR.above(  0, false),SI.SECOND);
            d_labCSVDT = new guiLabel(intl("CSV Output Freq.:"));
            d_fldCSVDT = new  MerlinUDF(1.0, DoubleVR.above(  0, false),SI.SECOND);
            d_labStatusDT = new guiLabel(intl("Runtime Output Freq.:"));
            d_fldStatusDT = new  MerlinUDF(1.0, DoubleVR.above(  0, false),SI.SECOND);
            GridBagHelper gbh;
            guiLabel occCSVLabel = new guiLabel(intl("Occupant CSV Data:"));
            occCSVLabel.setToolTipText("<html>"+intl("If \"Print CSV Data\" is turned on per-occupant, this<br>"
						+"determines how to generate the resulting CSV files."));
			// Alternates item value and display text: true pairs with "Merge into one file" and
			// false with "Create one file per occupant".
			d_occCSVOptions = guiUtil.newCombo(true, intl("Merge into one file"),
					false, intl("Create one file per occupant"));
            
            // Create components
            guiLabel lJamTime = new guiLabel(intl("Jam Time Reporting:"));
            guiLabel labSlowSpeed = new guiLabel(intl("Jam Velocity:"));
            labSlowSpeed.setToolTipText(intl("Occupants moving this speed or slower are "
                    +"considered jammed."));
            d_fldSlowSpeed = new  MerlinUDF(1.0, DoubleVR.above(  0, false), 5);
            gbh= new GridBagHelper(this,true);
            gbh.addRow(d_labVisDT,d_fldVisDT);
            gbh.addRow(d_labCSVDT,d_fldCSVDT);
            gbh.addRow(d_labStatusDT,d_fldStatusDT);
           
            // Header row for the jam settings; the jam velocity row below it is added indented.
            gbh.addRow(lJamTime,0,1.0);
            gbh.addIdentRow(labSlowSpeed,d_fldSlowSpeed);
            gbh.addRow(occCSVLabel,d_occCSVOptions);
            gbh.finalizeRows();
        }
        
        @Override
        public void load(SimParams sp)
        {
            d_fldVisDT.setValue(sp.dtVis);
            d_fldCSVDT.setValue(sp.dtCSV);
            d_fldStatusDT.setValue(sp.dtStatus);
            d_fldSlowSpeed.setValue(sp.lowSpeedThreshold);
            // Selects by the Boolean value, so sp.occCSVFileAsOne must be true or false to match
            // one of the two items.
            d_occCSVOptions.setSelectedItem(sp.occCSVFileAsOne);
        }

        @Override
        public void store(SimParams sp)
        {
            sp.dtVis = (UnitDouble)d_fldVisDT.getValue();
            sp.dtCSV = (UnitDouble)d_fldCSVDT.getValue();
            sp.dtStatus = (UnitDouble)d_fldStatusDT.getValue();
            sp.lowSpeedThreshold = (UnitDouble)d_fldSlowSpeed.getValue();
            // Reads back the Boolean item, not its label text.
            sp.occCSVFileAsOne = (Boolean)d_occCSVOptions.getSelectedItem();
        }
    }

	/**
     * Pathing tab
     */
    private static class PathingEditor extends EditorPanel
    {
        private guiCheckBox        d_ckMaxEdge;
        private guiUnitDoubleField d_dfMaxEdge;
        private guiLabel           d_labLMax;
        private guiLabel           d_labMinAngle;
        private guiDoubleField     d_fldMinAngle;
        private guiLabel           d_uMinAngle;
        private guiUnitDoubleField d_dfMaxTrimError;

        /**
         * A max trim error field plus an edge-length constraint group. The checkbox links the edge
         * length, min angle and degree label, and the edge field also starts disabled.
         */
        public PathingEditor()
        {
            // Create components
            d_ckMaxEdge = new guiCheckBox(intl("Constrain Edge Length"));
            d_dfMaxEdge = new MerlinUDF(2.5, DoubleVR.above(0, false),SI.METER);
            d_dfMaxEdge.setEnabled(false);
            
            d_labLMax = new guiLabel(intl("Max Edge Length:"));
            d_labMinAngle = new guiLabel(intl("Min Angle:"));
            // Plain number with no unit object; the degree sign is shown by a separate label, and
            // the range is 0 to 45.
            d_fldMinAngle = new guiDoubleField(DoubleVR.between(0, 45, true, true));
            d_uMinAngle = new guiLabel("<html>&deg;");

            guiLabel labMaxTrimError = new guiLabel(intl("Max Agent Radius Trim Error:"));
            // Trim error is entered with a default of 1.0 in inches, unlike the metric fields
            // elsewhere.
            d_dfMaxTrimError = new MerlinUDF(1.0, DoubleVR.above(0, true), NonSI.INCH);

            // Every widget of the edge constraint group is passed to the link, so checking the box
            // affects the max length and min angle rows together.
            LinkStatus.link(d_ckMaxEdge,
                            new Component[] {
                                d_dfMaxEdge,          d_labLMax, d_labMinAngle,
                                d_fldMinAngle, d_uMinAngle
                            });

            // Layout
            int padTopMaxEdge = 12;
            int padLeft = 30;
            int padRight = 12;
            int padBottom = 12;
            int padIn = 6;
            int opts = GridBagConstraints.WEST;

            setLayout(new GridBagLayout());
            int row = 0;
            GridBagUtil.add(this, labMaxTrimError,
                            0, row, 1, 1, padTopMaxEdge, 12, padIn, padRight, 0, 0, 0, opts);
            GridBagUtil.add(this, d_dfMaxTrimError,
                            1, row, 1, 1, padTopMaxEdge, 0, padIn, padIn, 0, 0, 0, opts);
            row++;
            
            GridBagUtil.add(this, d_ckMaxEdge, 
                            0, row, 3, 1, 0, padRight, padIn, padBottom + 1, 0, 0, 0, opts);
            row++;
            GridBagUtil.add(this, d_labLMax,
                            0, row, 1, 1, 0, padLeft, padIn, 12, 0, 0, 0, opts);
            GridBagUtil.add(this, d_dfMaxEdge,
                            1, row, 1, 1, 0, 0, padIn, padIn, 0, 0, 0, opts);
            row++;
            GridBagUtil.add(this, d_labMinAngle,
                            0, row, 1, 1, 0, padLeft, padBottom, padRight, 0, 0, 0, opts);
            GridBagUtil.add(this, d_fldMinAngle, 
                            1, row, 1, 1, 0, 0, padBottom, padIn, 0, 0, 0, opts);
            GridBagUtil.add(this, d_uMinAngle,
                            2, row, 1, 1, 0, 0, padBottom, padRight, 0, 0, 0, opts);

            // Glue
            GridBagUtil.addGlue(this);
        }

        @Override
        public void load(SimParams sp)
        {
            // The flag is loaded first, then the values, so the linked fields already hold their
            // saved numbers when shown.
            d_ckMaxEdge.setSelected(sp.maxEdgeLengthFlag);
            d_dfMaxEdge.setValue(sp.maxEdgeLength);
            d_fldMinAngle.setValue(sp.minAngle);
            d_dfMaxTrimError.setValue(sp.maxTrimError);
        }

        @Override
        public void store(SimParams sp)
        {
        	sp.maxEdgeLengthFlag = d_ckMaxEdge.isSelected();
            sp.maxEdgeLength = (UnitDouble)d_dfMaxEdge.getValue();
            // minAngle is stored as a bare Double, while the other pathing values stay UnitDouble.
            sp.minAngle = (Double)d_fldMinAngle.getValue();
            sp.maxTrimError = (UnitDouble)d_dfMaxTrimError.getValue();
        }
    }

    /**
     * Runtime visualization, restart snapshot interval, and two room-extraction tolerances. A
     * positive sp.dtSnapshot means snapshots are on with that interval; zero or less means off.
     */
    private static class MiscEditor extends EditorPanel {
    	/**
    	 * Its row is shown only in dev mode, but load and store handle it in every mode. In other
    	 * modes sp.showVis therefore passes through unchanged.
    	 */
    	private guiCheckBox d_ckShowVis = new guiCheckBox(intl("Show Runtime Visualization"));
		private guiCheckBox d_autoSnapshots = new guiCheckBox(intl("Save Restart Files"),true);
		private guiUnitDoubleField d_ssInterval = 
				new MerlinUDF(120.0, DoubleVR.above(0, false), SI.SECOND);
		private ValueField<Double> d_extractEdgeError = ValueFields.doubleFld(DoubleVR.above(0.0, false));
		private ValueField<Double> d_extractFaceError = ValueFields.doubleFld(DoubleVR.above(0.0, false));

		public MiscEditor() {
			guiLabel edgeLabel = new guiLabel(intl("Curve error:"));
			edgeLabel.setToolTipText(intl("Sets the amount of error when converting curved "
					+ "CAD lines to straight lines for room extraction."));
			guiLabel faceLabel = new guiLabel(intl("Face error:"));
			faceLabel.setToolTipText(intl("Sets the amount of error when converting curved "
					+ "CAD faces to polygons for room extraction."));
			guiLabel lsnapshotInterval = new guiLabel(intl("Snapshot Interval:"));
			// Links the interval label and field to the snapshot checkbox.
			LinkStatus.link(d_autoSnapshots,lsnapshotInterval,d_ssInterval);
			
			GridBagHelper gbh = new GridBagHelper(this, true);
			// Only the dev-mode layout adds the visualization checkbox row.
			if (MerlinApp.isDev()) {
				gbh.addRow(d_ckShowVis, 0);
			}
			gbh.addRow(d_autoSnapshots, 0);
			gbh.addIdentRow(lsnapshotInterval, d_ssInterval, 0);
			gbh.addFilledRow(new TitleSeparator(intl("Room extraction")));
			gbh.indent();
			gbh.addRow(edgeLabel,d_extractEdgeError, 0);
			gbh.addRow(faceLabel,d_extractFaceError, 0);
			gbh.finalizeRows();
			GridBagUtil.addGlue(this);
		}

		@Override
		public void load(SimParams sp) {
			d_ckShowVis.setSelected(sp.showVis);
			UnitDouble dt = sp.dtSnapshot;
			// Splits the encoded value: for example, 300 s checks the box and shows 300 s, while 0
			// s unchecks it and shows a 60 s placeholder.
			if (dt.getValueNoUnit() > 0) {
				d_autoSnapshots.setSelected(true);
				d_ssInterval.setValue(dt);
			} else {
				d_autoSnapshots.setSelected(false);
				d_ssInterval.setValue(new UnitDouble(60.0, SI.SECOND));
			}

			d_extractEdgeError.setValue(sp.edgeError);
			d_extractFaceError.setValue(sp.faceError);
		}

		@Override
		public void store(SimParams sp) {
			sp.showVis = d_ckShowVis.isSelected();
			// Reverses the encoding in load: unchecked saves 0 s whatever the field holds, so the
			// placeholder never reaches SimParams.
			sp.dtSnapshot = d_autoSnapshots.isSelected() 
					? (UnitDouble)d_ssInterval.getValue() 
					: new UnitDouble(0, SI.SECOND);
			sp.edgeError =  (Double) d_extractEdgeError.getValue();
			sp.faceError =  (Double) d_extractFaceError.getValue();
		}
    }
    
    /**
     * Behavioral Options tab
     */
    private static class BehaviorEditor extends EditorPanel {
    	/**
    	 * Two mutually exclusive modes, Steering and SFPE, picked by d_behaviorBox. Each has its
    	 * own settings panel in a CardLayout, and only the active mode's fields are written by
    	 * store.
    	 */
    	private final guiCheckBox        d_ckCollideSteering;
    	private final guiCheckBox        d_ckLimitFlowrateSteering;
    	private final MerlinUDF d_fldSteerUpdate;
    	private final MerlinUDF d_fldDoorBndLayerSteering;
    	private final MerlinUDF d_fldSpFlowSteering;
    	private final ValueField<Double>        d_fldMinFlowrateFactorSteering;

    	private final MerlinUDF d_fldDMax;
    	private final MerlinUDF          d_fldDoorBndLayerSFPE;
    	private final ValueField<Double>          d_fldMinVelSFPE;

    	
    	private final guiRadioButton d_rbUseProfileFundamental;
		private final guiRadioButton d_rbUseSFPEFundamental;

		private final guiRadioButton d_rbUseMaxFlow;
    	private final guiRadioButton d_rbFlowFromDensity;
    	
        /**
         * These strings serve as the combo items and also as the CardLayout card names, so the
         * selected item directly names the card to show.
         */
        private final String[] OPTS = {intl("Steering"),intl("SFPE")};
        private final int REACTIVE_OPT = 0;
        private final int SFPE_OPT = 1;
        /**
         * Built from OPTS itself; store compares its selection to OPTS entries with ==, which
         * relies on the combo returning those same String objects.
         */
        private guiComboBox<?> d_behaviorBox = new guiComboBox(OPTS);
    	
        public BehaviorEditor() {
			// SIUS.unit(3) is the density unit used for max room density, per the comment.
			Unit densU = SIUS.unit(3); // pers. / m^2
        	Unit lengthUnit = SIUS.unit(6);
        	guiPanel steeringSettingsPanel = new guiPanel(new GridBagLayout());
        	d_ckCollideSteering = 
        			new guiCheckBox(intl("Collision Handling"));
        	d_fldSteerUpdate = 
        			new MerlinUDF(0.1, DoubleVR.above(0,true), SI.SECOND);
        	d_ckLimitFlowrateSteering =
        			new guiCheckBox(intl("Limit Door Flow Rate"));
        	guiLabel lBoundarySteering = new guiLabel(intl("Boundary Layer:"));
        	d_fldDoorBndLayerSteering = 
        			new MerlinUDF(0.0, DoubleVR.above(0, true), lengthUnit);
        	d_fldSpFlowSteering = 
        			new MerlinUDF(12, DoubleVR.above(0, false));
        	guiLabel lFlowSteering = new guiLabel(intl("Specific Flow:"));
        	LinkStatus.link(d_ckLimitFlowrateSteering, lBoundarySteering,
        			d_fldDoorBndLayerSteering, lFlowSteering,d_fldSpFlowSteering);
        	// A dimensionless factor limited to 0 to 1, default 0.1.
        	d_fldMinFlowrateFactorSteering = ValueFields.doubleFld(0.1,
    				DoubleVR.between(0.0, 1.0, true, true));
			guiLabel lFlowrateFactor = new guiLabel(intl("Minimum flowrate factor:"));
			lFlowrateFactor.setToolTipText("<html>"+intl("Controls the minimum flowrate occupants will observe at doors.<br>"
				+"Lower values will allow occupants to recognize low-flow doors<br>"
				+"but may cause excessive queue-switching."));
			GridBagHelper steeringHelper = new GridBagHelper(steeringSettingsPanel);
			steeringHelper.addRow(intl("Steering update interval:"),d_fldSteerUpdate, 0);
			steeringHelper.addRow(lFlowrateFactor,d_fldMinFlowrateFactorSteering, 0);
			steeringHelper.addRow(d_ckCollideSteering, 0);
			steeringHelper.addRow(d_ckLimitFlowrateSteering);
			steeringHelper.indent();
			steeringHelper.addRow(lBoundarySteering,d_fldDoorBndLayerSteering, 0);
			steeringHelper.addRow(lFlowSteering, d_fldSpFlowSteering);
			steeringHelper.finalizeRows();
			
        	guiPanel sfpeSettingPanel = new guiPanel(new GridBagLayout());

        	// Max room density field, in the SIUS density unit above, default 1.0.
        	d_fldDMax = 
        			new MerlinUDF(1.0, DoubleVR.above(0, false), densU);

        	d_fldDoorBndLayerSFPE = 
        			new MerlinUDF(0.0, DoubleVR.above(0, true), lengthUnit);
        	
        	d_rbUseMaxFlow = new guiRadioButton(intl("Always Use Max Specific Flow"));
        	d_rbUseMaxFlow.setToolTipText(intl("Uses Fs=(1-aD)kD with D always set to 1.88 pers/m^2."));
        	
        	d_rbFlowFromDensity = new guiRadioButton(intl("Use a Calculated Specific Flow"));
        	d_rbFlowFromDensity.setToolTipText(intl("Uses Fs=(1-aD)kD when D is greater than 1.88 pers/m^2."));
        	guiLabel maxDensityLabel = new guiLabel(intl("Max Room Density:"));
        	maxDensityLabel.setToolTipText(intl("Controls the maximum number of occupants that may occupy "
				+ "a room at a time, ignoring initial loads."));
        	// Makes the two high-density door flow options exclusive.
        	new guiButtonGroup(d_rbFlowFromDensity, d_rbUseMaxFlow);

        	guiLabel lminSpeed = new guiLabel(intl("Minimum Speed Fraction:"));
        	lminSpeed.setToolTipText("<html>"+intl("Sets the minimum speed of occupants as a fraction of their maximum<br>"
				+"speed for a given egress component."));
        	d_fldMinVelSFPE = ValueFields.doubleFld(0.15,
        			DoubleVR.between(0,1,true,true));
        	d_rbUseSFPEFundamental =
				new guiRadioButton(intl("Use SFPE"));
			d_rbUseSFPEFundamental.setToolTipText("<html>"+intl("Uses the SFPE speed-density relationship."));
			d_rbUseProfileFundamental = 
				new guiRadioButton(intl("Use Value Specified in Occupant Profile"));
			d_rbUseProfileFundamental.setToolTipText("<html>"+intl("Uses the speed-density relationship set in the occupants' profiles."));
	    	// The minimum speed fraction is linked to the SFPE speed-density radio, since it
	    	// belongs to that choice and not to the profile-based one.
	    	LinkStatus.link(d_rbUseSFPEFundamental,lminSpeed,d_fldMinVelSFPE);

			// Makes the SFPE and profile speed-density choices exclusive.
			guiUtil.group(d_rbUseSFPEFundamental, 
					d_rbUseProfileFundamental);

        	TitleSeparator fundamentalTS = new TitleSeparator(intl("Speed-Density Profile"));
	    	fundamentalTS.setToolTipText(intl("Controls density/speed relationship"));
        	GridBagHelper sfpeHelper = new GridBagHelper(sfpeSettingPanel);
			sfpeHelper.addRow(maxDensityLabel, d_fldDMax, 0);
			sfpeHelper.addRow(lminSpeed, d_fldMinVelSFPE, 0);
			sfpeHelper.addFilledRow(new TitleSeparator(intl("Door Flow Rate")));
			sfpeHelper.indent();
			sfpeHelper.addRow(intl("Boundary Layer:"),d_fldDoorBndLayerSFPE, 0);
			sfpeHelper.addRow(intl("Flow Rates at High Density:"), 0);
			sfpeHelper.indent();
			sfpeHelper.addRow(d_rbFlowFromDensity, 0);
			sfpeHelper.addRow(d_rbUseMaxFlow, 0);
			sfpeHelper.unindent();
			sfpeHelper.unindent();
			sfpeHelper.finalizeRows();
			
			// Steering card is added first, so it shows until the combo listener switches cards.
			CardLayout cardlayout = new CardLayout();
			guiPanel behaviorPanel = new guiPanel(cardlayout);
			behaviorPanel.add(steeringSettingsPanel, OPTS[REACTIVE_OPT]);
			behaviorPanel.add(sfpeSettingPanel, OPTS[SFPE_OPT]);
			
			setLayout(new GridBagLayout());
			GridBagHelper gbh = new GridBagHelper(this);
			gbh.addBorder();
			gbh.addRow(intl("Behavior Mode:"), d_behaviorBox, 0);
			gbh.addFilledRow(new guiSeparator());
			gbh.addFilledRow(behaviorPanel);
			gbh.finalizeRows();
			
			// Fires on both deselect and select events, and each time shows the card named by the
			// current selection.
			d_behaviorBox.addItemListener(new ItemListener() {
			
				@Override
				public void itemStateChanged(ItemEvent e) {
					String selected = (String) d_behaviorBox.getSelectedItem();
					cardlayout.show(behaviorPanel, selected);
				}
			});
			// Registered before this call, so the initial selection already goes through the same
			// card-switching path.
			d_behaviorBox.setSelectedItem(OPTS[REACTIVE_OPT]);
        }
        
        /**
         * Selects the mode from sp.reactiveSteering. Widgets of the inactive mode get fixed
         * defaults instead of SimParams values: 0.15 and SFPE choices in steering mode, collisions
         * on and door limit off in SFPE mode.
         */
        @Override
        public void load(SimParams sp) {
        	if (sp.reactiveSteering) {
        		d_behaviorBox.setSelectedItem(OPTS[REACTIVE_OPT]);
        		d_ckCollideSteering.setSelected(sp.handleCollisions);
        		d_ckLimitFlowrateSteering.setSelected(sp.useDoorQueues);
        		d_rbFlowFromDensity.setSelected(true);
        		d_rbUseSFPEFundamental.setSelected(true);
        		d_fldMinVelSFPE.setValue(0.15);
        	} else {
        		// SFPE mode: each radio pair is set from its SimParams flag and its negation, so
        		// exactly one of each pair is on.
        		d_behaviorBox.setSelectedItem(OPTS[SFPE_OPT]);
        		d_ckCollideSteering.setSelected(true);
        		d_ckLimitFlowrateSteering.setSelected(false);
        		d_rbFlowFromDensity.setSelected(sp.doorFlowDensityFlag);
        		d_rbUseMaxFlow.setSelected(!sp.doorFlowDensityFlag);
        		
    			d_rbUseSFPEFundamental.setSelected(!sp.useProfileFundamental);
    			d_rbUseProfileFundamental.setSelected(sp.useProfileFundamental);
    			d_fldMinVelSFPE.setValue(sp.minSFPEVelFrac);
        	}
        	
        	// Values needed by both modes load every time. The door boundary layer fills both
        	// modes' fields, but store reads it only from the active mode's field.
        	d_fldSpFlowSteering.setValue(sp.specificFlowSteering);
			d_fldMinFlowrateFactorSteering.setValue(sp.minFlowrateFactor);
			d_fldDoorBndLayerSteering.setValue(sp.doorBoundaryLayer);
			d_fldDoorBndLayerSFPE.setValue(sp.doorBoundaryLayer);
        	d_fldSteerUpdate.setValue(sp.dtSteerUpdate);
        	d_fldDMax.setValue(sp.densityMax);
		}
        
        @Override
        public void store(SimParams sp) {
        	// Steering mode forces doorFlowDensityFlag false and leaves densityMax,
        	// useProfileFundamental and minSFPEVelFrac as they were.
        	if (d_behaviorBox.getSelectedItem() == OPTS[REACTIVE_OPT]) {
        		sp.reactiveSteering = true;
        		sp.doorFlowDensityFlag  = false;
        		sp.dtSteerUpdate = (UnitDouble)d_fldSteerUpdate.getValue();
        		sp.handleCollisions = d_ckCollideSteering.isSelected();
        		sp.useDoorQueues = d_ckLimitFlowrateSteering.isSelected();
        		sp.doorBoundaryLayer = (UnitDouble)d_fldDoorBndLayerSteering.getValue();
        		sp.specificFlowSteering = (UnitDouble)d_fldSpFlowSteering.getValue();
        		sp.minFlowrateFactor = (Double)d_fldMinFlowrateFactorSteering.getValue();
        	} else if (d_behaviorBox.getSelectedItem() == OPTS[SFPE_OPT]) {
        		// SFPE mode forces door queues on and collision handling off; steering-only values
        		// such as dtSteerUpdate keep their earlier contents.
        		sp.reactiveSteering = false;
        		sp.useDoorQueues = true;
        		sp.handleCollisions = false;
        		sp.densityMax = (UnitDouble) d_fldDMax.getValue();
        		sp.doorBoundaryLayer =(UnitDouble) d_fldDoorBndLayerSFPE.getValue();
        		sp.doorFlowDensityFlag = d_rbFlowFromDensity.isSelected();
        		sp.useProfileFundamental = d_rbUseProfileFundamental.isSelected();
        		sp.minSFPEVelFrac = (Double) d_fldMinVelSFPE.getValue();
        	}

		}
    	

    }

	/**
	 * Links the simulation to an FDS Smokeview file. Picking or loading a file starts UpdateLoader
	 * on a new thread, which parses it and queues UpdateResultLoaded or UpdateResultError on the
	 * event thread to fill the per-quantity status labels. validateData blocks acceptance when
	 * integration is on but the data cannot be parsed or lacks mesh data.
	 */
	private static class FdsOutputLinkageEditor extends EditorPanel {
		/**
		 * Linked to every other widget on this tab, and checking it with a path already present
		 * starts a background parse.
		 */
		private guiCheckBox d_enableSmvData;
		private JButton d_smvFileEdit;
		private guiTextField d_smvFileField;
		
		private guiLabel d_dataSourceMsg;
		private guiLabel d_dataFreqMsg;
		private guiLabel d_dataTempMsg;
		private guiLabel d_dataCoMsg;
		private guiLabel d_dataCo2Msg;
		private guiLabel d_dataO2Msg;
		private guiLabel d_dataSootVisMsg;
		private guiLabel d_dataFedMsg;

		/**
		 * Oxygen percentage between 0 and 100, default 10.
		 */
		private final ValueField<UnitDouble> d_o2HypoxiaThreshold;
		

		/**
		 * Passed to updateStatusMsg: HAPPY makes the label enabled and green, SAD makes it
		 * disabled and gray.
		 */
		private static final int STATUS_HAPPY = 0;
		private static final int STATUS_SAD = 1;
		private static final Color PATHFINDERGREEN = new Color(0x0,0x60,0x0);
		private static final Color DISABLEDGRAY = new Color(0x6d,0x6d,0x6d);

		public FdsOutputLinkageEditor() {
			GridBagHelper gbh = new GridBagHelper(this,true);
			d_o2HypoxiaThreshold = MerlinValueFields.udFld(DoubleVR.between(0, 100, true, true),
					NonSI.PERCENT, 10);
			guiLabel l_o2HypoxiaThresh = new guiLabel(intl("Hypoxia FED Threshold:"));
			l_o2HypoxiaThresh.setToolTipText(intl("The oxygen concentration at hypoxia contributes to FED."));
			d_enableSmvData = new guiCheckBox(intl("Enable FDS Integration"));
			gbh.addRow(d_enableSmvData,3);
			guiLabel l_smvFile = new guiLabel(intl("Smokeview File:"));
			d_smvFileField = new guiTextField();
			// Keeps the default height but fixes the width at 200 so long paths do not widen the
			// dialog.
			int htHack = d_smvFileField.getPreferredSize().height;
			d_smvFileField.setPreferredSize(new Dimension(200,htHack));
			d_smvFileField.setEditable(false);
			d_smvFileEdit = new JButton(intl("Edit..."));
			Dimension dEdit = d_smvFileEdit.getPreferredSize();
			// The button is made 2 pixels taller than the text field it sits beside.
			d_smvFileEdit.setPreferredSize(new Dimension(dEdit.width, 
					d_smvFileField.getPreferredSize().height+2));
			guiLabel l_meshWarn = new guiLabel(
					intl("NOTE: Occupants outside FDS meshes will pause their FED calculation."));
			l_meshWarn.setFont(l_meshWarn.getFont().deriveFont(Font.BOLD));
			gbh.addRow(l_smvFile,d_smvFileField,d_smvFileEdit);
			gbh.addFilledRow(new guiSeparator());
			guiLabel l_dataSource = new guiLabel(intl("Data Source:"));
			d_dataSourceMsg = new guiLabel();
			gbh.addRow(l_dataSource, d_dataSourceMsg,2);

			guiLabel l_dataFreq = new guiLabel(intl("Data Interval:"));
			d_dataFreqMsg = new guiLabel();
			gbh.addRow(l_dataFreq, d_dataFreqMsg,2);
			
			guiLabel l_dataTemp = new guiLabel(intl("Temperature:"));
			d_dataTempMsg = new guiLabel();
			gbh.addRow(l_dataTemp, d_dataTempMsg,2);

			guiLabel l_dataCo = new guiLabel(intl("CO Volume Fraction:"));
			d_dataCoMsg = new guiLabel();
			gbh.addRow(l_dataCo, d_dataCoMsg,2);

			guiLabel l_dataCo2 = new guiLabel(intl("CO2 Volume Fraction:"));
			d_dataCo2Msg = new guiLabel();
			gbh.addRow(l_dataCo2, d_dataCo2Msg,2);

			guiLabel l_dataO2 = new guiLabel(intl("O2 Volume Fraction:"));
			d_dataO2Msg = new guiLabel();
			gbh.addRow(l_dataO2, d_dataO2Msg,2);
			
			guiLabel l_dataVis = new guiLabel(intl("SOOT Visibility:"));
			d_dataSootVisMsg = new guiLabel();
			gbh.addRow(l_dataVis, d_dataSootVisMsg,2);

			guiLabel l_dataFed = new guiLabel(intl("FED Output:"));
			d_dataFedMsg = new guiLabel();
			gbh.addRow(l_dataFed, d_dataFedMsg,2);
			
			
			gbh.addRow(l_meshWarn,0);
			gbh.addFilledRow(new guiSeparator());
			gbh.addRow(l_o2HypoxiaThresh,d_o2HypoxiaThreshold,0);
			gbh.finalizeRows();
			GridBagUtil.addGlue(this);
			LinkStatus.link(d_enableSmvData, l_smvFile,
					d_smvFileField,d_smvFileEdit, l_o2HypoxiaThresh,d_o2HypoxiaThreshold, 
					l_dataSource, d_dataSourceMsg, l_dataFreq, d_dataFreqMsg, 
					l_dataTemp, d_dataTempMsg, l_dataCo, d_dataCoMsg,l_dataCo2, 
					d_dataCo2Msg,l_dataO2, d_dataO2Msg, l_dataVis, d_dataSootVisMsg,
					l_dataFed, d_dataFedMsg, l_meshWarn);
			// Every status label starts as "Not Found" until a file is parsed.
			updateStatusMsg(STATUS_SAD,intl("Not Found"), d_dataSourceMsg, d_dataFreqMsg,
					d_dataTempMsg, d_dataCoMsg, d_dataCo2Msg, d_dataO2Msg, d_dataSootVisMsg,
					d_dataFedMsg);
			d_smvFileEdit.addActionListener(ae->doClickEditButton());
			d_enableSmvData.addItemListener(new ItemListener() {
				
				@Override
				public void itemStateChanged(ItemEvent e) {
					// Reacts only to checking, not unchecking, and only when a path is already
					// present. The loader gets prompt-on-fail true because this is a user action.
					String smvLoc = d_smvFileField.getValue();
					if (e.getStateChange() == ItemEvent.SELECTED &&
							smvLoc != null && smvLoc.length() > 0) {
						new Thread(new UpdateLoader(true,smvLoc)).start();
					} 
				}
			});
		}
		
		
		/**
		 * Runs after the base validation. With integration off the tab always passes; otherwise
		 * the file is parsed here on the calling thread, independent of any background parse still
		 * running.
		 */
		@Override
		public boolean validateData(boolean displayErrors, boolean discoverErrors) {
			if (!super.validateData(displayErrors, discoverErrors))	return false;
			if (!d_enableSmvData.isSelected()) return true;
			File smvData;
			DataFinderSmvPlot3d result = null;
			try {
				smvData = new File(d_smvFileField.getValue());
				result = new DataFinderSmvPlot3d(smvData);
				result.update();
			} catch (IOException e) {
				e.printStackTrace();
				if (displayErrors) {
					guiDialog.showInvalidEntryMessage(this, 
							intl("FDS integration is enabled, but FDS output data not found:\n"+
									d_smvFileField.getValue()+"\n\n"+
									"Disable FDS integration to continue."));
				}
				return false;
			}
			// A file can parse but still lack mesh (XYZ) data, which also blocks acceptance.
			if (!result.hasMeshData()) {
				if (displayErrors) {
					guiDialog.showInvalidEntryMessage(this, 
							intl("FDS integration is enabled, but FDS output does not contain XYZ data.\n"+
									"Please verify FDS parameter WRITE_XYZ=.TRUE.\n\n"+
									"Disable FDS integration to continue."));
				}
				return false;
			}
			return true;
		}
		
		/**
		 * Applies one message and one status to any number of labels. Every label gets bold text,
		 * is enabled only for HAPPY, and is colored by status.
		 */
		private void updateStatusMsg(int status, String msg, guiLabel... labels) {
			for (guiLabel label : labels) {
				label.setText(msg);
				label.setFont(label.getFont().deriveFont(Font.BOLD));
				label.setEnabled(status == STATUS_HAPPY);
				if (status == STATUS_HAPPY) {
					label.setForeground(PATHFINDERGREEN);
				} else if (status == STATUS_SAD) {
					label.setForeground(DISABLEDGRAY);
				} else {
					// An unknown status trips only when assertions are enabled; otherwise the text
					// is still set and the color left as it was.
					assert(false):"Unknown status!";
				}
			}
		}
		/**
		 * Opens a Smokeview file chooser starting at the current path's location, if any. On
		 * approval all labels show "Detecting..." while a prompting loader parses the chosen file.
		 */
		private void doClickEditButton() {
			guiFileChooser fc = guiUtil.getChooser(
					MerlinPrefs.OPEN_DIR_PREF, Optional.empty(),
					"SMV", "Smokeview File");
			String smvLoc = d_smvFileField.getValue();
			if (smvLoc != null) {
				fc.setCurrentDirectory(new File(smvLoc), false);
			}
			
			int rval = fc.showOpenDialog(SwingUtilities.getWindowAncestor(this));
			
			if (rval == JFileChooser.APPROVE_OPTION) {
				updateStatusMsg(STATUS_SAD,intl("Detecting..."), d_dataSourceMsg, d_dataFreqMsg,
						d_dataTempMsg, d_dataCoMsg, d_dataCo2Msg, d_dataO2Msg, d_dataSootVisMsg,
						d_dataFedMsg);
				// The text field is not set here; the loader thread writes the chosen path into it
				// when it starts.
				new Thread(new UpdateLoader(true,fc.getSelectedFile().getPath())).start();
			}
		}
		
		/**
		 * Setting the checkbox can fire the item listener above. On a fresh panel the field is
		 * still empty at that point, so no loader starts there.
		 */
		@Override
		public void load(SimParams sp) {
			d_enableSmvData.setSelected(sp.smvDataEnable);
			// Parses only when integration is on and a name is saved. Prompt-on-fail is false, so
			// opening the dialog with a missing file shows status labels, not a popup.
			if (sp.smvDataEnable && sp.smvDataFileName != null) {
				d_smvFileField.setValue(sp.smvDataFileName);
				updateStatusMsg(STATUS_SAD,intl("Detecting..."), d_dataSourceMsg, d_dataFreqMsg,
						d_dataTempMsg, d_dataCoMsg, d_dataCo2Msg, d_dataO2Msg, d_dataSootVisMsg,
						d_dataFedMsg);
				new Thread(new UpdateLoader(false, sp.smvDataFileName)).start();
			}
			
			// The hypoxia threshold loads whether or not integration is enabled.
			d_o2HypoxiaThreshold.setValue(sp.hypoxiaLimit);
		}

		@Override
		public void store(SimParams sp) {
			sp.smvDataEnable = d_enableSmvData.isSelected();
			// The file name is saved even when integration is off, so re-enabling later keeps the
			// path.
			sp.smvDataFileName = d_smvFileField.getValue();
			sp.hypoxiaLimit = (UnitDouble) d_o2HypoxiaThreshold.getValue();
		}
		
		/**
		 * Background task: it puts the path into the text field, parses the file, then queues
		 * exactly one result task on the event thread, either loaded or error.
		 */
		private class UpdateLoader implements Runnable {
			public boolean d_promptOnFail;
			private String d_smvFile;
			public UpdateLoader(boolean promptOnFail, String smvFile) {
				d_promptOnFail = promptOnFail;
				d_smvFile = smvFile;
			}
			@Override
			public void run() {
				File smvData = new File(d_smvFile);
				d_smvFileField.setText(smvData.getPath());
				DataFinderSmvPlot3d result = new DataFinderSmvPlot3d(smvData);
				try {
					result.update();
					// Label updates go through EventQueue.invokeLater so the widgets are changed
					// on the event thread, not this worker.
					EventQueue.invokeLater(new UpdateResultLoaded(result));
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception, not just IOException, leads to the error display; prompting
					// depends on how the loader was started.
					EventQueue.invokeLater(new UpdateResultError(d_promptOnFail));
				} finally {
					// Runs on success and failure alike, so every finished parse marks the panel
					// modified.
					setModified(true);
				}
			}
		}
		
		/**
		 * Fills the status labels from a parsed file: mesh presence, average time step, each
		 * quantity's presence, and whether FED can run.
		 */
		private class UpdateResultLoaded implements Runnable {
			private DataFinderSmvPlot3d d_parser;
			public UpdateResultLoaded(DataFinderSmvPlot3d parser) {
				d_parser = parser;
			}
			
			@Override
			public void run() {
				if (d_parser.hasMeshData()) {
					updateStatusMsg(STATUS_HAPPY,"PLOT3D", d_dataSourceMsg);
				} else {
					updateStatusMsg(STATUS_SAD,intl("PLOT3D: XYZ Data Not Found"), d_dataSourceMsg);
				}
				// At least two time values are needed to form an interval; with one or none the
				// label reads "Insufficient Data" and no division happens.
				Float[] times = d_parser.getTimes();
				if (times.length > 1) {
					// Formats the mean spacing to two decimals, for example 2.3333 becomes "2.33"
					// and is shown as "2.33 s".
					String form = String.format("%.2f", getAverageInterval(times));
					updateStatusMsg(STATUS_HAPPY,String.format(intl("%s s"),form), d_dataFreqMsg);
				} else {
					updateStatusMsg(STATUS_SAD,intl("Insufficient Data"), d_dataFreqMsg);
				}
				
				DataFinder.Quantity[] quantities = d_parser.getQuantities();
				updateFoundMsg(containsQuantities(quantities, "TEMPERATURE"), d_dataTempMsg);
				updateFoundMsg(containsQuantities(quantities, "CARBON DIOXIDE VOLUME FRACTION"), d_dataCo2Msg);
				updateFoundMsg(containsQuantities(quantities, "CARBON MONOXIDE VOLUME FRACTION"), d_dataCoMsg);
				updateFoundMsg(containsQuantities(quantities, "OXYGEN VOLUME FRACTION"), d_dataO2Msg);
				updateFoundMsg(containsQuantities(quantities, "SOOT VISIBILITY"), d_dataSootVisMsg);
				// FED is enabled only when CO2, O2 and CO are all present; temperature and soot
				// visibility do not affect it.
				if (containsQuantities(quantities, "CARBON DIOXIDE VOLUME FRACTION",
							"OXYGEN VOLUME FRACTION","CARBON MONOXIDE VOLUME FRACTION")) {
					updateStatusMsg(STATUS_HAPPY,intl("Enabled"),d_dataFedMsg);
				} else {
					updateStatusMsg(STATUS_SAD,intl("Disabled. Requires CO, CO2, and O2."),d_dataFedMsg);
				}
			}
			
			private void updateFoundMsg(boolean foundValue, guiLabel labelField) {
				if (foundValue) {
					updateStatusMsg(STATUS_HAPPY,intl("Enabled"),labelField);
				} else {
					updateStatusMsg(STATUS_SAD,intl("Not Found"),labelField);
				}
			}
			/**
			 * Returns true only if every requested name matches some available quantity's fdsName.
			 * For example, asking for CO2, O2 and CO when only TEMPERATURE, CO2 and O2 exist
			 * leaves CO unmatched and returns false.
			 */
			private boolean containsQuantities(DataFinder.Quantity[] availableQuantities, String ... qtyNames) {
				// A mutable copy, since Arrays.asList cannot shrink. remove(Object) deletes one
				// match at a time, so a name requested twice needs two matching quantities.
				List<String> loseMem = new ArrayList<>(Arrays.asList(qtyNames));
				for (int i = 0; i < availableQuantities.length; i++) {
					loseMem.remove(availableQuantities[i].fdsName);
				}
				return loseMem.isEmpty();
			}
			/**
			 * The differences telescope to last minus first, so the result is the span divided by
			 * the number of gaps. For example, times 0, 2, 4, 7 give (7 - 0) / 3 ≈ 2.33.
			 */
			private double getAverageInterval(Float[] times) {
				double result = 0.0;
				for (int i = 1; i < times.length; i++) {
					result += (times[i] - times[i-1]);
				}
				// The caller guarantees at least two times, so the divisor is at least 1.
				return result / (times.length - 1);
			}
		}

		/**
		 * Shows the failure state on the event thread, with a popup only when the loader was
		 * started by a user action.
		 */
		private class UpdateResultError implements Runnable {
			public boolean d_promptOnFail;
			
			public UpdateResultError(boolean promptOnFail) {
				d_promptOnFail = promptOnFail;
			}

			@Override
			public void run() {
				if (d_promptOnFail) {
					JOptionPane.showMessageDialog(FdsOutputLinkageEditor.this, intl("Error loading SMV file."));
				}
				// The data source label reads "Error" while every other status label resets to
				// "Not Found", matching the initial state.
				updateStatusMsg(STATUS_SAD,intl("Error"), d_dataSourceMsg);
				updateStatusMsg(STATUS_SAD,intl("Not Found"), d_dataFreqMsg,
				d_dataTempMsg, d_dataCoMsg, d_dataCo2Msg, d_dataO2Msg, d_dataSootVisMsg,
					d_dataFedMsg);
			}
		}
	}
}
