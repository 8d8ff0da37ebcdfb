/*
 * Holds a static table of packet field formats for SSH channel requests, keyed as request:field.
 * It also has helpers that convert between text and bytes and that pack a single byte. Both static
 * blocks fill the shared table once, when the class loads. Within each request the formats are
 * cumulative: a field's format lists every field up to and including that field.
 */
package NorvaNo;

import java.util.Hashtable;

/** SshRequestFormats defines the packet formats that clients can
    use to send different requests and responses.
 */
class SshRequestFormats  extends SshRequestBase {


    /* Conversion Methods */
        public static String bytesToText(byte[] b) {
           // Decodes with code 8 and then builds text. textToBytes passes the same code 8 to its
           // encode step, in the opposite order.
           return ByteUtils.toText(ByteUtils.decode(8, b));
        }


    public static byte[] textToBytes(String s) {
            byte[] retval;
            retval = ByteUtils.encode(8, ByteUtils.toBytes(s));
            return retval;
        }


        public static ProtoWriter packByte(byte value) {
            ProtoWriter pkt = new ProtoWriter();
            // Starts from an empty writer at offset zero, so the returned writer carries just the
            // one byte.
            pkt.setOffset(0);
            pkt.setLength(0);
            pkt.writeByte(value);
            return pkt;
        }


    /**
     * Shared by all users of the class and filled only by the static blocks below, through
     * FormatTable.register.
     */
    static private Hashtable formats = new Hashtable();

    /* ********* PTY-REQ REQUEST FORMATS ***********************
       pty-req:terminaltype
       pty-req:terminalheightrows
       pty-req:terminalwidthcharacters
       ...
    */

    static {
        /* Terminal values */
        FormatTable.register(formats, "pty-req:terminaltype",
             "%s");
        FormatTable.register(formats, "pty-req:terminalwidthcharacters",
             "%s,i");
        // Extends the width format by one int, since height follows type and width.
        FormatTable.register(formats, "pty-req:terminalheightrows",
             "%s,i,i");
        FormatTable.register(formats, "pty-req:terminalwidthpixels",
             "%s,i,i,i");
        FormatTable.register(formats, "pty-req:terminalheightpixels",
             "%s,i,i,i,i");
        // Terminal modes come last, after the type and four ints, as a trailing s entry.
        FormatTable.register(formats, "pty-req:terminalmodes",
             "%s,i,i,i,i,s");
    }

    /* ********* X11-REQ REQUEST FORMATS *********************** */

    static {
        /* X11 REQ values */
        FormatTable.register(formats, "x11-req:singleconnection",
                                        "%f");

        /* X11 Auth methods and values */
        FormatTable.register(formats, "x11-req:x11authprotocol",
                                        "%f,s");

        FormatTable.register(formats, "x11-req:x11authcookie",
                                        "%f,s,s");

        // Screen number follows the single-connection, protocol and cookie entries, adding an int.
        FormatTable.register(formats, "x11-req:x11screennumber",
                                        "%f,s,s,i");

        /* ENV Values */
        FormatTable.register(formats, "env:variablename",
                                        "%s");

        FormatTable.register(formats, "env:variablevalue",
                                        "%s,s");
        /* EXEC */
        FormatTable.register(formats, "exec:command",
                                        "%s");
        /* EXIT-STATUS Request */
        FormatTable.register(formats, "exit-status:status",
             "%i");

        /* Exit Signal */
        FormatTable.register(formats, "exit-signal:signalName",
                                        "%s");
        FormatTable.register(formats, "exit-signal:coreDumped",
                                        "%s,f");
        FormatTable.register(formats, "exit-signal:errorMessage",
                                        "%s,f,s");
        // Follows the same cumulative pattern: language is the fourth field, after signal name,
        // core-dumped and error message.
        FormatTable.register(formats, "exit-signal:language",
                                        "%s,f,s,s");

        /* Subsystem Request */
        FormatTable.register(formats, "subsystem:subsystem",
                                        "%s");

        /* XON-XOFF Request */
        FormatTable.register(formats, "xon-xoff:clientcando",
                                        "%f");

        /* Signal Request */
        FormatTable.register(formats, "signal:signalname",
                                        "%s");
    }

   }
