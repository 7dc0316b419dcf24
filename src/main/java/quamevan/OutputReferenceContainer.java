package quamevan;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

import javax.swing.JLabel;

/**
 * The result maps of a calculation by map type, each type holding its maps by time step.
 */
@SuppressWarnings("serial")
public class OutputReferenceContainer extends TreeMap<String, TreeMap<Integer, OutputReference>> {

	public void addMap(OutputReference ref) {
		computeIfAbsent(ref.getMapType(), k -> new TreeMap<>()).put(ref.getTimeStep(), ref);
	}

	/** The time steps of a map type, in increasing order. */
	public List<Integer> getTimeSteps(String mapType) {
		TreeMap<Integer, OutputReference> maps = get(mapType);
		return maps == null ? new ArrayList<>() : new ArrayList<>(maps.keySet());
	}

	/** Slider labels of a map type: index 0..n-1 to a label showing that index's time step. */
	public Hashtable<Integer, JLabel> getTimeStepLabels(String mapType) {
		Hashtable<Integer, JLabel> labels = new Hashtable<>();
		List<Integer> steps = getTimeSteps(mapType);
		for (int i = 0; i < steps.size(); i++) {
			labels.put(i, new JLabel(Integer.toString(steps.get(i))));
		}
		return labels;
	}

	public OutputReference getMap(String mapType, int timeStep) {
		TreeMap<Integer, OutputReference> maps = get(mapType);
		return maps == null ? null : maps.get(timeStep);
	}
}
