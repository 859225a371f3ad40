/*
 * Computes the three error terms once, when built, and applies them to every raw reading.
 * Instances are kept in calibration files by serialization.
 */
package dataManager;

import java.io.Serializable;

/**
 * Three-term calibration of a reflection reading at one frequency, from the readings of the Open, Short and Load
 * standards taken as the ideal +1, -1 and 0. The port reads Gm = e00 + e10e01·G / (1 - e11·G) for a true G, so a
 * reading is corrected with G = (Gm - e00) / (e10e01 + e11·(Gm - e00)).
 */
public class ReflectionCalibrationPoint implements ICalibrationData, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Directivity, e00.
     */
    private final ComplexReading directivity;
    /**
     * Source match, e11.
     */
    private final ComplexReading sourceMatch;
    /**
     * Reflection tracking, e10e01.
     */
    private final ComplexReading tracking;

    /**
     * Computes the three error terms from the readings of the standards, all at the same frequency.
     * @param open the raw reading of the Open standard.
     * @param shortCircuit the raw reading of the Short standard.
     * @param load the raw reading of the Load standard; its frequency is the point's.
     */
    public ReflectionCalibrationPoint(ComplexReading open, ComplexReading shortCircuit, ComplexReading load) {
        // With o = Open - e00 = t / (1 - e11) and s = Short - e00 = -t / (1 + e11):
        // e11 = (o + s) / (o - s) and t = 2·o·s / (s - o).
        ComplexReading o = ComplexMath.subtract(open, load);
        ComplexReading s = ComplexMath.subtract(shortCircuit, load);
        // The Load standard is taken as a true reflection of 0, so its reading is e00 itself. The
        // Open and Short readings minus it are o and s.
        directivity = load;
        // If Open and Short read alike, o - s is 0, and the terms come out NaN or infinite with no
        // exception.
        sourceMatch = ComplexMath.divide(ComplexMath.add(o, s), ComplexMath.subtract(o, s));
        // Because multiply keeps its first operand's frequency, tracking carries frequency 0 and
        // sourceMatch carries the Open reading's; only directivity's frequency is used as the
        // point's. For example, exact readings Open 1, Short -1 and Load 0 give o = 1, s = -1, e11
        // = 0/2 = 0 and t = -2/-2 = 1, so every reading comes back unchanged.
        tracking = ComplexMath.divide(ComplexMath.multiply(new ComplexReading(2, 0, 0), ComplexMath.multiply(o, s)),
                ComplexMath.subtract(s, o));
    }

    /**
     * Corrects one reflection reading.
     * @param raw the raw reading.
     * @return the corrected reflection coefficient, at the raw reading's frequency.
     */
    ComplexReading correct(ComplexReading raw) {
        // raw is the first operand here and in the divide, so the result carries the raw reading's
        // frequency.
        ComplexReading difference = ComplexMath.subtract(raw, directivity);
        return ComplexMath.divide(difference, ComplexMath.add(tracking, ComplexMath.multiply(sourceMatch, difference)));
    }

    /**
     * Gets the frequency of this calibration point.
     * @return the frequency in Hz.
     */
    @Override
    public long getFrequency() {
        return directivity.getFrequency();
    }

    /**
     * Corrects the readings of one sample.
     * @param raw the raw readings of one sample.
     * @return the corrected readings, in the same order.
     */
    @Override
    public ComplexReading[] correctReading(ComplexReading[] raw) {
        ComplexReading[] corrected = new ComplexReading[raw.length];
        // Every entry is corrected with the same three terms, so this suits only samples whose
        // every parameter is a reflection at this port.
        for (int parameter = 0; parameter < raw.length; parameter++) {
            corrected[parameter] = correct(raw[parameter]);
        }
        return corrected;
    }
}
