/*
 * Runs the game's network link as a thread: commands queued by enqueue are joined into one batch,
 * packed into bytes by encode and written by sendBytes, over a new HTTP POST per send for
 * protocols 0 and 1 or over a kept socket for the other protocols. readResponse then reads a
 * length-prefixed reply, stores any embedded resource blocks and passes the decoded text to
 * CommandBuffer.parse. All connection state is static, so every Session thread shares one socket,
 * one set of streams and one queue. applyMarker loads the endpoint list, and setEndpoint formats
 * the current entry for the current protocol, so protocol must be set before an endpoint is
 * chosen. Failures go through handleFailure, which counts retries, moves to the next server or
 * resets the session and switches GameLoop to state 4.
 */
package com.renrelix.TY_awty_4022L;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

final public class Session extends Thread
{
	/**
	 * Poll command built by poll(). While GameLoop.state is 3 the send loop sends it every
	 * pollInterval and appends it to batches when status is due; null stops polling.
	 */
	private static String  pendingCommand;

	// Connection endpoint configuration
	private static String  endpoint;                       // Current server/proxy URL
	static String          requestPath;                    // URL path component
	static String          serverList = "1|统一1区|99";     // Raw server list
	private static String[] servers;                       // Parsed endpoint list for failover
	static byte            serverIndex;                    // Current index into servers[]
	private static boolean sendHeader;                     // Send the connect prefix line on new socket connections

	// Connection transport
	private static Socket            socket;
	private static HttpURLConnection httpConnection;
	private static DataOutputStream  outputStream;
	private static DataInputStream   inputStream;
	static byte                      protocol = 2;         // 0=HTTP via proxy, 1=direct HTTP, 6=socket through CONNECT proxy, others=direct socket

	// Thread state
	private boolean          running = true;
	/**
	 * When true, run sends queued commands and reads each reply; when false it only reads, see
	 * setBlocked.
	 */
	private boolean          blocking;

	// Nibble tables used to pack ASCII characters into single bytes and back.
	private final static byte[] encodeTable =
	{
		(byte)0xA0,(byte)0xA0,(byte)0xA0,(byte)0xB0,
		(byte)0xC0,(byte)0xD0,(byte)0xE0,(byte)0x10,
		(byte)0xA0,(byte)0xA0,(byte)0xA0,(byte)0xA0,
		(byte)0xA0,(byte)0xA0,(byte)0xA0,(byte)0xA0
	};
	/**
	 * Indexed by the high nibble of a received byte. For high nibbles 1 and 10 to 14 it gives back
	 * the ASCII high nibble that encodeTable mapped there: 0xC1 has high nibble 12, and 0x40 | 1
	 * gives 'A' (0x41), while 0x10 gives 'p' (0x70).
	 */
	private final static byte[] decodeTable =
	{
		0x20,0x70,0x20,0x20,  0x20,0x20,0x20,0x20,
		0x20,0x20,0x20,0x30,0x40,0x50,0x60,0x20
	};

	/**
	 * Commands waiting to be sent; run sends all of them as one batch, joined with no separator.
	 */
	private static Vector pendingQueue = new Vector(3, 1);
	/**
	 * frameTime of the last send attempt; enqueue uses it to notice a queue that has waited too
	 * long.
	 */
	private static int    lastSendTime;
	/**
	 * Size of the batch being sent, taken from the queue just before sending; clearPending removes
	 * that many from the head.
	 */
	private static int    pendingCount;

	/**
	 * Shared scratch for length digits, the proxy reply header and resource headers during
	 * readResponse; cleared before each use.
	 */
	private static StringBuffer          readBuffer = new StringBuffer();
	private static ByteArrayOutputStream messageBuffer = new ByteArrayOutputStream(2048);
	/**
	 * Set in readResponse when a resource block arrives, so the message part before it is
	 * dispatched early, once per reply.
	 */
	static boolean dataReceived;
	/**
	 * When set, the next handleFailure only resets the layer and clears the flag, with no retry
	 * counting.
	 */
	public static boolean reconnectPending;
	static String resourceName;

	// Reconnection and timing
	static String          pendingText  = "";
	/**
	 * Idle time in ms between poll sends. run counts it in 500 ms wait steps, so 1500 takes three
	 * steps; setPollSpeed and checkTimers both overwrite it.
	 */
	private static int     pollInterval = 1000;
	/**
	 * When set, a reply shorter than five bytes is handled as a failure.
	 */
	static boolean autoReconnect = true;
	/**
	 * Failures counted by handleFailure(true); cleared on failover, after more than three, and
	 * every 180 s by checkTimers.
	 */
	private static byte    retryCount;
	private static int     lastRetryTime;
	/**
	 * Marker of the endpoint list last taken by applyMarker; -1 keeps handleFailure from moving to
	 * the next server.
	 */
	static byte    markerId;
	static Calendar calendar;
	/**
	 * First word of the line sent on a new socket when sendHeader is set, followed by a space,
	 * requestPath and a newline.
	 */
	static String connectPrefix = "PartCONNECT";

