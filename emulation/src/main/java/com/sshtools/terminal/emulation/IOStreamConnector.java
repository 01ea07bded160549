package com.sshtools.terminal.emulation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies an input stream to an output stream on its own thread until the input ends, an error
 * occurs or it is closed; listeners see each block copied and the end.
 * <p>
 * With a read timeout above zero, after each read the connector keeps collecting the bytes that
 * arrive within that many milliseconds, so the output gets fewer, larger writes.
 */
public class IOStreamConnector {
	static Logger LOG = LoggerFactory.getLogger(IOStreamConnector.class);

	public interface IOStreamConnectorListener {
		void connectorClosed(IOStreamConnector connector);

		void dataTransfered(byte[] data, int len);
	}

	private final List<IOStreamConnectorListener> listeners = new CopyOnWriteArrayList<>();
	private int readTimeout;
	private int bufferSize = 32768;
	private volatile boolean closed;
	private volatile boolean stopped;
	private Thread thread;

	public IOStreamConnector() {
	}

	public IOStreamConnector(InputStream in, OutputStream out) {
		connect(in, out);
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public void addListener(IOStreamConnectorListener listener) {
		listeners.add(listener);
	}

	public void removeListener(IOStreamConnectorListener listener) {
		listeners.remove(listener);
	}

	public boolean isClosed() {
		return closed;
	}

	public synchronized void connect(InputStream in, OutputStream out) {
		closed = stopped = false;
		thread = new Thread(() -> run(in, out), "IOStreamConnector");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Stop copying. The streams are left open; a thread blocked reading an interruptible stream
	 * is woken. Listeners are only told of ends that come from the streams.
	 */
	public synchronized void close() {
		if (!closed) {
			closed = stopped = true;
			if (thread != null && thread != Thread.currentThread())
				thread.interrupt();
		}
	}

	private void run(InputStream in, OutputStream out) {
		var buf = new byte[bufferSize];
		try {
			while (!closed) {
				var n = in.read(buf, 0, buf.length);
				if (n == -1)
					break;
				if (readTimeout > 0) {
					var end = System.currentTimeMillis() + readTimeout;
					while (n < buf.length && System.currentTimeMillis() < end) {
						var a = in.available();
						if (a > 0) {
							var r = in.read(buf, n, Math.min(a, buf.length - n));
							if (r == -1)
								break;
							n += r;
						} else
							Thread.sleep(1);
					}
				}
				if (closed)
					break;
				out.write(buf, 0, n);
				out.flush();
				for (var l : listeners)
					l.dataTransfered(buf, n);
			}
		} catch (InterruptedException | IOException e) {
			if (!stopped)
				LOG.debug("Connector stopped.", e);
		} finally {
			closed = true;
			if (!stopped) {
				for (var l : listeners)
					l.connectorClosed(this);
			}
		}
	}
}
