package com.solvilio.dataman.sdk.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.solvilio.dataman.sdk.DataManSystem;
import com.solvilio.dataman.sdk.ResultType;
import com.solvilio.dataman.sdk.cognamer.CogNamer;
import com.solvilio.dataman.sdk.cognamer.CogNamerDevice;
import com.solvilio.dataman.sdk.cognamer.CogNamerDeviceType;
import com.solvilio.dataman.sdk.cognamer.packets.BootupPacket;
import com.solvilio.dataman.sdk.cognamer.packets.CogNamerPacket;
import com.solvilio.dataman.sdk.cognamer.packets.HelloPacket;
import com.solvilio.dataman.sdk.cognamer.records.DeviceTypeRecord;
import com.solvilio.dataman.sdk.cognamer.records.NetworkSettingsRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Runs the reader stand-in (both parts) in a network namespace of its own, joined to this one by a veth pair. */
@RunWith(RobolectricTestRunner.class)
public class EthernetDiscovererTest {

    private static final String NET = "10.169.43.";
    /**
     * The pid suffix keeps concurrent test JVMs on one host from clashing over namespace and link
     * names. The peer name veth + "p" must stay within Linux's 15-character interface-name limit.
     */
    private final String ns = "h3cg" + ProcessHandle.current().pid();
    private final String veth = "h3v" + ProcessHandle.current().pid();
    private File out;
    private Process reader;
    private Process dmcc;

    /**
     * With check true, a nonzero exit fails the test and names the command. setUp checks every
     * step, but tearDown does not, so its cleanup of a partly built or already removed network
     * still runs to the end. The ip commands need the rights to create namespaces and links.
     */
    private static int run(boolean check, String... cmd) throws Exception {
        int rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        assertTrue(String.join(" ", cmd), !check || rc == 0);
        return rc;
    }

    private String log() throws Exception {
        return new String(Files.readAllBytes(out.toPath()));
    }

    /**
     * Each 20 ms round runs whatever is queued on the main looper, which the Robolectric test
     * thread has to drive by hand.
     */
    private static void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * A failed read counts as not yet logged, so await keeps polling instead of failing at once.
     */
    private boolean logged(String s) {
        try {
            return log().contains(s);
        } catch (Exception e) {
            return false;
        }
    }

    @Before
    public void setUp() throws Exception {
        run(true, "ip", "netns", "add", ns);
        // Creates the pair and moves the peer end straight into the namespace, so each side owns
        // one end.
        run(true, "ip", "link", "add", veth, "type", "veth", "peer", "name", veth + "p", "netns", ns);
        // "brd +" derives the broadcast from the /24 prefix, giving 10.169.43.255.
        run(true, "ip", "addr", "add", NET + "1/24", "brd", "+", "dev", veth);
        run(true, "ip", "link", "set", veth, "up");
        run(true, "ip", "netns", "exec", ns, "ip", "addr", "add", NET + "2/24", "brd", "+", "dev", veth + "p");
        run(true, "ip", "netns", "exec", ns, "ip", "link", "set", veth + "p", "up");
        out = File.createTempFile("cognamer-reader", ".log");
        // The arguments are the serial number, host name, telnet port, user and password that the
        // assertions below expect back.
        reader = inNamespace("standin.reader.CogNamerResponder", "SN-4711", "reader-1", "23", "admin", "secret")
                .redirectOutput(out).start();
        dmcc = inNamespace("standin.reader.DmccReader", "23", "admin", "secret").start();
        System.setProperty("cognamer.broadcast", NET + "255");
    }

