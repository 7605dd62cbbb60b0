package com.lansatra.common.jdp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * A JDPPacket is used for annoucing the presence of a ManagementServer exists
 * at the specified address and port number. The JDPPacket can only be encoded
 * into a byte array which can therefore be send over a MulticastSocket
 */
public class JDPPacket {
  /**
   * Separates the encoded fields. Nothing is escaped, so no field may contain '!', or decode would
   * split it into extra tokens.
   */
  private static final char DELIMITER = '!';
  private String m_address = null;
  private int m_port = 0;
  private String m_version = null;
  private int m_supportsJMX = JMXSUPPORTUNKNOWN;

  // -1 for unknown, 0  for not supported and 1 for supported..
  private static final int JMXSUPPORTUNKNOWN = -1;
  private static final int JMXSUPPORTED = 1;

  public static final int DEFAULT_PORT = 7095;
  public static final String DEFAULT_ADDRESS = "232.192.1.212";

  /**
   * Constructs a JDPPacket instance when decoding a packet previously encoded
   * by another JDPpacket.
   *
   * @param bytes byte array complying to the JDPPacket format
   */
  public JDPPacket(byte[] bytes) {
    // decode never throws. On malformed bytes all fields are reset, so isComplete returns false.
    decode(bytes);
  }

  /**
   * Constructs a JDPPacket without JMX support information or version.
   *
   * @param address the mutlicast address used for sending the packet
   * @param port a port number that free
   */
  public JDPPacket(String address, int port) {
    m_address = address;
    m_port = port;
  }

  /**
   * Constructs a JDPPacket with JMX support information and version.
   *
   * @param address the mutlicast address used for sending the packet
   * @param port a port number that free
   * @param version a string with a version number
   * @param supportsJMX is a flag indicating JMX support
   */
  public JDPPacket(String address, int port, String version, boolean supportsJMX) {
    this(address, port);
    m_version = version;
    // false maps to 0, "not supported", which is distinct from the unknown value -1.
    m_supportsJMX = supportsJMX?JMXSUPPORTED:0;
  }

  public void decode(byte[] bytes) {
    ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
    DataInputStream dis = new DataInputStream(bis);
    String payload = null;
    try {
      // readUTF expects a two-byte length followed by modified UTF-8, matching writeUTF in encode.
      payload = dis.readUTF();
      StringTokenizer strTok = new StringTokenizer(payload, String.valueOf(DELIMITER), false);
      // Four or more tokens mean the long form: version, JMX flag, address, port. For example
      // "!2!1!host!7095" gives the tokens 2, 1, host, 7095, because StringTokenizer drops the
      // empty leading token. A count that is not a multiple of four runs out of tokens and throws,
      // which triggers the reset below.
      if (strTok.countTokens() >= 4) {
        while (strTok.hasMoreTokens()) {
          setVersion(strTok.nextToken());
          setSupportsJMX(Integer.parseInt(strTok.nextToken()));
          setAddress(strTok.nextToken());
          setPort(Integer.parseInt(strTok.nextToken()));
        }
      } else {
        // Address/port pairs; the last pair wins. A non-numeric port becomes 0, leaving the packet
        // incomplete. A missing port throws NoSuchElementException, not NumberFormatException, so
        // it reaches the outer reset. The short form carries no version or JMX flag.
        m_version = null;
        m_supportsJMX = JMXSUPPORTUNKNOWN;
        while (strTok.hasMoreTokens()) {
          setAddress(strTok.nextToken());
          try {
            setPort(Integer.parseInt(strTok.nextToken()));
          } catch (NumberFormatException nfe) {
            setPort(0);
          }
        }
      }
    } catch (Exception e) {
      // Clears every field so that no mix of new and earlier values survives, including on an
      // instance reused through the public decode.
      m_supportsJMX = JMXSUPPORTUNKNOWN;
      m_address = null;
      m_port = 0;
      m_version = null;
    }
  }

  public byte[] encode() {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);

    /* Verify JDPPacket BEFORE encoding */
    if (isComplete() == false) {
      return null;
    }

