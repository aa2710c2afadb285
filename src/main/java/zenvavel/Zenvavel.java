package zenvavel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import zenvavel.config.ConfigClass;
import zenvavel.dualtrack.DualTrackDialog;
import zenvavel.config.Configuration;
import zenvavel.generator.PulseCache;
import zenvavel.output.AudioOutput;
import zenvavel.output.TapeImageOutput;
import zenvavel.output.WaveOutput;
import zenvavel.plugin.PluginManager;
import zenvavel.project.Project;

/**
 * The application: a singleton that owns the configuration, the project, the plugins, the work
 * synchronizer and the dialogs. The first {@link #getInstance()} builds it.
 */
public class Zenvavel {

    /** File separator used in path joins. */
    public static final String SP = File.separator;
    /** Line break between a title and a message. */
    static final String LN = System.lineSeparator();

    /** Program name. */
    public static final String PROGRAM_NAME = "Zenvavel";
    /** Program version, the same as {@code Configuration.saveOptions} writes. */
    public static final String VERSION = "9.0.0";

    private static final Logger LOG = Logger.getLogger("zenvavel");
    private static Zenvavel instance;

    private final String configDir;
    private final ConfigClass configClass = new ConfigClass("Zenvavel", "General");
    private Project project;
    private GUIWorkSynchronizer sync;
    private WorkUpdater progressUpdater;
    private PluginManager pluginManager;
    private PulseCache pulseCache;
    private DialogManager dlm;

    private Zenvavel() {
        File dir = new File(System.getProperty("user.home"), ".zenvavel");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            LOG.severe("Unable to create the settings folder " + dir.getAbsolutePath());
        }
        configDir = dir.getAbsolutePath() + SP;
    }

    /**
     * Builds the parts of the application in the order the start needs: configuration classes
     * are registered before {@code zenvavel.properties} is loaded.
     */
    private void start() {
        Configuration.registerClass(configClass);
        WaveOutput.getInstance();
        AudioOutput.getInstance();
        TapeImageOutput.getInstance();
        DualTrackDialog.registerConfiguration();
        Configuration.loadOptions(null);
        project = new Project();
        sync = new GUIWorkSynchronizer();
        progressUpdater = new WorkUpdater();
        Thread t = new Thread(progressUpdater, "WorkUpdater");
        t.setDaemon(true);
        t.start();
        pluginManager = new PluginManager(configDir);
        pulseCache = new PulseCache();
        dlm = new DialogManager();
    }

    /**
     * @return the application, built on the first call
     */
    public static synchronized Zenvavel getInstance() {
        if (instance == null) {
            // Assigned before start() so that parts built there may call getInstance().
            instance = new Zenvavel();
            instance.start();
        }
        return instance;
    }

    /** @return the application's logger */
    public static Logger getLog() {
        return LOG;
    }

    /** @return the dialog manager */
    public DialogManager getDlm() {
        return dlm;
    }

    /** @return the project (the table model of the main window) */
    public Project getProject() {
        return project;
    }

    /** @return the plugin manager */
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /** @return the pulse lengths of the PWM plugins */
    public PulseCache getPulseCache() {
        return pulseCache;
    }

    /** @return the work synchronizer of the worklist */
    public WorkSynchronizer getSync() {
        return sync;
    }

    /** @return the updater that refreshes the worklist */
    WorkUpdater getProgressUpdater() {
        return progressUpdater;
    }

    /** @return the application's own configuration class */
    public ConfigClass getConfigClass() {
        return configClass;
    }

    /** @return the settings folder, ending with a separator */
    public String getConfigDir() {
        return configDir;
    }

    /** @return the working directory, ending with a separator */
    String getDirPrefix() {
        return new File("").getAbsolutePath() + SP;
    }

    /** @return the program name and version, the main window title */
    String getVersionString() {
        return PROGRAM_NAME + " " + VERSION;
    }

    /** @return the text of the About box */
    String getProgramInfoString() {
        return "<html><b>" + getVersionString() + "</b><br>"
                + "Turns Atari 8-bit binary files and tape images into cassette signals:<br>"
                + "WAVE files, direct audio and CAS tape images, through tape system plugins.<br>"
                + "Settings folder: " + configDir + "</html>";
    }

    /**
     * Writes the project to a file (format of {@link Project#saveToStream}). A failure is logged
     * and shown.
     *
     * @param absPath file to write
     * @return true when written
     */
    boolean saveProject(String absPath) {
        try (DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(absPath)))) {
            project.saveToStream(dos);
            return true;
        } catch (Exception e) {
            reportProjectError("Unable to save project " + absPath, e);
            return false;
        }
    }

    /**
     * Replaces the project with the items of a file written by {@link #saveProject(String)}. The
     * project is kept unchanged when the file cannot be read; a failure is logged and shown.
     *
     * @param absPath file to read
     * @return true when loaded
     */
    boolean loadProject(String absPath) {
        try (DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(absPath)))) {
            project.setItems(Project.readItems(dis));
            return true;
        } catch (Exception e) {
            reportProjectError("Unable to load project " + absPath, e);
            return false;
        }
    }

    private void reportProjectError(String title, Exception e) {
        LOG.log(Level.SEVERE, title, e);
        if (dlm != null && dlm.frmZenvavel != null) {
            String msg = ZenvavelUtils.getTitledExceptionMessage(title, e);
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(dlm.frmZenvavel, msg, "Project",
                    JOptionPane.ERROR_MESSAGE));
        }
    }
}
