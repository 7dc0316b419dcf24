/*
 * Shows one 2D grid in a Swing frame that is split into an editable table of values above and a
 * GridGraph plot below, with a label reporting the position under the mouse. A constructor builds
 * the menu first, then init copies the geometry from the Grid, sizes the arrays and runs fillData
 * before makeGridViewPanel builds the table and plot from them. That order matters because the
 * panel reads data, tabledata, datamin and datamax. Values typed into the table are written back
 * into data and sent to the plot. Left clicks on the plot are passed to the RawGridViewControl so
 * the sibling views can follow.
 */
package tno.geoenergy.gui.gridview;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.data.SmartGrid;
import tno.geoenergy.data.Voxet;
import tno.geoenergy.data.grid.Grid;

public class RawGridView extends JFrame {
	private static final Logger logger = LoggerFactory.getLogger(RawGridView.class);
	Component GridPanel;
	GridGraph GridPane;
	RawGridView thisRVG;
	/**
	 * Starts as one empty entry so the combo box has a model before init; init replaces the
	 * contents with the sorted property names of the control's voxet.
	 */
	String[]	    properties={""};
	DefaultComboBoxModel cmodel=new DefaultComboBoxModel<>(properties);
	JComboBox    maptype= new JComboBox(cmodel);
	/**
	 * When false, table row labels and the J shown in the label count down from numberOfLines at
	 * the top row; when true they count up from 1.
	 */
	boolean inverseJ;
	private JTable DataTable;
	DefaultTableModel DataTableModel;
	/**
	 * Rows are grid lines; column 0 holds the row label and columns 1..nx hold the values as
	 * strings, which is why table column c maps to data column c-1.
	 */
	Object[][] tabledata;

	public GridGraph getGridPane() {
		return GridPane;
	}

	/**
	 * Column and row of the last cell committed with Enter.
	 */
	int lc=0;
	int lr=0;
	String[] tablecolumnNames;
	/**
	 * Indexed [column][line] with lines flipped, so data row 0 is the top grid line and matches
	 * table row 0.
	 */
	float[][] data;
	int numberOfColumns, numberOfLines;
	Grid inputGrid;
	Grid outputGrid;
	float[] xWells, yWells;
	float[] ix, iy;
	ArrayList<DisplayPolygon> plist=null;
	String[] wellNames;
	/**
	 * datamin and datamax span only defined values; undef is the grid's unknown marker, handed to
	 * the plot's scaling.
	 */
	float xor, yor, dx,dy, datamin, datamax,undef;
	String USC;
	/**
	 * World coordinates and interpolated value from the most recent mouse event on the plot.
	 */
	float xhit=0, yhit=0,val=0;
	/**
	 * Half a cell when the plot is cell-centered, so the mouse position maps to cell centres
	 * rather than corners.
	 */
	float xshift=0, yshift=0;
	RawGridViewControl  viewControl=null;
	boolean    isCellcentered=false;

	/**
	 * Created at the end of makeGridViewPanel; the mouse listeners only touch it once events
	 * arrive, after the panel exists.
	 */
	JLabel        positionLabel;
	String  Ilabel="I";
	String  Jlabel="J";

	/**
	 * Loads the grid from the named file through SmartGrid; the frame title is the file name
	 * without its directory.
	 */
	public RawGridView (String gridname,
						float  xwell[] , float  ywell[], String namewell[],
						ArrayList<DisplayPolygon> polygons, RawGridViewControl  viewControl,boolean inverseJ, String Ilabel,String Jlabel, boolean isCellCentered) {
		super(new java.io.File(gridname).getName());
		this.inverseJ = inverseJ;
		this.viewControl=viewControl;
		this.isCellcentered=isCellCentered;
		this.makeViewMenu();
		Grid g;
		g=new SmartGrid(gridname, "").getAsGrid();
		init(g,gridname,xwell,ywell,namewell,polygons,Ilabel,Jlabel);
	}
	public RawGridView (Grid g, String gridname,
						float  xwell[] , float  ywell[], String namewell[],
						ArrayList<DisplayPolygon> polygons, RawGridViewControl  viewControl,boolean inverseJ, String Ilabel,String Jlabel, boolean isCellCentered) {
		super(new java.io.File(gridname).getName());
		this.inverseJ = inverseJ;
		this.viewControl=viewControl;
		this.isCellcentered=isCellCentered;
		this.makeViewMenu();
		init(g,gridname,xwell,ywell,namewell,polygons,Ilabel,Jlabel);
	}	
	/**
	 * Replaces only the values: the geometry fields (xor, yor, dx, dy) and the array sizes keep
	 * what init set, so fillData indexes the new grid with the old nx and ny, and the mouse
	 * mapping keeps the old geometry.
	 */
	public void updateGrid(Grid g, String gridname) {
		logger.debug("updating the grid "+gridname);
		inputGrid=g;
		fillData();
		packTable(DataTable,2);
		this.GridPane.setData(data, numberOfColumns, numberOfLines,isCellcentered);
	}


