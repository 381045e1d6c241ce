/*
 * Stand-in for mlogd, the device's native daemon, which can't be had here. It answers the app's
 * MlogInterface requests on a loopback port and does the work on a folder that stands for the
 * device's file system: every device path is taken inside that folder.
 *
 *   java stubs/mlogd/mlogd/Mlogd.java DEVICE_DIR [PORT [VERSION]]
 *
 * The app finds it through the system properties mlogd.host and mlogd.port (default 7460).
 */
package mlogd;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Mlogd implements Runnable {
	/** Command names by the numbers MlogInterface sends. */
	private static final String[] COMMANDS = {"", "GetSrvVersion", "TerminateMlogd", "GetBoolParam",
			"SetBoolParam", "GetStrParam", "ExtractLog", "ExtractTomb", "ExtractAnr", "ExtractAbnormalReset",
			"ExtractRecovery", "ExtractFWL", "ExtractLogToPath", "GetQxdmState", "SetQxdmState",
			"SetQxdmFilter", "MonitorFWL", "RefreshFS"};
	/** Where the device keeps what the extract commands copy. */
	public static final String LOGS = "/data/log", TOMBSTONES = "/data/tombstones", ANR = "/data/anr",
			RESETS = "/data/resets", RECOVERY = "/cache/recovery", FWL_RECORD = "/data/mlogd/flash_wear.txt";

	private final File device;
	private final String version;
	private final ServerSocket server;
	/** Parameters by MlogInterface's PRM_* numbers: persist mode, extract on boot, the two folders. */
	private final Map<Integer, Object> params = new HashMap<>(Map.of(1, false, 2, false,
			3, "/sdcard/mlog/android", 4, "/sdcard/mlog/modem"));
	private boolean qxdmLogging = false;
	private String qxdmFilter = "";
	/** Each request served, as "Command parameter value text". */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	public Mlogd(File device, int port, String version) throws IOException {
		this.device = device;
		this.version = version;
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws IOException {
		Mlogd mlogd = new Mlogd(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 7460,
				args.length > 2 ? args[2] : "06.54");
		System.out.println("mlogd stand-in v" + mlogd.version + " on port " + mlogd.getPort() + ", device " + args[0]);
		mlogd.run();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException ignored) {
		}
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				serve(socket);
			} catch (IOException e) {
				if (!server.isClosed())
					System.err.println("mlogd: " + e.getMessage());
			}
		}
	}

	private void serve(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		int cmd = readInt(in), prm = readInt(in), value = readInt(in);
		byte[] text = new byte[readInt(in)];
		in.readFully(text);
		String arg = new String(text, StandardCharsets.UTF_8);
		String name = cmd > 0 && cmd < COMMANDS.length ? COMMANDS[cmd] : "Unknown" + cmd;
		requests.add(name + " " + prm + " " + value + " " + arg);

		int status = 0;
		Object reply;
		try {
			reply = handle(name, prm, value != 0, arg);
		} catch (IOException e) {
			status = 1;
			reply = e.getMessage();
		}
		byte[] data = (reply instanceof Boolean ? "" : reply.toString()).getBytes(StandardCharsets.UTF_8);
		ByteBuffer out = ByteBuffer.allocate(12 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		out.putInt(status).putInt(Boolean.TRUE.equals(reply) ? 1 : 0).putInt(data.length).put(data);
		OutputStream stream = socket.getOutputStream();
		stream.write(out.array());
		stream.flush();
		if (name.equals("TerminateMlogd"))
			stop();
	}

	private Object handle(String name, int prm, boolean value, String arg) throws IOException {
		String androidExtract = (String) params.get(3);
		switch (name) {
		case "GetSrvVersion":
			return version;
		case "TerminateMlogd":
			return "Terminating";
		case "GetBoolParam":
			return param(prm, Boolean.class);
		case "SetBoolParam":
			param(prm, Boolean.class);
			params.put(prm, value);
			return value;
		case "GetStrParam":
			return param(prm, String.class);
		case "ExtractLog":
			return extract(LOGS, androidExtract, "logs");
		case "ExtractTomb":
			return extract(TOMBSTONES, androidExtract, "tombstones");
		case "ExtractAnr":
			return extract(ANR, androidExtract, "ANR traces");
		case "ExtractAbnormalReset":
			return extract(RESETS, androidExtract, "abnormal reset records");
		case "ExtractRecovery":
			return extract(RECOVERY, androidExtract, "recovery logs");
		case "ExtractFWL":
			return extract(FWL_RECORD, androidExtract, "flash wear record");
		case "ExtractLogToPath":
			return extract(LOGS, arg, "logs");
		case "GetQxdmState":
			return qxdmLogging;
		case "SetQxdmState":
			if (value == qxdmLogging)
				throw new IOException("QXDM logging already " + (value ? "started" : "stopped"));
			qxdmLogging = value;
			return value;
		case "SetQxdmFilter":
			qxdmFilter = arg;
			return qxdmFilter;
		case "MonitorFWL":
			return recordFlashWear(value);
		case "RefreshFS":
			if (!onDevice(arg.replaceFirst("^file://", "")).exists())
				throw new IOException("Can not refresh " + arg + ": no such path");
			return arg;
		default:
			throw new IOException("Unknown command " + name);
		}
	}

	private Object param(int prm, Class<?> type) throws IOException {
		Object value = params.get(prm);
		if (!type.isInstance(value))
			throw new IOException("No " + type.getSimpleName() + " parameter " + prm);
		return value;
	}

	/** Copies the files of a device folder (or one file) into the device folder to, keeping its name. */
	private String extract(String from, String to, String what) throws IOException {
		Path source = onDevice(from).toPath();
		List<Path> files;
		try (Stream<Path> walk = Files.exists(source) ? Files.walk(source) : Stream.empty()) {
			files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
		}
		if (files.isEmpty())
			throw new IOException("No " + what + " to extract");
		Path target = onDevice(to).toPath();
		try {
			for (Path file : files) {
				Path copy = target.resolve(source.getParent().relativize(file));
				Files.createDirectories(copy.getParent());
				Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			throw new IOException("Can not write " + what + " to " + to);
		}
		return files.size() + " " + what + " file(s) extracted to " + to;
	}

	/** Appends a reading of the device's storage use to the flash wear record. */
	private String recordFlashWear(boolean firstRun) throws IOException {
		FileStore store = Files.getFileStore(device.toPath());
		long total = store.getTotalSpace();
		String reading = String.format("%tFT%<tT %s: %d of %d bytes used%n", new Date(),
				firstRun ? "first" : "periodic", total - store.getUsableSpace(), total);
		Path record = onDevice(FWL_RECORD).toPath();
		Files.createDirectories(record.getParent());
		Files.write(record, reading.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
				StandardOpenOption.APPEND);
		return reading.trim();
	}

	private File onDevice(String path) {
		return new File(device, path);
	}

	private static int readInt(DataInputStream in) throws IOException {
		byte[] bytes = new byte[4];
		in.readFully(bytes);
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}
}
