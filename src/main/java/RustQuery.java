/*
 * Steam server query (A2S_INFO) over UDP: sends the info request, answers a challenge reply by
 * resending with its 4-byte challenge, and reads the player count and capacity from the info reply.
 * Ping is the round trip of the answered request in milliseconds.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Holds the players and capacity read from the info reply, plus the ping in milliseconds.
 */
final class RustQuery {
	record Status(int players, int capacity, long ping) {
	}

	private static final byte[] INFO = "\u00ff\u00ff\u00ff\u00ffTSource Engine Query\0".getBytes(StandardCharsets.ISO_8859_1);

	private RustQuery() {
	}

	/**
	 * Makes at most two round trips: the plain request, then, if the server answers with a
	 * challenge, the same request with those four bytes appended. A server that stays silent makes
	 * receive fail after the 3-second timeout, which reaches the caller as an IOException.
	 */
	static Status read(String host, int queryPort) throws IOException {
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setSoTimeout(3000);
			socket.connect(new InetSocketAddress(host, queryPort));
			byte[] request = INFO;
			for (int attempt = 0; attempt < 2; attempt++) {
				long start = System.nanoTime();
				socket.send(new DatagramPacket(request, request.length));
				DatagramPacket reply = new DatagramPacket(new byte[1400], 1400);
				socket.receive(reply);
				// The ping covers only this attempt's send and receive, so a challenged query
				// reports the second round trip. Integer division drops the fraction, so 2.7 ms
				// becomes 2.
				long ping = (System.nanoTime() - start) / 1_000_000;
				ByteBuffer data = ByteBuffer.wrap(reply.getData(), 0, reply.getLength()).order(ByteOrder.LITTLE_ENDIAN);
				try {
					// The reply must begin with the four 0xFF single-packet header bytes, which
					// read as -1 in either byte order.
					if (data.getInt() != -1) throw new IOException("Malformed query reply");
					byte type = data.get();
					if (type == 0x41) {
						ByteArrayOutputStream retry = new ByteArrayOutputStream();
						retry.write(INFO);
						// The receive buffer is 1400 bytes long, so without this length check a
						// short challenge reply would send stale zero bytes as the challenge.
						if (reply.getLength() < 9) throw new IOException("Malformed query challenge");
						retry.write(Arrays.copyOfRange(reply.getData(), 5, 9));
						request = retry.toByteArray();
						continue;
					}
					if (type != 0x49) throw new IOException("Malformed query reply");
					data.get();
					// Skips the four NUL-terminated strings byte by byte; a string with no
					// terminator runs past the datagram and ends in BufferUnderflowException.
					for (int text = 0; text < 4; text++) while (data.get() != 0) { }
					data.getShort();
					// The mask turns a signed byte such as 0xC8 into 200 rather than -56.
					return new Status(data.get() & 0xff, data.get() & 0xff, ping);
				} catch (BufferUnderflowException error) {
					throw new IOException("Malformed query reply", error);
				}
			}
			// Reached when both attempts got a challenge back.
			throw new IOException("Steam query kept asking for a challenge");
		}
	}
}
