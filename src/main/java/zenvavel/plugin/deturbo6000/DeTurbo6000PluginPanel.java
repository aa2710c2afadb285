/*
 * Swing settings panel for one conversion item. It builds a form with a header name field, an
 * input-type combo, a silence list and a transfer-speed combo, and moves their values into and out
 * of a DeTurbo6000ProjectItem through fill and getRecord. Input and output paths come from the
 * InOutProvider passed to setIOProvider, and the button handlers, getRecord and verify all read it
 * without a null check, so it must be set first. The input-type combo index is stored directly as
 * the item's conversion type. For the compatible binary type, the input is parsed as a DOS2Binary
 * and run through the plugin's compatibility check, both when the header is auto-set and in
 * verify.
 */
package zenvavel.plugin.deturbo6000;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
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
import zenvavel.plugin.InOutProvider;

public class DeTurbo6000PluginPanel extends JPanel {

	/**
	 * Source of the input and output file paths; set only by setIOProvider and also handed to the
	 * silence list panel.
	 */
	private InOutProvider ioProvider;

	/**
	 * Results of verifyCompatible: the file could not be parsed, it parsed and passed the
	 * compatibility check, or it parsed and failed it.
	 */
	private static final int DTB_NOT_RECOGNIZED = 0;
	private static final int DTB_COMPATIBLE = 1;
	private static final int DTB_NONCOMPATIBLE = 2;

	private final DeTurbo6000Plugin plugin;

	private JButton btnGuessHeader;
	private JButton jbtCheckLoader;
	/**
	 * Its selected index doubles as the conversion type, so item order must match
	 * CV_COMPATIBLE_BINARY (0) and CV_BINARY (1).
	 */
	private JComboBox<String> jcoConversionType;
	private JComboBox<Integer> jcoTransferSpeed;
	private JLabel jlbName;
	private JLabel jlbPauses;
	private JTextField jtfName;
	private JPanel pBinaryFile;
	private JPanel pHandling;
	private zenvavel.plugin.SilenceListPanel pSilenceList;
	private JPanel pTHeader;
	private JPanel pTransferSpeed;

	/**
	 * HTML text shown whenever a compatible-type input fails the plugin's compatibility check,
	 * both in onGuessHeader and in verify.
	 */
	private static final String NONCOMPATIBLE_MSG =
			"<HTML>The input file is not compatible with Turbo 6000.</B><BR>To convert the binary file, "
		  + "set the input file type to <U>Binary file</U>.<BR><BR><I>Technical note: Binary file compatible "
				  + "with Turbo 6000 must meet the following criteria:<UL>"
				  + " <LI>File size is up to 46592 bytes</LI>"
				  + "<LI>File has exactly 1 RUN segment</LI>"
				  + "<LI>File has at most 1 INIT segment</LI>"
				  + "<LI>Segments are ordered by their first address</LI>"
				  + "</UL></HTML>";

	/**
	 * Components are built first so onConvTypeChanged can set the initial enabled state; it does
	 * not touch the plugin field, so assigning plugin afterwards is harmless, while the speed
	 * combo fill does need plugin.
	 */
	public DeTurbo6000PluginPanel(DeTurbo6000Plugin plugin) {
		initComponents();
		// With the default first entry selected, this disables the loader check button and the
		// silence list controls.
		onConvTypeChanged(null);
		this.plugin = plugin;
		ZenvavelUtils.fillSpeedCombo(plugin, jcoTransferSpeed);
	}

