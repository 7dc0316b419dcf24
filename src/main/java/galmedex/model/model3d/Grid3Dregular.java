/*
 * Builds a regular 3D grid on top of Grid3D with uniform cell sizes dx, dy and dz, holding the
 * model component values, a per-column fault map, and velocities and pressures derived from the
 * well perforations. The constructor marks every column as fault-free, sets each component to its
 * default value and hands the dynamic properties to the well container. Velocities are summed from
 * analytical well streamlines and turned into face fluxes. Output methods write one layer or
 * section through the grid parser, or every property through the VTK writer. When dynamicProps is
 * null, rock and fluid values come from the global PropertyFactory properties.
 */
package galmedex.model.model3d;

import galmedex.model.CellBC;
import galmedex.model.ModelBC;
import galmedex.model.ModelBCContainer;
import galmedex.model.ModelComponent;
import galmedex.model.ModelComponentContainer;
import galmedex.model.WellPerforation;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AquiferProperties;
import properties.DynamicAquiferProperties;

import tno.geoenergy.data.Bresenham;
import tno.geoenergy.data.SmartGrid;
import tno.geoenergy.data.VTKgrid;
import tno.geoenergy.data.VTKgridWriter;
import tno.geoenergy.data.grid.GridParser;
import tno.geoenergy.properties.PropertyFactory;

public class Grid3Dregular extends Grid3D {
    private static final Logger logger = LoggerFactory.getLogger(Grid3Dregular.class);
    /**
     * These format codes index both GRIDEXTENSION and GRIDDATAFORMAT, so the three lists must stay
     * in the same order; the output methods throw ArrayIndexOutOfBoundsException for a format
     * outside 0..2.
     */
    public static final int SURFER=0;
    public static final int ARCINFO=1;
    public static final int ZYCOR=2;
    public static final String[] GRIDEXTENSION={".grd",".asc",".dat"};
    public static final String[] GRIDDATAFORMAT={"SURFER","ARC","ZYCOR"};

    /**
     * Indexed [i][j]; initializeFault fills it through Bresenham, outputFaults reads it, and
     * getFaultCells returns this same array, so callers can change it.
     */
    protected int faults[][];
    
    /**
     * May be null, in which case porosity, thickness, permeability, viscosity and storage come
     * from the global PropertyFactory properties.
     */
    private DynamicAquiferProperties dynamicProps;
    
    public Grid3Dregular(ModelComponentContainer gp, double starttime,
            double orx, double ory, double orz, int nx, int ny, int nz,
            double dx, double dy, double dz) {
    	// Delegates with null dynamic properties, so this grid always uses the global
    	// PropertyFactory properties.
    	this(gp,starttime,orx,ory,orz,nx,ny,nz,dx,dy,dz,null);
    }
    

    public Grid3Dregular(ModelComponentContainer gp, double starttime,
            double orx, double ory, double orz, int nx, int ny, int nz,
            double dx, double dy, double dz, DynamicAquiferProperties dynamicProps) {
        super(gp,starttime,orx,ory,orz,nx,ny,nz);
        this.dynamicProps=dynamicProps;
        // One fault index per column (i,j), shared by all layers. -1 marks a column with no fault.
        faults=new int[nx][ny];
        for (int[] col : faults) Arrays.fill(col, -1);
        // The cell sizes are not passed to the superclass constructor, so they are stored here,
        // before initializeValuesConstant runs.
        this.dx=dx;
        this.dy=dy;
        this.dz=dz;
        initializeValuesConstant();
        // Passed on even when null, so the well container sees the same property source as this
        // grid.
        getWpContainer().setDynamicProps( dynamicProps );
    }

    /**
     * Gives every component a single constant, its default value; initializeValues() below uses
     * each component's initial values instead.
     */
    public void initializeValuesConstant(){
        for ( int i=0; i<getGpContainer().size(); i++ ) {
            initializeValues(i,getGpContainer().getModelComponent(i).getDefaultvalue());
        }
    }

    public void initializeValues(){
        for ( int i=0; i<getGpContainer().size(); i++ ) {
            initializeValues(i,getGpContainer().getModelComponent(i).getInitialvalues());
        }
    }

