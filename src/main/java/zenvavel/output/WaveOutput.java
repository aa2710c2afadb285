/*
 * Turns project items into WAV files in two passes. The first pass asks a plugin to convert each
 * item into generator instructions and checks that no two items write to the same file. Any
 * plugin, duplicate or conversion problem is collected, shown, and stops the run before any file
 * is written. The second pass builds one SignalGenerator per item, registers it with a
 * WorkSynchronizer and runs it on a fixed thread pool. It then gathers each result to report
 * durations and errors. The configuration entries are registered in the constructor and read at
 * run time into a SignalGeneratorConfig. Two lazily created instances exist, one for the GUI and
 * one for the CLI; they differ in plugin lookup, synchronizer, message display and component
 * locking.
 */
package zenvavel.output;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.swing.JComponent;

import zenvavel.ParallelGUIUpdater;
import zenvavel.StatusDisplay;
import zenvavel.Zenvavel;
import zenvavel.ZenvavelUtils;
import zenvavel.WorkSynchronizer;
import zenvavel.config.BooleanConfigEntry;
import zenvavel.config.ConfigClass;
import zenvavel.config.Configuration;
import zenvavel.config.DecimalConfigEntry;
import zenvavel.config.IntegerConfigEntry;
import zenvavel.config.StringConfigEntry;
import zenvavel.gencas.CLIWorkSynchronizer;
import zenvavel.generator.GeneratorInstruction;
import zenvavel.generator.SignalGenerator;
import zenvavel.generator.SignalGeneratorConfig;
import zenvavel.plugin.ConversionCrate;
import zenvavel.plugin.Plugin;
import zenvavel.project.ProjectItem;

/**
 * Encapsulates the business logic encoding project items to WAV files. The
 * class also contains the relevant configuration entries for WAV output.
 */

public class WaveOutput {
    /** Singleton instance */
    private static WaveOutput singletonInstance = null;
    /** CLI instance */
    private static WaveOutput cliInstance = null;

    /** Config class */
    private final ConfigClass cfcWaveOutput = new ConfigClass("WaveOutput",
                                                              "WAVE output");
    /**
     * Applied in both passes, so the duplicate check and the generator see the same renamed path.
     */
    private final BooleanConfigEntry cfgWOAutoRenameToWAV = new BooleanConfigEntry("autoRenameToWAV",
                                                                                   "Change extension to .wav",
                                                                                   true);
    /**
     * When set, each output name gets a three-digit, zero-based prefix from its position among the
     * converted items; see numberFile.
     */
    private final BooleanConfigEntry cfgNumberOutputFiles = new BooleanConfigEntry("numberOutputFiles",
                                                                                   "Number output files",
                                                                                   false);
    // auto, zero means # CPUs - 1
    private final IntegerConfigEntry cfgMaximumParallelTasks = new IntegerConfigEntry("maxTasks",
                                                                                      "Maximum parallel tasks",
                                                                                      0,
                                                                                      0,
                                                                                      8,
                                                                                      null);
    /**
     * Chosen from four fixed rates; the value is used for plugin conversion, the generator config
     * and duration strings, so all three agree within a run.
     */
    private final IntegerConfigEntry cfgSampleRate = new IntegerConfigEntry("samplerate",
                                                                            "Sampling rate",
                                                                            new int[]{22050, 44100, 48000, 96000},
                                                                            1);
    /**
     * Range 0 to 100, default 75; copied unchanged into the generator config.
     */
    private final IntegerConfigEntry cfgWavePulsesAmplitude = new IntegerConfigEntry("pulsesAmplitude2",
                                                                                     "Amplitude [%]",
                                                                                     75,
                                                                                     0,
                                                                                     100);
    /**
     * Only 16 or 8 bits are offered.
     */
    private final IntegerConfigEntry cfgWaveAudioBits = new IntegerConfigEntry("bitsPerSample",
                                                                               "Bits per sample",
                                                                               new int[]{16, 8},
                                                                               0);
    /**
     * Copied into the generator config; whether it is used depends on the separate postProEnabled
     * argument to processProjectItems.
     */
    private final StringConfigEntry cfgWavePostProcessingString = new StringConfigEntry("postProcessingCommand",
                                                                                        "Postprocessing command",
                                                                                        "");
    /**
     * Only the exact string "Stereo" yields two channels; any other value yields one.
     */
    private final StringConfigEntry cfgWaveChannels = new StringConfigEntry("channelsetup",
                                                                            "Channel Setup",
                                                                            "Stereo",
                                                                            new String[]{"Stereo", "Mono"});
    /**
     * Translated to a number by getHarmonicFromString.
     */
    private final StringConfigEntry cfgWaveWaveform = new StringConfigEntry("waveform",
                                                                            "Waveform",
                                                                            "Auto",
                                                                            new String[]{"Auto",
                                                                                         "Square",
                                                                                         "7th Harmonic",
                                                                                         "5th Harmonic",
                                                                                         "3rd Harmonic",
                                                                                         "Pure Sine Wave"});
    /**
     * Seconds from 0 to 60 in 0.1 steps; the generator config receives it as whole tenths.
     */
    private final DecimalConfigEntry cfgWaveTerminalSilence = new DecimalConfigEntry("terminalSilence",
                                                                                     "Terminal silence [s]",
                                                                                     5d,
                                                                                     0d,
                                                                                     60d,
                                                                                     0.1d);
    /**
     * Same range and step as the terminal silence, with a default of one second.
     */
    private final DecimalConfigEntry cfgWaveInitialSilence = new DecimalConfigEntry("initialSilence2",
                                                                                    "Initial silence [s]",
                                                                                    1.0d,
                                                                                    0d,
                                                                                    60d,
                                                                                    0.1d);
    /**
     * Decides the plugin source, the synchronizer type, where messages go, and whether Swing
     * components are locked.
     */
    final private boolean cliMode;

