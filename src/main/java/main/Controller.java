package main;

import dataManager.BoardReading;
import dataManager.CalibrationDataFileManager;
import dataManager.OutputData;

import deviceDriver.DriverLoader;

import exceptions.DriverException;
import exceptions.FileException;
import exceptions.NoCalibrationDataException;

import guiManager.BoardManagerController;
import guiManager.BoardSettings;
import guiManager.CalibrationFileSelector;
import guiManager.CalibrationManagerController;
import guiManager.DriverDeletionController;
import guiManager.FirmwareUpdateController;
import guiManager.GeneratorController;
import guiManager.MarkerList;
import guiManager.chartManagement.DualPortChartMgr;
import guiManager.chartManagement.IChartManager;
import guiManager.chartManagement.SinglePortChartMgr;
import guiManager.markers.ChartMarkerManager;
import guiManager.markers.IChartMarker;
import guiManager.markers.MarkerSeries;
import guiManager.markers.MarkerSeriesTitle;

import java.awt.Desktop;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextFlow;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import javax.imageio.ImageIO;

/**
 * Controller class for the main window of the program.<br>
 * Implements {@link Initializable} for the initialize method automatically called after the loading of the GUI.
 *
 */
public class Controller implements Initializable {

    /**
     * Non-null only while its window is open, and reset by the close handler, so reopening brings
     * the existing window to the front. It is static, so it outlives the new Controller that
     * updateLanguage creates.
     */
    private static Stage boardManagerWindow = null;

    private static Stage calibrationManagerWindow = null;

    private static Stage generatorWindow = null;

    private static Stage boardSettingsWindow = null;

    /**
     * Set by runSweep. forceStopSweep interrupts and joins it.
     */
    private Thread sweepThread = null;

    /**
     * Static. It is set true after every completed sweep, and promptFileSave and
     * applicationShutdownRoutine ask to save while it is true.
     */
    private static boolean readingNotSaved = false;

    /**
     * Index 0 holds the single-port manager and index 1 the dual-port one. updateCursorMarker
     * relies on that order.
     */
    private IChartManager[] chartManagers;

    /**
     * The outer list starts empty. updateLoadedFileSelectors puts the current check boxes in slot
     * 0. Both chart managers hold this same outer list.
     */
    private final ArrayList<ArrayList<CheckBox>> loadedFileSelectors = new ArrayList<>();

    public static final Color defaultdBColor = Color.BLUE;

    public static final Color defaultPhaseColor = Color.RED;

    /**
     * Number of the marker being dragged, or -1 when no marker is moving.
     */
    private int movingMarker = -1;

    /**
     * Frequency the moving marker had before the move, restored on Escape. It is -1 when no move
     * is in progress.
     */
    private long oldMovingMarkerFrequency = -1;

    /**
     * Polls the board at the saved interval until applicationShutdownRoutine interrupts it.
     */
    private Thread boardConnectionCheckingThread;

    /**
     * Volatile because the FX thread writes it and the polling thread reads it in its spin loop.
     */
    private static volatile boolean pauseBoardCheck = false;

    /**
     * While true, each finished sweep starts the next one. Failures, force stop and cancel clear
     * it.
     */
    private boolean continuousSweepFlag = false;

    /**
     * Flag indicating the status of communication with the currently loaded board
     */
    private boolean boardCommunicating = false;

    /**
     * Folder of the last file picked in chooseFile, preferred as the next starting folder.
     */
    private File lastOpenedFolder = null;

    /*
    GUI-related variables
     */

    private ResourceBundle languageBundle;

    /**
     * Static, so showAlert and every child window can apply the theme last set by setStyleSheet.
     */
    private static URL loadedStylesheet;

    /**
     * Markers in this list are numbered from 1 in list order.
     */
    private MarkerList markerList;

    @FXML public VBox root;
    @FXML public Menu openRecentFileMenu;
    @FXML public Menu themeMenu;
    @FXML public ScrollPane chartScrollPane;
    @FXML public ComboBox<Main.Language> languageSelector;

    @FXML public TextField startFrequencyInput;
    @FXML public ChoiceBox<String> startFrequencyMultiplicatorChoice;

    /**
     * Input box for the maximum limit of the range frequency
     * read by the board.
     */
    @FXML public TextField stopFrequencyInput;
    @FXML public ChoiceBox<String> stopFrequencyMultiplicatorChoice;
    @FXML public Tooltip startFrequencyTooltip;
    @FXML public Tooltip stopFrequencyTooltip;
    @FXML public TextField sampleAmountInput;
    @FXML public ChoiceBox<String> sampleModeChoice;
    @FXML public Button continuousSweepButton;
    @FXML public Button runSweepButton;
    @FXML public ProgressBar sweepProgressBar;
    @FXML public Button sweepCancelButton;
    @FXML public Label sweepTimeElapsedLabel;
    @FXML public Button forceStopSweepButton;
    @FXML public TextField calibrationPathSinglePortText;
    @FXML public TextField calibrationPathDualPortText;
    @FXML public TextField outputFileText;
    @FXML public Label outputFileLabel;
    @FXML public ImageView boardImage;
    @FXML public TextField boardVoltageText;
    @FXML public TextField driverNameText;
    @FXML public TextField boardPortText;
    @FXML public RadioButton boardConnectedIndicator;
    @FXML public Tooltip boardConnectionToolTip;
    @FXML public TextField markerFreqInput;
    @FXML public ChoiceBox<String> markerFreqMultiplicator;
    @FXML public TreeTableView<MarkerSeries> markerListTable;
    @FXML public CheckBox showCursorMarkerCheck;

    @FXML public Tab singlePortChartTab;

    /**
     * Tab containing the dual port charts.
     */
    @FXML public Tab dualPortChartTab;

    /**
     * Single port chart where the dB data is shown.
     */
    @FXML public XYChart<Number, Number> dBChart;

    /**
     * Single port chart where the phase data is shown.
     */
    @FXML public XYChart<Number, Number> phaseChart;

    /**
     * Marker pane of the single port charts.
     */
    @FXML public AnchorPane markerPane;

    @FXML public Button markerCursorDetect;
    @FXML public ImageView logoImage;
    @FXML public ImageView logoImageDualPort;
    @FXML public ContextMenu SPmarkerAddMenu;
    @FXML public ContextMenu S11markerAddMenu;
    @FXML public ContextMenu S12markerAddMenu;
    @FXML public ContextMenu S21markerAddMenu;
    @FXML public ContextMenu S22markerAddMenu;
    @FXML public VBox loadedFilesList;

    /**
     * Show/hide button for the dB/f data area of the charts.
     */
    @FXML public RadioButton dBShowButton;

    /**
     * Show/hide button for the phase/f data area of the charts.
     */
    @FXML public RadioButton phaseShowButton;

    /**
     * Minimum dB input box for the dB/f data area of the charts.
     */
    @FXML public TextField dBStartInput;

    /**
     * Maximum dB input box for the dB/f data area of the charts.
     */
    @FXML public TextField dBStopInput;

    /**
     * Minimum frequency input box of the charts.
     */
    @FXML public TextField freqRangeStartInput;
    @FXML public ChoiceBox<String> freqRangeStartMultiplicator;

    /**
     * Maximum frequency input box of the charts.
     */
    @FXML public TextField freqRangeStopInput;
    @FXML public ChoiceBox<String> freqRangeStopMultiplicator;
    @FXML public TextField phaseStartInput;
    @FXML public TextField phaseStopInput;
    @FXML public MenuButton dBRangeMenu;

    /**
     * "Phase range" button of the chart, shows different options for the range of the phase/f data area.
     */
    @FXML public MenuButton phaseRangeMenu;
    @FXML public MenuButton frequencyRangeMenu;
    /**
     * {@code AnchorPane} element containing the first four dual port charts.
     * Used to dynamically set the height of the {@code ScrollPane}.
     */
    @FXML public AnchorPane underChartAnchorPane;

    /**
     * {@code ScrollPane} element containing the first four dual port charts.
     */
    @FXML public ScrollPane underChartScrollPane;
    /**
     * <ul><li>S11 dB data area for the dual port charts.</ul>
     */
    @FXML public XYChart<Number, Number> S11dBChart;

    /**
     * <ul><li>S11 phase data area for the dual port charts.</ul>
     */
    @FXML public XYChart<Number, Number> S11phaseChart;

    /**
     * <ul><li>S12 dB data area for the dual port charts.</ul>
     */
    @FXML public XYChart<Number, Number> S12dBChart;

    /**
     * <ul><li>S12 phase data area for the dual port charts.</ul>
     */
    @FXML public XYChart<Number, Number> S12phaseChart;

    /**
     * <ul><li>S21 dB data area for the dual port charts.</ul>
     */
    @FXML public XYChart<Number, Number> S21dBChart;

    /**
     * <ul><li>S21 phase data area for the dual port charts.</ul>
     */
    @FXML public XYChart<Number, Number> S21phaseChart;

    /**
     * <ul><li>S22 dB data area for the dual port charts.</ul>
     */
    @FXML public XYChart<Number, Number> S22dBChart;

    /**
     * <ul><li>S22 phase data area for the dual port charts.</ul>
     */
    @FXML public XYChart<Number, Number> S22phaseChart;

    /**
     * <ul><li>S11 dB data area show/hide button for the dual port charts.</ul>
     */
    @FXML public RadioButton S11dBShowButton;

    /**
     * <ul><li>S11 phase data area show/hide button for the dual port charts.</ul>
     */
    @FXML public RadioButton S11phaseShowButton;

    /**
     * <ul><li>S12 dB data area show/hide button for the dual port charts.</ul>
     */
    @FXML public RadioButton S12dBShowButton;

    /**
     * <ul><li>S12 phase data area show/hide button for the dual port charts.</ul>
     */
    @FXML public RadioButton S12phaseShowButton;

    /**
     * <ul><li>S21 dB data area show/hide button for the dual port charts.</ul>
     */
    @FXML public RadioButton S21dBShowButton;

    /**
     * <ul><li>S21 phase data area show/hide button for the dual port charts.</ul>
     */
    @FXML public RadioButton S21phaseShowButton;

    /**
     * <ul><li>S22 dB data area show/hide button for the dual port charts.</ul>
     */
    @FXML public RadioButton S22dBShowButton;

    /**
     * <ul><li>S22 phase data area show/hide button for the dual port charts.</ul>
     */
    @FXML public RadioButton S22phaseShowButton;

    /**
     * <ul><li>Minimum dB input boxes for the four dB/f data areas of the dual port charts.</ul>
     */
    @FXML public TextField dBStartDPInput;

    /**
     * <ul><li>Maximum dB input boxes for the four dB/f data areas of the dual port charts.</ul>
     */
    @FXML public TextField dBStopDPInput;

    /**
     * <ul><li>Minimum frequency input box of the dual port charts.</ul>
     */
    @FXML public TextField freqStartDPInput;
    @FXML public ChoiceBox<String> freqStartDPMultiplicator;

    /**
     * <ul><li>Maximum frequency input box of the dual port charts.</ul>
     */
    @FXML public TextField freqStopDPInput;
    @FXML public ChoiceBox<String> freqStopDPMultiplicator;
    @FXML public TextField phaseStartDPInput;
    @FXML public TextField phaseStopDPInput;

    /**
     * "dB range" button of the four dual port charts.
     */
    @FXML public MenuButton DPdBRangeMenu;
    @FXML public MenuButton DPphaseRangeMenu;
    @FXML public MenuButton DPfrequencyRangeMenu;

    /**
     * Show marker on mouse movement choice button of the four dual port charts.
     */
    @FXML public CheckBox showCursorMarkerDPCheck;

    /**
     * <ul><li>S11 chart marker controls.</ul>
     */
    @FXML public AnchorPane S11markerPane;

    /**
     * <ul><li>S11 "Set marker at cursor" button.</ul>
     */
    @FXML public Button S11CursorDetect;

    /**
     * <ul><li>S12 chart marker controls.</ul>
     */
    @FXML public AnchorPane S12markerPane;

    /**
     * <ul><li>S12 "Set marker at cursor" button.</ul>
     */
    @FXML public Button S12CursorDetect;

    /**
     * <ul><li>S21 chart marker controls.</ul>
     */
    @FXML public AnchorPane S21markerPane;

    /**
     * <ul><li>S21 "Set marker at cursor" button.</ul>
     */
    @FXML public Button S21CursorDetect;

    /**
     * <ul><li>S22 chart marker controls.</ul>
     */
    @FXML public AnchorPane S22markerPane;

    /**
     * <ul><li>S22 "Set marker at cursor" button.</ul>
     */
    @FXML public Button S22CursorDetect;

    /**
     * Initializes this controller object for the main window of the program.<br>
     * This method is called automatically after the loading of the controller object.
     * @param location  The location used to resolve relative paths for the root object, or
     *             {@code null} if the location is not known.
     * @param resources The resources used to localize the root object, or {@code null} if
     *             the root object was not localized.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        languageBundle = resources;

        /*
        Filling in data into the GUI objects for selecting the sweep options
        */
        // The sweep mode names were read when Main loaded, before the saved language could be found; they follow
        // the window's language, at the start and at each language reload.
        Main.sweepModes[0] = resources.getString("main.sweepSettings.sampleMode.transmission");
        Main.sweepModes[1] = resources.getString("main.sweepSettings.sampleMode.reflection");
        sampleModeChoice.getItems().addAll(Main.sweepModes);
        // Every unit selector gets the same list, so a unit at index i means 10^(3·i) Hz
        // everywhere.
        startFrequencyMultiplicatorChoice.getItems().setAll(Main.frequencyMultiplicators);
        stopFrequencyMultiplicatorChoice.getItems().setAll(Main.frequencyMultiplicators);
        freqRangeStartMultiplicator.getItems().setAll(Main.frequencyMultiplicators);
        freqRangeStopMultiplicator.getItems().setAll(Main.frequencyMultiplicators);
        markerFreqMultiplicator.getItems().setAll(Main.frequencyMultiplicators);
        freqStartDPMultiplicator.getItems().setAll(Main.frequencyMultiplicators);
        freqStopDPMultiplicator.getItems().setAll(Main.frequencyMultiplicators);
        // The added "use marker" entry sits at index Main.frequencyMultiplicators.length.
        // removeMarker and deleteAllMarkers test that index, and userInputMultiplicatorConversion
        // returns -1 for it.
        freqRangeStartMultiplicator.getItems().add(languageBundle.getString("main.chart.freqRange.useMarker"));
        freqRangeStopMultiplicator.getItems().add(languageBundle.getString("main.chart.freqRange.useMarker"));
        freqStartDPMultiplicator.getItems().add(languageBundle.getString("main.chart.freqRange.useMarker"));
        freqStopDPMultiplicator.getItems().add(languageBundle.getString("main.chart.freqRange.useMarker"));

        /*
        Adding an event listener to listen for ESCAPE key presses to cancel marker movement.
        */
        root.sceneProperty().addListener((obs, oldScene, newScene) ->
        {
            if (newScene != null) {
                // A filter on the scene sees the key before any focused control can consume it.
                newScene.addEventFilter(KeyEvent.KEY_PRESSED, event ->
                {
                    // After a language reload another root holds the scene, and its own filter acts.
                    if (root.getScene() != newScene) return;
                    if (event.getCode() == KeyCode.ESCAPE) {
                        // Move marker to its original frequency.
                        if (movingMarker >= 0 || oldMovingMarkerFrequency >= 0) {
                            // The moving marker may have been deleted meanwhile. getByMarkerNumber
                            // then returns null and nothing is moved back.
                            IChartMarker movingMarkerObj = markerList.getByMarkerNumber(movingMarker);
                            if (movingMarkerObj != null) movingMarkerObj.updateMarker(oldMovingMarkerFrequency);
                        }

                        // -1 in both fields means no marker is being moved.
                        movingMarker = -1;
                        oldMovingMarkerFrequency = -1;
                        event.consume();
                    }

                    // Key combination to open the firmware update window.
                    if (event.isControlDown() && event.isAltDown()
                            && event.isShiftDown()
                            && event.getCode().equals(KeyCode.F)) {
                        // Ctrl+Alt+Shift+F opens the firmware update window.
                        firmwareUpdate();
                    }
                });
            }
        });

        initialiseChartManagers();
        initLanguageSelector();

        // Charts referenced by the cursor detection buttons.
        markerCursorDetect.setUserData(phaseChart);
        // The userData of these buttons is the chart whose axes convert cursor positions to
        // values.
        S11CursorDetect.setUserData(S11phaseChart);
        S12CursorDetect.setUserData(S12phaseChart);
        S21CursorDetect.setUserData(S21phaseChart);
        S22CursorDetect.setUserData(S22phaseChart);

        prepareMarkerList();

        // Dynamic height for the underChartScrollpane.
        underChartScrollPane.viewportBoundsProperty().addListener((obs, oldBounds, newBounds) -> {
            // The difference between the pane and its viewport is the horizontal scrollbar height.
            // A pane 60 px high with a 44 px viewport gives 16, so the anchor pane becomes 56.
            double scrollbarHeight = underChartScrollPane.getHeight() - newBounds.getHeight();
            underChartAnchorPane.setPrefHeight(40 + scrollbarHeight);
        });

        updateDriverImage();
        updateBoardTextBoxInfo();
        if (CalibrationDataFileManager.isCalibrationLoadedSinglePort()) {
            calibrationPathSinglePortText.setText(CalibrationDataFileManager.getCalibrationDataFileNameSinglePort());
        }
        if (CalibrationDataFileManager.isCalibrationLoadedDualPort()) {
            calibrationPathDualPortText.setText(CalibrationDataFileManager.getCalibrationDataFileNameDualPort());
        }

        try {
            // Saved limits are in Hz. Dividing by 1000000 matches the "MHz" unit selected just
            // below, so 1500000000 shows as 1500.0. After a DriverException both boxes stay empty.
            startFrequencyInput.setText(String.valueOf((double) BoardSettings.getSavedSettings().getMinFreq() / 1000000));
            stopFrequencyInput.setText(String.valueOf((double) BoardSettings.getSavedSettings().getMaxFreq() / 1000000));
        } catch (DriverException ignored) {
        }
        startFrequencyMultiplicatorChoice.setValue("MHz");
        stopFrequencyMultiplicatorChoice.setValue("MHz");
        markerFreqMultiplicator.setValue("MHz");

        // Default of 1000 samples, below the 10000 threshold at which runSweep asks for
        // confirmation.
        sampleAmountInput.setText("1000");
        // Preselects the entry at index 1 of Main.sweepModes.
        sampleModeChoice.getSelectionModel().select(1);

        // Disables the sweep mode choice for boards that do not report exactly one port.
        updatePortOperatingMode();
        updateRecentFilesMenu();
        updateThemeList();

