package stubsound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/** The stand-in mixer: any number of PCM source data lines, nothing else. */
final class StubMixer implements Mixer {

    static final Mixer.Info INFO = new Mixer.Info("Stand-in sound device", "zenvavel stubs",
            "Writes played audio to a WAVE file", "1.0") { };
    static final StubMixer INSTANCE = new StubMixer();
    private static final DataLine.Info LINE_INFO = new DataLine.Info(SourceDataLine.class,
            new AudioFormat[] {
                new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED,
                        AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
                        AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false),
                new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, AudioSystem.NOT_SPECIFIED,
                        AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
                        AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false)},
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

    @Override public Mixer.Info getMixerInfo() { return INFO; }
    @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[] {LINE_INFO}; }
    @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
    @Override public Line.Info[] getSourceLineInfo(Line.Info info) {
        return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
    }
    @Override public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
    @Override public boolean isLineSupported(Line.Info info) { return info.matches(LINE_INFO); }

    @Override
    public Line getLine(Line.Info info) throws LineUnavailableException {
        if (!isLineSupported(info)) {
            throw new IllegalArgumentException("Line not supported: " + info);
        }
        return new StubLine(LINE_INFO);
    }

    @Override public int getMaxLines(Line.Info info) { return isLineSupported(info) ? -1 : 0; }
    /**
     * Always empty, even while lines from getLine are open, whereas a Mixer lists its open source
     * lines here.
     */
    @Override public Line[] getSourceLines() { return new Line[0]; }
    @Override public Line[] getTargetLines() { return new Line[0]; }
    @Override public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("No synchronization");
    }
    @Override public void unsynchronize(Line[] lines) { }
    @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
    @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
    @Override public void open() { }
    @Override public void close() { }
    /**
     * Stays true after close(), which does nothing here, whereas a Mixer reports false once
     * closed.
     */
    @Override public boolean isOpen() { return true; }
    @Override public Control[] getControls() { return new Control[0]; }
    @Override public boolean isControlSupported(Control.Type control) { return false; }
    @Override public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("No controls");
    }
    /**
     * The listener is dropped, so no OPEN or CLOSE events reach it, unlike a Mixer.
     */
    @Override public void addLineListener(LineListener listener) { }
    @Override public void removeLineListener(LineListener listener) { }
}
