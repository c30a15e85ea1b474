/*
 * Opens the window against a DS3484Module on a free port and fills the module list by opening the
 * combo box. It then checks that picking the module polls the analogue values, that relay and IO
 * clicks reach the module and show in the window, and that picking again closes the old connection
 * and stops its timer. Every Swing access goes through onEdt.
 */
package ds3484test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;

import ds3484stub.DS3484Module;

/**
 * Drives the real window, under Xvfb, against the stand-in module.
 */
class DS3484uiTest {

    private DS3484ui frame;

    @Test
    void findsConnectsPollsAndSwitchesTheModule() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Empty password, to match the key DS3484Connection derives from an empty ds3484.password;
        // the last four arguments are analogue inputs 1 to 4.
        DS3484Module.main(new String[]{String.valueOf(port), "", "574", "507", "394", "812"});
        // Sends the scan to loopback, where the module answers on UDP 30303.
        System.setProperty("ds3484.scan.address", "127.0.0.1");
        onEdt(() -> {
            frame = new DS3484ui();
            frame.setVisible(true);
            return null;
        });
        JComboBox<?> modules = find(JComboBox.class, null);

        // opening the list scans; closing it on "Select Module" connects nothing
        onEdt(() -> {
            modules.showPopup();
            return null;
        });
        assertEquals(2, (int) onEdt(modules::getItemCount));
        assertEquals("Select Module", onEdt(() -> modules.getItemAt(0)));
        assertTrue(onEdt(() -> modules.getItemAt(1).toString()).endsWith(" 127.0.0.1:" + port));
        onEdt(() -> {
            modules.hidePopup();
            return null;
        });
        JLabel analogue1 = find(JLabel.class, "Analogue 1:");
        JLabel analogue4 = find(JLabel.class, "Analogue 4:");
        JLabel counter3 = find(JLabel.class, "Counter 3 : ");
        // A second with no module picked must leave the label at its initial text.
        Thread.sleep(1000);
        assertEquals("Analogue 1:", onEdt(analogue1::getText));

        onEdt(() -> {
            modules.showPopup();
            modules.setSelectedIndex(1);
            modules.hidePopup();
            return null;
        });
        // Waits, through await, for up to about 5 seconds until the first and fourth analogue
        // values appear.
        awaitText(analogue1, "Input 1 : 574");
        awaitText(analogue4, "Input 4 : 812");

        // the test reads the stand-in back through a connection of its own
        DS3484Connection module = new DS3484Connection("127.0.0.1", port);
        JButton relay2 = find(JButton.class, "Relay 2");
        click(relay2);
        // Read right after the click with no waiting, because doClick runs the handler on the EDT
        // before invokeAndWait returns.
        assertEquals(1, module.getRelayStates((byte) 2)[0]);
        // The button colour is waited for. Relay 1 is never switched, so it stays frame.off.
        await(() -> frame.on.equals(relay2.getBackground()));
        assertEquals(frame.off, onEdt(find(JButton.class, "Relay 1")::getBackground));

        JCheckBox io3 = find(JCheckBox.class, "IO3");
        click(io3);
        assertEquals(1, module.getIOs((byte) 3)[0]);
        await(io3::isSelected);
        // The module counts IO n switching on in counter n, so one click on IO3 makes counter 3
        // read 1.
        awaitText(counter3, "Counter 3 : 1");
        module.close();

        // picking a module again ends the connection and polling before it
        DS3484Connection first = (DS3484Connection) field("module_connection");
        // Read before reselecting, so the assertions below check the objects in use up to then.
        Timer firstTimer = (Timer) field("timer1");
        onEdt(() -> {
            modules.showPopup();
            modules.setSelectedIndex(1);
            modules.hidePopup();
            return null;
        });
        assertFalse(first.connected);
        assertFalse(firstTimer.isRunning());
    }

    private Object field(String name) throws Exception {
        Field field = DS3484ui.class.getDeclaredField(name);
        field.setAccessible(true);
        return onEdt(() -> field.get(frame));
    }

    /**
     * Runs the call on the EDT and blocks until it ends. task.get returns the result or rethrows
     * the failure wrapped in an ExecutionException.
     */
    private static <T> T onEdt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    private static void click(AbstractButton button) throws Exception {
        onEdt(() -> {
            button.doClick();
            return null;
        });
    }

    /**
     * Tries up to 50 times, 100 ms apart, then asserts once more so that a condition still false
     * fails the test.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 50 && !onEdt(condition); i++) {
            Thread.sleep(100);
        }
        assertTrue(onEdt(condition));
    }

    private static void awaitText(JLabel label, String text) throws Exception {
        await(() -> text.equals(label.getText()));
        assertEquals(text, onEdt(label::getText));
    }

    /**
     * The component of that type, and with that text where text is given, in the content pane.
     */
    private <T extends Component> T find(Class<T> type, String text) throws Exception {
        return onEdt(() -> find(frame.getContentPane(), type, text));
    }

    /**
     * Searches depth-first in component order and returns the first match or null. When text is
     * given, a match must be a JLabel or an AbstractButton, because anything else is cast to
     * AbstractButton.
     */
    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && (text == null
                    || text.equals(component instanceof JLabel ? ((JLabel) component).getText() : ((AbstractButton) component).getText()))) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