    /**
     * Singleton accessor method.
     * 
     * @return the instance
     */
    public static synchronized WaveOutput getInstance() {
        // Created on first use; the static synchronized method keeps concurrent callers from
        // building two GUI instances.
        if (singletonInstance == null) {
            singletonInstance = new WaveOutput(false);
        }
        return singletonInstance;
    }

    /**
     * Singleton getter method for use in CLI mode.
     */
    public static synchronized WaveOutput getCLIInstance() {
        // Kept apart from the GUI singleton, so both can exist in one process, each built with its
        // own cliMode.
        if (cliInstance == null) {
            cliInstance = new WaveOutput(true);
        }
        return cliInstance;
    }

    /**
     * All eleven entries are added before the class is registered, so Configuration sees the
     * complete set.
     */
    private WaveOutput(boolean cliMode) {
        cfcWaveOutput.addEntry(cfgWavePulsesAmplitude);
        cfcWaveOutput.addEntry(cfgWaveWaveform);
        cfcWaveOutput.addEntry(cfgWaveChannels);
        cfcWaveOutput.addEntry(cfgWaveInitialSilence);
        cfcWaveOutput.addEntry(cfgWaveTerminalSilence);
        cfcWaveOutput.addEntry(cfgSampleRate);
        cfcWaveOutput.addEntry(cfgWaveAudioBits);
        cfcWaveOutput.addEntry(cfgWOAutoRenameToWAV);
        cfcWaveOutput.addEntry(cfgNumberOutputFiles);
        cfcWaveOutput.addEntry(cfgMaximumParallelTasks);
        cfcWaveOutput.addEntry(cfgWavePostProcessingString);

        Configuration.registerClass(cfcWaveOutput);
        this.cliMode = cliMode;
    }

    /**
     * Prepends an ascending number to the filename.
     * 
     * @param outFile
     *            output file path
     * @param fileNumber
     *            a number to be prepended to the file name
     */
    private String numberFile(String outFile, int fileNumber) {
        // Example: "out/a.wav" with number 7 gives "out", then Zenvavel.SP, then "007a.wav". Numbers
        // above 999 simply take more digits.
        File f = new File(outFile);
        // getParent returns null for a bare file name, which the next branch handles.
        String sParent = f.getParent();
        String sChild = f.getName();

        if (sParent == null) {
            // A bare name gets only the prefix, for example "a.wav" with number 12 gives
            // "012a.wav".
            return String.format("%03d", fileNumber) + sChild;
        }

        return sParent + Zenvavel.SP + String.format("%03d", fileNumber) + sChild;
    }

