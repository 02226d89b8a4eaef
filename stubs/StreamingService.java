import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Small working replacement for the streaming service (the PC link) that the hub connects to:
 * listens on localhost, port 28300, prints every line the device sends and sends every line typed
 * on stdin to the device. One device at a time; it waits for the next when one leaves.
 * Run: java stubs/StreamingService.java
 */
public class StreamingService {
    public static final int PORT = 28300;
    private static volatile PrintWriter device;

    public static void main(String[] args) throws IOException {
        Thread typed = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    PrintWriter out = device;
                    if (out == null) {
                        System.out.println("# no device connected");
                    } else {
                        out.println(line);
                    }
                }
            } catch (IOException e) {
                System.out.println("# stdin: " + e);
            }
        });
        typed.setDaemon(true);
        typed.start();

        try (ServerSocket server = new ServerSocket(PORT, 1, InetAddress.getLoopbackAddress())) {
            System.out.println("# listening on localhost:" + PORT);
            while (true) {
                try (Socket socket = server.accept();
                     BufferedReader in = new BufferedReader(
                             new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                    device = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
                    System.out.println("# device connected");
                    String line;
                    while ((line = in.readLine()) != null) {
                        System.out.println(line);
                    }
                } finally {
                    device = null;
                    System.out.println("# device left");
                }
            }
        }
    }
}
