package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Field;

import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/** The parameters of the simulation. Set in the parameter editor, and used during
 * the simulation.
 */
public class SimParams implements Serializable
{
    /**
     * Kept fixed so files saved before later fields were added can still be read; readObject fills
     * in those fields.
     */
    static final long serialVersionUID = 8116442157363966490L;

	/** End simulation run at a specific maximum time */
    public boolean runTimeMaxFlag = true;

    /** Maximum runtime for simulation */
    public UnitDouble runTimeMax = new UnitDouble(60 * 60, SI.SECOND);

    /** True to use visualization during a run */
    public boolean showVis = false;

    /** True to enforce maximum edge length */
    public boolean maxEdgeLengthFlag = false;

    /** Maximum edge length for occupant walk path segmentation */
    public UnitDouble maxEdgeLength = new UnitDouble(2.5, SI.METER);

    /** Minimum angle for triangulation algorithm */
    public double minAngle = 0.0;

    /** Time interval for simulation update */
    public UnitDouble dtSim = new UnitDouble(0.025, SI.SECOND);

    /** Time interval for visualization update */
    public UnitDouble dtVis = new UnitDouble(0.25, SI.SECOND);

    /** Time interval for status output to UI */
    public UnitDouble dtStatus = new UnitDouble(0.5, SI.SECOND);

    /** Time interval for observation .csv output */
    public UnitDouble dtCSV = new UnitDouble(1.0, SI.SECOND);

    /** Time interval for density and power snapshots */
    public UnitDouble dtSnapshot = new UnitDouble(120, SI.SECOND);

    /** Time interval for steering avoidance algorithm */
    public UnitDouble dtSteerUpdate = new UnitDouble(0.1, SI.SECOND);

    /** Handle occupant-occupant collisions */
    public boolean handleCollisions = true;

    /** Whether to use Reactive Steering or Reynolds Steering. True for
     * Reactive, false for Reynolds */
    public boolean reactiveSteering = true;

    /** True to use the fundamental fdelta as the maximum movement */
    public boolean useProfileFundamental = false;

    /** True if stair flow behavior is to be used on when walking on stairs */
    public boolean useAdvancedProfileSpeeds = false;

    /** Minimum velocity fraction for advanced stairway flow measurement */
    public double minSFPEVelFrac = 0.15;

    /** True to turn on inertia in the neighborhood steering algorithm. */
    @Deprecated
	public boolean inertia = true;

    /** True to turn on the tabulation of door flow rates data */
    @SuppressWarnings("unused")
	public boolean useDoorQueues = false;

    /** Reactive steering specific flow rate maximum */
    public UnitDouble specificFlowrateMax = new UnitDouble(1.32,
            Unit.ONE.divide(SI.SECOND).divide(SI.METER));

    /** Reactive steering specific flow rate maximum for steering (avoid door
     * locking up)
     */
    public UnitDouble specificFlowSteering = new UnitDouble(1.32, Unit.ONE.divide(SI.SECOND).divide(SI.METER));

    /** Turn on wall sliding */
    public boolean wallSlide = true;

    /** Print performance information to the local status log */
    public boolean printPerformance = false;

    /** Maximum density (same as density maximum in deprecated version of FED calc
     * used currently for CO and CO2)
     */
    public UnitDouble densityMax = new UnitDouble(1.88, SIUS.unit(3));

    /** Thickness of the door boundary layer */
    public UnitDouble doorBoundaryLayer = new UnitDouble(150, SI.MILLI(SI.METER));

    /** Minimum flowrate factor to use the SFPE lower limit calculation */
    public double minFlowrateFactor = 0.1;

    /** Whether or not the reduction in flowrate specified by Nelson and MacLennan should be used. If false, only the
     * density specifed in densityMax is used. If true, the minimum of the two is used
     */
    public boolean doorFlowDensityFlag = true;

    /** Minimum density to begin flow rate reduction in NM381 */
    @Deprecated
    public UnitDouble doorFlowDensityMin = new UnitDouble(1.9, SIUS.unit(3));

    /** Maximum density to begin flowrate reduction in NM381 */
    @Deprecated
    public UnitDouble doorFlowDensityMax = new UnitDouble(3.0, SIUS.unit(3));

    /** Size as a fraction of one side of the elevator */
    public double elevatorSizeFactor = 0.6;