    /**
     * Process a list of project items. This method converts each item to
     * signal data and encodes the signal data to a sound file.
     * 
     * @param items
     *            a list of project items to be processed
     * @param cmps
     *            an array of components to safeguard against interaction while
     *            encoding is in progress (do not use in CLI mode)
     * @param st
     *            a reference to the status display component
     * @param postProEnabled
     *            set to true if custom post is enabled
     * @param preview
     *            if true, do not actually create the file
     * @param cliPlugin
     *            a plugin to be used in CLI mode
     */
    public synchronized void processProjectItems(Iterator<ProjectItem> items,
                                                 JComponent[] cmps,
                                                 StatusDisplay st,
                                                 boolean postProEnabled,
                                                 boolean preview,
                                                 Plugin cliPlugin) {
        // In GUI mode the given components stay disabled until the run ends; both the early
        // failure return and the normal end re-enable them.
        if (!cliMode) {
            ParallelGUIUpdater.setComponentsEnabled(cmps, false);
        }

        // this approach allows to postpone the actual signal generation
        // in order to avoid the case where a file appears to be written
        // yet it could still fail afterwards due to problems encountered
        // attempting to generate one of the other files subsequent to
        // the current file

        boolean isFailure = false;
        // Holds the result of the first pass; no generator is built until every item has
        // converted.
        ArrayList<InstructionsCrate> instructionsList = new ArrayList<InstructionsCrate>(2);
        ArrayList<String> stackedConversionMessages = new ArrayList<String>(2);
        // Output names already claimed in this run; the first item using a name wins and later
        // ones are reported.
        HashSet<String> duplicates = new HashSet<String>(1);

        while (items.hasNext()) {
            ProjectItem item = items.next();
            Plugin p;
            // In CLI mode one plugin handles every item, whatever plugin class the item names.
            if (cliMode) {
                p = cliPlugin;
            } else {
                p = Zenvavel.getInstance().getPluginManager()
                          .getPlugin(item.getPluginClass());
            }
            // A missing plugin is recorded and the loop goes on, so the user sees every problem at
            // once.
            if (p == null) {
                stackedConversionMessages.add("Plugin \""
                                              + item.getPluginClass()
                                              + "\" specified in a project item not found");
                isFailure = true;
                continue;
            }
            String fn = item.getOutFile();
            // Names are compared after the .wav rename, as the files will be written; the
            // numbering prefix further down is not applied here.
            if (cfgWOAutoRenameToWAV.getAsBoolean()) {
                fn = ZenvavelUtils.changeFileExtension(fn, ".wav");
            }
            // A repeated name is reported without converting that item.
            if (duplicates.contains(fn)) {
                stackedConversionMessages.add("Duplicate output file: " + fn);
                isFailure = true;
                continue;
            }
            duplicates.add(fn);
            List<GeneratorInstruction> instr;
            try {
                // Conversion uses the configured sample rate, which matches the rate later given
                // to the generator.
                ConversionCrate cc = p.convertItem(item, cfgSampleRate.getAsInt());
                instr = cc.getInstructions();
            } catch (Exception e) {
                stackedConversionMessages.add(ZenvavelUtils
                                                      .getTitledExceptionTextMessage("Conversion failed for file: "
                                                                                     + item.getInFile(),
                                                                                     e));
                isFailure = true;
                Zenvavel.getLog().log(Level.SEVERE, e.getMessage(), e);
                continue;
            }
            // Pairs the instructions with their item so the second pass can rebuild the output
            // name.
            instructionsList.add(new InstructionsCrate(instr, item));
        }

        // A single failure cancels the whole batch; CLI mode reports through the status display
        // instead of the GUI updater.
        if (isFailure) {
            if (!cliMode) {
                ParallelGUIUpdater.showStackedMessages(stackedConversionMessages);
                ParallelGUIUpdater.setComponentsEnabled(cmps, true);
            } else {
                st.showStackedMessages(stackedConversionMessages);
            }
            return;
        }

        // if we are not in preview mode, we'll actually write the files
        // otherwise, we'll just play it as a continuous stream
        // synchronously

        ArrayList<String> runMessages = new ArrayList<String>(1);

        // Sum of samples from successful generators, used for the total time shown at the end.
        long totalSamples = 0;

        ArrayList<SignalGenerator> generatorList = new ArrayList<SignalGenerator>(instructionsList.size());

        Iterator<InstructionsCrate> instrCrates = instructionsList.iterator();

        // Counts every crate, numbered or not. With numbering on, three items become 000, 001 and
        // 002 in list order.
        int outputFileNumber = 0;

        WorkSynchronizer sync;
        if (!cliMode) {
            sync = Zenvavel.getInstance().getSync();
        } else {
            sync = new CLIWorkSynchronizer();
        }

        while (instrCrates.hasNext()) {
            InstructionsCrate c = instrCrates.next();
            ProjectItem item = c.projectItem;
            List<GeneratorInstruction> realInstr = c.instructions;

            String outFile = item.getOutFile();

            // Rebuilds the name exactly as the first pass did, then adds the optional prefix,
            // which the duplicate check did not see.
            if (cfgWOAutoRenameToWAV.getAsBoolean()) {
                outFile = ZenvavelUtils.changeFileExtension(outFile, ".wav");
            }
            if (cfgNumberOutputFiles.getAsBoolean()) {
                outFile = numberFile(outFile, outputFileNumber);
            }
            outputFileNumber++;

            // A fresh config per generator, built from the current settings.
            SignalGeneratorConfig sgc = getSignalGeneratorConfig();
            SignalGenerator g = new SignalGenerator(item, outFile, realInstr,
                                                    postProEnabled, 0, false,
                                                    preview, sgc, sync, st);
            generatorList.add(g);
            // Each generator is registered before any task is submitted, so the synchronizer knows
            // the full batch.
            sync.initializeWork(g, preview);
        }

        // Preview uses one worker, so items play one after another in list order.
        int maxTasks = 1; // just set it for preview mode
        if (!preview) {
            // Zero means automatic, giving the CPU count minus one. For example, 4 cores give 3
            // tasks.
            maxTasks = cfgMaximumParallelTasks.getAsInt();
            if (maxTasks == 0) {
                maxTasks = Runtime.getRuntime().availableProcessors() - 1;
            }
            if (maxTasks < 1) {
                // On one core the automatic value is 0, which is raised to 1.
                maxTasks = 1; // this could happen on a one core machine
            }
        }

        Iterator<SignalGenerator> it = generatorList.iterator();

        // The pool holds maxTasks workers; extra generators wait in the queue until a worker is
        // free.
        ExecutorService execService = Executors.newFixedThreadPool(maxTasks);
        HashMap<SignalGenerator, Future<Void>> futureMap = new HashMap<SignalGenerator, Future<Void>>();
        while (it.hasNext()) {
            SignalGenerator gen = it.next();
            try {
                Future<Void> f = execService.submit(gen);
                futureMap.put(gen, f);
            } catch (Exception e) {
                // A generator whose submission throws gets no future, so the lookup below returns
                // null and f.get() throws, which reports that item as failed.
                runMessages.add(ZenvavelUtils.getExceptionMessage(e));
            }
        }

        // Stops new submissions while letting queued generators finish.
        execService.shutdown();

        try {
            // Waits at most four hours and ignores the timeout result; the f.get() calls below
            // still block until each task completes.
            execService.awaitTermination(4, TimeUnit.HOURS);
        }
        catch (InterruptedException intE) {
            // Restores the interrupt flag so code further up can still see it.
            Thread.currentThread().interrupt(); // maintain interrupted status
            Zenvavel.getLog().log(Level.SEVERE, intE.getMessage(), intE);
        }

        // parallel file mode
        int successCount = 0;
        SignalGenerator lastGenerator = null;

        // Walks the generators in submission order, so messages and totals follow the item order.
        for (SignalGenerator g : generatorList) {
            Throwable genException = null;
            Future<Void> f = futureMap.get(g);
            try {
                f.get();
            }
            catch (ExecutionException execException) {
                // Unwraps the executor wrapper so the message shows the generator's own exception.
                genException = execException.getCause();
            }
            catch (InterruptedException ire) {
                // The interrupt is recorded as this item's failure after the flag is restored.
                Thread.currentThread().interrupt(); // maintain interrupted
                                                    // status
                genException = ire;
            }
            catch (Exception e) {
                genException = e;
            }
            if (genException == null) {
                // Only a generator whose getCancelledType() returns RAN_TO_END adds to the sample total and
                // the success count; any other value is skipped without a message.
                if (g.getCancelledType() == SignalGenerator.RAN_TO_END) {
                    totalSamples += g.getNumberOfSamples();
                    sync.setItemTime(g,
                                     getDurationString(g.getNumberOfSamples()));
                    lastGenerator = g;
                    successCount++;
                }
                continue;
            }
            // Each failure adds two messages, the input file name and the exception text.
            runMessages.add("Failed wave output to file: " + g.getInputFile());
            runMessages.add(ZenvavelUtils.getExceptionMessage(genException));
        }
        // A total is shown only when at least two generators succeeded, and it is attached to the
        // last one. For example, 44100 and 88200 samples at 44100 Hz total 132300 samples, three
        // seconds.
        if (lastGenerator != null && successCount > 1) {
            sync.setTotalTime(lastGenerator,
                              getDurationString(totalSamples));
        }
        // Every generator is released, failed ones included, after all results have been read.
        for (SignalGenerator g : generatorList) {
            sync.dereferenceWork(g);
        }

        // Run errors are shown only after every generator has finished.
        if (!runMessages.isEmpty()) {
            if (!cliMode) {
                ParallelGUIUpdater.showStackedMessages(runMessages);
            } else {
                st.showStackedMessages(runMessages);
            }
        }
        if (!cliMode) {
            ParallelGUIUpdater.setComponentsEnabled(cmps, true);
        }
    }

