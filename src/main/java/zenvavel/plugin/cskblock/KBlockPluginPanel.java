/*
 * Lays out a Swing form for one block-style item and moves its settings in and out of a
 * KBlockProjectItem. The panel has a header name, a loader choice, a silence list and a transfer
 * speed. getRecord reads the widgets into a new item, and fill copies an item's values back into
 * them. The loader combo's index is stored as the item's loader number, so both directions use the
 * same five-entry order. setIOProvider must be called before the buttons or getRecord are used,
 * because they read the input and output file names from ioProvider.
 */
package zenvavel.plugin.cskblock;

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

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import zenvavel.SilenceList;
import zenvavel.Zenvavel;
import zenvavel.ZenvavelUtils;
import zenvavel.plugin.InOutProvider;
import zenvavel.plugin.NameCreationProvider;
import zenvavel.plugin.Plugin;
import zenvavel.plugin.SilenceListPanel;

public class KBlockPluginPanel extends javax.swing.JPanel {

    /** Creates a new instance of KBlockPluginPanel */
    public KBlockPluginPanel(NameCreationProvider ncp, Plugin p) {
        // initComponents must run first, because it creates jcoTransferSpeed, which fillSpeedCombo
        // then populates.
        initComponents();
	nameProvider = ncp;
	parentPlugin = p;

	ZenvavelUtils.fillSpeedCombo(parentPlugin, jcoTransferSpeed);
    }

    
    private void initComponents() {
	pHeader = new JPanel();
	jlbName = new JLabel();
	jtfName = new JTextField();
	btnGuessHeader = new JButton();
	pBinaryFile = new JPanel();
	jlbPauses = new JLabel();
	jlbBinLoad = new JLabel();
	jcoBinLoad = new JComboBox<>();
	btnCheckLoader = new JButton();
	pSilenceList = new SilenceListPanel();
	pTransferSpeed = new JPanel();
	jcoTransferSpeed = new JComboBox<>();

	// The outer grid has three rows: the header panel spans three columns at the top, the binary
	// panel is below it, and the speed panel is last.
	setLayout(new GridBagLayout());

	pHeader.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Header block"));
	pHeader.setLayout(new GridBagLayout());

	jlbName.setText("File name:");
	GridBagConstraints gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 0;
	gridBagConstraints.anchor = GridBagConstraints.WEST;
	gridBagConstraints.insets = new Insets(2, 4, 2, 0);
	pHeader.add(jlbName, gridBagConstraints);

	// Style 0 is Font.PLAIN.
	jtfName.setFont(new Font("Monospaced", 0, 12));
	jtfName.setToolTipText("File name");
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 1;
	gridBagConstraints.gridy = 0;
	gridBagConstraints.gridwidth = 2;
	gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints.anchor = GridBagConstraints.WEST;
	gridBagConstraints.weightx = 0.5;
	gridBagConstraints.insets = new Insets(2, 4, 2, 4);
	pHeader.add(jtfName, gridBagConstraints);

	btnGuessHeader.setMnemonic('h');
	btnGuessHeader.setText("Auto set header");
	btnGuessHeader.setToolTipText("Automatically create header");
	btnGuessHeader.addActionListener(new java.awt.event.ActionListener() {
	    @Override
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		onGuessHeader(evt);
	    }
	});
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 1;
	gridBagConstraints.gridwidth = 2;
	gridBagConstraints.anchor = GridBagConstraints.WEST;
	gridBagConstraints.insets = new Insets(2, 4, 2, 0);
	pHeader.add(btnGuessHeader, gridBagConstraints);

	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridwidth = 3;
	gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints.weightx = 1.0;
	add(pHeader, gridBagConstraints);

	pBinaryFile.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Binary file"));
	pBinaryFile.setLayout(new GridBagLayout());

	jlbPauses.setText("Silence list:");
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 1;
	gridBagConstraints.anchor = GridBagConstraints.WEST;
	gridBagConstraints.insets = new Insets(2, 4, 2, 0);
	pBinaryFile.add(jlbPauses, gridBagConstraints);

