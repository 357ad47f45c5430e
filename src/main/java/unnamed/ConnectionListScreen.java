/*
 * Shows the main list of saved connections. The Vector connections and the List rows are kept
 * parallel, so row i always shows connection i. Every add, replace and delete changes both at the
 * same index, then rewrites the whole set to SettingsStore under NumConnections and Connection-0,
 * Connection-1 and so on. commandAction handles the menu: connecting starts an RDP or VNC session
 * for the selected entry, new and edit open ConnectionEditForm with this screen and the shared
 * Vector, and the other commands show dialogs or forms. Connect, Edit and Delete appear only while
 * the list is non-empty.
 */
package unnamed;

import com.eldano.mobiledesktop.MobileDesktop;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class ConnectionListScreen extends List implements CommandListener
{
    // Menu commands.
    private Command connectCommand;
    private Command newCommand;
    private Command editCommand;
    private Command deleteCommand;
    private Command optionsCommand;
    private Command infoCommand;
    private Command usageCommand;
    private Command backCommand;
    private Command resetUsageCommand;
    private Command settingsCommand;
    private Command upgradeCommand;
    private Command purchasedCommand;
    private Command helpCommand;
    private Command exitCommand;

    // Connection list.
    private Vector connections;
    
    // Connection icons.
    private Image vncIcon;
    private Image rdpIcon;
    
    // MIDlet handle.
    private MobileDesktop midlet;

    public ConnectionListScreen(MobileDesktop midlet)
    {
        // The title is localized string 112. IMPLICIT makes the select key fire the select
        // command, which is later set to Connect.
        super(LocalizedStrings.getString(112), List.IMPLICIT);

        // First and foremost, we're going to cache a reference to our controller.
        this.midlet = midlet;

        // Attempt to load connection icons.
        try
        {
            // A placeholder row is added only so getFont(0) has an element to query. The icons are
            // scaled to that font's height minus 3, then the placeholder is removed. If loading
            // fails, the placeholder is removed all the same and the icons not loaded stay null, so
            // rows are shown without images.
            append("blah", null);
            int height = getFont(0).getHeight() - 3;
            rdpIcon = ImageUtil.scaleToHeight(Image.createImage("/img/rdp.png"), height);
            vncIcon = ImageUtil.scaleToHeight(Image.createImage("/img/vnc.png"), height);
            delete(0);
        }
        catch(Exception jex)
        {
            if(size() > 0) delete(0);
        }

        // Next, we'll load up the list of hosts.  First, we will build the menu items.
        connectCommand = new Command(LocalizedStrings.getString(113), Command.ITEM, 1);
        newCommand = new Command(LocalizedStrings.getString(114), Command.ITEM, 2);
        addCommand(newCommand);
        editCommand = new Command(LocalizedStrings.getString(115), Command.ITEM, 3);
        deleteCommand = new Command(LocalizedStrings.getString(116), Command.ITEM, 4);
        optionsCommand = new Command(LocalizedStrings.getString(117), Command.SCREEN, 5);
        addCommand(optionsCommand);
        usageCommand = new Command(LocalizedStrings.getString(118), Command.SCREEN, 6);
        addCommand(usageCommand);
        // Back and reset-usage belong to the usage alert built in showDataUsage; that alert routes
        // them to this same listener.
        backCommand = new Command(LocalizedStrings.getString(3), Command.OK, 1);
        resetUsageCommand = new Command(LocalizedStrings.getString(5), Command.SCREEN, 2);
        infoCommand = new Command(LocalizedStrings.getString(119), Command.SCREEN, 7);
        addCommand(infoCommand);
        upgradeCommand = new Command(LocalizedStrings.getString(17), Command.SCREEN, 8);
        purchasedCommand = new Command(LocalizedStrings.getString(214), Command.SCREEN, 8);
        // Only one of Upgrade and Purchased is shown, chosen by the stored paid flag; both have
        // priority 8.
        if(!SettingsStore.getBoolean("paid", false))
        {
            addCommand(upgradeCommand);
        }
        else
        {
            addCommand(purchasedCommand);
        }

        helpCommand = new Command(LocalizedStrings.getString(216), Command.SCREEN, 9);
        addCommand(helpCommand);
        settingsCommand = new Command(LocalizedStrings.getString(120), Command.SCREEN, 10);
        addCommand(settingsCommand);
        exitCommand = new Command(LocalizedStrings.getString(8), Command.EXIT, 11);
        addCommand(exitCommand);

        // Get ourselves a proper listener.
        setCommandListener(this);

        // Load existing connections.
        loadConnections();
    }

    /**
     * Drops Upgrade once the paid flag is set; this method does not add Purchased.
     */
    public final void removeUpgradeCommand()
    {
        if(SettingsStore.getBoolean("paid", false)) removeCommand(upgradeCommand);
    }

    public final void commandAction(Command c, Displayable d)
    {
        ConnectionSettings selectedConnection;
        VncConnection vnc;
        RdpClient rdp;
        ConfirmDialog dialog;

        // Check for the commands we care about.
        if(c == connectCommand)
        {
            // Open the connection.
            selectedConnection = (ConnectionSettings)connections.elementAt(getSelectedIndex());

            // Determine the connection type: 1 is RDP, anything else VNC.
            if(selectedConnection.protocol == 1)
            {
                // RDP
                rdp = new RdpClient(selectedConnection);
                rdp.connect();
            }
            else
            {
                // VNC
                vnc = new VncConnection(selectedConnection, this.connections);
                vnc.startConnect();
            }
        }
        else if(c == newCommand)
        {
            // Create a default settings.
            ConnectionEditForm connectionEditForm = new ConnectionEditForm(null, this.connections, this);
            MobileDesktop.setDisplay(connectionEditForm);
        }
        else if(c == editCommand)
        {
            // Edit the selected connection.
            selectedConnection = (ConnectionSettings)connections.elementAt(getSelectedIndex());
            ConnectionEditForm connectionEditForm = new ConnectionEditForm(selectedConnection, this.connections, this);
            MobileDesktop.setDisplay(connectionEditForm);
        }
        else if(c == deleteCommand)
        {
            // Make sure they want to delete the item.
            dialog = new ConfirmDialog(LocalizedStrings.getString(121))
            {
                // Nothing is deleted until the user confirms, and both outcomes return to the main
                // canvas.
                public final void onConfirm()
                {
                    deleteSelected();
                    MobileDesktop.showMainCanvas();
                }

                public final void onCancel()
                {
                    MobileDesktop.showMainCanvas();
                }
            };
            MobileDesktop.setDisplay(dialog);
        }
        else if(c == optionsCommand)
        {
            // Show the options form.
            SettingsForm settings = new SettingsForm();
            MobileDesktop.setDisplay(settings);
        }
        else if(c == usageCommand)
        {
            // Show data usage.
            showDataUsage();
        }
        else if(c == backCommand)
        {
            // Return to main list.
            MobileDesktop.setDisplay(this);
        }
        else if(c == resetUsageCommand)
        {
            // Reset data usage.
            SettingsStore.putLong("DataUsageTotal", 0L);
            // Together with the total just zeroed, this restarts the usage period at the current
            // time.
            SettingsStore.putDate("DataUsageStart", new Date());

            // Return to main list.
            MobileDesktop.setDisplay(this);
        }
        else if(c == infoCommand)
        {
            // A form with a single text. Its listener returns to the main canvas whatever command
            // fires.
            Form f = new Form(LocalizedStrings.getString(122));
            f.append(LocalizedStrings.getString(188));
            f.addCommand(new Command(LocalizedStrings.getString(0), Command.CANCEL, 1));
            f.setCommandListener(new CommandListener()
            {
                public final void commandAction(Command c, Displayable d)
                {
                    MobileDesktop.showMainCanvas();
                }
            });
            MobileDesktop.setDisplay(f);
        }
        else if(c == settingsCommand)
        {
            // Show the settings screen.
            SettingsScreen screen = new SettingsScreen(this.midlet, new ScreenListener()
            {
                // The settings screen reports completion through this listener, which simply
                // returns to the main canvas.
                public final void screenDone(Displayable disp)
                {
                    MobileDesktop.showMainCanvas();
                }
            });
            MobileDesktop.setDisplay(screen);
        }
        else if(c == upgradeCommand)
        {
            // Show upgrade screen.
            ActivationScreen activationScreen = new ActivationScreen(this.midlet);
            MobileDesktop.setDisplay(activationScreen);
        }
        else if(c == purchasedCommand)
        {
            // Show purchase screen.
            this.midlet.showPurchaseScreen();
        }
        else if(c == helpCommand)
        {
            // Show help.
            this.midlet.showHelp();
        }
        else if(c == exitCommand)
        {
            // Exit the application.
            this.midlet.notifyDestroyed();
        }
    }

    private void showDataUsage()
    {
        // Fills localized string 123 with the formatted stored total and the period start date.
        // The FOREVER timeout keeps the alert up until Back or Reset is chosen.
        Alert alert = new Alert(LocalizedStrings.getString(112), LocalizedStrings.getStringWithArgs(123, MapCanvas.formatSize(SettingsStore.getLong("DataUsageTotal", 0L)), SettingsStore.getDate("DataUsageStart").toString()), null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        alert.addCommand(this.backCommand);
        alert.addCommand(this.resetUsageCommand);
        alert.setCommandListener(this);
        MobileDesktop.setDisplay(alert);
    }

    public final void addConnection(ConnectionSettings conn)
    {
        int i;
        // Scans for the first stored name that sorts after the new one, using String.compareTo,
        // which is case-sensitive and compares by character code. For example, Alpha, Gamma and a
        // new Beta give i = 1. A new name equal to an existing one goes after it.
        for(i = 0; i < connections.size(); i++)
            if(((ConnectionSettings)connections.elementAt(i)).name.compareTo(conn.name) > 0)
                break;

        // Add the new connection; protocol 0 shows the VNC icon, others the RDP icon.
        connections.insertElementAt(conn, i);
        // Using the same index in both structures keeps row i matched to connection i.
        insert(i, conn.name, conn.protocol == 0 ? vncIcon : rdpIcon);
        // Going from empty to one entry is the point at which the item commands become usable.
        if(connections.size() == 1)
        {
            // Add commands.
            addCommand(connectCommand);
            addCommand(editCommand);
            addCommand(deleteCommand);
            setSelectCommand(connectCommand);
        }

        // Persist.
        persistConnections();

        // Set the selected index.
        setSelectedIndex(i, true);
    }

    /**
     * Removes the selected entry and re-adds the edited one in sorted order, so a renamed
     * connection may move. Removing from the Vector does not change the List selection, so both
     * getSelectedIndex calls see the same index; these two lines must stay in this order.
     */
    public final void replaceConnection(ConnectionSettings conn)
    {
        // Delete the old one.
        connections.removeElementAt(getSelectedIndex());
        delete(getSelectedIndex());

        // Add the new one.
        addConnection(conn);
    }

    /**
     * As in replaceConnection, the Vector is trimmed before the List, so both calls read the same
     * selected index.
     */
    public final void deleteSelected()
    {
        // Delete the selected item.
        connections.removeElementAt(getSelectedIndex());
        delete(getSelectedIndex());
        // With the last entry gone, the commands that need a selection are withdrawn and the
        // select key no longer connects.
        if(connections.size() == 0)
        {
            // Remove the commands.
            removeCommand(connectCommand);
            removeCommand(editCommand);
            removeCommand(deleteCommand);
            setSelectCommand(null);
        }

        // Persist the stuff.
        persistConnections();
    }

    private void loadConnections()
    {
        // Create the collection.
        connections = new Vector();

        // Load connections.
        int numberOfConnections = SettingsStore.getInt("NumConnections", 0);
        for(int i = 0; i < numberOfConnections; i++)
        {
            ConnectionSettings connection = new ConnectionSettings();
            // Entries are read back in the order saveConnections wrote them, which is the sorted
            // Vector order.
            connection.load(SettingsStore.getBytes("Connection-" + i, (byte[])null));
            connections.addElement(connection);
            append(connection.name, connection.protocol == 0 ? vncIcon : rdpIcon);
        }

        // Add the menu items if necessary.
        if(numberOfConnections > 0)
        {
            // An initially empty list gets these commands later, from addConnection.
            addCommand(connectCommand);
            addCommand(editCommand);
            addCommand(deleteCommand);
            setSelectCommand(connectCommand);
        }
    }

    private void persistConnections()
    {
        saveConnections(connections);
    }

    /**
     * Static and driven only by the Vector passed in, so it needs no screen instance. When the
     * list shrinks, keys from Connection-n upward are not removed, but loading never reads past
     * NumConnections.
     */
    public static void saveConnections(Vector connections)
    {
        // Persist the number of connections.
        SettingsStore.putInt("NumConnections", connections.size());
        for(int i = 0; i < connections.size(); i++)
        {
            ConnectionSettings conn = (ConnectionSettings)connections.elementAt(i);
            SettingsStore.putBytes("Connection-" + i, conn.toBytes());
        }
    }

}
