package galmedex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The components of a model; the position is the component index (0 temperature, 1 pressure).
 */
public class ModelComponentContainer {

    private final List<ModelComponent> components = new ArrayList<>();

    public void add(ModelComponent mc) {
        components.add(mc);
    }

    public int size() {
        return components.size();
    }

    public int getNcomponents() {
        return components.size();
    }

    public ModelComponent getModelComponent(int i) {
        return components.get(i);
    }
}
