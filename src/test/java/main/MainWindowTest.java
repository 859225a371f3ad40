/*
 * Tests the main window's New, Save, Quit and About handlers without Main.start: the FXML is
 * loaded with the English bundle into the test's stage. Before each test, the static state the
 * handlers read is reset: program folder, reading list, output file and the controller's unsaved
 * flag. Handlers that raise alerts are queued on the FX thread while the test thread answers the
 * alerts through ChartsTest. The reading list, output file and labels are checked afterwards, and
 * each test ends with the shutdown routine to stop the window's polling.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dataManager.BoardReading;
import dataManager.GraphData;
import dataManager.OutputData;

import guiManager.chartManagement.ChartsTest;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The main window's file jobs and About dialog, through its FXML loaded as Main.start loads it.
 */
@ExtendWith(ApplicationExtension.class)
class MainWindowTest {
    /**
     * Language strings of the window.
     */
    private final ResourceBundle language = ResourceBundle.getBundle("lang.en-US", Locale.US);
    /**
     * The window's controller.
     */
    private Controller window;
    /**
     * The window's stage.
     */
    private Stage stage;

    /**
     * Shows the main window over a new program folder, with no readings and no output file.
     * @param stage the test's stage.
     * @throws Exception on any error.
     */
    @Start
    void start(Stage stage) throws Exception {
        // Readings, the open output file and the unsaved flag are all static and would otherwise
        // carry over from an earlier test.
        TestFolder.use();
        Main.clearBoardReading();
        OutputData.close();
        setUnsaved(false);
        FXMLLoader loader = new FXMLLoader();
        // Setting the bundle lets the FXML's key texts resolve, so the window shows the English
        // strings the tests look up.
        loader.setResources(language);
        Parent root = loader.load(getClass().getResource(Main.mainWindowFXMLPath).openStream());
        window = loader.getController();
        // The default theme is applied as Main.start would; the About test relies on it for the
        // root background.
        window.setStyleSheet(getClass().getResource(Main.stylesheetsPath + Main.defaultStyleSheet));
        stage.setScene(new Scene(root, 1200, 700));
        stage.show();
        this.stage = stage;
    }

