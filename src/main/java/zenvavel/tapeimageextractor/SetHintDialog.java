/*
 * A modal Swing dialog for editing four extraction settings: bytes to skip at the head, bytes to
 * skip at the tail, a valid-byte length, and whether to extract data. A caller may preload it with
 * fillValues, passing a HintsCrate of values and a HintsCrate.Map whose false flags mark fields
 * shown as varying (a "<Different values>" spinner text or a hidden third radio button). OK
 * rebuilds both the map and the crate from the controls, while Cancel or closing the window leaves
 * getHintsCrate returning null. Each spinner runs on HintSpinnerModel, which keeps an int but
 * exchanges values as Strings, with -1 standing for "different values".
 */
package zenvavel.tapeimageextractor;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerListModel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class SetHintDialog extends JDialog {
    /**
     * Stays null until OK is pressed, and onCancel sets it back to null, so a null result after
     * the dialog closes means the edit was abandoned.
     */
    private HintsCrate hintsCrate = null;
    /**
     * Set by fillValues and rebuilt on OK; Cancel does not clear it, so after a cancel it still
     * holds whatever fillValues stored, or null if fillValues was never called.
     */
    private HintsCrate.Map hintsMap = null;
    
    /**
     * One model per spinner, each created with the range 0 to 65536.
     */
    private HintSpinnerModel hspSkipHead;
    private HintSpinnerModel hspSkipTail;
    private HintSpinnerModel hspLength;
    
    /**
     * Order matters: the models must exist before initComponents hands them to the spinners, and
     * initComponentsForVaryingValues reads the spinner editors that initComponents installs.
     */
    public SetHintDialog() {
        super();
        createSpinnerModels();
        setModal(true);
        initComponents();
        initComponentsForVaryingValues();
    }

    /**
     * Builds the widget tree. pMainControls stacks the Extraction panel at row 0, the range panel
     * at row 1, the length panel at row 2, and an empty weighted label at row 3.
     */
    private void initComponents() {
        GridBagConstraints gridBagConstraints;

        jrbgExtractData = new ButtonGroup();
        pButtons = new JPanel();
        jbtOK = new JButton();
        jbtCancel = new JButton();
        pMainControls = new JPanel();
        pExtractionRange = new JPanel();
        jLabel1 = new JLabel();
        jspSkipHead = new JSpinner();
        jLabel2 = new JLabel();
        jspSkipTail = new JSpinner();
        jlbFiller1 = new JLabel();
        pExtractionLength = new JPanel();
        jLabel3 = new JLabel();
        jspLength = new JSpinner();
        pFiller = new JPanel();
        jLabel5 = new JLabel();
        pExtractData = new JPanel();
        jLabel6 = new JLabel();
        jrbExtractDataYes = new JRadioButton();
        jrbExtractDataNo = new JRadioButton();
        jlbFiller2 = new JLabel();
        jrbExtractDataVarying = new JRadioButton();

        // The window's close button does nothing by itself; the listener below sends it through
        // onCancel, so closing the window counts as a cancel.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        setTitle("Set Extraction Hints");
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                onClose(evt);
            }
        });

        jbtOK.setMnemonic('O');
        jbtOK.setText("OK");
        jbtOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onOK(evt);
            }
        });

        pButtons.add(jbtOK);

        jbtCancel.setText("Cancel");
        jbtCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onCancel(evt);
            }
        });

        pButtons.add(jbtCancel);

        getContentPane().add(pButtons, BorderLayout.SOUTH);

        pMainControls.setLayout(new GridBagLayout());

        pExtractionRange.setBorder(BorderFactory.createTitledBorder("Extraction range"));
        pExtractionRange.setLayout(new GridBagLayout());

        jLabel1.setText("Head bytes to skip:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 4, 2, 0);
        pExtractionRange.add(jLabel1, gridBagConstraints);

        jspSkipHead.setModel(hspSkipHead);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 4, 2, 0);
        pExtractionRange.add(jspSkipHead, gridBagConstraints);

        jLabel2.setText("Tail bytes to skip:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 4, 2, 0);
        pExtractionRange.add(jLabel2, gridBagConstraints);

        jspSkipTail.setModel(hspSkipTail);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 4, 2, 0);
        pExtractionRange.add(jspSkipTail, gridBagConstraints);

        // An empty label with weight 1 takes up the spare width, keeping the label and spinner
        // columns packed to the left.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        pExtractionRange.add(jlbFiller1, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(4, 4, 0, 0);
        pMainControls.add(pExtractionRange, gridBagConstraints);

        pExtractionLength.setBorder(BorderFactory.createTitledBorder("Number of valid bytes in chunk"));
        pExtractionLength.setLayout(new GridBagLayout());

        jLabel3.setText("Length:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 4, 2, 0);
        pExtractionLength.add(jLabel3, gridBagConstraints);

        jspLength.setModel(hspLength);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 4, 2, 0);
        pExtractionLength.add(jspLength, gridBagConstraints);

        pFiller.setLayout(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        pExtractionLength.add(pFiller, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(4, 4, 0, 0);
        pMainControls.add(pExtractionLength, gridBagConstraints);

        // This empty label takes all the extra vertical space, so the three titled panels stay at
        // the top when the dialog is enlarged.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        pMainControls.add(jLabel5, gridBagConstraints);

        pExtractData.setBorder(BorderFactory.createTitledBorder("Extraction"));
        pExtractData.setLayout(new GridBagLayout());

        jLabel6.setText("Extract data:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 4, 2, 0);
        pExtractData.add(jLabel6, gridBagConstraints);

        // All three radio buttons share one group, so selecting the hidden "varying" button in
        // fillValues clears both Yes and No.
        jrbgExtractData.add(jrbExtractDataYes);
        jrbExtractDataYes.setSelected(true);
        jrbExtractDataYes.setText("Yes");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 4, 2, 0);
        pExtractData.add(jrbExtractDataYes, gridBagConstraints);

        jrbgExtractData.add(jrbExtractDataNo);
        jrbExtractDataNo.setText("No");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 4, 2, 0);
        pExtractData.add(jrbExtractDataNo, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        pExtractData.add(jlbFiller2, gridBagConstraints);

        // This third button is hidden by initComponentsForVaryingValues and only ever selected in
        // code. Its selection is what createHintsMap reads as "extract data varies".
        jrbgExtractData.add(jrbExtractDataVarying);
        jrbExtractDataVarying.setText("0");
        pExtractData.add(jrbExtractDataVarying, new GridBagConstraints());

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(4, 4, 0, 0);
        pMainControls.add(pExtractData, gridBagConstraints);

        getContentPane().add(pMainControls, BorderLayout.CENTER);

        pack();
    }

    /**
     * Discards any result by nulling hintsCrate, then hides and disposes the dialog, which also
     * ends the modal wait of whoever showed it.
     */
    private void onCancel(ActionEvent evt) {
        hintsCrate = null;

        setVisible(false);
        dispose();
    }

    private void onClose(WindowEvent evt) {
        onCancel(null);
    }

    /**
     * Captures the map before building the crate; createHintsCrate builds the map again from the
     * same controls, so both calls give the same flags.
     */
    private void onOK(ActionEvent evt) {
        hintsMap = createHintsMap();
        hintsCrate = createHintsCrate();

        setVisible(false);
        dispose();
    }

    /**
     * A standalone launcher: it tries the Nimbus look and feel, logs any failure and keeps the
     * default one, then shows an empty dialog on the event dispatch thread.
     */
    public static void main(String args[]) {
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
            Logger.getLogger(SetHintDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                new SetHintDialog().setVisible(true);
            }
        });
    }
    
    /**
     * Loads a crate and map into the controls; neither argument may be null, since both are
     * dereferenced. It writes all of the crate's values first, then replaces each field whose map
     * flag is false with the "different values" marker. For example, a crate with skipHead 16 and
     * map.skipHead false leaves the head spinner showing "<Different values>".
     */
    void fillValues(HintsCrate crate, HintsCrate.Map map) {
        if (crate.extractData) {
            jrbExtractDataYes.setSelected(true);
        } else {
            jrbExtractDataNo.setSelected(true);
        }
        
        // Values go in as Strings because HintSpinnerModel.setValue casts its argument to String
        // before parsing it.
        jspLength.setValue(Integer.toString(crate.length));
        jspSkipHead.setValue(Integer.toString(crate.skipHead));
        jspSkipTail.setValue(Integer.toString(crate.skipTail));
        
        this.hintsMap = map;
        
        // "-1" parses to DIFFERENT_VALUES, so the model's getValue then returns
        // DIFFERENT_VALUES_STRING for display.
        if (!map.skipHead) jspSkipHead.setValue(Integer.toString(HintSpinnerModel.DIFFERENT_VALUES));
        if (!map.skipTail) jspSkipTail.setValue(Integer.toString(HintSpinnerModel.DIFFERENT_VALUES));
        if (!map.length) {
            jspLength.setValue(Integer.toString(HintSpinnerModel.DIFFERENT_VALUES));
        }
        if (!map.extractData) {
            jrbExtractDataVarying.setSelected(true);
        }
    }
    
    /**
     * Reads each field from its control only when the fresh map marks it as uniform. A field left
     * varying keeps its default, 0 for the numbers and true for extractData. That default carries
     * no meaning by itself; only the map's false flag shows the field was left untouched.
     */
    private HintsCrate createHintsCrate() {
        hintsMap = createHintsMap();
        
        int skipHead = 0;
        int skipTail = 0;
        int length = 0;
        boolean extractData = true;
        
        // When Yes is not selected, this yields false, which covers the No button.
        if (hintsMap.extractData) {
            extractData = jrbExtractDataYes.isSelected();
        }
        if (hintsMap.skipHead) {
            // Safe to cast and parse here because the map flag is true only when getValue did not
            // return the marker text, so the model returned Integer.toString of its int.
            skipHead = Integer.parseInt((String) jspSkipHead.getValue());
        }
        if (hintsMap.skipTail) {
            skipTail = Integer.parseInt((String) jspSkipTail.getValue());
        }
        if (hintsMap.length) {
            length = Integer.parseInt((String) jspLength.getValue());
        }
        
        return new HintsCrate(skipHead, skipTail, length, extractData);
    } 
        
    /**
     * Starts from a map built with true and only ever clears flags: a flag becomes false when its
     * spinner still shows the marker text or when the hidden varying button is selected.
     */
    private HintsCrate.Map createHintsMap() {
        HintsCrate.Map map = new HintsCrate.Map(true);
        
        // The value is compared as text. Once the user steps a spinner off the marker, it yields a
        // number string and the flag stays as constructed.
        if (jspSkipHead.getValue().equals(HintSpinnerModel.DIFFERENT_VALUES_STRING)) {
            map.skipHead = false;
        }
        if (jspSkipTail.getValue().equals(HintSpinnerModel.DIFFERENT_VALUES_STRING)) {
            map.skipTail = false;
        }
        if (jspLength.getValue().equals(HintSpinnerModel.DIFFERENT_VALUES_STRING)) {
            map.length = false;
        }
        if (jrbExtractDataVarying.isSelected()) {
            map.extractData = false;
        }
        
        return map;
    }
    
    /**
     * Returns null after Cancel, after a window close, or before OK is pressed.
     */
    HintsCrate getHintsCrate() {
        return hintsCrate;
    }
    
    HintsCrate.Map getHintsMap() {
        return hintsMap;
    }
    
    /**
     * Hides the varying radio button and widens the spinner text fields so the marker text fits.
     */
    private void initComponentsForVaryingValues() {
        jrbExtractDataVarying.setVisible(false);
        updateSpinnerEditorTextField(jspSkipHead);
        updateSpinnerEditorTextField(jspSkipTail);
        updateSpinnerEditorTextField(jspLength);
    }

    /**
     * A spinner model that ignores the list storage of SpinnerListModel and keeps a single int
     * bounded by minValue and maxValue. It reads and writes Strings, and -1 is reserved as the
     * "different values" state.
     */
    static class HintSpinnerModel extends SpinnerListModel {
        static final int DIFFERENT_VALUES = -1;
        static final String DIFFERENT_VALUES_STRING = "<Different values>";
        
        /**
         * Starts at 0 by Java's default int value, so a fresh spinner shows "0".
         */
        private int currentValue;
        private final int minValue;
        private final int maxValue;

        private HintSpinnerModel(int min, int max) {
            minValue = min; maxValue = max;
        }

        @Override
        public Object getValue() {
            if (currentValue == DIFFERENT_VALUES) {
                return DIFFERENT_VALUES_STRING;
            }
            return Integer.toString(currentValue);
        }

        /**
         * Expects a String holding a decimal int; any other object fails the cast, and non-numeric
         * text fails Integer.parseInt. It notifies listeners so the spinner redraws.
         */
        @Override
        public void setValue(Object value) {
            currentValue = Integer.parseInt((String)value);
            fireStateChanged();
        }

        /**
         * Going down from the marker gives minValue; with the bounds 0 to 65536, current -1
         * becomes 0, and -1 > 0 is false, so "0" is returned. At minValue the value stays put
         * instead of going lower.
         */
        @Override
        public Object getPreviousValue() {
            int retVal = currentValue;
            if (currentValue == DIFFERENT_VALUES) {
                retVal = minValue;
            }
            if (currentValue > minValue) {
                retVal--;
            }
            return Integer.toString(retVal);
        }

        /**
         * Going up from the marker also lands on minValue, not minValue + 1. Otherwise it adds one
         * up to maxValue and holds there, so 65536 steps to "65536".
         */
        @Override
        public Object getNextValue() {
            int retVal = currentValue;
            if (currentValue == DIFFERENT_VALUES) {
                retVal = minValue;
                return Integer.toString(retVal);
            }
            if (currentValue < maxValue) {
                retVal++;
            }
            return Integer.toString(retVal);
        }

        public Object findNextMatch(Object value) {
            return null;
        }
    }
    private void createSpinnerModels() {
        hspSkipHead = new HintSpinnerModel(0, 65536);
        hspSkipTail = new HintSpinnerModel(0, 65536);
        hspLength = new HintSpinnerModel(0, 65536);
    }
    /**
     * The cast relies on the spinner's editor being a JSpinner.DefaultEditor, which holds for the
     * editor JSpinner picks for a SpinnerListModel. The column count is the marker's 18
     * characters.
     */
    private void updateSpinnerEditorTextField(JSpinner spinner) {
        JTextField tf = ((JSpinner.DefaultEditor)spinner.getEditor()).getTextField();
        tf.setColumns(HintSpinnerModel.DIFFERENT_VALUES_STRING.length());
    }
    
    private ButtonGroup jrbgExtractData;
    private JButton jbtCancel;
    private JButton jbtOK;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jlbFiller1;
    private JLabel jlbFiller2;
    private JRadioButton jrbExtractDataNo;
    private JRadioButton jrbExtractDataVarying;
    private JRadioButton jrbExtractDataYes;
    private JSpinner jspLength;
    private JSpinner jspSkipHead;
    private JSpinner jspSkipTail;
    private JPanel pButtons;
    private JPanel pExtractData;
    private JPanel pExtractionLength;
    private JPanel pExtractionRange;
    private JPanel pFiller;
    private JPanel pMainControls;
}
