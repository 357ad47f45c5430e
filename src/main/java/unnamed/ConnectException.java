/*
 * Thrown when the connection to the RDP server cannot be set up: the server refuses the X.224
 * connection, the MCS connect or a channel join, or sends no usable security data.
 */
package unnamed;

import java.io.IOException;

public class ConnectException extends IOException
{
    public ConnectException(String message)
    {
        super(message);
    }
}
