package ds3484test;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Finds the modules on the network: one datagram to UDP port 30303 at the address in the
 * ds3484.scan.address property (the broadcast address by default), and each module answers with
 * "name port".
 */
public class NetworkUDPScan {

    private static final int DISCOVERY_PORT = 30303;

    /**
     * Returns one entry "name host:port" for each module that answered; the text after the last
     * space is what DS3484ui connects to. Ends when no answer has come for 500 ms.
     */
    public ArrayList<String> getModuleList() {
        ArrayList<String> modules = new ArrayList<>();

        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            socket.setSoTimeout(500);

            byte[] request = "DS3484 scan".getBytes(StandardCharsets.US_ASCII);
            InetAddress address = InetAddress.getByName(System.getProperty("ds3484.scan.address", "255.255.255.255"));
            socket.send(new DatagramPacket(request, request.length, address, DISCOVERY_PORT));

            byte[] buffer = new byte[256];
            while (true) {
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                socket.receive(answer);
                // "DS3484 17123" from host h becomes "DS3484 h:17123"
                String text = new String(answer.getData(), 0, answer.getLength(), StandardCharsets.US_ASCII).trim();
                int space = text.lastIndexOf(' ');
                if (space > 0) {
                    modules.add(text.substring(0, space) + " " + answer.getAddress().getHostAddress() + ":" + text.substring(space + 1));
                }
            }
        } catch (SocketTimeoutException e) {
            // no answer for 500 ms, so every module that is there has answered
        } catch (IOException e) {
            System.out.println("Module scan failed: " + e);
        }

        return modules;
    }
}
