/*
 * Accepts management-protocol socket connections and hands each one to an RmpServer, up to a limit
 * on live connections. The constructor takes the port, connection limit, bind address and backlog
 * from its arguments or from system properties inside a privileged block, then binds the
 * ServerSocket. If any step throws, the error is logged and shutDown runs, leaving listenerSocket
 * null. run() is the accept loop: a connection is admitted while the live count is under the
 * limit, else passed to a refusing RmpServer (up to three at a time), else closed followed by a
 * ten-second pause. shutDown() closes the socket, which ends run().
 */
package com.lansatra.management.rmp;

import com.lansatra.common.util.Debug;
import com.lansatra.common.util.Print;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class RmpSocketListener implements Runnable {
  /**
   * Refused connections beyond this many live ones are not answered but closed outright.
   */
  private final static int ACCEPTED_NO_OF_REFUSED = 3;
  
  private ServerSocket listenerSocket;
  private InetAddress listenerAddress;
  private int maxNumberOfConnections;
  private int port;
  private int backlog;
  
  /**
   * Holds the RmpServer of each admitted connection; entries that have disconnected are removed
   * only when the list reaches the limit.
   */
  private List serverConnections = new ArrayList();
  private List refusedConnections = new ArrayList();
  
  /**
   * Set once when the class is initialized and shared by every listener, not reset per instance.
   */
  private final static long START_TIME = System.currentTimeMillis();

  private ThreadGroup managementServerThreadGroup = new ThreadGroup("[JRockit Management Server]");
  
  public RmpSocketListener(final Properties p, int port) {
    // A zero port, backlog and limit with a null address make each setup method fall back to its
    // system property or default.
    this(p, null, port, 0, 0);
  }
  
  public RmpSocketListener(final Properties p, String address, int port, int backlog, int maxNoOfConnections) {
    // Locking on the class keeps listeners from being constructed concurrently. The privileged
    // block lets property reads and the bind run with this code's permissions. setupSocket must
    // run last because it reads the fields the earlier steps set.
    synchronized (RmpSocketListener.class) {
      try {
        AccessController.doPrivileged(new PrivilegedExceptionAction() {
          public Object run() throws Exception {
            setupPort(p, port);
            setupMaxNumberOfConnections(p, maxNoOfConnections);
            setupAddress(p, address);
            setupBacklog(p, backlog);
            setupSocket(getAddress(), getPort(), getBackLog(), getMaxNumberOfConnections());
            return null;
          }
        });
      } catch (Throwable t) {
        // Goes through the getters because setup may have stopped partway; a port never set prints
        // as 0.
        Print.error("Management Server could not be started (on " + 
            getServerShortName(getAddress(), getPort(), getBackLog()) + ").");
        Print.exception(t);
        shutDown();
      }
    }
  }
  
  private void setupSocket(InetAddress address, int serverPort, int backlog, int maxNoOfConnections) throws IOException {
    this.maxNumberOfConnections = maxNoOfConnections;
    // A null address binds every local address, and a backlog of 0 or less leaves the queue length
    // to the socket implementation.
    this.listenerSocket = new ServerSocket(serverPort, backlog, address);
    Print.info("Management Server started on " + getServerShortName(address, serverPort, backlog) + ".");
  }
  
  private String getServerShortName(InetAddress address, int serverPort, int backlog) {
    // Prints the address actually bound; a name that failed to resolve leaves it null.
    return (address != null ? (address.getHostAddress() + ":" + serverPort) : "port " + serverPort) +
    (backlog == 0 ? "" : " using backlog size = " + String.valueOf(backlog));
  }

  public static long getStartTime() {
    return START_TIME;
  }
  
  public void run() {
    try {
      for (;;) {
        Socket incoming;
        // Null once shut down, or when the socket could not be bound.
        ServerSocket socket = listenerSocket;
        if (socket == null) {
          return;
        }
        try {
          incoming = socket.accept();
        } catch (AccessControlException e) {
          Print.warning("Management Server connection refused. " + e.getMessage());
          continue;
        } catch (SocketException se) {
          Print.warning("Management Server shutting down.");
          return;
        }
        if (okToAddConnection()) {
          // Got a new connection.
          Print.info("New Management Server connection from " + incoming.getInetAddress().getHostName());
          getServerConnections().add(new RmpServer(incoming, this));
        } else {
          // The connection number limit is reached.
          if (okToAddRefused()) {
            Print.warning("Management Server connection refused. Connection number limit is " + getMaxNumberOfConnections());
            getRefusedConnections().add(new RmpServer(incoming, this, getMaxNumberOfConnections()));
          } else {
            // Too many refused connections as well: close this one and wait a while before giving any
            // new connections a chance.
            Print.warning("Management Server connection ignored. Connection number limit is " + getMaxNumberOfConnections());
            incoming.close();            
            synchronized (this) {
              try {
                // Nothing in this class calls notify, so this is a ten-second pause unless the
                // thread is interrupted.
                wait(10000);
              } catch (InterruptedException e) {
              }
            }
          }
        }
      }
    } catch (IOException e) {
      // An IOException, for instance from closing an ignored socket, ends the loop entirely.
      Debug.println("Incoming Management Server connection could not be handled");
      Debug.exception(e);
    } finally {
      // Whatever ends the loop, the socket is closed here.
      shutDown();
    }
  }
  
  /**
   * Disconnected servers are pruned only when the list is full. For example, with a limit of 4,
   * four entries and one of them disconnected, the list shrinks to 3 and this returns true.
   */
  public boolean okToAddConnection() {
    if (getServerConnections().size() < getMaxNumberOfConnections()) return true; // There is room for more connections.
    // Check for disconnected servers to clear the way
    for (Iterator iter = getServerConnections().iterator(); iter.hasNext();) {
      RmpServer server = (RmpServer) iter.next();
      if (!server.isConnected()) {
        iter.remove();
      }
    }
    return getServerConnections().size() < getMaxNumberOfConnections();
  }
  
  /**
   * Works like okToAddConnection but against the fixed cap of three refused connections.
   */
  public boolean okToAddRefused() {
    if (getRefusedConnections().size() < ACCEPTED_NO_OF_REFUSED) return true; // There is room for more connections.
    // Check for disconnected servers to clear the way
    for (Iterator iter = getRefusedConnections().iterator(); iter.hasNext();) {
      RmpServer server = (RmpServer) iter.next();
      if (!server.isConnected()) {
        iter.remove();
      }
    }
    return getRefusedConnections().size() < ACCEPTED_NO_OF_REFUSED;
  }
  
  /**
   * A positive argument wins. Otherwise the system property is used, and the default applies when
   * it is absent or not a number.
   */
  private void setupMaxNumberOfConnections(Properties p, int max) {
    if (max > 0) {
      maxNumberOfConnections = max;
    } else {
      String maxConnectString = null;
      try { 
        maxConnectString = System.getProperty("jrockit.managementserver.maxconnect");
        if (maxConnectString == null)
          maxNumberOfConnections = RmpServerProperties.DEFAULT_MAX_NUMBER_OF_CONNECTIONS;
        else
          maxNumberOfConnections = Integer.parseInt(maxConnectString);
      } catch (NumberFormatException e) {
        Print.error("Invalid maximum number of connections for Management Server: " + maxConnectString);
        Print.error("Using default value 4 instead.");
        maxNumberOfConnections = RmpServerProperties.DEFAULT_MAX_NUMBER_OF_CONNECTIONS;
      }
    }
  }    

  /**
   * When the property is absent, the field keeps 0, which lets ServerSocket choose the queue
   * length. An unparsable value also resets it to 0.
   */
  private void setupBacklog(Properties p, int backlog) {
    if (backlog > 0) {
      this.backlog = backlog;
    } else {
      String backlogString = null;
      try { 
        backlogString = System.getProperty("jrockit.managementserver.backlog");
        if (backlogString == null)
          return;
        else
          this.backlog = Integer.parseInt(backlogString);
      } catch (NumberFormatException e) {
        Print.error("Invalid backlog buffer length: " + backlogString);
        Print.error("Using default value instead.");
        this.backlog = 0;
      }
    }
  }          
  
  /**
   * Any non-zero argument is used as given. Otherwise the property is read with
   * RmpServerProperties.DEFAULT_PORT as its fallback, and only a parse failure falls back to 7090.
   */
  private void setupPort(Properties p, int port) {
    if (port != 0) {
      this.port = port;
    } else {
      String portString = null;
      try {
        portString = System.getProperty("jrockit.managementserver.rmpport", RmpServerProperties.DEFAULT_PORT);              
        this.port = Integer.parseInt(portString);
      } catch (NumberFormatException e) {
        Print.error("Invalid port number specified for Management Server: " + portString);
        Print.error("Using default port 7090 instead.");
        this.port = 7090;
      }
    }
  }
  
  public ThreadGroup getManagementServerThreadGroup() {
    return managementServerThreadGroup;
  }
  
  /**
   * Synchronized and safe to call repeatedly: the constructor's failure path, run's finally and
   * outside callers may all reach it. Nulling the field is what run() checks to stop.
   */
  public synchronized void shutDown() {
    try {
      if (listenerSocket != null) {
        listenerSocket.close();
        listenerSocket = null;
      }
    } catch (IOException e) {
      // If we cannot close the socket, consider it gone.
    }
  }
  
  /**
   * A null argument defers to the system property. An unresolvable name, like a missing one,
   * leaves the address null, which binds all local addresses.
   */
  private void setupAddress(Properties p, String address) {
    if (address == null) {
      address = System.getProperty("jrockit.managementserver.address");
    }
    if (address == null) {
      this.listenerAddress = null;
      return;
    }
    try {
      this.listenerAddress = InetAddress.getByName(address);
    } catch (UnknownHostException e) {
      Print.error("Management server could not bind to IP " + address + ". Will default to accepting connection on all IP's.");
      this.listenerAddress = null;
    }
  }

  private List getServerConnections() {
    return serverConnections;
  }

  private List getRefusedConnections() {
    return refusedConnections;
  }

  private int getBackLog() {
    return backlog;
  }
  
  private int getMaxNumberOfConnections() {
    return maxNumberOfConnections;
  }
  
  private int getPort() {
    return port;
  }
  
  private InetAddress getAddress() {
    return listenerAddress;
  }
}
