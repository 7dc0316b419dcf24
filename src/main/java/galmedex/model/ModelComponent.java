package galmedex.model;

import tno.geoenergy.properties.Property;

/**
 * A modelled quantity (temperature, pressure): the property holding its model values, the one
 * with its initial values, and its boundary conditions.
 */
public class ModelComponent {

    protected Property model;
    protected Property initial;
    private final ModelBCContainer bcContainer = new ModelBCContainer();

    public ModelComponent(Property model, Property initial) {
        this.model = model;
        this.initial = initial;
    }

    public ModelBCContainer getBcContainer() {
        return bcContainer;
    }

    public double getDefaultvalue() {
        return model.getDefaultValue();
    }

    public Property getInitialvalues() {
        return initial;
    }

}
