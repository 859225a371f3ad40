/*
 * Stores one immutable complex sample with its frequency. The calibration classes keep these as
 * their error terms, so they are written into calibration files by serialization.
 */
package dataManager;

import java.io.Serializable;

/**
 * A single complex sample read by the board (or computed from it) at one frequency.
 */
public class ComplexReading implements Serializable {
    /**
     * The number is fixed so that calibration files holding these samples can still be read after
     * a recompile.
     */
    private static final long serialVersionUID = 1L;

    private final double real;
    private final double imaginary;
    /**
     * ComplexMath copies this from its first operand, so computed values also carry a frequency.
     */
    private final long frequency;

    /**
     * Creates a sample.
     * @param real the real part.
     * @param imaginary the imaginary part.
     * @param frequency the frequency of the sample, in Hz.
     */
    public ComplexReading(double real, double imaginary, long frequency) {
        this.real = real;
        this.imaginary = imaginary;
        this.frequency = frequency;
    }

    /**
     * Gets the real part.
     * @return the real part.
     */
    public double getReal() {
        return real;
    }

    /**
     * Gets the imaginary part.
     * @return the imaginary part.
     */
    public double getImaginary() {
        return imaginary;
    }

    /**
     * Gets the frequency of the sample.
     * @return the frequency in Hz.
     */
    public long getFrequency() {
        return frequency;
    }
}
