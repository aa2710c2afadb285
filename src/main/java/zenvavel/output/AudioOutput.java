package zenvavel.output;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;

import javax.swing.JComponent;

import zenvavel.ParallelGUIUpdater;
import zenvavel.StatusDisplay;
import zenvavel.WorkSynchronizer;
import zenvavel.Zenvavel;
import zenvavel.ZenvavelUtils;
import zenvavel.config.BooleanConfigEntry;
import zenvavel.config.ConfigClass;
import zenvavel.config.Configuration;
import zenvavel.gencas.CLIWorkSynchronizer;
import zenvavel.generator.SignalGenerator;
import zenvavel.generator.SignalGeneratorConfig;
import zenvavel.plugin.Plugin;
import zenvavel.project.Project;
import zenvavel.project.ProjectItem;

/**
 * Plays project items directly on the sound device, one after another, with the signal settings
 * of the WAVE output. Each item is a row of the worklist. Before an item that starts a new tape
 * side the playback pauses until Resume, so that the tape can be turned.
 */
public class AudioOutput {

    private static AudioOutput singletonInstance = null;

    private final ConfigClass cfcAudioOutput = new ConfigClass("AudioOutput", "AUDIO output");
    private final BooleanConfigEntry cfgPauseAtNewSide = new BooleanConfigEntry("pauseAtNewSide",
                                                                                "Pause before an item that starts a new side",
                                                                                true);

    /**
     * @return the instance; the first call registers the configuration class
     */
    public static synchronized AudioOutput getInstance() {
        if (singletonInstance == null) {
            singletonInstance = new AudioOutput();
        }
        return singletonInstance;
    }

    private AudioOutput() {
        cfcAudioOutput.addEntry(cfgPauseAtNewSide);
        Configuration.registerClass(cfcAudioOutput);
    }

    /**
     * Converts the items, then plays them in order. Conversion failures stop the run before
     * anything plays. A cancelled or failed item ends the run.
     *
     * @param items items to play
     * @param cmps components disabled while playing (GUI mode)
     * @param st status display for messages in CLI mode
     * @param repeat true to play the items again and again until Stop
     * @param preview true if the rows are shown as preview
     * @param cliPlugin the plugin for every item in CLI mode; null in the GUI, where each item's
     *            own plugin is used and messages go to the window
     */
    public synchronized void processProjectItems(Iterator<ProjectItem> items, JComponent[] cmps,
                                                 StatusDisplay st, boolean repeat, boolean preview,
                                                 Plugin cliPlugin) {
        boolean gui = cliPlugin == null;
        if (gui) {
            ParallelGUIUpdater.setComponentsEnabled(cmps, false);
        }
        // the signal settings of the WAVE output of the same mode
        WaveOutput wo = gui ? WaveOutput.getInstance() : WaveOutput.getCLIInstance();
        ArrayList<String> messages = new ArrayList<>(2);
        ArrayList<InstructionsCrate> crates = new ArrayList<>();
        while (items.hasNext()) {
            ProjectItem item = items.next();
            Plugin p = gui ? Zenvavel.getInstance().getPluginManager().getPlugin(item.getPluginClass())
                           : cliPlugin;
            if (p == null) {
                messages.add("Plugin \"" + item.getPluginClass() + "\" specified in a project item not found");
                continue;
            }
            try {
                crates.add(new InstructionsCrate(p.convertItem(item, wo.getSampleRate()).getInstructions(), item));
            } catch (Exception e) {
                messages.add(ZenvavelUtils.getTitledExceptionTextMessage("Conversion failed for file: "
                                                                         + item.getInFile(), e));
                Zenvavel.getLog().log(Level.SEVERE, e.getMessage(), e);
            }
        }

        WorkSynchronizer sync = gui ? Zenvavel.getInstance().getSync() : new CLIWorkSynchronizer();
        boolean first = true;
        boolean stop = !messages.isEmpty();
        while (!stop) {
            for (InstructionsCrate c : crates) {
                boolean newSide = !first && cfgPauseAtNewSide.getAsBoolean() && Project.isForceNewSide(c.projectItem);
                SignalGeneratorConfig sgc = wo.getSignalGeneratorConfig();
                SignalGenerator g = new SignalGenerator(c.projectItem, "", c.instructions, false, 0,
                                                        newSide, true, sgc, sync, st);
                sync.initializeWork(g, preview);
                try {
                    g.call();
                } catch (Exception e) {
                    messages.add("Failed audio output of file: " + g.getInputFile());
                    messages.add(ZenvavelUtils.getExceptionMessage(e));
                }
                if (g.getCancelledType() == SignalGenerator.RAN_TO_END) {
                    sync.setItemTime(g, ZenvavelUtils.getTimeStringForSamples(g.getNumberOfSamples(),
                                                                             sgc.sampleRate));
                } else {
                    stop = true;
                }
                sync.dereferenceWork(g);
                first = false;
                if (stop) {
                    break;
                }
            }
            stop |= !repeat || crates.isEmpty();
        }

        if (!messages.isEmpty()) {
            if (gui) {
                ParallelGUIUpdater.showStackedMessages(messages);
            } else {
                st.showStackedMessages(messages);
            }
        }
        if (gui) {
            ParallelGUIUpdater.setComponentsEnabled(cmps, true);
        }
    }
}
