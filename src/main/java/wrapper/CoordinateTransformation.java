/*
 * Builds a 4x4 homogeneous matrix that rotates by dip about x, then by minus the azimuth about z,
 * then translates to an origin; it also keeps the inverse. transformVector applies the full map to
 * a point, while transformNormal applies only the rotation. The boolean argument picks
 * transformF2G or its inverse, transformG2F.
 */
package wrapper;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * class to define a coordinate system, specified by AzimDip (object)
 *
 */
public class CoordinateTransformation {


    static private final Logger logger = LoggerFactory.getLogger(CoordinateTransformation.class);

    public static final boolean F2G=true;

    public Matrix4d getTransformG2F() {
        return transformG2F;
    }

    public Matrix4d getTransformF2G() {
        return transformF2G;
    }


    Matrix4d transformG2F=new Matrix4d();
    Matrix4d transformF2G=new Matrix4d();

    public CoordinateTransformation(AzimDip ad, Vector3d ad_origin)
    {
        Matrix4d result=new Matrix4d();
        Matrix4d resultrotation = new Matrix4d();

        Matrix4d trans=new Matrix4d();
        trans.setIdentity();

        trans.setTranslation(ad_origin);

        Matrix4d r1=new Matrix4d();
        r1.rotX(ad.getDip()*AzimDip.GRRAD);         // rotation of dip
        Matrix4d r2=new Matrix4d();
        r2.rotZ(-ad.getAzim()*AzimDip.GRRAD);  // then azimuth rotation

        // global = origin + r2 * r1 * local

        resultrotation.mul(r2,r1);
        // trans*resultrotation applies the rotation first and the translation last, so the origin
        // offset itself is not rotated.
        result.mul(trans,resultrotation);

        transformF2G=result;
        transformG2F.invert(transformF2G);

    }

    /**
     * This is one static scratch vector shared by every instance and every call.
     */
    private static Vector4d vtrans=new Vector4d();
    public void transformVector(boolean F2G, Vector3d v)
    {
        // Setting w = 1 makes the translation column take effect.
        vtrans.w=1;
        vtrans.x=v.x;
        vtrans.y=v.y;
        vtrans.z=v.z;
        if(F2G)
            transformF2G.transform(vtrans);
        else
            transformG2F.transform(vtrans);
        v.x=vtrans.x;
        v.y=vtrans.y;
        v.z=vtrans.z;
    }

    /**
     * Matrix4d.transform on a Vector3d uses only the upper 3x3, so the origin shift is skipped and
     * v is changed in place.
     */
    public void transformNormal(boolean F2G, Vector3d v)
    {
        if(F2G)
            transformF2G.transform(v);
        else
            transformG2F.transform(v);
    }

    public static void main(String args[])
    {

        AzimDip ad=new AzimDip(90,20);
        Vector3d or=new Vector3d(1000,0,0);
        CoordinateTransformation t=new CoordinateTransformation(ad,or);

        logger.debug("t matrix:  "+t.toString());

        // With azimuth 90, dip 20 and origin (1000,0,0), the dip leaves the x-axis unchanged.
        // rotZ(-90 degrees) sends (100,0,0) to (0,-100,0), and the shift gives (1000,-100,0). G2F
        // maps it back.
        Vector4d vad=new Vector4d(100,0,0,1);
        Vector4d v=new Vector4d();
        t.getTransformF2G().transform(vad,v);
        // v should be rotation of vad with or as origin
        t.getTransformG2F().transform(v,vad);
        //  should be init vector back
        logger.debug("vector v "+v.toString());
        logger.debug("vector vad "+vad.toString());

        Vector3d vn=new Vector3d(0,0,1);
        t.transformNormal(true,vn);
        logger.debug("vector vn "+vn.toString());

        Vector3d v1=new Vector3d(vad.x,vad.y,vad.z);
        t.transformVector(true,v1);
        logger.debug("vector v1 "+v1.toString());

        Vector3d vad2=new Vector3d(v.x,v.y,v.z);
        t.transformVector(false,vad2);
        logger.debug("vector vad "+vad2.toString());

    }

}
