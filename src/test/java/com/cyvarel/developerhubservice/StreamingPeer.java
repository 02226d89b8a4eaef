package com.cyvarel.developerhubservice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** The test's own end of the link: a server socket on the streaming service's port. */
public class StreamingPeer implements AutoCloseable {
    public static final int PORT = 28300;
    private static final String CLOSED = "\u0000closed";
    private final ServerSocket server;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private volatile PrintWriter device;

    public StreamingPeer() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 1);
        Thread reader = new Thread(() -> {
            try (Socket socket = server.accept();
                 BufferedReader in = new BufferedReader(
                         new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                device = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException e) {
                // closed by the test
            }
            lines.add(CLOSED);
        });
        reader.setDaemon(true);
        reader.start();
    }

    public boolean connected() {
        return device != null;
    }

    public void send(String line) {
        device.println(line);
    }

    /** The next line the device sent that matches, or null after 10 s or when the link closed. */
    public String await(Predicate<String> wanted) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        String line;
        while ((line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (line.equals(CLOSED)) {
                lines.add(CLOSED);
                return null;
            }
            if (wanted.test(line)) {
                return line;
            }
        }
        return null;
    }

    /** The reply to command id, skipping the metrics and other lines. */
    public String reply(int id) throws InterruptedException {
        return await(line -> line.startsWith("{\"cmd_id\":" + id + ","));
    }

    /** Sends a command and returns the cmd_result of its reply. */
    public org.json.JSONObject command(int id, String name) throws Exception {
        send("{\"cmd_id\":" + id + ",\"cmd_content\":\"" + name + "\"}");
        return new org.json.JSONObject(reply(id)).getJSONObject("cmd_result");
    }

    /** True once the device closed the link. */
    public boolean awaitClosed() throws InterruptedException {
        return await(line -> false) == null && lines.contains(CLOSED);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
