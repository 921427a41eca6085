/*
 * Listens on loopback for the engine's shell server, with one Channel per link type, each holding
 * its own socket state and lock. listen() binds a system-chosen port, writes it to the channel's
 * port file and accepts on a daemon thread, and each newly accepted connection replaces the
 * previous client. handshake() drops any channel whose reply is not PONG, and getConnectType()
 * ranks root above shell when both are connected.
 */
package com.veltevio.spirit.shell;

import android.content.Context;

import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.util.AppContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Shell 连接中心：在 127.0.0.1 上监听引擎的 shell server（adb 通道和 root 通道各一个端口），
 * 端口写在 files/shell_connect/shell.port 和 root.port，供 server 进程找到。
 * 握手时发送 "PING"，1 秒内应答 "PONG" 才算连接正常。
 */
public class ShellConnectCenter {

    private static final String TAG = "ShellConnectCenter";

    // 连接类型
    public static final int CONNECT_NONE = 0;
    public static final int CONNECT_SHELL = 1;
    public static final int CONNECT_ROOT = 2;

    /**
     * Set as the socket read timeout on each accepted client, so a ping waits at most about this
     * long for its reply.
     */
    private static final int HANDSHAKE_TIMEOUT_MS = 1000;

    private static volatile ShellConnectCenter sInstance;

    private final Channel shellChannel = new Channel(CONNECT_SHELL, "shell");
    private final Channel rootChannel = new Channel(CONNECT_ROOT, "root");

    public static ShellConnectCenter getInstance() {
        if (sInstance == null) {
            synchronized (ShellConnectCenter.class) {
                if (sInstance == null) {
                    sInstance = new ShellConnectCenter();
                }
            }
        }
        return sInstance;
    }

    private ShellConnectCenter() {
    }

    /**
     * 监听 adb 通道
     *
     * @param keepAlive 连接断开后继续等待新的连接
     */
    public void startListening(boolean keepAlive) {
        startListening(keepAlive, false);
    }

    /**
     * @param keepAlive 连接断开后继续等待新的连接
     * @param root      监听 root 通道，否则监听 adb 通道
     */
    public void startListening(boolean keepAlive, boolean root) {
        (root ? rootChannel : shellChannel).listen(keepAlive);
    }

    /**
     * 与已连上的 server 握手，无应答的连接被关闭
     */
    public void handshake() {
        // Root goes first, and each ping may block for up to the timeout, so with both channels
        // silent this call takes about two seconds.
        rootChannel.ping();
        shellChannel.ping();
    }

    public boolean isConnected() {
        return getConnectType() != CONNECT_NONE;
    }

    /**
     * @return 2 root，1 adb shell，0 未连接
     */
    public int getConnectType() {
        if (rootChannel.isConnected()) {
            return CONNECT_ROOT;
        }
        if (shellChannel.isConnected()) {
            return CONNECT_SHELL;
        }
        return CONNECT_NONE;
    }

    public int getRootState() {
        return getConnectType();
    }

    private static class Channel {
        private final int type;
        private final String name;
        private ServerSocket server;
        private Socket client;
        private BufferedReader in;
        private OutputStream out;

        Channel(int type, String name) {
            this.type = type;
            this.name = name;
        }

        synchronized void listen(final boolean keepAlive) {
            // A still-open server means a listener is already running, so a second call is
            // ignored. Once keepAlive false has closed it, calling again opens a new socket with a
            // new port and rewrites the port file.
            if (server != null && !server.isClosed()) {
                return;
            }
            try {
                server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                writePortFile(server.getLocalPort());
            } catch (IOException e) {
                Logger.log(TAG, e);
                server = null;
                return;
            }
            Logger.log(TAG, name + " listening on " + server.getLocalPort());
            final ServerSocket listening = server;
            Thread acceptThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // With keepAlive the loop accepts again after each connection and ends
                        // only when accept throws; without it, one connection is taken and the
                        // server socket is closed.
                        do {
                            Socket socket = listening.accept();
                            accepted(socket);
                        } while (keepAlive);
                        listening.close();
                    } catch (IOException e) {
                        Logger.log(TAG, name + " listener closed: " + e.getMessage());
                    }
                }
            }, "ShellConnect-" + name);
            acceptThread.setDaemon(true);
            acceptThread.start();
        }

        private void writePortFile(int port) throws IOException {
            Context context = AppContext.getContext();
            // Writes the port as text and a newline, so 40123 becomes "40123\n", replacing any
            // earlier file; a directory that cannot be made fails listen().
            File dir = new File(context.getFilesDir(), "shell_connect");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            FileOutputStream fos = new FileOutputStream(new File(dir, name + ".port"));
            try {
                fos.write((port + "\n").getBytes("UTF-8"));
            } finally {
                fos.close();
            }
        }

        private synchronized void accepted(Socket socket) throws IOException {
            // Dropping any earlier client first keeps only the latest connection.
            close();
            client = socket;
            // This timeout applies to every later read on the socket, which is how ping() bounds
            // its wait.
            client.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
            in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
            out = client.getOutputStream();
            Logger.log(TAG, name + " server connected, type " + type);
        }

        synchronized void ping() {
            if (client == null) {
                return;
            }
            try {
                out.write("PING\n".getBytes("UTF-8"));
                out.flush();
                String answer = in.readLine();
                // A null answer (stream closed) or any other text counts as failure; a timeout
                // arrives as an IOException and is handled the same way.
                if (!"PONG".equals(answer)) {
                    Logger.log(TAG, name + " handshake failed: " + answer);
                    close();
                }
            } catch (IOException e) {
                Logger.log(TAG, name + " handshake failed: " + e.getMessage());
                close();
            }
        }

        synchronized boolean isConnected() {
            // isClosed() reflects only this side, so a client the peer has closed still reads as
            // connected until a failed ping() closes it here.
            return client != null && !client.isClosed();
        }

        private void close() {
            if (client != null) {
                try {
                    client.close();
                } catch (IOException e) {
                }
            }
            client = null;
            in = null;
            out = null;
        }
    }
}