    /**
     * Both endpoints are rounded to cell indices, and the line is drawn along the axis with the
     * larger span, so Bresenham steps one cell per step on that axis. Inside this method dx and dy
     * are local index differences that hide the cell-size fields; getIcell and getJcell still use
     * the fields.
     */
    public void initializeFault(double x1,double y1,double x2,double y2,int id){
        int ix1,iy1,ix2,iy2,dx,dy;
        ix1=getIcell(x1);
        iy1=getJcell(y1);
        ix2=getIcell(x2);
        iy2=getJcell(y2);
        dx=ix2-ix1;
        dy=iy2-iy1;
        // A tie in span goes to the Y branch. Example: cells (5,2) to (1,4) give dx=-4 and dy=2,
        // so the X branch swaps the endpoints to (1,4)->(5,2) and, since 2<=4, sets yinc=-1.
        if (Math.abs(dx)>Math.abs(dy)) {
            // Swapping both endpoints keeps the stepping axis increasing, which is what the
            // yinc/xinc sign is worked out against.
            if (dx<0) { int t=ix1; ix1=ix2; ix2=t; t=iy1; iy1=iy2; iy2=t; }
            int yinc=1;
            if (iy2<=iy1) yinc=-1;
            Bresenham.bresX(ix1,iy1,ix2,iy2,yinc,id,faults);
        } else {
            if (dy<0) { int t=ix1; ix1=ix2; ix2=t; t=iy1; iy1=iy2; iy2=t; }
            int xinc=1;
            if (ix2<=ix1) xinc=-1;
            Bresenham.bresY(ix1,iy1,ix2,iy2,xinc,id,faults);
        }
    }

    /**
     * getBC builds a fresh cell array for each component, which is then handed to
     * initializeBCValues with the component's index.
     */
    public void initializeBC(){
        for ( int i=0; i<getGpContainer().size(); i++ ) {
            CellBC[][][] cellBC=getBC(getGpContainer().getModelComponent(i));
            initializeBCValues(i,cellBC);
        }
    }

    /**
     * Accumulates with +=, so vel must start at zero; calculateVelfromWP passes a newly allocated
     * array. Only x and y enter the streamline call, so every layer k of a column gets the same
     * velocity.
     */
    private void calculateVelAnalytical(double[][][][] vel) {
        for (int i=0; i<nx; i++ ) {
            for ( int j=0; j<ny; j++ ) {
                for (int k=0; k<nz; k++ ) {
                    boolean celliswell=false;
                    for ( int iw=0; iw<getWpContainer().size(); iw++ ) {
                        WellPerforation wp=getWpContainer().getWellPerforation(iw);
                        // A cell holding a well takes no contribution from that well, but it still
                        // sums the streamline velocities of the other wells.
                        if ( (i==wp.getIcell()) && (j==wp.getJcell()) ) {
                            celliswell=true;
                        } else {
                            // Cell centres are at orx+i*dx, which matches the rounding in
                            // getIcell.
                            double xx=getX(i); double yy=getY(j);
                            double[] val=wp.getStreamlineVelocity(xx, yy);
                            vel[0][i][j][k] += val[0];
                            vel[1][i][j][k] += val[1];
                        }
                    }
                    if (celliswell) {
                        vel[0][i][j][k] += 0.0;
                        vel[1][i][j][k] += 0.0;
                    }
                }
            }
        }
    }

