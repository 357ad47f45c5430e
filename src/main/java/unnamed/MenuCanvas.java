/*
 * Draws a full-screen grid menu in which each label sits in a fixed-size bordered cell. Cells flow
 * left to right across as many columns as fit, and the grid scrolls by whole rows. Keys and the
 * stylus move selectedIndex, while topRow tracks the first visible row. Painting, key handling and
 * pointer handling all share the cell size, gap and column count computed once in the constructor.
 * Confirming or cancelling stores the matching entry of the parallel values array, or null, in
 * result and then notifies the listener.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuCanvas extends Canvas implements CommandListener
{
    private String items[];
    private Object values[];
    private int visibleRows;
    private int columns;
    private int cellWidth = 0;
    private int cellHeight = 0;
    private int selectedIndex = 0;
    private int gapX;
    private int gapY;
    private int normalBorderColor;
    private int normalTextColor;
    private int selectedBackgroundColor;
    private int selectedTextColor;
    private int selectedBorderColor;
    private int backgroundColor;
    private int foregroundColor;
    private ScreenListener listener;
    /**
     * Set by finish just before the listener is notified: the value at the selected index, or null
     * after Cancel.
     */
    public Object result;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Static, so every menu shares the same two command objects; commandAction tells them apart by
     * identity.
     */
    private static final Command cancelCommand = new Command(LocalizedStrings.getString(4), Command.CANCEL, 1);
    private static final Command okCommand = new Command(LocalizedStrings.getString(3), Command.OK, 1);
    /**
     * Index of the first grid row drawn at the top; multiplied by columns, it gives the first item
     * painted.
     */
    public int topRow = 0;

    public MenuCanvas(String items[], Object values[], Display display, ScreenListener listener)
    {
        // Always passes true, so a menu built through this constructor always gets the Cancel
        // command.
        this(items, values, display, true, listener);
    }

    /**
     * items and values are parallel arrays: finish returns values[i] for label items[i]. With no
     * items, no sizes, colors or OK command are set up and items stays null, so the canvas stays
     * blank and only Cancel acts. The boolean only decides whether Cancel is added.
     */
    private MenuCanvas(String items[], Object values[], Display display, boolean withCancel, ScreenListener listener)
    {
        // Load properties.
        this.listener = listener;

        // Make sure we have at least one item.
        if(items.length > 0)
        {
            // Add the selection command.
            addCommand(okCommand);

            // Load data.
            this.items = items;
            this.values = values;
            normalBorderColor = display.getColor(Display.COLOR_BORDER);
            normalTextColor = display.getColor(Display.COLOR_FOREGROUND);
            selectedBackgroundColor = display.getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND);
            selectedTextColor = display.getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND);
            selectedBorderColor = display.getColor(Display.COLOR_HIGHLIGHTED_BORDER);
            backgroundColor = display.getColor(Display.COLOR_BACKGROUND);
            foregroundColor = display.getColor(Display.COLOR_FOREGROUND);
            // When the display reports the same foreground and background color, text would be
            // invisible, so the whole palette is replaced with fixed white, black and dark-blue
            // values.
            if(backgroundColor == foregroundColor)
            {
                backgroundColor = 0xFFFFFF;
                foregroundColor = 0x000000;
                normalTextColor = 0x000000;
                normalBorderColor = 0x000000;
                selectedTextColor = 0xFFFFFF;
                selectedBorderColor = 0x000000;
                selectedBackgroundColor = 0x0A2070;
            }

            // Determine item size.
            for(int i = 0; i < items.length; i++) this.cellWidth = Math.max(this.cellWidth, font.stringWidth(items[i]));
            // Every cell is as wide as the widest label plus 6 pixels, and each column takes a gap
            // of 2 as well. For example, labels measuring 30 and 52 pixels on a 176-pixel-wide
            // canvas give cellWidth 58 and 2 columns; a label wider than the canvas still gets one.
            cellWidth += 6;
            cellHeight = font.getHeight() + 6;


            // Determine how many rows we can display.
            gapX = gapY = 2;
            columns = Math.max(1, getWidth() / (cellWidth + gapX));
            // Counts the rows that fit vertically, with one gap per row. With a 14-pixel font,
            // cellHeight is 20, so a 200-pixel-high canvas shows 200 / 22 = 9 rows.
            visibleRows = getHeight() / (cellHeight + gapY);
        }

        // Add the cancel command and wire it.
        if(withCancel) addCommand(cancelCommand);
        setCommandListener(this);
    }

    /**
     * Because a release always confirms, a tap first selects the touched cell in pointerPressed
     * and then picks it here.
     */
    public final void pointerReleased(int x, int y)
    {
        // Releasing the stylus picks the selected item.
        if(items != null) finish(false);
    }

    public final void pointerPressed(int x, int y)
    {
        // User is pressing the stylus down on an item.
        if(items == null) return;
        int column = Math.min(x / (cellWidth + gapX), columns - 1);
        int row = y / (cellHeight + gapY);
        // Reverses the layout used by paint. For example, with topRow 1 and 3 columns, a tap in
        // row 0, column 2 gives 1*3 + 0 + 2 = 5.
        selectedIndex = (topRow * columns) + (row * columns) + column;

        // Cap the row.
        if(selectedIndex >= items.length) selectedIndex = items.length - 1;

        // Repaint.
        repaint();
    }

    public final void keyRepeated(int keyCode)
    {
        // Treat like a press.
        keyPressed(keyCode);
    }

    public final void keyPressed(int keyCode)
    {
        // Handle appropriately.
        if(items == null) return;
        switch(getGameAction(keyCode))
        {
            case Canvas.UP:
                // UP and DOWN move by a whole row, and LEFT and RIGHT move by one item. All moves
                // are clamped to the first and last item, so RIGHT at the end of a row continues
                // onto the next row.
                selectedIndex = Math.max(0, selectedIndex - columns);
                break;

            case Canvas.DOWN:
                selectedIndex = Math.min(selectedIndex + columns, items.length - 1);
                break;

            case Canvas.LEFT:
                selectedIndex = Math.max(0, selectedIndex - 1);
                break;

            case Canvas.RIGHT:
                selectedIndex = Math.min(selectedIndex + 1, items.length - 1);
                break;

            case Canvas.FIRE:
                finish(false);
                return;

            default: return;
        }

        // Adjust topRow.
        int selectedRow = selectedIndex / columns;
        // Scrolls so the selected row stays in view; the second test means selectedRow >= topRow +
        // visibleRows. For example, with visibleRows 4 and topRow 0, moving to row 4 sets topRow
        // to 1.
        if(selectedRow < topRow) topRow = selectedRow;
        else if((selectedRow - visibleRows) > (topRow - 1)) topRow = selectedRow - visibleRows + 1;

        // Repaint.
        repaint();
    }

    public final void paint(Graphics g)
    {
        // Start by clearing the screen.
        g.setColor(this.backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        if(items == null) return;

        // Set the color and font.
        g.setColor(this.foregroundColor);
        g.setFont(font);

        // Draw visible icons.
        int x = gapX;
        int y = gapY;
        // Drawing starts at the first item of topRow and runs to the last item; cells past the
        // bottom edge simply fall outside the canvas.
        for(int i = topRow * columns; i < items.length; i++)
        {
            // Determine which column.
            int column = i % columns;

            // Figure out x/y and render.
            if(selectedIndex == i)
            {
                g.setColor(selectedBackgroundColor);
                // The fill and border are 3 pixels smaller than the cell, which leaves a margin in
                // addition to the gap.
                g.fillRect(x, y, cellWidth - 3, cellHeight - 3);
                g.setColor(selectedBorderColor);
            }
            else
            {
                g.setColor(normalBorderColor);
            }

            // Draw the rectangle border.
            g.drawRect(x, y, cellWidth - 3, cellHeight - 3);

            // Draw the string label.
            if(selectedIndex == i)
            {
                g.setColor(selectedTextColor);
            }
            else
            {
                g.setColor(normalTextColor);
            }
            g.drawString(items[i], x + (cellWidth / 2), y + 2, Graphics.TOP | Graphics.HCENTER);

            // Advance.
            if(column == this.columns - 1)
            {
                // After the last column, drawing wraps to the left edge and moves down one row.
                // The stride cellWidth + gapX is the same one pointerPressed divides by.
                x = gapX;
                y += cellHeight + gapY;
            }
            else
            {
                x += cellWidth + gapX;
            }
        }

        // Draw scroll arrows.
        if(topRow > 0) g.fillTriangle(getWidth() - 2, 12, getWidth() - 12, 12, getWidth() - 7, 2);
        // Shows the down arrow when the rows, counting a part-filled last one, run past the last
        // visible row. For example, 10 items, 3 columns, visibleRows 2 and topRow 0 give 4 > 2, so
        // the arrow shows; 9 items with visibleRows 3 give 3 > 3, so it does not.
        if(((items.length + columns - 1) / columns) > (topRow + visibleRows))
        {
            g.fillTriangle(getWidth() - 2, getHeight() - 12, getWidth() - 12, getHeight() - 12, getWidth() - 7, getHeight() - 2);
        }
    }

    public final void commandAction(Command c, Displayable d)
    {
        // Check which command.
        if(c == okCommand)
        {
            finish(false);
        }
        else if(c == cancelCommand)
        {
            finish(true);
        }
    }

    private void finish(boolean cancel)
    {
        // A selection copies the chosen value, while Cancel clears result to null so the listener
        // can tell the two apart.
        if(!cancel)
        {
            result = values[selectedIndex];
        }
        else
        {
            result = null;
        }

        if(listener != null) listener.screenDone(this);
    }
}
