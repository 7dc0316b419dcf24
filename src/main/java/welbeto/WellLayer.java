/*
 * Models one depth interval, from top to bottom, as a mix of lithology components with fractions.
 * Each calculate method asks every component for a property at this interval and combines the
 * results by fraction, mostly as an arithmetic mean, storing the result in a field that getters
 * and the print methods read. Temperatures must be set through setTemperatures or
 * calculateTemperature before the conductivity, KW and strength calculations, which read them.
 * calculateConductivities and calculateRHP supply the kz and A that calculateTemperature uses.
 */
package welbeto;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WellLayer
	{
	private static final Logger logger = LoggerFactory
			.getLogger(WellLayer.class);			
	/**
	 * Fractions are in 0..1, and every mean weights a component by its fraction, so they should
	 * add to about 1.
	 */
	public ArrayList<LithologyLayer> lithLayer = new ArrayList<>();
	protected String name;
	protected double top;
	protected double bottom;
	double temperatureBase = 0;
	double temperatureTop = 0;
	/**
	 * These defaults stand until calculateConductivities replaces all three.
	 */
	protected double kx = 2;
	protected double kz = 2;
	protected double kzmix = 2;
	/**
	 * Zero until getRheoIdFromTable sets it.
	 */
	protected int RHEOID;
	
	public int getRheoId(){
		return RHEOID;
	}
	public double getKzmix()
		{
		return kzmix;
		}
	
	public double getKx(){
		return kx;
	}
	public double getKz(){
		return kz;
	}
	public double getA(){
		return A;
	}
	
	/**
	 * Defaults hold until the matching calculate method overwrites each one; Ptot is written by
	 * both calculateP and calculateDensity, so the later call wins.
	 */
	protected double KzRM = 2;
	protected double KxRM = 2;
	protected double KW = 0.65;
	protected double PHI = 0.5;
	protected double A = 1e-6;
	protected double Ptot = 10;
	protected double Pcomp = 1;
	protected double Pss = 1;
	protected double Pex = 1;

	/**
	 * Tokens split on "_" alternate percent then lithology name, e.g. "60_X_40_Y" gives two
	 * components with fractions 0.6 and 0.4; a trailing percent with no name is read but never
	 * used.
	 */
	public WellLayer(String name, double top, double bottom, String lithologies)
											throws Exception
		{
		this.name = name;
		this.top = top;
		this.bottom = bottom;
		StringTokenizer st = new StringTokenizer(lithologies, "_");
		boolean readfraction = true;
		double sumfraction = 0;
		double fraction = 0;
		while(st.hasMoreTokens())
			{
			Lithology l = null;
			String token = st.nextToken();
			if(readfraction)
				{
				try
					{
					fraction = Double.parseDouble(token);		
					}catch(Exception e)
						{
						logger.debug("fraction could not be read");
						logger.error("Ex", e);
						throw new Exception("fraction could not be read");						
						}
				}else
				{
				// A null result from LC.find stops construction with an exception naming the
				// token.
				l = LC.find(token);
				if(l == null)
					{
					throw new Exception("lithology not found in catalogue "+ token);
					}
				LithologyLayer ll = new LithologyLayer(fraction/100.0, l);
				lithLayer.add(ll);
				sumfraction += fraction;
				}
			readfraction = !readfraction;
			}
		// A total more than one point away from 100 is only logged: 60 plus 39.5 passes silently,
		// while 60 plus 30 logs and still builds.
		if(Math.abs(sumfraction - 100) > 1)
			{
			logger.debug("error in sum of fraction not equal to 100%");
			}
		}


	/**
	 * Percent inputs fill the first nine slots in the fixed order shown, so LC.size() must be at
	 * least 9; any further slots stay 0.
	 */
	public WellLayer(String name,double top, double bottom, int layerNum,
			double shale, double sst, double coal, double silt, 
			double chalk, double marl, double LST, double salt, double anhy)
			{
			this.name = name;
			this.top = top;
			this.bottom = bottom;
			double[] fractions = new double[LC.size()];
			fractions[0] = shale/100.0;
			fractions[1] = sst/100.0;
			fractions[2] = coal/100.0;
			fractions[3] = silt/100.0;
			fractions[4] = chalk/100.0;
			fractions[5] = marl/100.0;
			fractions[6] = LST/100.0;
			fractions[7] = salt/100.0;
			fractions[8] = anhy/100.0;
			initNonZeroLayers(fractions);
			}
	
	
	/**
	 * Sets RHEOID to the fraction-weighted mean of component ids, e.g. 0.6*3 + 0.4*5 = 3.8 rounds
	 * to 4; an empty component list gives 0.
	 */
	public void getRheoIdFromTable()
			{
			int rheoid[] = new int[lithLayer.size()];
			// The weighted sum is kept as a double and rounded once to the nearest int id.
			double mix = 0;
			for(int i=0;i<lithLayer.size();i++)
				{
				LithologyLayer ll = lithLayer.get(i);
				rheoid[i] = ll.getRheoIdFromTable(top, bottom);
				mix += ll.fraction*rheoid[i];
				}
			RHEOID = (int) Math.round(mix);
			}
	
	private void initNonZeroLayers(double[] fractions)
		{
		// Index i becomes the component id, and zero or negative fractions add no component.
		for(int i=0;i<fractions.length;i++)
			{
			if(fractions[i] > 0)
				{
				LithologyLayer l = new LithologyLayer(fractions[i], i);
				lithLayer.add(l);
				}
			}
		}

		
	
	public void setTemperatures(double ttop, double tbase)
		{
		this.temperatureTop = ttop;
		this.temperatureBase = tbase;
		}
	
	/**
	 * PHI becomes the fraction-weighted arithmetic mean of component porosities, rebuilt from zero
	 * on each call.
	 */
	public void calculatePhi()
		{
		double[] phi = new double[lithLayer.size()];
		PHI = 0;
		for(int i=0;i<lithLayer.size();i++)
			{
			LithologyLayer ll = lithLayer.get(i);
			phi[i] = ll.calculatePHI(top, bottom);
			PHI += ll.fraction * phi[i];
			}
		}

	
	
	/**
	 * Every component value is computed and NaN-checked before the fields are reset, so a throw
	 * leaves the previous kx, kz and kzmix unchanged.
	 */
	public void calculateConductivities()
		{
		double[] kzsub = new double[lithLayer.size()];
		double[] kxsub = new double[lithLayer.size()];
		for(int i=0;i<lithLayer.size();i++)
			{
			LithologyLayer ll = lithLayer.get(i);						
			kxsub[i] = ll.calculateKx(top,bottom, temperatureTop, temperatureBase);
			if(Double.isNaN(kxsub[i]))
				throw new RuntimeException("calculate conductivities: horizontal conductivity is NaN");
			kzsub[i] = ll.calculateKz(top,bottom, temperatureTop, temperatureBase);
			if(Double.isNaN(kzsub[i]))
				throw new RuntimeException("calculate conductivities: vertical conductivity is NaN");
				
			}
		// kx is the arithmetic mean, kz the harmonic mean and kzmix the geometric mean; with
		// fractions 0.5 and 0.5 and component values 1 and 4, kx is 2.5, kz is 1/(0.5+0.125) = 1.6
		// and kzmix is 2.
		kx = 0;
		kz = 0;
		kzmix = 1;
		for(int i=0;i<lithLayer.size();i++)
			{
			LithologyLayer ll = lithLayer.get(i);			
			kz += ll.fraction/kzsub[i];
			kx += ll.fraction*kxsub[i];
			kzmix *= Math.pow(kzsub[i],ll.fraction);
			
			}
		
		// With no components the sum stays 0 and kz becomes Infinity.
		kz = 1.0/kz;
		}
	
	
	
	/**
	 * Harmonic mean like kz, without the NaN check.
	 */
	public void calculateKzRM()
		{
		double[] KzRMsub = new double[lithLayer.size()];
		for(int i=0;i<lithLayer.size();i++)
			{
			LithologyLayer ll = lithLayer.get(i);			
			KzRMsub[i] = ll.calculateKzRM(top,bottom,temperatureTop,temperatureBase);
			}
		KzRM = 0;
		for(int i=0;i<lithLayer.size();i++)
			{
			LithologyLayer ll = lithLayer.get(i);			
			KzRM += ll.fraction/KzRMsub[i];
			}
		KzRM = 1.0/KzRM;
		}
	
	public void calculateKxRM()
		{
		double[] KxRMsub = new double[lithLayer.size()];
		for(int i=0;i<lithLayer.size();i++)
			{
			LithologyLayer ll = lithLayer.get(i);			
			KxRMsub[i] = ll.calculateKxRM(top,bottom,temperatureTop,temperatureBase);
			}
		KxRM = 0;
		for(int i=0;i<lithLayer.size();i++)
			{
			LithologyLayer ll = lithLayer.get(i);			
			KxRM += ll.fraction*KxRMsub[i];
			}		
		}
	
	/**
	 * Unlike the conductivity calls, this passes the base temperature before the top one; KW is
	 * the fraction-weighted arithmetic mean.
	 */
	public void calculateKW()
		{
		double[] KWsub = new double[lithLayer.size()];
		for(int i=0;i<lithLayer.size();i++)
			{
			LithologyLayer ll = lithLayer.get(i);			
			KWsub[i] = ll.calculateKW(temperatureBase, temperatureTop);
			}
		KW = 0;
		for(int i=0;i<lithLayer.size();i++)
			{
			LithologyLayer ll = lithLayer.get(i);			
			KW += ll.fraction*KWsub[i];
			}
		
		}
	
	public void calculateP()
		{
		double[] Psub = new double[lithLayer.size()];
		for(int i=0;i<lithLayer.size();i++)
			{
			LithologyLayer ll = lithLayer.get(i);			
			Psub[i] = ll.calculateP(top,bottom);
			}
		Ptot = 0;
		for(int i=0;i<lithLayer.size();i++)
			{
			LithologyLayer ll = lithLayer.get(i);			
			Ptot += ll.fraction*Psub[i];
			}		
		}	

	/**
	 * A, the fraction-weighted heat production, is what calculateTemperature subtracts, so it
	 * should be computed first.
	 */
	public void calculateRHP()
		{
		double[] Qsub = new double[lithLayer.size()];
		for(int i=0;i<lithLayer.size();i++)
			{
			LithologyLayer ll = lithLayer.get(i);			
			Qsub[i] = ll.calculateRHP(top,bottom);
			}
		A = 0;
		for(int i=0;i<lithLayer.size();i++)
			{
			LithologyLayer ll = lithLayer.get(i);			
			A += ll.fraction*Qsub[i];
			}		
		}	


	public String getName()
		{
		return name;
		}


	public void setName(String name)
		{
		this.name = name;
		}


	public double getTop()
		{
		return top;
		}


	public void setTop(double top)
		{
		this.top = top;
		}


	public double getBottom()
		{
		return bottom;
		}


	public void setBottom(double bottom)
		{
		this.bottom = bottom;
		}

	/**
	 * One tab-separated debug line: the fourth column is the mean of top and base temperature, and
	 * the three strength values at the end are space-separated.
	 */
	public void printCharacteristics()
			{			
                    String debug= name+"\t"+temperatureTop+"\t"+temperatureBase+"\t"+0.5*(temperatureBase+temperatureTop)+"\t"+
					KW+"\t"+kz+"\t"+kx+"\t"+PHI+"\t"+top+"\t"+bottom+"\t"+KzRM+"\t"+KxRM+"\t"+A +"\t" +  Pcomp + " " + Pss + " " + Pex;
                    logger.debug(debug);
			}
	
	public void printCharacteristics2()
		{
		String debug=name+"\t"+temperatureTop+"\t"+temperatureBase+"\t"+
				(temperatureBase+temperatureTop)*0.5+"\t"+
					kz+"\t"+kx+"\t"+PHI+"\t"+top+"\t"+bottom+"\t"+KzRM+"\t"+KxRM+"\t"+A;
                logger.debug(debug);
		}

	/**
	 * Uses the current kz and A, so those calculations should run first. With thick 1000, qtop
	 * 0.06, kz 2 and A 1e-6, the base is ttop + 29.75 and the method returns 0.059, which is qtop
	 * minus the layer's heat production.
	 */
	public double calculateTemperature(double qtop, double ttop)
		{
		this.temperatureTop = ttop;
		double thick = bottom-top;
		// Steady one-dimensional conduction with uniform heat production A, evaluated a distance
		// thick below the top.
		this.temperatureBase = ttop+qtop*thick/kz-0.5*A*(thick*thick)/kz;
		return qtop-A*thick;
		}

	public void setTopBase(double top, double base)
		{
		this.bottom = base;
		this.top = top;				
		}

	/**
	 * Returns the fraction-weighted mean density and stores it in Ptot, replacing any calculateP
	 * result.
	 */
	public double calculateDensity()
		{
		double[] dens = new double[lithLayer.size()];
		for(int i=0;i<lithLayer.size();i++)
			{
			LithologyLayer ll = lithLayer.get(i);			
			dens[i] = ll.calculateDensity(top,bottom);
			}
		Ptot = 0;
		for(int i=0;i<lithLayer.size();i++)
			{
			LithologyLayer ll = lithLayer.get(i);			
			Ptot += ll.fraction*dens[i];
			}
		return Ptot;
		}

	public double getPHI()
		{

		return PHI;
		}		
	
	/**
	 * Each strength call passes the base temperature before the top one and stores its mean in a
	 * field that printCharacteristics reports; Pcomp, Pss and Pex stay 1 until computed.
	 */
	public double calculateStrengthComp()
		{
		double[] Psub = new double[lithLayer.size()];
		for(int i=0;i<lithLayer.size();i++)
			{
			LithologyLayer ll = lithLayer.get(i);			
			Psub[i] = ll.calculateStrengthComp(top,bottom, temperatureBase, temperatureTop);
			}
		Pcomp = 0;
		for(int i=0;i<lithLayer.size();i++)
			{
			LithologyLayer ll = lithLayer.get(i);			
			Pcomp += ll.fraction*Psub[i];
			}	
		return Pcomp;
		}	

	public double calculateStrengthSS()
		{
		double[] Psub = new double[lithLayer.size()];
		for(int i=0;i<lithLayer.size();i++)
			{
			LithologyLayer ll = lithLayer.get(i);			
			Psub[i] = ll.calculateStrengthSS(top,bottom, temperatureBase, temperatureTop);
			}
		Pss = 0;
		for(int i=0;i<lithLayer.size();i++)
			{
			LithologyLayer ll = lithLayer.get(i);			
			Pss += ll.fraction*Psub[i];
			}	
		return Pss;
		}	

	public double calculateStrengthEX()
		{
		double[] Psub = new double[lithLayer.size()];
		for(int i=0;i<lithLayer.size();i++)
			{
			LithologyLayer ll = lithLayer.get(i);			
			Psub[i] = ll.calculateStrengthEX(top,bottom, temperatureBase, temperatureTop);
			}
		Pex = 0;
		for(int i=0;i<lithLayer.size();i++)
			{
			LithologyLayer ll = lithLayer.get(i);			
			Pex += ll.fraction*Psub[i];
			}	
		return Pex;
		}	
	}
