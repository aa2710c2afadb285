/*
 * A Swing panel that edits one Standard Plus item: a type box, a name field with an "Auto set
 * header" button, a silence list and a speed box. Whenever the type changes, onTypeChanged refills
 * the speed box from that type's convertor and enables or disables the name controls. The same
 * handler runs when the user picks a type or when setTypeAndSpeed is called. getRecord reads the
 * controls and the provider's file paths into a new item, and fill writes an item back into the
 * controls. Because a type change replaces the speed list, a speed has to be selected after its
 * type.
 */
package zenvavel.plugin.standardplus;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import zenvavel.SilenceList;
import zenvavel.ZenvavelUtils;
import zenvavel.plugin.BinaryConvertor;
import zenvavel.plugin.InOutProvider;
import zenvavel.plugin.SilenceListPanel;
import zenvavel.plugin.standardplus.StandardPlusProjectItem.ConversionType;

/**
 * Edits one Standard Plus item: conversion type, header name, silence list and speed. The speeds
 * offered are those of the type's convertor.
 */
public class StandardPlusPluginPanel extends JPanel {

    /** Conversion type names, in {@link ConversionType} order */
    private static final String[] TYPE_NAMES = {"NHP 3.6", "SITRE", "Tennis", "Turbo 2600"};
    /** Longest header name per type, as the convertors use (Tennis writes no name) */
    private static final int[] MAX_NAME_LENGTHS = {StandardPlusPlugin.MAX_NAME_LENGTH, StandardPlusPlugin.MAX_NAME_LENGTH, 0, 30};

    /**
     * Gives the convertor of each type, which supplies its speeds, and builds names through
     * createFileName.
     */
    private final StandardPlusPlugin plugin;
    /**
     * Its input and output paths are read only when a record is built or a header is guessed, so
     * they follow the current file choice.
     */
    private final InOutProvider ioProvider;
    private final JComboBox<String> jcoType = new JComboBox<>(TYPE_NAMES);
    private final JTextField jtfName = new JTextField(22);
    private final JButton btnGuessHeader = new JButton("Auto set header");
    private final SilenceListPanel pSilenceList = new SilenceListPanel();
    /**
     * Holds Integer speeds, which getSpeed casts back. Its items are replaced on every type
     * change.
     */
    private final JComboBox<Integer> jcoTransferSpeed = new JComboBox<>();

    /**
     * @param plugin the parent plugin
     * @param ioProvider gives the input and output files
     */
    public StandardPlusPluginPanel(StandardPlusPlugin plugin, InOutProvider ioProvider) {
        this.plugin = plugin;
        this.ioProvider = ioProvider;
        // The speed box starts empty, so onTypeChanged must run after the components exist to fill
        // it with the speeds of the type selected at start.
        initComponents();
        pSilenceList.setIOProvider(ioProvider);
        onTypeChanged();
    }

