package galmedex.model;

/**
 * A boundary condition on a box of cells (ilow..ihigh, jlow..jhigh, klow..khigh) of one model
 * component. Types: 0 fixed value; 1-4 face flux i-, i+, j-, j+; 7 source per cell volume [1/s];
 * 8 well with prescribed pressure and cwc; 9 gradual injection temperature.
 */
public class ModelBC {

    public static final int NTYPES = 10;

    int wellid;
    int type;
    public double value;
    public int ilow, ihigh, jlow, jhigh, klow, khigh;
    public boolean isFirstPerfCell = false;
    double cwc = 0.0;
    double q_calculated = 0.0;

    public ModelBC(int wellid, int type, double value, int ilow, int ihigh, int jlow, int jhigh, int klow, int khigh) {
        this.wellid = wellid;
        this.type = type;
        this.value = value;
        this.ilow = ilow;
        this.ihigh = ihigh;
        this.jlow = jlow;
        this.jhigh = jhigh;
        this.klow = klow;
        this.khigh = khigh;
    }

    /**
     * Puts this condition into slot type of every cell of the box (clipped to the array), [i][j].
     */
    public void convert2CellBC(CellBC[][] cells) {
        for (int i = Math.max(ilow, 0); i <= ihigh && i < cells.length; i++) {
            for (int j = Math.max(jlow, 0); j <= jhigh && j < cells[i].length; j++) {
                if (cells[i][j] == null) cells[i][j] = new CellBC();
                cells[i][j].getTypes()[type] = this;
            }
        }
    }

    /**
     * As convert2CellBC, for a grid indexed [i][j][k].
     */
    public void convert3CellBC(CellBC[][][] cells) {
        for (int i = Math.max(ilow, 0); i <= ihigh && i < cells.length; i++) {
            for (int j = Math.max(jlow, 0); j <= jhigh && j < cells[i].length; j++) {
                for (int k = Math.max(klow, 0); k <= khigh && k < cells[i][j].length; k++) {
                    if (cells[i][j][k] == null) cells[i][j][k] = new CellBC();
                    cells[i][j][k].getTypes()[type] = this;
                }
            }
        }
    }

    public int getWellid() { return wellid; }
    public int getType() { return type; }
    public double getValue() { return value; }
    public void setValue(double value) { this.value = value; }
    public int getIlow() { return ilow; }
    public int getJlow() { return jlow; }
    public int getKlow() { return klow; }
    public int getIhigh() { return ihigh; }
    public int getJhigh() { return jhigh; }
    public int getKhigh() { return khigh; }
    public double getCwc() { return cwc; }
    public void setCwc(double cwc) { this.cwc = cwc; }
    public double getQ_calculated() { return q_calculated; }
    public void setQ_calculated(double q) { this.q_calculated = q; }
}
