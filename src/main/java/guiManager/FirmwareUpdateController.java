/*
 * Drives a firmware update from a window: connect to the board's bootloader, pick a .hex file,
 * upload it, and follow the upload until the board is back. Blocking driver calls run on
 * short-lived worker threads, and every widget change is passed back to the JavaFX thread with
 * Platform.runLater. Connecting must come before starting an update, because startFirmwareUpdate
 * refuses to run while bootloaderConnected is false. During an update, one thread uploads while a
 * monitor thread polls the driver's status number, moves through verify, write and reboot phases,
 * and then restores the controls. The updateRunning flag is shared with windowClosing so the
 * window cannot be closed mid-update.
 */
package guiManager;

import deviceDriver.DriverLoader;
import deviceDriver.FirmwareLogHandler;
import deviceDriver.IDeviceDriver;

import exceptions.AsyncExceptionHandler;
import exceptions.DriverException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.TextFlow;
import javafx.stage.FileChooser;
import javafx.stage.WindowEvent;

import main.Controller;

/**
 * Controller class for the firmware upload window
 */
public class FirmwareUpdateController implements Initializable
{
    private boolean bootloaderConnected = false;
    /**
     * Written by the monitor thread and read on the JavaFX thread in windowClosing, so it is an
     * AtomicBoolean; true from just before the upload thread starts until the monitor thread
     * reaches an error or completion.
     */
    private AtomicBoolean updateRunning = new AtomicBoolean(false);

    private ResourceBundle loadedLanguage;
    private File firmwareFile = null;
    /**
     * One handler is made per window and reused by every update's logger, so log text from all
     * runs builds up in the same TextFlow.
     */
    private FirmwareLogHandler loggerHandler;

    @FXML        public AnchorPane root;

    @FXML        public Label bootloaderConnection;
    @FXML        public Button bootloaderConnectBtn;

    @FXML        public Button fileSelector;
    @FXML        public TextField fileNameText;

    @FXML        public Label firmwareUpdateStatus;
    @FXML        public ProgressBar updateProgress;
    @FXML        public Button startUpdate;

    @FXML        public TextFlow loggerOutput;
    @FXML        public ScrollPane loggerScrollPane;

    /**
     * Initialization method --> must be public
     * @param location The location used to resolve relative paths for the root object, or null if the location is not known.
     * @param bundle The resources used to localize the root object, or null if the root object was not localized.
     */
    @Override
    public void initialize (URL location, ResourceBundle bundle)
    {
        loadedLanguage = bundle;
        // The board check is paused as soon as the window is built.
        Controller.setBoardCheckPaused (true);

        loggerHandler = new FirmwareLogHandler (loggerOutput, loggerScrollPane);
        // The formatter returns only the message text, so lines in the log area carry no level,
        // time or source prefix.
        loggerHandler.setFormatter (new Formatter()
        {
            @Override
            public String format (LogRecord record)
            {
                return record.getMessage();
            }
        });
        // Handler and logger both accept Level.ALL, so every record the driver logs reaches the
        // window.
        loggerHandler.setLevel (Level.ALL);

        try
        {
            // A driver that loads but reports no firmware update support is turned into a
            // DriverException, so it shares the same alert-and-close path as a driver that fails
            // to load.
            if (!DriverLoader.driver().firmwareUpdateSupported())
            {
                throw new DriverException ("Driver doesn't support firmware update");
            }
        }
        catch (DriverException e)
        {
            Controller.showAlert (Alert.AlertType.ERROR, loadedLanguage.getString ("firmwareUpdate.driverError") + "\n" + loadedLanguage.getString ("error.detail") + "\n" + e.getMessage(), ButtonType.OK);
            // Firing a close request, rather than hiding the window, sends this through the
            // window's normal close handling. An unsupported driver and a failed driver load both
            // end here. It is fired once the window is shown: during loading the root has no scene yet.
            Platform.runLater (() -> root.getScene().getWindow().fireEvent (new WindowEvent (root.getScene().getWindow(), WindowEvent.WINDOW_CLOSE_REQUEST)));
        }
    }

    /**
     * Sets the used Style Sheet
     * @param input URL pointing towards the Style Sheet
     */
    public void setStyleSheet (URL input)
    {
        // A null URL is rejected before the old sheets are cleared, so a bad call leaves the
        // current styling in place.
        if (input == null)
        {
            throw new IllegalArgumentException ("Input is null");
        }
        // Clearing first means each call replaces the window's stylesheet instead of stacking
        // another one on top.
        root.getStylesheets().clear();
        root.getStylesheets().add (input.toExternalForm());
    }

