/*
 * Finds servers advertising a given multicast DNS service type on the local network. findServers
 * creates one listener per address of each up, non-loopback, non-point-to-point interface; each
 * listener runs its own JmDNS instance, records every added or resolved service into the shared
 * serverInfo list, and stops after TIMEOUT milliseconds. findServers waits on every listener's
 * semaphore, so it returns only after all have timed out or failed to start. serverInfo doubles as
 * the lock guarding both the list and each listener's running flag.
 */
package com.torbeto.cclibrary.Network;

import com.torbeto.cclibrary.Data;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class ZeroConfClient {

    private final static boolean DEBUG = false;

    /**
     * Each listener's search window in milliseconds, counted from that listener's creation.
     */
    public static final int TIMEOUT = 2500;
    /**
     * Created once, so results from repeated findServers calls accumulate in the same list.
     */
    private final ServerInfoArray serverInfo;
    private ArrayList<MyServiceListener> serviceListeners;

    public ZeroConfClient() {
        serverInfo = new ServerInfoArray();
    }

    // blocks until every listener has timed out, so call it from a worker thread
    public ServerInfoArray findServers(String serviceName) {
        try {
            // one listener per address of every usable network interface
            serviceListeners = new ArrayList<>();
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : interfaces) {
                if (nif.isUp() && !nif.isLoopback() && !nif.isPointToPoint()) {
                    List<InetAddress> addresses = Collections.list(nif.getInetAddresses());
                    for (InetAddress address : addresses) {
                        MyServiceListener sl = new MyServiceListener(address, serviceName);
                        serviceListeners.add(sl);
                    }
                }
            }

            for (MyServiceListener sl : serviceListeners) {
                // Each permit comes from stopRunning, called on timeout or when setup throws
                // IOException, so a listener that failed to start does not block this loop.
                sl.finished.acquire();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serverInfo;
    }

    class MyServiceListener extends Thread implements ServiceListener {
        private JmDNS zcService;
        // stops the search after TIMEOUT milliseconds
        private final Timer timeoutTimer = new Timer(true);
        // released once the search has timed out
        public Semaphore finished = new Semaphore(0);
        // false once the search has timed out; later results are ignored
        private boolean stillRunning;


        MyServiceListener(InetAddress address, String serviceName) {
            try {
                stillRunning = true;
                // If creation throws IOException, no timer is scheduled and stopRunning releases
                // the permit directly.
                zcService = JmDNS.create(address, "calibreSmartDeviceApp");
                zcService.addServiceListener(serviceName, this);
                timeoutTimer.schedule(new MyTimeout(), TIMEOUT);
            } catch (IOException ex) {
                ex.printStackTrace();
                stopRunning();
            }
        }

        class MyTimeout extends TimerTask {

            @Override
            public void run() {
                stopRunning();
                // The permit is released before close starts, so findServers can return while the
                // JmDNS instance is still closing.
                CloseThread ct = new CloseThread();
                ct.start();
            }
        }

        // closes the MDNS service off the timer thread
        class CloseThread extends Thread {
            @Override
            public void run() {
                try {
                    zcService.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }


        private void addServerDetails(final String address, final int port, final String name) {
            // Guarded by serverInfo so a result arriving during timeout is either added before
            // stillRunning flips or dropped.
            synchronized (serverInfo) {
                if (stillRunning) {
                    Data.l(10, "WDConnection: MDNS ServiceAdded. name=%s, address=%s, port=%d",
                                name, address, port);
                    ServerInfo servInf = new ServerInfo(address, port, name, false);
                    serverInfo.add(servInf);
                }
            }
        }

        private void stopRunning() {
            synchronized (serverInfo) {
                stillRunning = false;
                finished.release();
            }
        }

        @Override
        public void serviceAdded(ServiceEvent ev) {
            // Takes only the first host address of the resolved info; serviceResolved adds as
            // well, so one service can appear twice in the list.
            ServiceInfo info = zcService.getServiceInfo(ev.getType(), ev.getName(), true);
            String hostAddress = info.getHostAddresses()[0];
            int port = info.getPort();
            String name = info.getName();
            addServerDetails(hostAddress, port, name);
        }

        @Override
        public void serviceRemoved(ServiceEvent ev) {
            // removed services are not taken out of the list
        }

        @Override
        public void serviceResolved(ServiceEvent ev) {
            ServiceInfo info = zcService.getServiceInfo(ev.getType(), ev.getName(), true);
            String hostAddress = info.getHostAddresses()[0];
            int port = info.getPort();
            String name = info.getName();
            addServerDetails(hostAddress, port, name);
        }
    }
}