	/**
	 * viewControl must not be null here, because its v field is read straight away.
	 */
	public void init(Grid g,  String gridname,
					 float  xwell[] , float  ywell[], String namewell[],
					 ArrayList<DisplayPolygon> polygons, String Ilabel,String Jlabel)	{

		thisRVG = this;
		if (thisRVG.viewControl.v != null) {
			properties = thisRVG.viewControl.v.getPropertyList().keySet().toArray(new String [thisRVG.viewControl.v.getPropertyList().size()] );
			Arrays.sort(properties);
			cmodel.removeAllElements();
			for (String s:properties){
				cmodel.addElement(s);
			}
		}


		xWells =xwell;
		yWells=ywell;
		wellNames=namewell;
		this.Ilabel = Ilabel;
		this.Jlabel = Jlabel;

		plist = polygons;
		inputGrid = g;
		xor = inputGrid.originx;
		yor = inputGrid.originy;
		dx = inputGrid.dx;
		dy = inputGrid.dy;

		numberOfColumns = inputGrid.nx;
		numberOfLines = inputGrid.ny;
		// One extra column for the row labels.
		tabledata=new Object[numberOfLines][numberOfColumns+1];
		data = new float[numberOfColumns][numberOfLines];
		tablecolumnNames =new String[numberOfColumns+1];
		fillData();
		
		GridPanel=this.makeGridViewPanel(gridname);
		this.getContentPane().add(GridPanel, BorderLayout.CENTER);
	}
	public void fillData() {
		// lines are stored in reverse order, so the table shows the last grid line first
		for (int ix = 0; ix < numberOfColumns; ix++) {
			for (int iy = 0; iy < numberOfLines; iy++) {
			      if (inputGrid.defined(inputGrid.values[ix][iy])) {
			        data[ix][numberOfLines-iy-1] = inputGrid.values[ix][iy];
			        if (DataTable != null) {
			    		this.DataTable.setValueAt(Float.toString(this.data[ix][this.numberOfLines-iy-1]), this.numberOfLines-iy-1, ix+1);
			      	  }
			      } else {
			        //as for defined
			    	data[ix][this.numberOfLines-iy-1] = inputGrid.values[ix][iy];
			        if (DataTable != null) {
			        	this.DataTable.setValueAt(Float.toString(this.data[ix][this.numberOfLines-iy-1]), this.numberOfLines-iy-1, ix+1);
			      	  }
			      }
			    }
			  }
			  // These start values let the first defined value replace both; with values 2, 5 and
			  // -1 the loop ends with datamin -1 and datamax 5. If no value is defined, both keep
			  // their start values.
			  datamax = -1e35f;
			  datamin = +1e38f;
			  undef  = inputGrid.unknown;

			  // Reads the already flipped data, so table row 0 shows the top grid line.
			  for (int ix = 0; ix < numberOfColumns; ix++) {
			    tablecolumnNames[ix+1] = Integer.toString(ix + 1);
			    for (int iy = 0; iy < numberOfLines; iy++) {
			    	tabledata[iy][ix+1]=Float.toString(this.data[ix][iy]);
			      if (inputGrid.defined(ix, iy)) {
			        datamax = (datamax < inputGrid.values[ix][iy] ?
			                   inputGrid.values[ix][iy] : datamax);
			        datamin = (datamin > inputGrid.values[ix][iy] ?
			                   inputGrid.values[ix][iy] : datamin);

			      }
			    }
			  }

			  // Header of the label column is "0"; the value columns are headed 1..nx.
			  tablecolumnNames[0] = Integer.toString(0);
			  // With 3 lines the labels read 3, 2, 1 from the top when inverseJ is false, and 1,
			  // 2, 3 when it is true.
			  if (!this.inverseJ) {
				  for (int iy = 0; iy < numberOfLines; iy++) {
					  tabledata[iy][0]=Integer.toString(this.numberOfLines - iy);
				  }
			  } else {
				  for (int iy = 0; iy < numberOfLines; iy++) {
					  tabledata[iy][0]=Integer.toString(iy+1);
				  }
			  }
	}
	
