/*
 * Builds the editors for occupant source properties as three panels. The first holds the flow rate
 * and whether it is enforced. The second holds the profile and behavior distributions plus the
 * source component, and the third the movement group template distribution. Each control is tied
 * to one property by a connection: initFromProp loads the value read from the given objects into
 * the control and clears its modified flag. setProp writes the control's value to those objects
 * through setPropRecursive under a named undo step. Each connection hooks its control's change
 * event to onControlChanged in its constructor.
 */
package merlin.mv.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.function.Function;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions.DefProp;
import merlin.actions.CompElementActions.IObjectProp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.Behavior;
import merlin.data.value.IFunction1d;
import merlin.gui.DiscreteChooser;
import merlin.gui.DistributionEditor;
import merlin.gui.value.Function1dEditorFactory;
import merlin.gui.value.IValEditor;
import merlin.gui.value.MultiValEditor;
import merlin.util.Property;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;

public class OccSourcePanel {

	/**
	 * Wraps the component chooser so a connection can read, set and enable it as a single control;
	 * the chooser offers IEgressComp objects from the model.
	 */
	private static class CompPanel extends guiPanel {
		private guiLabel componentLabel;

		public CompPanel(MerlinData data, guiLabel componentLabel) {
			this.componentLabel = componentLabel;

			Predicates.or(
					new TypeFilter(EgressDoor.class),
					OccSourceObj.occsAllowedFilter());
			componentChooser = new DiscreteChooser<>(data, Intl.intl("Select Component"), IEgressComp.class, null);

			GridBagHelper helper = new GridBagHelper(this);
			helper.addRow(new Object[] { this.componentChooser });
		}

		public IEgressComp getValue() {
			return componentChooser.getObj();
		}

		public void setValue(Property<IEgressComp> val) {
			componentChooser.setObj(val);
		}

		/**
		 * The label sits in its own cell of the parent grid, so it must be shown or hidden
		 * together with this panel.
		 */
		private void setCompVisible(boolean visible) {
			setVisible(visible);
			componentLabel.setVisible(visible);
		}

		private final DiscreteChooser<IEgressComp> componentChooser;
	}

	/**
	 * Holds only the flow rate editor, so that the editor fills the single cell beside its label
	 * in the first panel.
	 */
	private SelectionEditorPanel.EditorPanel d_flowRatePnl = new SelectionEditorPanel.EditorPanel();
	private SelectionEditorPanel.EditorPanel d_profilesDistPnl;
	private SelectionEditorPanel.EditorPanel d_behaviorsDistPnl;
	private CompPanel d_componentPanel;
	private SelectionEditorPanel.EditorPanel d_masterPanel1;
	private SelectionEditorPanel.EditorPanel d_masterPanel2;
	private SelectionEditorPanel.EditorPanel d_masterPanel3;

