package guiManager;

import guiManager.markers.IChartMarker;
import guiManager.markers.MarkerSeries;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TreeTableView;

/**
 * SKELETON (issue 3).
 */
public class MarkerList {
	private final ArrayList<IChartMarker> markers = new ArrayList<>();
	public MarkerList(TreeTableView<MarkerSeries> table) {}
	public void add(IChartMarker marker) { markers.add(marker); }
	public void addAt(IChartMarker marker, int index) { markers.add(index, marker); }
	public IChartMarker get(int index) { return markers.get(index); }
	public void remove(int index) { markers.remove(index); }
	public int size() { return markers.size(); }
	public void clear() { markers.clear(); }
	public List<IChartMarker> getAllMarkers() { return markers; }
	public IChartMarker getByMarkerNumber(int number) { return null; }
	public void update() {}
	public void updateSeries(IChartMarker marker) {}
}
