package galmedex.model;

import java.util.ArrayList;
import java.util.List;

import galmedex.model.model2d.Grid2Dregular;

/**
 * The fault lines of a 2D grid; a fault's index is the id its cells get in the grid's fault
 * array.
 */
public class FaultLineContainer {

    private final List<FaultLine> lines = new ArrayList<>();

    public void addFaultLine(FaultLine fl) {
        lines.add(fl);
    }

    public int size() {
        return lines.size();
    }

    public FaultLine getFaultLine(int i) {
        return lines.get(i);
    }

    /** marks the cells of every fault line in the grid's fault array with the line's index */
    public void initializeFaults(Grid2Dregular g) {
        for (int n = 0; n < lines.size(); n++) {
            FaultLine fl = lines.get(n);
            g.initializeFault(fl.x1, fl.y1, fl.x2, fl.y2, n);
        }
    }
}
