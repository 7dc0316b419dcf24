package tno.geoenergy.data.eclipsegrid;

/**
 * Straightens the coordinate lines of a grid towards vertical around a center point.
 * 
 *
 */
public class EclipseGridRefineInterface {

	private EclipseGrid eg;
	int icenter;
	int jcenter;

	public EclipseGridRefineInterface(EclipseGrid eg, int i, int j) {
		this.eg=eg;
		this.icenter=i;
		this.jcenter=j;
	}

	public void verticalize(int ijradius) {

		//calculate radius of each coordinate point to icenter,jcenter
		//in number of coordinate points
		
		//correction factor 1 at icenter,jcenter
		//to 0 at distance of ijradius where no correction is applied
		
		//apply correction in i and j horizontally
		
		eg = eg;
		
		for(int i=0;i<=eg.nx;i++) {
			for(int j=0;j<=eg.ny;j++) {

				// The offset is squared below, so its sign has no effect on the radius.
				int ir=Math.min(Math.abs(icenter-i),Math.abs(icenter+1-i));
				int jr=Math.min(Math.abs(jcenter-j),Math.abs(jcenter+1-j));
				
				double scale=0;
				double r=Math.pow(Math.pow(ir, 2)+Math.pow(jr, 2), 0.5);

				// Scale falls linearly from 1 at the center to 0 at r == ijradius; for example,
				// ijradius 15 and r 5 give scale 2/3. If ijradius <= 0, only the point with r == 0
				// is corrected, and fully.
				if ((ijradius>0) && (r<=ijradius)) {
					scale=1-r/ijradius;
				}
				else
				if (r==0) {
					scale =1;
				}
				
				if (scale>0.0) {
				CoordLine cl = eg.coordLine[i][j];
				
				double dx = (cl.getP1().x - cl.getP2().x);
				double dy = (cl.getP1().y - cl.getP2().y);
				
				// Each end moves half of scale*dx toward the other, so scale 1 puts both ends at
				// their midpoint and makes the line vertical.
				cl.getP1().x-=(0.5 * scale * dx);
				cl.getP2().x+=(0.5 * scale * dx);
				
				cl.getP1().y-=(0.5 * scale * dy);
				cl.getP2().y+=(0.5 * scale * dy);
				
				}
			}
		}
	} //verticalize

	public static void main(String[] args) {

		
		String dir = "C:/Users/exampleuser/rosimrun03/test/testrun.jaldavo/";
		String fname =  "testrun_DOUBLETCALC.GRDECL";
		String egname=dir+fname;

		EclipseGrid eg = new EclipseGrid(egname);
		EclipseGridRefineInterface egri = new EclipseGridRefineInterface(eg,10,10);
		int iradius = 15; //in points

		egri.verticalize(iradius);

	}

}