	// Login data kept in L_SYS and the user profile by GameLoop.saveRecord/loadRecord
	static String  serverName = "0";                       // Name of the chosen server or line (C=99 SID too); names its cached login replies
	static byte    loginType;
	static String  proxyList  = "";                        // Endpoint lists "#<marker>_<host:port>|...", see applyMarker
	static String  userToken  = "";
	static String  ticket     = "";
	static String  loginHost;                              // C=63 LG
	static String  loadingText;                            // Drawn on the map loading screen when set
	static boolean busy;                                   // While set, C=37 F leaves loadMode alone
	static boolean quitting;                               // Set when the player quits from the game world

	/**
	 * Built once when the class loads, so DialogController.getCodeOffset must already give its
	 * value then.
	 */
	static String decodedValue =
			decodeString("267&289&289&327&354&284&289&278&282&283&284&278&281&288" +
			  "&286&278&282&283&287&290&288&288&288&288&");

	/**
	 * Each '&'-separated decimal number minus DialogController.getCodeOffset() becomes one char;
	 * with an offset of 100 the token 165 gives 'A'. A token that is not a number prints the stack
	 * trace and makes the result null.
	 */
	public static String decodeString(String encoded)
	{
		String out;
		try
		{
			out = new String();
			StringTokenizer tok = new StringTokenizer(encoded, "&");
			while (tok.hasMoreElements())
			{
				int c = Integer.parseInt((String) tok.nextElement()) - DialogController.getCodeOffset();
				out += (char) c;
			}
			return out;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			out = null;
		}
		return out;
	}