    /**
     * Only mode 0 computes anything; any other mode stores all-zero arrays. velz is never filled,
     * so it is always zero.
     */
    public void calculateVelfromWP(int mode){
        int nx=getNx();
        int ny=getNy();
        int nz=getNz();
        double[][][][] vel=new double[3][nx][ny][nz];
        if (mode==0) {
            calculateVelAnalytical(vel);
            // The temperature tool advects with volume fluxes [m3/s] through the face to the next
            // cell (as the pressure tool sets them), so the pore velocities of the cell centres
            // become such fluxes: their mean times porosity and face area.
            double[][][] por=PropertyFactory.getValues(dynamicProps==null ? PropertyFactory.getProperty(AquiferProperties.IPOROSITY) : dynamicProps.porosityProp, (double[][][]) null);
            double[][][] h=PropertyFactory.getValues(dynamicProps==null ? PropertyFactory.getProperty(AquiferProperties.ITHICKNESS) : dynamicProps.thicknessProp, (double[][][]) null);
            for (int i=0; i<nx; i++)
                for (int j=0; j<ny; j++)
                    for (int k=0; k<nz; k++) {
                        // This works in place, which is safe only because i ascends: vel[0][i+1]
                        // has not been replaced yet when cell i reads it. The last column uses its
                        // own value. Example: centre velocities 2 and 4, dy=100, h=10 and porosity
                        // 0.2 give 3*100*10*0.2=600.
                        vel[0][i][j][k]=(i<nx-1 ? 0.5*(vel[0][i][j][k]+vel[0][i+1][j][k]) : vel[0][i][j][k])*getDy(i,j,k)*h[i][j][k]*por[i][j][k];
                        // Here j ascends inside each i, so vel[1][i][j+1] is still the original
                        // value when it is read; the face width is dx.
                        vel[1][i][j][k]=(j<ny-1 ? 0.5*(vel[1][i][j][k]+vel[1][i][j+1][k]) : vel[1][i][j][k])*getDx(i,j,k)*h[i][j][k]*por[i][j][k];
                    }
        }
        velx=vel[0]; vely=vel[1]; velz=vel[2];
    }

    /**
     * Allocates when values is null, or else overwrites the caller's array, which must be at least
     * nx by ny by nz. Values pass through float, so they lose double precision.
     */
    public double[][][] getVoxetValues(boolean initial, int component,
            double[][][] values) {

        if (values==null)
            values=new double[nx][ny][nz];

        for (int i=0; i<nx; i++)
            for (int j=0; j<ny; j++)
                for (int k=0; k<nz; k++) {
                    if (initial) values[i][j][k]=(float)inigeotherm[(getM3rkIndex(component, i, j, k))];
                    else values[i][j][k]=(float)geotherm[(getM3rkIndex(component, i, j, k))];
                }

        return values;

    }



    /**
     * Copies layer k of the component into a new SmartGrid. m_Grid gets the same values array, not
     * a copy, so writes to m_Grid.values change grid.values as well.
     */
    public SmartGrid getGridValues(boolean initial, int component, int k) {
        SmartGrid grid=new SmartGrid();
        grid.values=new float[nx][ny];

        grid.originx=(float)this.orx;
        grid.originy=(float)this.ory;
        grid.dx=(float)this.dx;
        grid.dy=(float)this.dy;
        grid.nx=this.nx;
        grid.ny=this.ny;

        for (int i=0; i<nx; i++)
            for (int j=0; j<ny; j++) {
                if (initial) grid.values[i][j]=(float)inigeotherm[(getM3rkIndex(component, i, j, k))];
                else grid.values[i][j]=(float)geotherm[(getM3rkIndex(component, i, j, k))];
            }

        grid.m_Grid.originx=grid.originx;
        grid.m_Grid.originy=grid.originy;
        grid.m_Grid.dx=grid.dx;
        grid.m_Grid.dy=grid.dy;
        grid.m_Grid.nx=grid.nx;
        grid.m_Grid.ny=grid.ny;
        grid.m_Grid.values=grid.values;
        grid.m_Grid.unknown=(float)-999.25;

        return grid;
    }

