package com.appdynamics.voltron.test.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;

/**
 * An output stream used to log output from a program in real time. Useful
 * when starting a process and you want to log its output as it may be helpful
 * while debugging.
 */
public class LogOutputStream extends OutputStream {

	private final Logger logger;
	private final LogLevel level;
	private final String prefix;
	private final ByteArrayOutputStream baos;

	public LogOutputStream(Logger logger, LogLevel level) {
		this(logger, level, "");
	}

	public LogOutputStream(Logger logger, LogLevel level, String prefix) {
		this.logger = logger;
		this.level = level;
		this.prefix = prefix;
		this.baos = new ByteArrayOutputStream();
	}

	@Override
	public synchronized void flush() throws IOException {
		// Nothing is logged for an empty buffer, such as a flush or close right after a newline.
		if (baos.size() == 0) {
			return;
		}
		// The whole line is decoded at once, so multi-byte UTF-8 characters split across write
		// calls still decode correctly.
		String msg = baos.toString("UTF-8");
		// Only one trailing line ending is removed, so a line ending in CRLF does not leave a
		// stray carriage return in the log.
		if (msg.endsWith("\r\n")) {
			msg = msg.substring(0, msg.length() - 2);
		} else if (msg.endsWith("\n")) {
			msg = msg.substring(0, msg.length() - 1);
		}
		level.write(logger, prefix + msg);
		baos.reset();
	}

	@Override
	public void write(int b) throws IOException {
		// When the level is disabled, bytes are dropped rather than buffered, so nothing builds up
		// in memory.
		if (level.isEnabled(logger)) {
			synchronized (this) {
				baos.write(b);
				// Each newline sends one log call per line. A last line without a newline waits
				// for flush or close.
				if (b == '\n') {
					flush();
				}
			}
		}
	}

	@Override
	public void close() throws IOException {
		flush();
	}
}
