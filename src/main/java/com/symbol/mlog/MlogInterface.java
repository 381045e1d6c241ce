/*
 * Sends each daemon command as one request over a new socket and turns the reply into an
 * MlogResult. The public methods only choose a command number, a parameter, an int value and a
 * text, and all of them go through Request. Request connects, writes the four ints and the UTF-8
 * text, then reads status, value and text back. Calls share no state, so each one pays for its own
 * connection. Every I/O failure (refused connection, timeout, short reply) comes back as an
 * MlogResult marked "Failure" with a fixed description, never as an exception.
 */
package com.symbol.mlog;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Client of the mlogd daemon. Each call is one request over a loopback socket: command, parameter,
 * value and text length as little-endian ints, then the text. The reply is status (0 for
 * success), value and text length, then the text. The daemon's address is read from the system
 * properties mlogd.host and mlogd.port.
 */
public class MlogInterface {
	//------------------ PARAMETERS ---------------------------------
	public static final int PRM_PERSIST_MODE = 1;
	public static final int PRM_EXTRACT_LOGS_ON_BOOT_MODE = 2;
	public static final int PRM_ACT_ANDROID_EXTRACT_PATH = 3;
	public static final int PRM_ACT_MODEM_EXTRACT_PATH = 4;
	//------------------ COMMANDS -----------------------------------
	static final int CMD_GET_SRV_VERSION = 1;
	static final int CMD_TERMINATE = 2;
	static final int CMD_GET_BOOL_PARAM = 3;
	static final int CMD_SET_BOOL_PARAM = 4;
	static final int CMD_GET_STR_PARAM = 5;
	static final int CMD_EXTRACT_LOG = 6;
	static final int CMD_EXTRACT_TOMB = 7;
	static final int CMD_EXTRACT_ANR = 8;
	static final int CMD_EXTRACT_ABNORMAL_RESET = 9;
	static final int CMD_EXTRACT_RECOVERY = 10;
	static final int CMD_EXTRACT_FWL = 11;
	static final int CMD_EXTRACT_LOG_TO_PATH = 12;
	static final int CMD_GET_QXDM_STATE = 13;
	static final int CMD_SET_QXDM_STATE = 14;
	static final int CMD_SET_QXDM_FILTER = 15;
	static final int CMD_MONITOR_FWL = 16;
	static final int CMD_REFRESH_FS = 17;
	//---------------------------------------------------------------
	private static final int REPLY_TIMEOUT_MS = 60000;

	/**
	 * On failure the version text becomes "Unknown". The installation test reads exactly that back
	 * once the old daemon has been terminated and nothing answers any more.
	 */
	public MlogResult GetSrvVersion() {
		MlogResult Res = Request(CMD_GET_SRV_VERSION, 0, 0, "");
		if (Res.getErr().equals("Failure"))
			Res.setsResult("Unknown");
		return Res;
	}

	public MlogResult TerminateMlogd() {
		return Request(CMD_TERMINATE, 0, 0, "");
	}

	public MlogResult GetBoolParam(int prm) {
		return Request(CMD_GET_BOOL_PARAM, prm, 0, "");
	}

	public MlogResult SetBoolParam(int prm, boolean value) {
		// The boolean travels as 1 or 0 in the value field, so enabling PRM_PERSIST_MODE reaches
		// the daemon as parameter 1, value 1 and empty text.
		return Request(CMD_SET_BOOL_PARAM, prm, value ? 1 : 0, "");
	}

	public MlogResult GetStrParam(int prm) {
		return Request(CMD_GET_STR_PARAM, prm, 0, "");
	}

	public MlogResult ExtractLog() {
		return Request(CMD_EXTRACT_LOG, 0, 0, "");
	}

	public MlogResult ExtractTomb() {
		return Request(CMD_EXTRACT_TOMB, 0, 0, "");
	}

	public MlogResult ExtractAnr() {
		return Request(CMD_EXTRACT_ANR, 0, 0, "");
	}

	public MlogResult ExtractAbnormalReset() {
		return Request(CMD_EXTRACT_ABNORMAL_RESET, 0, 0, "");
	}

