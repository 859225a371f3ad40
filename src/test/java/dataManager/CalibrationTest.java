/*
 * Checks the calibration classes against readings built from known error terms: a correction must
 * give back the true value to within 1e-9. Further tests cover picking the nearest calibration
 * point inside the span, rejecting files of the wrong kind while keeping the loaded calibrations,
 * and an end-to-end two-port sweep through a simulated board whose corrected S-parameters must
 * match a resonator's.
 */
package dataManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import deviceDriver.DriverLoader;
import deviceDriver.DriverLoaderTest;
import deviceDriver.IDeviceDriver;

import exceptions.NoCalibrationDataException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import main.Main;
import main.TestFolder;

import org.junit.jupiter.api.Test;

/**
 * The calibration error models, the choice of a point and the calibration files.
 */
class CalibrationTest {
    private static final long F = 1000;

    /** A complex value at frequency F. */
    private static ComplexReading c(double re, double im) {
        return new ComplexReading(re, im, F);
    }

    /** What a port with error terms e00, e11, t reads for a true reflection g. */
    private static ComplexReading port(ComplexReading e00, ComplexReading e11, ComplexReading t, ComplexReading g) {
        // The one-port error model: the measured value is e00 + t·g / (1 − e11·g). For g = 0
        // (load) it gives e00 alone.
        return ComplexMath.add(e00, ComplexMath.divide(ComplexMath.multiply(t, g),
                ComplexMath.subtract(c(1, 0), ComplexMath.multiply(e11, g))));
    }

    private static void assertNear(ComplexReading expected, ComplexReading actual) {
        // Real and imaginary parts must match to 1e-9, and the frequency must match exactly.
        assertEquals(expected.getReal(), actual.getReal(), 1e-9);
        assertEquals(expected.getImaginary(), actual.getImaginary(), 1e-9);
        assertEquals(expected.getFrequency(), actual.getFrequency());
    }

    private static final ComplexReading E00 = c(0.1, -0.05), E11 = c(0.2, 0.1), T = c(0.7, -0.3);
    private static final ComplexReading G = c(0.3, 0.4), S21 = c(0.5, -0.2), TRACK = c(0.6, 0.25);

    @Test
    void oneportReflectionAndTransmissionComeBackToTrueValues() {
        // The three standards go in as open (1), short (−1) and load (0), each measured through
        // the same error terms.
        ReflectionCalibrationPoint reflection = new ReflectionCalibrationPoint(port(E00, E11, T, c(1, 0)),
                port(E00, E11, T, c(-1, 0)), port(E00, E11, T, c(0, 0)));
        assertNear(G, reflection.correctReading(new ComplexReading[] {port(E00, E11, T, G)})[0]);
        TransmissionCalibrationPoint transmission = new TransmissionCalibrationPoint(TRACK);
        // The transmission reading is S21 times the tracking, so the correction must divide the
        // tracking back out.
        assertNear(S21, transmission.correctReading(new ComplexReading[] {ComplexMath.multiply(S21, TRACK)})[0]);
    }

    @Test
    void twoPortCorrectsEachParameterWithItsOwnTerms() {
        ComplexReading e00b = c(-0.08, 0.02), e11b = c(0.05, -0.15), tb = c(0.9, 0.1), trackReverse = c(0.4, -0.1);
        ComplexReading g2 = c(-0.2, 0.6), s12 = c(0.1, 0.3);
        ComplexReading[][] standards = new ComplexReading[3][];
        double[] ideal = {1, -1, 0};
        for (int standard = 0; standard < 3; standard++) {
            ComplexReading g = c(ideal[standard], 0);
            // Each standard is measured on port 1 and port 2 with different terms; the zero S12
            // and S21 entries of the standards must not disturb the reflection terms.
            standards[standard] = new ComplexReading[] {port(E00, E11, T, g), c(0, 0), c(0, 0), port(e00b, e11b, tb, g)};
        }
        // The through holds the reverse tracking at index 1 and the forward tracking at index 2,
        // matching the order S11, S12, S21, S22.
        DualPortCalibrationPoint point = new DualPortCalibrationPoint(standards[0], standards[1], standards[2],
                new ComplexReading[] {c(0, 0), trackReverse, TRACK, c(0, 0)});
        ComplexReading[] corrected = point.correctReading(new ComplexReading[] {port(E00, E11, T, G),
                ComplexMath.multiply(s12, trackReverse), ComplexMath.multiply(S21, TRACK), port(e00b, e11b, tb, g2)});
        assertNear(G, corrected[0]);
        assertNear(s12, corrected[1]);
        assertNear(S21, corrected[2]);
        assertNear(g2, corrected[3]);
    }

    @Test
    void findCalibrationValueTakesTheNearestPointInsideTheSpanOnly() throws NoCalibrationDataException {
        ICalibrationData[] data = new ICalibrationData[3];
        for (int i = 0; i < 3; i++) {
            // The calibration points lie at 100, 200 and 300 Hz.
            data[i] = new TransmissionCalibrationPoint(new ComplexReading(1, 0, 100 + 100 * i));
        }
        assertSame(data[0], ICalibrationData.findCalibrationValue(data, 100));
        // 170 is 30 from 200 and 70 from 100, so the middle point must be chosen.
        assertSame(data[1], ICalibrationData.findCalibrationValue(data, 170));
        assertSame(data[2], ICalibrationData.findCalibrationValue(data, 300));
        // 99 and 301 lie just outside the span, so no calibration data is found there, not even
        // the nearest point.
        assertThrows(NoCalibrationDataException.class, () -> ICalibrationData.findCalibrationValue(data, 99));
        assertThrows(NoCalibrationDataException.class, () -> ICalibrationData.findCalibrationValue(data, 301));
    }

