package zenvavel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;

import zenvavel.generator.GeneratorInstruction;
import zenvavel.generator.SignalGeneratorConfig;
import zenvavel.output.WaveOutput;
import zenvavel.plugin.Plugin;
import zenvavel.project.Project;
import zenvavel.project.ProjectItem;

/**
 * "Create tape sides": splits the selected items (all items when none is selected) into sides of
 * a given tape length by their duration and sets the force-new-side flags.
 */
public class TapeSideDialog extends JDialog implements UIPersistor {

	private static final long serialVersionUID = 1L;

	/** Default length of one side in minutes (one side of a C60 cassette), this program's choice. */
	static final int DEFAULT_SIDE_MINUTES = 30;

	private final JTable table;

	/**
	 * Creates the modal dialog.
	 *
	 * @param owner The main window
	 * @param table The project table; its selection names the items
	 */
	public TapeSideDialog(Frame owner, JTable table) {
		super(owner, "Create tape sides", true);
		this.table = table;
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		JPanel pTop = new JPanel();
		pTop.add(new JLabel("Length of one tape side [min]:"));
		jspMinutes = new JSpinner(new SpinnerNumberModel(DEFAULT_SIDE_MINUTES, 1, 180, 1));
		pTop.add(jspMinutes);
		JButton jbtCreate = new JButton("Create sides");
		jbtCreate.setMnemonic('C');
		jbtCreate.addActionListener((ActionEvent evt) -> onCreate());
		pTop.add(jbtCreate);
		getContentPane().add(pTop, BorderLayout.NORTH);

		jtaResult = new JTextArea(16, 56);
		jtaResult.setEditable(false);
		jtaResult.setText(table.getSelectedRowCount() == 0 ? "All items will be placed."
				: table.getSelectedRowCount() + " selected items will be placed.");
		getContentPane().add(new JScrollPane(jtaResult), BorderLayout.CENTER);

		JPanel pButtons = new JPanel();
		JButton jbtClose = new JButton("Close");
		jbtClose.addActionListener((ActionEvent evt) -> dispose());
		pButtons.add(jbtClose);
		getContentPane().add(pButtons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(jbtCreate);
		pack();
	}

	private void onCreate() {
		Project project = Zenvavel.getInstance().getProject();
		int[] rows = table.getSelectedRows();
		if (rows.length == 0) {
			rows = new int[project.getRowCount()];
			for (int i = 0; i < rows.length; i++) {
				rows[i] = i;
			}
		}
		List<ProjectItem> items = new ArrayList<>(rows.length);
		for (int row : rows) {
			items.add(project.getItem(row));
		}
		SignalGeneratorConfig sgc = WaveOutput.getInstance().getSignalGeneratorConfig();
		long[] samples = new long[items.size()];
		for (int i = 0; i < samples.length; i++) {
			try {
				samples[i] = getItemSamples(items.get(i), sgc);
			} catch (Exception e) {
				Zenvavel.getLog().log(Level.INFO, "Tape sides: item not converted", e);
				jtaResult.setText("No flag was changed: the item " + items.get(i) + " (" + items.get(i).getInFile()
						+ ") could not be converted." + Zenvavel.LN + ZenvavelUtils.getExceptionMessage(e));
				return;
			}
		}
		long sideSamples = ((Integer) jspMinutes.getValue()) * 60L * sgc.sampleRate;
		List<Integer> tooLong = new ArrayList<>();
		List<List<Integer>> sides = placeOnSides(items, samples, sideSamples, tooLong);
		project.fireTableDataChanged();
		// The table lost its selection with the data change: select the placed rows again.
		for (int row : rows) {
			table.getSelectionModel().addSelectionInterval(row, row);
		}

		StringBuilder sb = new StringBuilder();
		for (int s = 0; s < sides.size(); s++) {
			long total = 0;
			for (int i : sides.get(s)) {
				total += samples[i];
			}
			sb.append("Side ").append(s + 1).append(" (").append(ZenvavelUtils.getTimeStringForSamples(total, sgc.sampleRate))
					.append("):").append(Zenvavel.LN);
			for (int i : sides.get(s)) {
				sb.append("    ").append(ZenvavelUtils.getTimeStringForSamples(samples[i], sgc.sampleRate)).append("  ")
						.append(items.get(i)).append("  ").append(items.get(i).getInFile()).append(Zenvavel.LN);
			}
		}
		for (int i : tooLong) {
			sb.append("Longer than one side: ").append(items.get(i)).append("  ").append(items.get(i).getInFile())
					.append(Zenvavel.LN);
		}
		jtaResult.setText(sb.toString());
		jtaResult.setCaretPosition(0);
	}

	/**
	 * Returns the length of an item's WAVE signal: its conversion at the configured sample rate,
	 * with the initial and terminal silences of the WAVE output.
	 *
	 * @param item The item
	 * @param sgc The WAVE output settings
	 * @return The number of samples
	 * @throws Exception if the item's plugin is not loaded or the conversion fails
	 */
	static long getItemSamples(ProjectItem item, SignalGeneratorConfig sgc) throws Exception {
		Plugin p = Zenvavel.getInstance().getPluginManager().getPlugin(item.getPluginClass());
		if (p == null) {
			throw new IllegalStateException("The plugin " + item.getPluginClass() + " is not loaded.");
		}
		List<GeneratorInstruction> instr = p.convertItem(item, sgc.sampleRate).getInstructions();
		return countSamples(instr, sgc.sampleRate)
				+ (long) (sgc.initialSilenceTenths + sgc.terminalSilenceTenths) * sgc.sampleRate / 10;
	}

	/**
	 * Counts the samples that instructions take: silences (pauses by their length), FSK records
	 * (mark tone, then 10 bits a byte at the baud rate), PWM tones, data and raw pulses.
	 *
	 * @param instr The instructions
	 * @param sampleRate The sample rate they were made for
	 * @return The number of samples
	 */
	static long countSamples(List<GeneratorInstruction> instr, int sampleRate) {
		long n = 0;
		for (GeneratorInstruction gi : instr) {
			switch (gi.type) {
				case SILENCE:
					n += (long) Math.abs(gi.silenceTenths) * sampleRate / 10;
					break;
				case FSK_RECORD:
					n += (long) gi.markToneMs * sampleRate / 1000
							+ Math.round(gi.data.length * 10.0 * sampleRate / gi.baudRate);
					break;
				case PWM_TONE:
					n += (long) gi.pulseLength * gi.pulseCount;
					break;
				case PWM_DATA:
					for (int b : gi.data) {
						int ones = Integer.bitCount(b & 0xFF);
						n += (long) ones * gi.onePulse + (long) (8 - ones) * gi.zeroPulse;
					}
					break;
				default:
					for (int h : gi.data) {
						n += h;
					}
			}
		}
		return n;
	}

	/**
	 * Places items on tape sides in their order. An item that does not fit on the current side
	 * starts the next one; an item longer than a side gets a side of its own and is reported. The
	 * first item of every side after the first gets the force-new-side flag; every other item
	 * loses it (the first side starts where the tape is put in).
	 *
	 * @param items The items, in tape order; their flags are set
	 * @param samples The length of each item in samples
	 * @param sideSamples The length of one side in samples
	 * @param tooLong Receives the indexes of the items longer than a side
	 * @return The sides, each the list of its item indexes
	 */
	static List<List<Integer>> placeOnSides(List<ProjectItem> items, long[] samples, long sideSamples,
			List<Integer> tooLong) {
		List<List<Integer>> sides = new ArrayList<>();
		List<Integer> side = null;
		long used = 0;
		for (int i = 0; i < items.size(); i++) {
			if (samples[i] > sideSamples) {
				tooLong.add(i);
			}
			if (side == null || (used + samples[i] > sideSamples && !side.isEmpty())) {
				side = new ArrayList<>();
				sides.add(side);
				used = 0;
			}
			side.add(i);
			used += samples[i];
			Project.setForceNewSide(items.get(i), sides.size() > 1 && side.size() == 1);
		}
		return sides;
	}

	/** Bounds and the side length. */
	@Override
	public Object getPersistenceData() {
		PersistentData pd = new PersistentData();
		pd.dialogBounds = getBounds();
		pd.minutes = (Integer) jspMinutes.getValue();
		return pd;
	}

	@Override
	public void setPersistenceData(Object data) throws Exception {
		PersistentData pd = (PersistentData) data;
		setBounds(pd.dialogBounds);
		jspMinutes.setValue(pd.minutes);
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
		int minutes;
	}

	private final JSpinner jspMinutes;
	private final JTextArea jtaResult;
}
