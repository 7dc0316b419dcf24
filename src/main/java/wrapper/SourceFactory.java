/*
 * Builds a point or rectangular stress source from position, orientation, size, displacement and
 * volume strain. Each source is appended to one static list that all callers share, and is also
 * returned. An overload copies the geometry of an existing source.
 */
package wrapper;

import javax.vecmath.Vector3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceFactory {
	private final static Logger logger= LoggerFactory.getLogger(SourceFactory.class);
	/**
	 * Shared list for every created source; the getter hands out this same list, so other code
	 * appends to it directly.
	 */
	static StressSourceData stressSourceData=new StressSourceData();
	public static StressSourceData getStressSourceData() {
		return stressSourceData;
	}

	public static StressSource createSource(int type,Vector3d x, double azim, double dip,double length,double width,
			double height, Vector3d u,double volstrain, boolean output){
		if(type==StressSource.SOURCE_POINT){
			PointSource ps = null;
			// Heights below 0.001 in magnitude, such as 0, use the constructor without a height.
			if(Math.abs(height)<0.001){
				ps = new PointSource(x, azim, dip, length,width, u, volstrain,false);
			} else {
				ps = new PointSource(x, azim, dip, length,width,height, u, volstrain,false);				
			}
			stressSourceData.add(ps);
			if(output)
				logger.debug("generated Point source  " + ps.x.toString() + "length  " + ps.length+ "  width "+ ps.width + " " + ps.volstrain);
			return ps;
		}
		if(type==StressSource.SOURCE_RECTANGULAR){
			RectangularSource rs=new RectangularSource(x, azim,dip, length,width,height,u);
			stressSourceData.add(rs);
			if(output)
				logger.debug("generated Rectangular source (center location)  " + rs.x.toString() + "length  " + rs.length+ "  width "+ rs.width+ " Dip" + rs.dip + "azim" + rs.azim + " U " + u);
			return rs;
		}
		// Any other type adds nothing and returns null.
		return null;
	}
	public static StressSource createSource(int SOURCE_MODE, StressSource ss,
			Vector3d u, double volstrain, boolean b) {
		return createSource( SOURCE_MODE, ss.x, ss.azim, ss.dip ,ss.length,ss.width,ss.height, u,volstrain, b);
	}
}
