package merlin.gui;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.Window;

import javax.swing.Box;

import merlin.Intl;
import merlin.PathfinderLM;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.VersionUtil;

public class CheckForUpdatesDlg extends VersionUtil.ACheckForUpdatesDlg {

    public CheckForUpdatesDlg(
        Window parent,
        boolean doCheck)
    {
        super(parent, Intl.intl("Check For Updates"), doCheck);
    }

    protected void init(boolean doCheck) {
        d_updates = VersionUtil.buildPanel(
                PathfinderLM.getInstance(),
                "2018.2.0417",
                new VersionUtil.URLVersionSource(
                        "http://www.bluepine.example/version.json", "Pathfinder"));
        d_checkOnStartCB.setSelected(doCheck);

        guiPanel dlgPane = getDialogPane();
        dlgPane.setLayout(new GridBagLayout());
        GridBagUtil.add(dlgPane, new guiLabel(guiUtil.loadMerlinIcon("pathfinderSplash2.png")), 0,0,1,1,0,0, 0, 18, 0,0.0,0.0, 18);
        GridBagUtil.add(dlgPane, d_updates, 1,0,1,1,0,0, 0,0, 1,0.0,0.0, 18);
        GridBagUtil.addGlue(dlgPane);

        super.getContentPane().remove(super.getButtonPanel());
        guiPanel vPane = new guiPanel(new GridBagLayout());
        GridBagUtil.add(vPane, d_checkOnStartCB, 0,0,1,1, 6,12,0,12, 0,0.0,0.0);
        GridBagUtil.add(vPane, Box.createGlue(), 1,0,1,1, 0,0,0,0, 2,1.0,0.0);
        GridBagUtil.add(vPane, getButtonPanel(), 2,0,1,1, 0,12,0,0, 0,0.0,0.0);
        super.getContentPane().add(vPane, BorderLayout.SOUTH);

        pack();
    }
}
