/*
 * Tests Main directly in two ways. First, a real start and close shows which stylesheet a saved
 * theme gives. Second, the static reading list shared by the windows is driven through its add,
 * remove and index calls in one traced order.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dataManager.BoardReading;
import dataManager.GraphData;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import javafx.scene.Parent;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The program's start and the rules of the reading list shared by the windows.
 */
@ExtendWith(ApplicationExtension.class)
class MainTest {
    /**
     * Starts the program's window as the program does, then closes it.
     * @param robot the test's robot.
     * @return the window's root.
     */
    private static Parent startAndClose(FxRobot robot) {
        // As the program does, the stage is made and started on the FX thread while the test
        // thread waits for it.
        Stage stage = WaitForAsyncUtils.waitFor(WaitForAsyncUtils.asyncFx(() -> {
            Stage started = new Stage();
            new Main().start(started);
            return started;
        }));
        assertTrue(stage.isShowing());
        robot.interact(() -> {
            // Firing the close request first runs the window's close handling, which Stage.close
            // alone skips.
            stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
            stage.close();
        });
        // The scene stays readable after closing, so the root's stylesheets can still be checked.
        return stage.getScene().getRoot();
    }

    /**
     * A start shows the main window in the theme a former run saved, and falls back to the default theme
     * when the saved one is no stylesheet.
     * @param robot the test's robot.
     * @throws Exception on any error.
     */
    @Test
    void startAppliesTheSavedTheme(FxRobot robot) throws Exception {
        File folder = TestFolder.use();
        File theme = new File(folder, "saved.css");
        Files.writeString(theme.toPath(), ".root { -fx-background-color: #202020; }");
        URL themeURL = theme.toURI().toURL();
        // The saved theme is an existing .css file, so the first start must use it as its only
        // sheet.
        Main.saveStyleSheet(themeURL);
        assertEquals(List.of(themeURL.toExternalForm()), startAndClose(robot).getStylesheets());
        // The .txt file is never even written; the start must fall back to the default sheet from
        // the program's stylesheets folder.
        Main.saveStyleSheet(new File(folder, "notes.txt").toURI().toURL());
        URL defaultTheme = Main.class.getResource(Main.stylesheetsPath + Main.defaultStyleSheet);
        assertEquals(List.of(defaultTheme.toExternalForm()), startAndClose(robot).getStylesheets());
    }

    /**
     * A new main reading replaces the main one in place, others are appended, a reading of another sweep
     * mode is refused, and removals keep the main index on the main reading or clear it.
     */
    @Test
    void readingListRules() {
        // The reading list is static and outlives each test, so it is cleared both before and
        // after.
        Main.clearBoardReading();
        BoardReading[] readings = new BoardReading[4];
        for (int make = 0; make < readings.length; make++) {
            // Every reading has mode 1 and one point whose dB value is its own index, so each one
            // is distinct.
            readings[make] = new BoardReading(new GraphData[] {new GraphData(1000, make, 0)}, 1);
        }
        Main.addBoardReading(readings[0], false);
        Main.addBoardReading(readings[1], true);
        Main.addBoardReading(readings[2], false);
        // Trace: r0 gives [r0]; r1 as main gives [r0, r1] with index 1; r2 gives [r0, r1, r2]; r3
        // as main replaces r1 in place, giving [r0, r3, r2].
        Main.addBoardReading(readings[3], true);
        assertEquals(3, Main.getBoardReadingAmount());
        assertEquals(1, Main.getMainBoardReadingIndex());
        assertSame(readings[3], Main.getBoardReading(1));
        assertThrows(IllegalArgumentException.class,
                () -> Main.addBoardReading(new BoardReading(new GraphData[] {new GraphData(1000, 0, 0)}, 0), false));
        // Removing r0 leaves [r3, r2], and the main index follows r3 down to 0.
        Main.removeBoardReading(0);
        assertEquals(0, Main.getMainBoardReadingIndex());
        assertSame(readings[2], Main.getBoardReading(1));
        // Removing the main reading itself leaves [r2] and clears the index to -1.
        Main.removeBoardReading(0);
        assertEquals(-1, Main.getMainBoardReadingIndex());
        assertSame(readings[2], Main.getBoardReading(0));
        // Index 1 is past the end of a list holding one reading.
        assertThrows(IllegalArgumentException.class, () -> Main.removeBoardReading(1));
        Main.clearBoardReading();
    }
}
