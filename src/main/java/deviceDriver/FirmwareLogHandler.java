package deviceDriver;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javafx.application.Platform;
import javafx.scene.control.ScrollPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * Custom Logger handler for the JavaFX graphical controllers, it handles saving the log records in the TextFlow area in the
 * firmware GUI.
 */
public class FirmwareLogHandler extends Handler{
	/**
	 * The maximum number of logs to show in the console, if the number of logs to display exceeds this, they start getting deleted, starting from
	 * the top.
	 */
	private static final int MAX_LOGS = 100;
	private final TextFlow textArea;
	private final ScrollPane scrollPane;
	
	/**
	 * Default constructor, initializes the class.
	 * @param textArea the text area that has to display the logs.
	 * @param scrolling the scroll pane associated to it.
	 */
	public FirmwareLogHandler(TextFlow textArea, ScrollPane scrolling) {
		this.textArea = textArea;
		this.scrollPane = scrolling;
	}
	
	@Override
	public void publish(LogRecord record) {
		if(!isLoggable(record)) return; //log doesn't need to be published, just ignore it
		
		// publish can be called from any thread, but JavaFX nodes may only be changed on the FX
		// application thread, so the whole update is queued with runLater and runs later, in
		// posting order.
		Platform.runLater(() ->{ //use lambda so that you can send a runnable in the Platform.runLater() without
			Text text = new Text(record.getMessage()); //creating new class of Runnable
			//check if log is severe level
			if(record.getLevel() == Level.SEVERE) text.setFill(Color.RED);
			//check if log is warning level
			else if(record.getLevel() == Level.WARNING) text.setFill(Color.ORANGE);
			else text.getStyleClass().add("text-default-color"); //configure class such that it shows correctly depending on the selected style

			textArea.getChildren().add(text); //add entry to the list
			// Keeps at most MAX_LOGS entries by removing the oldest, e.g. with 101 children the
			// removed range is 0 to 1, end exclusive, so only index 0 goes.
			if(textArea.getChildren().size() > MAX_LOGS) {
				//Number of logs in the console exceeded the MAX_LOGS count, deleting the first logs
				textArea.getChildren().remove(0, textArea.getChildren().size() - MAX_LOGS);
			}
			scrollPane.setVvalue(1d); //set the scroll pane to the bottom most position
		});
	}

	@Override
	public void flush() {
		//empty since we don't have to do anything here
	}
	
	@Override
	public void close() throws SecurityException {
		//empty method, we don't have to close the structures when this is called
	}
}
