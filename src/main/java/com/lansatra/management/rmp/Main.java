/*
 * Starts or stops the management server as a Java agent: premain reads a stop flag from the agent
 * arguments and runs the synchronized start0 or stop0 inside a privileged block. start0 builds an
 * RmpSocketListener on the resolved port and, when autodiscovery is on, a JDPServer advertising
 * that same port, each on a daemon thread. stop0 shuts both down and clears the static fields so a
 * later start can run again.
 */
package com.lansatra.management.rmp;

import com.lansatra.management.jdp.JDPServer;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The JRockit Management Server (MS).
 *
 */

public class Main
{

    private static RmpSocketListener rmpServer;
    private static JDPServer jdpServer;
    private static boolean started = false;

    /**
     * Obtains a property from the arguments string.
     * @param arg The name of the property to get.
     * @param args Arguments supplied to 'premain'
     * @return The string found or <code>null</code>.
     */
    private static String getArg(String arg, String args){
        // Matches the name at the start of the string or after a space or comma, with or without
        // the jrockit.managementserver. prefix, and captures the word characters after '='. For
        // "port=7091,autodiscovery=true", getArg("autodiscovery", ...) returns "true".
        Pattern p = Pattern.compile("(?:\\A|[ ,])(?:jrockit.managementserver.)?"+arg+"=([\\w]+)");
        Matcher m = p.matcher(args);
        if(m.find()){
            return m.group(1);
        } else {
            return null;
        }
    }


    private static synchronized void start0(final String args) throws Exception {
        if ( started ) {
            return;
        }

        if( rmpServer == null && jdpServer == null) {
            Properties p = System.getProperties();
            String port;
            // The port comes from the argument string first, then the rmpport property, then the
            // port property, then RmpServerProperties.DEFAULT_PORT.
            if( (port = getArg("port", args))==null){
                port = System.getProperty("jrockit.managementserver.rmpport");
                if(port==null){
                    port = System.getProperty("jrockit.managementserver.port"
                        ,RmpServerProperties.DEFAULT_PORT);
                }
            }
            String disc;
            if((disc = getArg("autodiscovery", args))==null){
                disc = System.getProperty("jrockit.managementserver.autodiscovery"
                    ,"false");
            }
            // A non-numeric port throws here, before any field is set, so a later start can try
            // again.
            int portNumber = Integer.parseInt(port);
            rmpServer = new RmpSocketListener(p, portNumber);
            Thread t1 = new Thread( rmpServer
                                    , "[JRockit] Connection Listener: "
                                    + port);
            t1.setDaemon(true);
            Thread t2=null;
            if (Boolean.valueOf(disc)) {
                jdpServer = new JDPServer(p, "RMP", portNumber);
                t2 = new Thread(jdpServer
                    , "[JRockit] Autodiscovery Listener: " + port);
                t2.setDaemon(true);

            }
            // Threads start only after both servers are built, and started is set last.
            t1.start();
            if(t2!=null){
                t2.start();
            }
            started = true;
        }
        else {
            // Reached when started is false but a server field is still set.
            throw new IllegalStateException("Server partially started");
        }
    }

    private static void start(final String args) throws Exception {

        AccessController.doPrivileged(
                                      new PrivilegedExceptionAction(){
                public Object run() throws Exception {
                    start0(args);
                    return null;
                }
            }
                                      );
    }

    private static synchronized void stop0(final String args) throws Exception {

        if(jdpServer!=null){
            jdpServer.shutDown();
            jdpServer=null;
        }

        // started is reset only when a connection listener existed, so a stop with nothing running
        // changes nothing.
        if(rmpServer !=null){
            rmpServer.shutDown();
            rmpServer = null;
            started = false;
            System.out.println("[JRockit] management server stopped");
        }
    }

    private static void stop(final String args) throws Exception {

        AccessController.doPrivileged(
                                      new PrivilegedExceptionAction(){
                public Object run() throws Exception {
                    stop0(args);
                    return null;
                }
            }
                                      );
    }

    public static void premain(String args) throws Exception{
        // Boolean.valueOf(null) is false, so an argument string without stop=true starts the
        // server.
        if(Boolean.valueOf(getArg("stop", args))){
            stop(args);
        } else {
            start(args);
        }
    }
    public static void agentmain(String args) throws Exception{
        premain(args);
    }

    public static void main(String args[]) throws Exception{
        // Run directly, autodiscovery is forced on and the port comes from system properties or
        // the default.
        premain("autodiscovery=true");
    }
}
