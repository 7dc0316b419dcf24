package tno.geoenergy.gui.component;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/** 
 * Component which shows north arrow, permeability axes and fracture lines.
 */
public class GuiLinesComponent extends JComponent {
	//Each line is a list of 5 numbers, in the following order: line start x, start y, end x and end y, and color
	private static class Line {
        final int x1;           //First point x
        final int y1;           //First point y
        final int x2;        	//Second point x 
        final int y2;			//Second point y
        final Color color;

        public Line(int x1, int y1, int x2, int y2, Color color) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.color = color;
        }
    }
// The north arrow is stored as the x and y of the start point and x and y of the end point
	private static class Northarrow {
		int x1; //First point x
		int x2; //End point x
		int y1; //First point y
		int y2; //End point y
		/**
		 * Arguments are x1, x2, y1, y2, which is not the start-point/end-point order that Line
		 * uses.
		 */
		public Northarrow(int x1, int x2, int y1, int y2) {
			this.x1 = x1;
	        this.x2 = x2;
	        this.y1 = y1;
	        this.y2 = y2;
		}
	}
	//This class is used to store the permeability axes
	private static class Permaxes {
		int  centerx;
		int  centery;
		int  size;
		double rotation;
		public Permaxes(int centerx, int centery, int size, double rotation) {
			this.centerx = centerx;
	        this.centery = centery;
	        this.size = size;
	        this.rotation = rotation;
		}
	}
	/**
	 * The arrow and axes lists hold at most one entry, because their create methods clear before
	 * adding. Lines accumulate until clearLines().
	 */
	private final LinkedList<Northarrow> arrow = new LinkedList<Northarrow>();
	private final LinkedList<Line> lines = new LinkedList<Line>();	
	private final LinkedList<Permaxes> permaxes = new LinkedList<Permaxes>();
	
	//Adds the north arrow
	public void createNorthArrow(int x1, int x2, int y1, int y2) {
		arrow.clear();
		arrow.add(new Northarrow(x1, x2, y1, y2));
		this.repaint();
	}
	