	/**
	 * Lays out four stacked sections in one GridBag column: header in row 0, input type in row 1,
	 * binary file in row 2 and transfer speed in row 3. The last row's weighty of 1.0 takes the
	 * spare vertical space, which keeps the other sections at the top.
	 */
	private void initComponents() {

		pTHeader = new JPanel();
		jtfName = new JTextField();
		jlbName = new JLabel();
		btnGuessHeader = new JButton();
		pHandling = new JPanel();
		jcoConversionType = new JComboBox<>();
		jbtCheckLoader = new JButton();
		pBinaryFile = new JPanel();
		jlbPauses = new JLabel();
		pSilenceList = new zenvavel.plugin.SilenceListPanel();
		pTransferSpeed = new JPanel();
		jcoTransferSpeed = new JComboBox<>();

		setLayout(new GridBagLayout());

		pTHeader.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Header block"));
		pTHeader.setLayout(new GridBagLayout());

		jtfName.setColumns(22);
		jtfName.setFont(new Font("Monospaced", 0, 12));
		jtfName.setToolTipText("File name");
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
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
		btnGuessHeader.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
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
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(2, 0, 2, 0);
		add(pTHeader, gridBagConstraints);

		pHandling.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Input file type"));
		pHandling.setToolTipText("");
		pHandling.setLayout(new GridBagLayout());

		// Entry order fixes the index values that are stored as conversion types.
		jcoConversionType.setModel(new DefaultComboBoxModel<String>(new String[] { "Compatible binary file", "Binary file" }));
		jcoConversionType.setToolTipText("Choose type of the input file");
		jcoConversionType.addItemListener(new java.awt.event.ItemListener() {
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

		jbtCheckLoader.setText("Check loader");
		// Starts disabled to match the default compatible type; onConvTypeChanged switches it
		// afterwards.
		jbtCheckLoader.setEnabled(false);
		jbtCheckLoader.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onCheckLoader(evt);
			}
		});

		// No gridx or gridy is set, so the button is placed after the combo in the same row.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(2, 4, 2, 4);
		pHandling.add(jbtCheckLoader, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		add(pHandling, gridBagConstraints);

		pBinaryFile.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Binary file"));
		pBinaryFile.setLayout(new GridBagLayout());

		jlbPauses.setText("Silence list:");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(2, 4, 2, 0);
		pBinaryFile.add(jlbPauses, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(2, 4, 2, 4);
		pBinaryFile.add(pSilenceList, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.insets = new Insets(0, 0, 4, 0);
		add(pBinaryFile, gridBagConstraints);

		pTransferSpeed.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Transfer speed"));
		pTransferSpeed.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 4));
		pTransferSpeed.add(jcoTransferSpeed);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weighty = 1.0;
		add(pTransferSpeed, gridBagConstraints);
	}

