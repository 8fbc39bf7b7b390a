/*
 * Finds the local IPv4 address the host would use to reach a given destination. discoverIPAddress
 * first asks the OS through a connected UDP socket. If that yields the wildcard address, it falls
 * back to getLocalHost, and if that gives loopback, wildcard or IPv6 it scans the network
 * interfaces. The scan skips excluded names and interfaces that cannot reach the destination, then
 * takes the first non-loopback IPv4 address found. getLocalIPAddress caches the first result in a
 * static field for later calls.
 */
package com.garvovia.echovoicemail.utilities;

import com.garvovia.utilities.ApplicationLogger;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class NetworkUtilities {
   
    private static final int RANDOM_PORT = 55721;
    private static final int DEFAULT_TTL = 64;
    private static final int DEFAULT_TIMEOUT = 10 * 1000;

    private static Logger log = ApplicationLogger.getLogger();
    private static String localIpAddress;

    /**
     * Once an address is cached it is returned whatever destination is passed, so later calls with
     * a different destination get the first answer.
     */
    public static String getLocalIPAddress(String destination) throws UnknownHostException, SocketException {
        if (localIpAddress != null) {
            return localIpAddress;
        } else {
            localIpAddress = discoverIPAddress(destination);
            return localIpAddress;
        }
    }

    public static String discoverIPAddress(String dest) throws UnknownHostException, SocketException {
        InetAddress address = null;
        InetAddress destination = InetAddress.getByName(dest);

        DatagramSocket sock = new DatagramSocket();

        // connecting a UDP socket sends nothing but lets the OS pick the outgoing local address
        sock.connect(destination, RANDOM_PORT);
        address = sock.getLocalAddress();
        sock.disconnect();
        sock.close();
        
        log.info("The discovered local IP address is " + address.getHostAddress() + " using the socket to discover it");
        
        // The wildcard address comes back when the OS gives no usable route for the destination,
        // which triggers the fallbacks below.
        if (address.isAnyLocalAddress()) {
            address = InetAddress.getLocalHost();
            log.info("The updated local IP address is " + address.getHostAddress() + " using getLocalHost() to discover it");
            if (address.isLoopbackAddress() || address.isAnyLocalAddress() || address instanceof Inet6Address) {
                log.info("Listing all network interfaces");
                Enumeration<NetworkInterface> interfaces = null;
                try {
                    interfaces = NetworkInterface.getNetworkInterfaces();
                } catch (SocketException e1) {
                    log.error("Can't read Network Interfaces", e1);
                }
                
                // If no interface qualifies, address keeps the getLocalHost result, which may
                // still be loopback or IPv6.
                boolean found = false;
                while (interfaces != null && interfaces.hasMoreElements() && ! found) {
                    NetworkInterface netIf = interfaces.nextElement();
                    Enumeration<InetAddress> addresses = netIf.getInetAddresses();
                    String displayName = netIf.getDisplayName();

                    // The cheap checks come first because the reachability probe can take up to
                    // DEFAULT_TIMEOUT, 10 s, per interface.
                    if (! addresses.hasMoreElements()) {
                        log.info("Interface " + displayName + " does not have any addresses");
                        continue;
                    }

                    if (skipInterface(displayName)) {
                        log.info("Skipping interface " + displayName);
                        continue;
                    }
                    
                    if (! testReachability(destination, netIf)) {
                        log.info("The destination is not reachable through the interface " + displayName);
                        continue;
                    }
                    
                    String interfaceDescToLog = "Interface " + displayName + "\r\n";
                    interfaceDescToLog += "Display name: " + displayName + "\r\n";

                    interfaceDescToLog += "Addresses of this interface are: \r\n";

                    while (addresses.hasMoreElements()) {
                        InetAddress a = addresses.nextElement();
                        interfaceDescToLog += a.getHostAddress() + "\r\n";
                        
                        // The first non-loopback IPv4 address of the first qualifying interface
                        // wins: break leaves the inner loop, and found ends the outer loop after
                        // the log line.
                        if (! a.isLoopbackAddress() &&  !(a instanceof Inet6Address)) {
                            address = a;
                            found = true;
                            break;
                        }
                    }

                    log.info(interfaceDescToLog);
                }
            }
        }

        log.info("Selected address is " + address.getHostAddress());

        return address.getHostAddress();
    }

    private static boolean testReachability(InetAddress destination, NetworkInterface iface) {
        boolean result;
        try {
            // Probes through this interface with a hop limit of 64 and waits up to 10 s; an
            // IOException counts as unreachable.
            result = destination.isReachable(iface, DEFAULT_TTL, DEFAULT_TIMEOUT);
        } catch (IOException e) {
            log.error("Cannot reach " + destination.getHostAddress(), e);
            result = false;
        }
        
        return result;
    }
    
    private static boolean skipInterface(String name) {
        
        // Matching ignores case and works by substring, so "VMware Network Adapter VMnet8" is
        // skipped.
        name = name.toLowerCase();
        
        for (ExcludedInterfaceNames iFace : ExcludedInterfaceNames.values()) {
            if (name.contains(iFace.lowerCaseName())) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Configures console logging and runs one discovery, for manual testing.
     */
    public static void main(String[] args) {
        ApplicationLogger.setOnlyRootLogger(true);
        
        Properties props = new Properties();
        props.setProperty("log4j.rootLogger", "INFO,stdout");
        props.setProperty("log4j.appender.stdout", "org.apache.log4j.ConsoleAppender");
        props.setProperty("log4j.appender.stdout" + ".layout", "org.apache.log4j.PatternLayout");
        props.setProperty("log4j.appender.stdout" + ".layout.ConversionPattern", "[%d{DATE}] %p %C - %m%n");
        PropertyConfigurator.configure(props);
        try {
            discoverIPAddress("192.168.0.101");
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }
}
