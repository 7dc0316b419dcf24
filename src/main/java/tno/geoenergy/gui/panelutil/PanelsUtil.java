/*
 * Lays out rows of labels, text fields, buttons and property widgets on a JPanel that uses a
 * GridBag layout, with every placement going through GridBagAdder.add. Each method takes a
 * starting column and a row and puts each part at a fixed offset from that column, so rows built
 * by different methods line up in shared columns. All placements pass the same 1, 1, 1, 1, 1
 * arguments and WEST anchor. Most parts are wrapped by LayoutUtil.createNorthWestPanel, but header
 * text labels are added directly. The header methods read the counts from PropertyFactory, so
 * matching name rows, data rows and button rows line up only when built with the same counts.
 */
package tno.geoenergy.gui.panelutil;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Label;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import tno.geoenergy.gui.component.GuiFracButton;
import tno.geoenergy.gui.component.GuiFracPropertyField;
import tno.geoenergy.gui.component.GuiPropertyButton;
import tno.geoenergy.gui.component.GuiPropertyButtonRadio;
import tno.geoenergy.gui.component.GuiPropertyCombo;
import tno.geoenergy.gui.component.GuiPropertyField;
import tno.geoenergy.gui.component.GuiPropertyFieldButton;
import tno.geoenergy.gui.component.GuiPropertyFieldButtonRadio;
import tno.geoenergy.gui.component.GuiPropertyTableFD;
import tno.geoenergy.gui.component.GuiWellButton;
import tno.geoenergy.gui.component.GuiWellPropertyField;
import tno.geoenergy.properties.PropertyFactory;

public class PanelsUtil {
    /**
     * Shared, mutable default size for text fields and the base for button widths; a change
     * affects only rows built afterwards, since sizes are set when each row is added.
     */
    public static  int fieldwidth=100;
    public static  int fieldheight=20;