    try {
      String packet = "";

      /* Version and JMX support info are only written when either is known */
      if (m_version != null || m_supportsJMX != JMXSUPPORTUNKNOWN) {
        packet = DELIMITER + m_version + DELIMITER
            + m_supportsJMX;
      }

      packet = packet + DELIMITER + getAddress()
          + DELIMITER + String.valueOf(getPort());

      // writeUTF rejects text longer than 65535 encoded bytes with an IOException, which makes
      // encode return null.
      dos.writeUTF(packet);
      dos.flush();
    } catch (IOException e) {
      return null;
    }

    return bos.toByteArray();
  }

  /**
   * @return the multicast address
   */
  public String getAddress() {
    return m_address;
  }

  /**
   * @return the support status
   */
  public boolean supportsJMX() throws UnsupportedOperationException {
    // Throws instead of returning false so that callers can tell unknown support from no support.
    if (m_supportsJMX == JMXSUPPORTUNKNOWN) {
      throw new UnsupportedOperationException(
          "Information about JMX support is not available in packet.");
    }
    return (m_supportsJMX == JMXSUPPORTED);

  }

  /**
   * @return the port number
   */
  public int getPort() {
    return m_port;
  }

  /**
   * @param address the multicast address
   */
  private void setAddress(String address) {
    m_address = address;
  }

  /**
   * @param supportsJMX the support status for the jmx protocol
   */
  private void setSupportsJMX(int supportsJMX) {
    m_supportsJMX = supportsJMX;
  }

  /**
   * @param port the port number
   */
  private void setPort(int port) {
    m_port = port;
  }

  /**
   * @return the version
   */
  public String getVersion() throws UnsupportedOperationException {
    if (m_version == null) {
      throw new UnsupportedOperationException(
          "Version information not available in packet.");
    }
    return m_version;
  }

  /**
   * @param string the version number
   */
  private void setVersion(String string) {
    // encode writes an unknown version as the text "null".
    m_version = "null".equals(string) ? null : string;

  }

  /**
   * @return true if the port number is non-zero and the address field is not
   *         null. Otherwise false is returned.
   */
  public boolean isComplete() {
    // Port 0 counts as unset, as in the decode resets.
    return (m_address != null && m_port != 0);
  }

  /**
   * Returns a string representing this JDPPacket.
   *
   * @return a string representing this packet
   */
  public String toString() {
    String jmx = "unknown";
    String version = "unknown";
    if (m_supportsJMX != JMXSUPPORTUNKNOWN) {
      jmx = (m_supportsJMX == JMXSUPPORTED)?"available":"not available";
    }
    if (m_version != null) {
      version = m_version;
    }
    return "JDPPacket - ManagementServer running version " + version
        + " exist at " + getAddress() + ":" + getPort()
        + " with support for JMX " + jmx;
  }

  /**
   * The equals method uses the canonical name of an instance.
   *
   * @return string representing the canonical name
   */
  public String getCanonicalName() {
    // equals and hashCode use only this text, so packets that differ only in version or JMX flag
    // are equal. A decode-failed packet yields "null:0".
    return getAddress() + ":" + getPort();
  }

  /**
   * Compares with another object based on equality of two instances of JDPPacket
   * and on equality of the canonical names (same address and port number).
   *
   * @param arg the object to compare with
   * @return true if the arg is an instance of JDPPacket and has the same
   *         canonical name.
   */
  public boolean equals(Object arg) {
    if (arg == this) {
      return true;
    }
    if (arg == null) {
      return false;
    }
    try {
      // A non-JDPPacket argument fails the cast and yields false.
      return this.getCanonicalName().equals( ((JDPPacket)arg).getCanonicalName());
    } catch (ClassCastException cce) {
      return false;
    }
  }

  /**
   * Returns an integer representing the instance. The method uses the canonical
   * name of an instance to obtain the hashcode.
   *
   * @return integer representing the instance of JDPPacket
   */
  public int hashCode() {
    return this.getCanonicalName().hashCode();
  }

}