    @Test
    void fileOfTheOtherKindOrNoCalibrationThrowsInvalidClassException() throws IOException {
        File folder = TestFolder.use();
        String single = new File(folder, "single").getPath();
        String dual = new File(folder, "dual").getPath();
        String other = new File(folder, "other").getPath();
        ICalibrationData[] points = {new TransmissionCalibrationPoint(c(1, 0))};
        // Saving a single-port file and then a dual-port file loads one calibration of each kind.
        CalibrationDataFileManager.saveSinglePort(single, points, points);
        CalibrationDataFileManager.saveDualPort(dual, points);
        try (ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(other))) {
            output.writeObject("no calibration");
        }
        // Asking for the other kind of calibration than the file holds, or reading a file holding
        // a String, must throw InvalidClassException.
        assertThrows(InvalidClassException.class, () -> CalibrationDataFileManager.getFromFile(single, true));
        assertThrows(InvalidClassException.class, () -> CalibrationDataFileManager.getFromFile(dual, false));
        assertThrows(InvalidClassException.class, () -> CalibrationDataFileManager.getFromFile(other, true));
        assertThrows(InvalidClassException.class, () -> CalibrationDataFileManager.getFromFile(other, false));
        // Plain text is not an object stream at all, so the read fails with another kind of
        // IOException.
        Files.writeString(new File(other).toPath(), "text");
        IOException text = assertThrows(IOException.class, () -> CalibrationDataFileManager.getFromFile(other, false));
        assertFalse(text instanceof InvalidClassException);
        // The failed reads left the saved calibrations loaded.
        assertEquals(single, CalibrationDataFileManager.getCalibrationDataFileNameSinglePort());
        assertEquals(dual, CalibrationDataFileManager.getCalibrationDataFileNameDualPort());
        assertTrue(CalibrationDataFileManager.isCalibrationLoadedDualPort());
        // The file named Main.calibrationDualFileName must still hold the path of the saved
        // dual-port calibration after the failed reads.
        assertEquals(dual, Files.readString(new File(folder, Main.calibrationDualFileName).toPath()));
    }

    /**
     * The two-port stand-in board swept by Main.computeSweep is corrected by a two-port calibration made from its
     * standards: the resonator reads its true S-parameters; no calibration, or a span beyond it, is refused.
     */
    @Test
    void computeSweepCorrectsTwoPortReadings() throws Exception {
        // Installs the default drivers, loads the simulated two-port board and connects it before
        // any sweep.
        File drivers = DriverLoaderTest.installDefaultDrivers();
        DriverLoader.loadDriver(new File(drivers, "SimulatedTwoPortBoard.class").getPath());
        IDeviceDriver board = DriverLoader.driver();
        board.boardConnect("bench-board");
        Main.clearBoardReading();
        // Reflection sets the static dualPortData field to null, so no dual-port calibration is
        // loaded and the next sweep must be refused.
        Field loaded = CalibrationDataFileManager.class.getDeclaredField("dualPortData");
        loaded.setAccessible(true);
        loaded.set(null, null);
        assertThrows(NoCalibrationDataException.class, () -> Main.computeSweep(-1, 90000000, 110000000, 21, () -> {}));

        // Before each sweep, the test writes which standard the simulated board measures to
        // plugged.txt.
        Path plugged = Path.of(Main.getProgramFolderPath(), "plugged.txt");
        ComplexReading[][][] standards = new ComplexReading[4][][];
        String[] words = {"open", "short", "load", "through"};
        for (int standard = 0; standard < 4; standard++) {
            Files.writeString(plugged, words[standard]);
            // 41 samples from 80 to 120 MHz give a 1 MHz step.
            board.runSweep(-1, 80000000, 120000000, 41, 0);
            standards[standard] = board.getSweepOutput();
        }
        ICalibrationData[] points = new ICalibrationData[41];
        // The sweep output is indexed [standard][parameter][sample]; each calibration point needs
        // every standard's four parameters at one sample.
        for (int sample = 0; sample < 41; sample++) {
            ComplexReading[][] at = new ComplexReading[4][4];
            for (int standard = 0; standard < 4; standard++) {
                for (int parameter = 0; parameter < 4; parameter++) {
                    at[standard][parameter] = standards[standard][parameter][sample];
                }
            }
            points[sample] = new DualPortCalibrationPoint(at[0], at[1], at[2], at[3]);
        }
        // The saved calibration is used by the following sweeps, so it is loaded as the dual-port
        // calibration as well.
        CalibrationDataFileManager.saveDualPort(new File(Main.getProgramFolderPath(), "two").getPath(), points);

        Files.writeString(plugged, "resonator");
        // 70 MHz starts below the calibrated 80 MHz, so the span is refused.
        assertThrows(NoCalibrationDataException.class, () -> Main.computeSweep(-1, 70000000, 110000000, 21, () -> {}));
        // 21 samples from 90 to 110 MHz step by 1 MHz, so sample 10 lies at 100 MHz.
        Main.computeSweep(-1, 90000000, 110000000, 21, () -> {});
        GraphData[][] reading = Main.getBoardReading(Main.getMainBoardReadingIndex()).getReading();
        // At 100 MHz the series resonator is its 40 ohm: S11 = S22 = 40 / 140, S12 = S21 = 100 / 140.
        double[] expected = {40 / 140.0, 100 / 140.0, 100 / 140.0, 40 / 140.0};
        for (int parameter = 0; parameter < 4; parameter++) {
            // 40 / 140 gives about −10.88 dB and 100 / 140 about −2.92 dB, each within 0.05 dB.
            // The phase must be within 1 of 0.
            assertEquals(20 * Math.log10(expected[parameter]), reading[parameter][10].getdB(), 0.05);
            assertEquals(0, reading[parameter][10].getPhase(), 1);
        }
    }
}
