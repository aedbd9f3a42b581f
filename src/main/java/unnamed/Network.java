package unnamed;

import game.program.SanJie;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The connection to the game server (one for the whole program). connect() opens serverAddress
 * on its own thread, which then reads the frames the server sends: the 8-byte header's first 4
 * bytes give the frame length (big-endian). Each frame becomes a ResourceTable, queued and handed
 * to the manager's MessageDispatcher on the manager's thread by poll(). A successful connect
 * queues the packet {1: 100}; a failed one sends event -100 to the top screen.
 */
public final class Network implements Runnable {
    private static Network instance = null;

    /** Where connect() goes, e.g. "socket://127.0.0.1:8821". */
    public String serverAddress = null;
    /** 0 closed, 1 open, 2 connecting. */
    public int state = 0;

    private StreamConnection socket = null;
    private InputStream in = null;
    private OutputStream out = null;
    private Thread thread = null;
    private KeepAliveThread keepAlive = null;
    /** ResourceTables and Events waiting for poll(). */
    private final Vector inbox = new Vector();
    private int total = 0;
    private int remaining = 0;

    private Network() {
    }

    public static synchronized Network getInstance() {
        if (instance == null) {
            instance = new Network();
        }
        return instance;
    }

    /**
     * Drops any open connection and opens serverAddress on a new thread. The answer comes later
     * through poll(): packet 100 when open, event -100 when it failed.
     */
    public synchronized void connect() {
        disconnect();
        state = 2;
        total = 0;
        remaining = 0;
        thread = new Thread(this);
        thread.start();
    }

    public void run() {
        Thread self = Thread.currentThread();
        StreamConnection s = null;
        InputStream i = null;
        OutputStream o = null;
        try {
            s = (StreamConnection) Connector.open(serverAddress, Connector.READ_WRITE, true);
            i = s.openInputStream();
            o = s.openOutputStream();
        } catch (Exception e) {
            closeQuietly(s, i, o);
            synchronized (this) {
                if (thread == self) {
                    thread = null;
                    state = 0;
                    queue(new Event(-100, 0, this));
                }
            }
            return;
        }
        KeepAliveThread k;
        synchronized (this) {
            if (thread != self) {
                // disconnect() was called while connecting
                closeQuietly(s, i, o);
                return;
            }
            socket = s;
            in = i;
            out = o;
            state = 1;
            keepAlive = k = new KeepAliveThread(this, 60);
            k.resetMark(System.currentTimeMillis());
            // the login phase: dropped after 60 s without traffic either way, until close()
            k.startIdleTimer();
            k.start();
            PacketWriter w = new PacketWriter();
            w.writeInt(1, 100);
            queue(new ResourceTable(w.toByteArray()));
        }
        try {
            byte[] header = new byte[8];
            while (thread == self) {
                readFully(i, header, 0, 8, false);
                int length = ByteReader.readInt(header, 0);
                if (length < 8) {
                    throw new IOException("bad frame length " + length);
                }
                byte[] frame = new byte[length];
                System.arraycopy(header, 0, frame, 0, 8);
                total = length;
                remaining = length - 8;
                readFully(i, frame, 8, length - 8, true);
                k.resetMark(System.currentTimeMillis());
                k.lastActivityTime(System.currentTimeMillis());
                queue(new ResourceTable(frame));
            }
        } catch (Exception e) {
            // the server closed the connection or disconnect() closed the streams
        }
        synchronized (this) {
            if (thread == self) {
                disconnect();
            }
        }
    }

    /** Reads len bytes; counting updates getRemaining() as they come. */
    private void readFully(InputStream i, byte[] buf, int off, int len, boolean counting) throws IOException {
        while (len > 0) {
            int n = i.read(buf, off, len);
            if (n < 0) {
                throw new IOException("closed");
            }
            off += n;
            len -= n;
            if (counting) {
                remaining = len;
            }
        }
    }

    private void queue(Object o) {
        synchronized (inbox) {
            inbox.addElement(o);
        }
    }

    /**
     * Called by the manager each frame: every queued packet goes to its MessageDispatcher, every
     * queued event to its top screen.
     */
    public void poll() {
        while (true) {
            Object o;
            synchronized (inbox) {
                if (inbox.isEmpty()) {
                    return;
                }
                o = inbox.elementAt(0);
                inbox.removeElementAt(0);
            }
            GameScreen2 hub = SanJie.mainScreen;
            if (hub == null) {
                continue;
            }
            if (o instanceof ResourceTable) {
                hub.dispatcher.handlePacket((ResourceTable) o);
            } else if (hub.topScreen != null) {
                hub.topScreen.handleEvent((Event) o);
            }
        }
    }

    /** Sends one packet (a PacketWriter frame); false when not open or the write failed. */
    public boolean send(byte[] data) {
        OutputStream o;
        synchronized (this) {
            o = out;
        }
        if (o == null || data == null) {
            return false;
        }
        try {
            synchronized (o) {
                o.write(data);
                o.flush();
            }
            if (keepAlive != null) {
                keepAlive.lastActivityTime(System.currentTimeMillis());
            }
            return true;
        } catch (Exception e) {
            disconnect();
            return false;
        }
    }

    /** Closes the socket (or drops a connect in progress) and stops the keep-alive. */
    public synchronized void disconnect() {
        thread = null;
        state = 0;
        if (keepAlive != null) {
            keepAlive.shutdown();
            // wake it from its one-second sleep so that it ends now, before a new connection opens
            keepAlive.interrupt();
            keepAlive = null;
        }
        closeQuietly(socket, in, out);
        socket = null;
        in = null;
        out = null;
    }

    /**
     * Ends the login phase (StartScreen, entering the map): the idle timer stops and the packets
     * already received stay queued; the socket stays open for the game.
     */
    public synchronized void close() {
        if (keepAlive != null) {
            keepAlive.stopIdleTimer();
        }
    }

    public boolean isOpen() {
        return state == 1;
    }

    /** Bytes of the frame being received (or the last one). */
    public int getTotal() {
        return total;
    }

    /** Bytes of that frame still missing; 0 once it is complete. */
    public int getRemaining() {
        return remaining;
    }

    private static void closeQuietly(StreamConnection s, InputStream i, OutputStream o) {
        try {
            if (i != null) {
                i.close();
            }
        } catch (Exception e) {
        }
        try {
            if (o != null) {
                o.close();
            }
        } catch (Exception e) {
        }
        try {
            if (s != null) {
                s.close();
            }
        } catch (Exception e) {
        }
    }
}
