package com.lansatra.common.rmp;

import com.lansatra.common.util.NativeToolkit;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.text.NumberFormat;

/**
 * Represents a JRockit Management Protocol packet (or message).
 */
public class RmpPacket {

    /* ATTRIBUTES */

    /*
     * The packet format is like this: int32 size; byte type[2]; byte id[8]; byte timestamp[8];
     * byte message[...]; Where message is a String where the first four bytes are the command
     * sent to Rockit or returned from Rockit, see RmpCommands.
     */
    
    public static final int PACKET_LENGTH_POS = 0;
    /**
     * Header layout, in byte offsets: length 0..3, type 4..5, id 6..13, timestamp 14..21.
     * PACKET_DATA_POS is therefore both the start of the data and the full header size, 22 bytes.
     */
    public static final int PACKET_TYPE_POS = 4;
    public static final int PACKET_ID_POS = 6;
    public static final int PACKET_TIMESTAMP_POS = 14;
    public static final int PACKET_DATA_POS = 22;
    
    /**
     * Sizes of the length and type fields. The id and timestamp fields are 8-byte longs, as the
     * offsets above show.
     */
    public static final int PACKET_LENGTH_SIZE = 4;
    public static final int PACKET_TYPE_SIZE = 2;
    
    /**
     * Data layout: a 4-character command. For SUBSCRIBE it is followed by a 10-character interval
     * field, whose last character is the force flag, and then a 4-character aspect name. Example:
     * "SUBS" + "0000000500" + aspect name.
     */
    public static final int COMMAND_LENGTH = 4;
    public static final int ASPECT_NAME_LENGTH = 4;
    public static final int UPDATE_INTERVAL_LENGTH = 10;

    /**
     * Values of the 2-byte type field.
     */
    public static final short RMP_ERROR = -1;
    public static final short RMP_ACK = 0;
    public static final short RMP_COMMAND = 1;
    public static final short RMP_QUERY = 2;
    public static final short RMP_RESULT = 3;
    public static final short RMP_SUBSCRIPTION = 4;
    public static final short RMP_PUSH = 5;
    public static final short RMP_SYSTEM = 6;

    public static final String ACK_OK = "OK";
    public static final String ACK_NOT_OK = "NAK";

    /**
     * Separator between arguments inside the data string.
     */
    public static final String RMP_ARGUMENT_DELIMITER = "#";
    public static final int RMP_DEFAULT_PORT = 7090;

    /**
     * Contains the message ID of all packets received by client, which are defined to be
     * "server initiated"
     */
    public static final long PUSHED_PKG_ID = -1;
    
    /**
     * Deadline in milliseconds, 10 seconds, for a single readBytesFromInputStream call to collect
     * all requested bytes.
     */
    public static final int MAX_WAIT_TIME = 10000;

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, including the 22-byte header. Larger stated lengths are
     * rejected before any buffer is allocated.
     */
    public static final int MAX_PACKET_LENGTH = 10 * 1024 * 1024;
    

    private short m_type;

    private long m_messageId;

    private String m_data;
    
    private long m_timestamp;

    /**
     * Constructs an RmpPacket with the specified type, id and data
     * @param type the type of packet
     * @param messageId a packet identification number
     * @param data the data to be retrieved
     */
    public RmpPacket(short type, long messageId, String data) {
        // The timestamp is the local creation time. Packets parsed from bytes keep the sender's
        // timestamp instead.
        this(type, messageId, data, System.currentTimeMillis());
    }
    
    
    
    /**
     * Constructs an RmpPacket with the specified type, id and data
     * @param type the type of packet
     * @param messageId a packet identification number
     * @param data the data to be retrieved
     * @param timestamp the creation time of the packet, expressed in milliseconds
     */
    public RmpPacket(short type, long messageId, String data, long timestamp) {
        setType(type);
        setMessageId(messageId);
        setData(data);
        m_timestamp = timestamp;
    }

