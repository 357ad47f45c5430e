/*
 * Walks a buffer of update orders, each starting with a one-byte type and a two-byte length, and
 * hands each one to the matching handler in the superclass or in BitmapOrderHandler. When a header
 * is present it is skipped, and the remaining bytes are copied, decrypted by SecurityLayer and
 * written back before the orders are read.
 */
package unnamed;

/*
 * Handles incoming RDP5 orders.
 */
public final class OrderProcessor extends BaseOrderHandler
{
	public OrderProcessor(FragmentBuffer buffer) {
		super(buffer);
	}

	/**
	 * Always uses the seven-byte header form.
	 */
	public final void processOrders(BufferStream stream, boolean hasHeader) throws ProtocolException2, ConnectException, ProtocolException {
		processOrdersCompressed(stream, hasHeader, false);
	}

	private void processOrdersCompressed(BufferStream segmentStream, boolean hasHeader, boolean lowFragment)
			throws ProtocolException2, ConnectException, ProtocolException {
		Log.write("Processing RDP 5 order");
		if (hasHeader)
		{
			// skip the header and pass the remaining data on
			if (lowFragment)
				segmentStream.skip(6);
			else
				segmentStream.skip(7);

			byte buffer[] = new byte[segmentStream.end - segmentStream.position];
			segmentStream.readRange(buffer, 0, segmentStream.position, buffer.length);

			SecurityLayer.decrypt(buffer);
			segmentStream.putBytes(buffer, 0, segmentStream.position, buffer.length);
		}
		while (segmentStream.position < segmentStream.limit)
		{
			int orderType = segmentStream.readByte();
			int orderLength = segmentStream.readUnsignedShort();
			// This is computed before any handler runs, so the seek at the end of the loop lands
			// on the next order however much the handler consumed; unknown and ignored types are
			// skipped the same way.
			int nextOrder = segmentStream.position + orderLength;
			Log.write((new StringBuffer("RDP5: type = ")).append(orderType).toString());
			switch (orderType)
			{
				case 0: // '\0'
					// Type 0 reads one more short and passes the order's end offset, so the
					// decoder knows where the order stops.
					int extra = segmentStream.readUnsignedShort();
					BitmapOrderHandler.decode(segmentStream, nextOrder, extra);
					break;

				case 5: // '\005'
					handleNullPointer();
					break;

				case 9: // '\t'
					handleColourPointer(segmentStream);
					break;

				case 10: // '\n'
					handleCachedPointer(segmentStream);
					break;

				case 1: // '\001'
					segmentStream.skip(2);
					handleBitmapUpdate(segmentStream);
					break;

				case 2: // '\002'
					segmentStream.skip(2);
					handlePaletteUpdate(segmentStream);
					break;

				case 3: // '\003'
				case 6: // '\006'
					break;

				default:
					Log.write((new StringBuffer("Unimplemented RDP5 opcode ")).append(orderType).toString());
					break;
			}
			segmentStream.seek(nextOrder);
		}

	}

}
