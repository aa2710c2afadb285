package zenvavel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import zenvavel.dtb.BinaryComposer;
import zenvavel.dtb.DOS2Binary;
import zenvavel.dtb.DOS2BinaryException;
import zenvavel.dtb.DOS2BinaryProcessingException;

/**
 * The dialog of the binary file tools: "Create monolithic binary file" (the segments of a DOS 2
 * binary merged into one) and "Embed BASIC in binary file" (a tokenized BASIC program as a DOS 2
 * binary that sets BASIC's pointers).
 */
public class BinaryToolDialog extends JDialog implements UIPersistor {

	private static final long serialVersionUID = 1L;

	/** The tools this dialog offers. */
	public enum Tool {
		/** Merge the segments of a binary into one. */
		MERGE("Create monolithic binary file", "Binary file:", "_mono.xex"),
		/** Embed a tokenized BASIC program in a binary. */
		EMBED_BASIC("Embed BASIC in binary file", "BASIC file:", ".xex");

		final String title;
		final String inputLabel;
		final String outputSuffix;

		Tool(String title, String inputLabel, String outputSuffix) {
			this.title = title;
			this.inputLabel = inputLabel;
			this.outputSuffix = outputSuffix;
		}
	}

	private final Tool tool;
	private final JFileChooser fileChooser = new JFileChooser();

	/**
	 * Creates the modal dialog.
	 *
	 * @param owner The owner frame
	 * @param tool The tool to offer
	 */
	public BinaryToolDialog(Frame owner, Tool tool) {
		super(owner, tool.title, true);
		this.tool = tool;
		initComponents();
	}

	private void initComponents() {
		GridBagConstraints gbc;
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		JPanel pFiles = new JPanel(new GridBagLayout());
		jtfInFile = new JTextField(36);
		jtfOutFile = new JTextField(36);
		String[] labels = {tool.inputLabel, "Output file:"};
		JTextField[] fields = {jtfInFile, jtfOutFile};
		for (int row = 0; row < 2; row++) {
			JTextField field = fields[row];
			boolean input = row == 0;
			gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = row;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.insets = new Insets(4, 4, 4, 4);
			pFiles.add(new JLabel(labels[row]), gbc);

			gbc.gridx = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1.0;
			pFiles.add(field, gbc);

			JButton browse = new JButton("...");
			browse.addActionListener((ActionEvent evt) -> onBrowse(field, input));
			gbc = new GridBagConstraints();
			gbc.gridx = 2;
			gbc.gridy = row;
			gbc.insets = new Insets(4, 0, 4, 4);
			pFiles.add(browse, gbc);
		}
		getContentPane().add(pFiles, BorderLayout.CENTER);

		JPanel pButtons = new JPanel();
		jbtCreate = new JButton("Create");
		jbtCreate.setMnemonic('C');
		jbtCreate.addActionListener((ActionEvent evt) -> onCreate());
		pButtons.add(jbtCreate);
		JButton jbtClose = new JButton("Close");
		jbtClose.addActionListener((ActionEvent evt) -> dispose());
		pButtons.add(jbtClose);
		getContentPane().add(pButtons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(jbtCreate);
		pack();
	}

	private void onBrowse(JTextField field, boolean input) {
		if (!field.getText().isBlank()) {
			fileChooser.setSelectedFile(new File(field.getText().trim()));
		}
		int r = input ? fileChooser.showOpenDialog(this) : fileChooser.showSaveDialog(this);
		if (r != JFileChooser.APPROVE_OPTION) {
			return;
		}
		String path = fileChooser.getSelectedFile().getPath();
		field.setText(path);
		// An empty output name is derived from the input name.
		if (input && jtfOutFile.getText().isBlank()) {
			jtfOutFile.setText(ZenvavelUtils.stripFileExtension(path) + tool.outputSuffix);
		}
	}

	private void onCreate() {
		String message = createFile(tool, jtfInFile.getText().trim(), jtfOutFile.getText().trim());
		if (message != null) {
			JOptionPane.showMessageDialog(this, message, tool.title, JOptionPane.ERROR_MESSAGE);
			return;
		}
		JOptionPane.showMessageDialog(this, "The file " + jtfOutFile.getText().trim() + " was written.",
				tool.title, JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Runs a tool on an input file and writes the output file.
	 *
	 * @param tool The tool
	 * @param inFile Path of the input file
	 * @param outFile Path of the output file
	 * @return {@code null} when the file was written, otherwise the HTML message telling why not
	 */
	static String createFile(Tool tool, String inFile, String outFile) {
		String title = "Unable to create the file";
		if (inFile.isEmpty() || outFile.isEmpty()) {
			return "<HTML><B>" + title + "</B><BR>Both the input and the output file must be given.</HTML>";
		}
		if (new File(inFile).getAbsoluteFile().equals(new File(outFile).getAbsoluteFile())) {
			return "<HTML><B>" + title + "</B><BR>The output file must differ from the input file.</HTML>";
		}
		try {
			int[] result;
			if (tool == Tool.MERGE) {
				DOS2Binary db = new DOS2Binary(inFile);
				db.analyzeFromFile();
				result = BinaryComposer.merge(db);
			} else {
				int[] bas = ZenvavelUtils.getAsIntArray(Files.readAllBytes(Paths.get(inFile)));
				result = BinaryComposer.embedBasic(bas, BinaryComposer.getBasicInitRoutine());
			}
			BinaryComposer.writeFile(outFile, result);
			Zenvavel.getLog().log(Level.INFO, tool.title + ": " + inFile + " -> " + outFile);
			return null;
		} catch (DOS2BinaryException e) {
			return e.getFormattedMessage(title);
		} catch (DOS2BinaryProcessingException e) {
			return "<HTML><B>" + title + "</B><BR>" + e.getMessage() + "</HTML>";
		} catch (IOException e) {
			return ZenvavelUtils.getTitledExceptionMessage(title, e);
		}
	}

	/** Bounds and the chooser folder. */
	@Override
	public Object getPersistenceData() {
		PersistentData pd = new PersistentData();
		pd.dialogBounds = getBounds();
		pd.directory = fileChooser.getCurrentDirectory().getAbsolutePath();
		return pd;
	}

	@Override
	public void setPersistenceData(Object data) throws Exception {
		PersistentData pd = (PersistentData) data;
		setBounds(pd.dialogBounds);
		fileChooser.setCurrentDirectory(new File(pd.directory));
	}

	/** One layout per tool. */
	@Override
	public String getPersistenceId() {
		return getClass().getName() + "." + tool.name();
	}

	@Override
	public void setPersistenceDefaults() {
		pack();
		DialogManager.centerContainer(this);
	}

	private static class PersistentData implements Serializable {
		private static final long serialVersionUID = 1L;
		Rectangle dialogBounds;
		String directory;
	}

	private JTextField jtfInFile;
	private JTextField jtfOutFile;
	private JButton jbtCreate;
}
