package standin.fe;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Passes MySQL protocol packets between each client and MariaDB unchanged, except the text of
 * COM_QUERY packets, which goes through the Rewriter. Each listen address is one frontend: the
 * relay gives every statement a query id, records it while it runs, and reads MariaDB's answer
 * to learn how it ended.
 */
final class Relay {
    private static final int COM_INIT_DB = 0x02;
    private static final int COM_QUERY = 0x03;
    private static final int MAX_PAYLOAD = 0xFFFFFF;
    private static final int CLIENT_DEPRECATE_EOF = 0x01000000;
    private static final int SERVER_MORE_RESULTS_EXISTS = 0x0008;
    private final Store store;
    private final Rewriter rewriter;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    Relay(Store store, Rewriter rewriter) {
        this.store = store;
        this.rewriter = rewriter;
    }

    /** What the relay keeps per client connection. */
    static final class Session {
        final String frontend;
        final long loginTime = System.currentTimeMillis();
        volatile String clientHost;
        volatile long connectionId;
        volatile int capabilities;
        volatile String user;
        volatile String catalog = "internal";
        volatile String database;
        volatile String cluster;
        volatile String traceId;
        volatile String workloadGroup = "normal";
        volatile boolean profile;
        /** The statement MariaDB is answering, until its answer ends. */
        volatile Statement running;

        Session(String frontend) {
            this.frontend = frontend;
        }
    }

    /** One relayed statement and how it ended. */
    static final class Statement {
        final String queryId = Rewriter.newQueryId();
        final String sql;
        volatile long start = System.currentTimeMillis();
        volatile boolean failed;
        volatile boolean resultSet;
        volatile int errorCode;
        volatile String error = "";
        volatile long rows;
        /** Runs when MariaDB's answer has ended, for statements whose outcome the stand-in keeps. */
        volatile Consumer<Statement> onEnd;

        Statement(String sql) {
            this.sql = sql;
        }
    }

    void run(String host, int port) throws IOException {
        try (ServerSocket server = new ServerSocket(port, 100, InetAddress.getByName(host))) {
            while (true) {
                Socket client = server.accept();
                pool.execute(() -> serve(client, host));
            }
        }
    }

    private void serve(Socket client, String frontend) {
        Session session = new Session(frontend);
        session.clientHost = client.getInetAddress().getHostAddress() + ":" + client.getPort();
        try (client; Socket backend = new Socket(FeStandin.MARIADB_HOST, FeStandin.MARIADB_PORT)) {
            client.setTcpNoDelay(true);
            backend.setTcpNoDelay(true);
            pool.execute(() -> toClient(backend, client, session));
            toBackend(client, backend, session);
        } catch (IOException e) {
            // the client or MariaDB closed the connection
        } finally {
            store.forgetConnection(session.connectionId);
        }
    }

