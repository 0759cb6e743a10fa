/*
 * Checks how CanProvider.getInstance matches driver names against the virtual driver.
 */
package net.pelmevia.wcomm.can;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Selecting a CAN driver by name.
 */
public class CanProviderTest {

    @Test
    public void matchesTheNameWhateverItsCaseAndKeepsItForAnUnknownName() {
        CanProvider provider = CanProvider.getInstance("vIRTUAL can");
        assertTrue(provider instanceof VirtualCanProvider);

        assertSame(provider, CanProvider.getInstance("Virtual CAN"));
        // An unknown name does not fail: it returns the instance already selected.
        assertSame(provider, CanProvider.getInstance("No Such Driver"));
    }
}
