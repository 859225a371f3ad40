package dataManager;

import exceptions.NoCalibrationDataException;

/**
 * SKELETON (issue 6).
 */
public interface ICalibrationData {
    static ICalibrationData findCalibrationValue(ICalibrationData[] data, long frequency) throws NoCalibrationDataException {
        throw new NoCalibrationDataException("issue 6");
    }
    long getFrequency();
    ComplexReading[] correctReading(ComplexReading[] raw);
}
