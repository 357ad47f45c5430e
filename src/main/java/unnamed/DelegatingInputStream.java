/*
 * Passes every InputStream call straight to the wrapped stream, so a subclass can override just
 * the calls it needs to change.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class DelegatingInputStream extends InputStream {

	private InputStream wrapped;

	public DelegatingInputStream(InputStream wrapped) {
		this.wrapped = wrapped;
	}

	public int read() throws IOException {
		return wrapped.read();
	}
	
	/**
	 * This forwards directly instead of going through read(buf, 0, len), so overriding only the
	 * three-argument read does not affect this method.
	 */
	public int read(byte buf[]) throws IOException {
		return wrapped.read(buf);
	}

	public int read(byte buf[], int off, int len) throws IOException {
		return wrapped.read(buf, off, len);
	}

	public long skip(long n) throws IOException {
		return wrapped.skip(n);
	}

	public int available() throws IOException {
		return wrapped.available();
	}

	public void close() throws IOException {
		wrapped.close();
	}

	public void mark(int readlimit) {
		wrapped.mark(readlimit);
	}

	public void reset() throws IOException {
		wrapped.reset();
	}

	public boolean markSupported() {
		return wrapped.markSupported();
	}
}
