package tno.geoenergy;

/**
 * Available viscosity functions
 *
 */
public enum ViscosityMode {
    /**
     * Declaration order fixes each constant's ordinal value.
     */
    KESTIN,
    BATZLEWANG;

}