    /** Server to client: the handshake gives MariaDB's connection id; answers to statements are read as they pass. */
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
            write(out, packet);
            while (true) {
                packet = readPacket(in);
                Statement statement = session.running;
                if (statement == null) {
                    write(out, packet);
                } else {
                    relayAnswer(packet, in, out, session, statement);
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** Relays the whole answer to one statement (result sets, OK or error), noting rows and errors. */
    private void relayAnswer(byte[] first, DataInputStream in, OutputStream out, Session session, Statement statement)
            throws IOException {
        byte[] packet = first;
        boolean deprecateEof = (session.capabilities & CLIENT_DEPRECATE_EOF) != 0;
        while (true) {
            int header = packet[4] & 0xFF;
            if (header == 0xFF) {
                fail(statement, packet);
                break;
            }
            if (header == 0x00 || header == 0xFB) {
                if (header == 0x00) {
                    statement.rows += lengthEncoded(packet, 5);
                }
                if (header == 0xFB || (status(packet) & SERVER_MORE_RESULTS_EXISTS) == 0) {
                    break;
                }
                write(out, packet);
                packet = readPacket(in);
                continue;
            }
            // A result set: column definitions, then rows until the closing EOF or OK packet.
            statement.resultSet = true;
            write(out, packet);
            long columns = lengthEncoded(packet, 4);
            for (long i = 0; i < columns + (deprecateEof ? 0 : 1); i++) {
                write(out, readPacket(in));
            }
            while (true) {
                packet = readPacket(in);
                if ((packet[4] & 0xFF) == 0xFF) {
                    fail(statement, packet);
                    break;
                }
                if (isEof(packet) || (deprecateEof && (packet[4] & 0xFF) == 0xFE && packet.length - 4 < MAX_PAYLOAD)) {
                    break;
                }
                write(out, packet);
                statement.rows++;
            }
            int flags = statement.failed ? 0 : deprecateEof ? status(packet) : (packet[7] & 0xFF) | (packet[8] & 0xFF) << 8;
            if ((flags & SERVER_MORE_RESULTS_EXISTS) == 0) {
                break;
            }
            write(out, packet);
            packet = readPacket(in);
        }
        // What the stand-in keeps of the statement is written before the client sees its end.
        session.running = null;
        Consumer<Statement> onEnd = statement.onEnd;
        if (onEnd != null) {
            onEnd.accept(statement);
        }
        record(() -> store.audit(session, statement));
        if (session.profile && statement.resultSet) {
            record(() -> store.recordProfile(session, statement));
        }
        write(out, packet);
    }

    private static void fail(Statement statement, byte[] packet) {
        statement.failed = true;
        statement.errorCode = (packet[5] & 0xFF) | (packet[6] & 0xFF) << 8;
        statement.error = new String(packet, 13, packet.length - 13, StandardCharsets.UTF_8);
    }

    private static long lengthEncoded(byte[] packet, int pos) {
        int first = packet[pos] & 0xFF;
        int size = first < 0xFB ? 0 : first == 0xFC ? 2 : first == 0xFD ? 3 : 8;
        if (size == 0) {
            return first;
        }
        long value = 0;
        for (int i = size; i > 0; i--) {
            value = value << 8 | (packet[pos + i] & 0xFF);
        }
        return value;
    }

    private static boolean isEof(byte[] packet) {
        return (packet[4] & 0xFF) == 0xFE && packet.length - 4 < 9;
    }

    /** The status flags of an OK packet (after its two length-encoded numbers). */
    private static int status(byte[] packet) {
        int pos = 5;
        for (int i = 0; i < 2; i++) {
            int first = packet[pos] & 0xFF;
            pos += first < 0xFB ? 1 : first == 0xFC ? 3 : first == 0xFD ? 4 : 9;
        }
        return (packet[pos] & 0xFF) | (packet[pos + 1] & 0xFF) << 8;
    }

    private static void write(OutputStream out, byte[] packet) throws IOException {
        out.write(packet);
        out.flush();
    }

    private void toBackend(Socket client, Socket backend, Session session) throws IOException {
        DataInputStream in = new DataInputStream(client.getInputStream());
        OutputStream out = backend.getOutputStream();
        byte[] handshake = readPacket(in);
        session.capabilities = (handshake[4] & 0xFF) | (handshake[5] & 0xFF) << 8 | (handshake[6] & 0xFF) << 16
                | (handshake[7] & 0xFF) << 24;
        session.user = userOfHandshake(handshake);
        session.database = databaseOfHandshake(handshake);
        write(out, handshake);
        while (true) {
            byte[] packet = readPacket(in);
            int length = packet.length - 4;
            if (packet[3] == 0 && length > 0 && length < MAX_PAYLOAD && packet[4] == COM_QUERY) {
                String sql = new String(packet, 5, length - 1, StandardCharsets.UTF_8);
                Statement statement = new Statement(sql);
                String traceBefore = session.traceId;
                session.running = statement;
                String rewritten = rewriter.rewrite(sql, session);
                if (traceBefore != null && traceBefore.equals(session.traceId) && !sql.trim().toLowerCase().startsWith("set ")) {
                    // the first query after the trace id is set is the one the id stands for (the driver's own SETs aside)
                    record(() -> store.recordTrace(traceBefore, statement.queryId, session.connectionId));
                    session.traceId = null;
                }
                record(() -> store.recordRunning(session, statement));
                if (!rewritten.equals(sql)) {
                    packet = queryPacket(rewritten);
                }
                statement.start = System.currentTimeMillis();
            } else if (packet[3] == 0 && length > 0 && packet[4] == COM_INIT_DB) {
                session.database = new String(packet, 5, length - 1, StandardCharsets.UTF_8);
            }
            write(out, packet);
        }
    }

    interface StoreCall {
        void run() throws Exception;
    }

    private static void record(StoreCall call) {
        try {
            call.run();
        } catch (Exception e) {
            System.err.println("stand-in store: " + e.getMessage());
        }
    }

    static String userOfHandshake(byte[] packet) {
        int end = 36;
        while (end < packet.length && packet[end] != 0) {
            end++;
        }
        return new String(packet, 36, end - 36, StandardCharsets.UTF_8);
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