    /**
     * Constructs an RmpPacket specifing an unsubscription command
     * @param messageId a packet identification number
     * @param aspectName the name of the aspect to be unsubscribed
     * @return an unsubscription packet
     */
    public static RmpPacket createUnsubscribePacket(long messageId, String aspectName) {
        // Data is "UNSU" directly followed by the aspect name, with no interval field, so
        // getAspectName reads it at offset 4.
        return new RmpPacket(RMP_SUBSCRIPTION, messageId, RmpCommands.UNSUBSCRIBE
                + aspectName);
    }

    /**
     * Constructs an RmpPacket specifing a subscription packet
     * @param messageId a packet identification number
     * @param aspectData the name of the desired aspect
     * @param updateInterval the the update interval for an aspect sent to JROCKIT
     * @param forceUpdate does the reciever want to force an update or not
     * @return a subscription packet
     */
    public static RmpPacket createSubscribePacket(long messageId, String aspectData,
            int updateInterval, boolean forceUpdate) {
        // Data is "SUBS", then the 10-character interval/flag field, then the aspect data.
        // getAspectName and getAspectData rely on this order.
        String data = RmpCommands.SUBSCRIBE
                + getIntervalAndUpdateString(updateInterval, forceUpdate) + aspectData;
        return new RmpPacket(RMP_SUBSCRIPTION, messageId, data);
    }
    
    /**
     * Example: interval 1234 with force true formats as "0000001234", keeps "000000123" and
     * appends "1", giving "0000001231". The units digit of the interval is lost and replaced by
     * the flag.
     */
    public static String getIntervalAndUpdateString(int updateInterval, boolean forceUpdate) {
        //the interval is formatted with at least UPDATE_INTERVAL_LENGTH digits, the first
        //UPDATE_INTERVAL_LENGTH-1 of them are kept and the forceupdate value is added
        //to the end.
        NumberFormat intervalStringFormat= NumberFormat.getNumberInstance();
        // Grouping off, so no separators like "1,234" are inserted into the fixed-width field.
        intervalStringFormat.setGroupingUsed(false);
        intervalStringFormat.setMinimumIntegerDigits(UPDATE_INTERVAL_LENGTH);
        return intervalStringFormat.format(updateInterval).substring(0, UPDATE_INTERVAL_LENGTH-1) 
        	+ (forceUpdate? "1": "0");
    }

    /**
     * Constructs an RmpPacket
     */
    public RmpPacket() {
    }

    /**
     * Constructs an RmpPacket taken from a byte array
     * @param pkg the byte array converted into an RmpPacket
     */
    protected RmpPacket(byte[] pkg) {
        // Fields are read at the fixed header offsets. The caller must ensure pkg holds at least
        // 22 bytes; parseBytes checks this.
        setType(NativeToolkit.getShortFromByteArray(pkg, PACKET_TYPE_POS));
        setTimestamp(NativeToolkit.getLongFromByteArray(pkg, PACKET_TIMESTAMP_POS));
        setMessageId(NativeToolkit.getLongFromByteArray(pkg, PACKET_ID_POS));
        // Decoded with the platform default charset, the same one toBytes uses to encode.
        setData(new String(pkg, PACKET_DATA_POS, pkg.length - PACKET_DATA_POS));
    }

    /**
     * Converts the RmpPacket into a byte array
     * @return the byte array with the packet
     */
    public byte[] toBytes() {
        byte[] dataBytes = getData().getBytes();
        // The stated length covers the header plus the data. Example: data "HELO" gives 22 + 4 =
        // 26.
        int packetLength = PACKET_DATA_POS + dataBytes.length;
        byte[] pkg = new byte[packetLength];

        /* write packet length */
        NativeToolkit.writeIntToByteArray(packetLength, pkg, PACKET_LENGTH_POS);
        /* write packet type */
        NativeToolkit.writeShortToByteArray(getType(), pkg, PACKET_TYPE_POS);
        /* write packet id */
        NativeToolkit.writeLongToByteArray(getMessageId(), pkg, PACKET_ID_POS);
        /* write packet timestamp */
        NativeToolkit.writeLongToByteArray(getTimestamp(), pkg, PACKET_TIMESTAMP_POS);
        /* write packet data */
        System.arraycopy(dataBytes, 0, pkg, PACKET_DATA_POS, dataBytes.length);

        return pkg;
    }