    /**
     * A vertical section along row jsection: the grid's x axis runs over i and its y axis over
     * layers k, with origin orz and a spacing of 1 (the layer index, not dz).
     */
    public SmartGrid getJGridValues(boolean initial, int component, int jsection) {
        SmartGrid grid=new SmartGrid();
        grid.values=new float[nx][nz];

        grid.originx=(float)this.orx;
        grid.originy=(float)this.orz;
        grid.dx=(float)this.dx;
        grid.dy=1;
        grid.nx=this.nx;
        grid.ny=this.nz;

        for (int i=0; i<grid.nx; i++)
            for (int j=0; j<grid.ny; j++) {
                if (initial) grid.values[i][j]=(float)inigeotherm[(getM3rkIndex(component, i, jsection, j))];
                else grid.values[i][j]=(float)geotherm[(getM3rkIndex(component, i, jsection, j))];
            }

        grid.m_Grid.originx=grid.originx;
        grid.m_Grid.originy=grid.originy;
        grid.m_Grid.dx=grid.dx;
        grid.m_Grid.dy=grid.dy;
        grid.m_Grid.nx=grid.nx;
        grid.m_Grid.ny=grid.ny;
        grid.m_Grid.values=grid.values;
        grid.m_Grid.unknown=(float)-999.25;

        return grid;
    }


    /**
     * Rounds to the nearest centre. Example: orx=0 and dx=100 give x=149 -> 1.99 -> 1 and x=151 ->
     * 2. The int cast truncates toward zero and nothing is clamped, so points outside the grid
     * give out-of-range indices.
     */
    public int getIcell(double x){
        int i=(int)((x-orx)/dx+0.5);
        return i;
    }

    public int getJcell(double y){
        int i=(int)((y-ory)/dy+0.5);
        return i;
    }

    public double getX(int i) {
        return orx+i*dx;
    }

    public double getY(int j) {
        return ory+j*dy;
    }

    /**
     * Each call returns a new array; every boundary condition of the component writes its cells
     * through convert3CellBC.
     */
    public CellBC[][][] getBC(ModelComponent mc){
        CellBC[][][] r=new CellBC[nx][ny][nz];
        for (int i=0; i<mc.getBcContainer().size(); i++ ){
            ModelBC mbc=mc.getBcContainer().getModelBoundaryCondition(i);
            mbc.convert3CellBC(r);
        }
        return r;

    }




    /**
     * Stores the output time on the well container before handing it the property grids.
     */
    public void outputWellsTempPres(int ncomp, boolean initial, double time,
							ModelBCContainer bcContainer,
							double[][][] viscosity,
							double[][][] density,
							double[][][] salinity,
							double[][][] tempgrid,
							double[][][] relpressure,
							double[][][] initpressure) {
        getWpContainer().setOutputTime(time);
		getWpContainer().setOutput( tempgrid, viscosity, density, salinity,
									relpressure, initpressure );
    }


    /**
     * The format index picks both the file extension and the data format name. Write errors are
     * logged and not rethrown.
     */
    public void output(int component, boolean initial,String fname,int format, int k)
    {
        SmartGrid grid=getGridValues(initial,component, k);
        grid.m_Grid.setFileName(fname+Grid3Dregular.GRIDEXTENSION[format]);
        grid.m_Grid.setDataFormat(Grid3Dregular.GRIDDATAFORMAT[format]);
        try {
            GridParser.writeGridToFile(grid.m_Grid,fname+Grid3Dregular.GRIDEXTENSION[format]);
        }
        catch (Exception e) {
            logger.error("Ex", e);
        }
    }

    /**
     * Same as output, but writes the vertical section at row j.
     */
    public void outputJsection(int component, boolean initial,String fname,int format, int j){
        SmartGrid grid=getJGridValues(initial,component, j);
        grid.m_Grid.setFileName(fname+Grid3Dregular.GRIDEXTENSION[format]);
        grid.m_Grid.setDataFormat(Grid3Dregular.GRIDDATAFORMAT[format]);
        try {
            GridParser.writeGridToFile(grid.m_Grid,fname+Grid3Dregular.GRIDEXTENSION[format]);
        }
        catch (Exception e) {
            logger.error("Ex", e);
        }

    }


