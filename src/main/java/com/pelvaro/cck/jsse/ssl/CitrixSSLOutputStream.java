/*
 * Encrypts caller data for CitrixSSLSocket into TLS records and writes them to a lower
 * OutputStream. write splits large inputs into chunks sized below the 16384-byte record limit and
 * passes each chunk to writeRecords. writeRecords calls the native encryptData under the socket's
 * monitor, writes the output from the shared outBuffer, and releases the socket's pending context
 * after each pass. close asks the native side for a closing record, sends it, and closes the lower
 * stream. chunkLength carries a negative native result out of writeRecords so it can be raised as
 * CitrixSSLException.
 */
package com.pelvaro.cck.jsse.ssl;

import com.pelvaro.cck.CCK;
import com.pelvaro.cck.Debug;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public class CitrixSSLOutputStream extends OutputStream {
	/**
	 * 16384, the largest plaintext a TLS record may carry; it is also the size of outBuffer.
	 */
	public static final int MAX_TLS_RECORD_SIZE = 0x4000;

	private final CitrixSSLSocket socket;
	private OutputStream lowerStream;
	private byte[] outBuffer = new byte[MAX_TLS_RECORD_SIZE];
	private byte[] singleByte = new byte[1];
	/**
	 * Assigned only a negative encryptData result, which makes writeRecords throw; write also adds
	 * it to its debug tally.
	 */
	private int chunkLength;

	CitrixSSLOutputStream(CitrixSSLSocket socket, OutputStream lowerStream) {
		this.socket = socket;
		this.lowerStream = lowerStream;
	}

	private void writeRecords(byte[] buffer, int offset, int count) throws IOException {
		int remaining = count;

		while (true) {
			int processed = 0;

			synchronized (socket) {
				long ctx = socket.getNativeContext();
				// A zero context means the connection was closed elsewhere; breaking here skips
				// the lower write and the finally block and goes straight to the error check.
				if (0 == ctx) {
					Debug.logd("Close was called from another thread, aborting write");
					break;
				} else {
					// The returned count advances offset and remaining, and it is also the number
					// of bytes taken from outBuffer for the lower write.
					processed = encryptData(ctx, buffer, offset, remaining, outBuffer);
					if (processed < 0) {
						chunkLength = processed;
					}
					offset += processed;
					remaining -= processed;
				}
			}

			try {
				if (processed > 0) {
					if (CCK.isDebugEnabled()) {
						Debug.logd("writing %d bytes to lower", processed);
					}

					lowerStream.write(outBuffer, 0, processed);
				}
			} finally {
				// Runs on every completed pass, even when the lower write throws.
				socket.destroyPendingContext();
			}

			// Another pass happens only while chunkLength is positive, differs from count and
			// input remains; otherwise a single pass ends the loop.
			if (chunkLength > 0 && chunkLength != count && remaining > 0) {
				continue;
			}

			break;
		}

		if (chunkLength < 0) {
			String msg = String.format(Locale.US, "encryptData() returned %d, writing close packet...", chunkLength);
			if (CCK.isDebugEnabled()) {
				Debug.logd(msg);
			}
			throw new CitrixSSLException(msg);
		}
	}

	private native int encryptData(long ctx, byte[] buf, int offset, int len, byte[] outBuf);

	private native int generateClose(long ctx, byte[] outBuf);

	@Override
	public void close() throws IOException {
		if (CCK.isDebugEnabled()) {
			Debug.logd("CitrixSSLOutputStream.close() enter");
		}

		long ctx = socket.getNativeContext();
		if (0 == ctx || null == lowerStream) {
			Debug.logw("SSL context already closed. Doing nothing.");
			return;
		}

		int goodbyeLength = 0;

		synchronized (socket) {
			// The close record is built under the same lock as encryption and goes into the shared
			// outBuffer.
			goodbyeLength = generateClose(ctx, outBuffer);
		}

		if (goodbyeLength > 0) {
			if (CCK.isDebugEnabled()) {
				Debug.logd("writing close packet of %d bytes to lower...", goodbyeLength);
			}

			lowerStream.write(outBuffer, 0, goodbyeLength);
		}

		lowerStream.flush();
		lowerStream.close();
		// Nulling lowerStream makes a repeated close log a warning and return.
		lowerStream = null;
	}

	@Override
	public void flush() {
	}

	@Override
	public void write(int oneByte) throws IOException {
		singleByte[0] = (byte) oneByte;
		write(singleByte, 0, 1);
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		write(buffer, 0, buffer.length);
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		if (CCK.isDebugEnabled()) {
			Debug.logd("CitrixSSLOutputStream.write() trying to write %d bytes...", count);
		}

		if (null == buffer) {
			throw new IllegalArgumentException("buffer is null!");
		}
		if ((offset < 0) || (count < 0) || ((offset + count) > buffer.length)) {
			throw new IndexOutOfBoundsException();
		}

		socket.ensureHandshaken();

		if (CCK.isDebugEnabled()) {
			Debug.logd("writing %d bytes at position %d", count, offset);
		}

		// Leaves room for the protocol overhead plus 100 bytes; for example, an overhead of 29
		// gives 16384 - 29 - 100 = 16255.
		int chunkSize = MAX_TLS_RECORD_SIZE - socket.getProtocolOverhead() - 100;

		// Example: count 40000 with chunkSize 16255 writes 2 full chunks (32510 bytes) in the
		// loop, then 40000 % 16255 = 7490 bytes in the final writeRecords call; an exact multiple
		// returns early.
		if (count > chunkSize) {
			int chunks = count / chunkSize;
			int processedBytes = 0;

			for (int i = 0; i < chunks; ++i) {
				if (CCK.isDebugEnabled()) {
					Debug.logd("--- writing chunk %d out of %d (%d bytes) ---", i + 1, chunks, chunkSize);
				}

				writeRecords(buffer, offset, chunkSize);
				if (CCK.isDebugEnabled()) {
					processedBytes += chunkLength;
					Debug.logd("--- processed %d out of %d bytes ---", processedBytes, count);
				}
				offset += chunkSize;
			}

			count %= chunkSize;

			if (count == 0) {
				// we already wrote everything, exiting
				return;
			}

			if (CCK.isDebugEnabled()) {
				Debug.logd("--- writing remaining %d bytes ---", count);
			}
		} else {
			if (CCK.isDebugEnabled()) {
				Debug.logd("--- writing %d bytes ---", count);
			}
		}

		writeRecords(buffer, offset, count);
	}
}
