/*
 * Thrown when the server sends RDP data this client cannot read (a wrong PDU type, length or
 * value during the connection sequence or in an update).
 */
package unnamed;

import java.io.IOException;

public class ProtocolException extends IOException
{
    public ProtocolException(String message)
    {
        super(message);
    }
}
