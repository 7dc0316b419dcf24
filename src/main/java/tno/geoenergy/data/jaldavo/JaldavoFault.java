package tno.geoenergy.data.jaldavo;

import java.io.File;
import java.io.Serializable;

import tno.geoenergy.gui.ProgressTracker;

public class JaldavoFault implements Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * Both references are transient, so they are null in a fault read back from a serialized
     * JaldavoData.
     */
    private transient ProgressTracker progressTracker;
    private transient JaldavoData jaldavoData;

    public String name;
    public transient File shapeFile;
    public float porosity;
    public float permeability;
    public float matrixThermalConduct;

    /**
     * Variable holding the values from the 'getOnInsideOutsideShapefileValues'
     * method for the fault line shapefile:
     *      value 0: not crossed by the fault line
     *      value 2: crossed by the fault line
     */
    public transient float[][] shapefileInOutOnValues=null;

    public JaldavoFault(String name, File shapeFile, float porosity, float permeability, float matrixThermalConduct,
                      ProgressTracker progressTracker, JaldavoData jaldavoData)
    {
        this.name=name;
        this.shapeFile=shapeFile;
        this.porosity=porosity;
        this.permeability=permeability;
        this.matrixThermalConduct=matrixThermalConduct;
        this.progressTracker = progressTracker;
        this.jaldavoData = jaldavoData;
    }

    /**
     * Obtains a matrix with either 0 or 2 values for each hex grid cell: 0 for 'off', 2 for crossed by the fault.
     * If it already exists, this value is returned, otherwise it is first calculated and then returned.
     * @return Matrix as described above.
     */
    public float[][] getHexGridInOutOnValues() throws Exception
    {
        // The matrix is computed on the first call only and then reused, so later changes to the
        // hex grid are not reflected. The cache and jaldavoData are both transient, so a
        // deserialized fault has neither and this call then throws NullPointerException.
        if (shapefileInOutOnValues==null)
            shapefileInOutOnValues = jaldavoData.getOnInsideOutsideShapefileValues(shapeFile, "line");
        return shapefileInOutOnValues;
    }


}
