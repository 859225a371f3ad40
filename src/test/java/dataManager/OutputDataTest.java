/*
 * Checks that Touchstone files written by OutputData.saveAs and save come back the same through
 * read and readFrom, in dB and RI, one-port and two-port, and that bad files are refused.
 * OutputData holds the current output file and the recent files list as static state. Every test
 * therefore starts from a new program folder with no output file open. The file read without a
 * path is the one the last saveAs or open made current. The recent files list is written to disk
 * as files are opened and read back by readLastFilesFile.
 */
package dataManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import exceptions.FileException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import main.Main;
import main.TestFolder;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Touchstone files: what Save and Save As write comes back from Open, in dB and RI, one-port and two-port.
 */
class OutputDataTest {
    /**
     * The saves folder of the temporary program folder.
     */
    private File saves;

    /**
     * Uses a new program folder with no output file.
     * @throws IOException if the folder can't be made.
     */
    @BeforeEach
    void useFolder() throws IOException {
        // TestFolder.use gives a new program folder each time, so files saved by earlier tests are
        // not in this saves folder.
        saves = new File(TestFolder.use(), Main.savesFolderName);
        // Closes any output file left open by an earlier test; otherwise getOutputPath and read
        // would see that file.
        OutputData.close();
    }

    /**
     * Writes a file into the saves folder.
     * @param contents the file's text.
     * @return the file.
     * @throws IOException if it can't be written.
     */
    private File write(String contents) throws IOException {
        // Every call writes the same name, so each call overwrites the file of the previous one.
        File file = new File(saves, "hand.s1p");
        Files.writeString(file.toPath(), contents);
        return file;
    }

    /**
     * Save As makes, opens and fills the file, which reads back as it was saved, with its sweep mode from
     * the type comment; the recent files list written on the way is read back at the next start, newest first, and a
     * full list that loses an entry keeps the other nine.
     * @throws IOException on any error.
     */
    @Test
    void onePortRoundTripAndRecentFiles() throws IOException {
        // Two points with distinct frequencies, levels and phases, so a swapped or dropped column
        // fails one of the assertions below.
        GraphData[] points = {new GraphData(1000000, -3.25, 45.5), new GraphData(2000000, -10.0, -170.125)};
        File first = new File(saves, "first.s1p");
        File second = new File(saves, "second.s1p");
        // Both files are saved with the same points but different sweep modes (1, then 0), so the
        // mode read back shows which file was read.
        OutputData.saveAs(first, new BoardReading(points, 1));
        OutputData.saveAs(second, new BoardReading(points, 0));
        // The last saveAs made second the current output file, so read without a path must read
        // second, not first.
        assertEquals(second.getAbsolutePath(), OutputData.getOutputPath());
        // The supplier fails the test if it is called, which proves the mode came from the file's
        // type comment and not from asking.
        BoardReading read = OutputData.read(() -> {
            throw new AssertionError("the type comment gives the sweep mode");
        });
        assertEquals(0, read.getSweepMode());
        assertEquals(second.getAbsolutePath(), read.getFileName());
        for (int point = 0; point < points.length; point++) {
            assertEquals(points[point].getFrequency(), read.getReading()[0][point].getFrequency());
            assertEquals(points[point].getdB(), read.getReading()[0][point].getdB());
            assertEquals(points[point].getPhase(), read.getReading()[0][point].getPhase());
        }
        // Empties the in-memory list so that only what readLastFilesFile loads from disk can fill
        // it.
        OutputData.lastFiles = new File[10];
        OutputData.readLastFilesFile();
        // Each saveAs put its file at the front, so the list begins with second, then first.
        assertEquals(List.of(second, first), Arrays.asList(OutputData.getLastFiles()).subList(0, 2));
        List<File> opened = new ArrayList<>();
        // Twelve files are opened, two more than the ten the list holds; opened is kept newest
        // first, in the same order as the list.
        for (int file = 0; file < 12; file++) {
            opened.add(0, new File(saves, file + ".s1p"));
            opened.get(0).createNewFile();
            OutputData.open(opened.get(0));
        }
        // After the loop the list holds opened[0..9]; removing opened[5] from both leaves nine
        // entries, which are opened[0..8] in the same order.
        OutputData.deleteFromLastFiles(opened.remove(5));
        assertEquals(opened.subList(0, 9), Arrays.stream(OutputData.getLastFiles()).filter(Objects::nonNull).toList());
    }