    /** In occupants/m2 as specified by NM381 */
    public UnitDouble elevatorFillDensity = new UnitDouble(5.5, SIUS.unit(3));

    /** The maximum error in inches that a model can be off an angle before
     *  Merlin automatically questions it
     *  */
    public UnitDouble maxTrimError = new UnitDouble(1, NonSI.INCH);

    /** The unit speed threshold used by the advanced profile movement speeds.
     *  This is used to fix up the piecewise model distance traveled integration.
     */
    public UnitDouble lowSpeedThreshold = new UnitDouble(0.25, SI.METER.divide(SI.SECOND));

    /** Whether the occupant run time observation points are printed to one file
     * or each observation point their own file
     */
    public boolean occCSVFileAsOne = true;

    /** Surface reconstruction error calculation parameters */
    public double edgeError = 0.1;
    public double faceError = 0.1;
    
    
    public boolean smvDataEnable = false;
    public String smvDataFileName = null;
    
    /**
     * Defines the hypoxia threshold.
     */
    public UnitDouble hypoxiaLimit = new UnitDouble(19.5, NonSI.PERCENT);
 
    /** Resets the SimParams to the default values of the class */
    public void reset()
    {
        // Defaults come from the field initializers of a fresh instance, so changing an
        // initializer changes what reset() restores.
        restoreFrom(new SimParams());
    }

    /** Transfer values from the parameter object so the simparams have the
     * same values as params
     *
     * @param params the parameter object to transfer values from
     */
    public void restoreFrom(SimParams params)
    {
        // getFields() returns only public fields, so package-private or private state is never
        // copied.
        Field[] fds = getClass().getFields();

        for (Field f : fds)
        {
            try
            {
            	// The reference is assigned, so both objects then hold the same UnitDouble
            	// instances.
            	Object o = f.get(params);
            	// A null in params never overwrites this object's value. A non-null
            	// smvDataFileName is kept through reset(), even though the default is null.
            	if (o != null)
                f.set(this, f.get(params));
            }
            catch (IllegalAccessException e)
            {
                // An inaccessible field is logged and skipped, and the remaining fields are still
                // copied.
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }

        if (!(o instanceof SimParams))
        {
            return false;
        }

        SimParams params = (SimParams) o;
        Field[] fields = getClass().getFields();

        for (Field f : fields)
        {
            if (f.getAnnotation(Deprecated.class) != null)
            {
                continue; //deprecated fields are ignored in equals()
            }

            try
            {
                if (!theUtil.equal(f.get(this), f.get(params)))
                {
                    return false;
                }
            }
            catch (IllegalAccessException e)
            {
                // A field that cannot be read is treated as equal and does not fail the
                // comparison.
                e.printStackTrace();
            }
        }

        return true;
    }
    // restore defaults for values that files of earlier versions don't carry
    private void readObject(java.io.ObjectInputStream in)
       throws IOException, ClassNotFoundException
    {
       // Deserialization does not run the field initializers. Any field missing from an older
       // stream keeps its JVM default (0, false or null). The checks below restore those defaults;
       // for example, without the VER_0021 check, elevatorSizeFactor would read as 0.0.
       in.defaultReadObject();
       
       if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0004)) {
           // Files from before VER_0004 get a zero steering interval, not the 0.1 s default used
           // for new objects.
           dtSteerUpdate = new UnitDouble(0, SI.SECOND);
      }
       if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0007)) {
           maxTrimError = new UnitDouble(1, NonSI.INCH);
      }
       if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0021)) {
           elevatorSizeFactor = 0.6;
      }
       if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0022)) {
           elevatorFillDensity = new UnitDouble(5.5,SIUS.unit(3));
      }
       // Both fields first appear at the same version, so they are restored together.
       if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0105)) {
           minSFPEVelFrac = 0.15;
           useProfileFundamental = false;
      }
       if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0120)) {
           minFlowrateFactor = 0.1;
      }
       // This is keyed on null rather than on a version, so it applies to files of any version.
       if (hypoxiaLimit == null) {
    	   hypoxiaLimit = new UnitDouble(19.5, NonSI.PERCENT);
       }
       // A stored 0.0 cannot be told apart from a missing value, so a saved 0.0 is always read
       // back as 0.1.
       if (this.faceError == 0.0) {
    	   this.faceError = 0.1;
       }
       if (this.edgeError == 0.0) {
    	   this.edgeError = 0.1;
       }

    }
}
