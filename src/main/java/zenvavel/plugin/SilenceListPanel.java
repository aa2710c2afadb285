package zenvavel.plugin;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import zenvavel.SilenceList;
import zenvavel.ZenvavelUtils;
import zenvavel.dtb.DOS2Binary;
import zenvavel.dtb.DOS2BinaryException;

/**
 * Edits a silence list as the text that {@link SilenceList#createFromString(String)} parses
 * (seconds separated by commas, a P suffix marks a pause). "Auto" fills one silence per INIT
 * segment of the input binary.
 */
public class SilenceListPanel extends JPanel {

    /** Seconds of each silence set by "Auto"; this program's choice */
    static final int AUTO_SILENCE_SECONDS = 3;

    private final JTextField jtfSilences = new JTextField(16);
    private final JButton btnAuto = new JButton("Auto");
    private InOutProvider ioProvider;

    /**
     * Creates an empty panel.
     */
    public SilenceListPanel() {
        super(new BorderLayout(4, 0));
        jtfSilences.setToolTipText("Silences in seconds, separated by commas; a P suffix makes a pause (e.g. 3,2.5,4P)");
        btnAuto.setToolTipText("One silence for each INIT segment of the input file");
        btnAuto.addActionListener(e -> onAuto());
        add(jtfSilences, BorderLayout.CENTER);
        add(btnAuto, BorderLayout.EAST);
    }

    private void onAuto() {
        DOS2Binary db = new DOS2Binary(ioProvider.getInFile());
        try {
            db.analyzeFromFile();
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, ZenvavelUtils.getTitledExceptionMessage("Unable to set silences", e),
                    "Unable to set silences", JOptionPane.ERROR_MESSAGE);
            return;
        } catch (DOS2BinaryException e) {
            JOptionPane.showMessageDialog(this, e.getFormattedMessage("Unable to set silences"),
                    "Unable to set silences", JOptionPane.ERROR_MESSAGE);
            return;
        }
        setSilenceList(SilenceList.createAutoSilence(db.getInitLocations().length, AUTO_SILENCE_SECONDS));
    }

    /**
     * Empties the list.
     */
    public void clear() {
        jtfSilences.setText("");
    }

    /**
     * @return the list parsed from the text, empty when there is no text
     */
    public SilenceList getSilenceList() {
        return SilenceList.createFromString(jtfSilences.getText().trim());
    }

    /**
     * @param sl the list to show, null for none
     */
    public void setSilenceList(SilenceList sl) {
        jtfSilences.setText(sl == null ? "" : sl.toString());
    }

    /**
     * @param provider gives the input file for "Auto"
     */
    public void setIOProvider(InOutProvider provider) {
        ioProvider = provider;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        jtfSilences.setEnabled(enabled);
        btnAuto.setEnabled(enabled);
    }
}