    /**
     * Attempts to establish a connection to the boards bootloader
     */
    public void connectBootloader()
    {
        // The flag is cleared before the attempt, so startFirmwareUpdate is refused while a
        // connection is still in progress or has failed.
        bootloaderConnected = false;
        bootloaderConnection.setText (loadedLanguage.getString ("firmwareUpdate.bootloader.connecting"));
        // The button stays disabled until the worker thread reports back, which stops a second
        // connect attempt from starting alongside the first.
        bootloaderConnectBtn.setDisable (true);

        // The bootloader connection may block on I/O, so it runs off the JavaFX thread to keep the
        // window responsive.
        Thread bootloaderConnectThread = new Thread (() ->
        {
            try
            {
                DriverLoader.driver().bootloaderConnection();
            }
            catch (IOException e)
            {
                // The worker thread may not touch widgets directly; the alert and the reset of
                // label and button are queued on the JavaFX thread.
                Platform.runLater (() ->
                {
                    Controller.showAlert (Alert.AlertType.ERROR, loadedLanguage.getString ("firmwareUpdate.bootloader.connectionError") + "\n" + loadedLanguage.getString ("error.detail") + "\n" + e.getMessage(), ButtonType.OK);
                    bootloaderConnection.setText (loadedLanguage.getString ("firmwareUpdate.bootloader.disconnected"));
                    bootloaderConnectBtn.setDisable (false);
                });
                return;
            }
            // The flag is set on the worker thread before the label changes, so an update can be
            // allowed a moment before the window shows "connected".
            bootloaderConnected = true;
            Platform.runLater (() ->
            {
                bootloaderConnection.setText (loadedLanguage.getString ("firmwareUpdate.bootloader.connected"));
                bootloaderConnectBtn.setText (loadedLanguage.getString ("firmwareUpdate.bootloader.disconnectButton"));
                // The same button toggles between connect and disconnect by swapping its action
                // handler; the disconnect path swaps it back.
                bootloaderConnectBtn.setOnAction (event ->
                {
                    disconnectBootloader();
                });
                bootloaderConnectBtn.setDisable (false);
            });
        });
        bootloaderConnectThread.start();
    }

    /**
     * Disconnects from the bootloader and tries to restart the board
     */
    public void disconnectBootloader()
    {
        bootloaderConnected = false;
        bootloaderConnection.setText (loadedLanguage.getString ("firmwareUpdate.bootloader.disconnecting"));
        bootloaderConnectBtn.setDisable (true);

        Thread bootloaderDisconnectThread = new Thread (() ->
        {
            try
            {
                DriverLoader.driver().bootloaderDisconnect();
                // A one-second pause separates leaving the bootloader from the board reset.
                Thread.sleep (1000);
                DriverLoader.driver().resetBoard();
            }
            catch (IOException e)
            {
                Platform.runLater (() ->
                {
                    Controller.showAlert (Alert.AlertType.ERROR, loadedLanguage.getString ("firmwareUpdate.bootloader.disconnectionError") + "\n" + loadedLanguage.getString ("error.detail") + "\n"  + e.getMessage(), ButtonType.OK);
                    bootloaderConnection.setText (loadedLanguage.getString ("firmwareUpdate.bootloader.connected"));
                    bootloaderConnectBtn.setDisable (false);
                });
                // If the disconnect fails the board is taken to be still connected, so the flag is
                // put back to true and updates stay allowed.
                bootloaderConnected = true;
                return;
            }
            catch (InterruptedException e)
            {
                // The interrupt flag is restored. The reset is skipped, but the code still falls
                // through and shows the window as disconnected.
                Thread.currentThread().interrupt();
            }
            Platform.runLater (() ->
            {
                bootloaderConnection.setText (loadedLanguage.getString ("firmwareUpdate.bootloader.disconnected"));
                bootloaderConnectBtn.setText (loadedLanguage.getString ("firmwareUpdate.bootloader.connectButton"));
                bootloaderConnectBtn.setOnAction (event ->
                {
                    connectBootloader();
                });
                bootloaderConnectBtn.setDisable (false);
            });
        });
        bootloaderDisconnectThread.start();
    }

