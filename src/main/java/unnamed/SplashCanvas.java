/*
 * Full-screen splash that paints a background, an optional white header band, the owner's title
 * wrapped beside an icon and, unless the paid setting is true, an expiry footer. It is dismissed
 * by the OK command, a pointer release, most key presses, or a timer that fires 5 seconds after
 * each showNotify unless hideNotify cancels it first. dismiss clears visible under a lock and calls
 * owner.checkPassword only if it was true, so the first trigger wins and later ones do nothing.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements CommandListener
{
    private BaseMidlet owner;

    /**
     * An image that fails to load stays null; paint skips it and lays out as if it were absent,
     * with the icon counted as 0 wide.
     */
    private Image backgroundImage;
    private Image headerImage;
    private Image iconImage;

    private static final Command okCommand =
        new Command(
            LocalizedStrings.getString(3),
            Command.OK, 1);

    public boolean visible = false;

    private Timer timer;

    public SplashCanvas(final BaseMidlet owner)
    {
	this.owner = owner;

	this.setFullScreenMode(true);

	// Each image has its own try, so one missing resource does not stop the others loading.
	try
	{
	    this.backgroundImage = Image.createImage("/img/eldano_bg_nokia.png");
	}
	catch(final IOException e)
	{}

	try
	{
	    this.iconImage = Image.createImage("/img/icon_splash.png");
	}
	catch(final IOException e)
	{}

	try
	{
	    this.headerImage = Image.createImage("/img/eldano.png");
	}
	catch(final IOException e)
	{}

	this.addCommand(okCommand);
	this.setCommandListener(this);
    }

    /**
     * Greedy wrap on single spaces: a word joins the line while the joined width stays below
     * maxWidth; otherwise the line is stored and the word starts the next. A word wider than
     * maxWidth still gets a line of its own. With "a b c", if "a b" fits and "a b c" does not, the
     * result is "a b" then "c".
     */
    public static Vector wrapText(final int maxWidth, final Font font, final String text)
    {
        final Vector lines = new Vector();
        final WordTokenizer tokenizer = new WordTokenizer(text, " ", false);

        String line = tokenizer.next();
        String initial = line;

        String next;

        while((next = tokenizer.next()) != null)
        {
            final String temp = line + " " + next;
            final int width = font.stringWidth(temp);

            if(width >= maxWidth)
            {
                lines.addElement(line);
                line = next;
            }
            else
                line = temp;
        }

        // Adding the last line after the loop means the result is never empty.
        lines.addElement(line);

        return lines;
    }

    public final void paint(final Graphics g)
    {
	if(this.backgroundImage != null)
	    g.drawImage(
		this.backgroundImage,
		this.getWidth() / 2,
		this.getHeight() / 2,
		Graphics.HCENTER | Graphics.VCENTER);

	int topOffset = 0;

	if(this.headerImage != null)
	{
	    g.setColor(0xFFFFFF);
	    g.fillRect(
		0,
		0,
		this.getWidth(),
		this.headerImage.getHeight() + 4);

	    g.drawImage(
		this.headerImage,
		this.getWidth() / 2,
		2,
		Graphics.HCENTER | Graphics.TOP);

	    // topOffset is the band height, header plus 2 pixels above and below, and the title block
	    // centres in the height beneath it.
	    topOffset = this.headerImage.getHeight() + 4;
	}

	final int centerLanguageHeight = this.getHeight() - topOffset;
        final int iconWidth = iconImage != null ? iconImage.getWidth() : 0;
        final String title = this.owner.title;

	g.setColor(0x000000);

	final Font titleFont =
	    Font.getFont(
		Font.FACE_PROPORTIONAL,
		Font.STYLE_BOLD,
		Font.SIZE_LARGE);

	g.setFont(titleFont);

        final Vector lines =
            wrapText(this.getWidth() - iconWidth - 20, titleFont, title);
        int maxWidth = 0;

        for(int i=0; i<lines.size(); ++i)
            maxWidth = Math.max(titleFont.stringWidth((String) (lines.elementAt(i))), maxWidth);

	// Centres the icon, 20-pixel gap and widest line: screen 240, icon 40 and text 120 give (240 -
	// 120 - 40 - 20) / 2 = 30, and Math.max keeps it from going negative when the block is wider
	// than the screen.
	final int x = Math.max(
	    0,
            this.getWidth() - maxWidth - iconWidth - 20) / 2;

	if(this.iconImage != null)
	{
	    g.drawImage(
		this.iconImage,
		x,
		topOffset + centerLanguageHeight / 2,
		Graphics.VCENTER | Graphics.LEFT);
	}

        // Starts half the block's height above the centre, with each line taking font height plus
        // 10 pixels.
        int nextY =
            topOffset
            + centerLanguageHeight / 2
            - ((titleFont.getHeight() + 10) * lines.size()) / 2;

        for(int i=0; i<lines.size(); ++i)
	{
            final String line = (String) (lines.elementAt(i));

            // Lines are centred on the midpoint of the widest line, so shorter ones sit centred
            // under it.
            g.drawString(
                line,
                this.iconImage != null ?
                    x + iconWidth + 20 + maxWidth / 2 :
                    x + maxWidth / 2,
                nextY,
                Graphics.HCENTER | Graphics.TOP);

            nextY += titleFont.getHeight() + 10;
	}

        if(!SettingsStore.getBoolean("paid", false))
        {
            // Draw the expiry date message, split over two lines if it is
            // too wide for the screen.
            final long expiryTime =
                SettingsStore.getLong("expiry", -1);
            
            final String message;
            final String date;

            // A missing or non-positive expiry gives string 83 with no date; otherwise string 84
            // takes the formatted date.
            if(expiryTime <= 0)
            {
                message = LocalizedStrings.getString(83);
                date = null;
            }
            else
            {
                date = formatDate(new Date(expiryTime));
                message = LocalizedStrings.getStringWithArg(84, date);
            }

            // Size 0 is Font.SIZE_MEDIUM; the small size is tried if the message is too wide.
            Font expiryFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 0);

            g.setFont(expiryFont);

            if(expiryFont.stringWidth(message) > this.getWidth())
            {
                expiryFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                g.setFont(expiryFont);
            }

            // One line is used when the message fits or there is no date to split off. Otherwise
            // string 84 with an empty argument goes above the date, in a band two lines high.
            if(expiryFont.stringWidth(message) < this.getWidth() || date == null)
            {
                final int height = expiryFont.getHeight() + 2;

                g.setColor(0);
                g.fillRect(0, this.getHeight() - height, this.getWidth(), height);
                g.setColor(0xFFFFFF);
                g.drawString(message, this.getWidth() / 2, this.getHeight() - height + 1, Graphics.HCENTER | Graphics.TOP);                
            }
            else
            {
                final int height = expiryFont.getHeight() * 2 + 3;

                g.setColor(0);
                g.fillRect(0, this.getHeight() - height, this.getWidth(), height);
                g.setColor(0xFFFFFF);
                g.drawString(
                    LocalizedStrings.getStringWithArg(84, ""),
                    this.getWidth() / 2,
                    this.getHeight() - height + 1,
                    Graphics.HCENTER | Graphics.TOP);

                g.drawString(date, this.getWidth() / 2,
                             this.getHeight() - height + expiryFont.getHeight() + 1,
                             Graphics.HCENTER | Graphics.TOP);                
            }
        }
    }

    /**
     * Gives year/month/day without zero padding; Calendar months count from 0, so month index 2
     * prints as 3.
     */
    public static String formatDate(final Date date)
    {
        final Calendar calendar = Calendar.getInstance();
        
        calendar.setTime(date);

        final int hours = calendar.get(Calendar.HOUR);
        final int minutes = calendar.get(Calendar.MINUTE);
        final int am = calendar.get(Calendar.AM_PM);
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);

        return
            year + "/" +
            (month + 1) + "/" +
            day;
    }

    private void dismiss()
    {
        final boolean first;
        synchronized(this)
        {
            first = this.visible;
            this.visible = false;
        }
        if(first)
        {
            this.owner.checkPassword();
        }
    }

    public final void commandAction(final Command c, final Displayable d)
    {
	if(c == this.okCommand)
	    this.dismiss();
    }

    public final void pointerReleased(final int x, final int y)
    {
        this.dismiss();
    }

    public final void keyPressed(final int keyCode)
    {
        if(keyCode == '8' || keyCode == '!')
        {
            // Hidden keys: reset the settings store and redraw
            SettingsStore.reset();
            this.repaint();
        }
        else
            this.dismiss();
    }

    public final void showNotify()
    {
        this.visible = true;

        this.timer = new Timer();

        this.timer.schedule(
            new TimerTask()
            { public final void run() { onTimeout(SplashCanvas.this); } },
            5000);
    }

    public final void hideNotify()
    {
        this.visible = false;
        if(this.timer != null) this.timer.cancel();
    }

    /**
     * Called by the timer task, so dismiss runs on the Timer thread rather than the UI event
     * thread.
     */
    public static void
    onTimeout(final SplashCanvas splash)
    {
        splash.dismiss();
    }
}
