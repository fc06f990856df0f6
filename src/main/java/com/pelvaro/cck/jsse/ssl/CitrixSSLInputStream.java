/*
 * Decrypts TLS application data for CitrixSSLSocket by pulling raw bytes from a lower InputStream
 * and handing them to a native routine keyed by the socket's native context. Every read variant
 * funnels into read(byte[], int, int), which first ensures the handshake is done. It then loops
 * calling decryptInto under the socket's monitor and acts on its status code: refill the internal
 * 8192-byte buffer from the lower stream, renegotiate, report end of stream, or fail. A zero
 * native context seen inside the lock means another thread closed the connection, and the read
 * reports -1.
 */
package com.pelvaro.cck.jsse.ssl;

import com.pelvaro.cck.CCK;
import com.pelvaro.cck.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class CitrixSSLInputStream extends InputStream {
	private final CitrixSSLSocket socket;
	private InputStream lowerStream;
	/**
	 * Raw bytes from the lower stream land here, not in the caller's array; bufferLimit is how
	 * many were read, and bufferPos is compared with it to decide when to refill.
	 */
	private byte[] buffer = new byte[8192];
	private int bufferLimit = 0;
	private int bufferPos = 0;
	/**
	 * Scratch array reused by read() so single-byte reads take the same array path as bulk reads.
	 */
	private byte[] singleByte = new byte[1];

	CitrixSSLInputStream(CitrixSSLSocket socket, InputStream lowerStream) {
		this.socket = socket;
		this.lowerStream = lowerStream;
	}

	private native int decryptInto(long ctx, byte[] buf, int offset, int len);

	@Override
	public int available() {
		// Always 0, since this class does not track how much decrypted data is pending.
		return 0;
	}

	@Override
	public void close() throws IOException {
		// Closes the lower stream only while the native context is live and it has not been closed
		// yet; nulling it makes a second call just log a warning.
		if (0 != socket.getNativeContext() && null != lowerStream) {
			lowerStream.close();
			lowerStream = null;
		} else {
			Debug.logw("SSL context already closed. Doing nothing.");
		}
	}

	@Override
	public synchronized void mark(int readlimit) {
		// not supported
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public int read() throws IOException {
		if (read(singleByte, 0, 1) == 1) {
			// Masking turns a signed byte such as -1 into 255, so data can never be mistaken for
			// end of stream.
			return singleByte[0] & 0xFF;
		}

		return -1;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		if (null == buffer) {
			throw new IllegalArgumentException("buffer is null!");
		}

		return read(buffer, 0, buffer.length);
	}

	@Override
	public int read(byte[] buffer, int offset, int byteCount) throws IOException {
		if (CCK.isDebugEnabled()) {
			Debug.logd("CitrixSSLInputStream.read() trying to read %d bytes...", byteCount);
		}

		if (null == buffer) {
			throw new IllegalArgumentException("read buffer is null!");
		}

		if (byteCount == 0) {
			throw new IllegalArgumentException("byteCount is zero -- no space to read!");
		}

		if ((offset < 0) || (byteCount < 0) || ((offset + byteCount) > buffer.length)) {
			throw new java.lang.IndexOutOfBoundsException(String.format(Locale.US, "offset=%d, count=%d, len=%d", offset, byteCount, buffer.length));
		}

		// Decryption needs a completed handshake, so this runs before any native call.
		socket.ensureHandshaken();

		int rec = 0;
		int olen = 0;

		while (true) {
			// The zero check and decryptInto run under the same socket monitor that the output
			// stream uses for its native calls.
			synchronized (socket) {
				long ctx = socket.getNativeContext();
				if (0 == ctx) {
					Debug.logd("Close was called from another thread, aborting read");
					olen = -1;
					break;
				} else {
					rec = decryptInto(ctx, buffer, offset, byteCount);
					if (CCK.isDebugEnabled()) {
						Debug.logd("processed %d out of %d", bufferPos, bufferLimit);
					}
				}
			}

			// Status -1 means the native side needs more input, and the lower stream is read again
			// only once the local buffer is fully consumed. A lower end of stream resets the
			// buffer and returns -1, and a zero-length lower read returns 0 to the caller.
			if (rec == -1 && bufferPos == bufferLimit) {
				if (CCK.isDebugEnabled()) {
					Debug.logd("reading from lower...");
				}

				// fill the internal record buffer, not the caller's buffer
				bufferLimit = lowerStream.read(this.buffer, 0, this.buffer.length);
				if (CCK.isDebugEnabled()) {
					Debug.logd(bufferLimit + " read from lower");
				}
				if (bufferLimit == -1) {
					bufferLimit = bufferPos = 0;
					olen = -1;
					break;
				}
				if (bufferLimit == 0) {
					break;
				}

				bufferPos = 0;
			} else if (rec == -2) {
				// After renegotiating, rec is still -2, so the loop retries decryption.
				socket.doRenegotiation();
			} else if (rec == -4) {
				bufferLimit = bufferPos = 0;
				olen = -1;
				break;
			} else if (rec < -2) {
				throw new CitrixSSLException("decrypt returned " + rec);
			}

			if (rec >= 0) {
				olen = rec;
				break;
			}
		}

		if (CCK.isDebugEnabled()) {
			Debug.logd("java read returned " + olen);
		}

		return olen;
	}

	@Override
	public synchronized void reset() throws IOException {
		throw new IOException("reset unsupported");
	}

	@Override
	public long skip(long byteCount) throws IOException {
		if (byteCount <= 0) {
			return 0;
		}
		// Skips by reading into a throwaway array, so one read may skip fewer bytes than
		// requested, and end of stream counts as 0 skipped.
		int skipped = read(new byte[(int) byteCount]);
		return skipped < 0 ? 0 : skipped;
	}
}