    /**
     * getGridValues only supplies geometry and a values array, which is overwritten here. xyz 0
     * picks x, 1 picks y, and any other value picks z.
     */
    public void outputVel(int xyz,String fname,int format, int k){
        SmartGrid grid=getGridValues(true,0, k);
        grid.m_Grid.setFileName(fname+Grid3Dregular.GRIDEXTENSION[format]);
        grid.m_Grid.setDataFormat(Grid3Dregular.GRIDDATAFORMAT[format]);
        if (xyz==0) {
            for (int i=0; i<nx; i++)
                for (int j=0; j<ny; j++)
                    grid.m_Grid.values[i][j]=(float)getVelx()[i][j][k];
        } else if (xyz==1) {
            for (int i=0; i<nx; i++)
                for (int j=0; j<ny; j++)
                    grid.m_Grid.values[i][j]=(float)getVely()[i][j][k];
        } else {
            for (int i=0; i<nx; i++)
                for (int j=0; j<ny; j++)
                    grid.m_Grid.values[i][j]=(float)getVelz()[i][j][k];
        }
        try {
            GridParser.writeGridToFile(grid.m_Grid,fname+Grid3Dregular.GRIDEXTENSION[format]);
        }
        catch (Exception e) {
            logger.error("Ex", e);
        }
    }

    /**
     * Writes 1 where a column holds a fault id (>=0) and 0 elsewhere; the layer-0 values from
     * getGridValues are all overwritten.
     */
    public void outputFaults(String fname,int format){
        SmartGrid grid=getGridValues(true,0, 0);
        grid.m_Grid.setFileName(fname+Grid3Dregular.GRIDEXTENSION[format]);
        grid.m_Grid.setDataFormat(Grid3Dregular.GRIDDATAFORMAT[format]);
        int nx=getNx(); int ny=getNy();
        for (int i=0; i<nx; i++) {
            for (int j=0; j<ny; j++) {
                grid.m_Grid.values[i][j]=(float)0.0;
                if (faults[i][j]>=0)
                    grid.m_Grid.values[i][j]=(float)1.0;
            }
        }
        try {
            GridParser.writeGridToFile(grid.m_Grid,fname+Grid3Dregular.GRIDEXTENSION[format]);
        }
        catch (Exception e) {
            logger.error("Ex", e);
        }
    }

    /**
     * Sums the analytical pressure of every well at each cell centre of the layer. A cell holding
     * a well takes that well's own pressure, getPwell, instead of the analytical value.
     */
    public void outputPres(String fname,int timeyrs,int format,int k){
        SmartGrid grid=getGridValues(true,0,k);
        grid.m_Grid.setFileName(fname+Grid3Dregular.GRIDEXTENSION[format]);
        grid.m_Grid.setDataFormat(Grid3Dregular.GRIDDATAFORMAT[format]);
        int nx=getNx(); int ny=getNy();
        
        // Only the first well has its minimum distance reset before the sum.
        WellPerforation wp1 = getWpContainer().getWellPerforation(0);
        wp1.setMindist(1e30);
        double t, chp, perm;
        if( dynamicProps == null ) {
			perm = PropertyFactory.getProperty(AquiferProperties.IPERMEABILITYI).getDefaultValue();
			t = PropertyFactory.getProperty(AquiferProperties.IVISCOSITY).getDefaultValue();
			double por = PropertyFactory.getProperty(AquiferProperties.IPOROSITY).getDefaultValue();
			// t ends as permeability over viscosity, scaled by the fixed constants here; chp is
			// storage capacity times 1e5 times porosity. Both are passed to getPressure with
			// timeyrs.
			t=perm*100000/(1.0132502738308866E15*t);
			double sc = PropertyFactory.getProperty(AquiferProperties.ISTORAGECAPACITY).getDefaultValue();
			chp=sc*100000*por;
		}
        else {
        	// The same formulas, using injection viscosity and the dynamic properties' default
        	// values.
        	perm = dynamicProps.permXProp.getDefaultValue();
        	t = dynamicProps.viscoInjectionProp.getDefaultValue();
        	double por = dynamicProps.porosityProp.getDefaultValue();
        	t=perm*100000/(1.0132502738308866E15*t);
        	chp=dynamicProps.chProp.getDefaultValue()*100000*por;
        }
        for (int i=0; i<nx; i++) {
            for (int j=0; j<ny; j++) {
                grid.m_Grid.values[i][j]=(float)0.0;
                for ( int iw=0; iw<getWpContainer().size(); iw++ ) {
                    WellPerforation wp=getWpContainer().getWellPerforation(iw);
                    if ( (i==wp.getIcell()) && (j==wp.getJcell()) ) {
                        grid.m_Grid.values[i][j]+=(float)(wp.getPwell());
                    } else {
                        double xx=getX(i); double yy=getY(j);
                        double pp=wp.getPressure(xx, yy, t, chp, timeyrs);
                        grid.m_Grid.values[i][j]+=(float)pp;
                    }
                }
            }
        }

        try {
            GridParser.writeGridToFile(grid.m_Grid,fname+Grid3Dregular.GRIDEXTENSION[format]);
        }
        catch (Exception e) {
            logger.error("Ex", e);
        }
    }

