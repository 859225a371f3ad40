package guiManager.markers;

import javafx.scene.paint.Color;

/**
 * SKELETON (issue 3).
 */
public class MarkerSeries {
	public IChartMarker getMarker() { return null; }
	public void select() {}
	public Double[] getPointedValue(int type) { return null; }
	public Color getColor() { return null; }
	public void setColor(Color color) {}
	public boolean isShown() { return false; }
	public void setShown(boolean shown) {}
	public String getComment() { return ""; }
	public void setComment(String comment) {}
}