    /**
     * Opens a File Selector and only allows '*.hex' files to be selected
     */
    public void loadFile()
    {
        FileChooser fileSelector = new FileChooser();
        fileSelector.setTitle (loadedLanguage.getString ("firmwareUpdate.fileSelect.chooser.title"));
        fileSelector.getExtensionFilters().add (new FileChooser.ExtensionFilter (loadedLanguage.getString ("firmwareUpdate.fileSelect.chooser.extension"), "*.hex"));
        // The dialog is owned by this window, so it opens modal to it.
        File selectedFile = fileSelector.showOpenDialog (root.getScene().getWindow());

        // Cancelling keeps any file chosen earlier.
        if (selectedFile == null)    // User has pressed cancel
        {
            return;
        }

        // A path that is missing, is a directory or cannot be read is rejected, and the earlier
        // choice, if any, stays in place.
        if (!selectedFile.exists() || !selectedFile.isFile() || !selectedFile.canRead())
        {
            Controller.showAlert (Alert.AlertType.ERROR, loadedLanguage.getString ("firmwareUpdate.fileSelect.chooser.invalidFile"), ButtonType.OK);
            return;
        }
        firmwareFile = selectedFile;
        fileNameText.setText (firmwareFile.getAbsolutePath());
    }

    /**
     * Starts the the firmware update, taking the loaded file
     */
    public void startFirmwareUpdate()
    {
        // Only the connection flag is checked here; the chosen file is passed to the driver as it
        // is.
        if (!bootloaderConnected)
        {
            Controller.showAlert (Alert.AlertType.ERROR, loadedLanguage.getString ("firmwareUpdate.bootloader.notConnectedErr"), ButtonType.OK);
            return;
        }

        // All controls that could start a second update, change the connection or swap the file
        // are locked until the monitor thread unlocks them.
        startUpdate.setText (loadedLanguage.getString ("firmwareUpdate.update.running"));
        startUpdate.setDisable (true);
        bootloaderConnectBtn.setDisable (true);
        fileSelector.setDisable (true);

        IDeviceDriver driver;
        try
        {
            driver = DriverLoader.driver();
        }
        catch (DriverException e)
        {
            // When no driver can be obtained, the controls are unlocked again and updateRunning is
            // never set, so the window can still be closed.
            Controller.showAlert (Alert.AlertType.ERROR, loadedLanguage.getString ("firmwareUpdate.update.noDriver"), ButtonType.OK);
            startUpdate.setText (loadedLanguage.getString ("firmwareUpdate.update.start"));
            startUpdate.setDisable (false);
            bootloaderConnectBtn.setDisable (false);
            fileSelector.setDisable (false);
            return;
        }

        // Create Logger for firmware update
        Logger firmwareLogger = Logger.getLogger (UUID.randomUUID().toString());
        // Without parent handlers, records go only to the window's handler and not to the root
        // logger's console output.
        firmwareLogger.setUseParentHandlers (false);
        firmwareLogger.setLevel (Level.ALL);
        firmwareLogger.addHandler (loggerHandler);
        // A separator line marks where this run begins in the shared log area.
        firmwareLogger.info ("==============\n");

        // Create Firmware Upload Thread
        updateRunning.set (true);
        // The upload runs on its own thread; the monitor below learns about it only through
        // getFirmwareUploadStatus and AsyncExceptionHandler.
        Thread updateThread = new Thread (() -> driver.uploadFirmware (firmwareFile, firmwareLogger));
        updateThread.start();

        // Create Thread monitoring the progress of the update
        Thread updateMonitorThread = new Thread (() ->
        {
            // Start of Firmware Upload
            Platform.runLater (() -> firmwareUpdateStatus.setText (loadedLanguage.getString ("firmwareUpdate.status.verifying")));

            // Verifying File
            while (driver.getFirmwareUploadStatus() <= 0)
            {
                // Each phase loop polls for an exception reported from another thread; a non-null
                // value ends the update, unlocks the controls and stops the monitor.
                Throwable asyncException = AsyncExceptionHandler.getException();
                if (asyncException != null)
                {
                    // The flag is cleared on the monitor thread before the alert is queued, so
                    // closing is allowed again right away.
                    updateRunning.set (false);
                    Platform.runLater (() ->
                    {
                        Controller.showAlert (Alert.AlertType.ERROR, loadedLanguage.getString ("firmwareUpdate.update.fileValidationError") + "\n" + loadedLanguage.getString ("error.detail") + "\n" + asyncException, ButtonType.OK);
                        firmwareUpdateStatus.setText (loadedLanguage.getString ("firmwareUpdate.status.notRunning"));
                        startUpdate.setText (loadedLanguage.getString ("firmwareUpdate.update.start"));
                        startUpdate.setDisable (false);
                        bootloaderConnectBtn.setDisable (false);
                        fileSelector.setDisable (false);
                    });
                    return;
                }
                // Busy wait until file got uploaded
            }

            // Uploading data
            Platform.runLater (() -> firmwareUpdateStatus.setText (loadedLanguage.getString ("firmwareUpdate.status.writing")));
            // Values from 1 to 99 count as write progress; reaching 100 or more ends this phase.
            while (driver.getFirmwareUploadStatus() < 100)
            {
                Throwable asyncException = AsyncExceptionHandler.getException();
                if (asyncException != null)
                {
                    updateRunning.set (false);
                    Platform.runLater (() ->
                    {
                        Controller.showAlert (Alert.AlertType.ERROR, loadedLanguage.getString ("firmwareUpdate.update.uploadError") + "\n" + loadedLanguage.getString ("error.detail") + "\n" + asyncException, ButtonType.OK);
                        firmwareUpdateStatus.setText (loadedLanguage.getString ("firmwareUpdate.status.notRunning"));
                        startUpdate.setText (loadedLanguage.getString ("firmwareUpdate.update.start"));
                        startUpdate.setDisable (false);
                        bootloaderConnectBtn.setDisable (false);
                        fileSelector.setDisable (false);
                        updateProgress.setProgress (0);
                    });
                    return;
                }

                // The status is read again, so the value shown may differ from the one the loop
                // condition just tested.
                double firmwareUploadStatus = driver.getFirmwareUploadStatus();
                // A negative reading leaves the write loop; because it is not 100, the reboot wait
                // below is skipped too and the run goes straight to completion.
                if (firmwareUploadStatus < 0)
                {
                    break;
                }
                // The driver reports percent and the ProgressBar wants 0 to 1, so 42 becomes 0.42;
                // the local copy lets the lambda capture it.
                Platform.runLater (() -> updateProgress.setProgress (firmwareUploadStatus / 100));
                try
                {
                    // A 50 ms pause limits progress updates to about twenty a second; the other
                    // two phase loops spin without pausing.
                    Thread.sleep (50);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }

            // Board rebooting
            Platform.runLater (() -> firmwareUpdateStatus.setText (loadedLanguage.getString ("firmwareUpdate.status.reconnecting")));
            // The status stays at exactly 100 while the board reboots; any other value is taken as
            // the board having come back.
            while (driver.getFirmwareUploadStatus() == 100)
            {
                Throwable asyncException = AsyncExceptionHandler.getException();
                if (asyncException != null)
                {
                    updateRunning.set (false);
                    Platform.runLater (() ->
                    {
                        Controller.showAlert (Alert.AlertType.ERROR, loadedLanguage.getString ("firmwareUpdate.update.uploadError") + "\n" + loadedLanguage.getString ("error.detail") + "\n" + asyncException, ButtonType.OK);
                        firmwareUpdateStatus.setText (loadedLanguage.getString ("firmwareUpdate.status.notRunning"));
                        startUpdate.setText (loadedLanguage.getString ("firmwareUpdate.update.start"));
                        startUpdate.setDisable (false);
                        bootloaderConnectBtn.setDisable (false);
                        fileSelector.setDisable (false);
                        updateProgress.setProgress (0);
                    });
                    return;
                }
                // Busy wait for board to reconnect with JEncoder
            }

            // Update process complete: the board has left the bootloader, so a new update needs a new connection.
            bootloaderConnected = false;
            updateRunning.set (false);
            // Controls are unlocked and the connect button is switched back to connect mode,
            // matching the cleared connection flag, before the success alert appears.
            Platform.runLater (() ->
            {
                firmwareUpdateStatus.setText (loadedLanguage.getString ("firmwareUpdate.status.done"));
                updateProgress.setProgress (0);
                startUpdate.setText (loadedLanguage.getString ("firmwareUpdate.update.start"));
                startUpdate.setDisable (false);
                bootloaderConnectBtn.setDisable (false);
                fileSelector.setDisable (false);
                bootloaderConnection.setText (loadedLanguage.getString ("firmwareUpdate.bootloader.disconnected"));
                bootloaderConnectBtn.setText (loadedLanguage.getString ("firmwareUpdate.bootloader.connectButton"));
                bootloaderConnectBtn.setOnAction (event ->
                {
                    connectBootloader();
                });
                bootloaderConnectBtn.setDisable (false);
                Controller.showAlert (Alert.AlertType.INFORMATION, loadedLanguage.getString ("firmwareUpdate.alert.done"), ButtonType.OK);
            });
        });
        updateMonitorThread.start();
    }

    /**
     * Method called when closing the window --> Triggers an alert if an update is currently running
     * @param event WindowEvent
     */
    public void windowClosing (WindowEvent event)
    {
        // Consuming the close request cancels it, so the window stays open while an update runs;
        // otherwise closing goes ahead.
        if (updateRunning.get())
        {
            Controller.showAlert (Alert.AlertType.WARNING, loadedLanguage.getString ("firmwareUpdate.alert.running"), ButtonType.OK);
            event.consume();
        }
    }
}