    /**
     * Parses a byte array and first checks if the length is correct, and then tries to convert the
     * byte array into an RmpPacket
     * @param pkg the packet to check length for
     * @param checkLength check the length of each packet
     * @return an RmpPacket based on the byte array
     * @throws JRockitConnectionException if packet is malformed
     */
    public static RmpPacket parseBytes(byte[] pkg, boolean checkLength)
            throws JRockitConnectionException {
        // The first 4 bytes hold the packet's own stated total length.
        int length = NativeToolkit.getIntFromByteArray(pkg, PACKET_LENGTH_POS);

        // A mismatch means the packet was cut short or padded, so it is rejected rather than
        // parsed with shifted fields.
        if (checkLength && (length != pkg.length)) {
            throw new JRockitConnectionException("Received packet has incorrect length");
        }

        /*
         * To make sure that there is not something wrong with the packet, check that at least
         * minimum header is present.
         */
        if (pkg.length < RmpPacket.PACKET_DATA_POS) {
            // Without a full 22-byte header, the field reads in the constructor would run past the
            // array.
            throw new JRockitConnectionException("Received packet has incorrect format");
        }

        return new RmpPacket(pkg);
    }

    /**
     * Returns the packet's timestamp as a long
     * @return the packet's timestamp as a long
     */
    public long getTimestamp() {
        return m_timestamp;
    }
    
    /**
     * Sets the packet's timestamp to a long
     * @param timestamp the packet's new timestamp
     */
    private void setTimestamp(long timestamp) {
        m_timestamp = timestamp;
    }

    /**
     * Parses a byte array and tries to convert the byte array into an RmpPacket
     * @param pkg the packet to parse in order to cast to RmpPacket
     * @return an RmpPacket based on the byte array
     * @throws JRockitConnectionException if packet is malformed
     */
    public static RmpPacket parseBytes(byte[] pkg) throws JRockitConnectionException {
        // Always checks the length. Use the two-argument form to skip that check.
        return parseBytes(pkg, true);
    }

    /**
     * Returns the packets type as a short
     * @return the packets type as a short
     */
    public short getType() {
        return m_type;
    }

    /**
     * Sets the packet's type to a short
     * @param type the packet's type
     */
    public void setType(short type) {
        m_type = type;
    }

    /**
     * Returns the packet's identification number as a long
     * @return the packet's identification number as a long
     */
    public long getMessageId() {
        return m_messageId;
    }

    /**
     * Sets the packet's message identification number to a long
     * @param messageId the packet's new message identification number
     */
    public void setMessageId(long messageId) {
        m_messageId = messageId;
    }

    /**
     * Returns the data of the packet as a String
     * @return the data of the packet as a String
     */
    public String getData() {
        return m_data;
    }

    /**
     * Returns the command from the data packet
     * @return the command in the data packet
     */
    public String getCommand() {
        // Throws StringIndexOutOfBoundsException when the data is shorter than 4 characters.
        return getData().substring(0, COMMAND_LENGTH);
    }

    public boolean hasArgument() {
        // True when anything follows the 4-character aspect name, that is, when the aspect data is
        // longer than 4 characters.
        return getAspectData().length() > ASPECT_NAME_LENGTH;
    }

    /**
     * Returns parameters from the data packet, i.e. everything after the command.
     */
    public String getParameters() {
        return getData().substring(COMMAND_LENGTH);
    }

    /**
     * Returns the aspect name from the data packet
     * @return the aspect name from the data packet
     */
    public String getAspectName() {
        // The aspect name starts at offset 14 for SUBSCRIBE, because the interval field comes
        // first, and at offset 4 for every other command.
        int index = getCommand().equals(RmpCommands.SUBSCRIBE) ? COMMAND_LENGTH + UPDATE_INTERVAL_LENGTH
                : COMMAND_LENGTH;
        return getData().substring(index, index + ASPECT_NAME_LENGTH);
    }

