/*
 * Samples every property of the parent's voxet on a map grid and writes one grid file per property
 * beside the input grid. The z for each defined cell comes from the grid value, its negation or a
 * constant, depending on the z profile field. The z field, its value and the parent dialog are
 * static, so all instances share them and the last constructed panel sets the parent. The dialog
 * calls updateProjectFromGUI through the class, and this panel also refreshes the parent's top
 * button label.
 */
package tno.geoenergy.gui.voxettools;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.data.Voxet;
import tno.geoenergy.data.VoxetProperty;
import tno.geoenergy.data.VoxetReader;
import tno.geoenergy.data.grid.Grid;
import tno.geoenergy.data.grid.GridParser;
import tno.geoenergy.gui.MainDialog;
import tno.geoenergy.gui.panelutil.PanelsUtil;

@SuppressWarnings("serial")
public class VoxetAnalysisGrid extends JPanel {
	private static final Logger logger = LoggerFactory.getLogger(VoxetAnalysisGrid.class);
	Button inputGridNameField = new Button("choose file");

	/**
	 * Shared by all instances; its "0" is replaced by zprofile, shown as 1000.0, on the first
	 * refresh.
	 */
	static JTextField zProfileField = new JTextField("0");

	/**
	 * Exactly 1 uses grid values as z, exactly -1 uses their negation, and any other value is a
	 * constant z.
	 */
	static double zprofile = 1000;
	public  double getZprofile() {
		return zprofile;
	}

	public static void setZprofile(double zprofileNew) {
		zprofile = zprofileNew;
	}

	
	Button inputGridNameFieldView = new Button("view");

	Button calculate = new Button("calculate Grid");
	public String getInputGridname() {
		return inputGridName;
	}

	public void setInputGridname(String inputxyzname) {
		this.inputGridName = inputxyzname;
	}

	String inputGridName="choose file";

	/**
	 * Each new panel replaces this for all instances.
	 */
	static VoxetAnalysisDialog parent;
		

	public VoxetAnalysisGrid(VoxetAnalysisDialog parent) {

		VoxetAnalysisGrid.parent = parent;
		initialize();
	}

	
	
	private void initialize() {


		JPanel west=new JPanel(new BorderLayout());
		
		JPanel west2=new JPanel(new GridBagLayout());
		west.add(west2,BorderLayout.CENTER);
		Border paneEdge;
		paneEdge=BorderFactory.createEtchedBorder(EtchedBorder.RAISED);
		west2.setBorder(paneEdge);
				
		JLabel label ;
		label=new JLabel("");
		label.setPreferredSize(new Dimension(30,PanelsUtil.fieldheight));
		
		int irow=1;

		PanelsUtil.add2GridBagRowButton(west2,"input grid name",inputGridNameField, inputGridNameFieldView,1,irow++);
		++irow;
		PanelsUtil.add2GridBagRow(west2,"zprofile (z==-1/1) use -z/z in grid instead ",zProfileField,"m",1,irow++);		
		++irow;
		PanelsUtil.add2GridBagRowButton(west2,"calculate (overwrites grid) ",calculate,1,irow++);		
		add(west);
		
	
		updateGUIFromProject();
	}

