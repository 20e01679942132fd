/*
 * Stand-in for a reader's DMCC side (a device, not rebuilt), for runs and tests that have no
 * reader: listens on a TCP port of the loopback address, or, started from main, of every address
 * (so that it answers at the address that the CogNamer side reports). Each connection first gives
 * the user name and the password, one line each ("Login succeeded" or "Login failed", which closes it),
 * then DMCC commands "||:id;1>COMMAND", each answered "||::id[status]payload" (a command without
 * id gets "||[status]payload"). It knows SET DATA.RESULT-TYPE mask (kept) and GET DATA.RESULT-TYPE;
 * any other command gets status 100. scan(text) sends a read result "||::resultId[0]text" to every
 * logged-in connection while bit 0 (read string) of the mask is set. setSilent(true) leaves
 * commands unanswered, as a hung reader does. Under Robolectric, ShadowReaderUsbManager and
 * ShadowReaderUsbDeviceConnection put it behind a USB accessory or device.
 *
 * Usage: java standin.reader.DmccReader port user password
 * Each line read from stdin is then scanned.
 */
package standin.reader;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DmccReader implements Closeable {

	private static final Pattern COMMAND = Pattern.compile("\\|\\|\\d*(?::(\\d+))?(?:;[01])?>(.*)");
	private static final String SET_RESULT_TYPE = "SET DATA.RESULT-TYPE ";

	private final String mUser;
	private final String mPassword;
	private final ServerSocket mServer;
	private final List<Socket> mHosts = new CopyOnWriteArrayList<>();
	private volatile int mResultTypes;
	private volatile boolean mSilent;
	private int mLastResultId;

	public DmccReader(int port, String user, String password) throws IOException {
		this(port, user, password, InetAddress.getLoopbackAddress());
	}

	/** Listens on address; null: every address. */
	public DmccReader(int port, String user, String password, InetAddress address) throws IOException {
		mUser = user;
		mPassword = password;
		mServer = new ServerSocket(port, 50, address);
		Thread accept = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						final Socket host = mServer.accept();
						new Thread(new Runnable() {
							@Override
							public void run() {
								serve(host);
							}
						}, "DmccReader host").start();
					}
				} catch (IOException e) {
					// closed
				}
			}
		}, "DmccReader");
		accept.setDaemon(true);
		accept.start();
	}

	public int getPort() {
		return mServer.getLocalPort();
	}

	public void setSilent(boolean silent) {
		mSilent = silent;
	}

	/** Sends text as a read result; false if nobody gets it (no host, or read strings not asked for). */
	public synchronized boolean scan(String text) {
		if ((mResultTypes & 1) == 0 || mHosts.isEmpty()) {
			return false;
		}
		mLastResultId++;
		for (Socket host : mHosts) {
			send(host, "||::" + mLastResultId + "[0]" + escape(text) + "\r\n");
		}
		return true;
	}

	@Override
	public void close() throws IOException {
		mServer.close();
		for (Socket host : mHosts) {
			host.close();
		}
	}

	private void serve(Socket host) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(host.getInputStream(), StandardCharsets.US_ASCII));
			String user = in.readLine();
			String password = in.readLine();
			if (!mUser.equals(user) || !mPassword.equals(password)) {
				send(host, "Login failed\r\n");
				host.close();
				return;
			}
			// known before it is told, so that a close right after the login reaches it
			mHosts.add(host);
			send(host, "Login succeeded\r\n");
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				Matcher command = COMMAND.matcher(line);
				if (command.matches() && !mSilent) {
					answer(host, command.group(1), command.group(2).trim());
				}
			}
		} catch (IOException e) {
			// the host went away
		}
		mHosts.remove(host);
		try {
			host.close();
		} catch (IOException e) {
		}
	}

	private void answer(Socket host, String id, String command) {
		int status = 0;
		String payload = "";
		if (command.toUpperCase().startsWith(SET_RESULT_TYPE)) {
			try {
				mResultTypes = Integer.parseInt(command.substring(SET_RESULT_TYPE.length()).trim());
			} catch (NumberFormatException e) {
				status = 101;
			}
		} else if (command.equalsIgnoreCase("GET DATA.RESULT-TYPE")) {
			payload = String.valueOf(mResultTypes);
		} else {
			status = 100;
		}
		send(host, (id == null ? "||" : "||::" + id) + "[" + status + "]" + escape(payload) + "\r\n");
	}

	private static void send(Socket host, String text) {
		try {
			synchronized (host) {
				host.getOutputStream().write(text.getBytes(StandardCharsets.US_ASCII));
			}
		} catch (IOException e) {
			// the host went away; serve ends it
		}
	}

	private static String escape(String text) {
		return text.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
	}

	public static void main(String[] args) throws IOException {
		DmccReader reader = new DmccReader(Integer.parseInt(args[0]), args[1], args[2], null);
		System.out.println("DMCC on every address, port " + reader.getPort());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			System.out.println(reader.scan(line) ? "sent " + line : "not sent (no host, or read strings not asked for)");
		}
		reader.close();
	}
}
