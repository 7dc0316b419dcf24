/*
 * Turns the shared aquifer property defaults into fracture defaults. instantiateProperties first
 * runs the parent setup for the given model geometry, then overwrites defaults in the
 * PropertyFactory registry.
 */
package taltelio;

import properties.AquiferProperties;

import tno.geoenergy.properties.PropertyFactory;

public class FractureProperties extends AquiferProperties {
    private static double  H            =  0.01;
    private static double  WELLDEPTH    =  5000.0;  // m

    private static boolean done = false;

    public static void instantiateProperties(int modelgeom) {
        // Once the flag is set, a later call returns at once even with a different modelgeom, so
        // the first geometry's defaults stay.
        if (done) return;
        AquiferProperties.instantiateProperties(modelgeom);
        PropertyFactory.getProperty(IPOROSITY)           .setDefaultValue(1);
        PropertyFactory.getProperty(ITHICKNESS)          .setDefaultValue(H);
        PropertyFactory.getProperty(IWATERSALINITY)      .setDefaultValue(0);
        PropertyFactory.getProperty(IAQUIFERDEPTH)       .setDefaultValue(WELLDEPTH);
        PropertyFactory.getProperty(IINJECTIONTEMPERATURE)  .setDefaultValue(50.0);
        PropertyFactory.getProperty(IINITIALTEMPERATURE)   .setDefaultValue(200.0);

        PropertyFactory.getProperty(ISWITCH_STEADYSTATE) .setDefaultValue(1);
        PropertyFactory.getProperty(ISWITCH_INCLUDEWALL) .setDefaultValue(1);
        // The flag is set only after every override, so a call that throws partway leaves it false
        // and the next call redoes all the steps.
        done = true;
    }

}