    /**
     * Returns the aspect data from the data packet
     * @return the aspect data from the data packet
     */
    public String getAspectData() {
        // Everything from the aspect name on, skipping the interval field only for SUBSCRIBE.
        return getData().substring(getCommand().equals(RmpCommands.SUBSCRIBE) ? COMMAND_LENGTH + UPDATE_INTERVAL_LENGTH
                : COMMAND_LENGTH);
    }

    public String getArgument() {
        // Everything after the 4-character aspect name, skipping the interval field only for
        // SUBSCRIBE, as getAspectData does.
        return getAspectData().substring(ASPECT_NAME_LENGTH);
    }

    public int getUpdateInterval() {
        // Dividing by 10 drops the force flag digit, and multiplying restores the scale. Example:
        // "0000000501" gives 501 / 10 = 50, then 50 * 10 = 500. An interval of 505 therefore comes
        // back as 500.
        int updateInterval = Integer.parseInt(getData().substring(COMMAND_LENGTH, COMMAND_LENGTH + UPDATE_INTERVAL_LENGTH) )
        		/ UPDATE_INTERVAL_LENGTH;
        return updateInterval * UPDATE_INTERVAL_LENGTH;
    }

    public boolean getForceUpdate() {
    	// The flag is the last character of the interval field, at index 13.
    	int flagIndex = COMMAND_LENGTH + UPDATE_INTERVAL_LENGTH - 1;
    	String data =  getData();
        // Data too short to hold the flag counts as no forced update, instead of throwing.
        if(data.length()<=flagIndex) return false; 
    	String flag = getData().substring(flagIndex, flagIndex + 1);
        return "1".equals(flag);
    }

    /**
     * Sets the data packet of the RmpPacket
     * @param data the new data packet
     */
    public void setData(String data) {
        m_data = data;
    }
    

    
    /**
     * Keeps reading until all length bytes are in, the stream ends, or MAX_WAIT_TIME passes.
     * Returns -1 on end of stream, even after a partial read. Otherwise it returns the count read,
     * which is less than length on deadline.
     */
    private static int readBytesFromInputStream(InputStream in, byte[] buffer, int offset, int length) throws IOException {
        int startPos = offset;
        int leftToRead = length;
        int readThisTime;
        long deadline = System.currentTimeMillis() + MAX_WAIT_TIME;
        // The deadline is only checked between reads, so one blocking read can run past it.
        while(leftToRead > 0 && System.currentTimeMillis() < deadline) {
            readThisTime = in.read(buffer, startPos, leftToRead);
            if(readThisTime < 0)
                return readThisTime;
            leftToRead -= readThisTime;
            startPos += readThisTime;
        }
        return length - leftToRead;
    }



