package galmedex.model;

/**
 * The boundary conditions acting on one cell, one slot per ModelBC type; an empty slot is null.
 */
public class CellBC {

    private final ModelBC[] types = new ModelBC[ModelBC.NTYPES];

    public ModelBC[] getTypes() {
        return types;
    }
}