    /**
     * Starts the same java binary and classpath inside the namespace. stderr is shared with the
     * test, and stdout is left for the caller to redirect or read.
     */
    private ProcessBuilder inNamespace(String... mainAndArgs) {
        List<String> cmd = new ArrayList<>(List.of("ip", "netns", "exec", ns,
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
        cmd.addAll(List.of(mainAndArgs));
        return new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT);
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("cognamer.broadcast");
        // The null checks cover a setUp that failed before starting the process. Waiting for each
        // exit frees the namespace before it is deleted.
        for (Process p : new Process[] {reader, dmcc}) {
            if (p != null) {
                p.destroy();
                p.waitFor(10, TimeUnit.SECONDS);
            }
        }
        run(false, "ip", "netns", "del", ns);
        // Deleting the namespace takes the peer end with it, which also removes the pair, so this
        // may find nothing left to delete.
        run(false, "ip", "link", "del", veth);
        if (out != null) {
            out.delete();
        }
    }

    @Test
    public void discoversReaderConnectsToItThenAssignsIpAndReboots() throws Exception {
        List<CogNamerDevice> found = new ArrayList<>();
        // WiFi reports this side's veth address: the discoverer resolves it to the veth interface
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(NET + "1"));
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        EthernetDiscoverer discoverer = EthernetDiscoverer.wifiInterfaceDiscoverer(context, found::add);
        // The responder binds its socket before printing "ready", so discovery sent after this
        // point cannot miss it.
        await(() -> logged("ready"));
        discoverer.startDeviceDiscovery();
        try {
            await(() -> found.size() > 0);
            CogNamerDevice d = found.get(0);
            assertEquals(CogNamerDeviceType.DATAMAN_8600_ETHERNET, d.getDeviceType());
            assertEquals("SN-4711", d.getSerialNumber());
            assertEquals("reader-1", d.getName());
            assertEquals(NET + "2", d.getIpAddress().getHostAddress());
            // The responder builds the mask from the /24 prefix: -1 << (32 - 24) is 0xFFFFFF00,
            // which is 255.255.255.0.
            assertEquals("255.255.255.0", d.getSubnetMask().getHostAddress());
            assertFalse(d.isDhcpEnabled());
            // The port is the telnet entry of the responder's services record, 23 as given in
            // setUp.
            assertEquals(23, d.getPort());
            assertTrue(d.getMacAddressFormatted().matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));

            // the README's example: connect where discovery found the reader, receive a read string
            BufferedReader dmccOut = new BufferedReader(new InputStreamReader(dmcc.getInputStream()));
            // Blocks until dmcc prints its first line, so the connection below is made only after
            // that line appears.
            assertEquals("DMCC on every address, port 23", dmccOut.readLine());
            DataManSystem system = DataManSystem.createDataManSystemOverEthernet(d.getIpAddress(), d.getPort());
            List<String> reads = new ArrayList<>();
            system.setResultTypes(EnumSet.of(ResultType.READ_STRING));
            system.setOnReadStringArrivedListener((s, id, text) -> reads.add(text));
            assertTrue(system.connect("admin", "secret"));
            // The line written to dmcc's stdin is expected back as the single read string.
            dmcc.getOutputStream().write("4006381333931\n".getBytes());
            dmcc.getOutputStream().flush();
            await(() -> reads.size() > 0);
            assertEquals(List.of("4006381333931"), reads);
            system.disconnect();

            // another maker's device, then a second identify: only the reader is reported again
            HelloPacket other = new HelloPacket();
            other.getRecords().add(new DeviceTypeRecord(CogNamerDeviceType.IN_SIGHT_5000_SERIES));
            byte[] b = other.createPacketBuffer();
            try (DatagramSocket s = new DatagramSocket()) {
                // The packet is sent to the loopback on the CogNamer port of the test's own side.
                // If the discoverer reported it, found.get(1) below would not carry SN-4711.
                s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), CogNamer.COGNAMER_PORT));
            }
            discoverer.sendIdentifier();
            await(() -> found.size() > 1);
            assertEquals("SN-4711", found.get(1).getSerialNumber());
        } finally {
            // The finally block stops discovery even when an assertion fails.
            discoverer.stopDeviceDiscovery();
        }

        BlockingQueue<CogNamerPacket> answers = new LinkedBlockingQueue<>();
        CogNamer cogNamer = new CogNamer((packet, source) -> {
            // Only the answers of command 1 or 3 are queued; the polls below cast them to
            // HelloPacket and BootupPacket.
            if (packet.getCommand() == 1 || packet.getCommand() == 3) {
                answers.add(packet);
            }
        });
        try {
            byte[] serial = "SN-4711".getBytes();
            NetworkSettingsRecord.NetworkSettings settings = new NetworkSettingsRecord.NetworkSettings();
            settings.setDhcpBased(false);
            settings.setGateway(InetAddress.getByName(NET + "254"));
            settings.setDomain("plant");
            InetAddress ip = InetAddress.getByName(NET + "77");
            cogNamer.sendIpAssign(serial, ip, settings, "admin", "wrong", null);
            cogNamer.sendFlash("SN-0001".getBytes());
            cogNamer.sendFlash(serial);
            await(() -> logged("flash"));
            // Expected trace: the wrong password makes the responder print "refused 4" and change
            // nothing. The flash for SN-0001 fails the serial check and prints nothing, and only
            // the flash with the right serial prints "flash".
            assertEquals("ready " + NET + "2\nrefused 4\nflash\n", log());

            cogNamer.sendIpAssign(serial, ip, settings, "admin", "secret", "123456");
            // The responder only reports the assigned .77, and its interface keeps .2, so it still
            // hears this broadcast to .255.
            cogNamer.sendIdentifier(InetAddress.getByName(NET + "255"));
            CogNamerDevice d = new CogNamerDevice((HelloPacket) answers.poll(10, TimeUnit.SECONDS));
            assertEquals(ip, d.getIpAddress());
            assertEquals("255.255.0.0", d.getSubnetMask().getHostAddress());
            assertEquals(NET + "254", d.getDefaultGateway().getHostAddress());
            assertEquals("plant", d.getDomain());

            cogNamer.sendReboot(serial, "admin", "secret");
            // The responder sends BOOTUP to its subnet broadcast on the CogNamer port, which
            // reaches this side over the veth pair. It carries the .77 assigned above.
            CogNamerPacket bootup = answers.poll(10, TimeUnit.SECONDS);
            assertEquals(ip, new CogNamerDevice((BootupPacket) bootup).getIpAddress());
            assertEquals("SN-4711", new CogNamerDevice((BootupPacket) bootup).getSerialNumber());
        } finally {
            cogNamer.close();
        }
    }
}
