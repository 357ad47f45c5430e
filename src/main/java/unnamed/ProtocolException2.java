/*
 * Thrown when the server ends the session on purpose: an MCS disconnect ultimatum, a licensing
 * error or a logon failure; the message says why.
 */
package unnamed;

import java.io.IOException;

public class ProtocolException2 extends IOException
{
    public ProtocolException2(String message)
    {
        super(message);
    }
}