    private void initComponents() {
        setLayout(new GridBagLayout());

        JPanel pType = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 4));
        pType.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Conversion type"));
        jcoType.addItemListener(e -> {
            // Selecting a new entry also fires a DESELECTED event for the old one; reacting only
            // to SELECTED refills the speeds once per change.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                onTypeChanged();
            }
        });
        pType.add(jcoType);
        add(pType, row(0, 0));

        JPanel pHeader = new JPanel(new GridBagLayout());
        pHeader.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Header block"));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(4, 4, 0, 0);
        pHeader.add(new JLabel("File name:"), gbc);
        jtfName.setFont(new Font("Monospaced", 0, 12));
        jtfName.setToolTipText("File name");
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(4, 4, 0, 4);
        pHeader.add(jtfName, gbc);
        btnGuessHeader.setMnemonic('h');
        btnGuessHeader.setToolTipText("Automatically create header");
        btnGuessHeader.addActionListener(e -> onGuessHeader());
        gbc = new GridBagConstraints();
        gbc.gridy = 1;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(4, 4, 4, 0);
        pHeader.add(btnGuessHeader, gbc);
        add(pHeader, row(1, 0));

        JPanel pBinaryFile = new JPanel(new GridBagLayout());
        pBinaryFile.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Binary file"));
        gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 4, 4, 0);
        pBinaryFile.add(new JLabel("Silence list:"), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(4, 4, 4, 4);
        pBinaryFile.add(pSilenceList, gbc);
        add(pBinaryFile, row(2, 0));

        JPanel pTransferSpeed = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 4));
        pTransferSpeed.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Transfer speed"));
        pTransferSpeed.add(jcoTransferSpeed);
        add(pTransferSpeed, row(3, 1.0));
    }

    /**
     * Every section spans the full width. Only the speed row, given weighty 1.0, takes the extra
     * height, so the sections stay packed at the top.
     */
    private static GridBagConstraints row(int y, double weighty) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = y;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weightx = 1.0;
        gbc.weighty = weighty;
        return gbc;
    }

    /** Offers the speeds of the chosen type, its default selected; Tennis writes no name. */
    private void onTypeChanged() {
        BinaryConvertor bc = plugin.getConvertor(getType());
        // Clearing first stops the previous type's speeds from staying in the list.
        jcoTransferSpeed.removeAllItems();
        for (int s : bc.getSpeeds(BinaryConvertor.TapeSystem.US_STANDARD)) {
            jcoTransferSpeed.addItem(s);
        }
        jcoTransferSpeed.setSelectedItem(bc.getDefaultSpeed(BinaryConvertor.TapeSystem.US_STANDARD));
        // Only Tennis has length 0. Switching to it empties the field and disables the field and
        // the button, so no name is entered for a type that writes none.
        boolean named = MAX_NAME_LENGTHS[getType().ordinal()] > 0;
        if (!named) {
            jtfName.setText("");
        }
        jtfName.setEnabled(named);
        btnGuessHeader.setEnabled(named);
    }

    private void onGuessHeader() {
        File f = new File(ioProvider.getInFile());
        // A non-null message means no name can be derived from this file. The dialog shows it and
        // the field keeps its old text.
        String msg = ZenvavelUtils.checkIfHeaderCanBeSet(f);
        if (msg != null) {
            JOptionPane.showMessageDialog(this, msg, "Unable to set header", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The name is cut to the chosen type's limit, for example 30 characters for Turbo 2600 and
        // 20 for NHP 3.6 or SITRE.
        jtfName.setText(plugin.createFileName(f.getName(), MAX_NAME_LENGTHS[getType().ordinal()]));
    }

    /** @return the chosen conversion type */
    ConversionType getType() {
        // The box index is used as the enum ordinal, which holds because TYPE_NAMES lists the
        // types in ConversionType order.
        return ConversionType.values()[jcoType.getSelectedIndex()];
    }

    /** @return the chosen speed */
    int getSpeed() {
        return (Integer) jcoTransferSpeed.getSelectedItem();
    }

    /**
     * @param type conversion type to choose
     * @param speed speed to choose
     */
    void setTypeAndSpeed(ConversionType type, int speed) {
        // If the index does not change, no event fires, so the explicit call below still refills
        // the speeds. If it does change, the refill simply runs again.
        jcoType.setSelectedIndex(type.ordinal());
        onTypeChanged();
        // Comes last because the refill selects the type's default speed, and this overrides it.
        jcoTransferSpeed.setSelectedItem(speed);
    }

    /** Resets the panel to NHP 3.6 with no name and no silences. */
    void clear() {
        // The default speed is taken from the NHP convertor so the panel matches a fresh NHP item.
        setTypeAndSpeed(ConversionType.BINARY_NHP,
                plugin.getConvertor(ConversionType.BINARY_NHP).getDefaultSpeed(BinaryConvertor.TapeSystem.US_STANDARD));
        jtfName.setText("");
        pSilenceList.clear();
    }

    /**
     * @return a new item built from the panel
     */
    StandardPlusProjectItem getRecord() {
        String in = ioProvider.getInFile();
        String out = ioProvider.getOutFile();
        String name = jtfName.getText();
        SilenceList sl = pSilenceList.getSilenceList();
        // Each type has its own factory; NHP 3.6 falls to the default branch.
        switch (getType()) {
            case BINARY_SITRE:
                return StandardPlusProjectItem.getSitreItem(in, out, null, name, sl, getSpeed());
            case BINARY_TURBO_TENNIS:
                return StandardPlusProjectItem.getTurboTennisItem(in, out, null, name, sl, getSpeed());
            case BINARY_TURBO2600:
                return StandardPlusProjectItem.getTurbo2600Item(in, out, null, name, sl, getSpeed());
            default:
                return StandardPlusProjectItem.getNHPItem(in, out, null, name, sl, getSpeed());
        }
    }

    /**
     * @param item the item to show
     */
    void fill(StandardPlusProjectItem item) {
        // The type is set first so that the item's speed is chosen from that type's list, not the
        // previous one.
        setTypeAndSpeed(item.conversionType, item.getSpeed());
        jtfName.setText(item.getAtariName());
        StandardPlusProjectItem.AbstractSubItem sub = item.getSubItem();
        SilenceList sl = null;
        // Each sub-item class keeps its own silence list field. Any other sub-item leaves the list
        // null, and that null is passed on as is.
        if (sub instanceof StandardPlusProjectItem.NHPSubItem s) {
            sl = s.silenceList;
        } else if (sub instanceof StandardPlusProjectItem.SitreSubItem s) {
            sl = s.silenceList;
        } else if (sub instanceof StandardPlusProjectItem.TurboTennisSubItem s) {
            sl = s.silenceList;
        } else if (sub instanceof StandardPlusProjectItem.Turbo2600SubItem s) {
            sl = s.silenceList;
        }
        pSilenceList.setSilenceList(sl);
    }
}
