/*
 * Callbacks a session uses on its owner: tunnel opened, reporting errors, sending bytes, checking host-key
 * records, setting the title, and supplying credentials or prompted input.
 */
package unnamed;

public interface Host
{
    void tunnelOpened();
    void reportError(String message, Exception jex, boolean finished);
    void onTunnelData(byte bytes[]);
    boolean acceptHostKey(String description, byte key[]);
    void setTitle(String title);
    String getUsername();
    String getUser();
    String getPassword();
    String getDomain();
    String[] promptFields(String title, String caption, String items[], boolean masks[]);
}
