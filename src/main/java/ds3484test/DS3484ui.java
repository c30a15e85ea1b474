/*
 * Swing frame that lists modules from a scanner, connects to the one the user picks, and then
 * shows and drives that module's relays, IO lines, analogue inputs and counters. Opening the combo
 * box popup refills it from the scanner. Closing the popup on a real entry stops any running poll,
 * closes the old connection and opens a new one at the entry's host and port. While connected, a
 * Swing timer reads the module every 300 ms, colors the relay buttons, ticks the IO check boxes
 * and rewrites the analogue, counter and capture labels. A click on a button or check box reads
 * the current bit and sends its inverse, so the next poll shows the result, and a network error
 * reported back through the notification interface stops polling and ends the program after a
 * dialog.
 */
package ds3484test;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Implements the notification callback so a connection can report network errors to this frame
 * through networkError.
 */
public class DS3484ui extends javax.swing.JFrame implements NotificationInterface {

    /**
     * Source of the module entries shown in the combo box; created once in the constructor and
     * asked again each time the popup opens.
     */
    private NetworkUDPScan n_manager;
    /**
     * Connection to the module picked last; null until the first pick of a real entry and replaced
     * on each later pick. Both toggle handlers test it for null and check its connected flag
     * before sending anything.
     */
    private DS3484Connection module_connection;
    /**
     * The host:port text taken from the chosen combo box entry, split again into host and port
     * when the connection is built.
     */
    private String ip_string;
    /**
     * Polling timer for the current connection; null until the first successful connection, and
     * stopped before a new pick or after a network error.
     */
    private Timer timer1;
    private byte[] states;
    /**
     * Background color for a relay button whose bit reads as set in the latest poll.
     */
    Color on;
    /**
     * Background color for a relay button whose bit reads as clear in the latest poll.
     */
    Color off;

    /**
     * Creates new form DS3484ui
     */
    public DS3484ui() {

        // Must run first: it creates the buttons and check boxes that the listener calls below
        // attach to, and they would still be null before it.
        initComponents();
        // Created before the frame is shown, so it exists by the time the first popup asks it for
        // a module list.
        n_manager = new NetworkUDPScan();

        // All four buttons share one listener, which tells them apart by comparing the event
        // source.
        buttonRelay1.addActionListener(button_action);
        buttonRelay2.addActionListener(button_action);
        buttonRelay3.addActionListener(button_action);
        buttonRelay4.addActionListener(button_action);

        // The eight check boxes likewise share one listener keyed on the event source.
        checkBoxIO1.addActionListener(checkbox_action);
        checkBoxIO2.addActionListener(checkbox_action);
        checkBoxIO3.addActionListener(checkbox_action);
        checkBoxIO4.addActionListener(checkbox_action);
        checkBoxIO5.addActionListener(checkbox_action);
        checkBoxIO6.addActionListener(checkbox_action);
        checkBoxIO7.addActionListener(checkbox_action);
        checkBoxIO8.addActionListener(checkbox_action);

        // Check that the unlimited international policy files are installed in the
        // JRE, instructions for installing are in the readme
        try {
            // Asks the installed crypto policy for the largest AES key it permits for this
            // transformation; a limited policy reports 128 and an unlimited one a far larger
            // value, so the test below passes only when 256-bit keys are allowed.
            long len = Cipher.getMaxAllowedKeyLength("AES/CBC/PKCS5Padding");

            if (len < 256) {
                JOptionPane.showMessageDialog(this, "Java unlimited cryptography policy is not installed, can not send encrypted messages to module. Please see readme file that ships with this software for details");
                // The program ends here once the user dismisses the dialog, before the frame is
                // ever shown.
                System.exit(0);
            }
        } catch (NoSuchAlgorithmException e) {

        }

        // Both colors are set before any poll can run, since the timer is only started later from
        // a popup event.
        on = new Color(226, 172, 163);
        off = new Color(163, 187, 226);

    }

