/*
 * Models one well: it collects trajectory survey rows, turns them into absolute coordinates and
 * measured depths, and cuts the trajectory into open intervals. Open intervals can be given as MD
 * ranges, TVDSS depth ranges, or layer top/base grids with margins. The expected order is
 * addDeviationPoint for each row, then calcXYZMDs, setOpenSections and calcOpenIntervals, after
 * which getCenterPerforationPoint averages the resulting points. openIntervals is the shared
 * result: each entry is one continuous open stretch given as points in order along the hole. Most
 * input problems are logged through the progress tracker instead of thrown, so processing
 * continues with whatever was parsed.
 */
package tno.geoenergy.data.jaldavo;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.NotImplementedException;

import tno.geoenergy.data.eclipsegrid.CoordLine;
import tno.geoenergy.gui.ProgressTracker;
import tno.geoenergy.properties.Grid2DProperty;

public class JaldavoWell implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Values for openSectionOption; each selects which open-section fields setOpenSections fills
     * and which path calcOpenIntervals takes.
     */
    public static final int OPEN_SECTION_ALONG_HOLE_MD = 0;
    public static final int OPEN_SECTION_TVDSS = 1;
    public static final int OPEN_SECTION_BYLAYER = 2;

    /**
     * Not serialized; every error report in this class goes through it.
     */
    private transient ProgressTracker progressTracker;

    public String name;
    public String group;
    public double skin;
    /**
     * Wellbore diameter in metres, converted from inches by the constructor.
     */
    public double diameter;
    public double wellHeadX;
    public double wellHeadY;
    public double kellyBushing;

    /**
     * The open-section inputs are transient, so only deviationPoints, openIntervals and
     * compdatLines (plus the scalar settings) are kept when a well is serialized.
     */
    public transient int openSectionOption;
    public transient List<Double> topOpenSectionMDs; // in meters MD (measured along hole)
    public transient List<Double> baseOpenSectionMDs; // in meters MD
    public transient List<Double> topOpenSectionDepths; // in meters TVDSS
    public transient List<Double> baseOpenSectionDepths; // in meters TVDSS
    public transient List<Grid2DProperty> topOpenSectionGrids;
    public transient List<Grid2DProperty> baseOpenSectionGrids;
    public transient List<Double> openLayerMargins;
    /**
     * Survey rows in input order; calcXYZMDs fills in x, y, z and md for each, chained from the
     * point before.
     */
    public List<WellDeviationPoint> deviationPoints;
    /**
     * Result of calcOpenIntervals: each inner list is one continuous open stretch of interpolated
     * and survey points.
     */
    public List<List<WellDeviationPoint>> openIntervals;
    /**
     * Left null by the constructor, so it must be assigned before getNumberOfConnectedCells is
     * called.
     */
    public List<CompdatLine> compdatLines;

    /**
     * These defaults are overwritten by the constructor's refineTarget and refineRange.
     */
    public double refinement_targetres = 5;
    public int refinement_ijrange = 3;

    public boolean wconInitiated;
    /**
     * At most one constraint per date; addFlowConstraintChange keeps the first entry given for a
     * date.
     */
    public Map<LocalDate, WellConstraint> constraintsMap;

    // diameterInch: wellbore diameter in inches, converted internally
    public JaldavoWell(String name, String group, double wellHeadX, double wellHeadY, double kellyBushing, double diameterInch,
        double skin, double refineTarget, int refineRange, ProgressTracker progressTracker)
    {
        this.progressTracker = progressTracker;
        this.name = name;
        this.group = group;
        this.wellHeadX = wellHeadX;
        this.wellHeadY = wellHeadY;
        this.kellyBushing = kellyBushing;
        // 2.54 cm per inch, then 0.01 to metres: a diameterInch of 8.5 gives 0.2159 m.
        this.diameter = diameterInch * 2.54 * 0.01; // convert from inch to SI
        this.skin = skin;
        refinement_targetres = refineTarget;
        refinement_ijrange = refineRange;
        wconInitiated = false;
        // Empty lists so points and intervals can be appended without null checks.
        deviationPoints = new ArrayList<WellDeviationPoint>();
        constraintsMap = new HashMap<LocalDate, WellConstraint>();
        openIntervals = new ArrayList<List<WellDeviationPoint>>();
    }

    // Only the inputs belonging to the selected open section option are used.
    public void setOpenSections(int openSectionOption, String topOpenMDsStr, String baseOpenMDsStr, String topOpenDepthsStr,
        String baseOpenDepthsStr, List<Grid2DProperty> topOpenSectionGrids, List<Grid2DProperty> baseOpenSectionGrids,
        String openLayerMarginsStr)
    {
        // Only the fields for the chosen option are rebuilt; fields for other options keep earlier
        // contents, which the calc methods ignore because they branch on openSectionOption.
        this.openSectionOption = openSectionOption;
        if (openSectionOption == OPEN_SECTION_ALONG_HOLE_MD)
        {
            topOpenSectionMDs = new ArrayList<Double>(); // in meters MD (measured along hole)
            baseOpenSectionMDs = new ArrayList<Double>(); // in meters MD
            parseOpenSections(topOpenSectionMDs, baseOpenSectionMDs, topOpenMDsStr, baseOpenMDsStr);
        }
        else if (openSectionOption == OPEN_SECTION_TVDSS)
        {
            topOpenSectionDepths = new ArrayList<Double>(); // in meters TVDSS
            baseOpenSectionDepths = new ArrayList<Double>(); // in meters TVDSS
            parseOpenSections(topOpenSectionDepths, baseOpenSectionDepths, topOpenDepthsStr, baseOpenDepthsStr);
        }
        else if (openSectionOption == OPEN_SECTION_BYLAYER)
        {
            this.topOpenSectionGrids = topOpenSectionGrids;
            this.baseOpenSectionGrids = baseOpenSectionGrids;
            try
            {
                // Double.parseDouble tolerates spaces around each value, so "10, 20" gives [10.0,
                // 20.0].
                openLayerMargins = Arrays.stream(openLayerMarginsStr.split(",")).map(Double::parseDouble).collect(Collectors.toList());
            }
            catch (NumberFormatException nfe)
            {
                progressTracker.setLogError("In well '" + name + "', not all 'open layer margins' can be converted to a number.");
            }

            // Each layer grid is paired with the margin at the same index in
            // getWellOpenSegmentsFromDepths, so the counts must match; a mismatch is only logged.
            if (topOpenSectionGrids.size() != openLayerMargins.size())
            {
                progressTracker.setLogError("The number of 'open section layer names' does not match the number of 'open section layer margins' well '" + name + "'.");
            }
        }
    }

    // Parses comma separated top/base values and logs mismatching counts, overlapping sections and sections with base above top.
    private void parseOpenSections(List<Double> topOpenSectionValues, List<Double> baseOpenSectionValues,
        String topOpenSectionValuesStr, String baseOpenSectionValuesStr)
    {
        try
        {
            // Values are appended to the caller's lists, which setOpenSections has just created
            // empty.
            topOpenSectionValues.addAll(Arrays.stream(topOpenSectionValuesStr.split(",")).map(Double::parseDouble).collect(Collectors.toList()));
            baseOpenSectionValues.addAll(Arrays.stream(baseOpenSectionValuesStr.split(",")).map(Double::parseDouble).collect(Collectors.toList()));
        }
        catch (NumberFormatException nfe)
        {
            progressTracker.setLogError("In well '" + name + "', not all 'top/base open section MD/depths' can be converted to a number.");
        }

        // A count mismatch is logged but checking goes on, pairing tops and bases by index.
        if (topOpenSectionValues.size() != baseOpenSectionValues.size())
        {
            progressTracker.setLogError("The number of 'top open section MD/depth' does not match the number of 'base open section MD/depth' for well '" + name + "'.");
        }

        // Section 0 is only checked for base above top; the scan then stops at the first later
        // section that overlaps or is inverted, e.g. tops "1000,1040" with bases "1050,1060" flag
        // an overlap because 1040 lies above the previous base 1050.
        double prevValue = baseOpenSectionValues.get(0);
        boolean overlappingSections = false;
        boolean baseSectionAboveTopSection = baseOpenSectionValues.get(0) < topOpenSectionValues.get(0);
        for (int iSection = 1; iSection < topOpenSectionValues.size(); iSection++)
        {
            if (topOpenSectionValues.get(iSection) < prevValue)
            {
                overlappingSections = true;
                break;
            }
            prevValue = baseOpenSectionValues.get(iSection); // The next top must not lie above this base

            if (baseOpenSectionValues.get(iSection) < topOpenSectionValues.get(iSection))
            {
                baseSectionAboveTopSection = true;
                break;
            }
        }
        if (overlappingSections)
        {
            progressTracker.setLogError("Overlapping open sections found for well '" + name + "'.");
        }
        if (baseSectionAboveTopSection)
        {
            progressTracker.setLogError("Open section with base above top found for well '" + name + "'.");
        }
    }

    /**
     * equals compares the raw zRKB and both offsets, so a row identical to the one just before is
     * logged and not added.
     */
    public void addDeviationPoint(double depthRKB, double xOffset, double yOffset) throws Exception
    {
        WellDeviationPoint wellDeviationPoint = new WellDeviationPoint(depthRKB, xOffset, yOffset);
        if (!deviationPoints.isEmpty() && wellDeviationPoint.equals(deviationPoints.get(deviationPoints.size() - 1)))
        {
            progressTracker.setLogError("Problem reading well trajectory for well: '" + name + "', point same as previous point: '" + depthRKB + ", " + xOffset + ", " + yOffset + "'");
        }
        else
        {
            deviationPoints.add(wellDeviationPoint);
        }
    }

    /**
     * Must follow calcXYZMDs and setOpenSections, since both paths read each point's md and z and
     * the open-section lists; layer mode uses the depth path with grids in place of fixed depths.
     */
    public void calcOpenIntervals() throws Exception
    {
        if (openSectionOption == OPEN_SECTION_ALONG_HOLE_MD)
        {
            calcOpenIntervalsFromMd();
        }
        else if (openSectionOption == OPEN_SECTION_TVDSS || openSectionOption == OPEN_SECTION_BYLAYER)
        {
            try
            {
                calcOpenIntervalsFromDepths();
            }
            catch (NotImplementedException e)
            {
                // Intervals appended before the exception stay in openIntervals.
                progressTracker.setLogError("Open well section selection by layer, combined with using grids as layer 'thickness/base' is not yet supported.");
            }
        }
    }

    // Uses either explicit depth ranges or grid top/base elevations for the open sections.
    public void calcOpenIntervalsFromDepths() throws Exception
    {
        // Unlike the MD path this appends to openIntervals without clearing it first; for each
        // open interval it walks every consecutive pair of deviation points.
        int nrOfIntervals = (openSectionOption == OPEN_SECTION_TVDSS) ? topOpenSectionDepths.size() : topOpenSectionGrids.size();
        for (int iOpenInterval = 0; iOpenInterval < nrOfIntervals; iOpenInterval++)
        {
            WellDeviationPoint prevDeviationPoint = null;
            for (WellDeviationPoint deviationPoint : deviationPoints)
            {
                if (prevDeviationPoint != null)
                {
                    List<List<WellDeviationPoint>> wellPerfSegments = getWellOpenSegmentsFromDepths(prevDeviationPoint, deviationPoint, iOpenInterval);
                    // When the first new stretch starts at the very MD where the last stored
                    // stretch ended, they form one continuous open piece split only by a deviation
                    // point, so they are joined.
                    if ((!openIntervals.isEmpty()) && (!wellPerfSegments.isEmpty()))
                    {
                        List<WellDeviationPoint> prevSegment = openIntervals.get(openIntervals.size() - 1);
                        WellDeviationPoint lastPointOfPrevSegment = prevSegment.get(prevSegment.size() - 1);
                        List<WellDeviationPoint> firstNewSegment = wellPerfSegments.get(0);
                        WellDeviationPoint firstPointOfFirstNewSegment = firstNewSegment.get(0);

                        if (lastPointOfPrevSegment.md == firstPointOfFirstNewSegment.md)
                        {
                            firstNewSegment.remove(0); // Remove duplicate point where consecutive segments meet and merge them
                            prevSegment.addAll(firstNewSegment);
                            wellPerfSegments.remove(0);
                        }
                    }
                    openIntervals.addAll(wellPerfSegments);
                }
                prevDeviationPoint = deviationPoint;
            }
        }
    }

    /**
     * Cuts one trajectory segment into open stretches for one interval in two passes: first at the
     * top (a fixed depth, or the top grid with the margin), then each part not ABOVE it at the
     * base. Parts neither ABOVE the top nor BELOW the base are open; an ABOVE or BELOW part closes
     * the stretch being built, so one segment can yield several stretches.
     */
    private List<List<WellDeviationPoint>> getWellOpenSegmentsFromDepths(WellDeviationPoint segmentP1, WellDeviationPoint segmentP2, int iOpenInterval) throws RuntimeException
    {
        CoordLine trajectoryLine = new CoordLine(segmentP1.x, segmentP1.y, segmentP1.z, segmentP2.x, segmentP2.y, segmentP2.z);

        List<CoordLine> allSections;
        if (openSectionOption == OPEN_SECTION_TVDSS)
        {
            allSections = trajectoryLine.getAboveAndBelowValueSections(topOpenSectionDepths.get(iOpenInterval));
        }
        else
        {
            allSections = trajectoryLine.getAboveAndBelowGridSections(topOpenSectionGrids.get(iOpenInterval), openLayerMargins.get(iOpenInterval));
        }
        List<List<WellDeviationPoint>> segmentWellIntervals = new ArrayList<List<WellDeviationPoint>>();
        List<WellDeviationPoint> segmentWellDeviationPoints = new ArrayList<WellDeviationPoint>();
        for (CoordLine section : allSections)
        {
            if (section.position == CoordLine.Position.ABOVE)
            {
                if (!segmentWellDeviationPoints.isEmpty())
                {
                    segmentWellIntervals.add(segmentWellDeviationPoints);
                    segmentWellDeviationPoints = new ArrayList<WellDeviationPoint>();
                }
            }
            else
            {
                List<CoordLine> sectionsBelowTop;
                if (openSectionOption == OPEN_SECTION_TVDSS)
                {
                    sectionsBelowTop = section.getAboveAndBelowValueSections(baseOpenSectionDepths.get(iOpenInterval));
                }
                else
                {
                    sectionsBelowTop = section.getAboveAndBelowGridSections(baseOpenSectionGrids.get(iOpenInterval), -openLayerMargins.get(iOpenInterval)); // Note for layers: negative of margin
                }
                for (CoordLine sectionBelowTop : sectionsBelowTop)
                {
                    if (sectionBelowTop.position == CoordLine.Position.BELOW)
                    {
                        if (!segmentWellDeviationPoints.isEmpty())
                        {
                            segmentWellIntervals.add(segmentWellDeviationPoints);
                            segmentWellDeviationPoints = new ArrayList<WellDeviationPoint>();
                        }
                    }
                    else
                    {
                        // Interpolating by z gives the MD of each end. On a segment going upward,
                        // z order is opposite to MD order, hence the sort below. A horizontal
                        // segment is never split by depth, so its stretch is the whole segment.
                        boolean horizontal = segmentP1.z == segmentP2.z;
                        // E.g. P1 at z 990 md 1000 and P2 at z 1010 md 1020 with an open part from
                        // z 995 to 1005 give fractions 0.25 and 0.75, so md 1005 and 1015.
                        WellDeviationPoint wdp1 = horizontal ? getPointOnTrajectoryFromMd(segmentP1, segmentP2, segmentP1.md) : getPointOnTrajectoryFromZ(segmentP1, segmentP2, sectionBelowTop.p1.z);
                        WellDeviationPoint wdp2 = horizontal ? getPointOnTrajectoryFromMd(segmentP1, segmentP2, segmentP2.md) : getPointOnTrajectoryFromZ(segmentP1, segmentP2, sectionBelowTop.p2.z);

                        // Order the two points by MD, lowest MD first.
                        WellDeviationPoint wdpFirst = (wdp1.md <= wdp2.md) ? wdp1 : wdp2;
                        WellDeviationPoint wdpSecond = (wdp1.md <= wdp2.md) ? wdp2 : wdp1;

                        // Only the first open piece of a stretch adds its start point; later
                        // pieces add only their end point.
                        if (segmentWellDeviationPoints.isEmpty())
                        {
                            segmentWellDeviationPoints.add(wdpFirst);
                        }
                        segmentWellDeviationPoints.add(wdpSecond);
                    }
                }
            }
        }

        // Add remaining segments if last one did not end above assessed interval:
        if (!segmentWellDeviationPoints.isEmpty())
        {
            segmentWellIntervals.add(segmentWellDeviationPoints);
        }
        return segmentWellIntervals;
    }

    /**
     * Rebuilds openIntervals from MD ranges, one list per top/base pair in the pairs' order. Trace
     * with top 1005, base 1030 and points at md 1000, 1010, 1020, 1040: the first pair adds 1005
     * and 1010, the next adds 1020, and the last adds the interpolated 1030, ending the walk.
     */
    public void calcOpenIntervalsFromMd() throws Exception
    {
        openIntervals = new ArrayList<List<WellDeviationPoint>>();

        WellDeviationPoint prevDeviationPoint = null;
        double minMD = deviationPoints.get(0).md;
        double maxMD = deviationPoints.get(deviationPoints.size() - 1).md;
        for (int iOpenInterval = 0; iOpenInterval < topOpenSectionMDs.size(); iOpenInterval++)
        {
            List<WellDeviationPoint> openInterval = new ArrayList<WellDeviationPoint>();

            double topIntervalMD = topOpenSectionMDs.get(iOpenInterval);
            double baseIntervalMD = baseOpenSectionMDs.get(iOpenInterval);

            // The top test is inclusive, so a top equal to the first point's md is reported too;
            // an out-of-range interval is still processed after logging.
            if (topIntervalMD <= minMD || baseIntervalMD < minMD || topIntervalMD >= maxMD || baseIntervalMD > maxMD)
            {
                progressTracker.setLogError(String.format(Locale.US,
                    "For well: '%s' the perforation interval (open section) '%.2f-%.2f' (MD) is not covered by the well trajectory '%.2f-%.2f' (MD).",
                    name, topIntervalMD, baseIntervalMD, minMD, maxMD));
            }

            // startFound means the top has been placed; endFound means the base has, which ends
            // the walk for this interval.
            boolean startFound = false;
            boolean endFound = false;
            for (WellDeviationPoint deviationPoint : deviationPoints)
            {
                if (prevDeviationPoint != null)
                {
                    if (!startFound)//interval start
                    {
                        startFound = addMdDeviationPoint(openInterval, topIntervalMD, baseIntervalMD, prevDeviationPoint,
                            deviationPoint);
                        // Checked after the call so that when top and base lie between the same
                        // two points, both ends have been added and the walk stops here.
                        if (deviationPoint.md >= baseIntervalMD)
                        {
                            // Interval is fully within two deviation points
                            endFound = true;
                            startFound = true;
                        }
                    }
                    else//and its end
                    {
                        // Note: openInterval is filled in place
                        endFound = !addMdDeviationPoint(openInterval, topIntervalMD, baseIntervalMD, prevDeviationPoint,
                            deviationPoint);
                    }
                    if (startFound && endFound)
                    {
                        break;
                    }
                }
                // When the base lies past the last point, prev never becomes non-null, so no pair
                // is examined and the interval is added empty.
                prevDeviationPoint = (baseIntervalMD > maxMD) ? null : deviationPoint;
            }
            openIntervals.add(openInterval);
        }
    }

    /**
     * For one pair of deviation points: if the pair ends past the top, it adds the interpolated
     * top point when the list is empty. It then adds either the end point itself and returns true
     * (base still ahead), or the interpolated base point and returns false. A pair ending at or
     * above the top adds nothing and returns false.
     */
    private boolean addMdDeviationPoint(List<WellDeviationPoint> openInterval,
        double topIntervalMD, double baseIntervalMD, WellDeviationPoint prevDevPoint, WellDeviationPoint devPoint)
    {
        if (devPoint.md > topIntervalMD)
        {
            if (openInterval.isEmpty())
            {
                openInterval.add(getPointOnTrajectoryFromMd(prevDevPoint, devPoint, topIntervalMD));
            }
            if (devPoint.md < baseIntervalMD)
            {
                openInterval.add(devPoint);
                return true;
            }
            else
            {
                openInterval.add(getPointOnTrajectoryFromMd(prevDevPoint, devPoint, baseIntervalMD));
            }
        }
        return false;
    }

    private WellDeviationPoint getPointOnTrajectoryFromMd(WellDeviationPoint deviationPoint1,
        WellDeviationPoint devPoint2, double mdPoint)
    {
        // Linear interpolation by MD; e.g. md 1000 to 1010 with z 990 to 998 and mdPoint 1005
        // gives fraction 0.5 and z 994. The four-argument constructor leaves zRKB and the offsets
        // at zero.
        double fraction = (mdPoint - deviationPoint1.md) / (devPoint2.md - deviationPoint1.md);
        double x = deviationPoint1.x + fraction * (devPoint2.x - deviationPoint1.x);
        double y = deviationPoint1.y + fraction * (devPoint2.y - deviationPoint1.y);
        double z = deviationPoint1.z + fraction * (devPoint2.z - deviationPoint1.z);
        double md = deviationPoint1.md + fraction * (devPoint2.md - deviationPoint1.md);
        return new WellDeviationPoint(x, y, z, md);
    }

    private WellDeviationPoint getPointOnTrajectoryFromZ(WellDeviationPoint deviationPoint1, WellDeviationPoint devPoint2, double zValue)
    {
        // Same interpolation keyed on z; callers avoid it for horizontal segments, where this
        // divisor would be zero.
        double fraction = (zValue - deviationPoint1.z) / (devPoint2.z - deviationPoint1.z);
        double x = deviationPoint1.x + fraction * (devPoint2.x - deviationPoint1.x);
        double y = deviationPoint1.y + fraction * (devPoint2.y - deviationPoint1.y);
        double z = deviationPoint1.z + fraction * (devPoint2.z - deviationPoint1.z);
        double md = deviationPoint1.md + fraction * (devPoint2.md - deviationPoint1.md);
        return new WellDeviationPoint(x, y, z, md);
    }

    /**
     * Returns the plain mean of every point in every open interval, not weighted by stretch
     * length, so densely sampled stretches pull the result toward them. With no points, every
     * field of the result is zero.
     */
    public WellDeviationPoint getCenterPerforationPoint()
    {
        double mdCum = 0.0;
        double zCum = 0.0;
        double zRKBCum = 0.0;
        double xCum = 0.0;
        double yCum = 0.0;
        boolean isFirstPoint = true;
        int nrOfPoints = 0;
        for (List<WellDeviationPoint> wdps : openIntervals)
        {
            for (WellDeviationPoint wdp : wdps)
            {
                if (isFirstPoint)
                {
                    mdCum = wdp.md;
                    zCum = wdp.z;
                    zRKBCum = wdp.zRKB;
                    xCum = wdp.x;
                    yCum = wdp.y;
                }
                else
                {
                    mdCum += wdp.md;
                    zCum += wdp.z;
                    zRKBCum += wdp.zRKB;
                    xCum += wdp.x;
                    yCum += wdp.y;
                }
                isFirstPoint = false;
                nrOfPoints++;
            }
        }
        WellDeviationPoint midPoint = new WellDeviationPoint(0, 0, 0);
        if (nrOfPoints > 0)
        {
            midPoint.md = mdCum / (double) nrOfPoints;
            midPoint.z = zCum / (double) nrOfPoints;
            midPoint.zRKB = zRKBCum / (double) nrOfPoints;
            midPoint.x = xCum / (double) nrOfPoints;
            midPoint.y = yCum / (double) nrOfPoints;
        }
        return midPoint;
    }

    public void calcXYZMDs()
    {
        // The first point starts from the well head x/y with prevZ set to kellyBushing and md 0;
        // each later point starts from the point before. It must run after all points are added
        // and before calcOpenIntervals.
        for (int iDevPoint = 0; iDevPoint < deviationPoints.size(); iDevPoint++)
        {
            if (iDevPoint == 0)
            {
                deviationPoints.get(iDevPoint).calcXyzMd(wellHeadX, wellHeadY, kellyBushing, 0.0, kellyBushing);
            }
            else
            {
                deviationPoints.get(iDevPoint).calcXyzMd(
                    deviationPoints.get(iDevPoint - 1).x,
                    deviationPoints.get(iDevPoint - 1).y,
                    deviationPoints.get(iDevPoint - 1).z,
                    deviationPoints.get(iDevPoint - 1).md,
                    kellyBushing);
            }
        }
    }

    public void addFlowConstraintChange(LocalDate date, double targetRate, double minOrMaxBhp, double injTemperature)
    {
        // A later change for an existing date is ignored without logging, so the first one given
        // wins.
        if (constraintsMap.containsKey(date))
        {
            return;
        }

        constraintsMap.put(date, new WellConstraint(targetRate, minOrMaxBhp, injTemperature));
    }

    public int getNumberOfConnectedCells()
    {
        int nrOfConnectedCells = 0;
        // Each compdat line counts its k range inclusively, e.g. k1 3 and k2 5 count as 3 cells;
        // cells shared by several lines are counted once per line.
        for (CompdatLine compdatline : compdatLines)
        {
            nrOfConnectedCells += compdatline.k2 - compdatline.k1 + 1;
        }
        return nrOfConnectedCells;
    }
}
