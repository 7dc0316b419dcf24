/*
 * Pressure component: passes its model and initial properties to ModelComponent unchanged.
 */
package galmedex.model;

import tno.geoenergy.properties.Property;

/**
 * The pressure component.
 */
public class GAPropertiesPres extends ModelComponent {

    public GAPropertiesPres(Property model, Property initial) {
        super(model, initial);
    }
}