    /**
     * Reads a packet from an input stream. The method seeks until the
     * <code>PACKET_DATA_POS</code>th byte has been read, then converts the
     * first bytes into an Integer (the size of the packet) and creates an
     * appropriate byte array and reads that number of bytes into that.
     * Then it creates a RmpPacket based on that.
     * @param in the input stream where the packet should be taken from.
     * @param maxLength the maximum length allowed on the packet. The first four
     * bytes of the rmp packet is the length. If this length exceeds
     * <code>maxLength</code>, an exception will be thrown.
     * @return an RmpPacket read from the input stream.
     * @throws JRockitConnectionException on connection error
     * @throws JRockitConnectionLostException if connection is lost
     * @throws InterruptedIOException if timeout
     */
    public static RmpPacket readFromStream(InputStream in, int maxLength)
            throws JRockitConnectionException, JRockitConnectionLostException, InterruptedIOException {
        
        // Reads the whole 22-byte header, not only the length field. Its bytes are reused below.
        byte[] header = readHeaderFromInputStream(in);
        int length = NativeToolkit.getIntFromByteArray(header, PACKET_LENGTH_POS);


        /* Some kind of check that the packet has a valid size */
        if (length < RmpPacket.PACKET_DATA_POS) {
            throw new JRockitConnectionException("Malformed RMP Packet: packet length is stated "
                    + "to be only " + length + " bytes, but " + RmpPacket.PACKET_DATA_POS
                    + " bytes was expected");
        }
        // Checked before allocating, so a corrupt or hostile length cannot force a huge array.
        if (length > maxLength) {
            throw new JRockitConnectionException("Received packet lager than max length."
                    + " Incoming RmpPacket says it is " + length + ". Max length for this read is "
                    + maxLength + "!");
        }
        byte[] pkg;
        // A header-only packet needs no second read, and the header array itself is the packet.
        if (length > RmpPacket.PACKET_DATA_POS) {
            int rest = length - RmpPacket.PACKET_DATA_POS;
            pkg = new byte[length];
            // The header is copied to the front, and the remaining bytes are read directly after
            // it at offset 22.
            System.arraycopy(header, 0, pkg, 0, RmpPacket.PACKET_DATA_POS);
            int actualRead = 0;
            try {
                actualRead = readBytesFromInputStream(in, pkg, RmpPacket.PACKET_DATA_POS, rest);
            } catch (IOException e) {
                throw new JRockitConnectionException("Unexpected connection error.", e);
            }
            if (actualRead == -1) {
                throw new JRockitConnectionLostException("Connection closed.");
            }
            if (actualRead != rest) {
                // A short count here means the deadline passed or the stream stopped mid-packet.
                // Both are treated as a lost connection.
                throw new JRockitConnectionLostException("Connection unexpectedly closed.");
            }
        } else {
            pkg = header;
        }

        // The length check cannot fail here, because pkg was sized from the stated length.
        return RmpPacket.parseBytes(pkg);
    }
    
    /**
     * Reads a packet from an input stream. The method seeks until the
     * <code>PACKET_DATA_POS</code>th byte has been read, then converts the
     * first bytes into an Integer (the size of the packet) and creates an
     * appropriate byte array and reads that number of bytes into that.
     * Then it creates a RmpPacket based on that.
     * @param in the input stream where the packet should be taken from.
     * @return an RmpPacket read from the input stream.
     * @throws JRockitConnectionException on connection error
     * @throws JRockitConnectionLostException if connection is lost
     * @throws InterruptedIOException if timeout
     */
    public static RmpPacket readFromStream(InputStream in)
            throws JRockitConnectionException, JRockitConnectionLostException, InterruptedIOException {
        return readFromStream(in,MAX_PACKET_LENGTH);
    }

	private static byte[] readHeaderFromInputStream(InputStream in) throws InterruptedIOException, JRockitConnectionLostException {
		byte[] header = new byte[RmpPacket.PACKET_DATA_POS];
        int actualRead;
		try {
			actualRead = readBytesFromInputStream(in, header, 0, RmpPacket.PACKET_DATA_POS);
		} catch (InterruptedIOException timeoutException) {
            // Socket read timeouts pass through unchanged, so callers can tell a timeout from a
            // lost connection.
            throw timeoutException;
        } catch (IOException e) {
            throw new JRockitConnectionLostException("Connection unexpectedly closed.", e);
        }
        if (actualRead == -1)
            throw new JRockitConnectionLostException("Connection closed.");
        // Zero bytes means the deadline passed before anything arrived, so it is reported as a
        // timeout.
        if (actualRead == 0)
            throw new InterruptedIOException("Timeout waiting for RMP Packet");

        if (actualRead != RmpPacket.PACKET_DATA_POS) {
            throw new JRockitConnectionLostException("Connection unexpectedly closed.");
        }
		return header;
	}

    /**
     * Writes an RmpPacket to an outputstream
     * @param out the stream to write the byte array to
     * @throws JRockitConnectionException if IOException occurs
     */
    public void writeToStream(OutputStream out) throws JRockitConnectionException {
        try {
            byte[] pkg = toBytes();
            // The whole packet goes out in one write and is flushed, so it is not left sitting in
            // a buffered stream.
            out.write(pkg);
            out.flush();
        } catch (IOException e) {
            throw new JRockitConnectionException("Error while sending RMP packet.", e);
        }
    }

    public String toString() {
        return "RmpPacket[Type: " + getType() + ", ID: " + getMessageId() + ", Data: " + getData()
                + "]";
    }

}
