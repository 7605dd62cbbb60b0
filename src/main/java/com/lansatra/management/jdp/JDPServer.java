package com.lansatra.management.jdp;

import com.lansatra.common.jdp.JDPPacket;
import com.lansatra.common.util.NativeToolkit;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Properties;

/**
 * Class implementing Java Discovery Protocol (JDP) Server sending advertisements.
 */
public class JDPServer implements Runnable {
    private String address;             ///I - the JDPServers address
    /**
     * Multicast port the socket binds to and sends to. Always 7095; no property changes it.
     */
    private int port;                   ///I - the JDPServers port
    private String version;             ///I - the JDPServers Java version
    /**
     * Zero or less means "not set yet". getTargetPort then reads PROPERTY_TARGET_PORT from the
     * system properties and stores the result here.
     */
    private int targetPort = 0;         ///I - the port this JDPServer tells the clients the management server runs on

    private long period;                ///I - time between JDP advertisements in milliseconds
    private int ttl;                    ///I - the multicast packet TTL (time to live)

    /**
     * Built once on first use and reused for every send afterwards.
     */
    protected DatagramPacket datagram;   ///I - the datagram used to transport the data

    private volatile boolean shutDown = false;   ///I - perform shutDown
    private boolean supportsJMX = true; ///I - does the target support JMX

    private int errorCount = 0;

    private static final int MAX_ERROR_COUNT = 3;   ///I - the max number of send errors before giving up

    private static final String JDP_PREFIX = "[JDP] ";

    public final static String PROPERTY_PERIOD      = "jrockit.managementserver.discovery.period";
    public final static String PROPERTY_TTL         = "jrockit.managementserver.discovery.ttl";
    public final static String PROPERTY_ADDRESS     = "jrockit.managementserver.discovery.address";
    public final static String PROPERTY_TARGET_PORT = "jrockit.managementserver.discovery.targetport";

    public static final String PROPERTY_VERSION     = "java.vm.version";

    /**
    * The default target port advertised when none is given.
    */
    public final static String DEFAULT_PORT = "7091";
    /**
    * Standard JDP advertisement interval.
    */
    public final static long DEFAULT_PERIOD = 5000;
    /**
    * The standard TTL (time to live) for multicast packages. 1 means the packet
    * should stay on the same network. (Nodes on other networks should have another JDP Agent)
    */
    public final static int DEFAULT_TTL    = 1;

    /**
    * Creates a new JDPServer.
    *
    * @param properties  - the Properties object to load the values from.
    *                      The parameter will not be remembered by the class, so you
    *                      can alter/destroy it after the constructor has refreshed the parameters.
    * @param protocol    - the protocol of the agent (RMP/JMX).
    * @param targetPort - the port on which the management server runs.
    */
    public JDPServer(final Properties properties, final String protocol, int targetPort){
       updateSettingsFromProperties(properties);
       setSupportsJMX("JMX".equalsIgnoreCase(protocol));
       setTargetPort(targetPort);
    }

    //*****************************************************************************//

    public void run(){
       errorCount = 0;
       // The socket is created inside doPrivileged so the thread can bind and join the group even
       // when the calling code lacks network permissions.
       final MulticastSocket ms = (MulticastSocket)AccessController.doPrivileged(new PrivilegedAction(){
           public Object run() {
               MulticastSocket socket = null;
               try {
                   socket = new MulticastSocket(getPort());
                   socket.setTimeToLive(getTTL());
                   socket.joinGroup(InetAddress.getByName(getAddress()));
                   return socket;
               } catch(IOException e) {
                   if (socket != null) socket.close();
                   shutDown = true;
                   printError("Warning: Could not create multicast socket.");
               }
               return null;
           }
       });
       // Socket creation failed and the cause was already reported. Return without the exit
       // message or leaveGroup, since there is no group to leave.
       if (ms == null)
           return;
       // getHost resolves the local host here. An UnknownHostException (an IOException) stops the
       // service before any packet is sent.
       try {
           System.out.println("[JRockit] JDP server up. Broadcasting target "+getHost()+":"+getTargetPort()+" every "+getPeriod()+" ms.");
       } catch (IOException e) {
           printError("JDP Startup failed. Message was: "+e.getMessage());
           ms.close();
           return;
       }


       // errorCount is never reset after a successful send, so failures add up over the whole run.
       while (!shutDown){
           try {
               ms.send(getDatagram());
           } catch (IOException e) {
               printError("Warning: Could not multicast JDPPacket! Message: "+e.getMessage());

               // Tries left goes 2, 1, 0 on the first three failures. The fourth failure
               // (errorCount already 3) ends the loop.
               if (errorCount < MAX_ERROR_COUNT){
                   printError(""+((MAX_ERROR_COUNT-errorCount)-1) + " tries left.");
               } else {
                   printError("Too many errors. Exiting JDP service.");
                   shutDown = true;
               }
               errorCount++;
           }
           // An interrupt only cuts the wait short. The loop checks shutDown again and keeps
           // running unless it was set.
           try {
               Thread.sleep(getPeriod());
               Thread.yield();
           } catch (InterruptedException e) {
           }
       }
       //*** Shutting down
       printError("Exiting JDP service. Automatic detection of this JVM won't be possible.");
       // Errors while leaving the group are ignored because the service is exiting anyway.
       try{ms.leaveGroup(InetAddress.getByName(getAddress()));}catch(IOException ioex){}
       ms.close();
    }