    /**
     * Field initializer, so it runs before the constructor body and is already set when the
     * buttons register it.
     */
    ActionListener button_action = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {

            // Clicks made before any module is picked are ignored.
            if (module_connection != null) {

                // Each relay button maps to its number, 1 to 4; the value stays 0 only for a
                // source that is none of the four.
                byte relay = 0;
                if (e.getSource() == buttonRelay1) {
                    relay = 1;
                } else if (e.getSource() == buttonRelay2) {
                    relay = 2;
                } else if (e.getSource() == buttonRelay3) {
                    relay = 3;
                } else if (e.getSource() == buttonRelay4) {
                    relay = 4;
                }

                // A connection object that failed to connect is left untouched, so clicks after a
                // failed connect do nothing.
                if (module_connection.connected) {
                    // Reads before writing so the command inverts the module's present state
                    // rather than the button's color, which may lag the last poll by up to 300 ms.
                    byte[] state = module_connection.getRelayStates(relay);

                    // Bit 0 of the first byte is taken as the relay's state: state[0] = 0x01 sends
                    // 0 to switch it off, and 0x00 sends 1 to switch it on.
                    if ((state[0] & 1) == 1) {
                        module_connection.setRelay(relay, (byte) 0);
                    } else {
                        module_connection.setRelay(relay, (byte) 1);
                    }
                }
            }
        }
    };

    /**
     * Also a field initializer, ready before the constructor wires the check boxes to it.
     */
    ActionListener checkbox_action = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {

            // As with the relay buttons, clicks before a module is picked are ignored.
            if (module_connection != null) {

                // IO numbers run 1 to 8 in the same order as the check boxes.
                byte io = 0;
                if (e.getSource() == checkBoxIO1) {
                    io = 1;
                } else if (e.getSource() == checkBoxIO2) {
                    io = 2;
                } else if (e.getSource() == checkBoxIO3) {
                    io = 3;
                } else if (e.getSource() == checkBoxIO4) {
                    io = 4;
                } else if (e.getSource() == checkBoxIO5) {
                    io = 5;
                } else if (e.getSource() == checkBoxIO6) {
                    io = 6;
                } else if (e.getSource() == checkBoxIO7) {
                    io = 7;
                } else if (e.getSource() == checkBoxIO8) {
                    io = 8;
                }

                if (module_connection.connected) {
                    // Same read-then-invert toggle as the relay handler. Swing has already flipped
                    // the box's tick by the time this runs, but the next poll rewrites the tick
                    // from the module, so the box ends up showing what the module reports.
                    byte[] state = module_connection.getIOs(io);

                    // Only bit 0 decides: state[0] = 0x03 has bit 0 set, so the output is driven
                    // to 0.
                    if ((state[0] & 1) == 1) {
                        module_connection.setOutput(io, (byte) 0);
                    } else {
                        module_connection.setOutput(io, (byte) 1);
                    }
                }
            }
        }
    };

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel6 = new JLabel();
        modules_combobox = new javax.swing.JComboBox<>();
        buttonRelay1 = new javax.swing.JButton();
        buttonRelay2 = new javax.swing.JButton();
        buttonRelay3 = new javax.swing.JButton();
        buttonRelay4 = new javax.swing.JButton();
        labelAnalogue1 = new JLabel();
        labelAnalogue2 = new JLabel();
        labelAnalogue3 = new JLabel();
        labelAnalogue4 = new JLabel();
        checkBoxIO1 = new JCheckBox();
        checkBoxIO2 = new JCheckBox();
        checkBoxIO3 = new JCheckBox();
        checkBoxIO4 = new JCheckBox();
        checkBoxIO5 = new JCheckBox();
        checkBoxIO6 = new JCheckBox();
        checkBoxIO7 = new JCheckBox();
        checkBoxIO8 = new JCheckBox();
        labelCounter1 = new JLabel();
        jSeparator1 = new javax.swing.JSeparator();
        labelCapture1 = new JLabel();
        labelCounter2 = new JLabel();
        labelCounter3 = new JLabel();
        labelCounter4 = new JLabel();
        labelCounter5 = new JLabel();
        labelCounter6 = new JLabel();
        labelCounter7 = new JLabel();
        labelCounter8 = new JLabel();
        labelCapture2 = new JLabel();
        labelCapture3 = new JLabel();
        labelCapture4 = new JLabel();
        labelCapture5 = new JLabel();
        labelCapture6 = new JLabel();
        labelCapture7 = new JLabel();
        labelCapture8 = new JLabel();

        jLabel6.setText("jLabel6");

        // Closing the window ends the whole program.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        // Starts with only the placeholder at index 0, which the close handler treats as no
        // choice.
        modules_combobox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"Select Module"}));
        // Opening the popup refreshes the list and closing it acts on the selection; a cancel adds
        // no handling of its own.
        modules_combobox.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
            public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent evt) {
                modules_comboboxPopupMenuWillBecomeVisible(evt);
            }
            public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent evt) {
                modules_comboboxPopupMenuWillBecomeInvisible(evt);
            }
            public void popupMenuCanceled(javax.swing.event.PopupMenuEvent evt) {
            }
        });

        buttonRelay1.setText("Relay 1");

        buttonRelay2.setText("Relay 2");

        buttonRelay3.setText("Relay 3");

        buttonRelay4.setText("Relay 4");

        // These captions are placeholders; once polling starts, the timer replaces them with
        // "Input n : value".
        labelAnalogue1.setText("Analogue 1:");

        labelAnalogue2.setText("Analogue 2:");

        labelAnalogue3.setText("Analogue 3:");

        labelAnalogue4.setText("Analogue 4:");

        checkBoxIO1.setText("IO1");

        checkBoxIO2.setText("IO2");

        checkBoxIO3.setText("IO3");

        checkBoxIO4.setText("IO4");

        checkBoxIO5.setText("IO5");

        checkBoxIO6.setText("IO6");

        checkBoxIO7.setText("IO7");

        checkBoxIO8.setText("IO8");

        // Counter and capture captions are rewritten with values for the matching channel on every
        // poll.
        labelCounter1.setText("Counter 1 : ");

        labelCapture1.setText("Capture 1 : ");

        labelCounter2.setText("Counter 2 : ");

        labelCounter3.setText("Counter 3 : ");

        labelCounter4.setText("Counter 4 : ");

        labelCounter5.setText("Counter 5 : ");

        labelCounter6.setText("Counter 6 : ");

        labelCounter7.setText("Counter 7 : ");

        labelCounter8.setText("Counter 8 :");

        labelCapture2.setText("Capture 2 : ");

        labelCapture3.setText("Capture 3 : ");

        labelCapture4.setText("Capture 4 : ");

        labelCapture5.setText("Capture 5 : ");

        labelCapture6.setText("Capture 6 : ");

        labelCapture7.setText("Capture 7 : ");

        labelCapture8.setText("Capture 8 : ");

        // The layout describes the two axes separately, and every component placed here appears in
        // both groups, as GroupLayout requires.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontal layout: the combo box on top, then the relay buttons in a column with their
        // analogue labels beside them and the IO boxes in pairs 1/5, 2/6, 3/7 and 4/8, then a
        // separator above two columns of counter and capture labels.
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                            .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                .addComponent(modules_combobox, GroupLayout.PREFERRED_SIZE, 233, GroupLayout.PREFERRED_SIZE)
                                .addGroup(layout.createSequentialGroup()
                                    .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                            .addGroup(layout.createParallelGroup(Alignment.LEADING, false)
                                                .addComponent(buttonRelay2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(buttonRelay3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(buttonRelay4, GroupLayout.DEFAULT_SIZE, 181, Short.MAX_VALUE))
                                            .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                                .addGroup(layout.createSequentialGroup()
                                                    .addGap(18, 18, 18)
                                                    .addGroup(layout.createParallelGroup(Alignment.TRAILING, false)
                                                        .addComponent(labelAnalogue3, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                        .addGroup(layout.createSequentialGroup()
                                                            .addGap(0, 0, Short.MAX_VALUE)
                                                            .addComponent(labelAnalogue2, GroupLayout.PREFERRED_SIZE, 103, GroupLayout.PREFERRED_SIZE))))
                                                .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                                                    .addGap(18, 18, 18)
                                                    .addComponent(labelAnalogue4, GroupLayout.PREFERRED_SIZE, 103, GroupLayout.PREFERRED_SIZE))))
                                        .addGroup(layout.createSequentialGroup()
                                            .addComponent(buttonRelay1, GroupLayout.PREFERRED_SIZE, 181, GroupLayout.PREFERRED_SIZE)
                                            .addGap(18, 18, 18)
                                            .addComponent(labelAnalogue1, GroupLayout.PREFERRED_SIZE, 103, GroupLayout.PREFERRED_SIZE)))
                                    .addPreferredGap(ComponentPlacement.RELATED)
                                    .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                            .addComponent(checkBoxIO2)
                                            .addPreferredGap(ComponentPlacement.UNRELATED)
                                            .addComponent(checkBoxIO6))
                                        .addGroup(layout.createSequentialGroup()
                                            .addComponent(checkBoxIO3)
                                            .addPreferredGap(ComponentPlacement.UNRELATED)
                                            .addComponent(checkBoxIO7))
                                        .addGroup(layout.createSequentialGroup()
                                            .addComponent(checkBoxIO4)
                                            .addPreferredGap(ComponentPlacement.UNRELATED)
                                            .addComponent(checkBoxIO8))
                                        .addGroup(layout.createSequentialGroup()
                                            .addComponent(checkBoxIO1)
                                            .addPreferredGap(ComponentPlacement.UNRELATED)
                                            .addComponent(checkBoxIO5)))))
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(6, 6, 6)
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addComponent(jSeparator1)
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(Alignment.LEADING, false)
                                    .addComponent(labelCounter1, GroupLayout.DEFAULT_SIZE, 171, Short.MAX_VALUE)
                                    .addComponent(labelCounter2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(labelCounter3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(labelCounter4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(labelCounter5, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(labelCounter6, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(labelCounter7, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(labelCounter8, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                .addGroup(layout.createParallelGroup(Alignment.LEADING, false)
                                    .addComponent(labelCapture1, GroupLayout.DEFAULT_SIZE, 147, Short.MAX_VALUE)
                                    .addComponent(labelCapture2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(labelCapture3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(labelCapture4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(labelCapture5, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(labelCapture6, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(labelCapture7, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(labelCapture8, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addGap(0, 0, Short.MAX_VALUE)))))
                    .addContainerGap())
        );
        // Vertical layout: one baseline-aligned row per relay, pairing relay n with analogue n, IO
        // n and IO n+4, then the separator and eight rows each holding counter n beside capture n;
        // the trailing gap takes up any extra height.
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(modules_combobox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(buttonRelay1)
                        .addComponent(labelAnalogue1)
                        .addComponent(checkBoxIO1)
                        .addComponent(checkBoxIO5))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(buttonRelay2)
                        .addComponent(labelAnalogue2)
                        .addComponent(checkBoxIO2)
                        .addComponent(checkBoxIO6))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(buttonRelay3)
                        .addComponent(labelAnalogue3)
                        .addComponent(checkBoxIO3)
                        .addComponent(checkBoxIO7))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(buttonRelay4)
                        .addComponent(labelAnalogue4)
                        .addComponent(checkBoxIO4)
                        .addComponent(checkBoxIO8))
                    .addGap(5, 5, 5)
                    .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(labelCounter1)
                        .addComponent(labelCapture1))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(labelCounter2)
                        .addComponent(labelCapture2))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(labelCounter3)
                        .addComponent(labelCapture3))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(labelCounter4)
                        .addComponent(labelCapture4))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(labelCounter5)
                        .addComponent(labelCapture5))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(labelCounter6)
                        .addComponent(labelCapture6))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(labelCounter7)
                        .addComponent(labelCapture7))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(labelCounter8)
                        .addComponent(labelCapture8))
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Sizes the frame to the preferred sizes the layout computes.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Runs whenever the popup closes, whether or not the selection changed.
     */
    private void modules_comboboxPopupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent evt)//GEN-FIRST:event_modules_comboboxPopupMenuWillBecomeInvisible
    {//GEN-HEADEREND:event_modules_comboboxPopupMenuWillBecomeInvisible

        // Index 0 is the placeholder, so closing the popup on it keeps the current connection and
        // polling as they are.
        if (modules_combobox.getSelectedIndex() == 0) {
            return;
        }

        // Keeps the text after the last space of the entry, which must end in host:port; the entry
        // "Unit hostA:4000" gives "hostA:4000".
        ip_string = modules_combobox.getSelectedItem().toString().substring(modules_combobox.getSelectedItem().toString().lastIndexOf(" ") + 1);

        // A new pick ends the polling and the connection of the one before it.
        if (timer1 != null) {
            timer1.stop();
        }
        if (module_connection != null) {
            module_connection.close();
        }

        // Splits at the last colon: "hostA:4000" gives host "hostA" and port 4000. An entry with
        // no colon makes substring throw, and a non-numeric port makes Integer.valueOf throw
        // NumberFormatException, so the entry format is a precondition.
        module_connection = new DS3484Connection(ip_string.substring(0, ip_string.lastIndexOf(":")), Integer.valueOf(ip_string.substring(ip_string.lastIndexOf(":") + 1)));
        // If the connect fails, no listener or timer is set up, and the toggle handlers skip the
        // unconnected object.
        if (module_connection.connected) {
            // Registers this frame so the connection can reach networkError.
            module_connection.registerForNotifications(this);
            // read in the current status as soon as we connect
            module_connection.getStatus();

            // setup timer to read the status every 300ms
            timer1 = new Timer(300, e -> {

                    // The Swing timer fires on the event thread, so the component updates in this
                    // body need no extra hand-off. Only byte 4 is read here, as a mask with bit 0
                    // for relay 1 up to bit 3 for relay 4; 0x05 colors relays 1 and 3 as on and
                    // relays 2 and 4 as off.
                    byte[] states = module_connection.getRelayStates((byte) 1);
                    if ((states[4] & 0x01) > 0) {
                        buttonRelay1.setBackground(on);
                    } else {
                        buttonRelay1.setBackground(off);
                    }
                    if ((states[4] & 0x02) != 0) {
                        buttonRelay2.setBackground(on);
                    } else {
                        buttonRelay2.setBackground(off);
                    }
                    if ((states[4] & 0x04) != 0) {
                        buttonRelay3.setBackground(on);
                    } else {
                        buttonRelay3.setBackground(off);
                    }
                    if ((states[4] & 0x08) != 0) {
                        buttonRelay4.setBackground(on);
                    } else {
                        buttonRelay4.setBackground(off);
                    }

                    // Four analogue values; index 0 to 3 maps to labels 1 to 4, and the caption
                    // changes from "Analogue n:" to "Input n : value".
                    int[] analogue = module_connection.getAnalogueInputs();
                    labelAnalogue1.setText("Input 1 : " + String.valueOf(analogue[0]));
                    labelAnalogue2.setText("Input 2 : " + String.valueOf(analogue[1]));
                    labelAnalogue3.setText("Input 3 : " + String.valueOf(analogue[2]));
                    labelAnalogue4.setText("Input 4 : " + String.valueOf(analogue[3]));

                    // Byte 1 holds one bit per IO line, bit 0 for IO1 up to bit 7 for IO8; 0x81
                    // ticks IO1 and IO8 and clears the other six. setSelected fires no action
                    // event, so these updates do not trigger the toggle listener.
                    byte[] io_states = module_connection.getIOs((byte) 1);

                    if ((io_states[1] & 0x01) > 0) {
                        checkBoxIO1.setSelected(true);
                    } else {
                        checkBoxIO1.setSelected(false);
                    }
                    if ((io_states[1] & 0x02) != 0) {
                        checkBoxIO2.setSelected(true);
                    } else {
                        checkBoxIO2.setSelected(false);
                    }

                    if ((io_states[1] & 0x04) != 0) {
                        checkBoxIO3.setSelected(true);
                    } else {
                        checkBoxIO3.setSelected(false);
                    }
                    if ((io_states[1] & 0x08) != 0) {
                        checkBoxIO4.setSelected(true);
                    } else {
                        checkBoxIO4.setSelected(false);
                    }

                    // Masks 0x10 to 0x80 cover the upper four lines, IO5 to IO8, shown in the
                    // right-hand column.
                    if ((io_states[1] & 0x10) > 0) {
                        checkBoxIO5.setSelected(true);
                    } else {
                        checkBoxIO5.setSelected(false);
                    }
                    if ((io_states[1] & 0x20) != 0) {
                        checkBoxIO6.setSelected(true);
                    } else {
                        checkBoxIO6.setSelected(false);
                    }

                    if ((io_states[1] & 0x40) != 0) {
                        checkBoxIO7.setSelected(true);
                    } else {
                        checkBoxIO7.setSelected(false);
                    }
                    if ((io_states[1] & 0x80) != 0) {
                        checkBoxIO8.setSelected(true);
                    } else {
                        checkBoxIO8.setSelected(false);
                    }
                    // counter[0] is the counter, counter[1] the captured timer
                    int[] counter = module_connection.getCounterTimer((byte) 1);
                    // Each of the eight channels is fetched with its own call, so one tick makes
                    // eight counter calls on top of the relay, analogue and IO reads.
                    labelCounter1.setText("Counter 1 : " + String.valueOf(counter[0]));
                    labelCapture1.setText("Capture 1 : " + String.valueOf(counter[1]));

                    counter = module_connection.getCounterTimer((byte) 2);
                    labelCounter2.setText("Counter 2 : " + String.valueOf(counter[0]));
                    labelCapture2.setText("Capture 2 : " + String.valueOf(counter[1]));

                    counter = module_connection.getCounterTimer((byte) 3);
                    labelCounter3.setText("Counter 3 : " + String.valueOf(counter[0]));
                    labelCapture3.setText("Capture 3 : " + String.valueOf(counter[1]));

                    counter = module_connection.getCounterTimer((byte) 4);
                    labelCounter4.setText("Counter 4 : " + String.valueOf(counter[0]));
                    labelCapture4.setText("Capture 4 : " + String.valueOf(counter[1]));

                    counter = module_connection.getCounterTimer((byte) 5);
                    labelCounter5.setText("Counter 5 : " + String.valueOf(counter[0]));
                    labelCapture5.setText("Capture 5 : " + String.valueOf(counter[1]));
                    
                    counter = module_connection.getCounterTimer((byte) 6);
                    labelCounter6.setText("Counter 6 : " + String.valueOf(counter[0]));
                    labelCapture6.setText("Capture 6 : " + String.valueOf(counter[1]));

                    counter = module_connection.getCounterTimer((byte) 7);
                    labelCounter7.setText("Counter 7 : " + String.valueOf(counter[0]));
                    labelCapture7.setText("Capture 7 : " + String.valueOf(counter[1]));

                    counter = module_connection.getCounterTimer((byte) 8);
                    labelCounter8.setText("Counter 8 : " + String.valueOf(counter[0]));
                    labelCapture8.setText("Capture 8 : " + String.valueOf(counter[1]));

            });
            // Started only after listener registration and the first status read; it keeps running
            // until a new pick or a network error stops it.
            timer1.start();
        }


    }//GEN-LAST:event_modules_comboboxPopupMenuWillBecomeInvisible

    /**
     * Runs each time the popup opens, so the list shows the scanner's current findings rather than
     * a list kept from start-up.
     */
    private void modules_comboboxPopupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent evt)//GEN-FIRST:event_modules_comboboxPopupMenuWillBecomeVisible
    {//GEN-HEADEREND:event_modules_comboboxPopupMenuWillBecomeVisible
        // Clearing the list and re-adding the placeholder first keeps it at index 0, which the
        // close handler relies on.
        modules_combobox.removeAllItems();
        modules_combobox.addItem("Select Module");
        // Each string is added as it is; the close handler later takes host:port from its last
        // word.
        ArrayList<String> mods = n_manager.getModuleList();
        mods.forEach(str -> modules_combobox.addItem(str));

    }//GEN-LAST:event_modules_comboboxPopupMenuWillBecomeVisible

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel */
        //<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
        /* If Nimbus is not available, stay with the default look and feel. */
        try {
            // Searches the installed look-and-feels by name and takes the first one named
            // "Nimbus"; if none matches, the default stays in place.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            // A failure to apply it is logged at SEVERE and start-up carries on with the current
            // look and feel.
            java.util.logging.Logger.getLogger(DS3484ui.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(DS3484ui.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(DS3484ui.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(DS3484ui.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        //</editor-fold>
        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                // The frame is built and shown on the event dispatch thread, as Swing requires for
                // component creation.
                new DS3484ui().setVisible(true);
            }
        });
    }

    /**
     * Callback from the connection. Polling stops first so that no later timer tick reaches the
     * connection being closed.
     */
    public void networkError(String error) {
        if (timer1 != null) {
            timer1.stop();
        }
        // The current connection is closed before the dialog appears.
        module_connection.close();
        // The dialog and the exit are queued on the event thread; showOptionDialog blocks until
        // the user closes it, and then the program ends with status 0.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JOptionPane.showOptionDialog(null, error, "Test",
                        JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE,
                        null, null, null);
                System.exit(0);
            }
        });
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton buttonRelay2;
    /**
     * Component fields created in initComponents and positioned by its GroupLayout; the toggle
     * listeners and the poll find them by identity.
     */
    private javax.swing.JButton buttonRelay1;
    private javax.swing.JButton buttonRelay3;
    private javax.swing.JButton buttonRelay4;
    private javax.swing.JCheckBox checkBoxIO1;
    private javax.swing.JCheckBox checkBoxIO2;
    private javax.swing.JCheckBox checkBoxIO3;
    private javax.swing.JCheckBox checkBoxIO4;
    private javax.swing.JCheckBox checkBoxIO5;
    private javax.swing.JCheckBox checkBoxIO6;
    private javax.swing.JCheckBox checkBoxIO7;
    private javax.swing.JCheckBox checkBoxIO8;
    private JLabel jLabel6;
    private javax.swing.JSeparator jSeparator1;
    private JLabel labelAnalogue1;
    private JLabel labelAnalogue2;
    private JLabel labelAnalogue3;
    private JLabel labelAnalogue4;
    private JLabel labelCapture1;
    private JLabel labelCapture2;
    private JLabel labelCapture3;
    private JLabel labelCapture4;
    private JLabel labelCapture5;
    private JLabel labelCapture6;
    private JLabel labelCapture7;
    private JLabel labelCapture8;
    private JLabel labelCounter1;
    private JLabel labelCounter2;
    private JLabel labelCounter3;
    private JLabel labelCounter4;
    private JLabel labelCounter5;
    private JLabel labelCounter6;
    private JLabel labelCounter7;
    private JLabel labelCounter8;
    /**
     * Entry 0 is the placeholder; later entries are scanner strings ending in host:port.
     */
    private javax.swing.JComboBox<String> modules_combobox;
    // End of variables declaration//GEN-END:variables
}