	jlbBinLoad.setText("Binary loader:");
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 0;
	gridBagConstraints.anchor = GridBagConstraints.WEST;
	gridBagConstraints.insets = new Insets(2, 4, 2, 0);
	pBinaryFile.add(jlbBinLoad, gridBagConstraints);

	// The order of these entries gives the loader numbers 0 to 4 that onCheckLoader, getRecord,
	// fill and KBlockProjectItem.validate rely on.
	jcoBinLoad.setModel(new DefaultComboBoxModel<>(new String[]{"None", "MiniTBL", "NanoTBL", "NanoTBL[UR]", "NanoTBL[U2]"}));
	// Index 2 is selected before the item listener is attached, so no event fires during
	// construction. The check button keeps its default enabled state, which matches a selection
	// other than "None".
	jcoBinLoad.setSelectedIndex(2);
	jcoBinLoad.setToolTipText("<HTML>\nChoose one of built-in binary loaders that will be prepent<BR>\nUseful for binary files\n<HTML>\n");
	jcoBinLoad.addItemListener(new java.awt.event.ItemListener() {
	    public void itemStateChanged(java.awt.event.ItemEvent evt) {
		onLoaderChange(evt);
	    }
	});
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 1;
	gridBagConstraints.gridy = 0;
	gridBagConstraints.anchor = GridBagConstraints.WEST;
	gridBagConstraints.insets = new Insets(2, 4, 2, 0);
	pBinaryFile.add(jcoBinLoad, gridBagConstraints);

