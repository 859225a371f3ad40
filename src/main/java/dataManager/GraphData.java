/*
 * Holds one plotted point. When built from a complex sample, it converts it to magnitude in dB and
 * phase in degrees.
 */
package dataManager;

/**
 * A point as plotted: frequency, magnitude in dB and phase in degrees.
 */
public class GraphData {
    long frequency;
    private final double dB;
    private final double phase;

    /**
     * Creates a point from its plotted values.
     * @param frequency the frequency in Hz.
     * @param dB the magnitude in dB.
     * @param phase the phase in degrees.
     */
    public GraphData(long frequency, double dB, double phase) {
        this.frequency = frequency;
        this.dB = dB;
        this.phase = phase;
    }

    /**
     * Creates a point from a complex sample: dB = 20·log10|z|, phase in degrees.
     * @param reading the complex sample.
     */
    public GraphData(ComplexReading reading) {
        // For example, 0.1+0i gives 20·log10(0.1) = -20 dB with phase 0, and 0-1i gives 0 dB at
        // -90 degrees. atan2 keeps the phase between -180 and 180 degrees. A zero sample gives
        // negative infinity dB.
        this(reading.getFrequency(),
                20 * Math.log10(Math.hypot(reading.getReal(), reading.getImaginary())),
                Math.toDegrees(Math.atan2(reading.getImaginary(), reading.getReal())));
    }

    /**
     * Gets the frequency.
     * @return the frequency in Hz.
     */
    public long getFrequency() {
        return frequency;
    }

    /**
     * Gets the magnitude.
     * @return the magnitude in dB.
     */
    public double getdB() {
        return dB;
    }

    /**
     * Gets the phase.
     * @return the phase in degrees.
     */
    public double getPhase() {
        return phase;
    }
}