    /**
     * Converts a sample count to a time string using the current sample rate.
     */
    private String getDurationString(long totalSamples) {
        return ZenvavelUtils
                          .getTimeStringForSamples(totalSamples,
                                                   cfgSampleRate.getAsInt());
    }

    /**
     * Case-sensitive match: Square gives 0, Pure Sine Wave gives 1, the harmonics give 3, 5 or 7,
     * and Auto gives -1. Any unmatched string falls through to 0, the same as Square.
     */
    private int getHarmonicFromString(String s) {
        if (s.equals("Square")) {
            return 0;
        }
        if (s.equals("7th Harmonic")) {
            return 7;
        }
        if (s.equals("5th Harmonic")) {
            return 5;
        }
        if (s.equals("3rd Harmonic")) {
            return 3;
        }
        if (s.equals("Pure Sine Wave")) {
            return 1;
        }
        if (s.equals("Auto")) {
            return -1;
        }
        return 0; // safe choice if string doesn't match
    }

    /**
     * Obtain a GUI-independent "descriptor" of the user configuration. This
     * descriptor is a configuration object for the signal generator.
     * 
     * @return the descriptor of the intended method of signal generation
     */
    public SignalGeneratorConfig getSignalGeneratorConfig() {
        // Built anew on each call, so later setting changes do not affect configs already handed
        // out.
        SignalGeneratorConfig sgc = new SignalGeneratorConfig();

        sgc.amplitude = cfgWavePulsesAmplitude.getAsInt();
        sgc.bitsPerSample = cfgWaveAudioBits.getAsInt();
        // Always false here, whatever the settings.
        sgc.doNotModulateStandard = false;
        sgc.numChannels = cfgWaveChannels.getAsString().equals("Stereo") ? 2 : 1;
        sgc.postProcessingString = cfgWavePostProcessingString.getAsString();
        // Seconds become tenths rounded to the nearest whole. For example, 1.0 becomes 10, and
        // 0.25 gives 2.5, which Math.round turns into 3.
        sgc.initialSilenceTenths = (int) Math
                          .round(10 * cfgWaveInitialSilence.getAsDouble());
        sgc.terminalSilenceTenths = (int) Math
                          .round(10 * cfgWaveTerminalSilence.getAsDouble());
        sgc.sampleRate = cfgSampleRate.getAsInt();
        // Always false here, whatever the settings.
        sgc.signedSamples = false;
        sgc.waveForm = getHarmonicFromString(cfgWaveWaveform.getAsString());

        return sgc;
    }

    /**
     * Returns the globally configured sample rate.
     * 
     * @return the sample rate in Hz
     */
    public int getSampleRate() {
        // The same value processProjectItems uses for conversion and duration strings.
        return cfgSampleRate.getAsInt();
    }
}