	/**
	 * Sets the header name from the input file name through the plugin, but only after the checks
	 * below pass; every failure shows an error dialog and returns early.
	 */
	private void onGuessHeader(ActionEvent evt) {
		int idx = jcoConversionType.getSelectedIndex();
		// Cleared first so that a failed attempt never leaves the name from a previous file in
		// place.
		jtfName.setText("");
		File f = new File(ioProvider.getInFile());
		String msg = ZenvavelUtils.checkIfHeaderCanBeSet(f);
		if (msg != null) {
			JOptionPane.showMessageDialog(this, msg, "Unable to set header", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Only the compatible type needs the file parsed; the plain binary type falls to the empty
		// default branch and gets its name without further checks.
		switch (idx) {
		case DeTurbo6000ProjectItem.CV_COMPATIBLE_BINARY:
			DOS2Binary dtb = new DOS2Binary(ioProvider.getInFile());
			try {
				dtb.analyzeFromFile();
			} catch (IOException e) {
				JOptionPane.showMessageDialog(this,
						ZenvavelUtils.getTitledExceptionMessage("Unable to set header", e),
						"Unable to set header", JOptionPane.ERROR_MESSAGE);
				return;
			} catch (DOS2BinaryException d2be) {
				JOptionPane.showMessageDialog(this,
						d2be.getFormattedMessage("Unable to auto set header"),
						"Unable to auto set header", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// A file that parses but breaks the Turbo 6000 criteria is rejected here, so no name
			// is set for it.
			if (!plugin.getTurbo6000CompatibilityCheck().isCompatible(dtb)) {
				JOptionPane.showMessageDialog(this, NONCOMPATIBLE_MSG, "Not a compatible binary file", JOptionPane.ERROR_MESSAGE);
				return;
			}
			break;

		default:
		}

		jtfName.setText(plugin.createFileName(f.getName()));
	}

	/**
	 * Called with null from the constructor and from the combo's item listener. A selection change
	 * fires one item event for the deselected entry and one for the selected entry, so this can
	 * run twice; that does no harm, because it only reads the current index.
	 */
	private void onConvTypeChanged(ItemEvent evt) {
		// Only the plain binary type uses the loader check and the silence list; every other index
		// disables them.
		if (jcoConversionType.getSelectedIndex() == DeTurbo6000ProjectItem.CV_BINARY) {  // binary
			jbtCheckLoader.setEnabled(true);
			pBinaryFile.setEnabled(true);
			pSilenceList.setEnabled(true);
			jlbPauses.setEnabled(true);
		} else {
			jbtCheckLoader.setEnabled(false);
			pBinaryFile.setEnabled(false);
			pSilenceList.setEnabled(false);
			jlbPauses.setEnabled(false);
		}
	}

	/**
	 * The returned message is always shown in an information dialog, whatever the check found.
	 */
	private void onCheckLoader(ActionEvent evt) {
		String msg = ZenvavelUtils.checkForBinaryLoader(ioProvider.getInFile(),
				DeTurbo6000Conversion.LOADER_ADDRESS, 0x961, DeTurbo6000Conversion.LOADER_ADDRESS, 0x961, Integer.MAX_VALUE);
		JOptionPane.showMessageDialog(this, msg, "Loader check", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Resets only the name and the silence list; the input-type and speed combos keep their
	 * current selections.
	 */
	void clear() {
		jtfName.setText("");
		pSilenceList.clear();
	}

	/**
	 * Builds a new item from the current form. The speed combo must have a selected Integer, since
	 * it is cast and unboxed, and the conversion type is the combo index as is.
	 */
	public DeTurbo6000ProjectItem getRecord() {
		return new DeTurbo6000ProjectItem(
				ioProvider.getInFile(),
				ioProvider.getOutFile(),
				jtfName.getText(),
				Zenvavel.getInstance().getPluginManager().getPluginClassName(plugin),
				((Integer)jcoTransferSpeed.getSelectedItem()).intValue(),
				jcoConversionType.getSelectedIndex(),
				pSilenceList.getSilenceList());
	}

	/**
	 * Reverses getRecord except for the paths, which the panel always takes from the provider.
	 * When the type index changes, the combo's listener updates the enabled state. For a
	 * non-editable combo, a speed that is not in the list leaves the current selection as it was.
	 */
	public void fill(DeTurbo6000ProjectItem item) {
		jtfName.setText(item.atariName);
		jcoConversionType.setSelectedIndex(item.conversionType);
		pSilenceList.setSilenceList(item.silenceList);
		jcoTransferSpeed.setSelectedItem(item.speed);
	}

	/**
	 * Always returns null. For the compatible type, a failed compatibility check only shows a
	 * warning, and a file that cannot be parsed shows no message.
	 */
	public String verify() {
		// basic checks
		if (jcoConversionType.getSelectedIndex() == DeTurbo6000ProjectItem.CV_COMPATIBLE_BINARY) {  // compatible
			if (verifyCompatible() == DTB_NONCOMPATIBLE) {
				JOptionPane.showMessageDialog(this,
						NONCOMPATIBLE_MSG, "Not a a compatible binary file", JOptionPane.WARNING_MESSAGE);
			}
		}
		return null;
	}

	/**
	 * Read and parse errors both map to DTB_NOT_RECOGNIZED, so only a file that parses and then
	 * fails the check counts as noncompatible.
	 */
	private int verifyCompatible() {
		DOS2Binary dtb = new DOS2Binary(ioProvider.getInFile());
		try {
			dtb.analyzeFromFile();
		} catch (IOException | DOS2BinaryException e) {
			return DTB_NOT_RECOGNIZED;
		}

		boolean compatible = plugin.getTurbo6000CompatibilityCheck().isCompatible(dtb);
		return !compatible ? DTB_NONCOMPATIBLE : DTB_COMPATIBLE;
	}

	/**
	 * Must be called before any handler or getRecord; the same provider goes to the silence list
	 * panel so that both read the same input file.
	 */
	public void setIOProvider(final InOutProvider provider) {
		this.ioProvider = provider;
		pSilenceList.setIOProvider(provider);
	}
}
