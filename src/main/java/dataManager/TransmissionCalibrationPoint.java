/*
 * Keeps the raw Through reading as the only error term and divides every transmission reading by
 * it. Instances are kept in calibration files by serialization.
 */
package dataManager;

import java.io.Serializable;

/**
 * Response calibration of a transmission reading at one frequency: the reading of a Through standard is the path's
 * tracking, so a corrected reading is the raw reading divided by it.
 */
public class TransmissionCalibrationPoint implements ICalibrationData, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The raw reading of the Through standard.
     */
    private final ComplexReading through;

    /**
     * Makes the point from the reading of the Through standard.
     * @param through the raw reading of the Through standard; its frequency is the point's.
     */
    public TransmissionCalibrationPoint(ComplexReading through) {
        // The sample object itself is stored; ComplexReading is immutable, so it cannot change
        // later.
        this.through = through;
    }

    /**
     * Corrects one transmission reading.
     * @param raw the raw reading.
     * @return raw / through, at the raw reading's frequency.
     */
    ComplexReading correct(ComplexReading raw) {
        // raw is the dividend, so the result keeps raw's frequency. For example, raw 0.5+0i over a
        // Through of 0.5+0i gives 1, which is 0 dB. A Through reading of 0 gives NaN or infinite
        // parts.
        return ComplexMath.divide(raw, through);
    }

    /**
     * Gets the frequency of this calibration point.
     * @return the frequency in Hz.
     */
    @Override
    public long getFrequency() {
        return through.getFrequency();
    }

    /**
     * Corrects the readings of one sample.
     * @param raw the raw readings of one sample.
     * @return the corrected readings, in the same order.
     */
    @Override
    public ComplexReading[] correctReading(ComplexReading[] raw) {
        ComplexReading[] corrected = new ComplexReading[raw.length];
        // Every entry is divided by the same Through reading.
        for (int parameter = 0; parameter < raw.length; parameter++) {
            corrected[parameter] = correct(raw[parameter]);
        }
        return corrected;
    }
}
