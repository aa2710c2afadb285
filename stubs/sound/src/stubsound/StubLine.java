/*
 * Implements SourceDataLine without a sound device, pacing writes by the clock and recording them
 * to a file.
 */
package stubsound;

import java.io.IOException;
import java.io.RandomAccessFile;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * A source data line that paces writes to real time (it lets the writer run at most one buffer
 * ahead) and appends every written byte to one WAVE file: the file named by
 * {@value #FILE_PROPERTY} (default {@code zenvavel-sound.wav} in the temporary folder). Lines
 * opened one after another with the same file and format append to it; a new name or format
 * starts the file anew. Flushed bytes are already in the file.
 */
final class StubLine implements SourceDataLine {

    /** System property naming the WAVE file */
    static final String FILE_PROPERTY = "zenvavel.stubsound.file";
    private static final int DEFAULT_BUFFER_MS = 500;

    private static String fileName;
    private static AudioFormat fileFormat;
    private static RandomAccessFile raf;
    private static long dataBytes;

    private final DataLine.Info info;
    private AudioFormat format;
    private int bufferSize;
    private boolean open;
    private boolean running;
    private long frames;
    private long baseNanos;

    StubLine(DataLine.Info info) {
        this.info = info;
    }

    @Override
    public void open(AudioFormat fmt, int bufSize) throws LineUnavailableException {
        format = fmt;
        int fb = Math.max(1, fmt.getFrameSize());
        bufferSize = bufSize > 0 ? bufSize - bufSize % fb
                : fb * (int) (fmt.getSampleRate() * DEFAULT_BUFFER_MS / 1000);
        try {
            startFile(fmt);
        } catch (IOException e) {
            throw (LineUnavailableException) new LineUnavailableException(e.getMessage()).initCause(e);
        }
        frames = 0;
        open = true;
    }

    private static synchronized void startFile(AudioFormat fmt) throws IOException {
        String name = System.getProperty(FILE_PROPERTY,
                System.getProperty("java.io.tmpdir") + "/zenvavel-sound.wav");
        if (raf != null && name.equals(fileName) && fmt.matches(fileFormat)) {
            return;
        }
        if (raf != null) {
            raf.close();
        }
        fileName = name;
        fileFormat = fmt;
        raf = new RandomAccessFile(name, "rw");
        raf.setLength(0);
        dataBytes = 0;
        writeHeader();
    }

    private static void writeHeader() throws IOException {
        int ch = fileFormat.getChannels();
        int bits = fileFormat.getSampleSizeInBits();
        int rate = (int) fileFormat.getSampleRate();
        raf.seek(0);
        raf.writeBytes("RIFF");
        raf.writeInt(Integer.reverseBytes((int) (36 + dataBytes)));
        raf.writeBytes("WAVEfmt ");
        raf.writeInt(Integer.reverseBytes(16));
        raf.writeShort(Short.reverseBytes((short) 1));
        raf.writeShort(Short.reverseBytes((short) ch));
        raf.writeInt(Integer.reverseBytes(rate));
        raf.writeInt(Integer.reverseBytes(rate * ch * bits / 8));
        raf.writeShort(Short.reverseBytes((short) (ch * bits / 8)));
        raf.writeShort(Short.reverseBytes((short) bits));
        raf.writeBytes("data");
        raf.writeInt(Integer.reverseBytes((int) dataBytes));
        raf.seek(44 + dataBytes);
    }

    private static synchronized void append(byte[] b, int off, int len) throws IOException {
        raf.write(b, off, len);
        dataBytes += len;
        writeHeader();
    }

    @Override
    public int write(byte[] b, int off, int len) {
        if (!open) {
            throw new IllegalStateException("Line not open");
        }
        int fb = Math.max(1, format.getFrameSize());
        // A length that is not a whole number of frames is cut down here, whereas the
        // SourceDataLine contract throws IllegalArgumentException for it.
        len -= len % fb;
        try {
            append(b, off, len);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        frames += len / fb;
        // wait until at most one buffer is ahead of the play position
        long ahead;
        while (running && (ahead = frames - playedFrames()) > bufferSize / fb) {
            sleepFrames(ahead - bufferSize / fb);
        }
        return len;
    }

    /** Frames played so far; after an underrun the play position waits for the writer. */
    private long playedFrames() {
        long played = (long) ((System.nanoTime() - baseNanos) * (double) format.getFrameRate() / 1e9);
        if (played > frames) {
            baseNanos = System.nanoTime() - (long) (frames * 1e9 / format.getFrameRate());
            played = frames;
        }
        return played;
    }

    private void sleepFrames(long n) {
        try {
            Thread.sleep(Math.max(1, (long) (n * 1000 / format.getFrameRate())));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            running = false;
        }
    }

    @Override
    public void drain() {
        long left;
        while (running && (left = frames - playedFrames()) > 0) {
            sleepFrames(left);
        }
    }

    @Override public void flush() { frames = running ? playedFrames() : frames; }
    @Override public void start() { running = true; baseNanos = System.nanoTime() - (long) (frames * 1e9 / format.getFrameRate()); }
    @Override public void stop() { running = false; }
    @Override public boolean isRunning() { return running; }
    @Override public boolean isActive() { return running; }
    @Override public AudioFormat getFormat() { return format; }
    @Override public int getBufferSize() { return bufferSize; }
    /**
     * available is fixed at the buffer size here, whereas a real line reports the bytes that can
     * be written without blocking.
     */
    @Override public int available() { return bufferSize; }
    @Override public int getFramePosition() { return (int) getLongFramePosition(); }
    @Override public long getLongFramePosition() { return running ? playedFrames() : frames; }
    @Override public long getMicrosecondPosition() {
        return (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
    }
    @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
    @Override public Line.Info getLineInfo() { return info; }
    @Override public void open() throws LineUnavailableException {
        open(new AudioFormat(44100, 16, 2, true, false), 0);
    }
    @Override public void open(AudioFormat fmt) throws LineUnavailableException { open(fmt, 0); }
    @Override public void close() { running = false; open = false; }
    @Override public boolean isOpen() { return open; }
    @Override public Control[] getControls() { return new Control[0]; }
    @Override public boolean isControlSupported(Control.Type control) { return false; }
    @Override public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("No controls");
    }
    /**
     * Listeners are ignored, so no OPEN, START, STOP or CLOSE events are sent, unlike a real line.
     */
    @Override public void addLineListener(LineListener listener) { }
    @Override public void removeLineListener(LineListener listener) { }
}
