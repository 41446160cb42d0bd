/*
 * Edits md.occGroupTypes through ObjectsDlg, creating templates with the no-argument constructor
 * and offering no library action; each template is edited in a RecordEditor form.
 */
package merlin.gui;

import javax.swing.JFrame;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.unitsystem.UnitSystem;

/** Model > Edit Movement Group Templates. */
public class OccGroupTypesDlg extends ObjectsDlg<OccGroupTypeObj> {
	public OccGroupTypesDlg(JFrame owner, UnitSystem units) {
		super(owner, Intl.intl("Edit Movement Group Templates"), OccGroupTypeObj.class,
				Intl.intl("Movement Group Template"), OccGroupTypeObj.PROP_NAME, md -> md.occGroupTypes,
				OccGroupTypeObj::new, false);
	}

	@Override
	protected RecordEditor<OccGroupTypeObj> newEditor(MerlinData md) {
		RecordEditor<OccGroupTypeObj> ed = new RecordEditor<>(md, Intl.intl("Edit Movement Group Template"));
		// Both member counts are curve fields (the final true), so a template can hold a curve and
		// not only one number.
		ed.addQuantity(Intl.intl("Minimum Members:"), OccGroupTypeObj.PROP_MIN_NUMBER_OF_MEMBERS, 9, true);
		ed.addQuantity(Intl.intl("Preferred Members:"), OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS, 9, true);
		ed.addBoolean(Intl.intl("Allow smaller groups"), OccGroupTypeObj.PROP_ALLOW_SMALLER_GROUPS);
		return ed;
	}
}
