package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.border.Border;

import merlin.Intl;
import merlin.PathfinderLM;
import merlin.Version;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiURLLabel;

public class AboutDlg extends guiDialog {

    public AboutDlg(
        JFrame parent,
        PathfinderLM program)
    {
        super(parent, Version.FULL_NAME, OK);

        // Build info
        guiPanel canvas = newCanvas(false);
        GridBagHelper helper = new GridBagHelper(canvas, false);
        helper.d_indent = 12;
        helper.d_rowSpace = 0;

        // Empty row
        addEmptyRow(helper);

        helper.addIdentRow(new Object[] {
            Intl.intl("Revision") + ": " + "2018.2.0417" + " " + Version.BITS, 0 });
        helper.indent();

        // Empty row
        addEmptyRow(helper);

        // Icon
        helper.addRow(new Object[] {
            new guiLabel(guiUtil.loadMerlinIcon("pathfinder_logo_title_48.png")) });

        // Empty row
        addEmptyRow(helper);

        // Collect about info
        String line1 = Intl.intl("Developed by Thunderhead Engineering Consultants, Inc.");
        Component line2 = init(new guiURLLabel("http://www.bluepine.example"));
        String line3 = Intl.intl("Copyright (c) 2013 All Rights Reserved.");
        String line4 = Intl.intl("Localization Credit");
        String line5 = program.getDescription();
        Runtime runtime = Runtime.getRuntime();
        String line6 = String.format(Intl.intl(
                "Free Java Memory:  %d MB\nJava Memory Limit:  %d MB\nJava Max Memory:  %d MB"),
                (runtime.freeMemory() / 1024) / 1024,
                (runtime.totalMemory() / 1024) / 1024,
                (runtime.maxMemory() / 1024) / 1024);

        // About info
        helper.addFilledRow(line1);
        helper.addFilledRow(line2);
        addEmptyRow(helper);
        helper.addFilledRow(lbl(line3));
        if (!line4.equals("Localization Credit"))
            helper.addFilledRow(line4);
        helper.addFilledRow(lbl(line5));
        addEmptyRow(helper);
        helper.addFilledRow(lbl(line6));

        // Empty row
        addEmptyRow(helper);

        // teci logo
        helper.addRow(new Object[] {
            new guiLabel(thunderheadeng.gui.guiUtil.loadTeciIcon("teci_logo.png")), 0 });

        // Empty row
        addEmptyRow(helper);

        // Finalize about info
        helper.finalizeRows();
        getDialogPane().add(canvas, BorderLayout.CENTER);

        // Add ok button
        JButton okBtn = getButton(1);

        // Add disclaimer button
        JButton disclaimerBtn = new JButton(Intl.intl("Disclaimer"));
        disclaimerBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showDisclaimer();
            }
        });

        // Add credits button
        JButton creditsButton = new JButton(Intl.intl("Credits"));
        creditsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showCredits();         
            }
        });

        setButtons(new JComponent[] { disclaimerBtn, creditsButton, okBtn });
        getRootPane().setDefaultButton(okBtn);
    }

    private void showCredits() {
        guiDialog dlg = new guiDialog(this, Intl.intl("Credits"), guiDialog.OK);
        guiPanel canvas = newCanvas(true);
        GridBagHelper helper = new GridBagHelper(canvas, false);
        helper.d_rowSpace = 0;
        helper.addFilledRow(lbl(
            Intl.intl("Pathfinder uses the following open source libraries:\n") +
            "        FreeImage v3.11.0" + "\n" +
            "        FreeType v2.2.1" + "\n" +
            "        FTGL v2.15" + "\n" +
            "        VTK v6.3.0" + "\n" +
            "        wxWidgets v2.8.3"));
        addEmptyRow(helper);
        helper.addFilledRow(lbl(Intl.intl("Pathfinder includes textures, 3D models, and animations from the following:")));
        helper.addRow(new Object[] {
            "        ", new guiLabel(guiUtil.loadMerlinIcon("axyz_logo32.png")), "(aXYZ design)", 0 });
        helper.addRow(new Object[] { "        ", "GameTextures.com" });
        helper.finalizeRows();
        dlg.getDialogPane().add(canvas, BorderLayout.CENTER);
        dlg.doModal();
    }

    private void showDisclaimer() {
        String msg = "Bluepine Labs makes no warranty, expressed or implied, to \n" +
                "users of Pathfinder, and accepts no responsibility for its use. Users of Pathfinder\n" +
                "assume sole responsibility under Federal law for determining the appropriateness\n" +
                "of its use in any particular application, for any conclusions drawn from the\n" +
                "results of its use, and for any actions taken or not taken as a result of\n" +
                "analyses performed using these tools.";
        JOptionPane.showMessageDialog(this, msg, Intl.intl("Disclaimer"), JOptionPane.INFORMATION_MESSAGE);
    }

    private static void addEmptyRow(GridBagHelper helper) {
        helper.addRow(new Object[] { Box.createVerticalStrut(12), 0 });
    }

    private static JComponent lbl(String s) {
        MultiLineLabel lbl = init(new MultiLineLabel(s));
        lbl.setColumns(50);
        return lbl;
    }

    private static <T extends Component> T init(T comp) {
        comp.setBackground(new Color(1.0f, 1.0f, 1.0f, 0.0f));
        return comp;
    }

    private static guiPanel newCanvas(boolean innerBorder) {
        guiPanel p = new guiPanel();
        p.setBackground(Color.WHITE);
        Border border = BorderFactory.createLineBorder(Color.BLACK);
        if (innerBorder)
            border = BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(6, 6, 6, 6));
        p.setBorder(border);
        return p;
    }
}
