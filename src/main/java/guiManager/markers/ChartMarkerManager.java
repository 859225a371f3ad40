package guiManager.markers;

import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;

/**
 * SKELETON (issue 3).
 */
public class ChartMarkerManager implements IChartMarker {
	public Color[] getMarkerColors() { return null; }
	public void updateMarker(long frequency) {}
	public int getMarkerNumber() { return 0; }
	public void setMarkerNumber(int number) {}
	public void remove() {}
	public void setSelected(boolean selected) {}
	public boolean isMarkedSeries(int series) { return false; }
	public void addMarkedSeries(int series) {}
	public void removeMarkedSeries(int series, boolean shiftFollowing) {}
	public int getSeriesAmount() { return 0; }
	public long getXAxisPinPoint() { return 0; }
	public void updateMarkerByPosition(double x, AnchorPane pane) {}
}
