/*
 * Stand-in for the closed script engine's shell-server main class (com.AScriptShellServerMain, run
 * with app_process as root or through adb). This stand-in only does the part the app can see: it
 * connects to the app's ShellConnectCenter listener and answers its handshake ("PING" -> "PONG")
 * until the app closes the connection or sends "EXIT".
 */
package com;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class AScriptShellServerMain {

    /**
     * @param args args[0]: the listener's port, or the port file the app wrote
     *             (files/shell_connect/shell.port or root.port)
     */
    public static void main(String[] args) throws Exception {
        if (args == null || args.length < 1) {
            System.err.println("usage: AScriptShellServerMain <port | port file>");
            return;
        }
        int port;
        File portFile = new File(args[0]);
        if (portFile.isFile()) {
            BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(portFile), "UTF-8"));
            try {
                port = Integer.parseInt(r.readLine().trim());
            } finally {
                r.close();
            }
        } else {
            port = Integer.parseInt(args[0]);
        }
        Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), port);
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            OutputStream out = socket.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                if ("PING".equals(line)) {
                    out.write("PONG\n".getBytes("UTF-8"));
                    out.flush();
                } else if ("EXIT".equals(line)) {
                    break;
                }
            }
        } finally {
            socket.close();
        }
    }
}