	/**
	 * Returns a vertical split pane with the table panel on top and the plot panel below, its
	 * divider 100 pixels down.
	 */
	protected Component makeGridViewPanel(String Name){
		  JLabel fillerEdit1 = new JLabel("Interpreted Grid View of "+Name);
		  fillerEdit1.setHorizontalAlignment(SwingConstants.CENTER);

		  DataTableModel = new DefaultTableModel(tabledata,
				  tablecolumnNames);
		  DataTable=  new JTable(DataTableModel);
		  packTable(DataTable,2);		
			DataTable.addKeyListener(new KeyListener() {
				@Override
				public void keyTyped(KeyEvent e) {
					// JTable handles Enter on key press, committing the edit and moving the
					// selection one row down before keyTyped runs, so the edited cell is one row
					// above the current selection.
					if (e.getKeyChar() =='\n') {
						int rr=DataTable.getSelectedRow()-1;
						int cc=DataTable.getSelectedColumn();
						// From the last row, Enter wraps to row 0 of the next column (from the last
						// column to column 0).
						if (rr < 0) { rr = DataTable.getRowCount()-1; cc = (cc > 0 ? cc : DataTable.getColumnCount())-1; }
						// Column 0 holds the labels and is not editable data; because table rows
						// already match data rows, rr is used as is.
						if (cc >=1) {
							try {
							lc=cc;
							lr=rr;    
							data[cc-1][rr] = Float.parseFloat((String) DataTable.getValueAt(rr, cc));
							GridPane.setData(data,numberOfColumns,numberOfLines,isCellcentered);
							} catch (NumberFormatException er) {
								DataTable.setValueAt(Float.toString(data[cc-1][rr]),rr, cc);
							}
						}
					}
				}
				@Override
				public void keyPressed(KeyEvent e) {
				}
				@Override
				public void keyReleased(KeyEvent e) {
				}
			});
		  JScrollPane tableScroll = new JScrollPane(DataTable);
		  JPanel edit1=new JPanel();
		  edit1.setLayout(new BorderLayout());
		  edit1.add(BorderLayout.NORTH, fillerEdit1);
		  edit1.add(BorderLayout.CENTER, tableScroll);
		
		
		////the graphic jpanel with grid
		
	    GridPane = new GridGraph();
	    GridPane.setProjectName(USC);
	    GridPane.setScaling(datamin, datamax,false,undef);
	    GridPane.setData(data, numberOfColumns, numberOfLines,isCellcentered);
	    GridPane.setscale(inputGrid.originx, inputGrid.originy, inputGrid.dx, inputGrid.dy);
	    if (xWells != null) {
		    GridPane.setWells(xWells, yWells, wellNames);
	    }
	    if (plist != null) {
	    	GridPane.setPol(plist);
	    }
	    // Cell-centered plots put each value in the middle of its cell, hence the half-cell shift.
	    if (GridPane.isCellCentered()) {
	        xshift = dx/2;
	        yshift = dy/2;
	      } else {
	        xshift = 0;
	        yshift = 0;
	      }
		
		
	    this.GridPane.addMouseMotionListener(new MouseMotionAdapter() {
	      public void mouseMoved(MouseEvent e) {
	        // pnt is in cell units with y counted down from the top, so with 10 lines, dy 5, yor 0
	        // and no shift, pnt.y 2 gives yhit (10-2)*5 = 40.
	        Point2D.Float pnt=GridPane.getXYvalue(e);
	    	xhit = pnt.x*dx + xor - xshift;
	    	yhit = (numberOfLines - pnt.y)*dy + yor - yshift;
	    	val = inputGrid.getValueAtxy(xhit, yhit);

		    // 1-based table row and column clamped into range; pnt.x 3.7 gives col 4, and a point
		    // past the right edge gives numberOfColumns.
		    int row =  (int) pnt.y+1;
		    int col =  (int) pnt.x+1;
	        if (col < 1) col = 1;
	        if (col > numberOfColumns) col = numberOfColumns;
	        if (row < 1) row = 1;
	        if (row > numberOfLines) row = numberOfLines;
	        int ival = inputGrid.getI(xhit);
	        int jval = inputGrid.getJ(yhit);
	        // Stays -99999 unless getI and getJ fall inside the checked range; the label then
	        // shows that number.
	        double non_interp_value = -99999;
	        if (ival <numberOfColumns && ival>0 && jval<numberOfLines && jval>0) {
	        	non_interp_value =inputGrid.values[ival][jval];
	        }
        	   if(inverseJ)
	        	   positionLabel.setText("[ x: " + xhit + ", y: " + yhit + ", interpolated value: " +val +"]  " + Ilabel +col+ " " + Jlabel + row +" value: "+non_interp_value);
	           else
	        	   positionLabel.setText("[" + xhit + " : " + yhit + " : "+val+"]  " + Ilabel +col+ " " + Jlabel + (numberOfLines - row + 1)+" value: "+non_interp_value);
	      }
	      public void mouseDragged(MouseEvent  e) {
		        Point2D.Float pnt=GridPane.getXYvalue(e);
		    	xhit = pnt.x*dx + xor - xshift;
		    	yhit = (numberOfLines - pnt.y)*dy + yor - yshift;
		    	val = inputGrid.getValueAtxy(xhit, yhit);

			    int row =  (int) pnt.y+1;
			    int col =  (int) pnt.x+1;
		        if (col < 1) col = 1;
		        if (col > numberOfColumns) col = numberOfColumns;
		        if (row < 1) row = 1;
		        if (row > numberOfLines) row = numberOfLines;
		        
		        // Column is not reduced by one because table column 0 holds the labels.
		        DataTable.changeSelection(row-1, col, false, false);
	        	   if(inverseJ)
		        	   positionLabel.setText("[" + xhit + " : " + yhit + " : "+val+"]  " + Ilabel +col+ " " + Jlabel + row);
		           else
		        	   positionLabel.setText("[" + xhit + " : " + yhit + " : "+val+"]  " + Ilabel +col+ " " + Jlabel + (numberOfLines - row + 1));
	      }

	    });
	    this.GridPane.addMouseListener(new MouseAdapter() {
	      public void mouseReleased(MouseEvent e) {
	        // Left button: select the cell, update the label and tell the controller.
	        if ((e.getModifiers() & InputEvent.BUTTON1_MASK)==InputEvent.BUTTON1_MASK) {
	            Point2D.Float pnt=GridPane.getXYvalue(e);
		    	xhit = pnt.x*dx + xor - xshift;
		    	yhit = (numberOfLines - pnt.y)*dy + yor - yshift;

				if (inverseJ) {
					val = inputGrid.getValueAtxy(xhit, yhit);
					logger.debug(" mouse released xhit + yhit + value " + xhit + " " + yhit + " " + val);
				} else {
					val = inputGrid.getValueAtxy(xhit, yhit);
				}


			    int row =  (int) pnt.y+1;
			    int col =  (int) pnt.x+1;
		        if (col < 1) col = 1;
		        if (col > numberOfColumns) col = numberOfColumns;
		        if (row < 1) row = 1;
		        if (row > numberOfLines) row = numberOfLines;
		        DataTable.changeSelection(row-1, col, false, false);
				// Converts the table row to the grid's J number when lines count down; with 10
				// lines, table row 1 becomes J 10.
				int rowselect = row;
				if (inverseJ) {
					rowselect = row;
				} else {
					rowselect = numberOfLines - row + 1;
				}
		        
		        int ival = inputGrid.getI(xhit);
		        int jval = inputGrid.getJ(yhit);
		        double non_interp_value = -99999;
		        if (ival <numberOfColumns && ival>0 && jval<numberOfLines && jval>0) {
		        	non_interp_value =inputGrid.values[ival][jval];
		        }
		        if (inverseJ){
		        	positionLabel.setText("[ x: " + xhit + ", y: " + yhit + ", interpolated value: " +val +"]  " + Ilabel +col+ " " + Jlabel + row +" value: "+non_interp_value);
		           }
		        else{
		        	positionLabel.setText("[" + xhit + " : " + yhit + " : "+ val+"]  "+ Ilabel +col+ " " + Jlabel + (numberOfLines - row + 1)+" value: "+non_interp_value);
		        }
		        
		        // The plot's own cursor is set before the controller updates the other views; with
		        // inverseJ the table row already equals J.
		        if (viewControl != null) {
			        thisRVG.getGridPane().setM_icolumn(col);
			        thisRVG.getGridPane().setM_jlineRow(rowselect,inverseJ);
			        
		        	thisRVG.getGridPane().repaint();
		        	logger.debug("col "+col+" row "+rowselect);
		        	if (inverseJ)
		        		viewControl.modifyView(thisRVG,col,row);
		        	else
		        		viewControl.modifyView(thisRVG,col,rowselect);
		        }

	        }
	        // Right button, when wells were given: updates only the position label.
	        if ((e.getModifiers() & InputEvent.BUTTON3_MASK)==InputEvent.BUTTON3_MASK && xWells != null) {
	            Point2D.Float pnt=GridPane.getXYvalue(e);
		    	xhit = pnt.x*dx + xor - xshift;
		    	yhit = (numberOfLines - pnt.y)*dy + yor - yshift;

		    	if (inverseJ) {
		    		val = inputGrid.getValueAtxy(xhit, yhit);
				} else {
					val = inputGrid.getValueAtxy(xhit, yhit);
				}


			    int row =  (int) pnt.y+1;
			    int col =  (int) pnt.x+1;
		        if (col < 1) col = 1;
		        if (col > numberOfColumns) col = numberOfColumns;
		        if (row < 1) row = 1;
		        if (row > numberOfLines) row = numberOfLines;
		        int hit=0;
		        float dist = (xhit-xWells[0])*(xhit-xWells[0])+
		          (yhit-yWells[0])*(yhit-yWells[0]);
			
			if (inverseJ){
	        	positionLabel.setText("[" + xhit + " : " + yhit + " : "+val+"]  " + Ilabel +col+ " " + Jlabel + row);
	          }
	        else{
	         positionLabel.setText("[" + xhit + " : " + yhit + " : "+val+"]  " + Ilabel +col+ " " + Jlabel + (numberOfLines - row + 1));
	        }
	        }
	      }

	    });

	   // Initial text shows the start values of xhit and yhit, both 0.
	   positionLabel = new JLabel("[" + xhit + " : " + yhit + "]");
	  JPanel edit2=new JPanel();
	  edit2.setLayout(new BorderLayout());
	  edit2.add(BorderLayout.SOUTH, positionLabel);
	  edit2.add(BorderLayout.CENTER, GridPane);
	  

	  JSplitPane dataPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
	  dataPane.setTopComponent(edit1);
	  dataPane.setBottomComponent(edit2);
	  dataPane.setDividerLocation(100);
	      
	  return dataPane;
	}
	