    /**
     * An RI file with a kHz header and a decimal frequency is read as dB and phase in Hz; without a type comment the
     * sweep mode is asked.
     * @throws IOException on any error.
     */
    @Test
    void riFileWithoutTypeAsksTheMode() throws IOException {
        // The kHz header scales frequencies by 1000, so 1 becomes 1000 Hz and 2.5 becomes 2500 Hz.
        // The RI pairs become dB and phase: 0.6 + 0.8i has magnitude 1, so 0 dB, and phase
        // atan2(0.8, 0.6). 0 - 0.1i has magnitude 0.1, so 20·log10(0.1) = -20 dB, and phase -90
        // degrees.
        File file = write("! no type\n# kHz S RI R 50\n1 0.6 0.8\n2.5 0 -0.1\n");
        // The file has no type comment, so readFrom asks the supplier; it answers 1, which becomes
        // the reading's sweep mode.
        BoardReading read = OutputData.readFrom(file, () -> 1);
        assertEquals(1, read.getSweepMode());
        assertEquals(1000, read.getReading()[0][0].getFrequency());
        assertEquals(0, read.getReading()[0][0].getdB(), 1e-9);
        assertEquals(Math.toDegrees(Math.atan2(0.8, 0.6)), read.getReading()[0][0].getPhase(), 1e-9);
        assertEquals(2500, read.getReading()[0][1].getFrequency());
        assertEquals(-20, read.getReading()[0][1].getdB(), 1e-9);
        assertEquals(-90, read.getReading()[0][1].getPhase(), 1e-9);
        // A supplier answering -1 is refused with IllegalArgumentException rather than producing a
        // reading.
        assertThrows(IllegalArgumentException.class, () -> OutputData.readFrom(file, () -> -1));
    }

    /**
     * A two-port reading is written in Touchstone order S11 S21 S12 S22 and comes back in program order
     * S11 S12 S21 S22.
     * @throws IOException on any error.
     */
    @Test
    void twoPortComesBackInProgramOrder() throws IOException {
        // The dB values encode each parameter's position (-11 for S11, -12 for S12 and so on), and
        // each phase equals its program index 0 to 3.
        double[] dB = {-11, -12, -21, -22};
        GraphData[][] parameters = new GraphData[4][];
        for (int parameter = 0; parameter < 4; parameter++) {
            parameters[parameter] = new GraphData[] {new GraphData(5000, dB[parameter], parameter)};
        }
        File file = new File(saves, "two.s2p");
        OutputData.saveAs(file, new BoardReading(parameters));
        List<String> lines = Files.readAllLines(file.toPath());
        // Touchstone order puts S21 (program index 2, phase 2.0) before S12 (index 1, phase 1.0),
        // so the line reads S11, S21, S12, S22.
        assertEquals("5000 -11.0 0.0 -21.0 2.0 -12.0 1.0 -22.0 3.0", lines.get(lines.size() - 1).trim());
        BoardReading read = OutputData.readFrom(file, () -> 0);
        // The two-port file reads back with sweep mode -1, not the 0 the supplier gives.
        assertEquals(-1, read.getSweepMode());
        for (int parameter = 0; parameter < 4; parameter++) {
            assertEquals(dB[parameter], read.getReading()[parameter][0].getdB());
            assertEquals(parameter, read.getReading()[parameter][0].getPhase());
        }
    }

    /**
     * Empty files, files without a header, unsupported headers, bad or mixed data lines and headers without
     * data are refused; saving into a file that vanished fails with the FileException Save relies on.
     * @throws IOException on any error.
     */
    @Test
    void badFilesAreRefused() throws IOException {
        // In order, these are an empty file and a file with no header line. Then come an MA format
        // header and a reference resistance of 75 instead of 50. Then a non-numeric value, a
        // nine-column two-port line after a three-column one-port line, and a header with no data
        // lines.
        String[] bad = {
                "",
                "! comment only\n1000 1 2\n",
                "# Hz S MA R 50\n1000 1 2\n",
                "# Hz S dB R 75\n1000 1 2\n",
                "# Hz S dB R 50\n1000 x 2\n",
                "# Hz S dB R 50\n1000 1 2\n2000 1 2 3 4 5 6 7 8\n",
                "# Hz S dB R 50\n"
        };
        for (String contents : bad) {
            File file = write(contents);
            // The contents are passed as the assertion message, so a failure names the case that
            // was accepted.
            assertThrows(IOException.class, () -> OutputData.readFrom(file, () -> 0), contents);
        }
        // Opening the empty file makes it the current output file, so the save below writes to it
        // without being given a path.
        File gone = write("");
        OutputData.open(gone);
        // With the file deleted, save must report the loss as FileException, not as a plain
        // IOException.
        gone.delete();
        assertThrows(FileException.class, () -> OutputData.save(new BoardReading(new GraphData[] {new GraphData(1, 0, 0)}, 0)));
    }
}
