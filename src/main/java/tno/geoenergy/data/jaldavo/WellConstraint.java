/*
 * Holds one well flow setting with three values fixed at construction;
 * JaldavoWell.addFlowConstraintChange stores its targetRate argument in maxRate.
 */
package tno.geoenergy.data.jaldavo;

import java.io.Serializable;

/**
 * Immutable flow settings; JaldavoWell keeps at most one per date.
 */
public class WellConstraint implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final double maxRate;
    public final double minOrMaxBhp;
    public final double injTemperature;

    public WellConstraint(double maxRate, double minOrMaxBhp, double injTemperature)
    {
        this.maxRate = maxRate;
        this.minOrMaxBhp = minOrMaxBhp;
        this.injTemperature = injTemperature;
    }
}