    /**
     * Colours, right-aligns and sizes the given field, then places the caption at column, the
     * field at column+3 and the units caption at column+4, leaving column+1 and column+2 empty.
     */
    public static void add2GridBagRow(JPanel p, String s1, JTextField x, String s2, int column, int row) {

        x.setHorizontalAlignment(SwingConstants.RIGHT);
        x.setBackground(Color.YELLOW);
        x.setPreferredSize(new Dimension(fieldwidth, fieldheight));

        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(new Label(s1)), column , row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(x), column +3, row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(new Label(s2)), column + 4, row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);


    }

    public static void add2GridBagRowLine(JPanel p, String s1, int column, int row) {


        // Adds only the caption, at the same column a full row would use for its caption.
        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(new Label(s1)), column , row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);


    }

    /**
     * Same layout as add2GridBagRow, but the units slot at column+4 holds a button instead of a
     * label.
     */
    public static void add2GridBagRowTextButton(JPanel p, String s1, JTextField x,Button b, int column, int row) {

        x.setHorizontalAlignment(SwingConstants.RIGHT);
        x.setBackground(Color.YELLOW);
        x.setPreferredSize(new Dimension(fieldwidth, fieldheight));
        b.setBackground(Color.orange);
        // With the defaults the button is 80 by 20, narrower than the 100-wide field next to it.
        b.setPreferredSize(new Dimension(fieldwidth-20, fieldheight));

        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(new Label(s1)), column, row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(x), column + 3, row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(b), column + 4, row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);


    }
    /**
     * With the defaults the main button is 200 wide (fieldwidth+100) and the show button 80 wide
     * (fieldwidth-20); the main button sits at column+3 and the show button at column+4.
     */
    public static void add2GridBagRowButton(JPanel p, String s1,Button x,Button show,  int column, int row) {

        x.setBackground(Color.lightGray);
        x.setPreferredSize(new Dimension(fieldwidth+100, fieldheight));
        show.setBackground(Color.orange);
        show.setPreferredSize(new Dimension(fieldwidth-20, fieldheight));

        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(new Label(s1)), column, row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(x), column + 3, row, 1, 1, 1, 1, 1, GridBagConstraints.WEST);
        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(show), column + 4, row, 1, 1, 1, 1, 1, GridBagConstraints.WEST);


    }

    /**
     * Single-button form of the method above: caption at column, button at column+3, nothing at
     * column+4.
     */
    public static void add2GridBagRowButton(JPanel p, String s1,Button x,  int column, int row) {

        x.setBackground(Color.lightGray);
        x.setPreferredSize(new Dimension(fieldwidth+100, fieldheight));

        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(new Label(s1)), column, row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(x), column + 3, row, 1, 1, 1, 1, 1, GridBagConstraints.WEST);


    }

    /**
     * Name at column, value at column+2, units at column+3, then grid, usegrid and show at
     * column+4 to column+6.
     */
    public static void add2GridBagRowGuiProperty(JPanel p, GuiPropertyFieldButton prop, int column, int row) {
        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(prop.pname), column , row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(prop.textValue), column +2, row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(prop.punits), column + 3, row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(prop.grid), column + 4, row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(prop.usegrid), column + 5, row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(prop.show), column + 6, row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
    }

    /**
     * The first three slots match the field-and-button form, but the order after them differs:
     * usegrid at column+4, show at column+5 and grid last at column+6.
     */
    public static void add2GridBagRowGuiProperty(JPanel p, GuiPropertyFieldButtonRadio prop, int column, int row) {

        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(prop.pname), column , row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(prop.textValue), column +2, row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(prop.punits), column + 3, row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(prop.usegrid), column + 4, row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(prop.show), column + 5, row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(prop.grid), column + 6, row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);

    }
    /**
     * Columns column+1 to column+4 stay empty, so show and the table land at column+5 and
     * column+6, the same slots that show and grid use in the radio form.
     */
    public static void add2GridBagRowGuiProperty(JPanel p, GuiPropertyTableFD prop, int column, int row) {

        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(prop.pname), column , row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(prop.show), column + 5, row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(prop.tablefd), column + 6, row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);


    }

    /**
     * Without a text value, grid moves into column+2 and usegrid and show follow at column+3 and
     * column+4.
     */
    public static void add2GridBagRowGuiProperty(JPanel p, GuiPropertyButton prop, int column, int row) {
        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(prop.pname), column, row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(prop.grid), column + 2, row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(prop.usegrid), column + 3, row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(prop.show), column + 4, row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
    }
    /**
     * Places usegrid, show and grid at column+4 to column+6, the same slots the field-and-button
     * radio form uses, leaving column+1 to column+3 empty.
     */
    public static void add2GridBagRowGuiProperty(JPanel p, GuiPropertyButtonRadio prop, int column, int row) {

        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(prop.pname), column, row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(prop.usegrid), column + 4, row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(prop.show), column + 5, row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(prop.grid), column + 6, row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
    }
    /**
     * Only name, value and units, at column, column+2 and column+3, matching the first slots of
     * the field-and-button forms.
     */
    public static void add2GridBagRowGuiProperty(JPanel p, GuiPropertyField prop, int column, int row) {

        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(prop.pname), column , row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(prop.textValue), column +2, row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(prop.punits), column + 3, row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);


    }
    /**
     * The combo takes the value slot at column+2.
     */
    public static void add2GridBagRowGuiProperty(JPanel p, GuiPropertyCombo prop, int column, int row) {

        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(prop.pname), column , row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
        GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(prop.switchcalc), column +2, row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);


    }
    /**
     * Puts the name at column and one cell per entry of columndata from column+3 onward.
     */
    public static void add2GridBagWellRow(JPanel p, GuiWellPropertyField prop, int column, int row) {
    	GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(prop.pname), column , row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
    	// When columndata is empty only the name is added, and no units cell appears.
    	if (!prop.columndata.isEmpty()) {
        for (int i = 0; i < prop.columndata.size(); i++) {
        	GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(prop.columndata.get(i)), column +3+i, row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
        }
    	// Units go at column+4+size, one past where the last data cell ends, so a column stays
    	// empty; with 2 entries the data fill column+3 and column+4, column+5 stays empty and the
    	// units sit at column+6.
    	GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(prop.punits), column +4+prop.columndata.size(), row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
    	}
    }
    public static void add2GridBagHeaderWellRow(JPanel p, Frame parent, int column, int row) {

    	// A new GuiWellButton is made on each call, so the add and remove buttons of one header
    	// row come from this instance alone.
    	GuiWellButton gwb = new GuiWellButton(parent);

    			// The loop only picks out two indices: the last one places the add button at
    			// column+count+4, and when the count exceeds 2 the one before it places the remove
    			// button at column+count+2. With a count of 3 the remove button sits at column+5,
    			// under the "Well 2" label, and the add button at column+7. A count of 2 or less
    			// gives no remove button, and a count below 1 adds nothing.
    			for (int i=1;i<=PropertyFactory.getITYPEVECTOR();i++) {
    				if (i==PropertyFactory.getITYPEVECTOR())GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(gwb.waddbutton), column+PropertyFactory.getITYPEVECTOR()+4 , row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
    				else if (PropertyFactory.getITYPEVECTOR()>2 && i==PropertyFactory.getITYPEVECTOR()-1)GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(gwb.wrembutton), column+i+3 , row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
    			}

    }

    /**
     * The header text is added as plain labels without the north-west wrapper panel used for data
     * cells.
     */
    public static void add2GridBagHeaderWellNameRow(JPanel p, GuiWellPropertyField g_wellvolrate,int column, int row) {
    	GridBagAdder.add(p, new Label("name"), column, row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);


			// Labels run "Well 0" to "Well count-1" at column+3 onward, the same columns
			// add2GridBagWellRow uses for its data cells.
			for (int i=0;i<PropertyFactory.getITYPEVECTOR();i++) {

					GridBagAdder.add(p, new Label("Well " +i), column+ i + 3, row, 1, 1, 1, 1, 1, GridBagConstraints.WEST);

	    		}

    }
    /**
     * Unlike the well row, the name goes one column left of the given column and data start at
     * column+2.
     */
    public static void add2GridBagFracRow(JPanel p, GuiFracPropertyField prop, int column, int row) {
    	GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(prop.pname), column-1 , row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
    	// An empty columndata adds only the name, with no units cell.
    	if (!prop.columndata.isEmpty()) {
        for (int i = 0; i < prop.columndata.size(); i++) {
        	GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(prop.columndata.get(i)), column +2+i, row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
        }
    	// Units follow the last data cell with no gap: with 2 entries the data fill column+2 and
    	// column+3 and the units sit at column+4.
    	GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(prop.punits), column +2+prop.columndata.size(), row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
    	}
    }
    public static void add2GridBagHeaderFracRow(JPanel p, Frame parent, int column, int row) {

    	// Each call builds its own GuiFracButton, and add2GridBagRowCopyLine builds another, so
    	// buttons in separate rows come from separate instances.
    	GuiFracButton gwb = new GuiFracButton(parent);

    			// The last index places the add button at column+count+3 and the update button
    			// three further right at column+count+6. When the count exceeds 1, the index
    			// before it places the remove button at column+count+1. With a count of 2 this
    			// puts remove at column+3, add at column+5 and update at column+8. A count below 1
    			// adds nothing.
    			for (int i=1;i<=PropertyFactory.getITYPEFRAC();i++) {
    				if (i==PropertyFactory.getITYPEFRAC())
    					{GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(gwb.waddbutton), column+PropertyFactory.getITYPEFRAC()+3 , row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
    					 GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(gwb.updatebutton), column+PropertyFactory.getITYPEFRAC()+6 , row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
    					}
    				else if (PropertyFactory.getITYPEFRAC()>1 && i==PropertyFactory.getITYPEFRAC()-1)GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(gwb.wrembutton), column+i+2 , row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
    			}

    }
    /**
     * Puts a plain caption at column and the copy button from a new GuiFracButton directly right
     * of it at column+1.
     */
    public static void add2GridBagRowCopyLine(JPanel p, Frame parent, int column, int row) {

    	GuiFracButton gwb = new GuiFracButton(parent);
    	GridBagAdder.add(p, new Label("Copy to 'Input Aquifer?"), column , row, 1, 1, 1, 1, 1, GridBagConstraints.WEST);

    	GridBagAdder.add(p, LayoutUtil.createNorthWestPanel(gwb.copybutton), column+1 , row, 1, 1, 1, 1, 1,GridBagConstraints.WEST);
    }

    /**
     * Caption at column, then labels "Frac set 0" to "Frac set count-1" from column+3, one column
     * right of where add2GridBagFracRow starts its data cells for the same column.
     */
    public static void add2GridBagHeaderFracNameRow(JPanel p,  int column, int row) {
    	GridBagAdder.add(p, new Label("Name"), column, row, 1, 1, 1, 1, 1, GridBagConstraints.WEST);


			for (int i=0;i<PropertyFactory.getITYPEFRAC();i++) {

					GridBagAdder.add(p, new Label("Frac set " +i), column + i + 3, row, 1, 1, 1, 1, 1, GridBagConstraints.WEST);

	    		}

    }
}