	public OccSourcePanel(MerlinData data) {

		GridBagHelper helper = new GridBagHelper(d_flowRatePnl);
		// The editor accepts a null value, and its default supplier yields the property's declared
		// default function.
		IValEditor flowRateEditor = Function1dEditorFactory.nullable(OccSourceObj.PROP_FLOW_RATE, false, "", null, () -> (IFunction1d) OccSourceObj.PROP_FLOW_RATE.defVal, 3);
		helper.addRow(new Object[] { flowRateEditor });

		d_profilesDistPnl = new SelectionEditorPanel.EditorPanel();
		DistributionEditor profileDistEditor = new DistributionEditor<OccProfile>(data, Intl.intl("Profile"), data.profiles, OccProfile.class, null);
		new GridBagHelper(d_profilesDistPnl).addRow(new Object[] { profileDistEditor, 1.0, GridBagConstraints.HORIZONTAL });

		d_behaviorsDistPnl = new SelectionEditorPanel.EditorPanel();
		DistributionEditor behaviorDistEditor = new DistributionEditor<Behavior>(data, Intl.intl("Behavior"), data.behaviors, Behavior.class, null);
		new GridBagHelper(d_behaviorsDistPnl).addRow(new Object[] { behaviorDistEditor, 1.0, GridBagConstraints.HORIZONTAL });

		String yesStr = Intl.intl("Yes");
		String noStr = Intl.intl("No");
		guiComboBox enforceFlowRateCombo = new guiComboBox(Arrays.asList(yesStr, noStr));
		// The preferred size is read, widened by 5 pixels and set back, so the combo ends up
		// slightly wider than its computed size.
		Dimension cur = enforceFlowRateCombo.getPreferredSize();
		cur.width += 5;
		enforceFlowRateCombo.setPreferredSize(cur);

		guiLabel enforceFlowRateLabel = new guiLabel(Intl.intl("Enforce Flow Rate:"));
		enforceFlowRateLabel.setToolTipText(Intl.intl("If true occupants will be created even if there is not enough free space"));
		guiLabel compLabel = new guiLabel(Intl.intl("Component:"));
		d_componentPanel = new CompPanel(data, compLabel);

		// template occupant groups tab

		guiLabel distLabel = new guiLabel(Intl.intl("Movement Group Template:"));
		d_masterPanel3 = new SelectionEditorPanel.EditorPanel();
		DistributionEditor groupTemplatesEditor = new DistributionEditor<OccGroupTypeObj>(data,
																									Intl.intl("Movement Group Template"),
																									data.occGroupTypes,
																									OccGroupTypeObj.class,
																									null);

		d_masterPanel1 = new SelectionEditorPanel.EditorPanel();
		d_masterPanel2 = new SelectionEditorPanel.EditorPanel();
		GridBagHelper gbh = new GridBagHelper(d_masterPanel1);
		gbh.addRow(new Object[]{ Intl.intl("Flow Rate:"), d_flowRatePnl });
		gbh.addRow(new Object[]{ enforceFlowRateLabel, enforceFlowRateCombo });

		GridBagHelper gbh2 = new GridBagHelper(d_masterPanel2);
		gbh2.d_rowSpace = 1;
		gbh2.addRow(new Object[]{ Intl.intl("Profile:"), d_profilesDistPnl });
		gbh2.addRow(new Object[]{ Intl.intl("Behavior:"), d_behaviorsDistPnl });
		gbh2.addRow(new Object[]{ compLabel, d_componentPanel });
		gbh2.finalizeRows();

		new GridBagHelper(d_masterPanel3).addRow(new Object[]{ distLabel, groupTemplatesEditor });

		// The flow rate connection takes the editor's component, which must be a MultiValEditor
		// for this cast to succeed.
		d_masterPanel1.addConnection(new OccSourceFlowrateConn((MultiValEditor<IFunction1d>)flowRateEditor.getComponent()));
		// The localized Yes and No strings are passed so BoolConn can map the combo's text back to
		// a Boolean.
		d_masterPanel1.addConnection(new BoolConn(new DefProp<>(OccSourceObj.PROP_ENFORCE_FLOWRATE), enforceFlowRateCombo, yesStr, noStr, Intl.intl("Set Enforce Flow Rate")));

		d_masterPanel2.addConnection(new SelectionEditorPanel.DistributionConn<>(new DefProp<>(OccSourceObj.PROP_PROFILE_DIST), profileDistEditor, Intl.intl("Set Occupant Source Profile Distribution")));
		d_masterPanel2.addConnection(new SelectionEditorPanel.DistributionConn<>(new DefProp<>(OccSourceObj.PROP_BEHAVIOR_DIST), behaviorDistEditor, Intl.intl("Set Occupant Source Behavior Distribution")));
		d_masterPanel2.addConnection(new OccSourceCompConn(new DefProp<>(OccSourceObj.PROP_COMPONENT), d_componentPanel));

		// Adds the model's NO_GROUP_TYPE as an extra choice beside the listed group types, looked
		// up from whichever model the editor passes in.
		groupTemplatesEditor.setExtraObjs((Function<MerlinData, Collection>)data1 -> Collections.singleton(data1.occGroupTypes.NO_GROUP_TYPE));
		d_masterPanel3.addConnection(new SelectionEditorPanel.DistributionConn<>(new DefProp<>(OccSourceObj.PROP_GROUP_TEMPLATE_DIST), groupTemplatesEditor, Intl.intl("Set Occupant Source Movement Group Template Distribution")));
	}

	/**
	 * Returns the three panels in display order; the constructor always builds all three.
	 */
	public List<SelectionEditorPanel.EditorPanel> getPanels() {
		return Arrays.asList(d_masterPanel1, d_masterPanel2, d_masterPanel3);
	}

	/**
	 * Edits a Boolean property through a Yes/No combo, storing the choice as an urn that holds one
	 * value.
	 */
	private static class BoolConn extends SelectionEditorPanel.APropConnection<guiComboBox<String>> {

