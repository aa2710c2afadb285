/*
 * Builds a stereo dual-track audio file whose left channel is a user-supplied audio track and
 * whose right channel is a data track generated from a project item. The class runs as a
 * SwingWorker: doInBackground calls createDualTrack, which renders the data track through the
 * item's plugin and a SignalGenerator. It then reshapes the audio through a chain of external
 * tools (asapconv for .sap tunes, ffmpeg and ffprobe), each stage reading the previous stage's
 * temporary file and writing its own. Between stages it checks for cancellation, and every exit
 * path passes the temporary files to cleanTempFiles. runCommand starts each tool, drains its
 * output into the task logger on two threads and polls for cancellation; done re-enables the
 * parent dialog.
 */
package zenvavel.dualtrack;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.swing.SwingWorker;

import zenvavel.DummyStatusDisplay;
import zenvavel.Zenvavel;
import zenvavel.ZenvavelLogger;
import zenvavel.ZenvavelUtils;
import zenvavel.gencas.CLIWorkSynchronizer;
import zenvavel.generator.GeneratorInstruction;
import zenvavel.generator.SignalGenerator;
import zenvavel.generator.SignalGeneratorConfig;
import zenvavel.output.WaveOutput;
import zenvavel.plugin.ConversionCrate;
import zenvavel.plugin.Plugin;
import zenvavel.project.ProjectItem;

/**
 * Manages dual track creation
 */
public class DualTrackCreation extends SwingWorker<Integer, Integer> {

    /**
     * Item rendered into the data track; its plugin class selects the Plugin that converts it into
     * generator instructions.
     */
    private final ProjectItem plItem;
    /**
     * Path of the merged result; a lowercase .mp3 or .ogg ending selects the encoder, and any
     * other extension leaves the codec choice to ffmpeg.
     */
    private final String outputFileName;
    /**
     * Audio for the left channel; a name ending in .sap (any case) is first rendered to WAVE with
     * asapconv, and the original spelling is what the tools receive.
     */
    private final String audioTrackFileName;
    /**
     * Receives progress and error messages plus every line the external tools print on stdout or
     * stderr.
     */
    private final ZenvavelLogger tLogger;
    /**
     * Extra lead-in before the audio starts, added on top of the generator's initial silence both
     * when sizing the room for audio and in the adelay filter.
     */
    private final int offsetSeconds;
    /**
     * Its foreground controls are re-enabled in done(), whatever the outcome.
     */
    private final DualTrackDialog parentDialog;
    /**
     * fadeIn and fadeOut request 3-second fades; repeatShort loops an audio track that is shorter
     * than the room left by the data track.
     */
    private final boolean fadeIn, fadeOut, repeatShort;
    /**
     * Command lines in the order they were started, shown to the user after a tool failure or, on
     * request, after success.
     */
    private final ArrayList<String> executedCommands;
    /**
     * Prefixes concatenated directly with the tool names, so no path separator is inserted between
     * them.
     */
    private final String ffmpegToolPath, asapToolPath;
    /**
     * keepTempFiles makes cleanTempFiles only log the paths instead of deleting the files.
     */
    private final boolean displayExecutedCommands, keepTempFiles;

    /**
     * Only stores the settings; no work happens until the worker runs doInBackground.
     */
    public DualTrackCreation(ProjectItem item, String outFile, String audioTrack,
            int offset, boolean fadeIn, boolean fadeOut, boolean repeatShort,
            DualTrackDialog p, ZenvavelLogger tlog, String ffmpegPath, String asapPath,
            boolean displayExecutedCommands, boolean keepTempFiles) {
        plItem = item;
        outputFileName = outFile;
        audioTrackFileName = audioTrack;
        tLogger = tlog;
        offsetSeconds = offset;
        parentDialog = p; //The parent window
        this.fadeIn = fadeIn;
        this.fadeOut = fadeOut;
        this.repeatShort = repeatShort;
        // A fresh list per instance; as a SwingWorker, the object performs a single run.
        this.executedCommands = new ArrayList<>();
        this.ffmpegToolPath = ffmpegPath;
        this.asapToolPath = asapPath;
        this.displayExecutedCommands = displayExecutedCommands;
        this.keepTempFiles = keepTempFiles;
    }