    public void outputWells2File(String dirname) {
        getWpContainer().outputWells2File(dirname);
    }

    public void outputATESEfficiency2File(String dirname) {
        getWpContainer().outputAtesEfficiency2File(dirname);
    }

    public int[][] getFaultCells() {
        return faults;
    }


    /**
     * For each boundary condition with a negative value on an active cell, the cell temperature
     * (component 0) becomes the inflow-weighted mean over its neighbours, with pressures taken
     * from component 1. Only the four horizontal neighbours in layer kk count, and only those at
     * higher pressure. Only the cell (ilow, jlow, klow) is used.
     */
    public void setProductionTemperatureFromPressure( double[][][] prespcg,
			  double[][][] conductancei, double[][][] conductancej,double[][][] actnum, ModelBCContainer bcContainer) {
    double p;
    for (int i=0; i<bcContainer.size(); i++) {
      ModelBC bc=bcContainer.getModelBoundaryCondition(i);
      int ii=bc.getIlow(); int jj=bc.getJlow(); int kk=bc.getKlow();
      double sumq=0.0;
      double sumt=0.0;
      getWpContainer().getWellPerforation(bc.getWellid());
      double qcell=bc.getValue();
      if (qcell<0) {
    if (actnum[ii][jj][kk]>0) {
          p=geotherm[getM3rkIndex(1,ii,jj,kk)];
          // The conductance of the face between ii-1 and ii is stored at index ii-1, and the face
          // between ii and ii+1 at ii; the same holds for j.
          if (ii>0) {
              double p1=geotherm[getM3rkIndex(1,ii-1,jj,kk)];
          if ((p1-p)>0) {
              double q=(p1-p)*conductancei[ii-1][jj][kk];
              sumq+=q;
              sumt+=q*geotherm[getM3rkIndex(0,ii-1,jj,kk)];
              }
          }
          if (ii<nx-1) {
              double p1=geotherm[getM3rkIndex(1,ii+1,jj,kk)];
          if ((p1-p)>0) {
              double q=(p1-p)*conductancei[ii][jj][kk];
              sumq+=q;
              sumt+=q*geotherm[getM3rkIndex(0,ii+1,jj,kk)];
              }
          }
          if (jj<ny-1) {
              double p1=geotherm[getM3rkIndex(1,ii,jj+1,kk)];
          if ((p1-p)>0) {
              double q=(p1-p)*conductancej[ii][jj][kk];
              sumq+=q;
              sumt+=q*geotherm[getM3rkIndex(0,ii,jj+1,kk)];
              }
          }
          if (jj>0) {
              double p1=geotherm[getM3rkIndex(1,ii,jj-1,kk)];
          if ((p1-p)>0) {
              double q=(p1-p)*conductancej[ii][jj-1][kk];
              sumq+=q;
              sumt+=q*geotherm[getM3rkIndex(0,ii,jj-1,kk)];
              }
          }
          // Example: two upstream neighbours at pressure differences 2 and 1, with unit
          // conductances and temperatures 80 and 50, give q=2 and 1 and T=(160+50)/3=70. With no
          // inflow the temperature stays as it was.
          if (sumq>1e-20)
          geotherm[getM3rkIndex(0,ii,jj,kk)]=sumt/sumq;
	}
    }
        }
    }

