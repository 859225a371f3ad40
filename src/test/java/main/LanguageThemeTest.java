/*
 * Tests the second language and theme end to end. The Italian bundle and the flag files are
 * checked directly. Real main windows are started through Main.start on the FX thread, driven with
 * the robot, closed through their close request, and started again to see that the choice was
 * saved in the temporary program folder. The after-each step undoes what every window leaves
 * behind: the default locale and its polling thread.
 */
package main;

import static guiManager.chartManagement.ChartsTest.answer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The second language and the second theme: their files, and switching to them in the main window.
 */
@ExtendWith(ApplicationExtension.class)
class LanguageThemeTest {
    /**
     * The locale the tests started with, which Main.start and the language switch replace.
     */
    private static final Locale systemLocale = Locale.getDefault();

    /**
     * Puts the locale back and stops the board polling of every main window the test made, the reloaded ones too.
     */
    @AfterEach
    void stop() {
        // Restoring the default locale keeps one test's language switch from changing which bundle
        // and display names the next test gets.
        Locale.setDefault(systemLocale);
        // The test holds no reference to the controllers of windows rebuilt by a language switch,
        // so their polling threads are found by stack instead: any thread currently inside a
        // lambda of Controller.initialize is interrupted.
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            if (Arrays.stream(stack).anyMatch(frame -> frame.getClassName().equals(Controller.class.getName())
                    && frame.getMethodName().startsWith("lambda$initialize"))) thread.interrupt();
        });
    }

    /**
     * Starts the program's window as the program does.
     * @return the window's stage.
     */
    private static Stage start() {
        // A Stage may only be made on the FX application thread, so the start runs there via
        // asyncFx while the test thread waits and takes the stage back.
        return WaitForAsyncUtils.waitFor(WaitForAsyncUtils.asyncFx(() -> {
            Stage started = new Stage();
            new Main().start(started);
            return started;
        }));
    }

    /**
     * Closes a window as its close button does.
     * @param robot the test's robot.
     * @param stage the window's stage.
     */
    private static void close(FxRobot robot, Stage stage) {
        robot.interact(() -> {
            // Stage.close alone fires no close request, so the event is fired first to run
            // whatever close handling the window set.
            stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
            stage.close();
        });
    }

    /**
     * Finds a main window's language selector.
     * @param stage the window's stage.
     * @return the selector.
     */
    @SuppressWarnings("unchecked")
    private static ComboBox<Main.Language> selector(Stage stage) {
        // The lookup goes by the FXML id and returns a plain Node, hence the unchecked cast; it is
        // repeated on each call because a reload replaces the root.
        return (ComboBox<Main.Language>) stage.getScene().getRoot().lookup("#languageSelector");
    }

    /**
     * Opens a main window's language selector and clicks a language in its list.
     * @param robot the test's robot.
     * @param stage the window's stage.
     * @param name the language's name as the list shows it.
     */
    private static void choose(FxRobot robot, Stage stage, String name) {
        // The popup is opened on the FX thread; clickOn then finds the list cell by its text, so
        // the name must match the shown text exactly.
        robot.interact(() -> selector(stage).show());
        robot.clickOn(name);
    }

    /**
     * The Italian bundle has every English key and no other, so no text of the window is missing in it.
     */
    @Test
    void italianHasEveryKey() {
        // Comparing whole key sets catches a key missing from either side, not only from the
        // Italian one.
        assertEquals(ResourceBundle.getBundle("lang.en-US", Locale.US).keySet(),
                ResourceBundle.getBundle("lang.it-IT", Locale.ITALY).keySet());
    }

    /**
     * Both languages are found, each with its flag.
     */
    @Test
    void languagesHaveFlags() {
        Map<String, String> flags = new HashMap<>();
        for (Main.Language language : Main.getAvailableLanguages()) {
            String flag = language.getFlagImageFile().getPath();
            // Only the file name after the last slash is kept, so a path ending in "/it-IT.png" is
            // stored as "it-IT.png" under the tag "it-IT".
            flags.put(language.getLanguageLocale().toLanguageTag(), flag.substring(flag.lastIndexOf('/') + 1));
        }
        // Exact equality means a third language, or a missing one, fails the test as well.
        assertEquals(Map.of("en-US", "en-US.png", "it-IT", "it-IT.png"), flags);
    }

    /**
     * Choosing Italian asks first; No keeps English, Yes reloads the window in Italian, sweep mode names included,
     * and the next start opens in Italian.
     * @param robot the test's robot.
     * @throws Exception on any error.
     */
    @Test
    void switchLanguageAsksReloadsAndIsKept(FxRobot robot) throws Exception {
        TestFolder.use();
        // A fresh program folder and a saved English choice make the start independent of earlier
        // tests and of the machine's locale.
        Main.updateLanguageSaveFile(Locale.US);
        Stage stage = start();
        Parent english = stage.getScene().getRoot();
        ResourceBundle italian = ResourceBundle.getBundle("lang.it-IT", Locale.ITALY);
        // getDisplayLanguage names the language in the default locale now in force, which gives
        // the text the English window's list shows.
        String italianName = Locale.ITALY.getDisplayLanguage();
        choose(robot, stage, italianName);
        // The warning is expected in Italian, the language being switched to. No must leave both
        // the root object and the selector's value as they were.
        assertEquals(italian.getString("main.language.update.warning"), answer(robot, ButtonType.NO));
        assertSame(english, stage.getScene().getRoot());
        assertEquals(Locale.US, selector(stage).getValue().getLanguageLocale());
        choose(robot, stage, italianName);
        answer(robot, ButtonType.YES);
        // A different root object proves the window was rebuilt rather than relabelled.
        assertNotSame(english, stage.getScene().getRoot());
        assertEquals(Locale.ITALY, selector(stage).getValue().getLanguageLocale());
        assertTrue(robot.lookup(italian.getString("main.sweepSettings.title")).tryQuery().isPresent());
        // Index 1 of the shared mode names is the reflection mode, so these names are reloaded
        // with the language too.
        assertEquals(italian.getString("main.sweepSettings.sampleMode.reflection"), Main.sweepModes[1]);
        close(robot, stage);
        // A second start in the same folder reads the saved language, so Italian here shows the
        // choice was written out.
        Stage next = start();
        assertEquals(Locale.ITALY, selector(next).getValue().getLanguageLocale());
        close(robot, next);
    }

    /**
     * The dark theme chosen in the Themes menu darkens the window's root and is used at the next start.
     * @param robot the test's robot.
     * @throws Exception on any error.
     */
    @Test
    void darkThemeAppliedAndKept(FxRobot robot) throws Exception {
        TestFolder.use();
        Main.updateLanguageSaveFile(Locale.US);
        Stage stage = start();
        ResourceBundle english = ResourceBundle.getBundle("lang.en-US", Locale.US);
        // The menu path uses the English strings because the window started in English; the theme
        // entry is matched by its shown text.
        robot.clickOn(english.getString("main.menu.file")).clickOn(english.getString("main.menu.file.themes"))
                .clickOn("dark");
        URL dark = Main.class.getResource(Main.stylesheetsPath + "/dark.css");
        Parent root = stage.getScene().getRoot();
        // A single entry means the dark sheet replaced the default one rather than being added to
        // it.
        assertEquals(List.of(dark.toExternalForm()), root.getStylesheets());
        // This assumes the root's first background fill is a plain Color; a brightness under 0.3
        // stands for a dark background.
        assertTrue(((Color) ((Region) root).getBackground().getFills().get(0).getFill()).getBrightness() < 0.3);
        close(robot, stage);
        Stage next = start();
        assertEquals(List.of(dark.toExternalForm()), next.getScene().getRoot().getStylesheets());
        close(robot, next);
    }
}
