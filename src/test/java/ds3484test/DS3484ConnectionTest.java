/*
 * Runs DS3484Connection against a DS3484Module started in this JVM with password "secret", and
 * against a one-shot server that drops the link. Each test connects through connect, which gathers
 * networkError messages in errors, then checks the connection state, the replies and the error
 * count.
 */
package ds3484test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ds3484stub.DS3484Module;

class DS3484ConnectionTest {

    private static int port;
    /**
     * JUnit makes a new instance for each test method, so every test starts with an empty list.
     */
    private final List<String> errors = new ArrayList<>();

    @BeforeAll
    static void startModule() throws Exception {
        // Closing the probe socket releases the free port before the module binds it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        DS3484Module.main(new String[]{String.valueOf(port), "secret"});
    }

    private DS3484Connection connect(String password, int port) {
        // Set before construction, because the constructor derives the AES key from this property.
        System.setProperty("ds3484.password", password);
        DS3484Connection connection = new DS3484Connection("127.0.0.1", port);
        assertTrue(connection.connected);
        connection.registerForNotifications(errors::add);
        return connection;
    }

    @Test
    void wrongPasswordEndsTheConnection() {
        // With another key the module decrypts the status block into no valid command and closes
        // the socket, so the read fails and one error is reported.
        DS3484Connection connection = connect("wrong", port);
        connection.getStatus();
        assertEquals(1, errors.size());
        assertFalse(connection.connected);
    }

    @Test
    void nonceIsCarriedFromOneSetToTheNext() {
        DS3484Connection connection = connect("secret", port);
        connection.getStatus();
        connection.setRelay((byte) 3, (byte) 1);
        connection.setRelay((byte) 4, (byte) 1);
        // Each set is accepted only if it carries the nonce from the reply before it. Relays 3 and
        // 4 are bits 2 and 3, which gives 0x0C in the last byte.
        assertArrayEquals(new byte[]{1, 0, 0, 0, 0x0C}, connection.getRelayStates((byte) 4));
        assertTrue(errors.isEmpty());
        connection.close();
    }

    @Test
    void lostModuleIsReportedOnceAndGivesZeros() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            // a module that sends its IV and then closes the connection
            Thread module = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    socket.getOutputStream().write(new byte[16]);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            module.start();
            DS3484Connection connection = connect("secret", server.getLocalPort());
            module.join();

            assertArrayEquals(new int[4], connection.getAnalogueInputs());
            // The connection is already closed by now, so this returns zeros without a second
            // error.
            assertArrayEquals(new int[2], connection.getCounterTimer((byte) 1));
            assertEquals(1, errors.size());
            assertFalse(connection.connected);
        }
    }
}
