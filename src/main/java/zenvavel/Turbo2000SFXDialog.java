package zenvavel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import zenvavel.dtb.BinaryComposer;
import zenvavel.dtb.DOS2Binary;
import zenvavel.project.ProjectItem;

/**
 * "Create tape self-extractors": for each item a DOS 2 binary that holds the item's input data and
 * a writer routine that records the data to tape in Turbo 2000 form (FORMATS.md section 4.1: a
 * header block and a data block). The binary's RUN vector points at the routine.
 * <p>
 * Memory layout (this program's choice): the writer at {@link #WRITER_ADDRESS}, followed by its
 * parameter table (address and length of the header block, then of the data block, little-endian
 * words) and the 19-byte header block; the data block ($FF, the data, XOR checksum) at
 * {@link #DATA_ADDRESS}.
 */
public class Turbo2000SFXDialog extends JDialog implements UIPersistor {

	private static final long serialVersionUID = 1L;

	/** The writer routine (device-side stand-in, see README). */
	static final String WRITER_RESOURCE = "/zenvavel/sfx/t2k_writer.bin";
	/** Where the writer, its table and the header block load (page 6). */
	static final int WRITER_ADDRESS = 0x0600;
	/** Where the data block loads. */
	static final int DATA_ADDRESS = 0x2000;
	/** Last address the data block may use: below the GRAPHICS 0 display list and screen of a 48 KB machine. */
	static final int DATA_TOP = 0xBBFF;
	/** Header block: ID byte. */
	static final int HEADER_ID = 0x00;
	/** Data block: ID byte. */
	static final int DATA_ID = 0xFF;
	/** Header file type of a binary (multi-segment) file. */
	static final int TYPE_BINARY = 0x04;
	/** Header file type of data. */
	static final int TYPE_DATA = 0x01;
	/** Length of the name in the header. */
	static final int NAME_LENGTH = 10;
	/** Suffix of the written files, this program's choice. */
	static final String SUFFIX = "_t2k.xex";

	private final List<ProjectItem> items;
	private final JFileChooser folderChooser = new JFileChooser();

