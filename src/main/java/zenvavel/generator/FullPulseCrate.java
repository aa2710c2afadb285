package zenvavel.generator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The pulse lengths of a PWM turbo system at one speed. Lengths are whole periods in microseconds;
 * {@link #toSamples(int, int)} turns them into samples at a sample rate.
 */
public class FullPulseCrate {

    /** Nominal speed in bits per second */
    public int baudRate;
    /** Pilot tone pulse in microseconds */
    public int pilotMicros;
    /** First sync pulse in microseconds */
    public int sync1Micros;
    /** Second sync pulse in microseconds */
    public int sync2Micros;
    /** 0 bit pulse in microseconds */
    public int zeroMicros;
    /** 1 bit pulse in microseconds */
    public int oneMicros;

    /**
     * @return a crate with every value 0
     */
    public static FullPulseCrate getEmpty() {
        return new FullPulseCrate();
    }

    /**
     * Creates a crate.
     *
     * @param baudRate nominal speed
     * @param pilot pilot pulse in microseconds
     * @param sync1 first sync pulse in microseconds
     * @param sync2 second sync pulse in microseconds
     * @param zero 0 pulse in microseconds
     * @param one 1 pulse in microseconds
     * @return the crate
     */
    public static FullPulseCrate of(int baudRate, int pilot, int sync1, int sync2, int zero, int one) {
        FullPulseCrate c = new FullPulseCrate();
        c.baudRate = baudRate;
        c.pilotMicros = pilot;
        c.sync1Micros = sync1;
        c.sync2Micros = sync2;
        c.zeroMicros = zero;
        c.oneMicros = one;
        return c;
    }

    /**
     * Converts a length in microseconds to samples, at least 2 so that both halves exist.
     *
     * @param micros length in microseconds
     * @param sampleRate sample rate in Hz
     * @return the length in samples
     */
    public static int toSamples(int micros, int sampleRate) {
        return Math.max(2, (int) Math.round(micros * (double) sampleRate / 1_000_000d));
    }

    /**
     * Writes all values of a crate.
     *
     * @param dos stream
     * @param c crate
     * @throws IOException on a write failure
     */
    public static void writeToStreamFull(DataOutputStream dos, FullPulseCrate c) throws IOException {
        dos.writeInt(c.baudRate);
        dos.writeInt(c.pilotMicros);
        dos.writeInt(c.sync1Micros);
        dos.writeInt(c.sync2Micros);
        dos.writeInt(c.zeroMicros);
        dos.writeInt(c.oneMicros);
    }

    /**
     * Reads a crate written by {@link #writeToStreamFull(DataOutputStream, FullPulseCrate)}.
     *
     * @param dis stream
     * @return the crate
     * @throws IOException on a read failure
     */
    public static FullPulseCrate readFromStreamFull(DataInputStream dis) throws IOException {
        FullPulseCrate c = new FullPulseCrate();
        c.baudRate = dis.readInt();
        c.pilotMicros = dis.readInt();
        c.sync1Micros = dis.readInt();
        c.sync2Micros = dis.readInt();
        c.zeroMicros = dis.readInt();
        c.oneMicros = dis.readInt();
        return c;
    }
}