	/**
	 * DISPOSE_ON_CLOSE makes the window close go through the dispose override below.
	 */
	private void makeViewMenu() {
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		//Create the menu bar.
		  JMenuBar menuBar = new JMenuBar();

		  this.setJMenuBar(menuBar);

		  //Build the first menu.
		  JMenu menu = new JMenu("GraphView Menu");
		  menu.setMnemonic(KeyEvent.VK_T);
		  menu.getAccessibleContext().setAccessibleDescription(
		        "The only menu in this program that has menu items");
		  menuBar.add(menu);
		  
		  // The combo box sits directly in the menu bar, next to the menu.
		  menuBar.add(maptype);
	  	maptype.addActionListener (new ActionListener () {
		    public void actionPerformed(ActionEvent e) {
		    	// Choosing a property other than the voxet's current one makes it active and asks
		    	// the controller to redraw. The redraw only runs when rvgI exists; choosing the
		    	// current property does nothing.
		    	int sel=maptype.getSelectedIndex();
		    	if (thisRVG != null && sel>=0 && maptype!= null) {
		    		Voxet v=thisRVG.viewControl.v;
		    		if (v != null) {
		    			String selstring=maptype.getSelectedItem().toString();
		    			boolean donothing=selstring.equals(v.getPropName());
		    			if (donothing==false) {
		    				v.setActiveProperty(selstring);
				    		if (viewControl != null )
			    				if(viewControl.rvgI != null) {
		    						viewControl.modifyViewSamegrid(thisRVG);
		    					}
		    			}
		    		}
		    	}
	    	} 
		});

		  //a group of menu items
		  JMenuItem menuItem = new JMenuItem("toggle color scaling",
		                         KeyEvent.VK_C);
		  menuItem.setAccelerator(KeyStroke.getKeyStroke(
		        KeyEvent.VK_C, ActionEvent.ALT_MASK));
		  menuItem.getAccessibleContext().setAccessibleDescription(
		        "toggles the scaling from normal to log values");
		  menuItem.addActionListener(
			        new ActionListener() {
			          public void actionPerformed(ActionEvent e) {
			        	  switchColorScale();
			            }
			        });
		  menu.add(menuItem);
		  menuItem = new JMenuItem("Close",
		                         KeyEvent.VK_C);
		  menuItem.setAccelerator(KeyStroke.getKeyStroke(
		        KeyEvent.VK_W, ActionEvent.ALT_MASK));
		  menuItem.getAccessibleContext().setAccessibleDescription(
		        "This Closes the Grid");
		  menuItem.addActionListener(
			        new ActionListener() {
			          public void actionPerformed(ActionEvent e) {
			        	  CloseFileAction();
			            }
			        });
		  menu.add(menuItem);
	}
	/**
	 * Flips the plot's log flag after rescaling. When the control has a voxet, the three sibling
	 * views rvgI, rvgJ and rvgK are rescaled too, so all three must exist. Leaving log mode uses
	 * the voxet's range, entering it uses this view's range.
	 */
	public void switchColorScale() {	
		boolean b=this.GridPane.isLogscale();
	  	if (b) {
		  	GridPane.setScaling(datamin, datamax,false,undef);
	  		if (viewControl != null && viewControl.v != null) {
	  				viewControl.rvgI.getGridPane().setScaling(viewControl.v.getMin(), viewControl.v.getMax(),false,undef);
		      		viewControl.rvgI.repaint();
		      		viewControl.rvgJ.getGridPane().setScaling(viewControl.v.getMin(), viewControl.v.getMax(),false,undef);
		      		viewControl.rvgJ.repaint();
		      		viewControl.rvgK.getGridPane().setScaling(viewControl.v.getMin(), viewControl.v.getMax(),false,undef);
		      		viewControl.rvgK.repaint();
	        	  }
	  	} else {
		  	GridPane.setScaling(datamin, datamax,false,undef);
		  	if (viewControl != null && viewControl.v != null) {
		  		viewControl.rvgI.getGridPane().setScaling(datamin, datamax,false,undef);
		  		viewControl.rvgI.repaint();
		  		viewControl.rvgJ.getGridPane().setScaling(datamin, datamax,false,undef);
		  		viewControl.rvgJ.repaint();
		  		viewControl.rvgK.getGridPane().setScaling(datamin, datamax,false,undef);
		  		viewControl.rvgK.repaint();
		  	}
	  	}
	  	GridPane.setLogscale(!b);
		
	}
	  /**
	   * The closeOthers flag is cleared before the siblings are closed. Each sibling's dispose
	   * then sees it false and does not try to close the others again.
	   */
	  @Override
		public void dispose(){
			  if (viewControl != null && viewControl.v != null && viewControl.isCloseOthers()) {
				  viewControl.setCloseOthers(false);
					  if (this != viewControl.rvgI) {
						  viewControl.rvgI.CloseFileAction();
					  }
					  if (this != viewControl.rvgJ) {
						  viewControl.rvgJ.CloseFileAction();
					  }
					  if (this != viewControl.rvgK) {
						  viewControl.rvgK.CloseFileAction();
					  }
				  
			  }
			  // The grid arrays and table are released after the frame is disposed, so a closed
			  // view no longer holds its grid.
			  super.dispose();
			  
			  this.setVisible(false);
			  this.inputGrid = null;
			  this.outputGrid = null;
			  this.data = null;
			  this.DataTable = null;
			  this.DataTableModel = null;
			  this.tabledata=null;

		  }
	  public void CloseFileAction(){
		  this.dispose();
		  

	  }
	  /**
	   * Sets each column's width to the widest of its header and cells, plus margin on both sides;
	   * a widest of 40 pixels with margin 2 gives 44. Auto-resize is off so these widths hold and
	   * the scroll pane scrolls sideways.
	   */
	  private  void packTable(JTable table, int margin) {
		    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		 
		    for (int ithcol=0;ithcol<table.getColumnCount();ithcol++) {	 
		        TableColumn col = table.getColumnModel().getColumn(ithcol);
		        TableCellRenderer renderer = col.getHeaderRenderer();
		        if (renderer == null) {
		            renderer = table.getTableHeader().getDefaultRenderer();
		        }
		        Component comp = renderer.getTableCellRendererComponent(
		            table, col.getHeaderValue(), false, false, 0, 0);
		        int width = comp.getPreferredSize().width; 
		        // renderer computed header width
		 
		        for (int r=0; r<table.getRowCount(); r++) {
		            renderer = table.getCellRenderer(r, ithcol);		 
		            comp = renderer.getTableCellRendererComponent(
		                table, table.getValueAt(r, ithcol), false, false, r, ithcol);
		 
		            width = Math.max(width, comp.getPreferredSize().width); 
		            // renderer computed header and cell widths
		        }
		 
		        width += 2*margin;
		 
		        col.setPreferredWidth(width);
		    }
		}
}
