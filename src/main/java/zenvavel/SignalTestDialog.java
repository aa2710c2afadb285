package zenvavel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import zenvavel.generator.FullPulseCrate;
import zenvavel.generator.GeneratorInstruction;
import zenvavel.generator.PulseCache;
import zenvavel.generator.SignalGenerator;
import zenvavel.generator.SignalGeneratorConfig;
import zenvavel.output.WaveOutput;
import zenvavel.plugin.Plugin;

/**
 * The pilot tone test: plays a chosen tone on the sound device until Stop, so that a recorder or
 * a turbo interface can be adjusted. The tones are the standard mark tone and the pilot tone of
 * every loaded PWM plugin at each of its speeds in the {@link PulseCache}. The signal settings are
 * those of the WAVE output, without the initial and terminal silence. The tone shows as a preview
 * row of the worklist.
 */
public class SignalTestDialog extends JDialog {

    private static final long serialVersionUID = 1L;
    /** Length of one pass of the tone in milliseconds; passes repeat until Stop (this program's choice) */
    static final int PASS_MS = 1000;
    /** Baud rate given to the mark tone (it holds no bytes, so the rate does not matter) */
    private static final int MARK_BAUD = 600;

    /** One choice of the tone list. */
    static final class Tone {
        final String text;
        final FullPulseCrate crate;

        Tone(String text, FullPulseCrate crate) {
            this.text = text;
            this.crate = crate;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private final JComboBox<Tone> jcbTone = new JComboBox<>();
    private final JButton jbtPlay = new JButton("Play");
    private final JButton jbtStop = new JButton("Stop");
    private final JButton jbtClose = new JButton("Close");
    private volatile SignalGenerator generator;

    /**
     * @param parent the main window
     */
    public SignalTestDialog(Frame parent) {
        super(parent, "Pilot tone test", true);
        for (Tone t : getTones()) {
            jcbTone.addItem(t);
        }
        initComponents();
        setPlaying(false);
    }

    private void initComponents() {
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                onClose();
            }
        });
        JPanel pMain = new JPanel(new GridBagLayout());
        pMain.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.anchor = GridBagConstraints.WEST;
        pMain.add(new JLabel("Tone:"), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        pMain.add(jcbTone, gbc);
        JPanel pButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pButtons.add(jbtPlay);
        pButtons.add(jbtStop);
        pButtons.add(jbtClose);
        jbtPlay.addActionListener(e -> play());
        jbtStop.addActionListener(e -> stop());
        jbtClose.addActionListener(e -> onClose());
        getContentPane().add(pMain, BorderLayout.CENTER);
        getContentPane().add(pButtons, BorderLayout.SOUTH);
        pack();
    }

    /**
     * @return the standard mark tone, then the pilot tones of the loaded plugins per speed
     */
    static List<Tone> getTones() {
        List<Tone> tones = new ArrayList<>();
        tones.add(new Tone("Standard mark tone (" + (int) SignalGenerator.MARK_HZ + " Hz)", null));
        PulseCache pc = Zenvavel.getInstance().getPulseCache();
        for (Plugin p : Zenvavel.getInstance().getPluginManager().getPlugins()) {
            for (int speed : pc.getSpeedsForPlugin(p)) {
                FullPulseCrate c = pc.getCrate(p.getClass().getName(), speed);
                if (c != null && c.pilotMicros > 0) {
                    tones.add(new Tone(p.getName() + " pilot tone at " + speed + " bps", c));
                }
            }
        }
        return tones;
    }

    /**
     * @param t a tone
     * @param sampleRate sample rate in Hz
     * @return the instructions of one pass of the tone
     */
    static List<GeneratorInstruction> getInstructions(Tone t, int sampleRate) {
        if (t.crate == null) {
            return List.of(GeneratorInstruction.fskRecord(MARK_BAUD, PASS_MS, new int[0]));
        }
        int len = FullPulseCrate.toSamples(t.crate.pilotMicros, sampleRate);
        return List.of(GeneratorInstruction.pwmTone(len, Math.max(1, sampleRate / len * PASS_MS / 1000)));
    }

    private void play() {
        Tone t = (Tone) jcbTone.getSelectedItem();
        SignalGeneratorConfig sgc = WaveOutput.getInstance().getSignalGeneratorConfig();
        sgc.initialSilenceTenths = 0;
        sgc.terminalSilenceTenths = 0;
        WorkSynchronizer sync = Zenvavel.getInstance().getSync();
        final SignalGenerator g = new SignalGenerator(null, "Pilot tone test: " + t, getInstructions(t, sgc.sampleRate),
                                                      false, -1, false, true, sgc, sync, null);
        generator = g;
        sync.initializeWork(g, true);
        setPlaying(true);
        Thread th = new Thread(() -> {
            try {
                g.call();
            } catch (Exception e) {
                Zenvavel.getLog().log(Level.SEVERE, e.getMessage(), e);
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
                        ZenvavelUtils.getExceptionMessage(e), "Pilot tone test", JOptionPane.ERROR_MESSAGE));
            } finally {
                sync.dereferenceWork(g);
                SwingUtilities.invokeLater(() -> setPlaying(false));
            }
        }, "Pilot tone test");
        th.setDaemon(true);
        th.start();
    }

    private void stop() {
        SignalGenerator g = generator;
        if (g != null) {
            g.cancelOperation(WorkSynchronizer.END_CANCELLED);
        }
    }

    private void setPlaying(boolean playing) {
        if (!playing) {
            generator = null;
        }
        jbtPlay.setEnabled(!playing && jcbTone.getItemCount() > 0);
        jbtStop.setEnabled(playing);
        jcbTone.setEnabled(!playing);
    }

    private void onClose() {
        stop();
        dispose();
    }
}
