/*
 * Static holders through which the live connection, screens, order processor and session are
 * shared.
 */
package unnamed;

public final class SessionState {
	public static ChannelConnection rdpConnection;
	public static CanvasScreen sessionHandler;
	public static OrderProcessor orderProcessor;
	public static CanvasScreen mainCanvas;
	public static RdpSession session;

}