    /**
     * Runs the whole pipeline on the calling thread and reports its outcome only through the
     * logger. The effective... File variables carry which temporary file the next stage reads, so
     * a skipped stage (mono input, no fade, no loop) simply forwards the previous file. Each stage
     * that can fail catches its own exception, logs a titled message, cleans up and returns.
     */
    public void createDualTrack() {
        tLogger.addMessage("", true);
        String introMsg = "Creating dual track for " + plItem.getInFile();
        tLogger.addMessage(introMsg, true);
        /* 0: Data track (.wav)
           1: Audio track (converted chiptune)
           1a: Audio track (.wav), 1a_Info: audio track information
           2: Audio track (downmix)
           3: Audio track (effects)
           4: Audio track (repeat)
           5: Audio track (trim)
           6: Audio track (pad)
        */
        ArrayList<File> tempFiles = new ArrayList<>(4);
        // All temporary files are created up front so any exit path can clean the whole set with
        // one call; the tools run with -y so they overwrite these empty placeholders.
        File dataTrackFile, chiptuneWaveFile, audioWaveFile, audioInfoFile, downmixedFile, fadedFile, repeatedFile, trimmedFile, paddedFile;
        try {

            // If creation fails partway, tempFiles holds only the files created so far, and only
            // those are cleaned.
            dataTrackFile = File.createTempFile("zenvavel_dt_datatrack", ".wav");
            tempFiles.add(dataTrackFile);
            chiptuneWaveFile = File.createTempFile("zenvavel_dt_audio_0", ".wav");
            tempFiles.add(chiptuneWaveFile);
            audioWaveFile = File.createTempFile("zenvavel_dt_audio_1", ".wav");
            tempFiles.add(audioWaveFile);
            audioInfoFile = File.createTempFile("zenvavel_dt_audio_1_info", ".txt");
            tempFiles.add(audioInfoFile);
            downmixedFile = File.createTempFile("zenvavel_dt_audio_2a", ".wav");
            tempFiles.add(downmixedFile);
            fadedFile = File.createTempFile("zenvavel_dt_audio_2b", ".wav");
            tempFiles.add(fadedFile);
            repeatedFile = File.createTempFile("zenvavel_dt_audio_2c", ".wav");
            tempFiles.add(repeatedFile);
            trimmedFile = File.createTempFile("zenvavel_dt_audio_3", ".wav");
            tempFiles.add(trimmedFile);
            paddedFile = File.createTempFile("zenvavel_dt_audio_4", ".wav");
            tempFiles.add(paddedFile);
        } catch (Exception e) {
            //Unable to create temporary file
            String s = ZenvavelUtils.getTitledExceptionTextMessage("ERROR: Unable to create temporary file", e);
            tLogger.addMessage(s, true);
            cleanTempFiles(tempFiles);
            return;
        }

        // A cancellation exits silently here; done() logs the cancel message.
        if (isCancelled()) {
            cleanTempFiles(tempFiles);
            return;
        }

        // The data track is converted at WaveOutput's sample rate, the same rate ffmpeg later
        // resamples the audio to, so both channels line up sample for sample.
        Plugin p = Zenvavel.getInstance().getPluginManager().getPlugin(plItem.getPluginClass());
        List<GeneratorInstruction> instructions;

        try {
            ConversionCrate cc = p.convertItem(plItem, WaveOutput.getInstance().getSampleRate());
            instructions = cc.getInstructions();
        } catch (Exception e) {
            String s = ZenvavelUtils.getTitledExceptionTextMessage("ERROR: Unable to process project item", e);
            tLogger.addMessage(s, true);
            cleanTempFiles(tempFiles);
            return;
        }

        if (isCancelled()) {
            cleanTempFiles(tempFiles);
            return;
        }

        // Forces mono, 16-bit signed samples so the data track matches the s16 mono audio that is
        // joined with it in the final merge.
        SignalGeneratorConfig sgc = WaveOutput.getInstance().getSignalGeneratorConfig();
        sgc.numChannels = 1;
        sgc.bitsPerSample = 16;
        sgc.signedSamples = true;

        SignalGenerator wsg;
        try {
            // Writes the data track to dataTrackFile; the remaining literal arguments are passed
            // as given.
            wsg = new SignalGenerator(plItem, dataTrackFile.getAbsolutePath(), instructions, false, 0, false, false,
                    sgc, new CLIWorkSynchronizer(), new DummyStatusDisplay());
            wsg.generateSignal();
        } catch (Exception e) {
            String s = ZenvavelUtils.getTitledExceptionTextMessage("ERROR: Unable to generate data tack", e);
            tLogger.addMessage(s, true);
            cleanTempFiles(tempFiles);
            return;
        }

        if (isCancelled()) {
            cleanTempFiles(tempFiles);
            return;
        }

        // The data track length in samples is the reference for all later trimming and padding;
        // for example, 441000 samples at 44100 Hz gives dtSeconds 10, logged as 00:10.
        long dataTrackSamples = wsg.getNumberOfSamples();
        int dtSeconds = (int) (dataTrackSamples / sgc.sampleRate);
        tLogger.addMessage(String.format("Data track successfully created. Duration: %d samples (%02d:%02d)",
                dataTrackSamples, dtSeconds / 60, dtSeconds % 60), true);

        // Room left for the audio after the lead-in offset and the silences the generator adds.
        // Example at 44100 Hz: 441000 samples, offset 2, initial 5 tenths, terminal 10 tenths gives
        // 441000 - 88200 - 22050 - 44100 = 286650.
        long audioTrackMaxSamples = dataTrackSamples
                - offsetSeconds * sgc.sampleRate
                - sgc.initialSilenceTenths * sgc.sampleRate / 10
                - sgc.terminalSilenceTenths * sgc.sampleRate / 10;

        // A value of zero or below means the offset and generator silences alone fill the data
        // track.
        if (audioTrackMaxSamples <= 0) {
            String m = "ERROR: There is no room for the audio track. The data track is too short.";
            tLogger.addMessage(m, true);
            cleanTempFiles(tempFiles);
            return;
        }

        // The audio is padded on the right by the generator's terminal silence, e.g. 10 tenths at
        // 44100 Hz gives 44100 samples.
        long audioTrackRightPaddingSamples = sgc.terminalSilenceTenths * sgc.sampleRate / 10;

        // One list is reused for every command and cleared before each new command line is built.
        ArrayList<String> cmds = new ArrayList<>(4);

        String afnLow = audioTrackFileName.toLowerCase();
        File effectiveAudioTrackFile = new File(audioTrackFileName);

        if (afnLow.endsWith(".sap")) {
            try {

                // Caps the render length at 99 minutes so the mm:ss argument keeps two-digit
                // minutes; for example, dtSeconds 150 gives --time=02:30.
                int chipTuneSeconds = Math.min(dtSeconds, 99 * 60);

                if (afnLow.endsWith(".sap")) {

                    String timeString = String.format("%02d:%02d", chipTuneSeconds / 60, chipTuneSeconds % 60);

                    cmds.clear();
                    cmds.add(asapToolPath + "asapconv");
                    cmds.add(String.format("--output=%s", chiptuneWaveFile.getAbsolutePath()));
                    cmds.add(String.format("--time=%s", timeString));
                    cmds.add(audioTrackFileName);
                }

                String message1 = "Converting .SAP tune to WAVE file";
                tLogger.addMessage(message1, true);

                // Recorded before running, so a failing command also appears in the list shown to
                // the user.
                executedCommands.add(cmdToString(cmds));
                runCommand(cmds);
                //At this point we have an intermediate wave file. Convert it to the expected
                //file format
                effectiveAudioTrackFile = chiptuneWaveFile;

            } catch (Exception e) {
                String s = ZenvavelUtils.getTitledExceptionTextMessage("ERROR: Unable to convert the chiptune audio track to WAVE", e);
                tLogger.addMessage(s, true);
                cleanTempFiles(tempFiles);
                showExecutedCommands();
                return;
            }
        }

        try {
            cmds.clear();
            // Resamples to the generator's rate and 16-bit signed samples; the channel count is
            // left as is and is handled after ffprobe reports it.
            cmds.add(ffmpegToolPath + "ffmpeg");
            cmds.add("-nostdin");
            cmds.add("-y");
            cmds.add("-loglevel");
            cmds.add("error");
            cmds.add("-hide_banner");
            cmds.add("-i");
            cmds.add(effectiveAudioTrackFile.getAbsolutePath());
            cmds.add("-ar");
            cmds.add(String.format("%d", sgc.sampleRate));
            cmds.add("-sample_fmt");
            cmds.add("s16");
            cmds.add(audioWaveFile.getAbsolutePath());

            String message1 = "Converting the audio track to the WAVE format";
            tLogger.addMessage(message1, true);

            executedCommands.add(cmdToString(cmds));
            runCommand(cmds);
        } catch (Exception e) {
            String s = ZenvavelUtils.getTitledExceptionTextMessage("ERROR: Unable to convert the audio track to WAVE", e);
            tLogger.addMessage(s, true);
            showExecutedCommands();
            cleanTempFiles(tempFiles);
            return;
        }

        if (isCancelled()) {
            cleanTempFiles(tempFiles);
            return;
        }

        // Sentinel values meaning not found; the check after parsing relies on exactly these
        // values.
        long audioTrackRealSamples = -1;
        int audioTrackRealChannels = 0;

        try {

            cmds.clear();
            // ffprobe's flat writer writes one key=value line per requested entry into
            // audioInfoFile, which is read back below.
            cmds.add(ffmpegToolPath + "ffprobe");
            cmds.add("-loglevel");
            cmds.add("error");
            cmds.add("-hide_banner");
            cmds.add("-of");
            cmds.add("flat");
            cmds.add("-show_entries");
            cmds.add("stream=channels,duration_ts");
            cmds.add("-i");
            cmds.add(audioWaveFile.getAbsolutePath());
            cmds.add("-o");
            cmds.add(audioInfoFile.getAbsolutePath());

            String message1 = "Gathering information on the audio track";
            tLogger.addMessage(message1, true);

            executedCommands.add(cmdToString(cmds));
            runCommand(cmds);

            FileReader fr = new FileReader(audioInfoFile.getAbsolutePath());
            BufferedReader br = new BufferedReader(fr);

            // Expects the channels entry on the first line and duration_ts on the second. If the
            // order differs, one value keeps its sentinel and the IOException below fires. If the
            // file has fewer lines, readLine() returns null and the trim fails, which the outer
            // catch also handles; the reader is closed either way.
            String channelsLine;
            String durationLine;
            try {
                channelsLine = br.readLine().trim();
                durationLine = br.readLine().trim();
            } finally {
                fr.close();
                br.close();
            }

            //we expect a string like: "stream.0.channels=1" or "stream.0.duration_ts=234022"
            if (channelsLine.contains("channels")) {
                // Requires exactly one '=' split into two tokens; otherwise, or if the number does
                // not parse, the sentinel stays and the check below fails.
                StringTokenizer tk = new StringTokenizer(channelsLine, "=");
                if (tk.countTokens() == 2) {
                    tk.nextToken();
                    try {
                        audioTrackRealChannels = Integer.parseInt(tk.nextToken());
                    } catch (Exception e) {
                        audioTrackRealChannels = 0;
                    }
                }
            }

            // Same parsing as the channels line; duration_ts is taken as a sample count at the
            // resampled rate.
            if (durationLine.contains("duration_ts")) {
                StringTokenizer tk = new StringTokenizer(durationLine, "=");
                if (tk.countTokens() == 2) {
                    tk.nextToken();
                    try {
                        audioTrackRealSamples = Long.parseLong(tk.nextToken());
                    } catch (Exception e) {
                        audioTrackRealSamples = -1;
                    }
                }
            }

            // Either sentinel still set turns into an IOException, which the enclosing catch
            // reports like any other probe failure.
            if ((audioTrackRealSamples == -1) || (audioTrackRealChannels == 0)) {
                throw new IOException("Unable to get data from the ffprobe outout");
            }
        } catch (Exception e) {
            String s = ZenvavelUtils.getTitledExceptionTextMessage("ERROR: Unable to determine audio track duration and number of channels", e);
            tLogger.addMessage(s, true);
            cleanTempFiles(tempFiles);
            showExecutedCommands();
            return;
        }

        // Whole seconds, truncated: 300000 samples at 44100 Hz gives 6 s, logged as 00:06; the
        // fade-out start below uses this value.
        long atSec = audioTrackRealSamples / sgc.sampleRate;
        String audioTrackInfoMsg = String.format("Audio track Duration: %d samples (%02d:%02d), number of channels: %02d", audioTrackRealSamples, atSec / 60, atSec % 60, audioTrackRealChannels);
        tLogger.addMessage(audioTrackInfoMsg, true);

        if (isCancelled()) {
            cleanTempFiles(tempFiles);
            return;
        }

        //check how many channels we have
        //if we have more than one, mixdown to one
        File effectiveDownMixedFile = audioWaveFile;
        // Mono input skips the downmix, and the next steps read audioWaveFile directly.
        if (audioTrackRealChannels > 1) {
            // Stereo or multichannel input is reduced to one channel with -ac 1 so it fits the
            // single left channel of the merge.
            effectiveDownMixedFile = downmixedFile;

            try {

                cmds.clear();
                cmds.add(ffmpegToolPath + "ffmpeg");
                cmds.add("-nostdin");
                cmds.add("-y");
                cmds.add("-loglevel");
                cmds.add("error");
                cmds.add("-hide_banner");
                cmds.add("-i");
                cmds.add(audioWaveFile.getAbsolutePath());
                cmds.add("-ac");
                cmds.add("1");
                cmds.add(downmixedFile.getAbsolutePath());

                String message1 = "Downmixing the audio track to MONO";
                tLogger.addMessage(message1, true);

                executedCommands.add(cmdToString(cmds));
                runCommand(cmds);

            } catch (Exception e) {
                String s = ZenvavelUtils.getTitledExceptionTextMessage("ERROR: Unable to downmix the audio track to MONO", e);
                tLogger.addMessage(s, true);
                cleanTempFiles(tempFiles);
                showExecutedCommands();
                return;
            }
        }

        if (isCancelled()) {
            cleanTempFiles(tempFiles);
            return;
        }

        File effectiveFileForRepetition = effectiveDownMixedFile;
        // One afade chain carries both fades, and the fade that was not requested gets duration 0.
        // The fade-out starts 3 s before the truncated end, e.g. atSec 6 gives st=3:d=3.
        if (fadeIn || fadeOut) {
            int fadeInStart = 0, fadeInDuration = 0;
            int fadeOutStart = ((int) atSec) - 3, fadeOutDuration = 0;
            if (fadeIn) {
                fadeInDuration = 3;
            }
            if (fadeOut) {
                fadeOutDuration = 3;
            }
            try {

                cmds.clear();
                cmds.add(ffmpegToolPath + "ffmpeg");
                cmds.add("-nostdin");
                cmds.add("-y");
                cmds.add("-loglevel");
                cmds.add("error");
                cmds.add("-hide_banner");
                cmds.add("-i");
                cmds.add(effectiveDownMixedFile.getAbsolutePath());
                cmds.add("-af");
                cmds.add(String.format("afade=t=in:st=%d:d=%d,afade=t=out:st=%d:d=%d", fadeInStart, fadeInDuration, fadeOutStart, fadeOutDuration));
                cmds.add(fadedFile.getAbsolutePath());

                String message1 = "Applying fade in and fade out effects to the audio track";
                tLogger.addMessage(message1, true);

                executedCommands.add(cmdToString(cmds));
                runCommand(cmds);

                // Switched only after ffmpeg succeeds, so a cancelled run never points the next
                // stage at this file.
                effectiveFileForRepetition = fadedFile;

            } catch (Exception e) {
                String s = ZenvavelUtils.getTitledExceptionTextMessage("ERROR: Unable to apply fade effects to the audio track", e);
                tLogger.addMessage(s, true);
                cleanTempFiles(tempFiles);
                showExecutedCommands();
                return;
            }
        }

        boolean wasRepeated = false;
        File effectiveFileForTrimming = effectiveFileForRepetition;
        if (repeatShort) {

            // Only a track shorter than the room is looped; a longer one is cut by the trim stage
            // instead.
            if (audioTrackRealSamples < audioTrackMaxSamples) {

                try {
                    //how many times the track needs to be repeated?
                    int numLoops = (int) Math.ceil(((double) audioTrackMaxSamples) / (double) audioTrackRealSamples);

                    cmds.clear();
                    cmds.add(ffmpegToolPath + "ffmpeg");
                    cmds.add("-nostdin");
                    cmds.add("-y");
                    cmds.add("-loglevel");
                    cmds.add("error");
                    cmds.add("-hide_banner");
                    cmds.add("-stream_loop");
                    cmds.add(String.format("%d", numLoops - 1));
                    cmds.add("-i");
                    cmds.add(effectiveFileForRepetition.getAbsolutePath());
                    cmds.add(repeatedFile.getAbsolutePath());

                    String message1 = "Applying loop to the short audio track";
                    tLogger.addMessage(message1, true);

                    executedCommands.add(cmdToString(cmds));
                    runCommand(cmds);

                    wasRepeated = true;
                    effectiveFileForTrimming = repeatedFile;

                } catch (Exception e) {
                    String s = ZenvavelUtils.getTitledExceptionTextMessage("ERROR: Unable to loop the audio track", e);
                    tLogger.addMessage(s, true);
                    cleanTempFiles(tempFiles);
                    showExecutedCommands();
                    return;
                }
            }
        }

        // A looped track is cut to exactly the room; otherwise the track keeps its real length
        // unless it exceeds the room, e.g. 300000 real against 286650 room gives 286650.
        long trimDurationSamples = Math.min(audioTrackMaxSamples, (wasRepeated) ? audioTrackMaxSamples : audioTrackRealSamples);

        try {

            cmds.clear();
            cmds.add(ffmpegToolPath + "ffmpeg");
            cmds.add("-nostdin");
            cmds.add("-y");
            cmds.add("-loglevel");
            cmds.add("error");
            cmds.add("-hide_banner");
            cmds.add("-i");
            cmds.add(effectiveFileForTrimming.getAbsolutePath());
            cmds.add("-af");

            // atrim's end_sample cuts the stream at that sample count at the resampled rate.
            String filterParm = String.format("atrim=end_sample=%d", trimDurationSamples);
            if (wasRepeated) {
                if (fadeOut) {
                    //Add a fade out to the full repeated track
                    filterParm += String.format(" , afade=t=out:start_sample=%d:d=%d", trimDurationSamples - 3 * sgc.sampleRate, 3);
                }
            }
            cmds.add(filterParm);
            cmds.add(trimmedFile.getAbsolutePath());

            String message1 = "Trimming the audio track";
            tLogger.addMessage(message1, true);

            executedCommands.add(cmdToString(cmds));
            runCommand(cmds);

        } catch (Exception e) {
            String s = ZenvavelUtils.getTitledExceptionTextMessage("ERROR: Unable to trim the audio track", e);
            tLogger.addMessage(s, true);
            cleanTempFiles(tempFiles);
            showExecutedCommands();
            return;
        }

        if (isCancelled()) {
            cleanTempFiles(tempFiles);
            return;
        }

        try {

            // Fills any gap left after the delay, the audio and the terminal padding, so the
            // padded audio reaches the data track's length. Example: 286650 + 44100 + 88200 +
            // 22050 = 441000 leaves 0, while an unlooped 100000-sample track leaves 441000 -
            // 254350 = 186650.
            int extraRightPadding = 0;
            long totalAudioTrackSamples = trimDurationSamples + audioTrackRightPaddingSamples
                    + offsetSeconds * sgc.sampleRate + sgc.initialSilenceTenths * sgc.sampleRate / 10;
            if (dataTrackSamples > totalAudioTrackSamples) {
                extraRightPadding = (int) (dataTrackSamples - totalAudioTrackSamples);
            }

            cmds.clear();
            cmds.add(ffmpegToolPath + "ffmpeg");
            cmds.add("-nostdin");
            cmds.add("-y");
            cmds.add("-loglevel");
            cmds.add("error");
            cmds.add("-hide_banner");
            cmds.add("-i");
            cmds.add(trimmedFile.getAbsolutePath());
            cmds.add("-af");
            // adelay takes milliseconds and apad's pad_len takes samples: 5 tenths and 2 s give
            // 2500 ms, i.e. 22050 + 88200 samples at 44100 Hz, matching the silences counted in
            // the room calculation.
            cmds.add(String.format("adelay=%d,apad=pad_len=%d",
                    sgc.initialSilenceTenths * 100 + offsetSeconds * 1000,
                    audioTrackRightPaddingSamples + extraRightPadding));
            cmds.add(paddedFile.getAbsolutePath());

            String message1 = "Padding the audio track";
            tLogger.addMessage(message1, true);

            executedCommands.add(cmdToString(cmds));
            runCommand(cmds);

        } catch (Exception e) {
            String s = ZenvavelUtils.getTitledExceptionTextMessage("ERROR: Unable to pad the audio track", e);
            tLogger.addMessage(s, true);
            cleanTempFiles(tempFiles);
            showExecutedCommands();
            return;
        }

        if (isCancelled()) {
            cleanTempFiles(tempFiles);
            return;
        }

        // join maps input 0 (the padded audio) to the front-left channel and input 1 (the data
        // track) to the front-right channel of a stereo output.
        try {

            cmds.clear();
            cmds.add(ffmpegToolPath + "ffmpeg");
            cmds.add("-nostdin");
            cmds.add("-y");
            cmds.add("-loglevel");
            cmds.add("error");
            cmds.add("-hide_banner");
            cmds.add("-i");
            cmds.add(paddedFile.getAbsolutePath());
            cmds.add("-i");
            cmds.add(dataTrackFile.getAbsolutePath());
            cmds.add("-filter_complex");
            cmds.add("join=inputs=2:channel_layout=stereo:map=0.0-FL|1.0-FR");
            // MP3 is encoded with libmp3lame at 320 kbit/s, and Ogg with libvorbis at quality 10.
            if (outputFileName.toLowerCase().endsWith(".mp3")) {
                cmds.add("-codec:a");
                cmds.add("libmp3lame");
                cmds.add("-b:a");
                cmds.add("320k");
            } else if (outputFileName.toLowerCase().endsWith(".ogg")) {
                cmds.add("-codec:a");
                cmds.add("libvorbis");
                cmds.add("-q");
                cmds.add("10.0");
            }
            cmds.add(outputFileName);

            String message1 = "Merging the audio and data tracks";
            tLogger.addMessage(message1, true);

            executedCommands.add(cmdToString(cmds));
            runCommand(cmds);

        } catch (Exception e) {
            String s = ZenvavelUtils.getTitledExceptionTextMessage("ERROR: Unable to merge the audio and data tracks", e);
            tLogger.addMessage(s, true);
            cleanTempFiles(tempFiles);
            showExecutedCommands();
            return;
        }

        if (isCancelled()) {
            cleanTempFiles(tempFiles);
            return;
        }

        // Commands are listed after success only when displayExecutedCommands is set.
        tLogger.addMessage("SUCCESS: The dual track succesfully created", true);

        if (displayExecutedCommands) {
            showExecutedCommands();
        }

        // Runs on the success path too, so intermediate files do not outlive a completed run
        // unless keepTempFiles is set.
        cleanTempFiles(tempFiles);
    }