	btnCheckLoader.setMnemonic('c');
	btnCheckLoader.setText("Check loader");
	btnCheckLoader.setToolTipText("<HTML>\nCheck whether selected binary loader<BR>\nwill be destroyed by input binary file<BR>\n</HTML>");
	btnCheckLoader.addActionListener(new java.awt.event.ActionListener() {
	    @Override
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		onCheckLoader(evt);
	    }
	});
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 2;
	gridBagConstraints.gridy = 0;
	gridBagConstraints.anchor = GridBagConstraints.EAST;
	gridBagConstraints.insets = new Insets(2, 4, 2, 4);
	pBinaryFile.add(btnCheckLoader, gridBagConstraints);

	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 1;
	gridBagConstraints.gridy = 1;
	gridBagConstraints.gridwidth = 2;
	gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints.anchor = GridBagConstraints.WEST;
	gridBagConstraints.weightx = 1.0;
	gridBagConstraints.insets = new Insets(2, 4, 2, 4);
	pBinaryFile.add(pSilenceList, gridBagConstraints);

	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 1;
	gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints.anchor = GridBagConstraints.NORTH;
	gridBagConstraints.weightx = 1.0;
	// Only this panel gets weightx, so it takes the extra horizontal width of the grid.
	add(pBinaryFile, gridBagConstraints);

	pTransferSpeed.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Transfer speed"));
	pTransferSpeed.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 4));
	pTransferSpeed.add(jcoTransferSpeed);

	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 2;
	gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
	// weighty 1.0 lets this last row absorb the extra height. With the NORTHWEST anchor, the
	// panels stay packed at the top.
	gridBagConstraints.weighty = 1.0;
	add(pTransferSpeed, gridBagConstraints);
    }

    /**
     * A new selection fires both a DESELECTED and a SELECTED event, so only SELECTED is acted on.
     * Index 0 ("None") disables the check button, and any other index enables it.
     */
    private void onLoaderChange(ItemEvent evt) {
	if (evt.getStateChange() == ItemEvent.SELECTED) {
	    if (jcoBinLoad.getSelectedIndex() == 0) {
		btnCheckLoader.setEnabled(false);
	    } else {
		btnCheckLoader.setEnabled(true);
	    }
	}
    }

    /**
     * Each loader index passes its own pair of address ranges to checkForBinaryLoader and shows
     * the returned text in a dialog. Index 0 matches no case, but the button is disabled while it
     * is selected. The input file name comes from ioProvider.
     */
    private void onCheckLoader(ActionEvent evt) {
	int selectedIndex = jcoBinLoad.getSelectedIndex();
	String msg = "";

	String fname = ioProvider.getInFile();
	switch (selectedIndex) {
	    case 1:
		msg = ZenvavelUtils.checkForBinaryLoader(
			fname, 0x0B00, 0x0DE5, 0x0700, 0x0AFF, Integer.MAX_VALUE);
		break;
	    case 2:
		msg = ZenvavelUtils.checkForBinaryLoader(
			fname, 0x0B02, 0x0CF0, 0x0700, 0x0AFF, Integer.MAX_VALUE);
		break;
	    case 3:
		msg = ZenvavelUtils.checkForBinaryLoader(
			fname, 0x0702, 0x091D, 0xC000, 0xC3FF, Integer.MAX_VALUE);
		break;
	    case 4:
		msg = ZenvavelUtils.checkForBinaryLoader(
			fname, 0x0702, 0x091D, 0xF800, 0xFBFF, Integer.MAX_VALUE);
		break;
	}
	JOptionPane.showMessageDialog(this, msg, "Loader check", JOptionPane.INFORMATION_MESSAGE);
    }
    /**
     * If checkIfHeaderCanBeSet returns a message, that message is shown as an error and the name
     * field is left unchanged. Otherwise the name is built by nameProvider from the input file's
     * bare name, without its directory.
     */
    private void onGuessHeader(ActionEvent evt) {
	File inputFile = new File(ioProvider.getInFile());
	String msg;
	msg = ZenvavelUtils.checkIfHeaderCanBeSet(inputFile);
	if (msg != null) {
	    JOptionPane.showMessageDialog(this, msg, "Unable to set header",
		    JOptionPane.ERROR_MESSAGE);
	    return;
	}

	jtfName.setText(nameProvider.createFileName(inputFile.getName()));
    }
    private JButton btnCheckLoader;
    private JButton btnGuessHeader;
    private JLabel jlbBinLoad;
    private JComboBox<String> jcoBinLoad;
    private JComboBox<Integer> jcoTransferSpeed;
    private JLabel jlbName;
    private JLabel jlbPauses;
    private JTextField jtfName;
    private JPanel pBinaryFile;
    private JPanel pHeader;
    private SilenceListPanel pSilenceList;
    private JPanel pTransferSpeed;
    private InOutProvider ioProvider;
    private final NameCreationProvider nameProvider;
    private final Plugin parentPlugin;

    /**
     * Restores the same defaults as construction: an empty name, an empty silence list, loader
     * index 2 and the first speed. The button is enabled directly, because selecting index 2 when
     * it is already selected fires no item event. setSelectedIndex(0) needs the speed combo to
     * hold at least one entry.
     */
    void clear() {
	jtfName.setText("");
	pSilenceList.clear();
	jcoBinLoad.setSelectedIndex(2);
	btnCheckLoader.setEnabled(true);
	jcoTransferSpeed.setSelectedIndex(0);
    }

    /**
     * The plugin class name is looked up through the global plugin manager for parentPlugin. The
     * speed combo must have a selection, because its Integer is unboxed into the constructor's int
     * parameter.
     */
    public KBlockProjectItem getRecord() {
	SilenceList pauses = pSilenceList.getSilenceList();
	int loaderIndex = jcoBinLoad.getSelectedIndex();

	return new KBlockProjectItem(ioProvider.getInFile(), ioProvider.getOutFile(),
		jtfName.getText(), Zenvavel.getInstance().getPluginManager().
		getPluginClassName(parentPlugin),
		(Integer) jcoTransferSpeed.getSelectedItem(), pauses, loaderIndex);
    }

    public void fill(KBlockProjectItem item) {
	jtfName.setText(item.getAtariName());
	pSilenceList.setSilenceList(item.getSilenceList());
	// The loader value is used directly as a combo index, so it must be in 0 to 4, the range
	// validate enforces; an index outside that range makes JComboBox throw
	// IllegalArgumentException. The change fires onLoaderChange, so loader 0 disables the check
	// button.
	jcoBinLoad.setSelectedIndex(item.getLoader());
	jcoTransferSpeed.setSelectedItem(item.getSpeed());
    }

    public String verify() {
	return null;
    }

    /**
     * The provider is also passed on to the silence list panel, so both read the same input file.
     */
    public void setIOProvider(InOutProvider provider) {
	this.ioProvider = provider;
	pSilenceList.setIOProvider(provider);
    }

}
