package zenvavel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import zenvavel.dtb.DOS2Binary;
import zenvavel.dtb.DOS2BinaryException;

/**
 * Shows the statistics of an input file: its size and, for a DOS 2 binary load file, each
 * segment with its first and last address and length, and the RUN and INIT vectors.
 */
public class StatisticsDialog extends JDialog implements UIPersistor {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the modal dialog for a file.
	 *
	 * @param owner The owner window
	 * @param fileName Path of the file
	 */
	public StatisticsDialog(Window owner, String fileName) {
		super(owner, "Input file statistics", ModalityType.APPLICATION_MODAL);
		initComponents(getReport(fileName));
	}

	private void initComponents(String report) {
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		jepReport = new JEditorPane("text/html", report);
		jepReport.setEditable(false);
		jepReport.setCaretPosition(0);
		JScrollPane spReport = new JScrollPane(jepReport);
		spReport.setPreferredSize(new Dimension(460, 360));
		getContentPane().add(spReport, BorderLayout.CENTER);

		JPanel pButtons = new JPanel();
		jbtOK = new JButton("OK");
		jbtOK.setMnemonic('O');
		jbtOK.addActionListener((ActionEvent evt) -> dispose());
		pButtons.add(jbtOK);
		getContentPane().add(pButtons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(jbtOK);
		// The report would take the focus and keep Enter from closing the dialog.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent evt) {
				jbtOK.requestFocusInWindow();
			}
		});
		pack();
	}

	/**
	 * Builds the HTML report of a file.
	 *
	 * @param fileName Path of the file
	 * @return The statistics, or the reason why the file cannot be analyzed
	 */
	static String getReport(String fileName) {
		File f = new File(fileName);
		if (!f.isFile()) {
			return "<HTML><B>No statistics</B><BR>The file \"" + fileName
					+ "\" does not exist or is not a regular file.</HTML>";
		}
		DOS2Binary db = new DOS2Binary(fileName);
		try {
			db.analyzeFromFile();
		} catch (IOException e) {
			return ZenvavelUtils.getTitledExceptionMessage("Unable to read " + f.getName(), e);
		} catch (DOS2BinaryException e) {
			return "<HTML>File: " + f.getName() + "<BR>Size: " + f.length() + " bytes<BR><BR>"
					+ "<B>Not a DOS 2 binary load file</B><BR>" + e.getMessage() + "</HTML>";
		}
		StringBuilder sb = new StringBuilder(1024);
		sb.append("<HTML><B>").append(f.getName()).append("</B><BR>");
		sb.append("Size: ").append(db.getFileData().length).append(" bytes<BR>");
		sb.append("Segments: ").append(db.getTotalSegmentCount()).append("<BR>");
		sb.append("RUN vector: ").append(db.getRunAddress() < 0 ? "none" : hex(db.getRunAddress())).append("<BR>");
		sb.append("INIT vectors: ");
		int[] inits = db.getInitAddresses();
		if (inits.length == 0) {
			sb.append("none");
		}
		for (int i = 0; i < inits.length; i++) {
			sb.append(i > 0 ? ", " : "").append(hex(inits[i]));
		}
		sb.append("<BR><BR><TABLE border=\"1\" cellspacing=\"0\" cellpadding=\"2\">");
		sb.append("<TR><TH>#</TH><TH>First</TH><TH>Last</TH><TH>Length</TH><TH>Offset</TH><TH>Vector</TH></TR>");
		int n = 1;
		for (DOS2Binary.Segment s : db.getSegments()) {
			sb.append("<TR><TD>").append(n++).append("</TD><TD>").append(hex(s.getFirstAddress()))
					.append("</TD><TD>").append(hex(s.getLastAddress())).append("</TD><TD>").append(s.getLength())
					.append("</TD><TD>").append(s.getFileOffset()).append("</TD><TD>")
					.append(s.isRunSegment() ? "RUN " : "").append(s.isInitSegment() ? "INIT" : "")
					.append("</TD></TR>");
		}
		sb.append("</TABLE></HTML>");
		return sb.toString();
	}

	private static String hex(int address) {
		return String.format("$%04X", address);
	}

	/** The bounds of the dialog. */
	@Override
	public Object getPersistenceData() {
		return getBounds();
	}

	@Override
	public void setPersistenceData(Object data) throws Exception {
		setBounds((Rectangle) data);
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

	private JEditorPane jepReport;
	private JButton jbtOK;
}