    /**
     * Stops the window's board polling.
     * @throws Exception if the flag can't be reset.
     */
    @AfterEach
    void stop() throws Exception {
        // The flag is cleared first so the shutdown routine does not stop on a save prompt that
        // nobody answers.
        setUnsaved(false);
        window.applicationShutdownRoutine(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    /**
     * Sets the flag a finished sweep sets.
     * @param unsaved the new flag.
     * @throws Exception if the field can't be reached.
     */
    private static void setUnsaved(boolean unsaved) throws Exception {
        // The flag is a private static field of Controller, so it is reached by reflection and set
        // with a null target.
        Field flag = Controller.class.getDeclaredField("readingNotSaved");
        flag.setAccessible(true);
        flag.set(null, unsaved);
    }

    /**
     * Makes a one-port reflection reading.
     * @param dB the dB value of its points.
     * @return the reading.
     */
    private static BoardReading reading(double dB) {
        // Two points, at 1 MHz and 2 MHz, share the given dB value.
        return new BoardReading(new GraphData[] {new GraphData(1000000, dB, 10), new GraphData(2000000, dB, 20)}, 1);
    }

    /**
     * Loads an unsaved main reading whose output file has vanished, so that saving it fails.
     * @throws Exception on any error.
     */
    private static void unsavedReadingOfAVanishedFile() throws Exception {
        File output = new File(Main.getProgramFolderPath() + Main.savesFolderName, "gone.s1p");
        // The file is written and becomes the open output file; deleting it afterwards leaves
        // OutputData naming a file that a save can no longer reach.
        OutputData.saveAs(output, reading(-1));
        assertTrue(output.delete());
        // The -3 dB main reading differs from the -1 dB one on disk, and the flag makes it count
        // as unsaved.
        Main.addBoardReading(reading(-3), true);
        setUnsaved(true);
    }

    /**
     * Runs a handler that shows an alert, answers the alert and waits for the handler to end.
     * @param robot the test's robot.
     * @param handler the handler.
     * @param answer the button to click.
     * @return the alert's text.
     * @throws Exception if no alert shows up in time.
     */
    private String answer(FxRobot robot, Runnable handler, ButtonType answer) throws Exception {
        // runLater returns at once, leaving the test thread free to answer the alert that the
        // handler raises on the FX thread.
        Platform.runLater(handler);
        return ChartsTest.answer(robot, answer);
    }

    /**
     * New asks to save unsaved data; Cancel, or Yes with a save that fails, keeps everything, No clears the
     * readings and the output file.
     * @param robot the test's robot.
     * @throws Exception on any error.
     */
    @Test
    void newAsksThenClears(FxRobot robot) throws Exception {
        unsavedReadingOfAVanishedFile();
        assertEquals(language.getString("main.file.save.readingPresentPrompt"),
                answer(robot, window::newFileCalled, ButtonType.CANCEL));
        assertEquals(1, Main.getBoardReadingAmount());
        answer(robot, window::newFileCalled, ButtonType.YES);
        // Yes tries to save into the vanished file. The error alert that follows is answered
        // through the same helper, using a handler that does nothing.
        answer(robot, () -> {}, ButtonType.CLOSE); // the save's error
        assertEquals(1, Main.getBoardReadingAmount());
        answer(robot, window::newFileCalled, ButtonType.NO);
        // No drops the reading and closes the output file, and the label then reports it as
        // unavailable.
        assertEquals(0, Main.getBoardReadingAmount());
        assertEquals(language.getString("main.file.output.unavailable"), window.outputFileText.getText());
    }

    /**
     * Save writes the main reading into the open output file; a vanished output file is closed and the data
     * becomes unsaved, so the next save goes through Save As.
     * @param robot the test's robot.
     * @throws Exception on any error.
     */
    @Test
    void saveWritesTheOutputFile(FxRobot robot) throws Exception {
        File output = new File(Main.getProgramFolderPath() + Main.savesFolderName, "out.s1p");
        // out.s1p is first written at -1 dB and stays the open output file, while the main reading
        // is at -7 dB.
        OutputData.saveAs(output, reading(-1));
        Main.addBoardReading(reading(-7), true);
        // The confirmation must end with the quoted absolute path of the file written.
        assertTrue(answer(robot, window::saveFileCalled, ButtonType.OK).endsWith("'" + output.getAbsolutePath() + "'"));
        // Point 1 of parameter 0 reads back at -7 dB, showing the file now holds the main reading
        // rather than the -1 dB one.
        assertEquals(-7, OutputData.readFrom(output, () -> -1).getReading()[0][1].getdB());
        assertEquals(language.getString("main.sweepSettings.data.saved"), window.outputFileLabel.getText());
        assertTrue(output.delete());
        // With the file deleted, Save reports it unavailable, clears the output path and marks the
        // data unsaved, so the next Save goes through Save As.
        assertTrue(answer(robot, window::saveFileCalled, ButtonType.CLOSE)
                .startsWith(language.getString("main.file.save.notAvailErr")));
        assertEquals(null, OutputData.getOutputPath());
        assertEquals(language.getString("main.sweepSettings.data.unsaved"), window.outputFileLabel.getText());
    }

    /**
     * Quit and closing the window ask to save unsaved data; Cancel, or Yes with a save that fails, keeps the
     * window, No lets it close.
     * @param robot the test's robot.
     * @throws Exception on any error.
     */
    @Test
    void quitAsksToSave(FxRobot robot) throws Exception {
        unsavedReadingOfAVanishedFile();
        // Cancel on Quit must leave the window showing.
        answer(robot, window::quitApplicationCalled, ButtonType.CANCEL);
        assertTrue(stage.isShowing());
        answer(robot, window::quitApplicationCalled, ButtonType.YES);
        answer(robot, () -> {}, ButtonType.CLOSE); // the save's error
        assertTrue(stage.isShowing());
        // Each call gets a fresh event, since consuming it is how the routine keeps the window
        // open, and that state is checked afterwards.
        WindowEvent kept = new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST);
        assertEquals(language.getString("main.file.quit.savePrompt"),
                answer(robot, () -> window.applicationShutdownRoutine(kept), ButtonType.CANCEL));
        assertTrue(kept.isConsumed());
        WindowEvent closed = new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST);
        answer(robot, () -> window.applicationShutdownRoutine(closed), ButtonType.NO);
        // After No the event stays unconsumed, so a real close request would go ahead.
        assertFalse(closed.isConsumed());
    }

    /**
     * Help, About shows the dialog with the logo toned from the theme's root background.
     * @param robot the test's robot.
     * @throws Exception on any error.
     */
    @Test
    void aboutShowsTonedLogo(FxRobot robot) throws Exception {
        robot.clickOn(language.getString("main.menu.help")).clickOn(language.getString("main.menu.help.about"));
        // The dialog appears asynchronously, so the lookup is polled for up to 15 seconds.
        WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, () -> robot.lookup(".dialog-pane").tryQuery().isPresent());
        DialogPane about = robot.lookup(".dialog-pane").queryAs(DialogPane.class);
        // The test takes this as the default theme's root background.
        Color background = Color.web("#f4f4f4");
        // This is a weighted sum of the channels. #f4f4f4 has 244/255 ≈ 0.9569 in each channel,
        // and the weights add up to 1, so the luminance is 0.9569.
        double luminance = 0.2126 * background.getRed() + 0.7152 * background.getGreen() + 0.0722 * background.getBlue();
        // Expected brightness: 0.3 - 0.83 * 0.9569 ≈ -0.4942, compared within 1e-9.
        assertEquals(0.3 - 0.83 * luminance, ((ColorAdjust) about.getGraphic().getEffect()).getBrightness(), 1e-9);
        // Closing the dialog keeps it from lingering into the after-each shutdown.
        robot.clickOn((Node) about.lookupButton(ButtonType.OK));
    }
}
