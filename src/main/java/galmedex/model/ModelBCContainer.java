/*
 * Keeps boundary conditions in insertion order, duplicates allowed; getModelBoundaryCondition(i)
 * follows that order until clear empties the list.
 */
package galmedex.model;

import java.util.ArrayList;
import java.util.List;

public class ModelBCContainer {

    private final List<ModelBC> bcs = new ArrayList<>();

    public void add(ModelBC bc) {
        bcs.add(bc);
    }

    public int size() {
        return bcs.size();
    }

    public ModelBC getModelBoundaryCondition(int i) {
        return bcs.get(i);
    }

    public void clear() {
        bcs.clear();
    }
}