    /**
     * Static, so every instance shares them. outputVTKformat passes each one back to
     * PropertyFactory.getValues and keeps the result.
     */
    static double[][][] s_porosity=null;
    static double[][][] s_h=null;
    static double[][][] s_ng=null;
    static double[][] s_topdepth=null;
    static double[][][] s_initialtemperature=null;
    static double[][][] s_modeltemperature=null;
    static double[][][] s_modeldiftemperature=null;
    static double[][][] s_modeltotalpressure=null;
    static double[][][] s_modelpressure=null;
    static double[][][] s_conduc=null;
    static double[][][] s_reftemp=null;
    static double[][][] s_density=null;
    static double[][][] s_refdensity=null;

    /**
     * Always reads the global PropertyFactory properties, even when dynamicProps is set. The
     * geometry comes from top depth, thickness, dx, dy and the origin, and each added property
     * passes -999999.25 as its unknown value.
     */
    public void outputVTKformat( String fileName ) {
        int icomp=0;
        s_porosity=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IPOROSITY) , s_porosity );
        s_h=PropertyFactory.getValues(PropertyFactory.getProperty( AquiferProperties.ITHICKNESS) , s_h );
        s_ng=PropertyFactory.getValues(PropertyFactory.getProperty( AquiferProperties.ING ) , s_ng );
        s_topdepth=PropertyFactory.getValues(PropertyFactory.getProperty( AquiferProperties.IAQUIFERDEPTH ));
        s_initialtemperature=PropertyFactory.getValues(PropertyFactory.getProperty( AquiferProperties.IINITIALTEMPERATURE ) , s_initialtemperature ); // not used in the VTK output
        s_modeltemperature=PropertyFactory.getValues(PropertyFactory.getProperty( AquiferProperties.IMODELTEMPERATURE ) , s_modeltemperature );
        s_modeldiftemperature=PropertyFactory.getValues(PropertyFactory.getProperty( AquiferProperties.IMODELDIFTEMPERATURE ) , s_modeldiftemperature );
        s_modeltotalpressure=PropertyFactory.getValues(PropertyFactory.getProperty( AquiferProperties.ICALC_TOTALPRES ) , s_modeltotalpressure ); // not used in the VTK output
        s_modelpressure=PropertyFactory.getValues(PropertyFactory.getProperty( AquiferProperties.IMODELPRESSURE ) , s_modelpressure );
        s_conduc=PropertyFactory.getValues(PropertyFactory.getProperty( AquiferProperties.ICALC_T_CONDUC ) , s_conduc );
        s_reftemp=PropertyFactory.getValues(PropertyFactory.getProperty( AquiferProperties.IMODELTEMPERATURE ) , s_reftemp); // not used in the VTK output
        s_density=PropertyFactory.getValues(PropertyFactory.getProperty( AquiferProperties.IDENSITY ) , s_density );
        s_refdensity=PropertyFactory.getValues(PropertyFactory.getProperty( AquiferProperties.IREFDENSITY ) , s_refdensity );

        VTKgrid vtkg=new VTKgrid(s_topdepth, dx, dy, orx, ory, s_h , fileName ) ;
        vtkg.addProperty(s_modeltemperature, -999999.25 ,PropertyFactory.getProperty( AquiferProperties.IMODELTEMPERATURE ).getName());
        vtkg.addProperty(s_modeldiftemperature, -999999.25 ,PropertyFactory.getProperty( AquiferProperties.IMODELDIFTEMPERATURE ).getName());
        vtkg.addProperty(s_modelpressure, -999999.25 ,PropertyFactory.getProperty(  AquiferProperties.IMODELPRESSURE ).getName());
        vtkg.addProperty(s_conduc, -999999.25 ,PropertyFactory.getProperty( AquiferProperties.ICALC_T_CONDUC ).getName());
        vtkg.addProperty(s_density, -999999.25 ,PropertyFactory.getProperty( AquiferProperties.IDENSITY ).getName());
        vtkg.addProperty(s_refdensity, -999999.25 ,PropertyFactory.getProperty(AquiferProperties.IREFDENSITY ).getName());

        VTKgridWriter.writeVTK(vtkg);
    }
}
