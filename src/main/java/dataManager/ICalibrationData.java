/*
 * Lets calibration points of any kind be used alike. findCalibrationValue finds the point for a
 * reading's frequency, and all parameters of that sample then go to the point's correctReading.
 */
package dataManager;

import exceptions.NoCalibrationDataException;

/**
 * The error model of a calibration at one frequency point: it corrects the raw readings that the board takes at that
 * frequency.
 */
public interface ICalibrationData {
    /**
     * Finds the calibration point to use for a frequency: the nearest point, as long as the frequency lies inside the
     * span that the points cover.
     * @param data the calibration points, sorted by frequency.
     * @param frequency the frequency of the reading, in Hz.
     * @return the point nearest to that frequency.
     * @throws NoCalibrationDataException if there are no points or the frequency is outside their span.
     */
    static ICalibrationData findCalibrationValue(ICalibrationData[] data, long frequency) throws NoCalibrationDataException {
        // Frequencies outside the first and last points are refused rather than matched to the end
        // points. This keeps data[low] ≤ frequency ≤ data[high] true throughout the loop below.
        if (data == null || data.length == 0
                || frequency < data[0].getFrequency() || frequency > data[data.length - 1].getFrequency()) {
            throw new NoCalibrationDataException("No calibration point covers " + frequency + " Hz.");
        }
        // Binary search for the two points around the frequency, then the nearer of them.
        int low = 0;
        int high = data.length - 1;
        while (high - low > 1) {
            // >>> keeps the midpoint correct even if low + high overflows int.
            int middle = (low + high) >>> 1;
            // For example, take points at 100, 200 and 300 Hz and a frequency of 240 Hz. low is 0
            // and high is 2; middle 1 has 200 ≤ 240, so low becomes 1 and the loop ends.
            if (data[middle].getFrequency() <= frequency) low = middle;
            else high = middle;
        }
        // Continuing the example, 40 Hz below against 60 Hz above picks 200 Hz. A tie picks the
        // lower point. With a single point, low and high are both 0 and that point is returned.
        return frequency - data[low].getFrequency() <= data[high].getFrequency() - frequency ? data[low] : data[high];
    }

    /**
     * Gets the frequency of this calibration point.
     * @return the frequency in Hz.
     */
    long getFrequency();

    /**
     * Corrects all the parameters of one sample together.
     * @param raw the raw readings of one sample, one per parameter (S11, S12, S21, S22 for two-port boards).
     * @return the corrected readings, in the same order and with the same frequencies.
     */
    ComplexReading[] correctReading(ComplexReading[] raw);
}