		public BoolConn(Object p, guiComboBox<String> control, String yes, String no, String undoStr) {
			super(p, control);
			this.yes = yes;
			this.no = no;
			this.undoStr = undoStr;
			control.addActionListener(e -> onControlChanged());
		}
		private String yes;
		private String no;
		private String undoStr;

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<String> control) {
			// A single-entry urn makes every draw return the chosen value; picking Yes stores an
			// urn of {true}.
			Urn u;
			if(control.getSelectedItem().equals(yes))
				u = new Urn(new Boolean[] { true });
			else
				u = new Urn(new Boolean[] { false });
			SelectionEditorPanel.setPropRecursive(undoStr, (IObjectProp)prop, objs, u);
		}

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<String> control) {
			Object val = ((IObjectProp)prop).get(MerlinApp.getApp().getData(), objs);
			// Objects that disagree or lack the property leave the combo blank. Any other non-urn
			// value keeps the current selection.
			if(val == ICompElement.NON_UNIFORM || val == ICompElement.NOT_SUPPORTED)
				control.setSelectedItem(null);
			else if(val instanceof IUrn) {
				// Draws one value with a fresh Random; for a one-entry urn as written by setProp,
				// the draw is that entry.
				if((boolean)((IUrn)val).getValue(new Random()))
					control.setSelectedItem(yes);
				else
					control.setSelectedItem(no);
			}
			// Cleared after loading so the value just shown does not count as modified.
			control.setModified(false);
		}
	}

	/**
	 * Keeps the flow rate function editor and the property in step.
	 */
	private static class OccSourceFlowrateConn extends SelectionEditorPanel.APropConnection<MultiValEditor<IFunction1d>> {

		public OccSourceFlowrateConn(MultiValEditor<IFunction1d> control) {
			super(new DefProp<>(OccSourceObj.PROP_FLOW_RATE), control);
			control.addValueListener(e -> onControlChanged());
		}

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, MultiValEditor<IFunction1d> control) {
			IFunction1d f1d = control.getValue();
			// A cleared editor writes nothing, so the objects keep their previous flow rate.
			if (f1d == null)
				return;
			SelectionEditorPanel.setPropRecursive(Intl.intl("Set Occ Source Flowrate"), (IObjectProp)prop, objs, f1d);
		}

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, MultiValEditor<IFunction1d> button) {
			Object val = ((IObjectProp)prop).get(MerlinApp.getApp().getData(), objs);

			// A value that is neither a function nor one of the two markers leaves the editor
			// showing its previous value.
			if (val instanceof IFunction1d)
				button.setValue((IFunction1d)val);
			else if (val == ICompElement.NON_UNIFORM || val == ICompElement.NOT_SUPPORTED)
				button.setValue(null);
			button.setModified(false);
		}
	}

	private static class OccSourceCompConn extends SelectionEditorPanel.APropConnection<CompPanel> {

		public OccSourceCompConn(Object p, CompPanel compPnl) {
			super(p, compPnl);
			Runnable fn = () -> onControlChanged();
			compPnl.componentChooser.addCommitAction(fn);
		}

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, CompPanel control) {
			// A null choice is written too, unlike the flow rate connection, which skips null.
			IEgressComp comp = control.getValue();
			SelectionEditorPanel.setPropRecursive(Intl.intl("Set Occupant Source Component"), (IObjectProp)prop, objs, comp);
		}

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, CompPanel control) {
			Object val = ((IObjectProp)prop).get(MerlinApp.getApp().getData(), objs);
			Property<IEgressComp> p;
			// Disagreeing objects give a non-uniform Property. Otherwise the value, possibly null,
			// is cast to IEgressComp and wrapped.
			if(Objects.equals(val, ICompElement.NON_UNIFORM))
				p = Property.nonUniform();
			else
				p = Property.of((IEgressComp)val);

			// region sources have no component to choose
			boolean enable = true;
			// A single region source in the selection disables the chooser for all of them. For
			// example, a region source selected together with a source of another type leaves it
			// disabled.
			for (ICompElement obj : objs) {
				if (obj instanceof OccSourceObj && ((OccSourceObj)obj).getType().equals(OccSourceObj.OccSourceType.REGION)) {
						enable = false;
						break;
				}
			}
			// The value is set before the enabled state, and the modified flag is cleared last so
			// loading does not register as an edit.
			control.setValue(p);
			control.setEnabled(enable);
			control.setModified(false);
		}
	}
}