	@Override
	public boolean action(Event evt, Object obj) {

		if (evt.target.equals(inputGridNameField))
			loadeditButtonFile(0);
		if (evt.target.equals(inputGridNameFieldView))
			viewGrid(inputGridName, parent);

		// parent.updateProjectFromGUI already tries to store the number but only logs a parse
		// failure; this second parse stops the run and tells the user instead.
		if (evt.target.equals(calculate)) {
			parent.updateProjectFromGUI();
			try {
				Double.parseDouble(zProfileField.getText());
			} catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(this, "zprofile is not a number\n" + zProfileField.getText());
				return super.action(evt, obj);
			}
			// zprofile here is the static value just refreshed from the field.
			calculateGrid(getInputGridname(),  zprofile, parent.getVoxetname());
		}
		return super.action(evt, obj);
	}

	
	/**
	 * Checks that the file exists before opening the raw grid viewer owned by f; failures are
	 * logged and reported in a dialog.
	 */
	public static void viewGrid(String filename,Frame f){
		try {
			File file = new File(filename);
			if (file.exists()) {
				
				MainDialog.getMainprogram().getDialog().makeRawGridView(filename, f);

			} else
				JOptionPane.showMessageDialog(f, "file does not exist\n" + filename);

		} catch (Exception e) {
			logger.error("Ex",e);
			JOptionPane.showMessageDialog(f, "could not view grid\n" + filename);
		}
	}
	
	/**
	 * Refreshes the static zprofile from the field, but the sampling uses the zprofile parameter,
	 * which shadows it.
	 */
	public static void calculateGrid(String name, double zprofile, String voxetName) {
		
		updateProjectFromGUI();
		Grid depthGrid = null;
		try {
			depthGrid = GridParser.readGridFromFile(name);
		} catch (Exception e) {
			// A grid that cannot be read stops the run with an unchecked exception.
			throw new RuntimeException(e);
		}
		

		
		Grid outputGrid = new Grid(depthGrid);

		Voxet v = VoxetReader.read(voxetName);
		// A second copy of the voxet keeps Z active throughout and gives getCellValueXyz its
		// depths, while v switches through the properties.
		Voxet vZvoxet = VoxetReader.read(voxetName);

		int nprops = v.getPropertyList().size();
		String[] colnames = new String[nprops + 3];
		
		VoxetProperty[] vactive = v.getPropertyList().values().toArray(new VoxetProperty[1]);
		String namenoext=depthGrid.getFileNameNoExtension();
		String ext;
		// The output extension follows the input format; an unknown format still writes, with
		// .notknown.
		if(depthGrid.getDataFormat().equals("SURFER"))
			ext=".grd";
		else if(depthGrid.getDataFormat().equals("ARC"))
			ext=".asc";
		else if(depthGrid.getDataFormat().equals("ZYCOR"))
			ext=".dat";
		else
			ext=".notknown";
					
		vZvoxet.setActiveProperty("Z");
		
		for (int iprop = 0; iprop < nprops; iprop++) {
			String propName=vactive[iprop].getPropname();
			v.setActiveProperty(propName);

			for (int i = 0; i < depthGrid.nx; i++) {
				for (int j = 0; j < depthGrid.ny; j++) {
					// Undefined input cells are skipped, so they keep whatever outputGrid was
					// built with.
					if (depthGrid.defined(i, j)) {
						float x = depthGrid.getx(i);
						float y = depthGrid.gety(j);
						float z;
						// A value of 2500 with zprofile -1 samples at z = -2500; with zprofile
						// 1000 every cell samples at z = 1000. The exact compare means 1 and -1
						// cannot serve as constant depths.
						if(zprofile==1.)
							z=depthGrid.values[i][j];
						else if(zprofile==-1.)
							z=-depthGrid.values[i][j];
						else
							
							z=(float) zprofile;
						
						float propValue = (float)v.getCellValueXyz(x,y, z,vZvoxet);
						// Cells where the voxet has no defined value take the input grid's unknown
						// value.
						if(v.defined(propValue))
							outputGrid.values[i][j]= propValue;
						else
							outputGrid.values[i][j]= depthGrid.unknown;
					}
				}
			}
			try {
				// For a SURFER grid, namenoext top and property PORO give top_PORO.grd. A failed
				// write is logged and the next property still runs.
				GridParser.writeGridToFile(outputGrid, namenoext+"_"+propName+ext);
			} catch (Exception e) {
				logger.error("Ex",e);
			}
		}
	}
	

	

	/**
	 * Cancel changes nothing; an existing file becomes the input grid and the panel refreshes.
	 */
	public void loadeditButtonFile(int inputfile) {

		FileDialog fd = new FileDialog(parent, "Load File", FileDialog.LOAD);
		fd.setVisible(true);
		if (fd.getDirectory() == null || fd.getFile() == null)
			return;
		String filename = fd.getDirectory() + "/" + fd.getFile();
		try {
			File file = new File(filename);
			if (file.exists()) {
				
					setInputGridname(filename);
				updateGUIFromProject();

			} else
				JOptionPane.showMessageDialog(this, "file does not exist\n" + filename);

		} catch (Exception e) {
		}
	}


	
	/**
	 * Static so the dialog can call it through the class; a non-numeric field is logged and the
	 * previous zprofile is kept.
	 */
	public static void updateProjectFromGUI() {

		try{
			setZprofile(Double.parseDouble(zProfileField.getText()));

		}
		catch(Exception e){logger.error("Ex",e);}
	}



	/**
	 * Also relabels the parent's top voxet button, so parent.getVoxetname must be non-null
	 * whenever this runs, including from the constructor.
	 */
	public void updateGUIFromProject() {
		parent.voxetNameField.setLabel(new File(parent.getVoxetname()).getName());
		inputGridNameField.setLabel(new File(getInputGridname()).getName());
		zProfileField.setText(""+getZprofile());
		inputGridNameFieldView.setEnabled(inputGridName!="choose file");
		
		updateUI();
	}

}