	public MlogResult ExtractRecovery() {
		return Request(CMD_EXTRACT_RECOVERY, 0, 0, "");
	}

	public MlogResult ExtractFWL() {
		return Request(CMD_EXTRACT_FWL, 0, 0, "");
	}

	public MlogResult ExtractLogToPath(String path) {
		// The path is the only payload: parameter and value stay 0 and the path is sent as the
		// text.
		return Request(CMD_EXTRACT_LOG_TO_PATH, 0, 0, path);
	}

	public MlogResult GetQxdmState() {
		return Request(CMD_GET_QXDM_STATE, 0, 0, "");
	}

	public MlogResult SetQxdmState(boolean start) {
		// As with SetBoolParam, start or stop is carried as value 1 or 0.
		return Request(CMD_SET_QXDM_STATE, 0, start ? 1 : 0, "");
	}

	public MlogResult SetQxdmFilter(String filter) {
		return Request(CMD_SET_QXDM_FILTER, 0, 0, filter);
	}

	public MlogResult MonitorFWL(boolean firstRun) {
		return Request(CMD_MONITOR_FWL, 0, firstRun ? 1 : 0, "");
	}

	public MlogResult RefreshFS(String path) {
		return Request(CMD_REFRESH_FS, 0, 0, path);
	}

	/**
	 * Builds and sends one framed request and reads one framed reply. It fills Res on both the
	 * success and the failure path, so callers can always call getErr on the result.
	 */
	private MlogResult Request(int cmd, int prm, int value, String text) {
		MlogResult Res = new MlogResult();
		// The host and port are read again on every call, so changing mlogd.port between calls (as
		// the tests do) redirects the next request; without the properties it connects to
		// localhost:7460.
		String host = System.getProperty("mlogd.host", "localhost");
		try (Socket socket = new Socket(host, Integer.getInteger("mlogd.port", 7460))) {
			// The timeout bounds each read: a daemon that accepts but stays silent for 60 s makes
			// the read throw SocketTimeoutException, which is an IOException and so ends in the
			// catch below.
			socket.setSoTimeout(REPLY_TIMEOUT_MS);
			// The text is encoded before the header is written so that the length field counts
			// bytes, not chars; for example, "é" is one char but two bytes.
			byte[] data = text.getBytes(StandardCharsets.UTF_8);
			OutputStream out = socket.getOutputStream();
			out.write(MlogUtils.toByteArray(cmd));
			out.write(MlogUtils.toByteArray(prm));
			out.write(MlogUtils.toByteArray(value));
			out.write(MlogUtils.toByteArray(data.length));
			out.write(data);
			// Everything is flushed before the first read, otherwise the daemon could wait for a
			// request that is still buffered.
			out.flush();

			DataInputStream in = new DataInputStream(socket.getInputStream());
			int status = ReadInt(in);
			// Any nonzero value counts as true.
			boolean bResult = ReadInt(in) != 0;
			// The reply length sizes the buffer, and readFully blocks until that many bytes arrive
			// or throws EOFException if the daemon closes early.
			byte[] reply = new byte[ReadInt(in)];
			in.readFully(reply);
			String sReply = new String(reply, StandardCharsets.UTF_8);
			if (status == 0) {
				Res.setErr("Success");
				Res.setbResult(bResult);
				Res.setsResult(sReply);
			} else {
				// On a nonzero status the reply text is the error description, and the boolean and
				// string results are left untouched.
				Res.setErr("Failure");
				Res.setErrDsc(sReply);
			}
		} catch (IOException e) {
			Log.w("mLog", "mlogd request " + cmd + " failed: " + e.getMessage());
			Res.setErr("Failure");
			Res.setErrDsc("Mlog service not responding");
		}
		return Res;
	}

	/**
	 * Reads exactly four bytes, even if they arrive in several pieces, and decodes them with
	 * MlogUtils.fromByteArray.
	 */
	private static int ReadInt(DataInputStream in) throws IOException {
		byte[] bytes = new byte[4];
		in.readFully(bytes);
		return MlogUtils.fromByteArray(bytes);
	}
}