        // Start board checking thread.
        boardConnectionCheckingThread = new Thread(() ->
        {
            // Endless loop. It ends only when applicationShutdownRoutine interrupts the thread
            // during its sleep.
            while (true) {
                if (pauseBoardCheck) {
                    // While paused, this thread spins without sleeping and makes no driver call.
                    // Callers of setBoardCheckPaused get exclusive use of the driver from this
                    // thread's side.
                    Thread.onSpinWait();
                    continue;
                }

                checkBoardConnection();

                try {
                    // The pause between checks comes from the saved board settings and is in
                    // milliseconds, as Thread.sleep expects.
                    Thread.sleep(BoardSettings.getSavedSettings().getLifeBeatDutyCycle());
                } catch (InterruptedException e) {
                    // An interrupt that arrives during the sleep ends the thread.
                    return;
                }
            }
        });
        boardConnectionCheckingThread.start();
    }

    private void initialiseChartManagers() {
        chartManagers = new IChartManager[2];
        chartManagers[0] = new SinglePortChartMgr(dBChart, phaseChart, markerPane, dBShowButton,
                phaseShowButton, loadedFileSelectors,

                // Range input objects
                dBStartInput, dBStopInput, phaseStartInput, phaseStopInput, freqRangeStartInput,
                freqRangeStartMultiplicator, freqRangeStopInput, freqRangeStopMultiplicator,

                // Cursor marker check box
                showCursorMarkerCheck,

                // Range menus and marker creation menu
                dBRangeMenu, phaseRangeMenu, frequencyRangeMenu,  SPmarkerAddMenu);

        chartManagers[1] = new DualPortChartMgr(S11dBChart, S11phaseChart, S12dBChart, S12phaseChart,
                S21dBChart, S21phaseChart, S22dBChart, S22phaseChart, S11dBShowButton, S11phaseShowButton,
                S12dBShowButton, S12phaseShowButton, S21dBShowButton, S21phaseShowButton,
                S22dBShowButton, S22phaseShowButton,

                // S11, S12, S21, S22 marker panes
                S11markerPane, S12markerPane, S21markerPane, S22markerPane,

                // Tick box to show/hide the marker for all the charts
                showCursorMarkerDPCheck,

                // dB range objects
                dBStartDPInput, dBStopDPInput,

                // phase range objects
                phaseStartDPInput, phaseStopDPInput,

                // Frequency range objects
                freqStartDPInput, freqStopDPInput, freqStartDPMultiplicator, freqStopDPMultiplicator,

                // Range menus
                DPdBRangeMenu, DPphaseRangeMenu, DPfrequencyRangeMenu,

                // Same loadedFileSelector field of SinglePortChartMgr.java
                loadedFileSelectors,

                // Marker creation menus of the 4 charts
                S11markerAddMenu, S12markerAddMenu, S21markerAddMenu, S22markerAddMenu);
    }

    /**
     * Initialises the view of the {@code languageSelector} object of this window,
     * parsing data from the list of available languages.
     */
    private void initLanguageSelector() {
        languageSelector.getItems().clear();

        // Flags are drawn 7 px shorter than the selector's preferred height, with the width scaled
        // to keep the ratio.
        double imageHeight = languageSelector.getPrefHeight() - 7;

        languageSelector.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(Main.Language item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    setGraphic(null);
                } else {
                    ImageView flag;

                    try {
                        flag = new ImageView(new Image(item.getFlagImageFile().toURI().toString(),
                                0, imageHeight, true, true));
                    } catch (URISyntaxException e) {
                        // A flag file that cannot become a URI leaves an empty image, and the
                        // language name still shows.
                        flag = new ImageView();
                    }
                    // getDisplayLanguage names the language in the current default locale, which
                    // updateLanguage changes.
                    Label name = new Label(item.getLanguageLocale().getDisplayLanguage());
                    name.setAlignment(Pos.CENTER);

                    name.setMaxHeight(Double.MAX_VALUE);
                    name.setMaxWidth(Double.MAX_VALUE);
                    name.setTextFill(Color.BLACK);

                    HBox choiceBoxItem = new HBox(flag, name);
                    // The entry's graphic carries the language's resource bundle as userData.
                    choiceBoxItem.setUserData(item.getResource());
                    choiceBoxItem.setSpacing(10);
                    HBox.setHgrow(name, Priority.ALWAYS);

                    setGraphic(choiceBoxItem);
                }

                // Text is cleared so only the flag and name graphic shows.
                setText(null);
            }
        });
        // The button cell comes from the same factory, so the closed selector also shows flag and
        // name.
        languageSelector.setButtonCell(languageSelector.getCellFactory().call(null));

        Main.Language[] languages = Main.getAvailableLanguages();
        for (Main.Language current : languages) {
            languageSelector.getItems().add(current);
            // The entry whose bundle matches this window's bundle is preselected. This runs before
            // the listener below is attached, so it triggers no reload.
            if (languageBundle.getBaseBundleName().equals(current.getResource().getBaseBundleName())) {
                languageSelector.setValue(current);
            }
        }

        // Used to determine whether to ignore language changed events.
        languageSelector.setUserData(false);
        languageSelector.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) ->
        {
            // While the userData flag is true, the change comes from the revert below and is
            // ignored, so the user is not asked again.
            if (languageSelector.getUserData().equals(true)) return;
            // A declined or cancelled reload puts the previous language back in the selector.
            if (!updateLanguage(newVal)) {
                languageSelector.setUserData(true);
                languageSelector.setValue(oldVal);
                languageSelector.setUserData(false);
            }
        });
    }

    /**
     * Updates the language, reloading all the GUI referenced by the main window.
     * A confirmation dialog pops up before the reload.
     * @param newLang The new language to load.
     * @return {@code true} if the user confirmed the new language's loading, {@code false} if the user cancelled.
     */
    public boolean updateLanguage(Main.Language newLang) {
        Optional<ButtonType> result = showAlert(Alert.AlertType.WARNING,
                newLang.getResource().getString("main.language.update.warning"),
                ButtonType.YES, ButtonType.NO);
        // Closing the dialog without a button counts as No.
        if (!result.isEmpty() && result.get().equals(ButtonType.YES)) {
            try {
                URL fxmlFile = getClass().getResource(Main.mainWindowFXMLPath);
                if (fxmlFile == null) throw new IOException("Main window .fxml file doesn't exist");
                FXMLLoader windowLoader = new FXMLLoader(fxmlFile);
                windowLoader.setResources(newLang.getResource());
                // The default locale is set before loading, so the new window's String.format
                // output and display names follow the new language.
                Locale.setDefault(newLang.getLanguageLocale());
                Parent guiData = windowLoader.load();
                ((Controller)windowLoader.getController()).setStyleSheet(loadedStylesheet);
                // The new controller receives the current theme before its root replaces this one
                // in the same stage.
                Stage stage = (Stage) runSweepButton.getScene().getWindow();
                stage.getScene().setRoot(guiData);
                // This window is no longer shown: its polling stops, and the new window polls and handles the close.
                boardConnectionCheckingThread.interrupt();
                stage.setOnCloseRequest(event -> ((Controller) windowLoader.getController()).applicationShutdownRoutine(event));
                Main.updateLanguageSaveFile(newLang.getLanguageLocale());
                // Runs on this controller and resets the readings and output file shared through
                // Main and OutputData.
                clearAllData();
            } catch (IOException e) {
                showAlert(Alert.AlertType.ERROR, languageBundle.getString("main.language.update.error")
                        + "\n" + languageBundle.getString("error.detail") + "\n" + e);
            }

            // Returns true once the user has confirmed, also when the reload failed and an error
            // was shown.
            languageBundle = newLang.getResource();
            return true;
        }

        return false;
    }

    /**
     * Tries to detect if the board is still connected.
     */
    private synchronized void checkBoardConnection() {
        // Runs on the polling thread. The result is computed here, and the UI fields are only
        // written inside the Platform.runLater at the end.
        boolean noBattery = false;
        String boardBatteryVoltageText;

        // A valid voltage means the board is connected and communicating,
        // a negative one means the board is connected but has no battery.
        try {
            double voltage = DriverLoader.driver().getBatteryVoltage();
            if (voltage < 0) {
                // Board is connected but has no battery.
                noBattery = true;
                boardBatteryVoltageText = languageBundle.getString("main.boardSettings.battery.noBattery");
            } else {
                boardBatteryVoltageText = String.format("%.4f V", voltage);
            }
        } catch (Exception e) {
            // Board is most certainly disconnected.
            noBattery = true;
            boardBatteryVoltageText = languageBundle.getString("main.boardSettings.battery.batteryErr");
        }

        boolean result;
        // A missing battery or a failed voltage read does not yet count as a disconnection. A
        // firmware version query decides. Non-blank text from it means the board answers.
        if (noBattery) {
            // Try to communicate with the board through a FW version get attempt.
            String output = "";

            // If this throws an exception, board is disconnected.
            try {
                output = DriverLoader.driver().getFirmwareVersion();
            } catch (Exception ignored) {}

            // An exception from the query leaves the output empty, so it counts as not
            // communicating, as does blank text.
            result = !output.isBlank();
        } else {
            // A readable voltage always produces formatted, non-blank text, so a board that
            // reports a voltage is taken as communicating.
            result = !boardBatteryVoltageText.isBlank();
        }

        // Last result of the polling thread. runSweep refuses to start and generatorClosed skips
        // the generator stop while it is false.
        boardCommunicating = result;
        String boardIndicatorStyle = result ?
                "-fx-color: green;" : "-fx-color: red;";

        String tooltipText = result ?
                languageBundle.getString("main.boardSettings.boardConnection.connected") :
                languageBundle.getString("main.boardSettings.boardConnection.disconnected");

        // Effectively final copy, so the Platform.runLater lambda can capture the text.
        String boardBatteryVoltageFinal = boardBatteryVoltageText;
        Platform.runLater(() ->
        {
            boardConnectedIndicator.setStyle(boardIndicatorStyle);
            boardConnectionToolTip.setText(tooltipText);
            boardVoltageText.setText(boardBatteryVoltageFinal);
        });
    }

    /**
     * Can pause or resume the checking of the board communication status.
     * @param paused If passed as {@code true}, the thread checking the board communications
     *               status pauses its automatic checking. If {@code false}, the thread resumes.
     */
    public static void setBoardCheckPaused(boolean paused) {pauseBoardCheck = paused;}

    /**
     * Creates and displays a generic alert message.
     * @param type      An {@code AlertType} enumeration object that describes which type of message will be shown.
     * @param errorCode A {@code String} object that contains additional information about the error.
     * @param buttons   One or more {@code ButtonType} objects that follow the {@code errorCode} parameter in the dialog (optional)
     * @return An {@code Optional} object containing the {@code ButtonType} selected by the user.
     */
    public static Optional<ButtonType> showAlert(Alert.AlertType type, String errorCode, ButtonType... buttons) {
        // Static and blocking: it returns after the dialog closes. Background code in this class
        // reaches it through Platform.runLater.
        Alert errorDiag = new Alert(type, errorCode, buttons);

        // The dialog's default stylesheets are replaced by the loaded theme, if one is set.
        errorDiag.getDialogPane().getStylesheets().clear();
        if (loadedStylesheet != null) errorDiag.getDialogPane().getStylesheets().add(loadedStylesheet.toExternalForm());
        InputStream iconImage = Main.class.getResourceAsStream(Main.iconImagePath);
        if (iconImage != null) ((Stage)(errorDiag.getDialogPane().getScene().getWindow()))
                .getIcons().add(new Image(iconImage));

        // Returns an empty Optional when the dialog is closed without a button.
        return errorDiag.showAndWait();
    }

    /**
     * Called when the "New" file option is clicked by the user.<br>
     * Prompts for save operations if there is unsaved data.
     */
    public void newFileCalled() {
        // Cancelling the save prompt leaves all data untouched.
        if (!promptFileSave()) return;
        clearAllData();
    }

    /**
     * Clears all output data free to be used.<br>
     * Used after "new" and "open" file operations.
     */
    private void clearAllData() {
        // Readings are cleared first so the selectors, charts and marker columns rebuild from an
        // empty reading list. Markers are removed last.
        Main.clearBoardReading();
        updateLoadedFileSelectors();
        // Closing OutputData drops the output path, so updateOutputFileText shows the unavailable
        // text.
        OutputData.close();
        updateChart();
        updateOutputFileText();
        updateReadingNotSavedFlag(false);
        deleteAllMarkers();
    }

    /**
     * Action handler for the file open event in the main window.<br>
     * The method opens a FileChooser object to let the user select a Touchstone file to open.<br>
     * It also reads from the selected file and it plots it onto the charts or shows error messages if the operation fails for any reason.
     */
    public void openFileCalled() {
        File openFile = chooseFile(
                languageBundle.getString("main.file.open.promptTitle"),
                new FileChooser.ExtensionFilter(languageBundle.getString("main.file.touchstone.name"), "*.s1p", "*.s2p"),
                Main.getProgramFolderPath() + Main.savesFolderName);
        if (openFile == null) return;
        loadFileReading(openFile);
    }

    /**
     * Loads file data into OutputData and the program memory resources.<br>
     * This method is used in {@link #openFileCalled()} as well as the "open last files" option.<br>
     * Prompts the user for potential data loss if there is unsaved data.
     * @param reading The file to load from.
     * @return {@code 0} in case of either successful execution, cancellation or non-destructive fault
     *      (e.g. the incompatible file is ignored and no changes are made).<br>
     *      {@code -1} in case of a fault while opening, reading or adding the file.
     */
    private int loadFileReading(File reading) {
        // The save prompt comes first, while the current data still has its own output file.
        if (!promptFileSave()) return 0;
        if (reading == null) return 0;

        BoardReading fileContents;
        try {
            // getManualSweepMode is passed along for files whose sweep mode the user must choose.
            fileContents = OutputData.readFrom(reading, this::getManualSweepMode);
        } catch (IllegalArgumentException exception) {
            // IllegalArgumentException is treated as a cancelled read. The output file stays as it
            // was and 0 is returned, which keeps a recent-files entry.
            return 0;
        } catch (IOException exception) {
            showAlert(Alert.AlertType.ERROR, languageBundle.getString("main.file.open.readError")
                    + "\n" + languageBundle.getString("error.detail") + "\n" + exception, ButtonType.CANCEL);
            return -1;
        }

        // Compare the dataset to see if it's one or two-port.
        try {
            // A reading that does not match the loaded sweep mode goes through checkSweepType.
            // Cancelling there returns -1.
            checkSweepType(fileContents.getSweepMode());
        } catch (Exception ignored) {
            return -1;
        }

        try {
            // Loaded with true here and false in addFile, which adds a reading next to the loaded
            // ones.
            Main.addBoardReading(fileContents, true);
        } catch (IllegalArgumentException exception) {
            showAlert(Alert.AlertType.ERROR, languageBundle.getString("main.file.open.readingError")
                    + "\n" + languageBundle.getString("error.detail") + "\n" + exception, ButtonType.CANCEL);
            return -1;
        }

        // Only an accepted reading makes its file the output file.
        try {
            OutputData.open(reading);
        } catch (IOException exception) {
            showAlert(Alert.AlertType.ERROR, languageBundle.getString("main.file.open.openError")
                    + "\n" + languageBundle.getString("error.detail") + "\n" + exception, ButtonType.CANCEL);
            return -1;
        }

        updateLoadedFileSelectors();
        // Freshly loaded data matches its file, so it is marked saved.
        updateReadingNotSavedFlag(false);
        updateChart();
        updateOutputFileText();
        updateRecentFilesMenu();
        return 0;
    }

    /**
     * Shows a {@code Stage} to let the user manually select the sweep mode of a loaded file.
     * @return {@code 0} if transmission mode was selected.<br>
     *          {@code 1} if reflection mode was selected.<br>
     *         {@code -1} if nothing was selected and the window was closed.
     */
    private int getManualSweepMode() {
        // 0 == transmission sweep, 1 == reflection sweep, -1 == cancelled
        int[] result = new int[]{-1};

        // The one-element array lets the OK handler store the answer from inside its lambda. The
        // stage is application-modal, and showAndWait below blocks until it closes.
        Stage dialog = new Stage();
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle(languageBundle.getString("main.file.open.sweepModeManual.windowTitle"));
        dialog.getIcons().add(new Image(Main.iconImagePath));
        dialog.setResizable(false);

        // Main title
        Label title = new Label(languageBundle.getString("main.file.open.sweepModeManual.title"));
        title.setMaxWidth(Double.MAX_VALUE);
        title.setAlignment(Pos.CENTER);
        title.setFont(Font.font("System", FontWeight.BOLD, 18));

        // Options
        RadioButton transmissionSelection = new RadioButton(languageBundle.getString("main.file.open.sweepModeManual.transmission"));
        RadioButton reflectionSelection = new RadioButton(languageBundle.getString("main.file.open.sweepModeManual.reflection"));
        transmissionSelection.setMaxWidth(Double.MAX_VALUE);
        reflectionSelection.setMaxWidth(Double.MAX_VALUE);
        transmissionSelection.setFont(Font.font("System", FontPosture.ITALIC, 13));
        reflectionSelection.setFont(Font.font("System", FontPosture.ITALIC, 13));
        ToggleGroup sweepMode = new ToggleGroup();
        transmissionSelection.setToggleGroup(sweepMode);
        reflectionSelection.setToggleGroup(sweepMode);

        // Show info label
        Pane spacer = new Pane();
        VBox.setVgrow(spacer, Priority.ALWAYS);
        Label infoText = new Label(languageBundle.getString("main.file.open.sweepModeManual.info"));
        infoText.setFont(Font.font("System", FontPosture.ITALIC, 12));
        infoText.setWrapText(true);
        infoText.setMaxWidth(300);
        infoText.setMaxHeight(Double.MAX_VALUE);
        // Pane for styling
        AnchorPane infoTextPane = new AnchorPane(infoText);
        infoTextPane.getStyleClass().add("gray-background");
        AnchorPane.setBottomAnchor(infoTextPane, 5d);
        AnchorPane.setTopAnchor(infoTextPane, 5d);
        AnchorPane.setLeftAnchor(infoTextPane, 5d);
        AnchorPane.setRightAnchor(infoTextPane, 5d);
        // Negative top and bottom margins of 12 and 10 pull the info pane into the VBox spacing of
        // 10 around its separators.
        VBox.setMargin(infoTextPane, new Insets(-12, 0, -10, 0));

        // Done operation
        Button okButton = new Button(languageBundle.getString("done"));
        okButton.setMaxWidth(Double.MAX_VALUE);
        okButton.setOnAction(e ->
        {
            // OK with nothing selected keeps -1, the same as closing the window.
            if (transmissionSelection.isSelected()) result[0] = 0;
            else if (reflectionSelection.isSelected()) result[0] = 1;
            dialog.close();
        });

        VBox root = new VBox(10, title, new Separator(Orientation.HORIZONTAL),
                transmissionSelection, reflectionSelection,
                spacer,
                new Separator(Orientation.HORIZONTAL), infoTextPane, new Separator(Orientation.HORIZONTAL),
                okButton);
        root.setPadding(new Insets(10));
        root.setAlignment(Pos.CENTER);
        Scene scene = new Scene(root);
        // loadedStylesheet must be set before this dialog is built, because toExternalForm is
        // called on it directly.
        scene.getStylesheets().add(loadedStylesheet.toExternalForm());
        dialog.setScene(scene);

        dialog.showAndWait();

        return result[0];
    }

    /**
     * Saves data from the program into memory using the current used output file.<br>
     * If there is no data to save in memory or the save operation fails for whatsoever reason, the write operation is cancelled.<br>
     * If an error happens during the save of the data, an alert will be shown by the GUI.<br>
     * The method will also fail if the file is not found and it was previously open.
     * @return {@code true} if the file was saved successfully.<br>
     *         {@code false} if the file could not be saved. If no file is currently selected, the program will switch to the
     *         {@link #saveFileAsCalled()} method.
     * @see #saveFileAsCalled()
     */
    public boolean saveFileCalled() {
        // Load the dataset data
        if (Main.getMainBoardReadingIndex() < 0) {
            // A negative main index means there is no reading to save.
            showAlert(Alert.AlertType.ERROR, languageBundle.getString("main.file.save.noDataErr"), ButtonType.OK);
            return false;
        }

        // With no output file yet this falls through to Save As, and its result is returned.
        if (OutputData.getOutputPath() == null) return saveFileAsCalled();

        try {
            OutputData.save(Main.getBoardReading(Main.getMainBoardReadingIndex()));
        } catch (FileException exception) {
            // FileException means the output file is no longer available. It is closed and the
            // data is marked unsaved, so the next save goes through Save As.
            showAlert(Alert.AlertType.WARNING, languageBundle.getString("main.file.save.notAvailErr")
                    + "\n" + languageBundle.getString("error.detail") + "\n" + exception,
                    ButtonType.CLOSE);
            OutputData.close();
            updateReadingNotSavedFlag(true);
            updateOutputFileText();
            return false;
        } catch (IOException exception) {
            // Other write errors keep the output file and the unsaved flag as they were.
            showAlert(Alert.AlertType.ERROR, languageBundle.getString("main.file.save.writeErr")
                    + "\n" + languageBundle.getString("error.detail") + "\n" + exception, ButtonType.CANCEL);
            return false;
        }

        updateLoadedFileSelectors();
        updateReadingNotSavedFlag(false);
        updateOutputFileText();
        showAlert(Alert.AlertType.CONFIRMATION, languageBundle.getString("main.file.save.success")
                + " '" + OutputData.getOutputPath() + "'", ButtonType.OK);
        return true;
    }

    /**
     * Saves data from the program into memory using the chosen output file.<br>
     * The {@code FileChooser} GUI methods to let the user choose are called inside this method.<br>
     * If there is no data to save in memory or the save operation fails for whatsoever reason, the write operation is cancelled.<br>
     * If an error happens during the save of the data, an alert will be shown by the GUI.
     * @return {@code true} if the file was saved successfully.<br>
     *          {@code false} if the file could not be saved for any reason.
     */
    public boolean saveFileAsCalled() {
        // Load the dataset data
        if (Main.getMainBoardReadingIndex() < 0) {
            showAlert(Alert.AlertType.ERROR, languageBundle.getString("main.file.save.noDataErr"), ButtonType.OK);
            return false;
        }

        // Get output path
        FileChooser fileSelector = new FileChooser();
        fileSelector.setTitle(languageBundle.getString("main.file.saveAs.promptTitle"));
        fileSelector.setInitialDirectory(new File(Main.getProgramFolderPath() + Main.savesFolderName));
        fileSelector.setInitialFileName("output");
        int sweepMode = Main.getBoardReading(Main.getMainBoardReadingIndex()).getSweepMode();
        String supportedExtension;
        // A negative sweep mode marks a two-port reading, saved as .s2p. Any other mode is saved
        // as one-port .s1p.
        if (sweepMode < 0) supportedExtension = ".s2p";
        else supportedExtension = ".s1p";

        fileSelector.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                languageBundle.getString("main.file.touchstone.name"), "*" + supportedExtension));

        Stage currentWindow = (Stage) runSweepButton.getScene().getWindow();
        File outputFile = fileSelector.showSaveDialog(currentWindow);
        if (outputFile == null) return false;

        // The extension is appended when the chosen name lacks it, so "output" becomes
        // "output.s1p".
        if (!outputFile.getName().endsWith(supportedExtension))
            outputFile = new File(outputFile.getAbsolutePath() + supportedExtension);

        try {
            OutputData.saveAs(outputFile, Main.getBoardReading(Main.getMainBoardReadingIndex()));
        } catch (IOException exception) {
            showAlert(Alert.AlertType.ERROR, languageBundle.getString("main.file.save.writeErr")
                    + "\n" + languageBundle.getString("error.detail") + "\n" + exception, ButtonType.CANCEL);
            return false;
        }

        updateLoadedFileSelectors();
        updateReadingNotSavedFlag(false);
        updateOutputFileText();
        // The new path is added to the recent files.
        updateRecentFilesMenu();
        showAlert(Alert.AlertType.CONFIRMATION, languageBundle.getString("main.file.save.success")
                + " '" + OutputData.getOutputPath() + "'", ButtonType.OK);
        return true;
    }

    /**
     * Updates the {@code outputFileText} field with the current value of the {@code OutputData#getOutputPath()} getter,
     * or "Unavailable" if the getter returns {@code null}.
     */
    private void updateOutputFileText() {
        String outputPath = OutputData.getOutputPath();
        // With no output file the localised "unavailable" text is shown.
        outputFileText.setText(Objects.requireNonNullElseGet(outputPath, () -> languageBundle.getString("main.file.output.unavailable")));
    }

    /**
     * Updates the items displayed in the "Open recent" drop-down.
     * @see OutputData#getLastFiles() OutputData.getLastFiles
     */
    private void updateRecentFilesMenu() {
        File[] latestFiles = OutputData.getLastFiles();
        openRecentFileMenu.getItems().clear();

        for (File currentFile : latestFiles) {
            // Empty slots in the recent list come back as null and are skipped.
            if (currentFile != null) {
                MenuItem currentMenuItem = new MenuItem(currentFile.getName());
                // File names show as they are: an underscore is no mnemonic.
                currentMenuItem.setMnemonicParsing(false);
                currentMenuItem.setOnAction(event ->
                {
                    int outcome = loadFileReading(currentFile);
                    // Only -1 from loadFileReading removes the entry. Cancellations return 0 and
                    // keep it.
                    if (outcome < 0) {
                        try {
                            OutputData.deleteFromLastFiles(currentFile);
                        } catch (IOException exception) {
                            Platform.runLater(() -> showAlert(Alert.AlertType.ERROR,
                                    languageBundle.getString("main.file.recent.lastEntryDeleteErr")
                                            + "\n" + languageBundle.getString("error.detail") + ":\n"
                                            + exception, ButtonType.OK));
                            return;
                        }

                        // The menu is rebuilt so the removed entry disappears.
                        updateRecentFilesMenu();
                    }
                });
                openRecentFileMenu.getItems().add(currentMenuItem);
            }
        }
    }

    /**
     * The stylesheets in the /GUI/themes folder are checked and put in the "Themes" drop-down.
     */
    private void updateThemeList() {
        URL themesDir = getClass().getResource(Main.stylesheetsPath);
        if (themesDir == null) {
            showAlert(Alert.AlertType.ERROR, languageBundle.getString("main.file.theme.folder.notFound"),
                    ButtonType.CLOSE);
            return;
        }

        themeMenu.getItems().clear();
        String[] stylesheets;

        try {
            stylesheets = Main.listFolder(themesDir, name -> name.endsWith(".css"));
        } catch (IOException | URISyntaxException exception) {
            showAlert(Alert.AlertType.ERROR, languageBundle.getString("main.file.theme.list.error")
                    + "\n" + languageBundle.getString("error.detail") + "\n" + exception, ButtonType.CLOSE);
            return;
        }

        for (String current : stylesheets) {
            // The menu text drops the last extension, so "dark.css" becomes "dark".
            MenuItem currentMenu = new MenuItem(current.replaceAll("\\.[^.\\\\/:*?\"<>|\\r\\n]+$", ""));
            currentMenu.setMnemonicParsing(false);
            currentMenu.setOnAction(event ->
            {
                try {
                    // The stylesheet is looked up again when clicked. A missing one is reported as
                    // a theme error.
                    URL newStylesheet = getClass().getResource(Main.stylesheetsPath + "/" + current);
                    if (newStylesheet == null) throw new FileNotFoundException("Could not find stylesheet " + current);
                    setStyleSheet(newStylesheet);
                } catch (FileNotFoundException | IllegalArgumentException exception) {
                    showAlert(Alert.AlertType.WARNING, languageBundle.getString("main.file.theme.error"),
                            ButtonType.OK);
                }
            });

            themeMenu.getItems().add(currentMenu);
        }
    }

    /**
     * Sets a stylesheet for the current window.<br>
     * This method also saves the selected stylesheet in the program settings.
     * @param input The input location to be used
     * @throws IllegalArgumentException If the passed location is {@code null}.
     * @throws FileNotFoundException If there was an error saving the stylesheet settings.
     */
    public void setStyleSheet(URL input) throws FileNotFoundException {
        if (input == null) throw new IllegalArgumentException("Input is null");
        // The list is cleared before adding, so only one theme applies at a time.
        root.getStylesheets().clear();
        root.getStylesheets().add(input.toExternalForm());
        // Stored before saving the setting, so a failed save still leaves the theme applied.
        loadedStylesheet = input;

        try {
            Main.saveStyleSheet(input);
        } catch (FileNotFoundException exception) {
            // Rethrown with context, and the original message is kept.
            throw new FileNotFoundException("There was an error while saving the stylesheet settings in program settings:\n" + exception.getMessage());
        }
    }

    /**
     * Returns the background {@code Color} of the root element of the main window.
     * @return The found {@code Color} or {@code null} if there isn't a background to be found.
     */
    private Color getRootBackgroundColor() {
        Color backgroundColor = null;
        Background background = root.getBackground();
        if (background != null && !background.getFills().isEmpty()) {
            // Only the first fill is read, and only a plain Color. Any other paint gives null.
            Paint fill = background.getFills().get(0).getFill();
            if (fill instanceof Color) {
                backgroundColor = (Color) fill;
            }
        }

        return backgroundColor;
    }

    /**
     * Computes a brightness adjustment value from the luminance of a given {@code Color}.
     * @param background A {@code Color} object used as an input to calculate brightness.
     * @return The brightness adjustment, lower for brighter colors.
     */
    private static double computeBrightness(Color background) {
        // Luminance with the well-known Rec. 709 weights, from 0 for black to 1 for white.
        double brightness = 0.2126 * background.getRed() + 0.7152 * background.getGreen() + 0.0722 * background.getBlue();
        // Black gives 0.3, white gives 0.3 − 0.83 = −0.53, and a luminance of 0.5 gives about
        // −0.115. Brighter backgrounds darken the logo more.
        return 0.3 - 0.83 * brightness;
    }

    /**
     * Called when the "Quit" option on the main window is clicked.<br>
     * Prompts for save operations if there is unsaved software data.
     */
    public void quitApplicationCalled() {
        if (!promptFileSave()) return;
        Platform.exit();
    }

    /**
     * Formats a given frequency value as a string containing the value and the correct frequency unit of measurement.
     * @param frequency a long value representing the frequency to format
     * @return A String containing the value followed by the frequency unit of measurement.
     */
    private String formatFrequency(long frequency) {
        // Two decimals from 1 kHz up: 2400000000 gives "2.40GHz" and 1500 gives "1.50kHz". Below
        // 1000 the integer Hz value is shown. String.format uses the default locale, so the
        // decimal mark may be a comma.
        if (frequency >= 1000000000) {
            return String.format("%.2fGHz", frequency / 1000000000.0);
        } else if (frequency >= 1000000) {
            return String.format("%.2fMHz", frequency / 1000000.0);
        } else if (frequency >= 1000) {
            return String.format("%.2fkHz", frequency / 1000.0);
        } else {
            return frequency + "Hz";
        }
    }

    /**
     * Lets the user select a file using a {@code FileChooser} window.
     * @param title The title of the open dialog.
     * @param filter The {@code ExtensionFilter} for the dialog to open.
     * @param defaultDirectory A second choice for the initial {@code FileChooser} directory,
     *                         used when there is no last opened folder. May be {@code null}.
     * @return A {@code File} object representing the file chosen by the user.<br>
     *          {@code null} if the user cancelled the operation.
     * @see #lastOpenedFolder
     */
    private File chooseFile(String title, FileChooser.ExtensionFilter filter, String defaultDirectory) {
        FileChooser fileSelector = new FileChooser();
        fileSelector.setTitle(title);
        fileSelector.getExtensionFilters().add(filter);

        // Settings the initial file selector directory.
        if (lastOpenedFolder != null && lastOpenedFolder.exists()) {
            fileSelector.setInitialDirectory(lastOpenedFolder);
        } else if (defaultDirectory != null && !defaultDirectory.isBlank()) {
            fileSelector.setInitialDirectory(new File(defaultDirectory));
        }

        Stage currentWindow = (Stage) runSweepButton.getScene().getWindow();
        File selectedFile = fileSelector.showOpenDialog(currentWindow);
        // The parent folder of the picked file is remembered for the next dialog.
        if (selectedFile != null) lastOpenedFolder = selectedFile.getParentFile();

        return selectedFile;
    }

    /**
     * Asks the user if he wants to save any unsaved data to disk.
     * @return A boolean describing the outcome of the operation.
     *          {@code true} if the user did not cancel or if there wasn't any data to save in the first place.<br>
     *          {@code false} if the user opted to cancel the operation, or the save he asked for did not succeed.
     */
    private boolean promptFileSave() {
        if (readingNotSaved) {
            Optional<ButtonType> result = showAlert(Alert.AlertType.CONFIRMATION,
                    languageBundle.getString("main.file.save.readingPresentPrompt"),
                    ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
            // Yes proceeds only if saveFileCalled saved. No proceeds without saving. Cancel, or
            // closing the dialog, returns false.
            if (result.isPresent() && result.get() == ButtonType.YES) return saveFileCalled();
            return result.isPresent() && result.get() != ButtonType.CANCEL;
        }

        return true;
    }

    /**
     * Sets the boolean value used to keep track of whether the current data has been saved to disk.
     * @param newStatus A boolean describing the new status of the label object.<br>
     *                  If true, the label title is "Unsaved"<br>
     *                  If false and an output file is set, the label title is "Saved"<br>
     *                  This boolean flag is also used to prompt the user to save unsaved
     *                  data before performing a destructive operation.
     */
    private void updateReadingNotSavedFlag(boolean newStatus) {
        readingNotSaved = newStatus;
        // "Saved" appears only with nothing pending and an output file set. Data never written to
        // a file reads "Unsaved" even when the flag is false.
        if (!readingNotSaved && OutputData.getOutputPath() != null) {
            outputFileLabel.setText(languageBundle.getString("main.sweepSettings.data.saved"));
        } else {
            outputFileLabel.setText(languageBundle.getString("main.sweepSettings.data.unsaved"));
        }
    }

    /**
     * Saves an image of the chart area as a JPG image file chosen by the user.
     */
    public void takeChartScreenshot() {
        try {
            // Robot works in screen pixels, so the pane bounds are converted to screen
            // coordinates.
            Bounds chartAreaBounds = chartScrollPane.localToScreen(chartScrollPane.getBoundsInLocal());
            // The capture starts 38 px below the pane's top and is 80 px shorter. A pane at y =
            // 100 with a height of 700 gives screen rows 138 to 758.
            Rectangle chartAreaRect = new Rectangle((int) chartAreaBounds.getMinX(),
                    (int) chartAreaBounds.getMinY() + 38, (int) chartAreaBounds.getWidth(),
                    (int) chartAreaBounds.getHeight() - 80);
            // The capture happens before the save dialog opens, so the dialog cannot appear in the
            // image.
            BufferedImage screenshot = new Robot().createScreenCapture(chartAreaRect);

            // Selecting the output file
            FileChooser fileSelector = new FileChooser();
            fileSelector.setTitle(languageBundle.getString("main.chart.screenshot.savePrompt"));
            fileSelector.setInitialDirectory(new File(System.getProperty("user.home")));
            // The time stamp uses dots rather than colons, which some file systems reject in
            // names.
            fileSelector.setInitialFileName(languageBundle.getString("main.chart.screenshot.defaultFilename") +
                    " (" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd-MM HH.mm.ss")) + ")");
            fileSelector.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                    languageBundle.getString("main.chart.screenshot.imageFiles") + " (JPG)",
                    "*.jpg"));
            Stage currentWindow = (Stage) runSweepButton.getScene().getWindow();
            File outputFile = fileSelector.showSaveDialog(currentWindow);
            if (outputFile == null) return;

            // Written as JPG under the chosen name. No extension is added if the user typed none.
            ImageIO.write(screenshot, "jpg", outputFile);
        } catch (Exception e){
            showAlert(Alert.AlertType.ERROR, languageBundle.getString("main.chart.screenshot.error") +
                    "\n" + languageBundle.getString("error.detail") + "\n" + e, ButtonType.OK);
        }
    }

    /**
     * Procedure ran when the user requests the closure of the main window.<br>
     * Prompts the user for saving any unsaved output data and closes any child windows.
     * @param event The request of closing the window.
     */
    public void applicationShutdownRoutine(WindowEvent event) {
        // Exit safety nets
        if (readingNotSaved) {
            Optional<ButtonType> result = showAlert(Alert.AlertType.CONFIRMATION,
                    languageBundle.getString("main.file.quit.savePrompt"),
                    ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
            // Consuming the close event keeps the main window open.
            if (result.isEmpty() || result.get() == ButtonType.CANCEL) {
                event.consume();
                return;
            } else if (result.get() == ButtonType.YES) {
                // Yes goes to Save As. A failed or cancelled save also keeps the window open.
                if (!saveFileAsCalled()) {
                    event.consume();
                    return;
                }
            }
        }

        // These windows are closed directly. Stage.close does not fire their close-request
        // handlers.
        if (boardManagerWindow != null) {
            boardManagerWindow.close();
            boardManagerWindow = null;
        }

        if (calibrationManagerWindow != null) {
            calibrationManagerWindow.close();
            calibrationManagerWindow = null;
        }

        if (generatorWindow != null) {
            // Generator and settings windows receive a close request instead, so their handlers
            // run. For the generator that is generatorClosed.
            generatorWindow.fireEvent(new WindowEvent(generatorWindow, WindowEvent.WINDOW_CLOSE_REQUEST));
            generatorWindow = null;
        }

        if (boardSettingsWindow != null) {
            boardSettingsWindow.fireEvent(new WindowEvent(boardSettingsWindow, WindowEvent.WINDOW_CLOSE_REQUEST));
            boardSettingsWindow = null;
        }

        // Stopping board communication checking routine.
        boardConnectionCheckingThread.interrupt();
    }

    /**
     * Loads the "Board manager" GUI window in a new window.
     */
    public void manageBoardsCalled() {
        // Only one board manager exists. A second call restores and focuses it.
        if (boardManagerWindow == null) {
            FXMLLoader windowLoader = new FXMLLoader();
            windowLoader.setResources(languageBundle);
            Parent loadedClass;
            try {
                URL fxmlFile = getClass().getResource(Main.boardManagerFXMLPath);
                if (fxmlFile == null) throw new IOException("FXML file not found");
                windowLoader.setLocation(fxmlFile);
                loadedClass = windowLoader.load();
            } catch (IOException exception) {
                showAlert(Alert.AlertType.ERROR, languageBundle.getString("main.board.manage.error")
                        + "\n" + languageBundle.getString("error.detail") + "\n" + exception, ButtonType.CLOSE);
                return;
            }
            BoardManagerController mgrController = windowLoader.getController();
            // The child window receives the current theme.
            mgrController.setStyleSheet(loadedStylesheet);

            Scene boardMgrScene = new Scene(loadedClass);

            boardManagerWindow = new Stage();

            /*
            The Stage is kept from being maximised.
             */
            boardManagerWindow.maximizedProperty().addListener((obs, wasMaximised, nowMaximised) ->
            {
                // Maximising is undone at once, so the window stays within its maximum size.
                if (nowMaximised) {
                    boardManagerWindow.setMaximized(false);
                }
            });

            boardManagerWindow.setScene(boardMgrScene);
            // Only a close request runs boardManagerClosed. applicationShutdownRoutine resets the
            // reference itself.
            boardManagerWindow.setOnCloseRequest(event -> boardManagerClosed());
            boardManagerWindow.setTitle(languageBundle.getString("boardManager.title"));

            boardManagerWindow.setMinWidth(Main.minAuxWindowLength);
            boardManagerWindow.setMinHeight(Main.minAuxWindowHeight);
            boardManagerWindow.setMaxWidth(Main.maxAuxWindowLength);
            boardManagerWindow.setMaxHeight(Main.maxAuxWindowHeight);

            InputStream iconImage = getClass().getResourceAsStream(Main.iconImagePath);
            if (iconImage != null) {
                boardManagerWindow.getIcons().add(new Image(iconImage));
            }

            // Set default size for the window based on the size of the screen
            Rectangle2D screenVisibleSpace = Screen.getPrimary().getVisualBounds();
            // Screens below the maximum size get a window as large as the visible area. Otherwise
            // the scene's own size is used.
            if (screenVisibleSpace.getWidth() < Main.maxAuxWindowLength) {
                boardManagerWindow.setWidth(screenVisibleSpace.getWidth());
            }
            if (screenVisibleSpace.getHeight() < Main.maxAuxWindowHeight) {
                boardManagerWindow.setHeight(screenVisibleSpace.getHeight());
            }

            boardManagerWindow.show();
        } else {
            if (boardManagerWindow.isIconified()) boardManagerWindow.setIconified(false);
            boardManagerWindow.toFront();
        }
    }

    /**
     * Procedure ran when the board manager window is closed.<br>
     * Updates the information on the currently loaded board.
     */
    private void boardManagerClosed() {
        // The driver or board may have changed in the manager, so everything that depends on them
        // is refreshed.
        updateBoardTextBoxInfo();
        updateDriverImage();
        updatePortOperatingMode();
        boardManagerWindow = null;
    }

    /**
     * Enables the {@code sampleModeChoice} choice box only if the loaded board reports exactly one port,
     * and disables it otherwise.
     */
    private void updatePortOperatingMode() {
        int driverPorts;
        try {
            driverPorts = DriverLoader.driver().getBoardPorts();
        } catch (DriverException e) {
            // Without a driver the choice keeps its current state.
            return;
        }

        // Boards with other than one port make runSweep use sweep type -1.
        sampleModeChoice.setDisable(driverPorts != 1);
    }

    /**
     * Links a driver image to the {@code boardImage} object of this window.
     * The image of the board has the same name of the driver file but a different extension.
     */
    private void updateDriverImage() {
        // Cleared first, so a driver without an image shows nothing instead of the previous one.
        boardImage.setFitWidth(0);
        boardImage.setImage(null);
        if (!DriverLoader.driverPresent() || DriverLoader.getDriverPath() == null ||
                DriverLoader.getDriverFileName() == null) return;

        String[] imageFilePaths = new String[Main.imageFileExtensions.length];

        for (int currentExtension = 0; currentExtension < Main.imageFileExtensions.length; currentExtension++) {
            // Only the last extension of the driver file name is replaced. "board.class" with
            // extensions ".png" and ".jpg" gives "board.png" and "board.jpg" in the driver's
            // folder.
            imageFilePaths[currentExtension] = new File(DriverLoader.getDriverPath()).getParent() + File.separator
                    + DriverLoader.getDriverFileName()
                            .replaceFirst("\\.([^.]+)$", "") + Main.imageFileExtensions[currentExtension];
        }

        File driverImageFile = null;
        // The first existing file wins, in the order of Main.imageFileExtensions.
        for (String currentPath : imageFilePaths) {
            driverImageFile = new File(currentPath);
            if (driverImageFile.exists()) {
                break;
            }
            driverImageFile = null;
        }

        if (driverImageFile == null) return;

        // An unbounded requested width with preserved ratio makes boardImage's fit height the
        // limiting size.
        Image driverImage = new Image(driverImageFile.toURI().toString(), Double.MAX_VALUE,
                boardImage.getFitHeight(), true, true);
        boardImage.setImage(driverImage);
    }

    /**
     * Updates the values displayed by the board info GUI objects of this window.<br>
     * It also adds the board-specific frequency range to the field tooltips.
     *
     * @see #startFrequencyTooltip
     * @see #stopFrequencyTooltip
     */
    public void updateBoardTextBoxInfo() {
        try {
            // A null port description means no board is selected.
            if (DriverLoader.driver().getBoardPortDescription() != null)
                boardPortText.setText(DriverLoader.driver().getBoardPortDescription());
            else boardPortText.setText(languageBundle.getString("main.boardSettings.noBoardText"));

            // Falls back to the driver file name when the driver has no display name.
            if (DriverLoader.getDriverDisplayName() != null)
                driverNameText.setText(DriverLoader.getDriverDisplayName());
            else driverNameText.setText(DriverLoader.getDriverFileName());

            // Both tooltips end with the saved frequency limits, formatted by formatFrequency.
            startFrequencyTooltip.setText(languageBundle.getString("main.sweepSettings.minInput.tooltip")
                    + languageBundle.getString("main.sweepSettings.freqRange.tooltip")
                    + " " + formatFrequency(BoardSettings.getSavedSettings().getMinFreq())
                    + " " + languageBundle.getString("main.sweepSettings.freqRange.tooltip.conjunction")
                    + " " + formatFrequency(BoardSettings.getSavedSettings().getMaxFreq()));

            stopFrequencyTooltip.setText(languageBundle.getString("main.sweepSettings.maxInput.tooltip")
                    + languageBundle.getString("main.sweepSettings.freqRange.tooltip")
                    + " " + formatFrequency(BoardSettings.getSavedSettings().getMinFreq())
                    + " " + languageBundle.getString("main.sweepSettings.freqRange.tooltip.conjunction")
                    + " " + formatFrequency(BoardSettings.getSavedSettings().getMaxFreq()));
        } catch (DriverException exception) {
            // A DriverException means no driver, so all four fields fall back to their defaults.
            boardPortText.setText(languageBundle.getString("main.boardSettings.noBoardText"));
            driverNameText.setText(languageBundle.getString("main.boardSettings.noDriverText"));
            startFrequencyTooltip.setText(languageBundle.getString("main.sweepSettings.minInput.tooltip"));
            stopFrequencyTooltip.setText(languageBundle.getString("main.sweepSettings.maxInput.tooltip"));
        }
    }

    /**
     * Lets the user select a new JAR file.<br>
     * The jar is loaded using the {@code DriverLoader#loadDriverPackage(String, String)} method in {@code DriverLoader}.<br>
     *
     * @see Main#getProgramFolderPath()
     * @see DriverLoader
     */
    public void loadBoardDriverCalled() {
        File selectedFile = chooseFile(languageBundle.getString("main.board.driver.selectPrompt"),
                new FileChooser.ExtensionFilter(languageBundle.getString("main.board.driver.fileName"), "*.jar"),
                null);
        if (selectedFile == null) return;
        String invalidFiles;
        try {
            // Entries that could not be loaded come back as a text list. An empty string means all
            // of them loaded.
            invalidFiles = DriverLoader.loadDriverPackage(selectedFile.getAbsolutePath(),
                    Main.getProgramFolderPath() + Main.driverFolderName);
        } catch (FileException exception) {
            showAlert(Alert.AlertType.ERROR, languageBundle.getString("main.board.driver.loadError")
                    + "\n" + languageBundle.getString("error.detail") + "\n"
                    + exception, ButtonType.CLOSE);
            return;
        }

        if (!invalidFiles.isEmpty()) {
            showAlert(Alert.AlertType.WARNING,
                    languageBundle.getString("main.board.driver.invalidFilesList")+ "\n" + invalidFiles,
                    ButtonType.FINISH);
        }

        // The success message follows the warning even when some files were invalid.
        showAlert(Alert.AlertType.CONFIRMATION, languageBundle.getString("main.board.driver.successfulLoad"), ButtonType.OK);
    }

    /**
     * Shows a GUI window to let the user select a driver to delete.
     */
    public void deleteBoardDriverCalled() {
        FXMLLoader windowLoader = new FXMLLoader();
        windowLoader.setResources(languageBundle);
        Parent loadedClass;

        try {
            URL fxmlFile = getClass().getResource(Main.driverDeletionWindowFXMLPath);
            if (fxmlFile == null) throw new IOException("FXML file not found");
            windowLoader.setLocation(fxmlFile);
            loadedClass = windowLoader.load();
        } catch (IOException exception) {
            showAlert(Alert.AlertType.ERROR, languageBundle.getString("main.board.deleteDriver.loadError")
                    + "\n" + languageBundle.getString("error.detail") + "\n" + exception, ButtonType.CLOSE);
            return;
        }
        DriverDeletionController controllerClass = windowLoader.getController();
        controllerClass.setStyleSheet(loadedStylesheet);

        File driverFolder = new File(Main.getProgramFolderPath() + Main.driverFolderName);
        if (!driverFolder.exists() || !driverFolder.isDirectory()) {
            showAlert(Alert.AlertType.ERROR,
                    languageBundle.getString("main.board.deleteDriver.invalidFolder"),
                    ButtonType.CANCEL);
            return;
        }

        // List all files in the directory that end with .class
        String[] driverFiles = driverFolder.list((dir, name) -> name.endsWith(".class"));
        // Only .class files in the driver folder are offered for deletion.
        controllerClass.driverList.getItems().setAll(driverFiles);

        Scene deletionWindowScene = new Scene(loadedClass);
        Stage deletionWindowStage = new Stage();
        deletionWindowStage.setScene(deletionWindowScene);
        // onHidden runs however the window is closed. The board info and image are then refreshed
        // in case the loaded driver was deleted.
        deletionWindowStage.setOnHidden(event ->
        {
            controllerClass.cancelButtonCalled();
            updateBoardTextBoxInfo();
            updateDriverImage();
        });

        deletionWindowStage.setTitle(languageBundle.getString("driverDeletion.title"));
        deletionWindowStage.initModality(Modality.APPLICATION_MODAL);
        deletionWindowStage.setResizable(false);
        deletionWindowStage.setMinWidth(Main.minAuxWindowLength);
        deletionWindowStage.setMinHeight(Main.minAuxWindowHeight);
        deletionWindowStage.setMaxWidth(Main.maxAuxWindowLength);
        deletionWindowStage.setMaxHeight(Main.maxAuxWindowHeight);

        InputStream iconImage = getClass().getResourceAsStream(Main.iconImagePath);
        if (iconImage != null) {
            deletionWindowStage.getIcons().add(new Image(iconImage));
        }

        deletionWindowStage.show();
    }

    /**
     * If the {@code boardSettingsWindow} reference is null, a new window is created,
     * otherwise the function makes sure the existing window is restored and focused.
     * @see BoardSettings
     */
    public void openBoardSettings() {
        if (boardSettingsWindow == null) {
            FXMLLoader windowLoader = new FXMLLoader();
            windowLoader.setResources(languageBundle);
            Parent loadedClass;
            try {
                URL fxmlFile = getClass().getResource(Main.boardSettingsFXMLPath);
                if (fxmlFile == null) throw new IOException("FXML file not found");
                windowLoader.setLocation(fxmlFile);
                loadedClass = windowLoader.load();
            } catch (IOException exception) {
                showAlert(Alert.AlertType.ERROR, languageBundle.getString("main.board.settings.loadError")
                        + "\n" + languageBundle.getString("error.detail") + "\n" + exception,
                        ButtonType.CLOSE);
                return;
            }
            BoardSettings settingsController = windowLoader.getController();
            settingsController.setStyleSheet(loadedStylesheet);

            Scene settingsScene = new Scene(loadedClass);

            boardSettingsWindow = new Stage();

            /*
            The Stage is kept from being maximised.
             */
            boardSettingsWindow.maximizedProperty().addListener((obs, wasMaximised, nowMaximised) ->
            {
                if (nowMaximised) {
                    boardSettingsWindow.setMaximized(false);
                }
            });

            boardSettingsWindow.setScene(settingsScene);
            // Clearing the reference on close lets the next call build a new window.
            boardSettingsWindow.setOnCloseRequest(event -> boardSettingsWindow = null);
            boardSettingsWindow.setTitle(languageBundle.getString("boardSettings.title"));

            boardSettingsWindow.setMinWidth(700);
            boardSettingsWindow.setMinHeight(650);
            boardSettingsWindow.setMaxWidth(1000);
            boardSettingsWindow.setMaxHeight(900);

            InputStream iconImage = getClass().getResourceAsStream(Main.iconImagePath);
            if (iconImage != null) {
                boardSettingsWindow.getIcons().add(new Image(iconImage));
            }

            // Set default size for the window based on the size of the screen
            Rectangle2D screenVisibleSpace = Screen.getPrimary().getVisualBounds();
            // Only screens narrower than 800 px or shorter than 700 px shrink the window.
            if (screenVisibleSpace.getWidth() < 800) {
                boardSettingsWindow.setWidth(screenVisibleSpace.getWidth());
            }
            if (screenVisibleSpace.getHeight() < 700) {
                boardSettingsWindow.setHeight(screenVisibleSpace.getHeight());
            }

            boardSettingsWindow.show();
        } else {
            if (boardSettingsWindow.isIconified()) boardSettingsWindow.setIconified(false);
            boardSettingsWindow.toFront();
        }
    }

    /**
     * Opens the firmware update window as a modal window.
     * @see FirmwareUpdateController
     */
    public void firmwareUpdate() {
        FXMLLoader windowLoader = new FXMLLoader();
        windowLoader.setResources(languageBundle);
        Parent loadedClass;

        try {
            URL fxmlFile = getClass().getResource(Main.firmwareUpdateFXMLPath);
            if (fxmlFile == null) throw new IOException("FXML file not found");
            windowLoader.setLocation(fxmlFile);
            loadedClass = windowLoader.load();
        } catch (IOException exception) {
            showAlert(Alert.AlertType.ERROR, languageBundle.getString("main.board.firmwareUpdate.loadError")
                    + "\n" + languageBundle.getString("error.detail") + "\n" + exception,
                    ButtonType.CLOSE);
            return;
        }

        ((FirmwareUpdateController)windowLoader.getController()).setStyleSheet(loadedStylesheet);

        Scene firmwareScene = new Scene(loadedClass);
        Stage firmwareUpdateWindow = new Stage();

        firmwareUpdateWindow.setOnHidden(event -> setBoardCheckPaused(false));

        // Application-modal: the other windows are blocked while the firmware window is open.
        firmwareUpdateWindow.initModality(Modality.APPLICATION_MODAL);
        firmwareUpdateWindow.setResizable(false);
        firmwareUpdateWindow.setOnCloseRequest(((FirmwareUpdateController)windowLoader.getController())::windowClosing);
        firmwareUpdateWindow.setScene(firmwareScene);
        firmwareUpdateWindow.setTitle(languageBundle.getString("firmwareUpdate.title"));

        // Fixed size, with resizing disabled above.
        firmwareUpdateWindow.setWidth(640);
        firmwareUpdateWindow.setHeight(480);

        InputStream iconImage = getClass().getResourceAsStream(Main.iconImagePath);
        if (iconImage != null) {
            firmwareUpdateWindow.getIcons().add(new Image(iconImage));
        }

        firmwareUpdateWindow.show();
    }

    /**
     * Shows the firmware info of the board connected through its respective driver.<br>
     * If there is no driver loaded, a sweep is running or the board is not available,
     * an {@code Alert} window appears.
     */
    public void getFirmwareInfoCalled() {
        try {
            // A non-negative sweep percentage is taken as a sweep in progress, and the board is
            // not queried then.
            if (DriverLoader.driver().getSweepPercentage() >= 0) {
                showAlert(Alert.AlertType.INFORMATION, languageBundle.getString("main.board.sweepUnfinishedErr"), ButtonType.CLOSE);
                return;
            }

            // A null port description means no board is selected.
            if (DriverLoader.driver().getBoardPortDescription() == null) {
                showAlert(Alert.AlertType.ERROR, languageBundle.getString("main.boardSettings.noBoardText"), ButtonType.CLOSE);
                return;
            }

            String firmwareInfo = DriverLoader.driver().getFirmwareVersion();
            showAlert(Alert.AlertType.INFORMATION, languageBundle.getString("main.board.firmwareVer.result")
                    + "\n" + firmwareInfo, ButtonType.OK);
        } catch (DriverException exception) {
            showAlert(Alert.AlertType.ERROR, languageBundle.getString("main.boardSettings.noDriverText"), ButtonType.CLOSE);
        } catch (IOException exception) {
            showAlert(Alert.AlertType.ERROR, languageBundle.getString("main.board.commError")
                    + "\n" + languageBundle.getString("error.detail") + "\n" + exception, ButtonType.CLOSE);
        }
    }

    /**
     * Makes sure the board goes back to its basic state operation.<br>
     * This operation is performed calling the {@code resetBoard()} method of the loaded driver.<br>
     * If there is no driver loaded, a sweep is running or the selected board is not available,
     * an {@code Alert} window appears.
     */
    public void resetBoardCalled() {
        try {
            if (DriverLoader.driver().getSweepPercentage() >= 0) {
                showAlert(Alert.AlertType.INFORMATION, languageBundle.getString("main.board.sweepUnfinishedErr"), ButtonType.CLOSE);
                return;
            }
            if (DriverLoader.driver().getBoardPortDescription() == null) {
                showAlert(Alert.AlertType.ERROR, languageBundle.getString("main.boardSettings.noBoardText"), ButtonType.CLOSE);
                return;
            }
            DriverLoader.driver().resetBoard();
            showAlert(Alert.AlertType.CONFIRMATION, languageBundle.getString("main.board.reset.success"),ButtonType.OK);
        } catch (DriverException exception) {
            showAlert(Alert.AlertType.ERROR, languageBundle.getString("main.boardSettings.noDriverText"), ButtonType.CLOSE);
        } catch (IOException exception) {
            showAlert(Alert.AlertType.ERROR, languageBundle.getString("main.board.commError")
                    + "\n" + languageBundle.getString("error.detail") + "\n" + exception, ButtonType.CLOSE);
        }
    }

    /**
     * Creates and shows a new generator window.<br>
     * If the {@code generatorWindow} reference is null, a new window is created,
     * otherwise the function makes sure the existing window is restored and focused.
     * @see #generatorClosed()
     */
    public void boardGenerator() {
        if (generatorWindow == null) {
            FXMLLoader windowLoader = new FXMLLoader();
            windowLoader.setResources(languageBundle);
            Parent loadedClass;
            try {
                URL fxmlFile = getClass().getResource(Main.generatorWindowFXMLPath);
                if (fxmlFile == null) throw new IOException("FXML file not found");
                windowLoader.setLocation(fxmlFile);
                loadedClass = windowLoader.load();
            } catch (IOException exception) {
                showAlert(Alert.AlertType.ERROR, languageBundle.getString("main.board.generator.loadError")
                        + "\n" + languageBundle.getString("error.detail") + "\n" + exception,
                        ButtonType.CLOSE);
                return;
            }
            GeneratorController generatorController = windowLoader.getController();
            generatorController.setStyleSheet(loadedStylesheet);

            Scene genScene = new Scene(loadedClass);

            generatorWindow = new Stage();

            /*
            The Stage is kept from being maximised.
             */
            generatorWindow.maximizedProperty().addListener((obs, wasMaximised, nowMaximised) ->
            {
                if (nowMaximised) {
                    generatorWindow.setMaximized(false);
                }
            });

            generatorWindow.setScene(genScene);
            generatorWindow.setOnCloseRequest(event -> generatorClosed());
            generatorWindow.setTitle(languageBundle.getString("generator.title"));

            generatorWindow.setMinWidth(1000);
            generatorWindow.setMinHeight(650);
            generatorWindow.setMaxWidth(1500);
            generatorWindow.setMaxHeight(1000);

            InputStream iconImage = getClass().getResourceAsStream(Main.iconImagePath);
            if (iconImage != null) {
                generatorWindow.getIcons().add(new Image(iconImage));
            }

            // Set default size for the window based on the size of the screen
            Rectangle2D screenVisibleSpace = Screen.getPrimary().getVisualBounds();
            if (screenVisibleSpace.getWidth() < 1500) {
                generatorWindow.setWidth(screenVisibleSpace.getWidth());
            }
            if (screenVisibleSpace.getHeight() < 1000) {
                generatorWindow.setHeight(screenVisibleSpace.getHeight());
            }

            generatorWindow.show();
        } else {
            if (generatorWindow.isIconified()) generatorWindow.setIconified(false);
            generatorWindow.toFront();
        }
    }

    /**
     * Procedure ran when the board generator window is closed.<br>
     * If the board is communicating, it is instructed to stop the generator.<br>
     * Otherwise an alert box appears.
     */
    private void generatorClosed() {
        // boardCommunicating is the polling thread's last result. When it is false the generator
        // is not told to stop, and the user is warned instead.
        if (boardCommunicating) {
            try {
                // Errors while stopping are ignored, and the window still closes.
                DriverLoader.driver().stopGenerator();
            } catch (Exception ignored) {}
        } else {
            showAlert(Alert.AlertType.WARNING, languageBundle.getString("generator.stop.boardNotConnected"),
                    ButtonType.OK);
        }

        // The reference is cleared in both cases, so the next call builds a new window.
        generatorWindow = null;
    }

    /**
     * Shows a new {@code CalibrationManagerController} GUI window.<br>
     * If the {@code calibrationManagerWindow} reference is null, a new window is created,
     * otherwise the function makes sure the existing window is restored and focused.
     * @see CalibrationManagerController
     */
    public void newCalibrationCalled() {
        if (calibrationManagerWindow == null) {
            // The resource is checked before building the loader, so a missing file gets its own
            // message.
            URL fxmlFile = getClass().getResource(Main.calibrationManagerFXMLPath);
            if (fxmlFile == null) {
                showAlert(Alert.AlertType.ERROR,
                        languageBundle.getString("main.calibration.manager.guiError"),
                        ButtonType.CLOSE);
                return;
            }
            FXMLLoader windowLoader = new FXMLLoader();
            windowLoader.setResources(languageBundle);
            Parent loadedClass;
            try {
                windowLoader.setLocation(fxmlFile);
                loadedClass = windowLoader.load();
            } catch (IOException exception) {
                showAlert(Alert.AlertType.ERROR,
                        languageBundle.getString("main.calibration.manager.loadErr")
                        + "\n" + languageBundle.getString("error.detail") + "\n" + exception,
                        ButtonType.CLOSE);
                return;
            }
            ((CalibrationManagerController)windowLoader.getController()).updateOperationMode();
            ((CalibrationManagerController)windowLoader.getController()).setStyleSheet(loadedStylesheet);

            Scene calibrationMgrScene = new Scene(loadedClass);
            calibrationManagerWindow = new Stage();
            calibrationManagerWindow.setScene(calibrationMgrScene);
            calibrationManagerWindow.setOnCloseRequest(event -> calibrationManagerClosed());
            calibrationManagerWindow.setTitle(languageBundle.getString("calibration.title"));
            // The default size is 1000 × 800 with a minimum of 950 × 675. The default shrinks to
            // the visible screen below.
            calibrationManagerWindow.setWidth(1000);
            calibrationManagerWindow.setHeight(800);
            calibrationManagerWindow.setMinWidth(950);
            calibrationManagerWindow.setMinHeight(675);

            InputStream iconImage = getClass().getResourceAsStream(Main.iconImagePath);
            if (iconImage != null) {
                calibrationManagerWindow.getIcons().add(new Image(iconImage));
            }

            // Set default size for the window based on the size of the screen
            Rectangle2D screenVisibleSpace = Screen.getPrimary().getVisualBounds();
            if (screenVisibleSpace.getWidth() < 1000) {
                calibrationManagerWindow.setWidth(screenVisibleSpace.getWidth());
            }
            if (screenVisibleSpace.getHeight() < 800) {
                calibrationManagerWindow.setHeight(screenVisibleSpace.getHeight());
            }

            calibrationManagerWindow.show();
        } else {
            if (calibrationManagerWindow.isIconified()) calibrationManagerWindow.setIconified(false);
            calibrationManagerWindow.toFront();
        }
    }

    /**
     * Procedure ran when the calibration manager window is closed.<br>
     * Updates the loaded calibration data file values on the board reading file info area.
     * @see CalibrationDataFileManager
     */
    private void calibrationManagerClosed() {
        // Only loaded calibrations are written. An existing path text is never cleared here.
        if (CalibrationDataFileManager.isCalibrationLoadedSinglePort()) {
            calibrationPathSinglePortText.setText(CalibrationDataFileManager.getCalibrationDataFileNameSinglePort());
        }
        if (CalibrationDataFileManager.isCalibrationLoadedDualPort()) {
            calibrationPathDualPortText.setText(CalibrationDataFileManager.getCalibrationDataFileNameDualPort());
        }
        calibrationManagerWindow = null;
    }

    /**
     * Lets the user select a serialized calibration object file.<br>
     * The calibration data file is loaded by a static method in {@code CalibrationDataFileManager}.
     */
    public void loadCalibrationCalled() {
        FXMLLoader windowLoader = new FXMLLoader();
        windowLoader.setResources(languageBundle);
        Parent loadedClass;

        try {
            URL fxmlFile = getClass().getResource(Main.calibrationSelectorFXMLPath);
            if (fxmlFile == null) throw new IOException("FXML file not found");
            windowLoader.setLocation(fxmlFile);
            loadedClass = windowLoader.load();
        } catch (IOException exception) {
            showAlert(Alert.AlertType.ERROR, languageBundle.getString("main.calibration.load.error")
                    + "\n" + languageBundle.getString("error.detail") + "\n" + exception,
                    ButtonType.CLOSE);
            return;
        }
        ((CalibrationFileSelector) windowLoader.getController()).setStyleSheet(loadedStylesheet);

        CalibrationFileSelector controllerClass = windowLoader.getController();

        Scene selectionWindowScene = new Scene(loadedClass);
        Stage selectionWindowStage = new Stage();
        selectionWindowStage.setScene(selectionWindowScene);

        // onHidden runs however the selector closes. A null result means no file was chosen.
        selectionWindowStage.setOnHidden(event ->
        {
            controllerClass.cancelButton();
            File selectedFile = controllerClass.getResult();
            if (selectedFile == null) return;

            // Calibration data parsing.
            int calibrationLoadedPort;
            try {
                try {
                    // Dual-port parsing is tried first. An InvalidClassException from it falls
                    // back to single-port parsing.
                    CalibrationDataFileManager.getFromFile(selectedFile.getAbsolutePath(), true);
                    calibrationLoadedPort = 2;
                } catch (InvalidClassException ignored) {
                    CalibrationDataFileManager.getFromFile(selectedFile.getAbsolutePath(), false);
                    calibrationLoadedPort = 1;
                }
            } catch (InvalidClassException exception) {
                // Reached when the single-port attempt also throws InvalidClassException, meaning
                // the file matches neither calibration class.
                showAlert(Alert.AlertType.ERROR, languageBundle.getString("main.calibration.load.fileError")
                        + " '" + selectedFile.getAbsolutePath() + "'. "
                        + languageBundle.getString("main.calibration.load.versionError")
                        + "\n" + languageBundle.getString("error.detail") + "\n"
                        + exception, ButtonType.CANCEL);
                return;
            } catch (IOException exception) {
                showAlert(Alert.AlertType.ERROR, languageBundle.getString("main.calibration.load.fileError")
                        + " '" + selectedFile.getAbsolutePath() + "'\n"
                        + languageBundle.getString("error.detail") + "\n"
                        + exception, ButtonType.CANCEL);
                return;
            }

            String loadedFilePath;
            // Port 1 updates the single-port path text, otherwise the dual-port one.
            if (calibrationLoadedPort == 1) {
                // Single port calibration
                loadedFilePath = CalibrationDataFileManager.getCalibrationDataFileNameSinglePort();
                calibrationPathSinglePortText.setText(loadedFilePath);
            } else {
                // Dual port calibration
                loadedFilePath = CalibrationDataFileManager.getCalibrationDataFileNameDualPort();
                calibrationPathDualPortText.setText(loadedFilePath);
            }

            showAlert(Alert.AlertType.CONFIRMATION, languageBundle.getString("main.calibration.load.success")
                    + "\n'" + loadedFilePath + "'", ButtonType.FINISH);
        });

        selectionWindowStage.setTitle(languageBundle.getString("main.calibration.loader.title"));

        selectionWindowStage.initModality(Modality.APPLICATION_MODAL);
        selectionWindowStage.setResizable(false);
        selectionWindowStage.setMinWidth(Main.minAuxWindowLength);
        selectionWindowStage.setMinHeight(Main.minAuxWindowHeight);
        selectionWindowStage.setMaxWidth(Main.maxAuxWindowLength);
        selectionWindowStage.setMaxHeight(Main.maxAuxWindowHeight);

        InputStream iconImage = getClass().getResourceAsStream(Main.iconImagePath);
        if (iconImage != null) {
            selectionWindowStage.getIcons().add(new Image(iconImage));
        }

        selectionWindowStage.show();
    }

    /**
     * Open the calibration folder contents in the OS File Manager.<br>
     * If the desktop cannot open the folder, {@code xdg-open} is tried instead.
     * @see Main#getProgramFolderPath()
     * @see Main#calibrationFolderName
     */
    public void openCalibrationFolder() {
        // Runs on its own thread so opening the file manager does not hold up the FX thread.
        // Alerts go back through Platform.runLater.
        new Thread(() ->
        {
            if (Desktop.isDesktopSupported()) {
                try {
                    Desktop.getDesktop().open(new File(Main.getProgramFolderPath()
                            + Main.calibrationFolderName));
                } catch (final UnsupportedOperationException | IOException exception) {
                    // If the desktop cannot open the folder, xdg-open is tried before reporting an
                    // error.
                    try {
                        new ProcessBuilder("xdg-open", Main.getProgramFolderPath()
                                + Main.calibrationFolderName).start();
                    } catch (final UnsupportedOperationException | IOException exception2) {
                        Platform.runLater(() -> showAlert(Alert.AlertType.ERROR,
                                languageBundle.getString("main.calibration.open.folderOpenError")
                                        + "\n" + languageBundle.getString("error.detail")
                                        + "\n" + exception, ButtonType.CLOSE));
                    }
                }
            } else Platform.runLater(() -> showAlert(Alert.AlertType.ERROR,
                    languageBundle.getString("main.calibration.open.unsupportedError"), ButtonType.CLOSE));
        }).start();
    }

    /**
     * Shows a simple "About" dialog.
     */
    public void aboutCalled() {
        Dialog<String> aboutWindow = new Dialog<>();
        aboutWindow.getDialogPane().getStylesheets().clear();

        if (loadedStylesheet != null) aboutWindow.getDialogPane().getStylesheets().add(loadedStylesheet.toExternalForm());

        aboutWindow.setTitle(languageBundle.getString("main.help.about.title"));
        aboutWindow.setHeaderText("Device Manager");
        aboutWindow.getDialogPane().getButtonTypes().setAll(ButtonType.OK);

        InputStream iconImage = getClass().getResourceAsStream(Main.iconImagePath);
        if (iconImage != null) {
            ((Stage)(aboutWindow.getDialogPane().getScene().getWindow())).getIcons()
                    .add(new Image(iconImage));
        }

        ImageView logoViewer = new ImageView();
        URL logoURL = getClass().getResource(Main.logoImagePath);
        if (logoURL == null) {
            logoViewer.setImage(null);
        } else {
            logoViewer.setImage(new Image(logoURL.toExternalForm()));
        }
        logoViewer.setFitHeight(100);
        logoViewer.setPreserveRatio(true);

        // Correction of the logo icon for lighter themes.
        ColorAdjust logoAdjustment = new ColorAdjust();
        // Saturation is the background brightness to the 4th power. 0.5 gives 0.0625 and 1 gives
        // 1, so dark themes leave the logo's saturation nearly unchanged and white raises it
        // fully. Both adjustments need root's first background fill to be a plain Color.
        logoAdjustment.setSaturation(Math.pow(getRootBackgroundColor().getBrightness(), 4));
        logoAdjustment.setBrightness(computeBrightness(getRootBackgroundColor()));
        logoViewer.setEffect(logoAdjustment);

        aboutWindow.setGraphic(logoViewer);

        Hyperlink siteLink = new Hyperlink("https://vendor.example/");
        siteLink.setStyle("-fx-text-fill: #fd0303;");
        siteLink.setOnAction(event -> openLink(siteLink.getText()));

        TextFlow hyperLinkLine = new TextFlow(
                new Label(languageBundle.getString("main.help.about.site")),
                siteLink);

        VBox aboutContents = new VBox(
                new Label(languageBundle.getString("main.help.about.content.header")),
                new Label(languageBundle.getString("main.help.about.content.version") + Main.softwareVersion),
                hyperLinkLine
        );

        aboutContents.setPrefWidth(400);

        aboutWindow.getDialogPane().setContent(aboutContents);

        aboutWindow.show();
    }

    /**
     * Opens the vendor website in the OS default browser.
     * @see #openLink(String) openLink
     */
    public void openMrsSite() {openLink("https://vendor.example/");}

    /**
     * Opens a given link in the OS default browser.
     * @param link {@code String} object representing the link to open.
     */
    private void openLink(String link) {
        try {
            Desktop.getDesktop().browse(new URI(link));
        } catch (IOException exception) {
            showAlert(Alert.AlertType.ERROR, languageBundle.getString("main.link.open.error")
                    + "\n" + languageBundle.getString("error.detail") + "\n" + exception, ButtonType.CANCEL);
        } catch (URISyntaxException exception) {
            showAlert(Alert.AlertType.ERROR, languageBundle.getString("main.link.open.invalidURL.info")
                    + "'https://vendor.example/'\n"
                    + languageBundle.getString("main.link.open.invalidURL"), ButtonType.CANCEL);
        }
    }

    /**
     * Fills in the {@code startFrequencyInput} TextBox with the minimum
     * frequency of the saved board settings, expressed in the unit selected in
     * {@code startFrequencyMultiplicatorChoice}.
     */
    public void startMinFreq() {
        try {
            // The saved minimum in Hz is divided by the selected unit, so 1000000 Hz with a 10^6
            // unit shows "1.0".
            startFrequencyInput.setText(String.valueOf((double) BoardSettings.getSavedSettings().getMinFreq()
                    / userInputMultiplicatorConversion(startFrequencyMultiplicatorChoice.getValue())));
        } catch (DriverException exception) {
            showAlert(Alert.AlertType.WARNING,
                    languageBundle.getString("main.driver.minFreq.error") + "\n"
                            + languageBundle.getString("error.detail") + "\n" + exception,
                    ButtonType.CLOSE);
        }
    }

    /**
     * Fills in the {@code stopFrequencyInput} TextBox with the maximum
     * frequency of the saved board settings, expressed in the unit selected in
     * {@code stopFrequencyMultiplicatorChoice}.
     */
    public void stopMaxFreq() {
        try {
            stopFrequencyInput.setText(String.valueOf((double) BoardSettings.getSavedSettings().getMaxFreq()
                    / userInputMultiplicatorConversion(stopFrequencyMultiplicatorChoice.getValue())));
        } catch (DriverException exception) {
            showAlert(Alert.AlertType.WARNING,
                    languageBundle.getString("main.driver.maxFreq.error") + "\n"
                            + languageBundle.getString("error.detail") + "\n" + exception,
                    ButtonType.CLOSE);
        }
    }

    /**
     * Starts a continuous sweep by setting {@code continuousSweepFlag} to {@code true}
     * and then calling the {@code runSweep()} method.
     */
    public void runContinuousSweep() {
        // Set before runSweep, so the cancel button text and the restart after completion both see
        // it.
        continuousSweepFlag = true;
        runSweep();
    }

    /**
     * Starts a sweep with the board.
     * The method checks if some inputs are null or invalid, returning an error if they are.
     * A new thread is then created, setting up a progress bar and running the sweep process.
     */
    public void runSweep() {
        // Get user input data and check for multiplicator errors
        if (!DriverLoader.driverPresent()) {
            // Early exits here clear continuousSweepFlag, so a continuous run stops instead of
            // restarting.
            showAlert(Alert.AlertType.ERROR, languageBundle.getString("main.driver.noDriverError"), ButtonType.CLOSE);
            continuousSweepFlag = false;
            return;
        } else {
            try {
                // A DriverException here is ignored, and the boardCommunicating check below still
                // decides.
                if (DriverLoader.driver().getBoardPortDescription() == null) {
                    showAlert(Alert.AlertType.ERROR, languageBundle.getString("main.driver.noBoardError"), ButtonType.CLOSE);
                    continuousSweepFlag = false;
                    return;
                }
            } catch (DriverException ignored) {
            }
        }
        // Reflects the polling thread's last check, so a board unplugged a moment ago may still
        // pass.
        if (!boardCommunicating) {
            showAlert(Alert.AlertType.ERROR, languageBundle.getString("main.boardSettings.boardConnection.disconnected"), ButtonType.CLOSE);
            continuousSweepFlag = false;
            return;
        }
        if (startFrequencyInput.getText() == null ||
                stopFrequencyInput.getText() == null) {
            showAlert(Alert.AlertType.ERROR, languageBundle.getString("main.sweepSettings.freq.invalidInputError"), ButtonType.OK);
            continuousSweepFlag = false;
            return;
        }
        // An unknown unit gives -1. userInputFreqConversion turns any non-positive multiplicator
        // into -1, so a bad unit also fails the frequency check below.
        long startMultiplicator = userInputMultiplicatorConversion(startFrequencyMultiplicatorChoice.getValue());
        // Commas are accepted as decimal marks: "2,4" is parsed as 2.4.
        long startFrequency = userInputFreqConversion(startFrequencyInput.getText().replaceAll(",", "."), startMultiplicator);
        long stopMultiplicator = userInputMultiplicatorConversion(stopFrequencyMultiplicatorChoice.getValue());
        long stopFrequency = userInputFreqConversion(stopFrequencyInput.getText().replaceAll(",", "."), stopMultiplicator);
        int sampleAmount = sampleAmountConversion(sampleAmountInput.getText());
        int sweepType = convertSweepType(sampleModeChoice.getValue());

        // Invalid input handling
        if (startFrequency < 0) {
            startFrequencyInput.setPromptText(languageBundle.getString("main.sweepSettings.startFreq.invalidInput"));
            // The field is emptied so that its prompt text, now holding the error, becomes
            // visible.
            startFrequencyInput.setText(null);
        } else startFrequencyInput.setPromptText(null);

        if (stopFrequency < 0) {
            stopFrequencyInput.setPromptText(languageBundle.getString("main.sweepSettings.stopFreq.invalidInput"));
            stopFrequencyInput.setText(null);
        } else stopFrequencyInput.setPromptText(null);

        if (sampleAmount < 0) {
            sampleAmountInput.setPromptText(languageBundle.getString("main.sweepSettings.samples.invalidInput"));
            sampleAmountInput.setText(null);
        } else sampleAmountInput.setPromptText(null);

        if (sweepType < 0) sampleModeChoice.setValue(languageBundle.getString("main.sweepSettings.sampleMode.invalidInput"));

        // "!" is not in the unit list, so the choice shows it as an error mark and stays invalid
        // until the user picks a unit.
        if (startMultiplicator < 0) startFrequencyMultiplicatorChoice.setValue("!");
        if (stopMultiplicator < 0) stopFrequencyMultiplicatorChoice.setValue("!");

        /*
        The sweep only starts if all the inputs are valid.
         */
        if (startFrequency < 0 || stopFrequency < 0 || sampleAmount < 0 || sweepType < 0) {
            showAlert(Alert.AlertType.ERROR,
                    languageBundle.getString("main.sweepSettings.invalidInputError"),
                    ButtonType.OK);
            continuousSweepFlag = false;
            return;
        }

        // Applied after validation. A disabled mode choice (a board without exactly one port) runs
        // the sweep as type -1. A negative sweep mode is what updateChart and saveFileAsCalled
        // treat as two-port.
        if (sampleModeChoice.isDisable()) sweepType = -1;

        // Lower frequency value cannot be higher than higher frequency value
        if (stopFrequency <= startFrequency) {
            // Equal start and stop are rejected too. No alert is shown, only the prompt texts.
            startFrequencyInput.setText(null);
            stopFrequencyInput.setText(null);
            startFrequencyInput.setPromptText(languageBundle.getString("main.sweepSettings.startFreq.invalidInput"));
            stopFrequencyInput.setPromptText(languageBundle.getString("main.sweepSettings.stopFreq.invalidInput"));
            continuousSweepFlag = false;
            return;
        }

        // Maximum sampling amount
        if (sampleAmount > Main.maxSuggestedSamples) {
            // More than 10000 samples needs an explicit Yes. No, or closing the dialog, aborts.
            Optional<ButtonType> result = showAlert(Alert.AlertType.WARNING,
                    languageBundle.getString("main.sweepSettings.samples.maxAmountSurpassed"),
                    ButtonType.NO, ButtonType.YES);
            if (result.isEmpty() || result.get() != ButtonType.YES) {
                continuousSweepFlag = false;
                return;
            }
        }

        // 1-port/2-port matching
        try {
            // Runs before the buttons change, since it may show dialogs, save, or clear the loaded
            // data. An exception means the user cancelled, and the sweep is aborted.
            checkSweepType(sweepType);
        } catch (Exception ignored) {
            continuousSweepFlag = false;
            return;
        }

        // Showing a progress bar in place of the sweep buttons
        runSweepButton.setVisible(false);
        continuousSweepButton.setVisible(false);
        sweepProgressBar.setVisible(true);
        sweepCancelButton.setVisible(true);
        forceStopSweepButton.setVisible(true);
        // Clears the red accent left by an earlier cancelSweep.
        sweepProgressBar.setStyle("");
        sweepCancelButton.setDisable(false);

        if (continuousSweepFlag) {
            sweepCancelButton.setText(languageBundle.getString("main.sweepSettings.cancelSweep.continuousButton"));
        } else {
            sweepCancelButton.setText(languageBundle.getString("main.sweepSettings.cancelSweep.button"));
        }

        // Readings done in a dedicated thread
        int sweepModeFinal = sweepType;
        // The sweep runs off the FX thread. Every UI change it makes goes through
        // Platform.runLater, while the alerts and button changes above run directly on the FX
        // thread.
        sweepThread = new Thread(() ->
        {
            int sweepTimeTaken;
            try {
                // updateProgressBarPercentage is passed as the progress callback. A negative
                // returned time skips the chart update and leaves the time text empty.
                sweepTimeTaken = Main.computeSweep(sweepModeFinal, startFrequency, stopFrequency,
                        sampleAmount, this::updateProgressBarPercentage);
            } catch (NoCalibrationDataException exception) {
                // A missing calibration gets its own message. Both failure paths restore the sweep
                // buttons and end any continuous run.
                Platform.runLater(() ->
                {
                    showAlert(Alert.AlertType.ERROR, languageBundle.getString("main.sweepSettings.calibration.noCalLoadedText"), ButtonType.CLOSE);

                    sweepProgressBar.setVisible(false);
                    sweepCancelButton.setVisible(false);
                    runSweepButton.setVisible(true);
                    continuousSweepButton.setVisible(true);
                    forceStopSweepButton.setVisible(false);
                });
                continuousSweepFlag = false;
                return;
            }catch(Exception exception){
                Platform.runLater(() ->
                {
                    showAlert(Alert.AlertType.ERROR, languageBundle.getString("main.sweepSettings.sweepError")
                            + "\n" + languageBundle.getString("error.detail") + "\n" + exception, ButtonType.CLOSE);

                    sweepProgressBar.setVisible(false);
                    sweepCancelButton.setVisible(false);
                    runSweepButton.setVisible(true);
                    continuousSweepButton.setVisible(true);
                    forceStopSweepButton.setVisible(false);
                });
                continuousSweepFlag = false;
                return;
            }
            // Platform.runLater runs tasks in submission order, so the unsaved flag is set before
            // the buttons come back and the charts refresh.
            Platform.runLater(() -> updateReadingNotSavedFlag(true));
            Platform.runLater(() ->
            {
                sweepProgressBar.setVisible(false);
                sweepCancelButton.setVisible(false);
                runSweepButton.setVisible(true);
                continuousSweepButton.setVisible(true);
                forceStopSweepButton.setVisible(false);
                sweepTimeElapsedLabel.setText((languageBundle.getString("main.sweepSettings.sweepTime") + " ")
                        .concat(constructTimeTakenString(sweepTimeTaken)));

                if (sweepTimeTaken >= 0) {
                    updateLoadedFileSelectors();
                    updateChart();
                }

                // The next continuous sweep starts from the FX thread through runSweep, so all
                // inputs and the board state are checked again each round. Clearing
                // continuousSweepFlag breaks the chain.
                if (continuousSweepFlag) runSweep();
            });
        });
        sweepThread.start();
    }

    /**
     * Asks the user to confirm that the sweep must be forcefully stopped.
     * If the user confirms, the sweep thread is interrupted and the
     * {@code resetBoard()} function is called to rectify the situation.
     */
    public void forceStopSweep() {
        Optional<ButtonType> confirmationDiag = showAlert(Alert.AlertType.CONFIRMATION,
                languageBundle.getString("main.sweepSettings.forceStopSweep.message"),
                ButtonType.YES, ButtonType.NO);

        if (confirmationDiag.isEmpty() || confirmationDiag.get() == ButtonType.NO) return;

        if (sweepThread != null && sweepThread.isAlive()) {
            continuousSweepFlag = false;
            // The flag is cleared before the interrupt, so the stopped thread's completion handler
            // cannot start another sweep.
            sweepThread.interrupt();
            try {
                // The FX thread waits here until the sweep thread has ended.
                sweepThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            try {
                // The board is reset only once the sweep thread has stopped.
                DriverLoader.driver().resetBoard();
            } catch (DriverException exception) {
                // Without a driver the sweep buttons are not restored by this method.
                showAlert(Alert.AlertType.ERROR, languageBundle.getString("main.driver.noDriverError"), ButtonType.CANCEL);
                return;
            } catch (IOException exception) {
                // A failed reset is reported as information, and the sweep buttons are still
                // restored below.
                showAlert(Alert.AlertType.INFORMATION, languageBundle.getString("main.sweepSettings.forceStopSweep.error"), ButtonType.OK);
            }
            sweepProgressBar.setVisible(false);
            sweepCancelButton.setVisible(false);
            runSweepButton.setVisible(true);
            continuousSweepButton.setVisible(true);
            forceStopSweepButton.setVisible(false);
        }
    }

    /**
     * Checks if the given sweep mode matches the sweep mode of the readings currently loaded.<br>
     * If it does not, the user is asked what to do with the loaded data.
     *
     * @param sweepMode The sweep mode to check.
     * @return {@code true} if there are no readings or the sweep mode matches.<br>
     * {@code false} if the sweep mode didn't match and the loaded data has been saved and/or cleared.
     * @throws Exception If the user cancelled the operation.
     */
    private boolean checkSweepType(int sweepMode) throws Exception {
        // Only reading 0 is compared. This check is what keeps all loaded readings on reading 0's
        // sweep mode.
        if (Main.getBoardReadingAmount() > 0 &&
                sweepMode != Main.getBoardReading(0).getSweepMode()) {
            // With a main reading the user may save it first (Yes), discard it (No) or cancel. A
            // thrown Exception tells callers to abort.
            if (Main.getMainBoardReadingIndex() >= 0) {
                Optional<ButtonType> result = showAlert(Alert.AlertType.WARNING,
                        languageBundle.getString("main.sweepSettings.sampleMode.unmatched.substitute"),
                        ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
                if (result.isEmpty() || result.get() == ButtonType.CANCEL) {
                    throw new Exception();
                } else if (result.get() == ButtonType.YES) {
                    // Yes saves and then starts a new file. newFileCalled prompts again if the
                    // unsaved flag is still set after the save.
                    saveFileCalled();
                    newFileCalled();
                } else if (result.get() == ButtonType.NO) {
                    clearAllData();
                }
                return false;
            } else {
                // Here no main reading exists, so the loaded readings are added files only. OK, or
                // closing the dialog, clears them through newFileCalled.
                Optional<ButtonType> warningDiag = showAlert(Alert.AlertType.WARNING,
                        languageBundle.getString("main.sweepSettings.sampleMode.unmatched.clearSecondary"),
                        ButtonType.OK, ButtonType.CANCEL);
                if (!warningDiag.isEmpty() && warningDiag.get() != ButtonType.OK) {
                    throw new Exception();
                }
                newFileCalled();
                return false;
            }
        }

        return true;
    }

    /**
     * Returns a string containing the string conversion of a value expressing the amount of
     * milliseconds a sweep has taken.<br>
     * The value of the string is automatically converted to seconds (and eventual minutes)
     * in case the time is longer than a suitably chosen limit.
     * @param timeTakenMs The amount of milliseconds the program took to perform a sweep operation.<br>
     *                    Negative values cause the method to return an empty {@code String}.
     * @return A String containing the formatted display of the amount of time the program took
     * to perform a sweep.
     */
    private String constructTimeTakenString(int timeTakenMs) {
        if (timeTakenMs < 0) return "";

        // Examples: 850 gives "850ms" and 1500 gives "1s 500ms".
        if (timeTakenMs < 1000) return String.format("%dms", timeTakenMs);
        else if (timeTakenMs < 60000) {
            int timeTakenS = timeTakenMs / 1000;
            int timeTakenMsRemainder = timeTakenMs % 1000;
            return String.format("%ds %dms", timeTakenS, timeTakenMsRemainder);
        } else {
            // 61234 ms gives "1m 1s 234ms".
            int timeTakenM = timeTakenMs / 60000;
            int timeTakenSRemainder = (timeTakenMs % 60000) / 1000;
            int timeTakenMsRemainder = (timeTakenMs % 60000) % 1000;
            return String.format("%dm %ds %dms", timeTakenM, timeTakenSRemainder, timeTakenMsRemainder);
        }
    }

    /**
     * Asks the driver to cancel the running sweep, disables the cancel button,
     * changes its text and the progress bar color, and stops the continuous sweep.
     */
    public void cancelSweep() {
        try {
            // Only asks the driver to stop. The sweep thread still returns normally, and its
            // completion handler restores the buttons.
            DriverLoader.driver().cancelSweep();

            sweepCancelButton.setDisable(true);
            if (continuousSweepFlag) {
                sweepCancelButton.setText(languageBundle.getString("main.sweepSettings.cancelSweep.continuousButton.progress"));
            } else {
                sweepCancelButton.setText(languageBundle.getString("main.sweepSettings.cancelSweep.button.progress"));
            }
            // Cleared so the completion handler does not start another round.
            continuousSweepFlag = false;
            // The red accent stays until runSweep resets the style at the next start.
            sweepProgressBar.setStyle("-fx-accent: red;");
        } catch (DriverException ignored) {
        }
    }

    /**
     * Updates the progress bar during the sweep procedure
     * with the sweep percentage reported by the driver.
     */
    protected void updateProgressBarPercentage() {
        double valueToWrite;
        try {
            valueToWrite = DriverLoader.driver().getSweepPercentage();
        } catch (DriverException exception) {
            return;
        }

        // The driver reports 0 to 100 and the bar takes 0 to 1, so 42 becomes 0.42. Negative
        // values show an empty bar.
        if (valueToWrite < 0) valueToWrite = 0;
        sweepProgressBar.setProgress(valueToWrite / 100);
    }

    /**
     * Enables the chart tab matching the loaded readings and updates all the chart managers.
     */
    private void updateChart() {
        if (Main.getBoardReadingAmount() > 0) {
            // Reading 0 decides the layout. A negative sweep mode is two-port. The other tab is
            // disabled and the matching tab is selected.
            boolean dualPortReading = Main.getBoardReading(0).getSweepMode() < 0;
            dualPortChartTab.setDisable(!dualPortReading);
            singlePortChartTab.setDisable(dualPortReading);
            if (dualPortReading) {
                // Dual port tab
                dualPortChartTab.getTabPane().getSelectionModel().select(dualPortChartTab);
            } else {
                // Single port tab
                singlePortChartTab.getTabPane().getSelectionModel().select(singlePortChartTab);
            }
        } else {
            // With no readings both tabs are enabled.
            singlePortChartTab.setDisable(false);
            dualPortChartTab.setDisable(false);
        }

        for (IChartManager currentManager : chartManagers) currentManager.updateChart();
    }

    /**
     * Updates the frequency ranges of the markers on all the chart managers,
     * unless a marker is being moved.
     */
    private void updateChartFrequencyRanges() {
        // Disables marker synchronisation if it's moving its position.
        if (movingMarker >= 0) return;

        for (IChartManager currentChart : chartManagers) currentChart.updateMarkersFrequencyRange();
    }

    /**
     * Creates a new marker on all the chart managers.
     */
    @SuppressWarnings("unchecked")
    public void addMarker() {
        // Nothing happens while either single-port chart has no series.
        if (dBChart.getData().isEmpty() || phaseChart.getData().isEmpty()) return;
        // data to pass to ChartMarker constructor
        double markerXPos = -1;
        IChartManager chartUsed = null;
        for (IChartManager currentChart : chartManagers) {
            // The first manager that offers a non-negative x value places the marker. The others
            // receive the frequency it returns. Single-port comes first in chartManagers.
            markerXPos = currentChart.getNewMarkerXValue();
            chartUsed = currentChart;

            if (markerXPos >= 0) break;
        }
        if (chartUsed == null) return;

        // Every loaded reading is marked, so three readings give {0, 1, 2}.
        int[] allChartSeries = new int[Main.getBoardReadingAmount()];
        for (int fill = 0; fill < Main.getBoardReadingAmount(); fill++) allChartSeries[fill] = fill;

        ChartMarkerManager newMarker = new ChartMarkerManager();
        // The new marker's number is the list size plus one, matching the gap-free numbering that
        // removeMarker keeps.
        long newMarkerFrequency = chartUsed.addMarker(newMarker, null, markerXPos, allChartSeries, markerList.size() + 1,
                () -> this.markerListTable.refresh());

        // Adding the same marker to the other chart managers.
        Color[] markerColors = null;
        for (IChartManager currentChart : chartManagers) {
            if (!currentChart.equals(chartUsed)) {
                currentChart.addMarker(newMarker, markerColors, newMarkerFrequency, allChartSeries, markerList.size() + 1,
                        () ->
                        {
                            markerList.update();
                            updateChartFrequencyRanges();
                        });
                // Colors are copied from the marker once the first further manager has created
                // them, so later managers reuse the same colors.
                if (markerColors == null) markerColors = newMarker.getMarkerColors();
            }
        }

        markerList.add(newMarker);
        markerList.update();
    }

    /**
     * Creates a new marker on all the chart managers, at the frequency indicated by the user.
     */
    @SuppressWarnings("unchecked")
    public void addManualMarker() {
    	// Same precondition as addMarker, but reported to the user.
    	if (dBChart.getData().isEmpty() || phaseChart.getData().isEmpty()) {
    		showAlert(Alert.AlertType.ERROR, languageBundle.getString("main.markers.manualAdd.noData"), ButtonType.CANCEL);
    		return;
    	}

        long markerFreqConverted;
        try {
            markerFreqConverted = getManualFrequencyMarkerInput();
        } catch (IllegalArgumentException exception) {
            markerFreqInput.setText("");
            markerFreqInput.setPromptText(languageBundle.getString("main.markers.manualAdd.invalid"));
            return;
        }

        int[] allChartSeries = new int[Main.getBoardReadingAmount()];
        for (int fill = 0; fill < Main.getBoardReadingAmount(); fill++) allChartSeries[fill] = fill;

        ChartMarkerManager newMarker = new ChartMarkerManager();

        Color[] markerColors = null;
        for (IChartManager currentChart : chartManagers) {
            currentChart.addMarker(newMarker, markerColors, markerFreqConverted, allChartSeries,
                    markerList.size() + 1,
                    () ->
                    {
                        markerList.update();
                        updateChartFrequencyRanges();
                    });

            // Copying marker colors to charts after the first marker creation.
            if (markerColors == null) markerColors = newMarker.getMarkerColors();
        }

        markerList.add(newMarker);
        markerList.update();
    }

    /**
     * Moves the marker selected in the marker list to the frequency entered by the user.
     */
    public void editSelectedMarkerFreq() {
        // Manual marker wrong data input handling.
        long markerFreqConverted;
        try {
            // The input is checked before the selection. On success getManualFrequencyMarkerInput
            // has already cleared the input box.
            markerFreqConverted = getManualFrequencyMarkerInput();
        } catch (IllegalArgumentException exception) {
            markerFreqInput.setText("");
            markerFreqInput.setPromptText(languageBundle.getString("main.markers.manualAdd.invalid"));
            return;
        }

        if (markerListTable.getSelectionModel().isEmpty()) {
            showAlert(Alert.AlertType.ERROR, languageBundle.getString("main.markers.addMenu.selectMarker.error"),
                    ButtonType.OK);
            markerFreqInput.setText("");
            markerFreqInput.setPromptText(languageBundle.getString("main.markers.manualAdd.invalid"));
            return;
        }

        // Starting marker edit.
        markerListTable.getSelectionModel().getSelectedItem().getValue().getMarker().updateMarker(markerFreqConverted);
        // Ranges are re-synced because a marker used as a range bound may have moved.
        markerList.update();
        updateChartFrequencyRanges();
    }

    /**
     * Returns the frequency value in Hz of the manual entry
     * marker adder frequency field.
     * The value in the textbox is converted to Hz using
     * the selected multiplicator.
     *
     * @return A {@code long} expressing the conversion
     * in Hz of the frequency value the user has
     * chosen for the new marker.
     */
    private long getManualFrequencyMarkerInput() throws IllegalArgumentException {
        // User details verification
        if (markerFreqInput.getText() == null) throw new IllegalArgumentException("Empty input");
        double markerFreqUserInput;
        try {
        	// Commas are accepted as decimal marks.
        	markerFreqUserInput = Double.parseDouble(markerFreqInput.getText().replaceAll(",", "."));
        } catch (NumberFormatException exception){
        	throw new IllegalArgumentException("Invalid non-number input.");
        }
        // The "use marker" entry and any unknown unit give -1 and are rejected.
        long freqMultiplicatorUserInput = userInputMultiplicatorConversion(markerFreqMultiplicator.getSelectionModel().getSelectedItem());
        if (freqMultiplicatorUserInput < 0) throw new IllegalArgumentException("Invalid multiplicator input.");
        if (markerFreqUserInput < 0) throw new IllegalArgumentException("Invalid frequency input.");

        // The box is cleared only after every check has passed.
        markerFreqInput.setText("");
        markerFreqInput.setPromptText(languageBundle.getString("main.markers.manualAdd.promptText"));
        // The product is truncated: 1.2345 with a multiplicator of 1000 gives 1234 Hz.
        return (long)(markerFreqUserInput * freqMultiplicatorUserInput);
    }

    /**
     * Removes a marker from all the charts and from the marker list.<br>
     * The numbers of the following markers are decreased by one.
     *
     * @param index Index of the marker to delete in the marker list.
     */
    private void removeMarker(int index) {
        for (IChartManager currentChart : chartManagers) {
            // Charts drop the marker first, while it is still in the list at this index.
            currentChart.removeMarker((ChartMarkerManager) markerList.get(index));
        }

        // Higher-numbered markers move down by one: removing 2 from 1, 2, 3 turns 3 into 2. The
        // removed marker keeps its own number, so the range checks below still read the deleted
        // number through the same index.
        int markerNumber = markerList.get(index).getMarkerNumber();
        for (int currentMarker = 0; currentMarker < markerList.size(); currentMarker++) {
            if (markerList.get(currentMarker).getMarkerNumber() > markerNumber) {
                markerList.get(currentMarker).setMarkerNumber(
                        markerList.get(currentMarker).getMarkerNumber() - 1);
            }
        }

        // Checks the removed marker presence in the frequency range selectors.
        if (freqRangeStartMultiplicator.getSelectionModel().getSelectedIndex() == Main.frequencyMultiplicators.length)
            manageRemovedMarker(markerList.get(index).getMarkerNumber(), freqRangeStartInput);
        // A selected index equal to Main.frequencyMultiplicators.length is the "use marker" entry
        // added in initialize, so the box holds a marker number rather than a frequency.
        if (freqRangeStopMultiplicator.getSelectionModel().getSelectedIndex() == Main.frequencyMultiplicators.length)
            manageRemovedMarker(markerList.get(index).getMarkerNumber(), freqRangeStopInput);

        if (freqStartDPMultiplicator.getSelectionModel().getSelectedIndex() == Main.frequencyMultiplicators.length)
            manageRemovedMarker(markerList.get(index).getMarkerNumber(), freqStartDPInput);
        if (freqStopDPMultiplicator.getSelectionModel().getSelectedIndex() == Main.frequencyMultiplicators.length)
            manageRemovedMarker(markerList.get(index).getMarkerNumber(), freqStopDPInput);

        // Removed from the list only after the range boxes are fixed, since they read the marker
        // through this index.
        markerList.get(index).remove();
        markerList.remove(index);
        markerList.update();
    }

    /**
     * Adjusts a {@code TextField} object's input data after
     * a marker deletion event.
     * <ul>
     *     <li>If the {@code TextField} points to a deleted marker, it's set to {@code ""}.</li>
     *     <li>If the {@code TextField} points to a marker that has been lowered in numeration
     *      (the deleted marker was at a lower numeration than the pointed one),
     *      its value is decreased by one </li>
     * </ul>
     *
     * @param markerNumber the deleted marker number.
     * @param rangeSelector the textfield that gives instructions
     *                      about the referred marker.
     */
    private void manageRemovedMarker(int markerNumber, TextField rangeSelector) {
        int selectorContent;
        try {
            // Non-numeric text is cleared. With marker 2 removed, "2" becomes empty, "4" becomes
            // "3" and "1" stays.
            selectorContent = Integer.parseInt(rangeSelector.getText());
        } catch (NumberFormatException exception) {
            rangeSelector.setText("");
            return;
        }

        if (selectorContent == markerNumber) {
            rangeSelector.setText("");
        } else if (selectorContent > markerNumber) {
            rangeSelector.setText(String.valueOf(selectorContent - 1));
        }
    }

    /**
     * Deletes all markers from the charts and from the marker list,
     * clearing the frequency range inputs that refer to markers.
     */
    public void deleteAllMarkers() {
        for (IChartManager currentChart : chartManagers) currentChart.removeAllMarkers();
        for (IChartMarker currentMarker : markerList.getAllMarkers()) currentMarker.remove();

        markerList.clear();

        // Range input behaviour update
        if (freqRangeStartMultiplicator.getSelectionModel().getSelectedIndex() == Main.frequencyMultiplicators.length)
            freqRangeStartInput.setText("");
        if (freqRangeStopMultiplicator.getSelectionModel().getSelectedIndex() == Main.frequencyMultiplicators.length)
            freqRangeStopInput.setText("");

        if (freqStartDPMultiplicator.getSelectionModel().getSelectedIndex() == Main.frequencyMultiplicators.length)
            freqStartDPInput.setText("");
        if (freqStopDPMultiplicator.getSelectionModel().getSelectedIndex() == Main.frequencyMultiplicators.length)
            freqStopDPInput.setText("");
    }

    /**
     * Deselects all the marker data items on the GUI marker list.
     */
    public void deselectAllMarkers() {
        markerListTable.getSelectionModel().clearSelection();
    }

    /**
     * Prepares the markers column tree table view.
     * @see MarkerList
     * @see MarkerSeries
     */
    @SuppressWarnings("unchecked")
    private void prepareMarkerList() {
        // Handled later through runLater, so the table's selected item is read after the selection
        // change has completed.
        markerListTable.getSelectionModel().selectedIndexProperty().addListener((obs, oldVal, newVal) ->
                Platform.runLater(() ->
                {
                    MarkerSeries selection = null;
                    if (markerListTable.getSelectionModel().getSelectedItem() != null) {
                        selection = markerListTable.getSelectionModel().getSelectedItem().getValue();
                        // The chosen marker is selected and every other marker is deselected. With
                        // no selection, all markers are deselected.
                        selection.select();
                    }

                    for (IChartMarker current : markerList.getAllMarkers()) {
                        if (selection != null && current.equals(selection.getMarker())) continue;
                        current.setSelected(false);
                    }
                })
        );

        markerListTable.setRoot(new TreeItem<>());
        markerList = new MarkerList(markerListTable);

        markerListTable.setRowFactory(tv ->
        {
            TreeTableRow<MarkerSeries> row = new TreeTableRow<>();

            row.itemProperty().addListener((observable, oldItem, newItem) ->
            {
                // Rows are reused. The context menu is rebuilt only when the row gets a different
                // item, and it is removed for empty rows.
                if (newItem == null) row.setContextMenu(null);
                else if (oldItem == null || !oldItem.equals(newItem)) {
                    /*
                    ContextMenu items creation
                     */
                    IChartMarker markerObj = newItem.getMarker();
                    // The index is captured when the menu is built, and the delete item and the
                    // trace boxes use it later.
                    int markerIndex = markerList.getAllMarkers().indexOf(newItem.getMarker());

                    // Marker delete menu item
                    MenuItem delMenuItem = new MenuItem(languageBundle.getString("main.markers.list.deleteMarkerText"));
                    delMenuItem.onActionProperty().set(event -> removeMarker(markerIndex));

                    // Marker show traces menu list
                    CheckBox currentSeriesMarkedControl;
                    CustomMenuItem[] markedSeriesControls = new CustomMenuItem[Main.getBoardReadingAmount()];
                    for (int currentSeries = 0; currentSeries < markedSeriesControls.length; currentSeries++) {
                        currentSeriesMarkedControl = new CheckBox(languageBundle.getString("main.markers.list.trace")
                                + " " + (currentSeries + 1));
                        currentSeriesMarkedControl.setSelected(markerObj.isMarkedSeries(currentSeries));
                        currentSeriesMarkedControl.setTextFill(Color.BLACK);

                        // Final clone for event handler.
                        int currentSeriesFinal = currentSeries;
                        // Changing a trace takes the marker out of the list and puts it back at
                        // the same index, so its rows are rebuilt with the new series.
                        currentSeriesMarkedControl.selectedProperty().addListener((obs, oldVal, newVal) ->
                        {
                            // The marker is taken out of the list while its series change.
                            markerList.remove(markerIndex);

                            if (newVal) markerObj.addMarkedSeries(currentSeriesFinal);
                            else markerObj.removeMarkedSeries(currentSeriesFinal, false);

                            // Re-add the marker in the position it was.
                            markerList.addAt(markerObj, markerIndex);
                        });
                        markedSeriesControls[currentSeries] = new CustomMenuItem(currentSeriesMarkedControl);
                    }

                    // Marker move menu item
                    MenuItem moveMarkerMenuItem = new MenuItem(languageBundle.getString("main.markers.list.moveMarker"));
                    moveMarkerMenuItem.onActionProperty().set(event ->
                    {
                        // A marker without traces has nothing to follow the cursor along, so
                        // moving it is refused.
                        if (markerObj.getSeriesAmount() == 0) {
                            showAlert(Alert.AlertType.INFORMATION,
                                    languageBundle.getString("main.markers.list.moveMarker.error"),
                                    ButtonType.OK);
                            return;
                        }

                        deselectAllMarkers();
                        // Setting these starts a move. updateCursorMarker then drags the marker
                        // with the mouse, saveMovingMarkerPosition keeps the new position, and
                        // Escape restores oldMovingMarkerFrequency.
                        movingMarker = markerObj.getMarkerNumber();
                        oldMovingMarkerFrequency = markerObj.getXAxisPinPoint();
                    });

                    // Final menu creation.
                    Menu markedSeriesControlsMenu = new Menu(languageBundle.getString("main.markers.list.trace.listTitle"));
                    markedSeriesControlsMenu.getItems().addAll(markedSeriesControls);

                    MenuItem setAsStartMenu = new MenuItem(languageBundle.getString("main.markers.list.setAsStart"));
                    MenuItem setAsStopMenu = new MenuItem(languageBundle.getString("main.markers.list.setAsStop"));
                    setAsStartMenu.setOnAction(event ->
                    {
                        int markerNumber = markerObj.getMarkerNumber();
                        String useMarkerOption = languageBundle.getString("main.chart.freqRange.useMarker");

                        // Both the single-port and dual-port range boxes switch to the "use
                        // marker" entry and receive the marker number.
                        freqRangeStartMultiplicator.setValue(useMarkerOption);
                        freqStartDPMultiplicator.setValue(useMarkerOption);

                        freqRangeStartInput.setText(String.valueOf(markerNumber));
                        freqStartDPInput.setText(String.valueOf(markerNumber));

                        updateChartFrequencyRanges();
                    });
                    setAsStopMenu.setOnAction(event ->
                    {
                        int markerNumber = markerObj.getMarkerNumber();
                        String useMarkerOption = languageBundle.getString("main.chart.freqRange.useMarker");
                        freqRangeStopMultiplicator.setValue(useMarkerOption);
                        freqStopDPMultiplicator.setValue(useMarkerOption);

                        freqRangeStopInput.setText(String.valueOf(markerNumber));
                        freqStopDPInput.setText(String.valueOf(markerNumber));

                        updateChartFrequencyRanges();
                    });

                    ContextMenu markerAuxControls = new ContextMenu(delMenuItem, new SeparatorMenuItem(),
                            moveMarkerMenuItem, markedSeriesControlsMenu, new SeparatorMenuItem(),
                            setAsStartMenu, setAsStopMenu);
                    row.setContextMenu(markerAuxControls);
                }
            });

            return row;
        });
    }

    /**
     * Whenever the board reading amount changes, the marker list information
     * must be refreshed header-wise. This practically means adding new columns
     * in the {@link #markerListTable} or removing them.
     */
    @SuppressWarnings("unchecked")
    private void updateMarkerListColumns() {
        /*
        To maintain information about the previously selected item in the
        Marker list, we have to clear the selection before clearing the columns.
         */
        TreeItem<MarkerSeries> oldSelection = markerListTable.getSelectionModel()
                .getSelectedItem();
        markerListTable.getSelectionModel().clearSelection();

        markerListTable.getColumns().clear();

        // One shared factory. Each call creates a cell that shows centered plain text.
        Callback<TreeTableColumn<MarkerSeries, String>, TreeTableCell<MarkerSeries, String>>
                centeredTextFactory = column -> new TreeTableCell<>()
        {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(item);
                    setGraphic(null);
                    setAlignment(Pos.CENTER);
                }
            }
        };

        TreeTableColumn<MarkerSeries, String> markerNumberColumn = new TreeTableColumn<>(languageBundle.getString("main.markers.list.number"));
        markerNumberColumn.setCellFactory(centeredTextFactory);
        markerNumberColumn.setCellValueFactory(cell ->
        {
            // Only MarkerSeriesTitle rows show a number and frequency. Per-trace rows leave these
            // cells empty.
            if (cell.getValue().getValue() instanceof MarkerSeriesTitle seriesCasted) {
                return new SimpleStringProperty(String.valueOf(seriesCasted.getNumber()));
            }
            return new SimpleStringProperty("");
        });

        TreeTableColumn<MarkerSeries, String> markerFreqColumn = new TreeTableColumn<>(languageBundle.getString("main.markers.list.frequency"));
        markerFreqColumn.setCellFactory(centeredTextFactory);
        markerFreqColumn.setCellValueFactory(cell ->
        {
            if (cell.getValue().getValue() instanceof MarkerSeriesTitle seriesCasted) {
                return new SimpleStringProperty(formatFrequency(seriesCasted.getFrequency()));
            }
            return new SimpleStringProperty("");
        });

        markerListTable.getColumns().add(markerNumberColumn);
        markerListTable.getColumns().add(markerFreqColumn);

        // Reading-dependent columns are built only with at least one reading and a main index
        // below the reading count. Otherwise only the number and frequency columns remain.
        if (Main.getBoardReadingAmount() >= 1
                && Main.getMainBoardReadingIndex() < Main.getBoardReadingAmount()) {
            // A negative sweep mode on reading 0 means two-port: four S-parameter groups, each
            // with dB and phase sub-columns.
            if (Main.getBoardReading(0).getSweepMode() < 0) {
                // Here we have two-port values.
                String[] dualPortNames = {"S11", "S12", "S21", "S22"};
                ArrayList<TreeTableColumn<MarkerSeries, String>>
                        chartColumns = new ArrayList<>();
                for (String currentChart : dualPortNames)
                    chartColumns.add(new TreeTableColumn<>(
                            languageBundle.getString("main.dualChart." + currentChart + ".title")));

                // Setting for each chart the dB and phase values
                for (int currentColumn = 0; currentColumn < chartColumns.size(); currentColumn++) {
                    TreeTableColumn<MarkerSeries, String> dBColumn =
                            new TreeTableColumn<>(languageBundle.getString("main.chart.dBText"));
                    TreeTableColumn<MarkerSeries, String> phaseColumn =
                            new TreeTableColumn<>(languageBundle.getString("main.chart.phaseText"));
                    int currentColumnFinal = currentColumn;

                    dBColumn.setCellValueFactory(element ->
                    {
                        // getPointedValue(1) gives dB values and getPointedValue(2) phase values,
                        // one per S-parameter, indexed in the S11, S12, S21, S22 order of
                        // dualPortNames. A missing or shorter array shows blank.
                        Double[] markerValue = element.getValue().getValue().getPointedValue(1);
                        if (markerValue == null || markerValue.length <= currentColumnFinal)
                            return new SimpleStringProperty("");
                        Double currentMarkerValue = markerValue[currentColumnFinal];
                        // Double.equals treats NaN as equal to NaN, unlike ==, so this detects a
                        // missing point and shows "---".
                        if (currentMarkerValue.equals(Double.NaN)) {
                            return new SimpleStringProperty("---");
                        } else return new SimpleStringProperty(String.format("%.3f", currentMarkerValue));
                    });
                    phaseColumn.setCellValueFactory(element ->
                    {
                        Double[] markerValue = element.getValue().getValue().getPointedValue(2);
                        if (markerValue == null || markerValue.length <= currentColumnFinal)
                            return new SimpleStringProperty("");
                        Double currentMarkerValue = markerValue[currentColumnFinal];
                        if (currentMarkerValue.equals(Double.NaN)) {
                            return new SimpleStringProperty("---");
                        } else return new SimpleStringProperty(String.format("%.3f", currentMarkerValue));
                    });

                    dBColumn.setCellFactory(centeredTextFactory);
                    phaseColumn.setCellFactory(centeredTextFactory);

                    chartColumns.get(currentColumn).getColumns().add(dBColumn);
                    chartColumns.get(currentColumn).getColumns().add(phaseColumn);
                }

                markerListTable.getColumns().addAll(chartColumns);
            } else {
                // Adding the single port column.
                TreeTableColumn<MarkerSeries, String> dBColumn =
                        new TreeTableColumn<>(languageBundle.getString("main.chart.dBText"));
                TreeTableColumn<MarkerSeries, String> phaseColumn =
                        new TreeTableColumn<>(languageBundle.getString("main.chart.phaseText"));
                dBColumn.setCellValueFactory(element ->
                {
                    // Title rows stay blank, and trace rows read the first entry of the pointed
                    // values.
                    if (element.getValue().getValue() instanceof MarkerSeriesTitle) {
                        return new SimpleStringProperty("");
                    }

                    Double pointedValue = element.getValue().getValue().getPointedValue(1)[0];
                    if (pointedValue.equals(Double.NaN)) {
                        return new SimpleStringProperty("---");
                    } else return new SimpleStringProperty(String.format("%.3f", pointedValue));
                });
                phaseColumn.setCellValueFactory(element ->
                {
                    if (element.getValue().getValue() instanceof MarkerSeriesTitle) {
                        return new SimpleStringProperty("");
                    }

                    Double pointedValue = element.getValue().getValue().getPointedValue(2)[0];
                    if (pointedValue.equals(Double.NaN)) {
                        return new SimpleStringProperty("---");
                    } else return new SimpleStringProperty(String.format("%.3f", pointedValue));
                });

                dBColumn.setCellFactory(centeredTextFactory);
                phaseColumn.setCellFactory(centeredTextFactory);

                markerListTable.getColumns().add(dBColumn);
                markerListTable.getColumns().add(phaseColumn);
            }

            /*
            Final columns after the chart columns.
             */
            TreeTableColumn<MarkerSeries, Color> markerColorColumn =
                    new TreeTableColumn<>(languageBundle.getString("main.markers.list.color"));
            markerColorColumn.setCellFactory(col -> new TreeTableCell<>()
            {
                // Each cell keeps one ColorPicker across updateItem calls. The handler looks up
                // the row's item by index at the moment it fires.
                private final ColorPicker colorPicker = new ColorPicker();

                // Inner constructor for graphics setting.
                {
                    colorPicker.setOnAction(
                            e -> getTreeTableView().getTreeItem(getIndex())
                                    .getValue().setColor(colorPicker.getValue())
                    );
                }

                @Override
                protected void updateItem(Color color, boolean empty) {
                    super.updateItem(color, empty);

                    if (empty || color == null) setGraphic(null);
                    else {
                        colorPicker.setValue(color);
                        setGraphic(colorPicker);
                        setAlignment(Pos.CENTER);
                    }
                }
            });
            markerColorColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue()
                    .getValue().getColor()));

            TreeTableColumn<MarkerSeries, Boolean> markerVisibleColumn =
                    new TreeTableColumn<>(languageBundle.getString("main.markers.list.visible"));
            markerVisibleColumn.setCellFactory(col -> new TreeTableCell<>()
            {
                private final CheckBox visibleCheckBox = new CheckBox();

                {
                    // Same pattern as the color cell: one CheckBox per cell, with the item looked
                    // up by index on action.
                    visibleCheckBox.setOnAction(e ->
                            getTreeTableView().getTreeItem(getIndex()).getValue()
                                    .setShown(visibleCheckBox.selectedProperty().get()));
                }

                @Override
                protected void updateItem(Boolean visible, boolean empty) {
                    super.updateItem(visible, empty);
                    if (empty || visible == null) setGraphic(null);
                    else {
                        visibleCheckBox.selectedProperty().set(visible);
                        setGraphic(visibleCheckBox);
                        setAlignment(Pos.CENTER);
                    }
                }
            });
            markerVisibleColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue()
                    .getValue().isShown()));

            final TreeTableColumn<MarkerSeries, String> markerCommentColumn =
                    new TreeTableColumn<>(languageBundle.getString("main.markers.list.comment"));
            markerCommentColumn.setCellFactory(col -> new TreeTableCell<>()
            {
                private final TextField commentTextField;

                {
                    commentTextField = new TextField();
                    // Also fires when updateItem sets the text, which writes the same comment
                    // back. A comment rejected with IllegalArgumentException is replaced by an
                    // empty one.
                    commentTextField.textProperty().addListener((obs, oldVal, newVal) ->
                    {
                        MarkerSeries currentSeries = getTreeTableView().getTreeItem(getIndex()).getValue();
                        try {
                            currentSeries.setComment(newVal);
                        } catch (IllegalArgumentException ignored) {
                            currentSeries.setComment("");
                        }
                    });
                }

                @Override
                protected void updateItem(String comment, boolean empty) {
                    super.updateItem(comment, empty);

                    if (empty) {
                        setGraphic(null);
                    } else {
                        commentTextField.setText(comment);
                        setGraphic(commentTextField);
                        setAlignment(Pos.CENTER);
                    }
                }
            });
            markerCommentColumn.setCellValueFactory(cellData ->
                    new ReadOnlyObjectWrapper<>(cellData.getValue().getValue().getComment()));

            markerListTable.getColumns().add(markerColorColumn);
            markerListTable.getColumns().add(markerVisibleColumn);
            markerListTable.getColumns().add(markerCommentColumn);

            // Restoring the old selection after the rebuilding of the column list.
            markerListTable.getSelectionModel().select(oldSelection);
        }
    }

    /**
     * Updates the cursor marker positioning/highlighting when the mouse changes position.
     *
     * @param event A {@code MouseEvent} object that describes the change in position of the mouse.
     */
    public void updateCursorMarker(MouseEvent event) {
        // Marker pin point by mouse movement.
        if (movingMarker >= 0) {
            // The moving marker may have been deleted, and the move is then dropped.
            IChartMarker markerToMove = markerList.getByMarkerNumber(movingMarker);
            if (markerToMove == null) {
                movingMarker = -1;
                oldMovingMarkerFrequency = -1;
            } else {
                AnchorPane updatingAnchorPane = null;
                // The pane under the cursor comes from the manager of the visible tab: index 0 for
                // single-port, 1 for dual-port.
                if (singlePortChartTab.isSelected()) {
                    updatingAnchorPane = chartManagers[0].getPaneUnderCursor(event);
                } else if (dualPortChartTab.isSelected()) {
                    updatingAnchorPane = chartManagers[1].getPaneUnderCursor(event);
                }

                markerToMove.updateMarkerByPosition(event.getX(), updatingAnchorPane);
            }
            // While a marker is moving, no cursor marker is drawn.
            return;
        }

        // Without a main reading there is no cursor marker.
        if (Main.getMainBoardReadingIndex() < 0) return;
        Node cursorHover = event.getPickResult().getIntersectedNode();

        // Only nodes whose userData is a chart yield a frequency. That chart's x-axis converts the
        // mouse x to Hz, truncated to long.
        if (cursorHover.getUserData() instanceof XYChart<?, ?> chart) {
            long hoveredFrequency = ((NumberAxis) chart.getXAxis()).getValueForDisplay(event.getX()).longValue();
            for (IChartManager currentChart : chartManagers) {
                currentChart.updateCursorMarker(hoveredFrequency);
            }
        }
    }

    /**
     * Removes the cursor marker from the charts.
     */
    public void removeCursorMarker() {
        for (IChartManager currentChart : chartManagers) currentChart.removeCursorMarker();
    }


    /**
     * Called when the currently moving marker confirms its final position.<br>
     * The method "nullifies" the values of {@link #movingMarker}
     * and {@link #oldMovingMarkerFrequency}, updates the frequency range
     * for the charts and leaves the marker at its current frequency.
     */
    public void saveMovingMarkerPosition() {
        movingMarker = -1;
        oldMovingMarkerFrequency = -1;
        // Ranges are updated here because updateChartFrequencyRanges does nothing while a marker
        // is moving.
        updateChartFrequencyRanges();
    }

    /**
     * Generates check boxes to show in the "Loaded files" area.
     */
    private void updateLoadedFileSelectors() {
        // Clear all file selectors from the screen.
        loadedFilesList.getChildren().clear();

        ArrayList<CheckBox> updatedLoadedFileSelectors = new ArrayList<>();
        for (int currentReading = 0; currentReading < Main.getBoardReadingAmount(); currentReading++) {
            // Titles look like "2 : name.s2p". The main reading also gets the bundle's
            // main-reading tag in brackets before the name.
            String checkBoxTitle = Main.getBoardReading(currentReading).getFileName();
            if (currentReading == Main.getMainBoardReadingIndex()) {
                checkBoxTitle = "[" + languageBundle.getString("main.loadedFiles.mainReading") + "] ".concat(checkBoxTitle);
            }
            checkBoxTitle = String.valueOf(currentReading + 1).concat(" : ").concat(checkBoxTitle);

            updatedLoadedFileSelectors.add(currentReading, new CheckBox(checkBoxTitle));
            updatedLoadedFileSelectors.get(currentReading).setMnemonicParsing(false);
            Button deleteButton = new Button(languageBundle.getString("main.loadedFiles.deleteButton"));

            /*
            The newly loaded file is shown in the charts by default.
             */
            updatedLoadedFileSelectors.get(currentReading).setSelected(true);
            updatedLoadedFileSelectors.get(currentReading).setMaxHeight(Double.MAX_VALUE);
            // The selection starts as true and is then copied from the previous box with the same
            // title. A reading whose number or main tag changes is therefore shown again.
            updateCheckBoxSelectionIfFound(updatedLoadedFileSelectors.get(currentReading), loadedFileSelectors);

            // Creating another immutable variable so the event handler can work correctly.
            int readingToDelete = currentReading;

            // Creating the custom functions the CheckBox and Button.
            updatedLoadedFileSelectors.get(currentReading).setOnAction(event -> updateChartSeriesVisibility());
            // The index is captured now. Every delete rebuilds these selectors, so the captured
            // indices stay current.
            deleteButton.setOnAction(event -> fileSelectorDelete(readingToDelete));

            updatedLoadedFileSelectors.get(currentReading).setPrefHeight(deleteButton.getHeight());
            updatedLoadedFileSelectors.get(currentReading).setMaxWidth(Double.MAX_VALUE);
            HBox controlWrapper = new HBox(updatedLoadedFileSelectors.get(currentReading), deleteButton);

            HBox.setMargin(updatedLoadedFileSelectors.get(currentReading), new Insets(0, 0, 0, 10));
            HBox.setHgrow(updatedLoadedFileSelectors.get(currentReading), Priority.ALWAYS);
            HBox.setMargin(deleteButton, new Insets(0, 10, 0, 0));
            HBox.setHgrow(deleteButton, Priority.NEVER);

            Separator separator = new Separator(Orientation.HORIZONTAL);
            separator.setPrefHeight(-1);
            loadedFilesList.getChildren().addAll(controlWrapper, separator);
            VBox.setMargin(separator, new Insets(0, 5, 0, 5));
        }

        // Slot 0 of the shared list is replaced rather than the list itself, so both chart
        // managers holding the outer list see the new boxes.
        if (loadedFileSelectors.isEmpty()) loadedFileSelectors.add(0, updatedLoadedFileSelectors);
        else loadedFileSelectors.set(0, updatedLoadedFileSelectors);

        // Marker columns depend on the reading count and sweep mode, so they are rebuilt with the
        // selectors.
        updateMarkerListColumns();
    }

    /**
     * Method ran when the value of one of the {@code CheckBox}
     * file selector objects is updated.<br>
     */
    public void updateChartSeriesVisibility() {
        for (IChartManager currentChart : chartManagers) {
            currentChart.updateChartSeriesVisibility();
        }
    }

    /**
     * Procedure ran when the delete button of one of the series is
     * invoked.<br>
     * The series is taken out from the charts and from memory,
     * then the file readings are updated.
     *
     * @param readingToDelete Index of the reading to remove.
     * @see #updateLoadedFileSelectors()
     * @see #updateChart()
     */
    private void fileSelectorDelete(int readingToDelete) {
        // Trace marker removal.
        for (IChartMarker currentMarker : markerList.getAllMarkers()) {
            // Markers drop the trace first, while reading indices still match the charts.
            currentMarker.removeMarkedSeries(readingToDelete, true);
            markerList.updateSeries(currentMarker);
        }
        markerList.update();

        // Reading deletion
        if (Main.getMainBoardReadingIndex() == readingToDelete) {
            // Deleting the main reading detaches the output file and clears the unsaved flag, so
            // its data is no longer offered for saving.
            OutputData.close();
            updateReadingNotSavedFlag(false);
            updateOutputFileText();
        }
        Main.removeBoardReading(readingToDelete);

        // Chart series deletion
        dBChart.getData().remove(readingToDelete);
        phaseChart.getData().remove(readingToDelete);

        // Selectors and charts are rebuilt, with readings after the deleted one shifted down by
        // one index.
        updateLoadedFileSelectors();
        updateChart();
    }

    /**
     * Copies the selection state of the check box with the same text in the
     * reference list ({@code search}), if one is found.
     *
     * @param input  The {@code Checkbox} reference currently considered.
     * @param search The list of {@code Checkbox} elements to search.
     */
    private static void updateCheckBoxSelectionIfFound(CheckBox input, ArrayList<ArrayList<CheckBox>> search) {
        if (search == null || search.isEmpty()) return;

        // Only slot 0 is searched, and the first box with the same text wins.
        for (CheckBox currentSearch : search.get(0)) {
            if (input.getText().equals(currentSearch.getText())) {
                input.setSelected(currentSearch.isSelected());
                return;
            }
        }
    }

    /**
     * Lets the user choose a Touchstone file to be loaded on screen as an additional reading.<br>
     * If the file read operation has been successful, the reading is added to the charts.
     */
    public void addFile() {
        File loadFile = chooseFile(languageBundle.getString("main.loadedFiles.loader.title"),
                new FileChooser.ExtensionFilter(languageBundle.getString("main.file.touchstone.name"), "*.s1p", "*.s2p"),
                Main.getProgramFolderPath() + Main.savesFolderName);
        if (loadFile == null) return;

        BoardReading reading;
        try {
            // Reading an added file leaves the current output file untouched.
            // IllegalArgumentException is a silent cancel.
            reading = OutputData.readFrom(loadFile, this::getManualSweepMode);
        } catch (IllegalArgumentException exception) {
            return;
        } catch (IOException exception) {
            showAlert(Alert.AlertType.ERROR,
                    languageBundle.getString("main.file.open.readError") + "\n"
                            + languageBundle.getString("error.detail") + "\n" + exception, ButtonType.CLOSE);
            return;
        }

        try {
            // Unlike loadFileReading, the output file and the unsaved flag stay as they were.
            Main.addBoardReading(reading, false);
        } catch (IllegalArgumentException exception) {
            showAlert(Alert.AlertType.WARNING, languageBundle.getString("main.loadedFiles.loader.addReadingError") +
                    "\n" + languageBundle.getString("error.detail") + "\n" + exception, ButtonType.CLOSE);
            return;
        }

        updateLoadedFileSelectors();
        updateChart();
    }

    /**
     * Rounds a given {@code BigDecimal} to two significant figures.<br>
     * Values under 10 are returned unchanged.
     *
     * @param input the value to round
     * @return the rounded {@code BigDecimal}.
     */
    private static BigDecimal roundValue(BigDecimal input) {
        // Values under 10 are returned as they are.
        if (input.doubleValue() < 10) {
            return input;
        }

        // The value is rounded on the characters of its decimal string. Examples: 1234 becomes
        // 1000, 1567 becomes 1500, 1789 becomes 2000 and 97 becomes 100. Only the first
        // significant digit survives. A second digit below 5 is zeroed, a second digit above 5
        // raises the first digit, and a second digit of exactly 5 is kept.
        char[] tickUnitStr = String.valueOf(input).toCharArray();

        // Searching for the first and second significant digits.
        int firstDigit = -1, secondDigit = -1;

        for (int search = 0; search < tickUnitStr.length; search++) {
            // The first character from '1' to '9' is the first significant digit. For inputs of 10
            // or more the string has no leading zeros, so this is index 0.
            if (tickUnitStr[search] > '0' && tickUnitStr[search] <= '9') {
                firstDigit = search;

                // If the next char is not within 0-9, the second significant figure is after the point.
                if (tickUnitStr[search + 1] >= '0' && tickUnitStr[search + 1] <= '9') {
                    secondDigit = search + 1;
                } else secondDigit = search + 2;

                break;
            }
        }

        // Now rounding the value.
        if (tickUnitStr[secondDigit] > '5') {
            // Rounding up zeroes the second digit and increments the first one. A leading 9 cannot
            // be incremented as a character, so it is handled by the carry branch below.
            tickUnitStr[secondDigit] = '0';
            if (tickUnitStr[firstDigit] == '9') {
                if (firstDigit > 0) {
                    if (tickUnitStr[firstDigit - 1] == '.') tickUnitStr[firstDigit - 2]++;
                    else tickUnitStr[firstDigit - 1]++;
                } else {
                    // Carry out of a leading 9 widens the string by one character. "90" (from 97)
                    // becomes "100", and "9000" (from 9700) becomes "10000".
                    char[] expand = new char[tickUnitStr.length + 1];
                    expand[0] = '1';
                    expand[1] = '0';
                    System.arraycopy(tickUnitStr, 1, expand, 2, tickUnitStr.length - 1);
                    tickUnitStr = expand;
                }
            } else tickUnitStr[firstDigit]++;
        } else if (tickUnitStr[secondDigit] < '5') tickUnitStr[secondDigit] = '0';

        // Zeroing following numbers
        for (int round = secondDigit + 1; round < tickUnitStr.length; round++) {
            // Every digit after the second one is zeroed, including those after the decimal point.
            // "257142857.14" becomes "250000000.00", and BigDecimal parses that back to the same
            // value.
            if (tickUnitStr[round] > '0' && tickUnitStr[round] <= '9') tickUnitStr[round] = '0';
        }

        return new BigDecimal(String.valueOf(tickUnitStr));
    }

    /**
     * Computes the correct tick unit for a given {@code NumberAxis}.
     * The correct value is obtained dynamically considering the span of the axis and its size on screen.
     *
     * @param input The {@code NumberAxis} object to correct.
     * @throws IllegalArgumentException If the argument passed is {@code null} or the axis upper bound minus the axis lower bound is negative.
     */
    public static void computeTickUnit(NumberAxis input) throws IllegalArgumentException {
        if (input == null) throw new IllegalArgumentException("Argument passed is null");

        double axisSpan = input.getUpperBound() - input.getLowerBound();
        // Only a negative span is rejected. A zero span gives a zero tick unit, which roundValue
        // returns unchanged because it is below 10.
        if (axisSpan < 0) throw new IllegalArgumentException("Span between upper and lower bound of axis" +
                " is negative. Parameter passed is invalid.");

        // The longest dimension among the width and height of the axis.
        double axisSize = Math.max(input.getWidth(), input.getHeight());

        // One tick roughly every 60 pixels.
        BigDecimal computedTickUnit = new BigDecimal(axisSpan / (axisSize / 60));
        // Aims for one tick about every 60 pixels along the longer side of the axis. Example: a
        // span of 3000000000 on a 700 px axis gives 3000000000 / (700 / 60) ≈ 257142857.14, which
        // roundValue turns into 250000000.
        computedTickUnit = roundValue(computedTickUnit);

        input.setTickUnit(computedTickUnit.doubleValue());
    }

    /**
     * Computes and updates the correct bounds for the frequency {@code XYChart} data areas.
     *
     * @param chart The {@code XYChart} object, it's assumed that the x-axis values of this object are frequency values.
     * @throws IllegalArgumentException If the passed parameter is null.
     */
    public static void enableFrequencyAutoRange(XYChart<Number, Number> chart) throws IllegalArgumentException {
        if (chart == null) {
            throw new IllegalArgumentException("Passed parameter is null");
        }

        // Adding a custom bound set for the frequency chart
        Runnable updateChartAutoRange = () ->
        {
            // The listener fires while series are still being added one by one. Bounds are only
            // computed once the chart holds a series for every loaded reading. An empty chart is
            // left alone.
            if (chart.getData().size() < Main.getBoardReadingAmount() || chart.getData().isEmpty()) return;

            // Auto-ranging is switched on around the bound writes to mark them as coming from
            // here. autoRangeAutoremove sees it on and ignores those changes.
            chart.getXAxis().setAutoRanging(true);

            // With no main reading the axis spans the lowest and highest frequency of all
            // readings. Otherwise it spans the first to the last point of the main series, so that
            // series must be in ascending frequency order. A main index not yet present in the
            // chart leaves the bounds as they were.
            if (Main.getMainBoardReadingIndex() < 0) {
                // Without a main reading the boundaries span all the datasets.
                double lowestFreq = Main.getReadingsMinFreq();
                double highestFreq = Main.getReadingsMaxFreq();

                ((NumberAxis) (chart.getXAxis())).setUpperBound(highestFreq);
                ((NumberAxis) (chart.getXAxis())).setLowerBound(lowestFreq);

                computeTickUnit((NumberAxis) (chart.getXAxis()));
            } else if (Main.getMainBoardReadingIndex() < chart.getData().size()) {
                // Otherwise we must set them for only the main dataset.
                ((NumberAxis) (chart.getXAxis())).setUpperBound(
                        chart.getData().get(Main.getMainBoardReadingIndex()).
                                getData().get(chart.getData().get(Main.getMainBoardReadingIndex())
                                        .getData().size() - 1).getXValue().doubleValue());
                ((NumberAxis) (chart.getXAxis())).setLowerBound(
                        chart.getData().get(Main.getMainBoardReadingIndex()).getData().get(0).getXValue().doubleValue());

                computeTickUnit((NumberAxis) (chart.getXAxis()));
            }

            // Custom autorange turns back off
            chart.getXAxis().setAutoRanging(false);
        };

        // Creating a Listener that removes itself when the bounds are set manually.
        ListChangeListener<XYChart.Series<Number, Number>> customAutoRange = event -> updateChartAutoRange.run();
        // Runs on every add or remove in the chart's series list, so loading, adding or deleting a
        // reading recomputes the range.
        chart.getData().addListener(customAutoRange);

        // Calculating the first range.
        updateChartAutoRange.run();

        // If the bound values are updated the autoranger is disabled
        ChangeListener<Number> autoRangeAutoremove = (obs, oldVal, newVal) ->
        {
            // If this is called by this listener no action is required
            if (chart.getXAxis().isAutoRanging()) return;
            // Any bound change made while auto-ranging is off counts as a manual range. After it,
            // series changes no longer move the axis, and this stays so for the life of the chart.
            // The two bound listeners stay attached but have nothing left to remove.
            chart.getData().removeListener(customAutoRange);
        };

        // Adding the autoranger remover event handlers.
        ((NumberAxis) (chart.getXAxis())).upperBoundProperty().addListener(autoRangeAutoremove);
        ((NumberAxis) (chart.getXAxis())).lowerBoundProperty().addListener(autoRangeAutoremove);
    }

    /**
     * Converts the input string from the "Amount of samples" text box field into an {@code int} variable.
     * It checks if the value of the field is not null, not negative and not zero.
     *
     * @param userInput A {@code String} object representing a number written in the "Amount of samples" text box.
     * @return An {@code int} describing the amount of samples the user selected through the GUI.<br>
     * Negative values mean that the number was invalid.
     */
    private static int sampleAmountConversion(String userInput) {
        if (userInput == null) return -1;
        if (userInput.isEmpty()) return -1;

        int userInputNumber;

        try {
            // Plain integers only: "1000" gives 1000, while "1,000", "1e3" or "0" give -1.
            userInputNumber = Integer.parseInt(userInput);
        } catch (NumberFormatException invalidFormat) {
            return -1;
        }

        if (userInputNumber <= 0) return -1;

        return userInputNumber;
    }

    /**
     * Converts the frequency entered by the user into a long value.<br>
     * The value is multiplied by the passed multiplicator and checked against the
     * frequency range of the saved board settings.
     *
     * @param multiplicator The multiplicator to multiply the value with.
     * @param userInput     The {@code String} object directly passed by the user into the "Start frequency"/"Stop frequency" text boxes.
     * @return A {@code long} describing the amount of Hz the user passed as the minimum/maximum input frequency
     * through the "Start frequency"/"Stop frequency" textboxes of the GUI.<br>
     * Negative values mean that the number was invalid.
     */
    private static long userInputFreqConversion(String userInput, long multiplicator) {
        if (userInput == null) return -1;
        if (userInput.isEmpty()) return -1;
        // Any non-positive multiplicator, including the -1 error value, is invalid.
        if (multiplicator <= 0) return -1;

        long userInputNumberMultiplied;

        try {
            double userInputNumber = Double.parseDouble(userInput);
            // "2.4" with 10^9 gives 2400000000. The product is truncated to long.
            userInputNumberMultiplied = (long) (userInputNumber * multiplicator);
        } catch (NumberFormatException invalidFormat) {
            return -1;
        }

        long minSupportedFreq;
        long maxSupportedFreq;

        try {
            minSupportedFreq = BoardSettings.getSavedSettings().getMinFreq();
            maxSupportedFreq = BoardSettings.getSavedSettings().getMaxFreq();
        } catch (DriverException driverErr) {
            return -1;
        }

        // Both saved limits are inclusive. A value outside them, or a missing driver, gives -1.
        return userInputNumberMultiplied < minSupportedFreq || userInputNumberMultiplied > maxSupportedFreq ?
                -1 : userInputNumberMultiplied;
    }

    /**
     * Converts the combo box values storing the string representation of the frequency value unit multiplicator,
     * into a {@code long} describing the exact amount of Hertz present in 1 unit of the multiplicator.<br>
     * In case the input is invalid, it returns -1.
     *
     * @param choiceValue A String object representing a chosen order of magnitude (multiplicator) for the frequency values.
     * @return A {@code long} describing a multiplicator to multiply a frequency value by to convert it into Hertz.<br>
     * Negative values mean that the multiplicator was invalid.
     */
    public static long userInputMultiplicatorConversion(String choiceValue) {
        int choiceFound = -1;

        if (choiceValue == null) return -1;

        for (int searchIterator = 0; searchIterator < Main.frequencyMultiplicators.length; searchIterator++) {
            // Case-insensitive, and the last matching entry wins.
            if (choiceValue.equalsIgnoreCase(Main.frequencyMultiplicators[searchIterator])) {
                choiceFound = searchIterator;
            }
        }

        // The "use marker" entry is not in the list and gives -1.
        if (choiceFound < 0) return -1;

        // Converting the index to 3-count octaves
        choiceFound *= 3;

        int base = 10;
        long multiplicator = 1;

        // Example: if choiceFound is 3, it will calculate 10^3 = 1000.
        for (int power = 1; power <= choiceFound; power++) multiplicator *= base;
        // Index 0 gives 1, index 1 gives 1000 and index 2 gives 1000000.
        return multiplicator;
    }

    /**
     * Converts the combo box string representing the sweep type the user selected into an {@code int} describing which sweep type
     * the user selected through the GUI.<br>
     * The function checks if the input is null and finds the index of the input in the {@code Main#sweepModes} array.
     *
     * @param choice The {@code String} object representing the chosen value directly taken from the GUI object.
     * @return An {@code int} describing the sweep type selected.<br>
     * Negative values mean that the choice was invalid.
     */
    private static int convertSweepType(String choice) {
        int choiceFound = -1;

        if (choice == null) return -1;

        for (int searchIterator = 0; searchIterator < Main.sweepModes.length; searchIterator++) {
            // Exact, case-sensitive match against Main.sweepModes. The matching index is returned,
            // or -1.
            if (choice.equals(Main.sweepModes[searchIterator])) choiceFound = searchIterator;
        }

        return choiceFound;
    }
}
