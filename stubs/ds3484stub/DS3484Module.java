/*
 * Stand-in for the DS3484 hardware module, which these machines lack; it is not part of the
 * program. It follows ../shared/PROTOCOL.md: it answers discovery on UDP 30303 and serves the
 * encrypted commands on TCP, each connection on its own thread, all sharing one module state.
 * Relays and IO outputs keep what they are set to, an IO reads back as its output, and counter n
 * counts IO n switching on, with the running time in ms as its capture. A pulse time is accepted
 * but not timed.
 *
 * Run: java stubs/ds3484stub/DS3484Module.java [tcp port] [password] [analogue 1 .. analogue 4]
 */
package ds3484stub;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DS3484Module {

    /**
     * Length of each command, 0x30 to 0x36; the block holds zeros from there up to byte 12.
     */
    private static final int[] COMMAND_LENGTHS = {1, 7, 3, 2, 2, 1, 2};
    private static final SecureRandom random = new SecureRandom();
    private static final long started = System.currentTimeMillis();
    private static final int[] analogue = new int[4];
    private static final int[] counters = new int[8];
    private static final int[] captures = new int[8];
    private static int relays;
    private static int outputs;
    private static byte[] key;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 17123;
        key = MessageDigest.getInstance("SHA-256").digest((args.length > 1 ? args[1] : "").getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < 4; i++) {
            analogue[i] = args.length > i + 2 ? Integer.parseInt(args[i + 2]) : 0;
        }

        DatagramSocket discovery = new DatagramSocket(30303);
        ServerSocket server = new ServerSocket(port);
        new Thread(() -> answerDiscovery(discovery, port)).start();
        new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    System.out.println("Stand-in module: " + e);
                }
            }
        }).start();
        System.out.println("Stand-in module on TCP port " + port + ", discovery on UDP port 30303");
    }

    private static void answerDiscovery(DatagramSocket socket, int port) {
        byte[] answer = ("DS3484 " + port).getBytes(StandardCharsets.US_ASCII);
        while (true) {
            try {
                DatagramPacket request = new DatagramPacket(new byte[256], 256);
                socket.receive(request);
                socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
            } catch (IOException e) {
                System.out.println("Stand-in module: " + e);
            }
        }
    }

    /**
     * Sends the IV, then answers one block with one block until the client leaves or sends a
     * block that is not a command.
     */
    private static void serve(Socket socket) {
        try (socket) {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            OutputStream output = socket.getOutputStream();
            output.write(iv);
            Cipher decrypt = Cipher.getInstance("AES/CBC/NoPadding");
            decrypt.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            Cipher encrypt = Cipher.getInstance("AES/CBC/NoPadding");
            encrypt.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));

            DataInputStream input = new DataInputStream(socket.getInputStream());
            byte[] nonce = new byte[4];
            random.nextBytes(nonce);
            byte[] block = new byte[16];
            while (true) {
                input.readFully(block);
                byte[] reply = answer(decrypt.update(block), nonce);
                if (reply == null) {
                    return;
                }
                output.write(encrypt.update(reply));
            }
        } catch (IOException | GeneralSecurityException e) {
            // the client has gone
        }
    }

    /**
     * Returns the plain reply to one plain command block, or null when the block is not a
     * command. The replies to 0x30, 0x31 and 0x32 carry a fresh nonce, kept in the array given.
     */
    private static synchronized byte[] answer(byte[] command, byte[] nonce) {
        int code = command[0] - 0x30;
        if (code < 0 || code >= COMMAND_LENGTHS.length) {
            return null;
        }
        for (int i = COMMAND_LENGTHS[code]; i < 12; i++) {
            if (command[i] != 0) {
                return null;
            }
        }

        ByteBuffer reply = ByteBuffer.allocate(16);
        int index = command[1];
        boolean on = command[2] == 1;
        boolean nonceMatches = Arrays.equals(command, 12, 16, nonce, 0, 4);
        switch (command[0]) {
            case 0x30:
                // module id, firmware 1.0 and 1.0, 12.0 V, 25.0 degrees
                reply.put(new byte[]{1, 1, 0, 1, 0, 120}).putShort((short) 250);
                break;
            case 0x31:
                if (nonceMatches && index >= 1 && index <= 32) {
                    relays = on ? relays | 1 << index - 1 : relays & ~(1 << index - 1);
                    System.out.println("Relay " + index + (on ? " on" : " off"));
                    reply.put((byte) 0);
                } else {
                    reply.put((byte) 1);
                }
                break;
            case 0x32:
                if (nonceMatches && index >= 1 && index <= 8) {
                    int bit = 1 << index - 1;
                    if (on && (outputs & bit) == 0) {
                        counters[index - 1]++;
                        captures[index - 1] = (int) (System.currentTimeMillis() - started);
                    }
                    outputs = on ? outputs | bit : outputs & ~bit;
                    System.out.println("Output " + index + (on ? " on" : " off"));
                    reply.put((byte) 0);
                } else {
                    reply.put((byte) 1);
                }
                break;
            case 0x33:
                reply.put((byte) (index >= 1 && index <= 32 ? relays >>> index - 1 & 1 : 0)).putInt(relays);
                break;
            case 0x34:
                reply.put((byte) (index >= 1 && index <= 8 ? outputs >>> index - 1 & 1 : 0)).put((byte) outputs);
                break;
            case 0x35:
                for (int value : analogue) {
                    reply.putShort((short) value);
                }
                break;
            default:
                if (index >= 1 && index <= 8) {
                    reply.putInt(counters[index - 1]).putInt(captures[index - 1]);
                }
        }

        if (code <= 2) {
            random.nextBytes(nonce);
            reply.put(12, nonce);
        }
        return reply.array();
    }
}
