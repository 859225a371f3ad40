package guiManager.markers;

import javafx.scene.layout.AnchorPane;

/**
 * SKELETON (issue 3).
 */
public interface IChartMarker {
	void updateMarker(long frequency);
	int getMarkerNumber();
	void setMarkerNumber(int number);
	void remove();
	void setSelected(boolean selected);
	boolean isMarkedSeries(int series);
	void addMarkedSeries(int series);
	void removeMarkedSeries(int series, boolean shiftFollowing);
	int getSeriesAmount();
	long getXAxisPinPoint();
	void updateMarkerByPosition(double x, AnchorPane pane);
}