    /**
     * Sends both stdout and stderr of the tool to the task logger.
     */
    private void runCommand(ArrayList<String> commandLine) throws Exception {
        runCommand(commandLine, tLogger, tLogger);
    }

    /**
     * Runs the tool with an argument array through Runtime.exec, without a shell, so paths
     * containing spaces stay single arguments. Two reader threads drain stderr and stdout at the
     * same time so the child cannot stall on a full pipe. The process is polled every 500 ms. On
     * cancellation it is destroyed and the method returns normally without checking the exit code,
     * leaving callers to notice through their next isCancelled check.
     */
    private void runCommand(ArrayList<String> commandLine, ZenvavelLogger errLogger, ZenvavelLogger outLogger) throws Exception {

        String[] arr = new String[0];
        Process proc = Runtime.getRuntime().exec(commandLine.toArray(arr));

        StreamReaderThread t1 = new StreamReaderThread(proc.getErrorStream(), errLogger);
        StreamReaderThread t2 = new StreamReaderThread(proc.getInputStream(), outLogger);

        t1.start();
        t2.start();

        while (proc.isAlive()) {
            Thread.sleep(500);
            if (isCancelled()) {
                //cancel process execution
                proc.destroy();
                // Each reader gets up to 10 seconds to reach end of stream after the process is
                // destroyed.
                t1.join(10000);
                t2.join(10000);
                return;
            }
        }

        // Readers are joined before the exit code is acted on, so the tool's error output is
        // logged before the failure message.
        int rc = proc.exitValue();
        t1.join(10000);
        t2.join(10000);

        if (rc != 0) {
            throw new IOException("Command terminated with unexpected return code :" + rc);
        }
    }

