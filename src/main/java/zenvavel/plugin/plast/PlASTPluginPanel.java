/*
 * Swing panel where a user sets up one PlAST conversion: file name, conversion type, silence list
 * and transfer speed. Input and output paths come from an InOutProvider. setIOProvider must
 * install it before any button, verify or getRecord is used, because they call it directly. The
 * conversion type combo box maps to PlASTConversionType by index, so its four entries follow the
 * enum order. The header button, the loader button and verify read the input file named by the
 * provider. fill and getRecord move values between the panel and a PlASTProjectItem.
 */
package zenvavel.plugin.plast;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import zenvavel.Zenvavel;
import zenvavel.ZenvavelUtils;
import zenvavel.dtb.DOS2Binary;
import zenvavel.dtb.DOS2BinaryException;
import zenvavel.dtb.MemoryRange;
import zenvavel.plugin.InOutProvider;
import zenvavel.plugin.NameCreationProvider;
import zenvavel.plugin.Plugin;
import zenvavel.plugin.SilenceListPanel;

/**
 * {@link Plugin} panel for PlAST tape.
 */
public class PlASTPluginPanel extends JPanel {

    /**
     * Set only by setIOProvider after construction, so it is null until then; each handler that
     * needs a file path reads it from here.
     */
    private InOutProvider ioProvider;
    private final NameCreationProvider nameCreationProvider;
    private final Plugin parentPlugin;

    /**
     * Enabled only while a type other than AST_AST is selected; onConvTypeChanged keeps this in
     * step.
     */
    private javax.swing.JButton btnCheckLoader;
    private javax.swing.JButton btnGuessHeader;
    /**
     * Item order must match PlASTConversionType.values(), because the selected index and the enum
     * ordinal are converted into each other directly in both directions.
     */
    private javax.swing.JComboBox<String> jcoConversionType;
    private javax.swing.JComboBox<Integer> jcoTransferSpeed;
    private javax.swing.JLabel jlbName;
    private javax.swing.JLabel jlbPauses;
    private javax.swing.JTextField jtfName;
    private javax.swing.JPanel pHandling;
    private javax.swing.JPanel pOther;
    private SilenceListPanel pSilenceList;
    private javax.swing.JPanel pTHeader;
    private javax.swing.JPanel pTransferSpeed;

    /**
     * HTML, so that JOptionPane renders the line breaks and the underline. onGuessHeader shows it
     * as a warning and verify returns it as the error text. Its limits repeat the check in
     * verifyASTCompatible.
     */
    private static final String AST_NCOMP_MSG =
            "<HTML>"
                    + "Input binary file cannot be converted to the AST format, because<BR>"
                    + "it contains more than 44 segments or contains an INIT segment.<BR>"
                    + "<BR>"
                    + "To convert the binary file, use the <U>BUT</U> conversion type."
                    + "</HTML>";