	/**
	 * Creates the modal dialog.
	 *
	 * @param owner The main window
	 * @param items Copies of the selected items
	 */
	public Turbo2000SFXDialog(Frame owner, List<ProjectItem> items) {
		super(owner, "Create tape self-extractors", true);
		this.items = items;
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		folderChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		JPanel pTop = new JPanel();
		pTop.add(new JLabel("Output folder:"));
		jtfFolder = new JTextField(36);
		pTop.add(jtfFolder);
		JButton jbtBrowse = new JButton("...");
		jbtBrowse.addActionListener((ActionEvent evt) -> onBrowse());
		pTop.add(jbtBrowse);
		getContentPane().add(pTop, BorderLayout.NORTH);

		jtaResult = new JTextArea(12, 56);
		jtaResult.setEditable(false);
		StringBuilder sb = new StringBuilder("Items:");
		for (ProjectItem item : items) {
			sb.append(Zenvavel.LN).append("    ").append(item.getInFile());
		}
		jtaResult.setText(items.isEmpty() ? "No item is selected." : sb.toString());
		getContentPane().add(new JScrollPane(jtaResult), BorderLayout.CENTER);

		JPanel pButtons = new JPanel();
		JButton jbtCreate = new JButton("Create");
		jbtCreate.setMnemonic('C');
		jbtCreate.setEnabled(!items.isEmpty());
		jbtCreate.addActionListener((ActionEvent evt) -> onCreate());
		pButtons.add(jbtCreate);
		JButton jbtClose = new JButton("Close");
		jbtClose.addActionListener((ActionEvent evt) -> dispose());
		pButtons.add(jbtClose);
		getContentPane().add(pButtons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(jbtCreate);
		pack();
	}

	private void onBrowse() {
		if (folderChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			jtfFolder.setText(folderChooser.getSelectedFile().getPath());
		}
	}

	private void onCreate() {
		String folder = jtfFolder.getText().trim();
		if (folder.isEmpty() || !new File(folder).isDirectory()) {
			jtaResult.setText("The output folder must be an existing folder.");
			return;
		}
		jtaResult.setText(String.join(Zenvavel.LN, createSelfExtractors(items, folder)));
	}

	/**
	 * Writes a self-extractor for each item into a folder, named after the item's input file.
	 *
	 * @param items The items
	 * @param folder The output folder
	 * @return One line per item: the file written, or why none was
	 */
	static List<String> createSelfExtractors(List<ProjectItem> items, String folder) {
		List<String> messages = new ArrayList<>();
		int[] writer;
		try {
			writer = ZenvavelUtils.getLoaderFromResource(WRITER_RESOURCE);
		} catch (IOException e) {
			messages.add(ZenvavelUtils.getTitledExceptionTextMessage("The writer routine cannot be read", e));
			return messages;
		}
		for (ProjectItem item : items) {
			File in = new File(item.getInFile());
			if (!in.isFile()) {
				messages.add("Input file missing, nothing written: " + item.getInFile());
				continue;
			}
			File out = new File(folder, ZenvavelUtils.stripFileExtension(in.getName()) + SUFFIX);
			try {
				int[] data = ZenvavelUtils.getAsIntArray(Files.readAllBytes(in.toPath()));
				if (DATA_ADDRESS + data.length + 1 > DATA_TOP) {
					messages.add(String.format("Too long (%d bytes, at most %d), nothing written: %s", data.length,
							DATA_TOP - DATA_ADDRESS - 1, item.getInFile()));
					continue;
				}
				BinaryComposer.writeFile(out.getPath(), buildSelfExtractor(data, item.getAtariName(), writer));
				messages.add("Written: " + out.getPath());
			} catch (IOException e) {
				messages.add(ZenvavelUtils.getTitledExceptionTextMessage("Not written: " + out.getPath(), e));
			}
		}
		return messages;
	}

	/**
	 * Builds a self-extractor: the data block, the writer with its table and header block, and
	 * the RUN vector on the writer.
	 *
	 * @param data The bytes to record
	 * @param name The name for the header (cut or padded with spaces to 10 characters)
	 * @param writer The writer routine's code
	 * @return The bytes of the DOS 2 binary
	 */
	static int[] buildSelfExtractor(int[] data, String name, int[] writer) {
		int[] header = new int[19];
		header[0] = HEADER_ID;
		boolean binary = data.length >= 2 && data[0] == 0xFF && data[1] == 0xFF;
		header[1] = binary ? TYPE_BINARY : TYPE_DATA;
		for (int i = 0; i < NAME_LENGTH; i++) {
			char c = (name != null && i < name.length()) ? name.charAt(i) : ' ';
			header[2 + i] = c < 0x80 ? c : '?';
		}
		// Load and run address stay 0: a binary says where it loads, data has no address.
		header[16] = data.length & 0xFF;
		header[17] = (data.length >> 8) & 0xFF;
		header[18] = xor(header, 18);

		int[] block = new int[data.length + 2];
		block[0] = DATA_ID;
		System.arraycopy(data, 0, block, 1, data.length);
		block[block.length - 1] = xor(block, block.length - 1);

		int tableAddress = WRITER_ADDRESS + writer.length;
		int headerAddress = tableAddress + 8;
		int[] code = new int[writer.length + 8 + header.length];
		System.arraycopy(writer, 0, code, 0, writer.length);
		int[] table = {headerAddress, header.length, DATA_ADDRESS, block.length};
		for (int i = 0; i < table.length; i++) {
			code[writer.length + 2 * i] = table[i] & 0xFF;
			code[writer.length + 2 * i + 1] = table[i] >> 8;
		}
		System.arraycopy(header, 0, code, writer.length + 8, header.length);

		int[] s1 = segment(DATA_ADDRESS, block);
		int[] s2 = segment(WRITER_ADDRESS, code);
		int[] s3 = segment(DOS2Binary.RUNAD, new int[] {WRITER_ADDRESS & 0xFF, WRITER_ADDRESS >> 8});
		int[] out = new int[s1.length + s2.length + s3.length];
		System.arraycopy(s1, 0, out, 0, s1.length);
		System.arraycopy(s2, 0, out, s1.length, s2.length);
		System.arraycopy(s3, 0, out, s1.length + s2.length, s3.length);
		return out;
	}

	/** XOR of the first n bytes (the Turbo 2000 checksum). */
	private static int xor(int[] b, int n) {
		int x = 0;
		for (int i = 0; i < n; i++) {
			x ^= b[i];
		}
		return x;
	}

	/** A segment with its $FF $FF marker, first and last address and data. */
	private static int[] segment(int first, int[] data) {
		int last = first + data.length - 1;
		int[] s = new int[6 + data.length];
		s[0] = 0xFF;
		s[1] = 0xFF;
		s[2] = first & 0xFF;
		s[3] = first >> 8;
		s[4] = last & 0xFF;
		s[5] = last >> 8;
		System.arraycopy(data, 0, s, 6, data.length);
		return s;
	}

	/** Bounds and the output folder. */
	@Override
	public Object getPersistenceData() {
		PersistentData pd = new PersistentData();
		pd.dialogBounds = getBounds();
		pd.folder = jtfFolder.getText();
		return pd;
	}

	@Override
	public void setPersistenceData(Object data) throws Exception {
		PersistentData pd = (PersistentData) data;
		setBounds(pd.dialogBounds);
		jtfFolder.setText(pd.folder);
		folderChooser.setCurrentDirectory(new File(pd.folder));
	}

	@Override
	public String getPersistenceId() {
		return getClass().getName();
	}

	@Override
	public void setPersistenceDefaults() {
		pack();
		DialogManager.centerContainer(this);
	}

	private static class PersistentData implements Serializable {
		private static final long serialVersionUID = 1L;
		Rectangle dialogBounds;
		String folder;
	}

	private final JTextField jtfFolder;
	private final JTextArea jtaResult;
}
