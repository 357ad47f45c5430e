/*
 * Holds the process-wide connection settings as static fields that other code reads and writes
 * directly, so every part of the program shares one set of values. The static block loads the
 * defaults when the class is first used. The three fields declared after it get their initial
 * values afterwards, in textual order. Colour depth and bytes per pixel must stay in step, so
 * depth changes should go through setColorDepth rather than the field.
 */
package unnamed;

/*
 * Holds the configuration options. All options are contained in static fields
 */
public final class GlobalOptions
{
    public GlobalOptions()
    {
    }

    /**
     * Rounds the depth up to whole bytes: 15 gives (15 + 7) / 8 = 2, 24 gives 3 and 8 gives 1.
     */
    public static void setColorDepth(int depth)
    {
        colorDepth = depth;
        bytesPerPixel = (colorDepth + 7) / 8;
    }

    public static int keyboardLocale;
    public static boolean sendMouseMotion;
    public static String username;
    public static String password;
    public static String domain;
    public static String serverAddress;
    public static String clientName;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean useSsh;
    public static int bytesPerPixel;
    public static int sequenceNumber;
    public static boolean compression;
    public static boolean bitmapCache;
    public static boolean encryption;
    /**
     * sshPassword and sshPort get no default in the static block, so they start as null
     * and 0.
     */
    public static String sshPassword;
    public static int sshPort;
    public static int colorDepth;
    public static boolean persistentCache;
    public static boolean consoleMode;
    public static boolean fastPath;
    public static boolean soundEnabled;
    public static boolean autoLogon;
    public static boolean ignoreCertificate;
    public static String sshHost;
    public static int serverPort;
    public static boolean redirectDrives;

    static  {
        keyboardLocale = 1033;
        sendMouseMotion = false;
        username = "Administrator";
        password = "";
        domain = "";
        serverAddress = "";
        clientName = "";
        screenWidth = 800;
        screenHeight = 600;
        useSsh = false;
        colorDepth = 24;
        bytesPerPixel = (24 + 7) / 8;
        sequenceNumber = 0;
        compression = false;
        bitmapCache = false;
        encryption = true;
        serverPort = 3389;
        persistentCache = true;
        consoleMode = false;
        autoLogon = false;
        ignoreCertificate = false;
        soundEnabled = true;
        fastPath = true;
        redirectDrives = false;
    }

	public static String sshUser;
	public static int requestedFeatures = BaseOrderHandler.FLAG_E | BaseOrderHandler.FLAG_F	| BaseOrderHandler.FLAG_B | BaseOrderHandler.FLAG_C | BaseOrderHandler.FLAG_A;
	public static String clientDirectory = "";
}
