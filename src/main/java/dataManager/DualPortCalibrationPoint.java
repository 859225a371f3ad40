/*
 * Builds a two-port correction at one frequency from two ReflectionCalibrationPoint and two
 * TransmissionCalibrationPoint objects. Each object is applied to its own entry of a four-entry
 * sample, in the order S11, S12, S21, S22. Each parameter is corrected independently of the
 * others.
 */
package dataManager;

import java.io.Serializable;

/**
 * Calibration of a two-port sample (S11, S12, S21, S22) at one frequency: S11 and S22 each with the three-term model
 * of its own port, S12 and S21 each with the response of the Through standard on that path.
 */
public class DualPortCalibrationPoint implements ICalibrationData, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The three-term models of port 1 (S11) and port 2 (S22).
     */
    private final ReflectionCalibrationPoint port1, port2;
    /**
     * The responses of the reverse (S12) and forward (S21) paths.
     */
    private final TransmissionCalibrationPoint reverse, forward;

    /**
     * Makes the point from the raw two-port readings of the standards at one frequency, each S11, S12, S21, S22.
     * @param open the readings with the Open standard on both ports.
     * @param shortCircuit the readings with the Short standard on both ports.
     * @param load the readings with the Load standard on both ports.
     * @param through the readings with the ports joined by the Through standard.
     */
    public DualPortCalibrationPoint(ComplexReading[] open, ComplexReading[] shortCircuit, ComplexReading[] load,
                                    ComplexReading[] through) {
        // Index 0 is S11 and index 3 is S22, so only the reflection entries of Open, Short and
        // Load are used. Each array needs at least four entries.
        port1 = new ReflectionCalibrationPoint(open[0], shortCircuit[0], load[0]);
        port2 = new ReflectionCalibrationPoint(open[3], shortCircuit[3], load[3]);
        // Only the S12 and S21 entries of the Through readings are read.
        reverse = new TransmissionCalibrationPoint(through[1]);
        forward = new TransmissionCalibrationPoint(through[2]);
    }

    /**
     * Gets the frequency of this calibration point.
     * @return the frequency in Hz.
     */
    @Override
    public long getFrequency() {
        // This is the frequency of load[0], which ReflectionCalibrationPoint keeps as its
        // directivity.
        return port1.getFrequency();
    }

    /**
     * Corrects the readings of one sample.
     * @param raw the raw readings of one sample.
     * @return the corrected readings, in the same order.
     */
    @Override
    public ComplexReading[] correctReading(ComplexReading[] raw) {
        // Four results are always returned. raw needs at least four entries, or an
        // ArrayIndexOutOfBoundsException is thrown; entries past the fourth are dropped.
        return new ComplexReading[] {port1.correct(raw[0]), reverse.correct(raw[1]), forward.correct(raw[2]),
                port2.correct(raw[3])};
    }
}