    /**
     * Fields are reset to their defaults first, so a value that fails to parse keeps its default
     * and is reported.
     */
    private void updateSettingsFromProperties(final Properties properties){
       address = properties.getProperty(PROPERTY_ADDRESS, "232.192.1.212");
       // Null if the Properties object has no "java.vm.version" entry. That null is passed on to
       // JDPPacket.
       version = properties.getProperty(PROPERTY_VERSION);
       period = DEFAULT_PERIOD;
       port   = 7095;
       ttl    = DEFAULT_TTL;

       try{period = Long.parseLong(properties.getProperty(PROPERTY_PERIOD, Long.valueOf(DEFAULT_PERIOD).toString()));
       }catch(NumberFormatException nfe){numberParseError(PROPERTY_PERIOD, period);}

       try{ttl = Integer.parseInt(properties.getProperty(PROPERTY_TTL, String.valueOf(DEFAULT_TTL)));
       }catch(NumberFormatException nfe){numberParseError(PROPERTY_TTL, ttl);}
    }

    private static void numberParseError(String property, long usingNo){
       System.err.println(JDP_PREFIX+"Warning: Could not parse "+property+" It's not a valid number! Using "+usingNo+"!");
    }

    //*****************************************************************************//

    public String getAddress(){      return address;}
    public long   getPeriod(){       return period;}
    public int    getPort(){         return port;}

    public String getVersion(){      return version;}

    public int getTTL(){
       return ttl;
    }

    /**
     * The packet is encoded only once. Host, target port, version and JMX flag changes after the
     * first send are not advertised.
     */
    public DatagramPacket getDatagram() throws UnknownHostException {
       if(datagram==null){
            JDPPacket pack = new JDPPacket(getHost(), getTargetPort(), getVersion(), supportsJMX());
          byte[] pbytes = pack.encode();
          // Two extra bytes hold the payload length in front of the payload. Example: a 40-byte
          // encoding becomes a 42-byte datagram.
          byte[] resultingBytes = new byte[pbytes.length+2];
          short length = (short)pbytes.length;
          NativeToolkit.writeShortToByteArray(length, resultingBytes, 0);
          System.arraycopy(pbytes, 0, resultingBytes, 2, pbytes.length);
          datagram = new DatagramPacket(resultingBytes, resultingBytes.length, InetAddress.getByName(getAddress()), getPort());
       }
       return datagram;
    }
    
    public void shutDown(){
       shutDown = true;
    }

    public boolean supportsJMX(){
       return supportsJMX;
    }

    public void setSupportsJMX(boolean supportsJMX){
       this.supportsJMX = supportsJMX;
    }

    public void setTargetPort(int targetPort){
       this.targetPort = targetPort;
    }

    protected String getHost() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostAddress();
    }

    /**
     * Parsed from the system property with fallback DEFAULT_PORT. A successful parse is stored in
     * the field. A parse failure returns 0, stores nothing, and is retried on the next call.
     */
    protected int getTargetPort(){
       try{
           if(targetPort<=0){
            targetPort = Integer.parseInt(System.getProperty(PROPERTY_TARGET_PORT, DEFAULT_PORT));
           }
       } catch (NumberFormatException nfe){
           return 0;
       }
       return targetPort;
    }

    //*****************************************************************************//

    private static void printError(String message){System.err.println(JDP_PREFIX + message);}
}
