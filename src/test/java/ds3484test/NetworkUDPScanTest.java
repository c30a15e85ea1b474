/*
 * Expects a loopback scan that no module answers within 500 ms to return an empty list.
 */
package ds3484test;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NetworkUDPScanTest {

    @Test
    void noModuleAnsweringGivesAnEmptyList() {
        System.setProperty("ds3484.scan.address", "127.0.0.1");
        assertTrue(new NetworkUDPScan().getModuleList().isEmpty());
    }
}