	/**
	 * Called on send, connect and read failures. Only calls with tryTimer true close the streams
	 * and raise retryCount. Outside GameLoop.state 3 the whole session is reset and GameLoop goes
	 * to state 4 with screenState 8, keeping markerId and putting protocol back to
	 * GameLoop.defaultProtocol.
	 */
	static void handleFailure(boolean tryTimer)
	{
		byte  savedMarker;
		boolean ejected = false;

		try
		{
			if (reconnectPending)
			{
				GameState.setLayer(0);
				reconnectPending = false;
			}
			else
			{
				if (tryTimer)
				{
					Session.closeAll();
					retryCount++;
				}

				if (GameLoop.state != 3)
				{
					savedMarker = Session.markerId;
					GameState.lastSyncTime = GameLoop.frameTime;
					reset();
					GameLoop.showConnectHint = true;
					GameLoop.screenState = 8;
					GameLoop.setState((byte) 4);
					Session.markerId = savedMarker;
					Session.protocol = GameLoop.defaultProtocol;
				}
				else
				{
					// In state 3 nothing changes until the second counted failure. With three
					// servers at index 0, the second failure moves to index 1 and zeroes the
					// count, so each server gets two tries.
					if (retryCount > 1)
					{
						if (markerId != -1)
							if (serverIndex + 1 < servers.length)
							{
								setEndpoint(servers[++serverIndex]);
								retryCount = 0;
								lastRetryTime = GameLoop.frameTime;
								ejected = true;
							}
						// With no server left, or markerId -1, the screen switches to its error
						// state. After the fourth counted failure the layer is reset, the count is
						// zeroed and a new server request is sent.
						if (!ejected)
						{
							if (GameState.screenMode == 2)
								GameState.subState = 0;
							else
								if (retryCount > 1)
								{
									GameState.screenMode = 0;
									GameState.subState = 1;
								}
							GameState.lastSyncTime = GameLoop.frameTime;

							if (retryCount > 3)
							{
								GameState.setLayer(0);
								retryCount = 0;
								GameLoop.sendServerRequest();
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * forceAdd puts command at the head after dropping any batch in flight. Otherwise a command
	 * equal to one already queued is not added again. notify wakes run from its 500 ms wait.
	 */
	final void enqueue(String command, boolean forceAdd)
	{
		synchronized (this)
		{
			if (forceAdd)
			{
				if (pendingCount > 0)
					Session.clearPending(false);
				pendingQueue.insertElementAt(command, 0);
			}
			else if (!pendingQueue.contains(command))
				pendingQueue.addElement(command);
			this.notify();
		}

		// When more than one command is waiting and nothing has been sent for 30 s (60 s in state
		// 3), the connection is closed. A read blocked on it then ends with an exception, and the
		// next send connects again.
		if (GameLoop.state != 3)
		{
			if (pendingQueue.size() > 1 && GameLoop.frameTime - lastSendTime >= 30000)
				Session.closeAll();
		}
		else
			if (pendingQueue.size() > 1 && GameLoop.frameTime - lastSendTime >= 60000)
				Session.closeAll();
	}

	/**
	 * Core session thread: send loop + poll response handler.
	 * When blocking, runs the main send/collect loop.
	 * Otherwise, just reads and dispatches responses.
	 */
	@Override
	public final void run()
	{
		// Reused for every outgoing batch; cleared before each build.
		StringBuffer out = new StringBuffer();
		int elapsed;
		while (running)
		{
			try
			{
				// Paused or with drawing off, the thread waits on itself in 500 ms steps (enqueue's
				// notify wakes it sooner), so it goes on within 500 ms of the resume.
				if (10 == GameLoop.state || !GameLoop.drawEnabled)
					synchronized (this)
					{
						this.wait(500L);
					}
				if (blocking)
				{
					// Ms waited since the poll command was last sent.
					elapsed = 0;
					while (pendingQueue.size() == 0)
					{
						checkTimers();

						synchronized (this)
						{
							this.wait(500L);
							elapsed += 500;
						}

						if (pendingQueue.size() > 0 || !running)
							break;
						// Idle poll: in state 3 the poll command is sent once elapsed reaches
						// pollInterval, or sooner when needsStatus has input to report.
						// appendStats adds the status fields only in that second case.
						if (GameLoop.state == 3 && pendingCommand != null)
							if (elapsed >= pollInterval || needsStatus())
							{
								out.delete(0, out.length());
								if (pendingCommand != null)
								{
									out.append(pendingCommand);
									appendStats(out);
								}
								if (sendCommand(out.toString()))
									if (Session.protocol != 4)
										dispatchResponse(readResponse());
								elapsed = 0;
							}
					}

					if (!running)
						break;

					out.setLength(0);
					synchronized (this)
					{
						// The batch size is fixed under the lock, so commands enqueued during the
						// send stay queued after clearPending(false).
						pendingCount = pendingQueue.size();
						for (int j = 0; pendingCount > j; j++)
							out.append((String) pendingQueue.elementAt(j));
					}

					if (needsStatus() && pendingCommand != null)
					{
						out.append(pendingCommand);
						appendStats(out);
					}

					// On success only the sent batch is removed. On failure the batch stays for
					// the next try until more than four commands have piled up, and then it is
					// dropped.
					if (sendCommand(out.toString()))
					{
						Session.clearPending(false);
						if (Session.protocol != 4)
							dispatchResponse(readResponse());
					}
					else if (pendingCount > 4)
						Session.clearPending(false);
					out.delete(0, out.length());
				}
				else
					dispatchResponse(readResponse());
				checkTimers();
			}
			catch (Exception ex)
			{ }
		}
		// Once running is cleared, for example by reset, the shared connection is closed.
		Session.closeAll();
	}

	Session(boolean blocking)
	{
		this.blocking = blocking;
	}


	/**
	 * Full session teardown: stop the session threads,
	 * close all resources, clear the queue, force GC.
	 */
	public static void reset()
	{
		// Clearing the poll command first stops the idle poll in any thread still looping.
		pendingCommand = null;

		if (GameLoop.connectionA != null)
		{
			GameLoop.connectionA.running = false;
			// Wakes connectionA from its wait so it sees running false at once and leaves its
			// loop.
			synchronized (GameLoop.connectionA)
			{
				GameLoop.connectionA.notifyAll();
			}
		}
		if (Session.protocol == 4 && GameLoop.connectionB != null)
		{
			GameLoop.connectionB.running = false;
			GameLoop.connectionB = null;
		}

		Session.closeAll();
		GameLoop.connectionA = null;
		pendingQueue.removeAllElements();
		// After the GC request the caller is blocked for 500 ms.
		Runtime.getRuntime().gc();
		try
		{
			Thread.sleep(500L);
		}
		catch (InterruptedException e)
		{ }
	}


	/**
	 * Reverses encode. A byte whose high nibble is 1 or 10 to 14 is one ASCII char rebuilt with
	 * decodeTable. Any other byte starts a two-byte char whose 16-bit code is the two bytes in
	 * order, so 0x4E 0x2D gives U+4E2D. A second byte of 0 to 15 is padded with '0', so 0x4E 0x05
	 * gives U+4E05, not U+4E5.
	 */
	private static String decodeResponse(byte[] encoded)
	{
		int length = encoded.length;

		// Too short to hold a message: handled as a failure when autoReconnect is set, and null is
		// returned.
		if (length < 5) {
			if (autoReconnect)
				handleFailure(false);
			return null;
		}

		int pos          = 0;
		StringBuffer out  = new StringBuffer();
		StringBuffer numBuilder = new StringBuffer();

		while (pos < length)
		{
			byte type = (byte)(encoded[pos] >> 4 & 0xF);

			if (type != 1 && (type > 14 || type < 10))
			{
				byte value = encoded[pos];
				int n = pos + 1;
				numBuilder.setLength(0);
				numBuilder.append(Integer.toHexString(value & 0xFF));
				if (n < length)
					if (encoded[n] <= 15 && encoded[n] >= 0)
					{
						numBuilder.append("0");
						pos                 = n + 1;
						value = encoded[n++];
						numBuilder.append(Integer.toHexString(value));
					}
					else
					{
						pos                 = n + 1;
						value = encoded[n++];
						numBuilder.append(Integer.toHexString(value & 0xFF));
					}
				else
					pos = n;
				out.append((char) Integer.parseInt(numBuilder.toString(), 16));

			}
			else
			{
				byte prefix = decodeTable[type];
				out.append((char)(encoded[pos] & 0xF | prefix));
				pos++;
			}
		}
		// Replies longer than four chars are logged.
		if (out.length() > 4)
			DialogController.logError("recv:" + out.toString(), null);
		return out.toString();
	}

	/**
	 * Each char below 128 becomes one byte with its low nibble kept and its high nibble replaced
	 * from encodeTable: 'A' (0x41) becomes 0xC1, '5' (0x35) becomes 0xB5 and 'p' (0x70) becomes
	 * 0x10. A char of 128 or more is written as the two bytes of its 16-bit code, high byte first;
	 * the 0x10000 bit keeps the hex string at four digits.
	 */
	private static byte[] encode(String plainText)
	{
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		char[] chars  = plainText.toCharArray();
		int    count  = chars.length;

		for (int i = 0; i < count; i++)
		{
			if (chars[i] >= 128)
			{
				String hex = Integer.toHexString(chars[i] | 0x10000).substring(1);
				byte hi = (byte)Integer.parseInt(hex.substring(0, 2), 16);
				byte lo = (byte)Integer.parseInt(hex.substring(2), 16);
				result.write(hi);
				result.write(lo);
			}
			else
			{
				result.write(chars[i] & 0xF | encodeTable[chars[i] >> 4]);
			}
		}
		return result.toByteArray();
	}

	/**
	 * Splits serverList on '#'.
	 */
	public static String[] getServerList()
	{
		return GameDisplay.splitStrings(serverList, '#');
	}

	/**
	 * Speeds 0 to 3 give 800, 1500, 3000 and 9000 ms, and any other value leaves pollInterval
	 * unchanged. checkTimers replaces it every 180 s.
	 */
	public static void setPollSpeed(int speed)
	{
		if (speed == 0)
			pollInterval = 800;
		else
			if (speed == 1)
				pollInterval = 1500;
		else
			if (speed == 2)
				pollInterval = 3000;
		else
			if (speed == 3)
				pollInterval = 9000;
	}

	/**
	 * Closes input, then output, then the socket and the HTTP connection. Each field is nulled
	 * even when its close throws, so the next send opens a new connection.
	 */
	public static void closeAll()
	{
		closeStream(3);
		closeStream(2);
		closeStream(0);
		closeStream(1);
	}

	/**
	 * With no list loaded nothing changes; otherwise the first server becomes the endpoint.
	 */
	public static void resetServerIndex(int mode)
	{
		if (servers != null)
		{
			Session.serverIndex = 0;
			setEndpoint(servers[0]);
		}
	}

	/**
	 * With clearAll false, only the batch counted in pendingCount is removed from the head of the
	 * queue, so commands queued after it stay. The count is reset either way.
	 */
	static synchronized void clearPending(boolean clearAll)
	{
		int  i;
		int  count = pendingCount;
		pendingCount = 0;

		if (clearAll)
		{
			pendingQueue.removeAllElements();
			return;
		}

		if (count <= 0)
			return;

		int size = pendingQueue.size();

		// With pendingCount 3 and 5 queued, the first 3 go and 2 stay; with fewer queued than
		// counted, only what is there is removed.
		for (i = 0; i < size && i < count; i++)
			pendingQueue.removeElementAt(0);
	}

	/**
	 * Finds '#<markerByte>_' in response and loads the value up to the next '#' as the endpoint
	 * list. In '#3_ahost:1|zhost:2#5_...', marker 3 gives endpoints 'host:1' and 'host:2' and sets
	 * sendHeader false. When the marker is absent, nothing changes and false is returned.
	 */
	public static boolean applyMarker(int markerByte, String response)
	{
		boolean matched   = false;
		String  marker    = new StringBuffer("#").append(markerByte).append('_').toString();
		int     markerPos = response.indexOf(marker);

		if (markerPos != -1)
		{
			Session.markerId = (byte)markerByte;
			int dataStart = markerPos + 1;
			int dataEnd   = response.indexOf('#', dataStart);
			// valueStart is markerPos plus the marker length, the first char after '_'.
			int valueStart = dataStart + marker.length() - 1;
			String rawValue = dataEnd != -1 ? response.substring(valueStart, dataEnd) : response.substring(valueStart);
			String[] parts  = GameDisplay.splitStrings(rawValue, '^');

			// When defaultProtocol is 2 and the value has a '^' part, the list after '^' is used
			// instead of the first one.
			String[] entries = (GameLoop.defaultProtocol == 2 && parts.length > 1)
				? GameDisplay.splitStrings(parts[1], '|')
				: GameDisplay.splitStrings(parts[0], '|');

			Vector endpoints = new Vector();
			char lastFlag = 0;

			for (int i = 0; i < entries.length; i++)
			{
				// A first char outside '0' to '9' is a flag and is cut off. Only the last entry's
				// first char decides sendHeader, and a digit there counts as no 'z'.
				lastFlag = entries[i].charAt(0);
				if (lastFlag < '0' || lastFlag > '9')
					endpoints.addElement(entries[i].substring(1));
				else
					endpoints.addElement(entries[i]);
			}

			if (lastFlag == 'z')
				Session.sendHeader = false;
			else
				Session.sendHeader = true;

			Session.servers = null;
			Session.servers = new String[endpoints.size()];
			endpoints.copyInto(Session.servers);

			// The index goes back to 0 and the first endpoint is formatted for the current
			// protocol.
			resetServerIndex(0);
			matched = true;
		}

		return matched;
	}

	/**
	 * type 0 is the socket, 1 the HTTP connection, 2 the output stream and 3 the input stream.
	 */
	private static void closeStream(int type)
	{
		try
		{
			if (type == 0)
			{
				if (socket != null)
				{
					socket.close();
					socket = null;
				}
			}
			else if (type == 1)
			{
				if (httpConnection != null)
				{
					httpConnection.disconnect();
					httpConnection = null;
				}
			}
			else if (type == 2)
			{
				if (outputStream != null)
				{
					outputStream.close();
					outputStream = null;
				}
			}
			else if (type == 3)
				if (inputStream != null)
				{
					inputStream.close();
					inputStream = null;
				}
		}
		catch (IOException e)
		{
			if (type == 0)
				socket = null;
			else if (type == 1)
				httpConnection = null;
			else if (type == 2)
				outputStream = null;
			else
				inputStream = null;
		}
	}

	/**
	 * Called on each pass of run and on each 500 ms step while it waits for commands.
	 */
	private static void checkTimers()
	{
		// The clock is refreshed once a minute. A cost flag of 1 uses GMT, any other positive
		// value uses GMT+8.
		if (MenuRenderer.costs[9] > 0 && GameLoop.frameTime - GameLoop.lastTick >= 60000)
		{
			GameLoop.lastTick = GameLoop.frameTime;
			if (MenuRenderer.costs[9] == 1)
				calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			else
				calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
			GameState.hour   = (byte)calendar.get(Calendar.HOUR_OF_DAY);
			GameState.minute = (byte)calendar.get(Calendar.MINUTE);
		}
		// Every 180 s the retry count is cleared and pollInterval is set to 40000 ms for protocol
		// 4, else 1500 ms, overriding setPollSpeed.
		if (GameLoop.frameTime - lastRetryTime >= 180000)
		{
			lastRetryTime = GameLoop.frameTime;
			retryCount      = 0;
			if (protocol == 4)
				pollInterval = 40000;
			else
				pollInterval = 1500;
		}
	}

	/**
	 * Reads one reply: a decimal byte count, then that many bytes. The first non-digit byte ends
	 * the count and is itself the first message byte, so '3' followed by 0xC1 0xC2 0xC3 gives
	 * limit 3 and a three-byte message. Resource blocks count toward the limit but are stored
	 * separately, not added to the message. Returns the decoded text, or null on an empty message,
	 * a failure or end of stream.
	 */
	private static String readResponse()
	{
		String result = null;
		String resourceHeader;
		messageBuffer.reset();

		try
		{
			dataReceived = false;
			readBuffer.delete(0, readBuffer.length());

			try
			{
				// For protocol 6 each reply starts with the proxy's header, read up to the blank
				// line and dropped; end of stream there closes the connection.
				if (Session.protocol == 6)
				{
					// Skip the proxy's HTTP response header
					int headerCurrent = 0;
					boolean headerReady = false;

					while (!headerReady)
					{
						headerCurrent = inputStream.read();
						if (headerCurrent == -1)
							break;
						readBuffer.append((char)headerCurrent);
						headerReady = readBuffer.toString().endsWith("\r\n\r\n");
					}

					readBuffer.delete(0, readBuffer.length());
					if (headerCurrent == -1)
					{
						Session.closeAll();
						return null;
					}
				}

				// The message starts with its decimal length
				boolean headerFinished = false;
				int current = 0;
				int limit = 1;
				int read;

				while (current < limit)
				{
					read = inputStream.read();
					// End of stream or a missing count sends parseInt an empty string, which fails
					// and is handled as a connection failure.
					if (((char)read < '0' || (char)read > '9') && !headerFinished)
					{
						try
						{
							limit = Integer.parseInt(readBuffer.toString());
							readBuffer.delete(0, readBuffer.length());
							headerFinished = true;
						}
						catch (Exception e)
						{
							DialogController.logError("readMsgLenErr:" + e.toString() + " len=" + readBuffer.toString(), e);
							handleFailure(true);
							return null;
						}
					}

					if (!headerFinished)
					{
						if ((char)read >= '0' && (char)read <= '9')
						{
							readBuffer.append((char)read);
							continue ;
						}
					}
					else
						current++;

					// 0xA4 is an escape: a lone one is written to the message together with the
					// byte after it, and two in a row start a resource block.
					if (read == 164)
					{
						int second;
						if (current < limit)
						{
							second = inputStream.read();
							current++;
						}
						else
							second = -1;

						if (second == 164)
						{
							// Two 0xA4 bytes introduce an embedded resource header ending in '#', followed by its data
							int third = inputStream.read();
							current++;
							if (third == 164)
								messageBuffer.write(third);
							// The message bytes received before the first resource block are
							// decoded and dispatched now, and the sent batch is cleared.
							if (!dataReceived)
							{
								dataReceived = true;
								try
								{
									String message = decodeResponse(messageBuffer.toByteArray());
									messageBuffer.reset();
									Session.clearPending(false);
									dispatchResponse(message);
								}
								catch (Exception e)
								{
									DialogController.logError("IOEx2", e);
								}
							}
							if ((char)third != '#')
							{
								readBuffer.append((char)third);
								while (true)
								{
									int nameChar = inputStream.read();
									if ((char)nameChar == '#')
									{
										break ;
									}
									if (nameChar == -1)
									{
										readBuffer.setLength(0);
										Session.closeAll();
										return null;
									}
									readBuffer.append((char)nameChar);
									current++;
								}
							}
							current++;
							resourceHeader = readBuffer.toString();

							// The header reads '<flag>=<name>=<size>': the name lies between the
							// first and last '=', the size after the last. '2=icon=300' names
							// 'icon' with 300 bytes, and the leading 2 also saves them through
							// GameDisplay.saveBytes.
							Session.resourceName = resourceHeader.substring(resourceHeader.indexOf('=') + 1, resourceHeader.lastIndexOf('='));
							int size = Integer.parseInt(resourceHeader.substring(resourceHeader.lastIndexOf('=') + 1));
							// A size below zero or past the bytes left in the reply is refused,
							// and the IOException handler treats that as a connection failure.
							if (size < 0 || size > limit - current)
								throw new IOException("resource size " + size);
							byte[] chunkBytes = new byte[size];
							inputStream.readFully(chunkBytes, 0, size);
							// A 'portrait' block is read but not kept. A block named like
							// MenuRenderer.title becomes the menu background bitmap; any other
							// goes to GameDisplay.serverCache under its name.
							if (!Session.resourceName.equals("portrait"))
							{
								if (size > 0 && MenuRenderer.title != null && MenuRenderer.title.equals(Session.resourceName))
								{
									MenuRenderer.background = BitmapFactory.decodeByteArray(chunkBytes, 0, size);
									MenuRenderer.hasBanner = true;
								}
								else
								{
									GameDisplay.serverCache.put(Session.resourceName, chunkBytes);
									if (Integer.parseInt(resourceHeader.substring(0, 1)) == 2)
										GameDisplay.saveBytes(Session.resourceName, chunkBytes);
								}
							}
							current                += size;
							readBuffer.delete(0, readBuffer.length());
							continue ;
						}

						if (headerFinished)
						{
							messageBuffer.write(read);
							if (second != -1)
								messageBuffer.write(second);
						}
					}
					else if (headerFinished && read != -1)
						messageBuffer.write(read);
				}
			}
			catch (IOException ex)
			{
				DialogController.logError("IOEx3:", ex);
				handleFailure(true);
				return null;
			}

			// A reply that carried a resource block moves a positive GameState.stage to 3.
			if (dataReceived && GameState.stage > 0)
				GameState.stage = 3;
			if (GameState.dirty)
				GameState.flush();
			if (messageBuffer.size() <= 0)
				return null;
			result = decodeResponse(messageBuffer.toByteArray());
		}
		catch (Exception exx)
		{
			DialogController.logError("Ex:", exx);
			handleFailure(false);
		}
		finally
		{
			try
			{
				messageBuffer.reset();
				// Protocols 0 and 1 use one connection per request, so it is closed after each
				// reply; socket protocols keep theirs.
				if (protocol < 2)
					Session.closeAll();
			}
			catch (Exception exx) {}
		}

		return result;
	}

	/**
	 * Stores the poll command for run instead of queueing it.
	 */
	static void poll()
	{
		CommandBuffer buf = new CommandBuffer();
		buf.appendField("poll");
		pendingCommand = buf.buildCommand(GameState.player.label);
	}

	private static void dispatchResponse(String response)
	{
		// Replies of eight chars or fewer are ignored; longer ones are split on '&' for
		// CommandBuffer.parse.
		if (response != null && response.length() > 8)
			CommandBuffer.parse(GameDisplay.splitStrings(response, '&'));
	}

	private static boolean needsStatus()
	{
		// Status is due when input is pending or keys were counted, except in screenMode 2.
		return GameState.screenMode != 2 && (GameState.inputPending || GameState.keyCount > 0);
	}

	/**
	 * Replaces the command's last char with ' x y keys 0~', so x 12, y 34 and 2 keys give ' 12 34
	 * 2 0~'. It then zeroes the key counts so each key press is reported once.
	 */
	private void appendStats(StringBuffer sb)
	{
		if (needsStatus())
		{
			GameState.inputPending = false;
			sb.deleteCharAt(sb.length() - 1);
			sb.append(' ').append(GameState.player.x).append(' ').append(GameState.player.y).append(' ').append(GameState.keyCount).append(' ').append(0).append('~');
			GameState.keyCount     = 0;
			GameState.lastKeyCount = 0;
		}
	}

	private static boolean sendCommand(String command)
	{
		DialogController.logError("send:" + command, null);
		return sendBytes(encode(command));
	}

	/**
	 * Returns true once the bytes are written; a failure is logged, passed to handleFailure(true)
	 * and returns false. Each message ends with the two chars backslash and '1'.
	 */
	private static boolean sendBytes(byte[] data)
	{
		boolean success = false;
		lastSendTime = GameLoop.frameTime;

		try
		{
			// HTTP sends a new POST per message. A status other than 200 counts as a failure, and
			// the reply stream is kept for readResponse.
			if (Session.protocol < 2)
			{
				openConnection(Session.protocol, Session.endpoint, Session.sendHeader, Session.requestPath);
				outputStream.write(data);
				outputStream.write("\\1".getBytes());
				int status = httpConnection.getResponseCode();
				if (status != HttpURLConnection.HTTP_OK)
					throw new IOException();
				inputStream = new DataInputStream(httpConnection.getInputStream());
			}
			else
			{
				// With no socket yet, reconnect opens one and sends the CONNECT line and the
				// prefix line when due. An open protocol-6 socket gets the CONNECT line again
				// before each message.
				if (socket == null)
				{
					if (!reconnect())
						return success;
				}
				else if (Session.protocol == 6)
					outputStream.write(Session.endpoint.getBytes());
				outputStream.write(data);
				outputStream.write("\\1".getBytes());
				outputStream.flush();
			}
			success = true;
		}
		catch (Exception ex)
		{
			DialogController.logError("IOEx1", ex);
			handleFailure(true);
		}
		return success;
	}

	/**
	 * Opens the transport for prot and sets the shared streams; on failure handleFailure(true)
	 * runs and false is returned.
	 */
	private static boolean openConnection(int prot, String url, boolean withHeader, String requestPath)
	{
		boolean connected = false;

		try
		{
			DialogController.logError("" + prot + " create connect " + url, null);

			if (prot < 2)
			{
				Session.httpConnection = null;
				if (prot == 0)
				{
					// Protocol 0 posts to a fixed proxy address and names the endpoint host:port
					// in the X-Online-Host header.
					Session.httpConnection = (HttpURLConnection)new URL("http://10.0.0.172:80/" + requestPath).openConnection();
					Session.httpConnection.setConnectTimeout(30000);
					Session.httpConnection.setRequestProperty("X-Online-Host", url);
				}
				else if (prot == 1)
				{
					Session.httpConnection = (HttpURLConnection)new URL(url).openConnection();
					Session.httpConnection.setConnectTimeout(30000);
				}

				if (Session.httpConnection == null)
					return connected;

				Session.httpConnection.setRequestMethod("POST");
				Session.httpConnection.setRequestProperty("Content-Type", "application/octet-stream");
				Session.httpConnection.setRequestProperty("Connection", "close");
				Session.httpConnection.setDoOutput(true);
				Session.httpConnection.setDoInput(true);
				Session.httpConnection.setUseCaches(false);
				Session.httpConnection.connect();
				Session.outputStream = new DataOutputStream(Session.httpConnection.getOutputStream());
			}
			else
			{
				if (prot == 6)
				{
					Session.socket = new Socket();
					String proxyAddr = "http://10.0.0.172:80";
					// Host and port are cut from the literal at fixed offsets (7 to 17 and 18 to
					// 20), so the literal must keep this exact form.
					InetSocketAddress proxyAddress = new InetSocketAddress(proxyAddr.substring(7, 17), Integer.parseInt(proxyAddr.substring(18, 20)));
					Session.socket.connect(proxyAddress, 30000);
				}
				else
				{
					InetSocketAddress addr = new InetSocketAddress(url.substring(9, url.indexOf(':', 9)), Integer.parseInt(url.substring(url.indexOf(':', 9)+1)));
					Session.socket = new Socket();
					Session.socket.connect(addr, 30000);
				}
				Session.outputStream = new DataOutputStream(Session.socket.getOutputStream());
				Session.inputStream  = new DataInputStream(Session.socket.getInputStream());
				if (prot == 6)
				{
					Session.outputStream.write(Session.endpoint.getBytes());
					Session.outputStream.flush();
				}
				if (withHeader)
					Session.outputStream.write(new StringBuffer(Session.connectPrefix).append(' ').append(requestPath).append('\n').toString().getBytes());
			}

			connected = true;
		}
		catch (Exception e)
		{
			DialogController.logError("IOEx0:", e);
			handleFailure(true);
		}
		return connected;
	}

	static boolean reconnect()
	{
		return openConnection(protocol, endpoint, sendHeader, requestPath);
	}

	static void setEndpoint(String url)
	{
		String path = Session.requestPath;

		if (Session.protocol != 0)
			if (Session.protocol == 1)
				url = "http://" + url + "/" + path;
			else if (Session.protocol == 6)
			{
				url = "CONNECT " + url + " HTTP/1.1\r\n\r\n";
			}
			else
				url = "socket://" + url;

		Session.endpoint = url;
	}

	static void clearCommand()
	{
		pendingCommand = null;
	}

	static void init()
	{}

	/**
	 * Drops all queued work and game state and closes the connection. It then blocks the caller
	 * for 6 s before logging in again with argument 4.
	 */
	public static void restart()
	{
		Session.clearPending(true);
		Session.pendingCommand = null;
		GameState.clearAll();
		Session.closeAll();
		try
		{
			Thread.sleep(6000L);
		}
		catch (InterruptedException e)
		{}
		GameLoop.performLogin(4);
	}

	/** Quality of the link to the server; the menu blinks a warning while it is below 2. */
	static int linkQuality;

	/**
	 * Takes the endpoints of the chosen server: the entry for marker in list when list holds one,
	 * else the servers of the settings file (GameConfig "server", host:port entries separated by
	 * '|'). The open connection is closed, so the next send connects to the new endpoint.
	 */
	static void connect(short marker, String list)
	{
		// The fallback builds a '#<marker>_' entry from GameConfig so that applyMarker parses it
		// the same way.
		Session.closeAll();
		if (list == null || !applyMarker(marker, list))
			applyMarker(marker, "#" + marker + "_" + GameConfig.get("server"));
	}

	/**
	 * Takes the endpoints of the current marker again, starting over at the first server.
	 */
	static void requestServer()
	{
		connect(markerId, proxyList);
	}

	/**
	 * A stored login is kept only when it names a server (-1 means none was chosen); its
	 * endpoints are then taken as in connect.
	 */
	static boolean validateLogin(byte marker, String list)
	{
		if (marker < 0)
			return false;
		connect(marker, list);
		// True only when the list gave at least one endpoint.
		return servers != null && servers.length > 0;
	}

	/**
	 * Applies the platform now in protocol: the endpoint of server index is formatted again for
	 * it, and the link quality is the protocol, so the HTTP platforms 0 and 1 count as low speed.
	 */
	static void selectPlatform(int index)
	{
		linkQuality = protocol;
		if (servers != null && index >= 0 && index < servers.length)
		{
			serverIndex = (byte)index;
			setEndpoint(servers[index]);
		}
	}

	static boolean hasNetwork()
	{
		try
		{
			// Any exception, such as a missing activity, counts as no network.
			ConnectivityManager manager = (ConnectivityManager)GameMidlet.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager.getActiveNetworkInfo();
			return info != null && info.isConnected();
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Sets whether connectionA runs the send loop (true) or only reads replies (false).
	 */
	static void setBlocked(boolean block)
	{
		if (GameLoop.connectionA != null)
			GameLoop.connectionA.blocking = block;
	}

	/**
	 * true shows the login result screen (screenState 1), where the left soft key sends the login
	 * again; false goes back to waiting for the reply.
	 */
	static void setRetrying(boolean retry)
	{
		GameLoop.screenState = retry ? 1 : 0;
	}

	/**
	 * The key of C=99 SID is the server the next login goes to.
	 */
	static void setSessionKey(String key)
	{
		GameLoop.serverKey = key;
	}

	/**
	 * Starts over before a new login (C=99) or the end of the game (C=100): queued commands and
	 * the poll command are dropped and the connection is closed, so the next send opens a new one.
	 */
	static void startSession()
	{
		Session.clearPending(true);
		Session.pendingCommand = null;
		Session.closeAll();
	}
}
