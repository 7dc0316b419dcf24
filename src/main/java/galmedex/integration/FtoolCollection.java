package galmedex.integration;

/**
 * The tools of an integrator, slots 1..20.
 */
public class FtoolCollection {

    public Ftool[] ftools = new Ftool[21];
}
