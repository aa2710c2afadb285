package zenvavel.generator;

/**
 * One step of a tape signal, as returned by a plugin's conversion. The WAVE writer, the audio
 * player and the tape image (CAS) writer all read the same list. Lengths of PWM pulses are in
 * samples at the sample rate that was passed to the conversion; a pulse length is one whole
 * period, both halves.
 */
public final class GeneratorInstruction {

    /** The kinds of instruction. */
    public enum Type {
        /** Silence of {@link #silenceTenths} tenths of a second; negative means a pause. */
        SILENCE,
        /** A standard FSK record: {@link #markToneMs} of mark tone, then {@link #data} at {@link #baudRate}. */
        FSK_RECORD,
        /** {@link #pulseCount} PWM pulses of {@link #pulseLength} samples (pilot and sync tones). */
        PWM_TONE,
        /** {@link #data} as PWM pulses of {@link #zeroPulse} and {@link #onePulse} samples. */
        PWM_DATA,
        /** Raw PWM levels: {@link #data} holds the sample count of each half-wave, alternating. */
        PWM_RAW
    }

    /** Kind of the instruction */
    public final Type type;
    /** SILENCE: tenths of a second, negative for a pause */
    public int silenceTenths;
    /** FSK_RECORD: baud rate */
    public int baudRate;
    /** FSK_RECORD: mark tone before the record in milliseconds */
    public int markToneMs;
    /** FSK_RECORD and PWM_DATA: bytes 0-255; PWM_RAW: half-wave lengths in samples */
    public int[] data;
    /** PWM_TONE: pulse length in samples */
    public int pulseLength;
    /** PWM_TONE: number of pulses */
    public int pulseCount;
    /** PWM_DATA: length of a 0 pulse in samples */
    public int zeroPulse;
    /** PWM_DATA: length of a 1 pulse in samples */
    public int onePulse;
    /** PWM_DATA: true when bits go most significant first */
    public boolean msbFirst;

    private GeneratorInstruction(Type type) {
        this.type = type;
    }

    /**
     * @param tenths tenths of a second; negative for a pause, where direct audio waits
     * @return a silence instruction
     */
    public static GeneratorInstruction silence(int tenths) {
        GeneratorInstruction gi = new GeneratorInstruction(Type.SILENCE);
        gi.silenceTenths = tenths;
        return gi;
    }

    /**
     * @param baudRate baud rate
     * @param markToneMs mark tone before the record in milliseconds
     * @param bytes the record's bytes (0-255)
     * @return a standard FSK record instruction
     */
    public static GeneratorInstruction fskRecord(int baudRate, int markToneMs, int[] bytes) {
        GeneratorInstruction gi = new GeneratorInstruction(Type.FSK_RECORD);
        gi.baudRate = baudRate;
        gi.markToneMs = markToneMs;
        gi.data = bytes;
        return gi;
    }

    /**
     * @param pulseLength pulse length in samples
     * @param pulseCount number of pulses
     * @return a PWM tone instruction
     */
    public static GeneratorInstruction pwmTone(int pulseLength, int pulseCount) {
        GeneratorInstruction gi = new GeneratorInstruction(Type.PWM_TONE);
        gi.pulseLength = pulseLength;
        gi.pulseCount = pulseCount;
        return gi;
    }

    /**
     * @param zeroPulse length of a 0 pulse in samples
     * @param onePulse length of a 1 pulse in samples
     * @param msbFirst true when bits go most significant first
     * @param bytes the block's bytes (0-255)
     * @return a PWM data instruction
     */
    public static GeneratorInstruction pwmData(int zeroPulse, int onePulse, boolean msbFirst, int[] bytes) {
        GeneratorInstruction gi = new GeneratorInstruction(Type.PWM_DATA);
        gi.zeroPulse = zeroPulse;
        gi.onePulse = onePulse;
        gi.msbFirst = msbFirst;
        gi.data = bytes;
        return gi;
    }

    /**
     * @param halfWaves sample count of each half-wave, starting low
     * @return a raw PWM instruction
     */
    public static GeneratorInstruction pwmRaw(int[] halfWaves) {
        GeneratorInstruction gi = new GeneratorInstruction(Type.PWM_RAW);
        gi.data = halfWaves;
        return gi;
    }
}
