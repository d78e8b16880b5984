package standin.fe;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Passes MySQL protocol packets between each client and MariaDB unchanged, except the text of
 * COM_QUERY packets, which goes through the Rewriter.
 */
final class Relay {
    private static final int COM_INIT_DB = 0x02;
    private static final int COM_QUERY = 0x03;
    private static final int MAX_PAYLOAD = 0xFFFFFF;
    private final Store store;
    private final Rewriter rewriter;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    Relay(Store store, Rewriter rewriter) {
        this.store = store;
        this.rewriter = rewriter;
    }

    /** What the relay keeps per client connection. */
    static final class Session {
        volatile long connectionId;
        volatile String catalog = "internal";
        volatile String database;
        volatile String traceId;
    }

    void run(String host, int port) throws IOException {
        try (ServerSocket server = new ServerSocket(port, 100, InetAddress.getByName(host))) {
            while (true) {
                Socket client = server.accept();
                pool.execute(() -> serve(client));
            }
        }
    }

    private void serve(Socket client) {
        try (client; Socket backend = new Socket(FeStandin.MARIADB_HOST, FeStandin.MARIADB_PORT)) {
            client.setTcpNoDelay(true);
            backend.setTcpNoDelay(true);
            Session session = new Session();
            pool.execute(() -> toClient(backend, client, session));
            toBackend(client, backend, session);
        } catch (IOException e) {
            // the client or MariaDB closed the connection
        }
    }

    /** Server to client: the first packet (the handshake) gives MariaDB's connection id. */
    private void toClient(Socket backend, Socket client, Session session) {
        try (backend; client) {
            DataInputStream in = new DataInputStream(backend.getInputStream());
            OutputStream out = client.getOutputStream();
            byte[] packet = readPacket(in);
            int versionEnd = 5;
            while (packet[versionEnd] != 0) {
                versionEnd++;
            }
            session.connectionId = (packet[versionEnd + 1] & 0xFFL) | (packet[versionEnd + 2] & 0xFFL) << 8
                    | (packet[versionEnd + 3] & 0xFFL) << 16 | (packet[versionEnd + 4] & 0xFFL) << 24;
            out.write(packet);
            out.flush();
            copy(backend.getInputStream(), out);
        } catch (IOException e) {
            // closed
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[65536];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
            out.flush();
        }
    }

    private void toBackend(Socket client, Socket backend, Session session) throws IOException {
        DataInputStream in = new DataInputStream(client.getInputStream());
        OutputStream out = backend.getOutputStream();
        byte[] handshake = readPacket(in);
        session.database = databaseOfHandshake(handshake);
        out.write(handshake);
        out.flush();
        while (true) {
            byte[] packet = readPacket(in);
            int length = packet.length - 4;
            if (packet[3] == 0 && length > 0 && length < MAX_PAYLOAD && packet[4] == COM_QUERY) {
                String sql = new String(packet, 5, length - 1, StandardCharsets.UTF_8);
                String traceBefore = session.traceId;
                String rewritten = rewriter.rewrite(sql, session);
                if (traceBefore != null && traceBefore.equals(session.traceId)) {
                    // the first statement after the trace id is set is the one the id stands for
                    recordTrace(session);
                    session.traceId = null;
                }
                if (!rewritten.equals(sql)) {
                    packet = queryPacket(rewritten);
                }
            }
            if (packet[3] == 0 && length > 0 && packet[4] == COM_INIT_DB) {
                session.database = new String(packet, 5, length - 1, StandardCharsets.UTF_8);
            }
            out.write(packet);
            out.flush();
        }
    }

    /** The database a client names in its handshake response (protocol 4.1), or null. */
    static String databaseOfHandshake(byte[] packet) {
        int capabilities = (packet[4] & 0xFF) | (packet[5] & 0xFF) << 8 | (packet[6] & 0xFF) << 16 | (packet[7] & 0xFF) << 24;
        if ((capabilities & 0x08) == 0 || packet.length < 37) {
            return null;
        }
        int pos = 36;
        while (packet[pos] != 0) {
            pos++;
        }
        pos++;
        int authLength;
        if ((capabilities & 0x00200000) != 0) {
            authLength = packet[pos] & 0xFF;
            if (authLength >= 0xFB) {
                return null;
            }
            pos++;
        } else if ((capabilities & 0x8000) != 0) {
            authLength = packet[pos++] & 0xFF;
        } else {
            authLength = 0;
            while (packet[pos + authLength] != 0) {
                authLength++;
            }
            authLength++;
        }
        int start = pos + authLength;
        int end = start;
        while (end < packet.length && packet[end] != 0) {
            end++;
        }
        return end > start ? new String(packet, start, end - start, StandardCharsets.UTF_8) : null;
    }

    private void recordTrace(Session session) {
        String traceId = session.traceId;
        if (traceId == null) {
            return;
        }
        try {
            store.recordTrace(traceId, Rewriter.newQueryId(), session.connectionId);
        } catch (Exception e) {
            System.err.println("cannot record trace " + traceId + ": " + e.getMessage());
        }
    }

    private static byte[] readPacket(DataInputStream in) throws IOException {
        byte[] header = new byte[4];
        in.readFully(header);
        int length = (header[0] & 0xFF) | (header[1] & 0xFF) << 8 | (header[2] & 0xFF) << 16;
        byte[] packet = new byte[length + 4];
        System.arraycopy(header, 0, packet, 0, 4);
        in.readFully(packet, 4, length);
        return packet;
    }

    private static byte[] queryPacket(String sql) {
        byte[] text = sql.getBytes(StandardCharsets.UTF_8);
        int length = text.length + 1;
        byte[] packet = new byte[length + 4];
        packet[0] = (byte) length;
        packet[1] = (byte) (length >> 8);
        packet[2] = (byte) (length >> 16);
        packet[4] = COM_QUERY;
        System.arraycopy(text, 0, packet, 5, text.length);
        return packet;
    }
}
