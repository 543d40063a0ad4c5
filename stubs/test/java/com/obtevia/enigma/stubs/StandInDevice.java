package com.obtevia.enigma.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for the Semi-Full engine controller, the device at the far end of the Bluetooth link,
 * which is not rebuilt here. It is a Robolectric shadow of BluetoothSocket (registered in
 * src/test/resources/robolectric.properties) whose streams answer each command line from the
 * device's memory: the maps written, per map number and target map, with their titles and the time
 * of each write, and the parameters. A value outside 0 to 255 is stored clamped, as a byte-wide
 * map would hold it. What is read back is what was written.
 *
 * The state is static: Robolectric hands out one socket for every connection, so the device
 * outlives it. Call reset() before each run.
 */
@Implements(BluetoothSocket.class)
public class StandInDevice extends ShadowBluetoothSocket {

	public static final String	ADDRESS = "00:11:22:33:44:55";
	public static final String	NAME = "Semi-Full";

	private static final Map<String, String>	maps = new HashMap<String, String>();
	private static final List<String>			commands = Collections.synchronizedList(new ArrayList<String>());
	private static boolean	mapSelect;
	private static boolean	optionSwitch;
	private static boolean	poweredOn = true;
	private static String	socketNo;

	private volatile boolean	connected;
	private final ByteArrayOutputStream			line = new ByteArrayOutputStream();
	private final LinkedBlockingQueue<Integer>	replies = new LinkedBlockingQueue<Integer>();

	/** Pairs the device with the phone's adapter. */
	public static BluetoothDevice pair() {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
		shadowOf(device).setName(NAME);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(device));
		return device;
	}

	/** A new device: nothing written, map select off, 1by1, switched on. */
	public static synchronized void reset() {
		maps.clear();
		commands.clear();
		mapSelect		= false;
		optionSwitch	= false;
		poweredOn		= true;
		socketNo		= null;
	}

	public static synchronized void setPoweredOn(boolean on) {
		poweredOn = on;
	}

	public static synchronized void setParameters(boolean isMapSelect, boolean isOptionSwitch) {
		mapSelect		= isMapSelect;
		optionSwitch	= isOptionSwitch;
	}

	public static synchronized boolean isMapSelect() {
		return mapSelect;
	}

	public static synchronized boolean isOptionSwitch() {
		return optionSwitch;
	}

	/** The values held for a map at a target map, joined by commas, or null when none was written. */
	public static synchronized String getValues(int map, int target) {
		String stored = maps.get(map + " " + target);
		return stored == null ? null : stored.split(" ", 3)[1];
	}

	/** Every command the device has taken, without its socket number, in order. */
	public static List<String> getCommands() {
		synchronized (commands) {
			return new ArrayList<String>(commands);
		}
	}

	/** Answers one command line: "<socket number> <command> <arguments>". */
	static synchronized String answer(String command) {
		String[] fields = command.split(" ", 3);
		String args = fields.length > 2 ? fields[2] : "";
		commands.add((fields[1] + " " + args).trim());
		if (fields[1].equals("C")) {
			socketNo = fields[0];
			return "OK";
		}
		if (!fields[0].equals(socketNo)) {
			return "NG";
		}
		switch (fields[1]) {
			case "S":
				return "OK";
			case "P":
				return "OK " + (mapSelect ? 1 : 0) + " " + (optionSwitch ? 1 : 0);
			case "Q":
				mapSelect		= args.startsWith("1");
				optionSwitch	= args.endsWith("1");
				return "OK";
			case "W": {
				// <map> <target> <values> <title>
				String[] map = args.split(" ", 4);
				StringBuilder values = new StringBuilder();
				for (String value : map[2].split(",")) {
					int held = Math.max(0, Math.min(255, Integer.parseInt(value)));
					values.append(values.length() == 0 ? "" : ",").append(held);
				}
				String savedTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
				maps.put(map[0] + " " + map[1], savedTime + " " + values + " " + (map.length > 3 ? map[3] : ""));
				return "OK " + savedTime;
			}
			case "R": {
				String stored = maps.get(args);
				return stored == null ? "NG" : "OK " + stored.split(" ", 2)[1];
			}
			default:
				return "NG";
		}
	}

	@Implementation
	protected void connect() throws IOException {
		synchronized (StandInDevice.class) {
			// A real BluetoothSocket connect fails only when the link cannot be made. Here it
			// fails at once, and only after setPoweredOn(false).
			if (!poweredOn) {
				throw new IOException("the device does not answer");
			}
		}
		replies.clear();
		connected = true;
	}

	@Implementation
	protected void close() {
		// Only the flag is cleared. On a real BluetoothSocket, close makes a blocked read throw.
		// Here a read still returns any queued reply, or else waits out its 5 s.
		connected = false;
	}

	@Implementation
	protected boolean isConnected() {
		return connected;
	}

	@Implementation
	protected InputStream getInputStream() {
		return input;
	}

	@Implementation
	protected OutputStream getOutputStream() {
		return output;
	}

	private final OutputStream output = new OutputStream() {
		@Override
		public synchronized void write(int b) throws IOException {
			if (!connected) {
				throw new IOException("socket closed");
			}
			synchronized (StandInDevice.class) {
				if (!poweredOn) {
					throw new IOException("the device does not answer");
				}
			}
			if (b != '\n') {
				line.write(b);
				return;
			}
			// A real socket write only sends the bytes. Here the newline makes the reply be
			// computed and queued on the writing thread before write returns.
			String reply = answer(line.toString("US-ASCII")) + "\n";
			line.reset();
			for (byte c : reply.getBytes(StandardCharsets.US_ASCII)) {
				replies.add((int) c);
			}
		}
	};

	private final InputStream input = new InputStream() {
		@Override
		public int read() throws IOException {
			try {
				// A read on a real BluetoothSocket blocks until data comes or the socket closes.
				// This one gives up after 5 s with an IOException.
				Integer c = replies.poll(5, TimeUnit.SECONDS);
				if (c == null) {
					throw new IOException("the device does not answer");
				}
				return c;
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}
	};
}