    /**
     * With keepTempFiles set, only the paths are logged. Otherwise each existing file is deleted
     * and any file that cannot be deleted is reported; the closing message is logged in both
     * cases.
     */
    private void cleanTempFiles(ArrayList<File> tempFiles) {
        if (keepTempFiles) {

            tLogger.addMessage("Temporary files kept:", true);
            for (File f : tempFiles) {
                tLogger.addMessage(f.getAbsolutePath(), true);
            }

            return;
        }

        for (File f : tempFiles) {
            if (f.exists()) {
                boolean isDeleted = f.delete();
                if (!isDeleted) {
                    String info1 = "Unable to delete temporary file " + f.getAbsolutePath();
                    tLogger.addMessage(info1, true);
                }
            }
        }

        tLogger.addMessage("Temporary files deleted", true);
    }

    /**
     * Runs on the worker thread; the result is always 0, since outcomes are reported through the
     * logger rather than the return value.
     */
    @Override
    protected Integer doInBackground() throws Exception {
        //Invoked by the SwingWorker thread!
        createDualTrack();
        return 0;
    }

    /**
     * Runs after doInBackground finishes or the worker is cancelled, so the dialog controls come
     * back in every case.
     */
    @Override
    protected void done() {
        if (isCancelled()) {
            tLogger.addMessage("CANCEL: Processing cancelled", false);
        }
        parentDialog.setForegroundControlsEnabled(true);
    }

