/*
 * Decodes rectangles of byte-per-pixel image data from a stream into the inherited pixels rows,
 * with one method per encoding: raw, solid, palette run-length, packed palette, plain run-length
 * and 16x16 tiles. Each method checks the rectangle first, writes only inside it and ends with
 * finishRect. Bad run lengths, palette indices or subrectangles raise IOException.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class BitmapDecoder extends BitmapDecoderBase {
	public BitmapDecoder(int mapWidth, int mapHeight, int screenWidth, int screenHeight) {
		super(mapWidth, mapHeight, screenWidth, screenHeight);
	}

	/**
	 * Rejects negative values, rows beyond the array and any row too short for x plus width, so
	 * the decoders can index pixels[y + row][x + column] without further checks.
	 */
	private void checkRect(int x, int y, int width, int height) throws IOException {
		if(x < 0 || y < 0 || width < 0 || height < 0 || height > this.pixels.length - y) {
			throw new IOException("Rectangle out of bounds");
		}

		int row;
		for(row = y; row < y + height; ++row) {
			if(width > this.pixels[row].length - x) {
				throw new IOException("Rectangle out of bounds");
			}
		}
	}

	/** A read may return fewer bytes than asked (a zlib or socket stream): loop until all came. */
	private static void readFully(InputStream stream, byte[] buffer, int offset, int length) throws IOException {
		while(length > 0) {
			int n = stream.read(buffer, offset, length);
			if(n < 0) {
				throw new IOException("Unexpected end of data");
			}

			offset += n;
			length -= n;
		}
	}

	public final void decodeRaw(int x, int y, int width, int height, InputStream stream) throws IOException {
		Log.write("doing decodeRaw");
		this.checkRect(x, y, width, height);

		int row;
		for(row = 0; row < height; ++row) {
			readFully(stream, this.pixels[(y + row)], x, width);
		}

		this.finishRect(x, y, width, height);
	}

	public final void decodeSolid(int x, int y, int width, int height, InputStream stream) throws IOException {
		Log.write("doing decodeSolid");
		this.checkRect(x, y, width, height);
		// One colour byte fills the whole rectangle.
		byte color = (byte)(stream.read() & 255);
		this.fill(color, x, y, width, height);
	}

	public final void decodePaletteRle(int x, int y, int width, int height, int subencoding, InputStream stream) throws IOException {
		Log.write(new StringBuffer("doing decodePaletteRLE ").append(x).append(",").append(y).toString());
		this.checkRect(x, y, width, height);
		// The subencoding carries the palette size above 128: 130 gives two colours, and anything
		// below 128 is rejected.
		int paletteSize = subencoding - 128;
		if(paletteSize < 0) {
			throw new IOException("Invalid palette size");
		}

		byte[] palette = new byte[paletteSize];
		readFully(stream, palette, 0, paletteSize);
		int total = width * height;
		int pos = 0;
		// pos counts pixels in row-major order within the rectangle: with width 10, pos 23 is row
		// y + 2, column x + 3. End of stream stops decoding early.
		while(pos < total) {
			int value = stream.read();
			if(value == -1) {
			    break;
			}

			// high bit set: a run of one palette colour follows
			if((value >>> 7 & 1) == 1) {
				value &= 127;
				int runLength = 0;
				int next = stream.read();
				while(next == 255) {
					runLength += 255;
					next = stream.read();
				}

				// The run length is each 255 byte plus the final byte plus one: bytes 255, 255, 10
				// give 255 + 255 + 11 = 521. Runs that pass the rectangle's end, or that index
				// outside the palette, are rejected.
				runLength = runLength + (next + 1);
				if(value >= paletteSize || runLength > total - pos) {
					throw new IOException("Invalid RLE data");
				}

				byte color = palette[value];
				int i = 0;
				while(true) {
					if(i >= runLength) {
						break;
					}

					int offset = pos + i;
					this.pixels[offset / width + y][offset % width + x] = color;
					++i;
				}

				pos += runLength;
				continue;
			}

			// Without the high bit, the byte is a single palette index for one pixel.
			if(value >= paletteSize) {
				throw new IOException("Invalid palette index");
			}

			this.pixels[pos / width + y][pos % width + x] = palette[value];
			++pos;
		}

		this.finishRect(x, y, width, height);
	}

	public final void decodePackedPalette(int x, int y, int width, int height, int paletteSize, InputStream stream) throws IOException {
		Log.write("doing decodePackedPalette");
		this.checkRect(x, y, width, height);
		if(paletteSize < 0) {
			throw new IOException("Invalid palette size");
		}

		int size = paletteSize;
		byte[] palette = new byte[size];
		readFully(stream, palette, 0, size);
		int bitsPerPixel = 1;
		int mask = 1;
		// Two colours use one bit per pixel, up to four use two bits, and larger palettes use four
		// bits.
		if(size == 2) {
			bitsPerPixel = 1;
			mask = 1;
		}
		else if(size <= 4) {
			bitsPerPixel = 2;
			mask = 3;
		}
		else {
			bitsPerPixel = 4;
			mask = 15;
		}

		int pixelsPerByte = 8 / bitsPerPixel;
		size = IntMath.ceilDiv(width, pixelsPerByte);
		byte[] rowData = new byte[size];
		int row;
		for(row = 0; row < height; ++row) {
			readFully(stream, rowData, 0, size);
			int column;
			for(column = 0; column < width; ++column) {
				int byteIndex = column / pixelsPerByte;
				// Pixels come from the most significant bits first: at two bits per pixel, column
				// 1 has shift 8 - 2 * 2 = 4.
				int shift = 8 - (column % pixelsPerByte + 1) * bitsPerPixel;
				int index = rowData[byteIndex] >>> shift & mask;
				if(index >= palette.length) {
					throw new IOException("Invalid palette index");
				}

				this.pixels[(y + row)][(x + column)] = palette[index];
			}
		}

		this.finishRect(x, y, width, height);
	}

	public final void decodeRle(int x, int y, int width, int height, InputStream stream) throws IOException {
		Log.write("doing decodeRLE");
		this.checkRect(x, y, width, height);

		// Each run is a colour byte followed by the same length encoding as the palette runs; runs
		// continue until width * height pixels are written, and end of data is rejected.
		int total = width * height;
		int runLength;
		int pos;
		for(pos = 0; pos < total; pos += runLength) {
			byte color = (byte)(stream.read() & 255);
			runLength = 0;
			int next = stream.read();
			while(next == 255) {
				runLength += 255;
				next = stream.read();
			}

			runLength = runLength + (next + 1);
			if(next < 0 || runLength > total - pos) {
				throw new IOException("Invalid RLE data");
			}

			int i = 0;
			while(i < runLength) {
				int offset = pos + i;
				this.pixels[offset / width + y][offset % width + x] = color;
				++i;
			}
		}

		this.finishRect(x, y, width, height);
	}

	public final void decodeHextile(int x, int y, int width, int height, CountingInputStream stream) throws IOException {
		Log.write("Doing decodeHextile");
		this.checkRect(x, y, width, height);
		// Background and foreground carry over from tile to tile, so a tile that omits them reuses
		// the previous tile's colours.
		int background = 0;
		int foreground = 0;
		int tilesX = IntMath.ceilDiv(width, 16);
		int tilesY = IntMath.ceilDiv(height, 16);
		int tileRow = 0;
		while(tileRow < tilesY) {
			int tileY = tileRow * 16;
			int tileHeight = 16;
			// The last tile row takes height % 16, so height 35 leaves 3 rows; a zero remainder,
			// as with height 32, means a full 16.
			if(tileRow == tilesY - 1) {
				tileHeight = height % 16;
			}

			if(tileHeight == 0) {
				tileHeight = 16;
			}

			tileRow = tileRow + 1;
			int tileColumn;
			for(tileColumn = 0; tileColumn < tilesX; tileColumn = tileColumn + 1) {
				int tileX = tileColumn * 16;
				int tileWidth = 16;
				if(tileColumn == tilesX - 1) {
					tileWidth = width % 16;
				}

				if(tileWidth == 0) {
					tileWidth = 16;
				}

				// Subencoding bits: 1 means a raw tile, 2 a new background, 4 a new foreground, 8
				// a subrectangle count follows, and 16 each subrectangle carries its own colour.
				int subencoding = stream.read();
				if((subencoding & 1) == 1) {
					// raw tile
					int row;
					for(row = 0; row < tileHeight; ++row) {
						readFully(stream, this.pixels[y + tileY + row], x + tileX, tileWidth);
					}
				}
				else {
					int subrectCount = 0;
					boolean subrectsColoured = false;
					if((subencoding & 2) == 2) {
						background = stream.readByte();
					}

					if((subencoding & 4) == 4) {
						foreground = stream.readByte();
					}

					if((subencoding & 8) == 8) {
						subrectCount = stream.read();
					}

					if((subencoding & 16) == 16) {
						subrectsColoured = true;
					}

					int row;
					// Non-raw tiles are first filled with the background, then the subrectangles
					// are painted over it.
					for(row = 0; row < tileHeight; ++row) {
						int column;
						for(column = 0; column < tileWidth; ++column) {
							this.pixels[(y + tileY + row)][(x + tileX + column)] = ((byte)(background & 255));
						}
					}

					int subrect;
					for(subrect = 0; subrect < subrectCount; ++subrect) {
						byte color = (byte)(foreground & 255);
						if(subrectsColoured) {
							color = stream.readByte();
						}

						int position = stream.read();
						int size = stream.read();
						// Position and size each pack two nibbles, and the size nibbles store one
						// less than the real size, so a size byte of 0x21 means width 3 and height
						// 2.
						int subX = position >>> 4 & 15;
						int subY = position & 15;
						int subWidth = (size >>> 4 & 15) + 1;
						int subHeight = (size & 15) + 1;
						if(subX + subWidth > tileWidth || subY + subHeight > tileHeight) {
							throw new IOException("Subrectangle out of bounds");
						}

						int subRow;
						for(subRow = subY; subRow < subY + subHeight; ++subRow) {
							int subColumn;
							for(subColumn = subX; subColumn < subX + subWidth; ++subColumn) {
								this.pixels[(y + tileY + subRow)][(x + tileX + subColumn)] = color;
							}
						}
					}
				}
			}
		}

		this.finishRect(x, y, width, height);
	}
}