    /**
     * Creates new form PlASTPluginPanel
     *
     * @param nmProvider   Name creation provider
     * @param parentPlugin The plugin that has instantiated this panel.
     */
    public PlASTPluginPanel(NameCreationProvider nmProvider, Plugin parentPlugin) {
        // The components must exist before fillSpeedCombo fills jcoTransferSpeed below.
        initComponents();
        setupToolTips();

        this.nameCreationProvider = nmProvider;
        this.parentPlugin = parentPlugin;

        ZenvavelUtils.fillSpeedCombo(parentPlugin, jcoTransferSpeed);
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        pTHeader = new JPanel();
        jtfName = new JTextField();
        jlbName = new JLabel();
        btnGuessHeader = new JButton();
        pHandling = new JPanel();
        jcoConversionType = new JComboBox<>();
        btnCheckLoader = new JButton();
        pOther = new JPanel();
        jlbPauses = new JLabel();
        pSilenceList = new SilenceListPanel();
        pTransferSpeed = new JPanel();
        jcoTransferSpeed = new JComboBox<>();

        // Rows of this panel: 0 conversion type, 1 file name header, 2 silence list, 3 transfer
        // speed.
        setLayout(new GridBagLayout());

        pTHeader.setBorder(BorderFactory.createEtchedBorder());
        pTHeader.setLayout(new GridBagLayout());

        jtfName.setColumns(22);
        // Style 0 is Font.PLAIN; a monospaced font gives every character of the name the same
        // width.
        jtfName.setFont(new Font("Monospaced", 0, 12));
        jtfName.setToolTipText("File name");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.2;
        gridBagConstraints.insets = new Insets(2, 4, 2, 4);
        pTHeader.add(jtfName, gridBagConstraints);

        jlbName.setText("File name:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 4, 2, 0);
        pTHeader.add(jlbName, gridBagConstraints);

        btnGuessHeader.setMnemonic('h');
        btnGuessHeader.setText("Auto set header");
        btnGuessHeader.setToolTipText("Automatically create header");
        btnGuessHeader.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                onGuessHeader(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weighty = 0.2;
        gridBagConstraints.insets = new Insets(2, 4, 2, 0);
        pTHeader.add(btnGuessHeader, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        add(pTHeader, gridBagConstraints);

        pHandling.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Conversion type"));
        pHandling.setLayout(new GridBagLayout());

        jcoConversionType.setModel(new DefaultComboBoxModel<>(
                new String[]{"AST (AST)",
                        "AST (BUT)",
                        "Unerring Master",
                        "Atari Turbo Tape (ATT)"
                }));
        jcoConversionType.setToolTipText("Choose conversion type according to the type of the input file");
        jcoConversionType.addItemListener(new java.awt.event.ItemListener() {

            @Override
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                onConvTypeChanged(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 4, 2, 0);
        pHandling.add(jcoConversionType, gridBagConstraints);

        btnCheckLoader.setMnemonic('c');
        btnCheckLoader.setText("Check loader");
        // Starts disabled because the combo box starts at index 0, AST_AST, which has no loader
        // check. onConvTypeChanged toggles it from then on.
        btnCheckLoader.setEnabled(false);
        btnCheckLoader.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                onCheckLoader(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(2, 4, 2, 4);
        pHandling.add(btnCheckLoader, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        add(pHandling, gridBagConstraints);

        pOther.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Binary file"));
        pOther.setLayout(new GridBagLayout());

        jlbPauses.setText("Silence list:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 4, 2, 0);
        pOther.add(jlbPauses, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 4, 2, 4);
        pOther.add(pSilenceList, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new Insets(2, 0, 2, 0);
        add(pOther, gridBagConstraints);

        pTransferSpeed.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Transfer speed"));
        pTransferSpeed.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 4));

        pTransferSpeed.add(jcoTransferSpeed);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // This is the only section with vertical weight, so the last row takes any extra height
        // and the sections above stay packed at the top.
        gridBagConstraints.weighty = 1.0;
        add(pTransferSpeed, gridBagConstraints);
    }

    private void onGuessHeader(ActionEvent evt) {
        // The type comes from the combo index, and the input path is read from ioProvider again on
        // each click.
        PlASTConversionType convType = PlASTConversionType.values()[jcoConversionType.getSelectedIndex()];
        jtfName.setText("");  // Clear the name first

        File f = new File(ioProvider.getInFile());
        // A non-null message means the header cannot be set. It is shown as is, and the name field
        // stays empty from the clearing above.
        String msg = ZenvavelUtils.checkIfHeaderCanBeSet(f);
        if (msg != null) {
            JOptionPane.showMessageDialog(this, msg, "Unable to set header", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The name is built before analysis, but it is written to the field only at the end, after
        // every check has passed.
        String fn = nameCreationProvider.createFileName(f.getName(), convType.getMaxNameLength());

        // Make sure the binary file can be analyzed
        DOS2Binary dtb = new DOS2Binary(ioProvider.getInFile());
        try {
            // A failed analysis aborts with a dialog. I/O errors use the titled exception message;
            // format errors use the exception's own formatted message.
            dtb.analyzeFromFile();
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, ZenvavelUtils.getTitledExceptionMessage("Unable to set header", e), "Unable to set header", JOptionPane.ERROR_MESSAGE);
            return;
        } catch (DOS2BinaryException d2be) {
            JOptionPane.showMessageDialog(this, d2be.getFormattedMessage("Unable to auto set header") , "Unable to auto set header", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Ok, file loaded, now check what we can do
        switch (convType) {
            case AST_AST:
                // For AST_AST, the input is analyzed again against the 44-segment and INIT vector
                // limits. The other types only need the successful analysis above.
                if (!verifyASTCompatible()) {
                    JOptionPane.showMessageDialog(this, AST_NCOMP_MSG, "Warning", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                break;
            case AST_BUT:
            case UM:
            case ATT:
            default:
                break;
        }
        // Ok everything fits. Set the header now
        jtfName.setText(fn);
    }

    private void onConvTypeChanged(ItemEvent evt) {
        // AST_AST has no loader check in onCheckLoader, so the button is disabled for it and
        // enabled for the other three types.
        if (PlASTConversionType.values()[jcoConversionType.getSelectedIndex()] == PlASTConversionType.AST_AST) {
            btnCheckLoader.setEnabled(false);
        } else {
            btnCheckLoader.setEnabled(true);
        }
    }

    private void onCheckLoader(ActionEvent evt) {
        PlASTConversionType convType = PlASTConversionType.values()[jcoConversionType.getSelectedIndex()];

        String message = null;
        //
        // Do specific checks
        //
        switch (convType) {
            case AST_AST:
                break;
            case AST_BUT:
                // Same memory range and 254-segment limit that acceptsBinary uses for AST_BUT.
                message = ZenvavelUtils.checkForBinaryLoader(ioProvider.getInFile(), 0x786, 0x889, 0x786, 0x889, 254);
                break;
            case UM:
                // Integer.MAX_VALUE as the segment limit goes with acceptsBinary, which sets no
                // segment limit for UM.
                message = ZenvavelUtils.checkForBinaryLoader(ioProvider.getInFile(), 0x794, 0x8EC, 0x794, 0x8EC, Integer.MAX_VALUE);
                break;
            case ATT:
                // No memory ranges are passed here, only the segment limit of 53, the same as in
                // acceptsBinary for ATT.
                message = ZenvavelUtils.checkForBinaryLoader(ioProvider.getInFile(), new MemoryRange[]{}, 53);   // Max. 53 segments
                break;

        }

        // With a null message, as for AST_AST, no dialog is shown.
        if (message != null) {
            JOptionPane.showMessageDialog(this, message, "Loader check", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Clears the panel.
     */
    void clear() {
        jtfName.setText("");
        // Resets to AST_BUT, not to the combo's initial AST_AST. If this changes the selection,
        // the item event runs onConvTypeChanged and enables the loader button.
        jcoConversionType.setSelectedIndex(PlASTConversionType.AST_BUT.ordinal());
        pSilenceList.clear();
    }

    /**
     * Gets the {@link ProjectItem} instance with parameters loaded from the panel.
     *
     * @return the {@link ProjectItem} instance.
     */
    public PlASTProjectItem getRecord() {

        // The name is taken from the text field as typed, the speed is the Integer selected in the
        // speed combo, and the type comes from the combo index.
        return new PlASTProjectItem(ioProvider.getInFile(), ioProvider.getOutFile(),
                jtfName.getText(),
                Zenvavel.getInstance().getPluginManager().getPluginClassName(parentPlugin),
                (Integer) jcoTransferSpeed.getSelectedItem(),
                PlASTConversionType.values()[jcoConversionType.getSelectedIndex()],
                pSilenceList.getSilenceList());
    }

    /**
     * Fill record parameters into panel
     *
     * @param item Instance of the record where data are loaded.
     */
    public void fill(PlASTProjectItem item) {

        jtfName.setText(item.getAtariName());
        // The ordinal-to-index mapping relies on the combo order matching the enum. A changed
        // selection also updates btnCheckLoader through the item listener.
        jcoConversionType.setSelectedIndex(item.getConversionType().ordinal());
        pSilenceList.setSilenceList(item.getSilenceList());
        // setSelectedItem matches by equals and leaves a non-editable combo unchanged for a value
        // that is not in its list. So a stored speed is selected only if fillSpeedCombo listed it.
        jcoTransferSpeed.setSelectedItem(item.getSpeed());
    }

    /**
     * Verifies the panel before item is accepted
     *
     * @return Error message, or <code>null</code> if all is OK
     */
    public String verify() {

        // If AST conversion type is selected, the binary must not have
        //   more than 44 segments nor an INIT segment.
        if (PlASTConversionType.values()[jcoConversionType.getSelectedIndex()] == PlASTConversionType.AST_AST) {
            // Only AST_AST is checked here; any other type passes with null.
            if (!verifyASTCompatible()) {
                return AST_NCOMP_MSG;
            }
        }
        return null;
    }

    // Here take care of tool tips etc.
    private void setupToolTips() {
    }

    // Analyzes if bin file is compatible with AST conversion type
    boolean verifyASTCompatible() {
        DOS2Binary dtb = new DOS2Binary(ioProvider.getInFile());
        try {
            dtb.analyzeFromFile();
        } catch (IOException | DOS2BinaryException e) {
            return true;  // Cannot verify -> assume that problem does not exist
        }
        // Check vital segment parameters for AST
        if ((dtb.getTotalSegmentCount() > 44) || (dtb.hasInitVector())) {
            // Same rule as acceptsBinary for AST_AST: for example, 45 segments, or any INIT
            // vector, gives false.
            return false;
        }
        return true;
    }

    public void setIOProvider(InOutProvider provider) {
        ioProvider = provider;
        // The silence list panel shares the same provider as this panel.
        pSilenceList.setIOProvider(provider);
    }
}
