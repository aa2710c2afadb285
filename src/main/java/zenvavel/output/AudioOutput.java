package zenvavel.output;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;

import zenvavel.ParallelGUIUpdater;
import zenvavel.StatusDisplay;
import zenvavel.config.ConfigClass;
import zenvavel.config.Configuration;
import zenvavel.plugin.Plugin;
import zenvavel.project.ProjectItem;

/**
 * Plays project items directly on the sound device.
 * <p>
 * INTERIM: the singleton and its configuration class are here; playing comes with issue 4.
 */
public class AudioOutput {

    private static AudioOutput singletonInstance;

    /** Configuration class; issue 4 adds its entries. */
    private final ConfigClass cfcAudioOutput = new ConfigClass("AudioOutput", "Audio output");

    /**
     * @return the instance, which registers its configuration class when created
     */
    public static synchronized AudioOutput getInstance() {
        if (singletonInstance == null) {
            singletonInstance = new AudioOutput();
        }
        return singletonInstance;
    }

    private AudioOutput() {
        Configuration.registerClass(cfcAudioOutput);
    }

    /**
     * Plays items.
     *
     * @param items the items
     * @param cmps components disabled while playing
     * @param st status display
     * @param repeat true to repeat
     * @param preview preview mode
     * @param cliPlugin plugin for CLI use, or null
     */
    public void processProjectItems(Iterator<ProjectItem> items, JComponent[] cmps, StatusDisplay st, boolean repeat,
            boolean preview, Plugin cliPlugin) {
        // Interim: issue 4 plays the items.
        ArrayList<String> msg = new ArrayList<>();
        msg.add("Direct audio comes with issue 4.");
        ParallelGUIUpdater.showStackedMessages(msg);
    }
}
