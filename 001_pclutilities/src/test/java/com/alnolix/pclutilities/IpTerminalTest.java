/*
 * Checks IP terminal discovery. Each NetworkTerminal started in a test sends a prepared answer,
 * and getIPTerminals collects the well-formed answers into IpTerminal objects carrying name, IP
 * and MAC, and optionally posts each one to a Handler. activateIpTerminal stores the chosen
 * terminal. tearDown stops every terminal a test started, so none of them answers into the next
 * test.
 */
package com.alnolix.pclutilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alnolix.pclutilities.stubs.NetworkTerminal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** IP terminals, found from the UDP answers of the network terminal stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class IpTerminalTest {

    /**
     * MAC_A is expected back as "00:03:81:ab:cd:ef": each byte becomes two lower-case hex digits,
     * joined by colons.
     */
    private static final byte[] MAC_A = {0x00, 0x03, (byte) 0x81, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF};
    private static final byte[] MAC_B = {0x54, 0x7F, 0x54, 0x01, 0x02, 0x03};

    /**
     * Collects every started terminal so tearDown can stop it even when an assertion fails.
     */
    private final List<NetworkTerminal> mTerminals = new ArrayList<>();
    private PclUtilities mPclUtilities;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        mPclUtilities = new PclUtilities(app, app.getPackageName(), "companion.txt");
    }

    @After
    public void tearDown() throws InterruptedException {
        for (NetworkTerminal terminal : mTerminals) {
            terminal.stop();
        }
    }

    private void answer(byte[] answer) {
        mTerminals.add(new NetworkTerminal(answer).start());
    }

    private static Map<String, PclUtilities.IpTerminal> byName(Set<PclUtilities.IpTerminal> terminals) {
        Map<String, PclUtilities.IpTerminal> byName = new HashMap<>();
        for (PclUtilities.IpTerminal terminal : terminals) {
            byName.put(terminal.getName(), terminal);
        }
        return byName;
    }

    @Test
    public void answeringTerminalsAreFoundAndHandedOnceToTheHandler() {
        answer(NetworkTerminal.answer("Lane3000", MAC_A));
        answer(NetworkTerminal.answer("Move5000", MAC_B));
        List<Message> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // Copies the message, because the looper recycles the original once handleMessage
                // returns.
                messages.add(Message.obtain(message));
            }
        };

        Map<String, PclUtilities.IpTerminal> terminals = byName(mPclUtilities.getIPTerminals(handler));
        assertEquals(Set.of("Lane3000", "Move5000"), terminals.keySet());
        assertEquals("00:03:81:ab:cd:ef", terminals.get("Lane3000").getMac());
        assertEquals("54:7f:54:01:02:03", terminals.get("Move5000").getMac());
        // The answers come from this machine, so the IP is the loopback address.
        assertEquals("127.0.0.1", terminals.get("Lane3000").getIp());

        // Messages posted to the main looper are delivered only when it is idled here, so the
        // count is checked afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, messages.size());
        Set<Object> handed = Set.of(messages.get(0).getData().getSerializable(PclUtilities.IPTERMINAL_MSG_KEY),
                messages.get(1).getData().getSerializable(PclUtilities.IPTERMINAL_MSG_KEY));
        // Each found terminal is handed over exactly once, carried as a Serializable under
        // IPTERMINAL_MSG_KEY.
        assertEquals(Set.copyOf(terminals.values()), handed);
    }

    @Test
    public void invalidAnswersAreSkipped() {
        byte[] valid = NetworkTerminal.answer("Lane3000", MAC_A);
        // An answer with its last three bytes cut off is dropped.
        answer(Arrays.copyOf(valid, valid.length - 3));
        // This answer keeps only 2 + 5 = 7 bytes, so MAC_B is missing and it is dropped as well;
        // the valid answer is still found.
        answer(Arrays.copyOf(NetworkTerminal.answer("NoMac", MAC_B), 2 + "NoMac".length()));
        answer(valid);

        assertEquals(Set.of("Lane3000"), byName(mPclUtilities.getIPTerminals()).keySet());
    }

    @Test
    public void activatedTerminalIsStoredAndMarked() {
        answer(NetworkTerminal.answer("Lane3000", MAC_A));
        PclUtilities.IpTerminal terminal = mPclUtilities.getIPTerminals().iterator().next();
        assertFalse(terminal.isActivated());

        assertEquals(0, mPclUtilities.activateIpTerminal(terminal));
        // The stored form joins name, IP, MAC and 0 with underscores.
        assertEquals("Lane3000_127.0.0.1_00:03:81:ab:cd:ef_0", mPclUtilities.getActivatedCompanion());
        assertTrue(mPclUtilities.getIPTerminals().iterator().next().isActivated());
    }

    @Test
    public void noTerminalGivesAnEmptySet() {
        // With no terminal answering, the result is an empty set, not null.
        assertTrue(mPclUtilities.getIPTerminals().isEmpty());
    }
}
