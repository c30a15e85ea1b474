package ds3484test;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypted TCP connection to one module. The key is the SHA-256 of the ds3484.password property,
 * the IV is the first 16 bytes the module sends, and every command and reply after that is one
 * AES-256 CBC block, chained on from the block before it in the same direction.
 */
public class DS3484Connection {

    /**
     * True from a successful connect until a command fails or close is called.
     */
    public boolean connected;
    private Socket socket;
    private DataInputStream input;
    private OutputStream output;
    private Cipher encrypt;
    private Cipher decrypt;
    /**
     * The latest nonce from the module, which Set Relay and Set Output must carry.
     */
    private byte[] nonce = new byte[4];
    private NotificationInterface notifications;

    public DS3484Connection(String host, int port) {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), 3000);
            socket.setSoTimeout(3000);
            input = new DataInputStream(socket.getInputStream());
            output = socket.getOutputStream();

            byte[] iv = new byte[16];
            input.readFully(iv);
            byte[] key = MessageDigest.getInstance("SHA-256").digest(System.getProperty("ds3484.password", "").getBytes(StandardCharsets.UTF_8));
            encrypt = Cipher.getInstance("AES/CBC/NoPadding");
            encrypt.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            decrypt = Cipher.getInstance("AES/CBC/NoPadding");
            decrypt.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            connected = true;
        } catch (IOException | GeneralSecurityException e) {
            System.out.println("Could not connect to " + host + ":" + port + ": " + e);
            close();
        }
    }

    public void registerForNotifications(NotificationInterface notifications) {
        this.notifications = notifications;
    }

    /**
     * Reads the module id, firmware versions, supply and temperature, and the nonce that the
     * next Set Relay or Set Output needs.
     */
    public byte[] getStatus() {
        return command(8, 0x30);
    }

    /**
     * Byte 0 is the state of the relay asked for, bytes 1 to 4 all 32 relays, high byte first,
     * so bit 0 of byte 4 is relay 1.
     */
    public byte[] getRelayStates(byte relay) {
        return command(5, 0x33, relay);
    }

    /**
     * Switches a relay on (1) or off (0), with no pulse time.
     */
    public void setRelay(byte relay, byte state) {
        command(1, 0x31, relay, state, 0, 0, 0, 0);
    }

    public int[] getAnalogueInputs() {
        ByteBuffer reply = ByteBuffer.wrap(command(8, 0x35));
        int[] analogue = new int[4];
        for (int i = 0; i < 4; i++) {
            analogue[i] = reply.getShort() & 0xFFFF;
        }
        return analogue;
    }

    /**
     * Byte 0 is the state of the IO asked for, byte 1 IO1 to IO8 as bits 0 to 7.
     */
    public byte[] getIOs(byte io) {
        return command(2, 0x34, io);
    }

    /**
     * Switches an IO output on (1) or off (0).
     */
    public void setOutput(byte io, byte state) {
        command(1, 0x32, io, state);
    }

    /**
     * Returns the counter and its captured timer.
     */
    public int[] getCounterTimer(byte counter) {
        ByteBuffer reply = ByteBuffer.wrap(command(8, 0x36, counter));
        return new int[]{reply.getInt(), reply.getInt()};
    }

    /**
     * Closes the socket without notifying anyone.
     */
    public void close() {
        connected = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {

        }
    }

    /**
     * Sends one command block and returns the first replyLength bytes of the reply. When the
     * command fails, the connection is closed, the registered NotificationInterface is told once
     * and zeros are returned, as they are when not connected.
     */
    private byte[] command(int replyLength, int... bytes) {
        if (!connected) {
            return new byte[replyLength];
        }
        byte[] block = new byte[16];
        for (int i = 0; i < bytes.length; i++) {
            block[i] = (byte) bytes[i];
        }
        System.arraycopy(nonce, 0, block, 12, 4);

        try {
            output.write(encrypt.update(block));
            output.flush();
            input.readFully(block);
            byte[] reply = decrypt.update(block);
            // Only Get Status, Set Relay and Set Output replies carry a new nonce.
            if (bytes[0] <= 0x32) {
                nonce = Arrays.copyOfRange(reply, 12, 16);
            }
            return Arrays.copyOf(reply, replyLength);
        } catch (IOException e) {
            close();
            if (notifications != null) {
                notifications.networkError("Lost the connection to the module: " + e);
            }
            return new byte[replyLength];
        }
    }
}
