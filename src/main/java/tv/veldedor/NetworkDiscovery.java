/*
 * Finds SMB file servers on the local network and returns each one's IPv4 address and name as
 * JSON. discover() blocks for about 3.2 seconds. During that time it browses mDNS for SMB services
 * and sends one WS-Discovery probe for Windows computers. mDNS callbacks arrive on NsdManager
 * threads and resolve services one at a time through a queue, while the probe runs on the calling
 * thread. Both sources feed add(), so the shared state is guarded by the object's lock. Once the
 * probe window ends, active is cleared to stop further queuing and resolving, browsing stops, and
 * the collected devices are copied out.
 */
package tv.veldedor;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NetworkDiscovery {

    /**
     * Keyed by IPv4 address text, so a host found by both sources appears once; insertion order
     * becomes the result order.
     */
    private final Map<String, String> devices = new LinkedHashMap<>();

    /**
     * Services waiting for resolution, capped at 32; extra finds are dropped.
     */
    private final ArrayDeque<NsdServiceInfo> pending = new ArrayDeque<>();

    /**
     * True while a resolveService call is outstanding, so only one runs at a time.
     */
    private boolean resolving;

    /**
     * Cleared when the probe window ends, after which callbacks still arriving add nothing.
     */
    private boolean active = true;

    static JSONArray discover(Context context) throws Exception {

        return new NetworkDiscovery().run(context);

    }

    /**
     * The probe's fixed wait is also the time mDNS has to find and resolve services.
     */
    private JSONArray run(Context context) throws Exception {

        NsdManager manager = context.getSystemService(NsdManager.class);

        NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {

            @Override public void onDiscoveryStarted(String type) {}

            @Override public void onServiceLost(NsdServiceInfo serviceInfo) {}

            @Override public void onDiscoveryStopped(String type) {}

            @Override public void onStartDiscoveryFailed(String type, int errorCode) {}

            @Override public void onStopDiscoveryFailed(String type, int errorCode) {}

            @Override public void onServiceFound(NsdServiceInfo info) { enqueue(manager, info); }

        };

        // Tracked so that stopServiceDiscovery is only called for a browse that actually started.
        boolean mdnsStarted = false;

        try {

            if (manager != null) {

                // A start failure is ignored and discovery carries on with the WS-Discovery probe
                // alone.
                try { manager.discoverServices("_smb._tcp.", NsdManager.PROTOCOL_DNS_SD, listener); mdnsStarted = true; }

                catch (RuntimeException ignored) {}

            }

            probeWindows();

            // Under the lock, so no callback can queue or start a resolution once discovery is
            // marked inactive.
            synchronized (this) {

                active = false;

                pending.clear();

            }

            if (mdnsStarted) {

                try { manager.stopServiceDiscovery(listener); }

                catch (RuntimeException ignored) {}

            }

            JSONArray result = new JSONArray();

            // The copy is made under the lock because late resolve callbacks may still be calling
            // add().
            synchronized (this) {

                for (Map.Entry<String, String> device : devices.entrySet()) {

                    result.put(new JSONObject()

                            .put("host", device.getKey())

                            .put("name", device.getValue()));

                }

            }

            return result;

        } catch (Throwable error) {

            // On failure the same cleanup runs before the error is rethrown.
            synchronized (this) {

                active = false;

                pending.clear();

            }

            if (mdnsStarted) {

                try { manager.stopServiceDiscovery(listener); }

                catch (RuntimeException ignored) {}

            }

            throw error;

        }

    }

    private synchronized void enqueue(NsdManager manager, NsdServiceInfo info) {

        // Finds are dropped once discovery is inactive or 32 services are already waiting.
        if (!active || pending.size() >= 32) return;

        pending.add(info);

        resolveNext(manager);

    }

    // NsdManager resolves one service at a time, so resolutions are chained.
    private synchronized void resolveNext(NsdManager manager) {

        // Returns while a resolution is running; resolved() calls back here to start the next one.
        if (!active || resolving || pending.isEmpty()) return;

        NsdServiceInfo info = pending.removeFirst();

        // Set before resolveService, in case its callback arrives while this call is still
        // running.
        resolving = true;

        try {

            manager.resolveService(info, new NsdManager.ResolveListener() {

                @Override public void onResolveFailed(NsdServiceInfo ignored, int errorCode) {

                    resolved(manager, null);

                }

                @Override public void onServiceResolved(NsdServiceInfo resolved) {

                    resolved(manager, resolved);

                }

            });

        } catch (RuntimeException error) {

            // When resolveService throws, that service is dropped and the queue moves on.
            resolving = false;

            resolveNext(manager);

        }

    }

    /**
     * Called from both resolve callbacks; a failure passes null, so nothing is added but the queue
     * still advances.
     */
    private synchronized void resolved(NsdManager manager, NsdServiceInfo info) {

        // Only services on port 445 are kept.
        if (active && info != null && info.getPort() == 445)

            add(info.getHost(), info.getServiceName());

        resolving = false;

        resolveNext(manager);

    }

    private synchronized void add(InetAddress address, String name) {

        // Only IPv4 addresses other than loopback, wildcard and multicast are kept, so IPv6
        // responders are dropped here.
        if (!(address instanceof Inet4Address) || address.isLoopbackAddress()

                || address.isAnyLocalAddress() || address.isMulticastAddress()) return;

        String host = address.getHostAddress();

        // At 32 devices new hosts are refused, but names of hosts already listed can still be
        // updated.
        if (devices.size() >= 32 && !devices.containsKey(host)) return;

        // A real service name replaces a placeholder that is just the address.
        devices.merge(host, name.isEmpty() ? host : name, (old, incoming) ->

                old.equals(host) ? incoming : old);

    }

    // Sends a WS-Discovery probe for Windows computers and keeps responders with an open SMB port.
    private void probeWindows() throws InterruptedException {

        // The whole probe, including the final sleep, takes about 3.2 seconds from here.
        long deadline = SystemClock.elapsedRealtime() + 3_200;

        byte[] message = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"

                + "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""

                + " xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""

                + " xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\""

                + " xmlns:p=\"http://schemas.microsoft.com/windows/pub/2005/07\">"

                + "<s:Header><a:MessageID>urn:uuid:" + UUID.randomUUID() + "</a:MessageID>"

                + "<a:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</a:To>"

                + "<a:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</a:Action></s:Header>"

                + "<s:Body><d:Probe><d:Types>p:Computer</d:Types></d:Probe></s:Body></s:Envelope>")

                .getBytes(StandardCharsets.UTF_8);

        try (DatagramSocket socket = new DatagramSocket()) {

            // The short receive timeout wakes the loop often, so the deadline is checked about
            // every 250 ms even when nothing arrives.
            socket.setSoTimeout(250);

            socket.send(new DatagramPacket(message, message.length,

                    InetAddress.getByName("239.255.255.250"), 3702));

            DatagramPacket response = new DatagramPacket(new byte[16 * 1024], 16 * 1024);

            Set<InetAddress> responders = new HashSet<>();

            // Stops at the deadline or after 20 distinct responders.
            while (SystemClock.elapsedRealtime() < deadline && responders.size() < 20) {

                try {

                    // receive() shrinks the packet length to the last datagram, so it is reset to
                    // the full buffer each time.
                    response.setLength(response.getData().length);

                    socket.receive(response);

                    String body = new String(response.getData(), response.getOffset(),

                            response.getLength(), StandardCharsets.UTF_8);

                    InetAddress address = response.getAddress();

                    // A reply is skipped unless it contains "ProbeMatch", comes from a site-local
                    // or link-local address, and comes from an address not seen before.
                    if (!body.contains("ProbeMatch")

                            || !(address.isSiteLocalAddress() || address.isLinkLocalAddress())

                            || !responders.add(address)) continue;

                    // A 150 ms TCP connect to port 445 is the SMB check. The address is added as
                    // its own name, and a later mDNS name can replace it.
                    try (Socket smb = new Socket()) {

                        smb.connect(new InetSocketAddress(address, 445), 150);

                        add(address, "");

                    } catch (IOException ignored) {}

                } catch (SocketTimeoutException ignored) {}

            }

        } catch (IOException | SecurityException ignored) {}

        // Waits out the rest of the window even when probing ends early or fails, so mDNS still
        // gets the full time.
        long remaining = deadline - SystemClock.elapsedRealtime();

        if (remaining > 0) Thread.sleep(remaining);

    }

}
