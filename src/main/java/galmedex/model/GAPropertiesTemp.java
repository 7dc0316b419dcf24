/*
 * Temperature component: passes its model and initial properties to ModelComponent unchanged.
 */
package galmedex.model;

import tno.geoenergy.properties.Property;

/**
 * The temperature component.
 */
public class GAPropertiesTemp extends ModelComponent {

    public GAPropertiesTemp(Property model, Property initial) {
        super(model, initial);
    }
}
