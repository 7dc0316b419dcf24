package tno.geoenergy.util;

import javax.vecmath.Vector3d;

public class GeometryVector3d {  // could move these into a more generic 3d geometry class

    /**
     * Scratch vectors shared by every getDistanceLine call. Their contents only hold during a
     * single call.
     */
    private static Vector3d wminv = new Vector3d();
    private static Vector3d pminv = new Vector3d();
    private static Vector3d projection = new Vector3d();

    public static double distance(Vector3d x, Vector3d y) {
        double r = Math.pow(Math.pow(x.x-y.x,2) + Math.pow(x.y-y.y,2) + Math.pow(x.z-y.z,2),0.5);
        return r;
    }

    private static double length_squared(Vector3d x, Vector3d y) {
        double r = Math.pow(x.x-y.x,2) + Math.pow(x.y-y.y,2) + Math.pow(x.z-y.z,2);
        return r;
    }
    /**
        get closest distance between vector p and line segment defined by vectors v,w
        (or the infinite line through v,w when onsegment is false)
      **/
    public static double getDistanceLine(Vector3d v, Vector3d w, Vector3d p, boolean onsegment) {
        //  Return minimum distance between line segment vw and point p
        double l2 = length_squared(v,w);  // i.e. |w-v|^2 -  avoid a sqrt
        // The threshold applies to the squared length, so segments shorter than about 0.0316 are
        // treated as the single point v.
        if (l2 < 0.001) return distance(p,v);   // v == w case
  
        // Consider the line extending the segment, parameterized as v + t (w - v).
        // We find projection of point p onto the line. 
        // It falls where t = [(p-v) . (w-v)] / |w-v|^2
        wminv.sub(w,v);
        pminv.sub(p,v);
        // Example: v=(0,0,0), w=(10,0,0), p=(5,3,0) give l2=100, dot=50, t=0.5 and distance 3.
        // With p=(-4,3,0), t=-0.4: the result is 5 on the segment, or 3 on the infinite line.
        double t = pminv.dot(wminv) /l2;
      
        if (onsegment) {
            if (t < 0.0)  return distance(p, v);       // Beyond the 'v' end of the segment
            if (t > 1.0) return distance(p, w);  // Beyond the 'w' end of the segment
        }
      
        // projection = v + t*(w-v).
        projection.scale(t, wminv);
        projection.add(v);
        return distance(p, projection);
    }
}