    /**
     * Builds a space-joined command line for display only; arguments are not quoted.
     */
    private String cmdToString(ArrayList<String> cmds) {
        StringBuilder sb = new StringBuilder(64);
        for (String s : cmds) {
            sb.append(s);
            sb.append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * Lists every command recorded so far, including the one that just failed.
     */
    private void showExecutedCommands() {
        tLogger.addMessage("Executed commands:", true);
        for (String msg : executedCommands) {
            tLogger.addMessage(msg, true);
        }
    }

    /**
     * Copies each line of a process stream to a logger until end of stream; with a null logger the
     * stream is still read, only without logging.
     */
    private static class StreamReaderThread extends Thread {

        private final InputStream is;
        private final ZenvavelLogger log;

        StreamReaderThread(InputStream is, ZenvavelLogger log) {
            this.is = is;
            this.log = log;
        }

        @Override
        public void run() {
            try {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader bfr = new BufferedReader(isr);
                String line = null;
                // readLine returns null once the process closes the stream, normally when it exits
                // or is destroyed.
                while ((line = bfr.readLine()) != null) {
                    if (log != null) {
                        log.addMessage(line, true);
                    }
                }
                bfr.close();
                isr.close();
            } catch (IOException ioe) {
                // Read errors go to the application log, not to the task logger shown to the user.
                Zenvavel.getLog().log(Level.SEVERE, ioe.getMessage(), ioe);
            }
        }
    }

}