// Adds a black line
    public void addLine(int x1, int x2, int x3, int x4) {
        addLine(x1, x2, x3, x4, Color.black); 
    }

    /**
     * Arguments are start x, start y, end x, end y, as Line stores them. Every single line
     * triggers a repaint.
     */
    public void addLine(int x1, int x2, int x3, int x4, Color color) {
        lines.add(new Line(x1, x2, x3, x4, color));
        this.repaint();
    }
    
    public void clearLines() {
        lines.clear();
        this.repaint();
    }
    
    public void createPermAxes(int centerx, int centery, int size, double rotation) {
    	permaxes.clear();
        permaxes.add(new Permaxes(centerx, centery, size, rotation));
        this.repaint();
	}
    
    /**
     * Only ap.length is read from ap, so spacing and strike need at least that many entries. New
     * lines are added to those already present, so call clearLines() first to replace them.
     * Neighbouring lines of one set end up 40*spacing pixels apart.
     */
    public void showFractures(double[] ap, double[] spacing, double[] strike) {
    	//normalize the strike direction of each fracture set and draw a series of parallel lines for it
    	double[] newstrike = new double[strike.length];
    	System.arraycopy(strike, 0, newstrike, 0, strike.length);
    	for (int i=0; i < ap.length; i++) {
    		// Random color
    		Color randomColor = new Color((float) (0.7*Math.random()), (float) (0.7*Math.random()), (float) (0.7*Math.random()));
    		while (newstrike[i] >= 360.0)  newstrike[i] = newstrike[i] - 360.0;
    		while (newstrike[i] < 0.0)     newstrike[i] = newstrike[i] + 360.0;
    		// Rule out angles > 90: make them smaller as they will be parallel otherwise
    		if (newstrike[i] > 90 && newstrike[i] < 270)   newstrike[i] = newstrike[i] - 180;
    		// After these steps strike lies in (-90, 90] or is exactly 270. For example, 200
    		// becomes 20, 300 becomes -60 and 180 becomes 0.
    		if (newstrike[i] > 270 && newstrike[i] < 360)  newstrike[i] = newstrike[i] - 360;
    		// Horizontal and vertical lines can be handled differently
    		if (newstrike[i] == 90.0 || newstrike[i] == 270.0) {
    			for (int j=0; j < 100; j++) {
    				// Just place lines below or higher of each other
    				final int x1 = 0;
    				// Horizontal lines at y = 40*spacing*j, running across x 0..450. A spacing of
    				// 0.5 gives rows 20 px apart.
    				final int y1 = (int) (40 * spacing[i] * j);
    				final int x2 = 450;
    				final int y2 = (int) (40 * spacing[i] * j);
    		        addLine(x1, y1, x2, y2, randomColor);
    			}}
    		if (newstrike[i] == 0.0 || newstrike[i] == 180.0) {
    			for (int j=0; j < 100; j++) {
    				// Just place lines next to each other
    				final int x1 = (int) (40 * spacing[i] * j);
    				final int y1 = 0;
    				final int x2 = (int) (40 * spacing[i] * j);
    				final int y2 = 250;
    				addLine(x1, y1, x2, y2, randomColor);
    			}}
    		// The strike cases do not overlap, so each set takes one branch, and tan() here is
    		// never zero or infinite.
    		if (newstrike[i] > 0.0 && newstrike[i] < 90.0) {
    			for (int j=0; j < 200; j++) {
    				// First we need to find the slope perpendicular to the strike angle
    				double perpSlope = (-1.0/(Math.tan(Math.toRadians(newstrike[i]))));
    				// Then we need to find a correct offset depending on the angle
    				double offset = (40.0 * spacing[i] * j)*(Math.sin(Math.toRadians(newstrike[i]))+Math.cos(Math.toRadians(newstrike[i]))/Math.tan(Math.toRadians(newstrike[i])));
    				// Then the y-axis is crossed at the new offset, and the x-axis is crossed at -1*offset/slope
    				final int x1 = 0;
    				// offset reduces to 40*spacing*j/sin(strike). With slope -1/tan(strike), the
    				// perpendicular gap between neighbours stays 40*spacing. Example: strike 30
    				// and spacing 1 give an offset of 80 per step, a slope of -1.73 and an
    				// x-intercept of about 46 for j=1.
    				final int y1 = (int) (offset);
    				final int x2 = (int) (-1.0*offset/perpSlope);
    				final int y2 = 0;
    				addLine(x1, y1, x2, y2, randomColor);
    			}}
    		if (newstrike[i] > -90.0 && newstrike[i] < 0.0) {
    			// Here sin(strike) is negative, so positive j gives negative offsets. j therefore
    			// runs from -200 to cover both sides of the origin.
    			for (int j=-200; j < 200; j++) {
    				// First we need to find the slope perpendicular to the strike angle
    				double perpSlope = (-1.0/(Math.tan(Math.toRadians(newstrike[i]))));
    				// Then we need to find a correct offset depending on the angle
    				double offset = (40.0 * spacing[i] * j)*(Math.sin(Math.toRadians(newstrike[i]))+Math.cos(Math.toRadians(newstrike[i]))/Math.tan(Math.toRadians(newstrike[i])));
    				// Then the y-axis is crossed at the new offset, and the line y=250 is crossed at x=(250-offset)/slope
    				final int x1 = 0;
    				final int y1 = (int) offset;
    				final int x2 = (int) ((250.0-offset)/perpSlope);
    				final int y2 = 250;
    		        addLine(x1, y1, x2, y2, randomColor);
    			}}
    	}
    }
    
    @Override
    protected void paintComponent(Graphics g) {
        // Lines are painted first, then the arrow and the axes on top of them.
        super.paintComponent(g);
        for (Line line : lines) {
            g.setColor(line.color);
            g.drawLine(line.x1, line.y1, line.x2, line.y2);}

        for (Northarrow ar : arrow) {
        	g.setColor(Color.black);
        	g.fillPolygon(createArrowShape(new Point(ar.x1, ar.y1), new Point(ar.x2, ar.y2)));}
        
        for (Permaxes perm : permaxes) {
        	g.setColor(Color.black);
        	g.fillPolygon(drawPermAxes(perm.centerx, perm.centery, perm.size, perm.rotation));}
    }
    
 // Standalone test window
    public static void main(String[] args) {
        final JFrame testFrame = new JFrame();
        testFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        final GuiLinesComponent comp = new GuiLinesComponent();
        comp.setPreferredSize(new Dimension(320, 200));
        testFrame.getContentPane().add(comp, BorderLayout.CENTER);
        JPanel buttonsPanel = new JPanel();
        JButton newLineButton = new JButton("New Line");
        JButton clearButton = new JButton("Clear");
        buttonsPanel.add(newLineButton);
        buttonsPanel.add(clearButton);
        testFrame.getContentPane().add(buttonsPanel, BorderLayout.NORTH);
        newLineButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int x1 = (int) (Math.random() * 320);
                int x2 = (int) (Math.random() * 320);
                int y1 = (int) (Math.random() * 200);
                int y2 = (int) (Math.random() * 200);
                Color randomColor = new Color((float) Math.random(), (float) Math.random(), (float) Math.random());
                comp.addLine(x1, y1, x2, y2, randomColor);
            }
        });
        clearButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                comp.clearLines();
            }
        });
        testFrame.pack();
        testFrame.setVisible(true);
    }
    
    public Polygon createArrowShape(Point fromPt, Point toPt) {
		// The head is twice as wide as the body; the head takes half of the total arrow length
		double length = toPt.y - fromPt.y;
		// The cast applies to length before dividing, so both are integer divisions. Example: from
		// y=60 to y=0 gives length -60, qwidth -10 and halflength -30. The tip is at y=0 and the
		// head base at y=30, with a body 20 px wide and a head 40 px wide. Only the y of fromPt is
		// used; the arrow is vertical at toPt.x.
		int qwidth = (int) length/6;
		int halflength = (int) length/2;

		Polygon arrowPolygon = new Polygon();
		arrowPolygon.addPoint(toPt.x, toPt.y);
		arrowPolygon.addPoint(toPt.x+2*qwidth, toPt.y-halflength);
		arrowPolygon.addPoint(toPt.x+qwidth, toPt.y-halflength);
		arrowPolygon.addPoint(toPt.x+qwidth, fromPt.y);
		arrowPolygon.addPoint(toPt.x-qwidth, fromPt.y);
		arrowPolygon.addPoint(toPt.x-qwidth, toPt.y-halflength);
		arrowPolygon.addPoint(toPt.x-2*qwidth, toPt.y-halflength);

		return arrowPolygon;
		}
	
	//Returns the permeability axes of given position, size and rotation
	public Polygon drawPermAxes(int centerx, int centery, int size, double rotation){
		int lw = 1;
		// Integer division: size 80 gives esize 10, with arrowheads at (cx-30, cy-40) and (cx+40,
		// cy+30). A size below 8 gives 0 and a collapsed shape. lw makes each arm 2 px thick.
		int esize = size/8;
		Point[] orig = new Point[12];
		Polygon finalpolygon = new Polygon();
		
		// Get the corner points of the axes shape
		orig[0] = new Point(centerx-3*esize-lw, centery-2*esize);
		orig[1] = new Point(centerx-4*esize, centery-2*esize);
		orig[2] = new Point(centerx-3*esize, centery-4*esize);
		orig[3] = new Point(centerx-2*esize, centery-2*esize);
		orig[4] = new Point(centerx-3*esize+lw, centery-2*esize);
		orig[5] = new Point(centerx-3*esize+lw, centery+3*esize-lw);
		orig[6] = new Point(centerx+2*esize, centery+3*esize-lw);
		orig[7] = new Point(centerx+2*esize, centery+2*esize);
		orig[8] = new Point(centerx+4*esize, centery+3*esize);
		orig[9] = new Point(centerx+2*esize, centery+4*esize);
		orig[10] = new Point(centerx+2*esize, centery+3*esize+lw);
		orig[11] = new Point(centerx-3*esize-lw, centery+3*esize+lw);		

		// Rotate around the center
		rotatePointMatrix(orig, rotation, orig, centerx, centery);
		
		// final polygon
		finalpolygon.addPoint(orig[0].x, orig[0].y);
		finalpolygon.addPoint(orig[1].x, orig[1].y);
		finalpolygon.addPoint(orig[2].x, orig[2].y);
		finalpolygon.addPoint(orig[3].x, orig[3].y);
		finalpolygon.addPoint(orig[4].x, orig[4].y);
		finalpolygon.addPoint(orig[5].x, orig[5].y);
		finalpolygon.addPoint(orig[6].x, orig[6].y);
		finalpolygon.addPoint(orig[7].x, orig[7].y);
		finalpolygon.addPoint(orig[8].x, orig[8].y);
		finalpolygon.addPoint(orig[9].x, orig[9].y);
		finalpolygon.addPoint(orig[10].x, orig[10].y);
		finalpolygon.addPoint(orig[11].x, orig[11].y);

		return finalpolygon;
		}
	
	 /**
	   Returns midpoint of the two points given
	 */
	private static Point midpoint(Point p1, Point p2){
	  return new Point( (int)((p1.x+p2.x)/2.0) , (int) ((p1.y+p2.y)/2.0));
	}
	
	public void rotatePointMatrix(Point[] origPoints, double angle, Point[] storeTo, int centerx, int centery){
		// The angle is in degrees; with screen y pointing down, positive angles turn clockwise.
		// Exactly 12 points are transformed, so both arrays need at least 12. Passing the same
		// array, as drawPermAxes does, replaces each point in place with whole-pixel coordinates.
		AffineTransform.getRotateInstance(Math.toRadians(angle), centerx, centery).transform(origPoints, 0, storeTo, 0, 12);
	}
}
