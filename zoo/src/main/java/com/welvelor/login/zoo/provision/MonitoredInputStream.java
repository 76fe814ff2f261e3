package com.welvelor.login.zoo.provision;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Consumer;

/**
 * Reports the number of bytes of each read to the consumer.
 */
public class MonitoredInputStream extends FilterInputStream {

	final Consumer<Integer> monitor;

	public MonitoredInputStream(InputStream in, Consumer<Integer> monitor) {
		super(in);
		this.monitor = monitor;
	}

	@Override
	public int read() throws IOException {
		int value = super.read();
		if (value != -1)
			monitor.accept(1);
		return value;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int count = super.read(buffer, offset, length);
		// readNBytes from InputStream reads through this method, so its bytes are reported too.
		if (count > 0)
			monitor.accept(count);
		return count;
	}

	/**
	 * Copies exactly size bytes to out.
	 */
	public void transferTo(OutputStream out, int size) throws IOException {
		var buffer = new byte[8192];
		int remaining = size;
		while (remaining > 0) {
			// Never asks for more than remaining, so bytes after size stay in the stream for the
			// next reader.
			int count = read(buffer, 0, Math.min(buffer.length, remaining));
			if (count == -1)
				throw new IOException("stream ended " + remaining + " bytes early");
			out.write(buffer, 0, count);
			remaining -= count;
		}
	}
}
