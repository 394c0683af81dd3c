/*
 * Builds and decodes packets made of a 12-byte header followed by a sequence of commands. Header
 * bytes 0–1 hold five flag bits above an 11-bit total length, followed by 16-bit session,
 * acknowledged-packet, resend, client-packet and packet IDs. The constructor keeps the given array
 * and parses it at once. createPacket assembles a header around a payload and goes through the
 * same parse, and changePacketId rewrites the flags and ID in place and parses again. Each command
 * in the payload is an 8-byte header, with a length that counts the header and a four-character
 * name, followed by its data.
 */
package fr.sollafen.blackmagic;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class BMPacket {

    /**
     * Inner class, so each instance needs an enclosing BMPacket; parsePacket creates them for its
     * own commands list.
     */
    public class Command {

        /**
         * cmd is the trimmed four-byte name; data is the command body without its 8-byte header.
         */
        final String cmd;
        final byte[] data;

        public Command(String cmd, byte[] data) {
            this.cmd = cmd;
            this.data = data;

        }
    }
    /**
     * When true, ID increments and header and command decoding are traced to standard output.
     */
    private static boolean debug=false;

    // ==========================================================
    /* Length constants */
    public static int PKT_HEADER_SIZE = 0x0C;

    /* Flag constants */
    public static byte HEADER_CMD_NoCommand = 0x00;
    /**
     * Flag values fit in 5 bits and are shifted left by 11 into the first header word.
     */
    public static byte HEADER_CMD_AckRequested = 0x01;
    public static byte HEADER_CMD_Connect = 0x02;
    public static byte HEADER_CMD_Resend = 0x04;
    public static byte HEADER_CMD_RequestNextAfter = 0x08;
    public static byte HEADER_CMD_Ack = 0x10;

    // ==========================================================
    /* Header flags */
    boolean isValid = false;
    boolean hasPayload = false;

    /**
     * Holds the caller's array itself, so changePacketId writes into that array.
     */
    final byte[] packet;

    /**
     * Refilled from the payload on each parse.
     */
    final List<Command> commands = new ArrayList<>(0);
    int packetLength = 0x0;
    int session = 0x0;
    int ackId = 0x0;
    int resendPacketId = 0x0;

    /**
     * Read from header bytes 8–9, which createPacket leaves zero.
     */
    int clientPacketId = 0x0;
    int packetId = 0x0;

    boolean nocmd = false;
    boolean ackRequest = false;
    boolean connect = false;
    boolean resended = false;
    boolean resendRequest = false;
    boolean ack = false;
    /**
     * Set only by createPacket; it changes the Sent/Received label in print.
     */
    boolean sent = false;

    public BMPacket(byte[] packetBytes) {
        packet = packetBytes;

        // Parsing here sets the fields before the object is returned; a short or truncated input
        // leaves them at their defaults.
        parsePacket();
    }

    /**
     * Dumps the timestamp, the direction, the flags, the IDs, the calling thread, and each
     * command's name and data size.
     */
    public void print() {
        System.out.println(System.currentTimeMillis());
        System.out.println((sent ? "Sent " : "Received ") + "Packet n°" + packetId
                + (ack ? " / ACK for Packet n°" + ackId : "")
                + (ackRequest ? " / ACK is asked" : "")
                + (resended ? " / Resended" : "")
                + (resendRequest ? " / Resend is asked" : ""));
        System.out.println("- Length \t: " + packetLength + " bytes \t Resend PacketId : " + resendPacketId);
        System.out.println("- Session\t: " + session + " \t\t Ack ID : " + ackId);
        System.out.println("- Thread \t: " + Thread.currentThread().getName() + " (" + Thread.currentThread().getId() + ")");
        System.out.println("- Payload\t: " + hasPayload + "\t\t Commands : ");
        for (Command entry : commands) {
            System.out.println("\t" + entry.cmd + " \t Size : " + entry.data.length);
        }
    }

    /**
     * The ID advances by one unless the flags include Connect, Ack or RequestNextAfter: with
     * AckRequested (0x01), 5 becomes 6, and with Ack (0x10) it stays 5.
     */
    public static int incrementOrNotPacketId(byte bitmask, int previousPacketId) {
        if (!(BMDStatic.bitmask(bitmask, HEADER_CMD_Connect)
                || BMDStatic.bitmask(bitmask, HEADER_CMD_Ack)
                || BMDStatic.bitmask(bitmask, HEADER_CMD_RequestNextAfter))) {
            if (debug) System.out.println("Increment packetId from " + previousPacketId + " to " + (previousPacketId + 1));

            return previousPacketId + 1;
        }
        return previousPacketId;
    }

    public static BMPacket createPacket(int previousPacketID, byte bitmask, byte[] payload, int sessionID, int lastRemotePacketID, int resendId) {
        // Sized for the header plus the payload; header bytes not written below, including 8–9,
        // stay zero.
        ByteBuffer _headerBuffer = ByteBuffer.allocate(PKT_HEADER_SIZE + payload.length);

        previousPacketID = incrementOrNotPacketId(bitmask, previousPacketID);
        
        // Flags go in bits 11–15 and the length in bits 0–10, so the total length must stay under
        // 2048; flags 0x01 with an 8-byte payload give 0x0800 | 20 = 0x0814, written as 0x08,
        // 0x14.
        int packetSize = bitmask << 11;
        packetSize = packetSize | (PKT_HEADER_SIZE + payload.length);

        _headerBuffer.put(0, (byte) (packetSize >> 8));// flags + packetLength

        _headerBuffer.put(1, (byte) (packetSize & 0xff));
        _headerBuffer.put(2, (byte) (sessionID >> 8));
        _headerBuffer.put(3, (byte) (sessionID & 0xff));
        _headerBuffer.put(4, (byte) (lastRemotePacketID >> 8));
        _headerBuffer.put(5, (byte) (lastRemotePacketID & 0xff));
        // The resend ID bytes stay zero when no resend ID is given.
        if (resendId != 0) {
            _headerBuffer.put(6, (byte) (resendId >> 8));
            _headerBuffer.put(7, (byte) (resendId & 0xff));
        }

        // Dividing by 256 and taking the remainder split a non-negative ID into high and low
        // bytes, so 300 becomes 1 and 44.
        _headerBuffer.put(10, (byte) (previousPacketID / 256));
        _headerBuffer.put(11, (byte) (previousPacketID % 256));
        // The absolute puts above leave the position at 0, so it is moved past the header before
        // the relative bulk put of the payload.
        _headerBuffer.position(PKT_HEADER_SIZE);
        _headerBuffer.put(payload);

        // Parsing the finished bytes fills the fields just as for a received packet.
        BMPacket retour = new BMPacket(_headerBuffer.array());
        retour.sent = true;
        return retour;
    }

    /**
     * Modifie les drapeaux et l’ID du paquet puis l’analyse à nouveau
     */
    public void changePacketId(byte bitmask, int newPacketId) {
        // Reuses packetLength from the previous parse, so the packet must already have parsed with
        // a valid length; only the flags and bytes 10–11 change.
        int packetSize = bitmask << 11;
        packetSize = packetSize | packetLength;

        packet[0] = (byte) (packetSize >> 8);
        packet[1] = (byte) (packetSize & 0xff);

        packet[10] = (byte) (newPacketId / 256);
        packet[11] = (byte) (newPacketId % 256);

        parsePacket();
    }

    private void parsePacket() {
        // Cleared first so that parsing again does not duplicate commands.
        commands.clear();
        if (packet.length < PKT_HEADER_SIZE) {
            return;
        }
        // The low three bits of byte 0 plus byte 1 give the 11-bit length; the upper five bits are
        // flags.
        packetLength = BMDStatic.word(packet[0] & 0x07, packet[1]);


        // If the array is shorter than the declared length, the flags and IDs are not read.
        if (packet.length < packetLength) {
            System.err.println("Wrong packet length - " + packet.length + " expected " + packetLength);
            return;
        }

        // VALID
        isValid = true;
        
        if (debug) System.out.print("Bitmask "+String.format("%8s", Integer.toBinaryString(packet[0]>> 3 & 0xFF)).replace(' ', '0') + " ");
        // The arithmetic shift sign-extends when the top flag bit is set, but only the low five
        // bits are tested, so the flags still decode correctly.
        int bitmask = packet[0]>> 3;
        nocmd = BMDStatic.bitmask( bitmask,HEADER_CMD_NoCommand);
        ackRequest = BMDStatic.bitmask( bitmask,HEADER_CMD_AckRequested);
        connect = BMDStatic.bitmask( bitmask,HEADER_CMD_Connect);
        resended = BMDStatic.bitmask( bitmask,HEADER_CMD_Resend);
        resendRequest = BMDStatic.bitmask( bitmask,HEADER_CMD_RequestNextAfter);
        ack = BMDStatic.bitmask( bitmask,HEADER_CMD_Ack);

        session = BMDStatic.word(packet[2], packet[3]);
        ackId = BMDStatic.word(packet[4], packet[5]);
        resendPacketId = BMDStatic.word(packet[6], packet[7]);

        clientPacketId = BMDStatic.word(packet[8], packet[9]);
        packetId = BMDStatic.word(packet[10], packet[11]);



        // Connect packets are not decoded into commands, and neither are bodies of two bytes or
        // fewer.
        hasPayload = ((packetLength > PKT_HEADER_SIZE + 2) && !connect);

        if (hasPayload) {

            // The view covers only the declared length, so any bytes in the array past
            // packetLength are ignored.
            ByteBuffer payload = ByteBuffer.wrap(packet, PKT_HEADER_SIZE, packetLength - PKT_HEADER_SIZE);
            int seq = 1;

            while (payload.hasRemaining()) {
                byte[] header = new byte[8];

                // A partial command header ends decoding; commands already read are kept.
                if (payload.remaining() < header.length) {
                    System.err.println("Truncated command header - " + payload.remaining() + " bytes left");
                    break;
                }
                payload.get(header);
                // The command length counts its own 8-byte header, and header bytes 2–3 are not
                // used; a length of 16 with the name "ABCD" gives a Command with 8 data bytes.
                int _cmdLength = BMDStatic.word(header[0], header[1]);
                // Decoded with the platform default charset; trim drops padding spaces and control
                // bytes such as zeros.
                String cmdStr = new String(new byte[]{header[4], header[5], header[6], header[7]}).trim();
                if (debug)System.out.println("Squence n°" + seq);
                if (debug)System.out.println("CMD = " + cmdStr + " length = " + _cmdLength + " / " + payload.position());

                // Entries of 8 bytes or fewer, or with a blank name, are reported and skipped
                // after only their header is consumed, so decoding continues at the next 8 bytes.
                if ((_cmdLength > 8) && !cmdStr.isEmpty()) {
                    // A length running past the payload ends decoding rather than reading beyond
                    // it.
                    if (_cmdLength - 8 > payload.remaining()) {
                        System.err.println("Wrong command length for " + cmdStr + " - " + _cmdLength + " with " + payload.remaining() + " bytes left");
                        break;
                    }
                    byte[] cmd = new byte[_cmdLength - 8];

                    payload.get(cmd);
                    try {
                        commands.add(new Command(cmdStr, cmd));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    System.err.println("Ignore cmd " + cmdStr);
                }
                seq++;
            }
        }

    }
}
