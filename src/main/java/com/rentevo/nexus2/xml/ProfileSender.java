/*
 * Runs the game's device-profile exchanges with a remote TCP server on an AsyncTask.
 * doInBackground picks one of four modes from its first argument, opens a socket, builds a request
 * in a GVOutputPacket, frames and sends it with flush or c2DmFlush, reads the reply into a
 * GVInputPacket through readPacket or readC2dmPacket, and closes the socket. Reply fields land in
 * shared instance fields such as ack_value, isSms, force_kill and profileState, which
 * onPostExecute reads on the UI thread to choose which layout or GunnerActivity handler to show.
 * setProfileData must run before execute because it supplies the Context and server port, and
 * setAdditionalC2dmInfo must run before the push-registration mode.
 */
package com.rentevo.nexus2.xml;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rentevo.cartoonwars.gunner.global.GunnerActivity;
import com.rentevo.cartoonwars.gunner.global.R;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class ProfileSender extends AsyncTask<String, String, String> {
    /**
     * Reads a received byte array in little-endian order, either sequentially through a moving
     * cursor (the next* methods) or at a given offset without moving the cursor (the read*
     * methods). readPacket and readC2dmPacket use only the offset form, with the command short at
     * offset 0 and the reply fields after it.
     */
    class GVInputPacket {
       
        /**
         * Index of the next byte for the next* readers; each one advances it by the number of
         * bytes it consumed, and nothing checks it against data.length, so reading past the end
         * throws ArrayIndexOutOfBoundsException.
         */
        public int curPosition;
        public byte[] data;

        public GVInputPacket(byte[] data) {
            this.curPosition = 0;
            this.data = data;
        }

        /**
         * Only a byte equal to 1 counts as true; 0, 2 or any other value gives false.
         */
        public boolean nextBoolean() {
            byte[] data = this.data;
            int curPosition = this.curPosition;
            this.curPosition = curPosition + 1;
            if (data[curPosition] == 1) {
                return true;
            } else {
                return false;
            }
        }

        public byte nextByte() {
            byte[] data = this.data;
            int curPosition = this.curPosition;
            this.curPosition = curPosition + 1;
            return data[curPosition];
        }

        /**
         * Copies count bytes from the cursor into a new array, so later changes to data do not
         * reach the returned copy.
         */
        public byte[] nextData(int count) {
            byte[] bytes = new byte[count];
            System.arraycopy(this.data, this.curPosition, bytes, 0, count);
            this.curPosition += count;
            return bytes;
        }

        /**
         * Assembles four bytes, least significant first; masking each with 0xff stops sign
         * extension, so bytes 78 56 34 12 give 0x12345678.
         */
        public int nextInt() {
            byte[] data = this.data;
            int curPosition = this.curPosition;
            this.curPosition = curPosition + 1;
            int b1 = (data[curPosition] & 0xff) << 0;
            data = this.data;
            curPosition = this.curPosition;
            this.curPosition = curPosition + 1;
            int b2 = ((data[curPosition] & 0xff) << 8) | b1;
            data = this.data;
            curPosition = this.curPosition;
            this.curPosition = curPosition + 1;
            b1 = ((data[curPosition] & 0xff) << 16) | b2;
            data = this.data;
            curPosition = this.curPosition;
            this.curPosition = curPosition + 1;
            return ((data[curPosition] & 0xff) << 24) | b1;
        }

        /**
         * The first int is the low half and is masked to 32 bits before the OR, otherwise a
         * negative low half would sign-extend and set every high bit; the second int is shifted
         * into the high half.
         */
        public long nextLong() {
            return (((long) nextInt()) & 0xffffffffL) | (((long) nextInt()) << 32);
        }

        /**
         * Two bytes, low first, cast to a signed short, so F3 01 gives 499 and FF FF gives -1.
         */
        public short nextShort() {
            int b1 = ((this.data[this.curPosition++] & 255) << 0) | 0;
            return (short) (((this.data[this.curPosition++] & 255) << 8) | b1);
        }

        /**
         * Expects a 4-byte length prefix followed by that many bytes, the layout
         * GVOutputPacket.writeString(String) produces; the bytes decode with the platform default
         * charset. If decoding throws, the result is null but the cursor still moves past the
         * bytes so following fields stay aligned.
         */
        public String nextString() {
            String str = null;
            int value = nextInt();
            try {
                str = new String(this.data, this.curPosition, value);
            } catch (Exception e) {
            }
            this.curPosition += value;
            return str;
        }

        /**
         * Reads a fixed-width field; trim removes leading and trailing characters up to U+0020,
         * which includes the zero bytes writeString(str, size) pads with.
         */
        public String nextString(int byteLen) {
            String str = null;
            try {
                str = new String(this.data, this.curPosition, byteLen);
            } catch (Exception e) {
            }
            this.curPosition += byteLen;
            return str.trim();
        }

        public void printPacket() {
            for (byte b : this.data) {
            }
        }

        /**
         * Unlike the other readers this one is big-endian: bytes 12 34 56 78 at startOffset give
         * 0x12345678.
         */
        public int readBigInt(int startOffset) {
            int curPosition = startOffset + 1;
            int b1 = 0 | ((this.data[startOffset] & 255) << 24);
            int i = curPosition + 1;
            b1 |= (this.data[curPosition] & 255) << 16;
            curPosition = i + 1;
            b1 |= (this.data[i] & 255) << 8;
            return b1 | ((this.data[curPosition] & 255) << 0);
        }

        /**
         * Same rule as nextBoolean: only the value 1 is true.
         */
        public boolean readBoolean(int off) {
            if (this.data[off] == 1) {
                return true;
            }
            return false;
        }

        public byte readByte(int off) {
            return this.data[off];
        }

        /**
         * Little-endian four bytes at startOffset without touching curPosition, so 01 00 00 00
         * gives 1.
         */
        public int readInt(int startOffset) {
            int curPosition = startOffset + 1;
            int b1 = 0 | ((this.data[startOffset] & 255) << 0);
            int i = curPosition + 1;
            b1 |= (this.data[curPosition] & 255) << 8;
            curPosition = i + 1;
            return b1 | ((this.data[i] & 255) << 16) | ((this.data[curPosition] & 255) << 24);
        }

        /**
         * Low int at startOffset, high int at startOffset + 4, combined with the same masking as
         * nextLong.
         */
        public long readLong(int startOffset) {
            return (((long) readInt(startOffset)) & 4294967295L) | (((long) readInt(startOffset + 4)) << 32);
        }

        /**
         * Used by both reply readers to pull the command at offset 0 and, for push replies, the
         * ack at offset 2.
         */
        public short readShort(int off) {
            int b1 = ((this.data[off] & 255) << 0) | 0;
            return (short) (((this.data[off + 1] & 255) << 8) | b1);
        }

        /**
         * Decodes byteLen bytes from startOffset and trims them; the cursor is untouched.
         */
        public String readString(int startOffset, int byteLen) {
            String str = null;
            try {
                str = new String(this.data, startOffset, byteLen);
            } catch (Exception e) {
            }
            return str.trim();
        }
    }

    /**
     * Builds an outgoing request in memory; the caller collects it with toByteArray, which flush
     * and c2DmFlush wrap in the frame the server expects.
     */
    class GVOutputPacket {
        private ByteArrayOutputStream baos;

        public GVOutputPacket() {
            this.baos = new ByteArrayOutputStream();
        }

        /**
         * Resetting first means any earlier writes are discarded, so this must be the first call
         * for each request; the command goes out as two bytes, low first, so 512 is written as 00
         * 02.
         */
        public void initCommand(int cmd) {
            this.baos.reset();
            this.baos.write((byte) ((cmd >>> 0) & 255));
            this.baos.write((byte) ((cmd >>> 8) & 255));
        }

        public void printPacket() {
            byte[] bytes = this.baos.toByteArray();
            for (byte b : bytes) {
            }
        }

        public void reset() {
            this.baos.reset();
        }

        public byte[] toByteArray() {
            return this.baos.toByteArray();
        }

        public void writeBoolean(boolean value) {
            this.baos.write(value ? 1 : 0);
        }

        public void writeByte(byte value) {
            this.baos.write(value);
        }

        public void writeData(byte[] c) {
            this.baos.write(c, 0, c.length);
        }

        public void writeData(byte[] data, int start, int count) {
            this.baos.write(data, start, count);
        }

        /**
         * Four bytes, least significant first, the order nextInt and readInt read back.
         */
        public void writeInt(int value) {
            this.baos.write((byte) ((value >>> 0) & 255));
            this.baos.write((byte) ((value >>> 8) & 255));
            this.baos.write((byte) ((value >>> 16) & 255));
            this.baos.write((byte) ((value >>> 24) & 255));
        }

        /**
         * Eight bytes, least significant first, matching readLong's low-then-high layout.
         */
        public void writeLong(long value) {
            this.baos.write((byte) ((int) ((value >>> 0) & 255)));
            this.baos.write((byte) ((int) ((value >>> 8) & 255)));
            this.baos.write((byte) ((int) ((value >>> 16) & 255)));
            this.baos.write((byte) ((int) ((value >>> 24) & 255)));
            this.baos.write((byte) ((int) ((value >>> 32) & 255)));
            this.baos.write((byte) ((int) ((value >>> 40) & 255)));
            this.baos.write((byte) ((int) ((value >>> 48) & 255)));
            this.baos.write((byte) ((int) ((value >>> 56) & 255)));
        }

        public void writeShort(short value) {
            this.baos.write((byte) ((value >>> 0) & 255));
            this.baos.write((byte) ((value >>> 8) & 255));
        }

        /**
         * Writes a 4-byte length and then the bytes of the string in the platform default charset,
         * the layout nextString reads.
         */
        public void writeString(String str) {
            byte[] temp = str.getBytes();
            writeInt(temp.length);
            for (int i = 0; i < temp.length; i++) {
                this.baos.write(temp[i]);
            }
        }

        /**
         * Writes a fixed-width field of exactly size bytes: longer strings are cut and shorter
         * ones are padded with zeros, so "abc" with size 5 becomes 61 62 63 00 00.
         */
        public void writeString(String str, int size) {
            byte[] temp = str.getBytes();
            for (int i = 0; i < size; i++) {
                if (i < temp.length) {
                    this.baos.write(temp[i]);
                } else {
                    this.baos.write(0);
                }
            }
        }

        /**
         * Writes size as a 2-byte length, then every byte of str; size does not limit the copy, so
         * sendPutRegistration passes the string's own byte length to keep the prefix and the data
         * in step.
         */
        public void writeString2(String str, int size) {
            byte[] temp = str.getBytes();
            writeShort((short) size);
            for (int i = 0; i < temp.length; i++) {
                this.baos.write(temp[i]);
            }
        }
    }

    /**
     * Each request command has a reply command one higher: 274 and 275, 512 and 513, 1280 and
     * 1281, 7004 and 7005; readPacket and readC2dmPacket dispatch on the reply numbers.
     */
    private static final int AU_CS_APP_AUTH_V8 = 274;
    private static final int AU_CS_GET_EXCEPTION_MESSAGE = 1280;
    private static final int AU_CS_SMS_AGREE = 512;
    private static final int AU_SC_APP_AUTH_V8 = 275;
    private static final int AU_SC_GET_EXCEPTION_MESSAGE = 1281;
    private static final int AU_SC_SMS_AGREE = 513;
    private static final int CS_REGISTER_AD = 7004;
    /**
     * setProfileData uses only the SKT_WIPI pair, 32314 plain and 32315 encrypted, as defaults
     * when no system property overrides them.
     */
    public static final int ENCRYPT_SERVER_GNEX_PORT = 32317;
    public static final int ENCRYPT_SERVER_GVM_PORT = 32311;
    public static final int ENCRYPT_SERVER_KTF_AP_PORT = 32312;
    public static final int ENCRYPT_SERVER_KTF_WIPI_PORT = 32315;
    public static final int ENCRYPT_SERVER_LGT_WIPI_PORT = 32316;
    public static final int ENCRYPT_SERVER_MIDP_PORT = 32313;
    public static final int ENCRYPT_SERVER_SKT_NET_BATTLE_PORT = 32318;
    public static final int ENCRYPT_SERVER_SKT_WIPI_PORT = 32314;
    public static final int ENCRYPT_SERVER_SKVM_PORT = 32310;
    /**
     * Negative error codes kept apart from the ACK values so netErrorText can map each to its own
     * message.
     */
    private static final int ERROR_NET = -9999;
    private static final int ERROR_NET_NOT_AVAILABLE = -99;
    private static final int ERROR_NET_TIMEOUT = -999;
    private static final int POS_ACK = 2;
    private static final int POS_COMMAND = 0;
    private static final int SC_REGISTER_AD = 7005;
    public static final int SERVER_AD_KR_PORT = 32011;
    public static final int SERVER_GNEX_PORT = 32017;
    public static final int SERVER_KTF_AP_PORT = 32012;

    public static final int SERVER_KTF_WIPI_PORT = 32015;
    public static final int SERVER_LGT_WIPI_PORT = 32016;
    public static final int SERVER_MIDP_PORT = 32013;
    public static final int SERVER_SKT_NET_BATTLE_PORT = 32018;
    public static final int SERVER_SKT_WIPI_PORT = 32014;
    public static final int SERVER_SKVM_PORT = 32010;
    /**
     * These widths match the fixed field sizes sendPutProfile writes, for example 64 bytes for the
     * phone number and 10 for the app version.
     */
    private static final int SIZE_OF_APP_VERSION = 10;
    private static final int SIZE_OF_CERTIFICATION_CODE = 40;
    private static final int SIZE_OF_DEVICE_TOKEN = 64;
    private static final int SIZE_OF_DEVICE_TYPE = 20;
    private static final int SIZE_OF_OS_VERSION = 20;
    private static final int SIZE_OF_PHONE_ESN = 16;
    private static final int SIZE_OF_PHONE_MODEL = 16;
    private static final int SIZE_OF_PHONE_NUMBER = 64;
    private static final int SIZE_OF_SERVER_ADDR = 16;
    private static final int SIZE_OF_SKT_MCID = 12;
    /**
     * doInBackground compares its first argument with these strings to choose a mode.
     */
    public static final String TYPE_AUTHENTICATION = "0";
    public static final String TYPE_AUTHENTICATION_BACKGROUND = "2";
    public static final String TYPE_C2DM_REGISTER_BACKGROUND = "3";
    public static final String TYPE_SMS_AGREE = "1";
    /**
     * Static, so shared by every instance; flush and c2DmFlush fill it from the output packet and
     * clear it again after writing.
     */
    private static byte[] buffer;
    /**
     * ACK_ERROR and ACK_DB_ERROR are also stored into errorCode, where netErrorText turns them
     * into user messages.
     */
    private static final int ACK_OK = 1;
    private static final int ACK_ERROR = -1;
    private static final int ACK_DB_ERROR = -2;
    private static final int ACK_AUTH_FAIL = -3;
    /**
     * Zero until setProfileData chooses it, so the socket cannot connect to the intended port
     * before that call.
     */
    private int ServerPort;
    /**
     * Signed reply status from the last server answer; positive means success, and values of -50
     * or lower make the authentication path ask for an exception message.
     */
    protected int ack_value;
    private DataInputStream dataInputStream;
    private DataOutputStream dataOutputStream;
    /**
     * Read by netErrorText when a posted error view runs, so it must be set before showNetError1
     * is called.
     */
    int errorCode;
    protected String exceptoinMessage;
    protected byte force_kill;
    private GVInputPacket inputPacket;
    /**
     * Set from byte 3 of a successful authentication reply; onPostExecute shows the SMS layout
     * only when it is 0.
     */
    private int isSms;
    private Context mContext;
    private GVOutputPacket outputPacket;
    /**
     * Tells onPostExecute which flow ran: 0 foreground auth, 1 SMS agreement, 2 background auth,
     * and 3 or 4 when the foreground or background auth turned into an exception-message request.
     */
    protected int profileState;

    /**
     * The host comes from a system property when set, otherwise from the built-in default; it is
     * read once when the object is built.
     */
    private String ServerIP = System.getProperty("rentevo.auth.host", "203.0.113.10");

    private String C2dmServerIP = System.getProperty("rentevo.push.host", "203.0.113.11");

    /**
     * Integer.getInteger falls back to 33444 when the property is absent or not a number.
     */
    private int C2dmServerPort = Integer.getInteger("rentevo.push.port", 33444);
    private String phoneNumber;
    private String phoneModel;
    private String version;
    private int gid;
    private byte saleCode;
    private byte trial_code;
    private int totalMem;
    private int totalFileMem;
    private String sktMCID;
    private String device_os_version;
    private String device_type;
    private String device_token;
    private byte accept_terms;
    /**
     * Lets the background thread hand view changes to the thread that built this object.
     */
    private Handler mHandler;

    private Socket socketConnection;

    String deviceId;

    String macAddress;

    String registrationId;

    String locale;

    /**
     * Every text field starts as "NONE" so packets can be built even if a setter is skipped; the
     * Handler attaches to the calling thread's Looper, so the object must be constructed on a
     * thread with one, normally the UI thread.
     */
    public ProfileSender() {
        this.deviceId = "NONE";
        this.macAddress = "NONE";
        this.registrationId = "NONE";
        this.locale = "NONE";

        this.socketConnection = null;
        this.phoneNumber = "NONE";
        this.phoneModel = "NONE";
        this.version = "NONE";
        this.gid = 0;
        this.saleCode = (byte) 1;
        this.trial_code = (byte) 0;
        this.totalMem = 0;
        this.totalFileMem = 0;
        this.sktMCID = "NONE";
        this.device_os_version = "1.0.0";
        this.device_type = "NONE";
        this.device_token = "NONE";
        this.accept_terms = (byte) 0;

        this.mHandler = new Handler();
    }

    /**
     * Returns -1 when there is no active network or it is not connected, otherwise the network
     * type, which is never negative; doInBackground treats any value of 0 or more as usable.
     */
    private int isNetAvailable() {
        // can't connect, return -1
        int type = -1;
        ConnectivityManager connectivityManager = (ConnectivityManager) this.mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            type = networkInfo.getType();

            // NetworkTypeName
            // 0 mobile
            // 1 wifi
            // 6 wimax
        }
        return type;
    }

    /**
     * The check passes only when a profile was saved and the current version is not greater than
     * the saved one under String.compareTo, which compares character by character; with "1.0.2"
     * current and "1.0.1" saved compareTo is positive, so the profile is sent again.
     */
    private boolean isProfileSaved() {
        // MyPrefsFile, profilVersion
        SharedPreferences prefs = this.mContext.getSharedPreferences(
                "MyPrefsFile", Context.MODE_PRIVATE);
        String profileVersion = prefs.getString("profilVersion", "0.0.0");
        return prefs.getBoolean("profiled", false) && this.version.compareTo(profileVersion) < 1;
    }

    /**
     * Push-server reply loop; it returns the result of the last SC_REGISTER_AD reply seen, so
     * several replies overwrite each other and an unrelated command leaves the result unchanged.
     */
    private boolean readC2dmPacket() {
        boolean breturn = false;
        try {
            // Keeps reading 4-byte responses until the server closes the connection, or the socket
            // times out or fails
            while (true) {
                if (this.dataInputStream != null) {
                    byte[] readBuff = new byte[4];
                    for (int i = 0; i < readBuff.length; i++) {
                        readBuff[i] = 0;
                    }

                    // The first byte is read with read so that a closed stream returns -1 and ends
                    // the loop cleanly instead of throwing, as readFully would.
                    if (this.dataInputStream.read(readBuff, 0, 1) < 0) {
                        return breturn;
                    }
                    this.dataInputStream.readFully(readBuff, 1, 3);

                    this.inputPacket = new GVInputPacket(readBuff);

                    // Frame layout is four bytes: a little-endian command short, then a
                    // little-endian ack short.
                    short command = this.inputPacket.readShort(0);
                    System.out.println("=========================");
                    System.out.println("|C2DM readC2dmPacket() ");
                    System.out.println("|C2DM command = " + command);

                    if (command == SC_REGISTER_AD) {
                        this.ack_value = this.inputPacket.readShort(2);

                        System.out.println("|C2DM ack_value = " + this.ack_value);
                        System.out.println("=========================");

                        if (this.ack_value > 0) {
                            breturn = true;
                        } else {
                            breturn = false;
                        }
                    }
                    continue;
                }
                // Reached only while the input stream is still null, so the loop polls every 200
                // ms until a stream is set.
                Thread.sleep(200);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("readPacket() : Exception " + e);
            this.errorCode = ERROR_NET;
            return breturn;
        }
    }

    /**
     * Reads one framed reply from the authentication server and copies its fields into ack_value,
     * isSms, force_kill or exceptoinMessage; it returns true only for a successful known reply and
     * false for a failed or unknown one.
     */
    private boolean readPacket() {
        boolean breturn = false;
        try {
            // Wait until the input stream has been opened
            while (this.dataInputStream == null) {
                Thread.sleep(200);
            }

            int pos = 0;
            byte[] szReadBuff = new byte[1024];
            // The first two bytes hold the packet size (little-endian), including themselves
            this.dataInputStream.readFully(szReadBuff, pos, 2);
            pos += 2;

            // The header is little-endian, so bytes 06 00 give a packetSize of 6 and four more
            // bytes are read.
            int packetSize = (szReadBuff[0] & 0xFF) << 0 | (szReadBuff[1] & 0xFF) << 8;

            // The buffer holds everything after the size header, so offset 0 is the command,
            // offset 2 the ack byte and offset 3 the first reply field.
            byte[] readBuff = new byte[packetSize - 2];
            for (int i = 0; i < readBuff.length; i++) {
                readBuff[i] = 0;

            }

            // pos - 2 is 0, so the body fills readBuff from its start.
            this.dataInputStream.readFully(readBuff, pos - 2, packetSize - 2);

            this.inputPacket = new GVInputPacket(readBuff);
            short command = this.inputPacket.readShort(0);

            System.out.println("=========================");
            System.out.println("|readPacket() ");
            System.out.println("|command = " + command);
            System.out.println("=========================");

            if (command == AU_SC_APP_AUTH_V8) {
                // readByte returns a signed byte, so the server can send negative status codes
                // such as -50 here.
                this.ack_value = this.inputPacket.readByte(2);

                if (this.ack_value > 0) {
                    this.isSms = this.inputPacket.readByte(3);

                    System.out.println("=========================");
                    System.out.println("| AU_SC_APP_AUTH_V8 ");
                    System.out.println("| isSms = " + this.isSms);
                    System.out.println("=========================");
                    breturn = true;
                } else {
                    breturn = false;
                }

            } else if (command == AU_SC_SMS_AGREE) {
                // This reply is treated as success without reading its body, so the printed
                // ack_value is whatever an earlier reply left.
                breturn = true;
                System.out.println("=========================");
                System.out.println("|AU_SC_SMS_AGREE ");
                System.out.println("|ack_value = " + this.ack_value);
                System.out.println("=========================");
            } else if (command == AU_SC_GET_EXCEPTION_MESSAGE) {
                // ack_value is reused for this reply, so the value onPostExecute sees in states 3
                // and 4 comes from here rather than from the authentication reply.
                this.ack_value = this.inputPacket.readByte(2);

                System.out.println("=========================");
                System.out.println("| AU_SC_GET_EXCEPTION_MESSAGE 500 ");
                System.out.println("| ack_value = " + this.ack_value);
                if (this.ack_value == 1) {
                    this.force_kill = this.inputPacket.readByte(3);
                    this.exceptoinMessage = this.inputPacket.readString(0, 504);
                    System.out.println("| AU_SC_GET_EXCEPTION_MESSAGE ");
                    System.out.println("| force_kill = " + this.force_kill);
                    System.out.println("| exceptoinMessage = " + this.exceptoinMessage);
                    breturn = true;
                } else {
                    breturn = false;
                }
                System.out.println("=========================");
            }

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("readPacket() : Exception " + e);
            this.errorCode = ERROR_NET;
            // A read failure or timeout after 50 seconds ends here; the method still returns
            // false, so callers fall into their failure branches as well.
            showNetError1();
        }

        return breturn;
    }

    /**
     * Stores the flag and the version that isProfileSaved reads; commit writes synchronously,
     * which is acceptable because this runs on the background thread.
     */
    private void saveProfileStatus() {
        System.out.println("+-------------------------------");
        System.out.println("| ProfileSender\tsaveProfileStatus()\t ");
        System.out.println("+-------------------------------");
        SharedPreferences prefs = this.mContext.getSharedPreferences(
                "MyPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor _peEditor = prefs.edit();
        _peEditor.putBoolean("profiled", true);
        _peEditor.putString("profilVersion", this.version);
        _peEditor.commit();
    }

    /**
     * XORs each character with 0x81; applying it twice gives back the input, so
     * sendPutRegistration's double call yields the phone number unchanged.
     */
    public static String stringXor(String param) {
        StringBuilder sbTemp = new StringBuilder();

        int k = 0x81;

        for (int i = 0; i < param.length(); i++) {
            char temp1 = param.charAt(i);
            char temp2 = (char) (temp1 ^ k);
            sbTemp.append(temp2);
        }

        return sbTemp.toString();
    }

    /**
     * Sends the output packet exactly as built, with no size header added, because
     * sendPutRegistration writes its own length field inside the packet.
     */
    public void c2DmFlush() throws IOException {
        try {
            buffer = this.outputPacket.toByteArray();
            this.outputPacket.reset();

            int len = buffer.length;
            byte[] data = new byte[len];

            System.arraycopy(buffer, 0, data, 0, buffer.length);
            this.dataOutputStream.write(data, 0, data.length);

            this.dataOutputStream.flush(); // flush data...
            buffer = null;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Closes output, input and socket in turn and nulls each, so the open methods, which connect
     * only when socketConnection is null, build a fresh connection next time.
     */
    public boolean closeTCPConnection() {
        boolean breturn = false;
        try {
            if (this.dataOutputStream != null) {
                this.dataOutputStream.close();
                this.dataOutputStream = null;
            }

            if (this.dataInputStream != null) {
                this.dataInputStream.close();
                this.dataInputStream = null;
            }

            if (this.socketConnection != null) {
                this.socketConnection.close();
                this.socketConnection = null;
            }

            breturn = true;
        } catch (Exception e) {
            e.printStackTrace();
            // If any close throws, all three references are dropped anyway so a half-closed stream
            // is not reused.
            this.dataOutputStream = null;
            this.dataInputStream = null;
            this.socketConnection = null;
            this.errorCode = ERROR_NET;
            showNetError1();
        }
        return breturn;
    }

    /**
     * Runs on the AsyncTask worker thread; param must hold at least one element, and its first
     * value selects the flow. The show and hide calls only post work to the UI thread, so they are
     * safe to call from here.
     */
    protected String doInBackground(String... param) {

        System.out.println("=========================");
        System.out.println("|Start doInBackground() ");
        System.out.println("=========================");

        // Posted before the network check so the progress view appears while the connection is
        // being made.
        showLoadingDialog();
        int netType = isNetAvailable();

        System.out.println("=========================");
        System.out.println("|isNetAvailable ");
        System.out.println("|netType = " + netType);
        System.out.println("=========================");

        if (param[0].equals(TYPE_AUTHENTICATION)) {
            hideCertifiDialog();
            // When a matching profile is already saved, nothing is sent and profileState keeps its
            // default of 0, so onPostExecute only reacts if ack_value is positive.
            if (!isProfileSaved()) {
                if (netType >= 0)
                {
                    if (openTCPConnection()) {
                        this.profileState = 0;
                        sendPutProfile();
                    }
                    // Called whether or not the open succeeded, so a partly created socket is
                    // always released.
                    closeTCPConnection();
                } else {
                    this.errorCode = ERROR_NET_NOT_AVAILABLE;
                    showNetError1();
                }
            }
        } else if (param[0].equals(TYPE_SMS_AGREE))
        {

            System.out.println("=========================");
            System.out.println("|SMS Agree ");
            System.out.println("=========================");
            hideSmsDialog();
            if (netType >= 0)
            {
                if (openTCPConnection()) {
                    this.profileState = 1;
                    sendPutSmsAgree();
                }
                closeTCPConnection();
            } else {
                this.errorCode = ERROR_NET_NOT_AVAILABLE;
                showNetError1();
            }
        }

        // Same exchange as the foreground flow but with the dialogs hidden, no error views on
        // connect failure, and profileState 2.
        if (param[0].equals(TYPE_AUTHENTICATION_BACKGROUND))
        {
            hideLoadingDialog();
            hideCertifiDialog();
            if (!isProfileSaved()) {
                if (netType >= 0)
                {
                    if (openTCPConnectionBackground()) {
                        this.profileState = 2;
                        sendPutProfileBackground();
                    }
                    closeTCPConnection();
                } else {
                    this.errorCode = ERROR_NET_NOT_AVAILABLE;
                    showNetError1();
                }
            }
        }
        // Push registration connects to the separate push host and port and writes no
        // profileState, so onPostExecute shows nothing for it.
        if (param[0].equals(TYPE_C2DM_REGISTER_BACKGROUND)) {
            System.out.println("=========================");
            System.out.println("|C2DM" + " ProfielSender TYPE_C2DM_REGISTER_BACKGROUND ");
            System.out.println("=========================");
            if (netType >= 0)
            {
                if (openTCPConnectionForC2DM()) {
                    sendPutRegistration();
                }
                closeTCPConnection();
            } else {
                // Unlike the other modes, no error view is posted here.
                this.errorCode = ERROR_NET_NOT_AVAILABLE;
            }
        }
        System.out.println("=========================");
        System.out.println("|End doInBackground() ");
        System.out.println("=========================");

        return null;
    }

    /**
     * Frames the output packet for the authentication server with a 2-byte little-endian total
     * length that counts the header itself; readPacket reads replies in the same format.
     */
    public void flush() throws IOException {
        try {
            buffer = this.outputPacket.toByteArray();
            this.outputPacket.reset();
            int len, pos;
            byte[] data;

            // The same encryption flag also chose the encrypted port in setProfileData, so framing
            // and port stay paired.
            if (ProfileData.isUsingNetworkEncryption()) {
                System.out.println("[Base64] buffer :" + new String(buffer));

                // The first two bytes are the command; they stay in the clear and only the body
                // after them is Base64-encoded.
                byte[] sendData = new byte[buffer.length - 2];

                System.arraycopy(buffer, 2, sendData, 0, buffer.length - 2);

                String strData = Base64Nexus2.encode(sendData);

                System.out.println("[Base64] Encoded :" + strData);
                byte[] encodedData = strData.getBytes();

                // The four header bytes are the length and the command, so a body that encodes to
                // 20 characters gives a frame of 24 bytes.
                len = encodedData.length + 4;
                pos = 0;
                data = new byte[len];
                data[pos++] = (byte) ((len >>> 0) & 255);
                data[pos++] = (byte) ((len >>> 8) & 255);
                data[pos++] = buffer[0];
                data[pos++] = buffer[1];

                System.arraycopy(encodedData, 0, data, 4, encodedData.length);

                System.out.println("[Base64] output Data :" + new String(data));

            } else {
                // An 18-byte packet, such as an SMS agreement with its 2-byte command, 12-byte
                // phone field and 4-byte game id, becomes a 20-byte frame starting 14 00.
                len = buffer.length + 2;
                pos = 0;
                data = new byte[len];
                data[pos++] = (byte) ((len >>> 0) & 255);
                data[pos++] = (byte) ((len >>> 8) & 255);
                System.arraycopy(buffer, 0, data, pos, buffer.length);
            }

            this.dataOutputStream.write(data, 0, data.length);
            this.dataOutputStream.flush(); // flush data...
            buffer = null;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * The hide and show methods post a Runnable, so the view change happens later on the Handler's
     * thread; each looks its view up in mContext, which must be an Activity, and null checks skip
     * views the current layout lacks.
     */
    public void hideCertifiDialog() {
        this.mHandler.post(new Runnable() {
            public void run() {

                LinearLayout certifiSelectLayout = (LinearLayout) ((Activity) mContext)
                        .findViewById(R.id.certifiSelectLayout);
                if (certifiSelectLayout != null) {
                    certifiSelectLayout.setVisibility(View.INVISIBLE);
                }

                ImageView certifiSelectLayout2 = (ImageView) ((Activity) mContext)
                        .findViewById(R.id.certiTop);
                if (certifiSelectLayout2 != null) {
                    certifiSelectLayout2.setVisibility(View.INVISIBLE);
                }

            }
        });
    }

    public void hideCloseDialog() {
        this.mHandler.post(new Runnable() {
            public void run() {
                LinearLayout gameCloseLayout = (LinearLayout) ((Activity) mContext)
                        .findViewById(R.id.gameCloseLayout);
                if (gameCloseLayout != null) {
                    gameCloseLayout.setVisibility(View.INVISIBLE);
                }

            }
        });

    }

    public void hideLoadingDialog() {
        this.mHandler.post(new Runnable() {
            public void run() {
                ProgressBar loadingBar = (ProgressBar) ((Activity) mContext)
                        .findViewById(android.R.attr.theme);
                if (loadingBar != null) {
                    loadingBar.setVisibility(View.INVISIBLE);
                }

            }
        });
    }

    public void hideSmsDialog() {
        this.mHandler.post(new Runnable() {
            public void run() {
                LinearLayout smsSelectLayout = (LinearLayout) ((Activity) mContext)
                        .findViewById(R.id.smsSelectLayout);
                if (smsSelectLayout != null) {
                    smsSelectLayout.setVisibility(View.INVISIBLE);
                }

            }
        });
    }

    /**
     * Runs on the UI thread after doInBackground and acts only on the fields the exchange left
     * behind.
     */
    protected void onPostExecute(String result) {
        System.out.println("[ProfileData][DEBUG] onPostExecute ###################");
        System.out.println("profileState " + this.profileState);
        System.out.println("ack_value " + this.ack_value);

        hideLoadingDialog();
        // In the foreground auth flow, a positive ack shows the SMS consent layout when isSms is 0
        // and the thank-you text otherwise; a failed ack shows nothing more here because the error
        // view was posted earlier.
        if (this.profileState == 0) {
            if (this.ack_value > 0) {
                if (this.isSms == 0) {
                    showSmsDialog();
                } else {
                    showThankyou();
                }
            }
        } else if (this.profileState == 1) {
            // The thank-you text appears even when the SMS agreement reply was not successful.
            showThankyou();
        } else if (this.profileState == 3) {
            // In states 3 and 4 a zero force_kill passes the server message to
            // handleExceptionPassMessage, any other value uses handleExceptionMessage, and a
            // non-positive ack shows a fixed error text.
            if (GunnerActivity.getMyActivity() != null) {
                if (this.ack_value > 0) {
                    if (this.force_kill == (byte) 0) {
                        GunnerActivity.getMyActivity().handleExceptionPassMessage(
                                this.exceptoinMessage);
                    } else {
                        GunnerActivity.getMyActivity().handleExceptionMessage(
                                this.exceptoinMessage);
                    }
                } else {
                    GunnerActivity.getMyActivity().handleExceptionErrorMessage(
                            "인증 에러가 발생하였습니다.\n다음에 다시 시도하세요.");
                }
            }
        } else if (this.profileState == 4 && GunnerActivity.getMyActivity() != null) {
            // Same handling as state 3, reached from the background auth flow.
            System.out.println("+-------------------------------");
            System.out.println("| onPostExecute\t\tprofileState==4 ");
            System.out.println("| ack_value\t\t " + this.ack_value);
            System.out.println("| force_kill\t " + this.force_kill);
            System.out.println("+-------------------------------");

            if (this.ack_value > 0) {
                if (this.force_kill == (byte) 0) {
                    GunnerActivity.getMyActivity().handleExceptionPassMessage(this.exceptoinMessage);
                } else {
                    GunnerActivity.getMyActivity().handleExceptionMessage(this.exceptoinMessage);
                }
            } else {
                GunnerActivity.getMyActivity().handleExceptionErrorMessage(
                        "인증 에러가 발생하였습니다.\n다음에 다시 시도하세요.");
            }
        }
    }

    protected void onProgressUpdate(Integer... values) {
    }

    /**
     * Reuses an existing socket and returns true without reconnecting; otherwise it connects to
     * ServerIP and ServerPort and, on failure, closes everything, sets errorCode and posts the
     * error view.
     */
    public boolean openTCPConnection() {
        boolean breturn = true;
        if (this.socketConnection == null) {
            try {

                System.out.println("=========================");
                System.out.println("|openTCPConnection ");
                System.out.println("|ServerIP = " + this.ServerIP);
                System.out.println("|ServerPort = " + this.ServerPort);
                System.out.println("=========================");

                InetAddress inetAddress = InetAddress.getByName(ServerIP);
                this.socketConnection = new Socket(inetAddress, ServerPort);
                // A 50-second read timeout, so readFully in readPacket fails with
                // SocketTimeoutException instead of waiting forever for a reply.
                this.socketConnection.setSoTimeout(50000);

                if (this.socketConnection != null) {
                    System.out.println("[ProfileData][DEBUG] openTCPConnection Connected");

                } else {
                    breturn = false;

                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                closeTCPConnection();
                this.errorCode = ERROR_NET_TIMEOUT;
                showNetError1();
                breturn = false;
            } catch (Exception e) {
                e.printStackTrace();
                closeTCPConnection();
                this.errorCode = ERROR_NET;
                showNetError1();
                breturn = false;
            }
        }
        return breturn;

    }

    /**
     * Same connection logic as openTCPConnection, but failures set no errorCode and post no error
     * view, which suits the background flow.
     */
    public boolean openTCPConnectionBackground() {
        boolean breturn = true;
        if (this.socketConnection == null) {
            try {

                System.out.println("=========================");
                System.out.println("|openTCPConnection ");
                System.out.println("|ServerIP = " + this.ServerIP);
                System.out.println("|ServerPort = " + this.ServerPort);
                System.out.println("=========================");

                InetAddress inetAddress = InetAddress.getByName(ServerIP);
                this.socketConnection = new Socket(inetAddress, ServerPort);
                this.socketConnection.setSoTimeout(50000);

                if (this.socketConnection != null) {
                    System.out.println("[ProfileData][DEBUG] openTCPConnection Connected");

                } else {
                    breturn = false;

                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                closeTCPConnection();

                breturn = false;
            } catch (Exception e) {
                e.printStackTrace();
                closeTCPConnection();
                breturn = false;
            }
        }
        return breturn;

    }

    /**
     * Connects to the push host and port instead of the authentication server; failures set
     * errorCode but show nothing.
     */
    public boolean openTCPConnectionForC2DM() {
        boolean breturn = true;

        System.out.println("|C2DM [ProfileData][DEBUG] openTCPConnectionForC2DM");

        if (this.socketConnection == null) {
            try {

                InetAddress inetAddress = InetAddress.getByName(C2dmServerIP);
                this.socketConnection = new Socket(inetAddress, C2dmServerPort);
                this.socketConnection.setSoTimeout(50000);

                if (this.socketConnection != null) {
                    System.out.println("|C2DM [ProfileData][DEBUG] openTCPConnectionForC2DM Connected");

                } else {
                    breturn = false;

                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                closeTCPConnection();
                this.errorCode = ERROR_NET_TIMEOUT;

                System.out
                        .println("|C2DM [ProfileData][DEBUG] SocketTimeout openTCPConnectionForC2DM Failed");
                breturn = false;
            } catch (Exception e) {
                e.printStackTrace();
                closeTCPConnection();
                this.errorCode = ERROR_NET;
                System.out
                        .println("|C2DM [ProfileData][DEBUG] Exception openTCPConnectionForC2DM Failed");
                breturn = false;
            }
        }
        return breturn;

    }

    /**
     * Follows a failed authentication whose ack was -50 or lower; it echoes that ack as one byte
     * after the command, and the reply fills force_kill and exceptoinMessage for onPostExecute.
     */
    public boolean sendPutExceptinMessage() {
        System.out.println("[ProfileData][DEBUG] sendPutExceptinMessage ##############");

        boolean breturn = true;
        try {

            this.outputPacket = new GVOutputPacket();
            if (this.dataOutputStream == null) {
                this.dataOutputStream = new DataOutputStream(this.socketConnection.getOutputStream());
            }

            this.outputPacket.initCommand(AU_CS_GET_EXCEPTION_MESSAGE);
            // The cast keeps only the low 8 bits, which is enough for the signed byte codes
            // readPacket stores.
            this.outputPacket.writeByte((byte) this.ack_value);

            buffer = null;

            System.out.println("+-------------------------------");
            System.out.println("|\tSend AU_CS_GET_EXCEPTION_MESSAGE\t ");
            System.out.println("|\texcept_ack\t " + this.ack_value);
            System.out.println("+-------------------------------");

            flush();

            if (dataInputStream == null) {
                this.dataInputStream = new DataInputStream(this.socketConnection.getInputStream());
            }

            // A failed read only sets errorCode here; the method still returns true unless an
            // exception was thrown.
            if (!readPacket()) {
                this.errorCode = ACK_ERROR;
            }

        } catch (Exception e) {
            e.printStackTrace();
            this.errorCode = ERROR_NET;

            breturn = false;
        }
        return breturn;
    }

    /**
     * Foreground authentication. With a device token the packet is 223 bytes (2 command, 64 phone,
     * 16 model, 10 version, 4 gid, 1 sale code, 1 trial code, 4 and 4 memory, 12 MCID, 20 OS
     * version, 20 device type, 64 token, 1 terms flag), or 159 without one, before flush adds its
     * 2-byte header.
     */
    public boolean sendPutProfile() {
        boolean breturn = false;
        try {

            this.outputPacket = new GVOutputPacket();
            if (this.dataOutputStream == null) {
                this.dataOutputStream = new DataOutputStream(this.socketConnection.getOutputStream());
            }

            // Field order and widths must match what the server parses, so any change here must be
            // mirrored in sendPutProfileBackground.
            this.outputPacket.initCommand(AU_CS_APP_AUTH_V8);
            this.outputPacket.writeString(this.phoneNumber, 64);
            this.outputPacket.writeString(this.phoneModel, 16);
            this.outputPacket.writeString(this.version, 10);
            this.outputPacket.writeInt(this.gid);
            this.outputPacket.writeByte(this.saleCode);
            this.outputPacket.writeByte(this.trial_code);
            this.outputPacket.writeInt(this.totalMem);
            this.outputPacket.writeInt(this.totalFileMem);
            this.outputPacket.writeString(this.sktMCID, 12);
            this.outputPacket.writeString(this.device_os_version, 20);
            this.outputPacket.writeString(this.device_type, 20);

            // A null token drops the 64-byte field entirely rather than sending zeros, so the
            // packet is shorter.
            if (this.device_token != null) {
                this.outputPacket.writeString(this.device_token, 64);
            }
            this.outputPacket.writeByte(this.accept_terms);

            System.out.println("=========================");
            System.out.println("|sendPutProfile ");
            System.out.println("|phoneNumber = " + this.phoneNumber);
            System.out.println("|phoneModel = " + this.phoneModel);
            System.out.println("|version = " + this.version);
            System.out.println("|GID = " + this.gid);
            System.out.println("|saleCode = " + this.saleCode);
            System.out.println("|trial_code = " + this.trial_code);
            System.out.println("|totalMem = " + this.totalMem);
            System.out.println("|totalFileMem = " + this.totalFileMem);
            System.out.println("|sktMCID = " + this.sktMCID);
            System.out.println("|device_os_version = " + this.device_os_version);
            System.out.println("|device_type = " + this.device_type);
            System.out.println("|device_token = " + (this.device_token != null ? "****" : null));
            System.out.println("|accept_terms = " + this.accept_terms);
            System.out.println("=========================");

            buffer = null;

            flush();

            if (this.dataInputStream == null) {
                this.dataInputStream = new DataInputStream(this.socketConnection.getInputStream());
            }

            // Only a successful reply saves the profile, so isProfileSaved keeps the exchange
            // repeating until the server accepts it.
            if (readPacket()) {
                saveProfileStatus();
                breturn = true;
            } else if (this.ack_value <= -50) {
                System.out.println("=========================");
                System.out.println("| AU_SC_APP_AUTH_V8 exception -50");
                System.out.println("=========================");
                // Setting profileState before the follow-up request sends onPostExecute to the
                // exception-message branch.
                this.profileState = 3;
                sendPutExceptinMessage();
            } else {
                this.errorCode = ACK_ERROR;
                showNetError1();
            }

        } catch (Exception e) {
            e.printStackTrace();
            this.errorCode = ERROR_NET;
            showNetError1();
            breturn = false;
        }
        return breturn;
    }

    /**
     * Same packet and reply handling as sendPutProfile, but failures post no error view and an
     * exception reply sets profileState 4.
     */
    public boolean sendPutProfileBackground() {
        boolean breturn = false;
        try {

            this.outputPacket = new GVOutputPacket();
            if (this.dataOutputStream == null) {
                this.dataOutputStream = new DataOutputStream(this.socketConnection.getOutputStream());
            }

            this.outputPacket.initCommand(AU_CS_APP_AUTH_V8);
            this.outputPacket.writeString(this.phoneNumber, 64);
            this.outputPacket.writeString(this.phoneModel, 16);
            this.outputPacket.writeString(this.version, 10);
            this.outputPacket.writeInt(this.gid);
            this.outputPacket.writeByte(this.saleCode);
            this.outputPacket.writeByte(this.trial_code);
            this.outputPacket.writeInt(this.totalMem);
            this.outputPacket.writeInt(this.totalFileMem);
            this.outputPacket.writeString(this.sktMCID, 12);
            this.outputPacket.writeString(this.device_os_version, 20);
            this.outputPacket.writeString(this.device_type, 20);

            if (this.device_token != null) {
                this.outputPacket.writeString(this.device_token, 64);
            }
            this.outputPacket.writeByte(this.accept_terms);

            System.out.println("=========================");
            System.out.println("|sendPutProfile background");
            System.out.println("|phoneNumber = " + this.phoneNumber);
            System.out.println("|phoneModel = " + this.phoneModel);
            System.out.println("|version = " + this.version);
            System.out.println("|GID = " + this.gid);
            System.out.println("|saleCode = " + this.saleCode);
            System.out.println("|trial_code = " + this.trial_code);
            System.out.println("|totalMem = " + this.totalMem);
            System.out.println("|totalFileMem = " + this.totalFileMem);
            System.out.println("|sktMCID = " + this.sktMCID);
            System.out.println("|device_os_version = " + this.device_os_version);
            System.out.println("|device_type = " + this.device_type);
            System.out.println("|device_token = " + (this.device_token != null ? "****" : null));
            System.out.println("|accept_terms = " + this.accept_terms);
            System.out.println("=========================");

            buffer = null;

            flush();

            if (this.dataInputStream == null) {
                this.dataInputStream = new DataInputStream(this.socketConnection.getInputStream());
            }

            if (readPacket()) {
                saveProfileStatus();
                breturn = true;
            } else if (this.ack_value <= -50) {
                System.out.println("=========================");
                System.out.println("| AU_SC_APP_AUTH_V8 2 exception -50");
                System.out.println("=========================");
                this.profileState = 4;
                sendPutExceptinMessage();
            } else {
                // Only recorded; no error view is posted in the background flow.
                this.errorCode = ACK_ERROR;
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.errorCode = ERROR_NET;
            breturn = false;
        }
        return breturn;
    }

    /**
     * Push registration: builds a packet that carries its own length and header, sends it with
     * c2DmFlush, and waits for 4-byte replies until the server closes the connection; a null
     * registrationId sends nothing and returns false.
     */
    public boolean sendPutRegistration() {
        boolean breturn = false;

        if (this.registrationId == null) {
            breturn = false;
        } else {

            System.out.println("+-------------------------------");
            System.out.println("|C2DM ProfielSender sendPutRegistration\t\t ");
            System.out.println("|C2DM" + " _regiId ****");
            System.out.println("+-------------------------------");

            try {
                this.outputPacket = new GVOutputPacket();
                if (this.dataOutputStream == null) {
                    this.dataOutputStream = new DataOutputStream(
                            this.socketConnection.getOutputStream());
                }

                // The double XOR restores the original, so the phone number is sent as it is.
                String encodingTel = stringXor(stringXor(phoneNumber));

                int _telLen = encodingTel.getBytes().length;
                int _mccLen = deviceId.getBytes().length;
                int _macLen = macAddress.getBytes().length;
                int _modelLen = phoneModel.getBytes().length;
                int _osverLen = device_os_version.getBytes().length;
                int _verLen = version.getBytes().length;
                int _localeLen = locale.getBytes().length;
                int _reLen = registrationId.getBytes().length;
                int _carrierLen = 16;
                int _reqBytes = 2;

                this.outputPacket.reset();

                // The sum equals the full byte count written below: the string bytes plus 34,
                // which is 8 header bytes, 16 length prefixes for eight strings, two 4-byte ints
                // and the 2-byte carrier id; the cast to short keeps only the low 16 bits.
                int totalPacketLen = 0;
                totalPacketLen += _telLen;
                totalPacketLen += _carrierLen;
                totalPacketLen += _mccLen;
                totalPacketLen += _macLen;
                totalPacketLen += _modelLen;
                totalPacketLen += _osverLen;
                totalPacketLen += _verLen;
                totalPacketLen += _localeLen;
                totalPacketLen += _reLen;
                totalPacketLen += _reqBytes;
                totalPacketLen += 16;

                // Header: marker byte 255, total length short, a zero byte, the command short and
                // a short 2, all little-endian, 8 bytes in total.
                this.outputPacket.writeByte((byte) 255);
                this.outputPacket.writeShort((short) totalPacketLen);

                this.outputPacket.writeByte((byte) 0x00);
                this.outputPacket.writeShort((short) CS_REGISTER_AD);
                this.outputPacket.writeShort((short) 0x02);

                // Each string goes out as a 2-byte byte count followed by its bytes; the order
                // here differs from the length sum above, which only needs the total.
                this.outputPacket.writeString2(encodingTel, _telLen);
                this.outputPacket.writeString2(this.deviceId, _mccLen);
                this.outputPacket.writeString2(this.macAddress, _macLen);
                this.outputPacket.writeString2(this.registrationId, _reLen);
                this.outputPacket.writeString2(this.phoneModel, _modelLen);
                this.outputPacket.writeString2(this.device_os_version, _osverLen);
                this.outputPacket.writeString2(this.version, _verLen);
                this.outputPacket.writeInt(this.gid);
                // writeInt widens the sale code byte to four bytes, which the 34-byte overhead in
                // the length sum already counts.
                this.outputPacket.writeInt(this.saleCode);
                this.outputPacket.writeString2(locale, _localeLen);
                this.outputPacket.writeShort(ProfileData.getCarrierId());

                System.out.println("+-------------------------------");
                System.out.println("|C2DM ProfielSender sendPutRegistration\t\t ");
                System.out.println("|C2DM" + " locale " + locale);
                System.out.println("+-------------------------------");

                buffer = null;

                // No size header is added here, unlike flush, because the packet already carries
                // its length.
                c2DmFlush();

                if (this.dataInputStream == null) {
                    this.dataInputStream = new DataInputStream(
                            this.socketConnection.getInputStream());
                }

                // readC2dmPacket returns only when the server closes the connection or a read
                // fails, so this waits for the server to finish before reporting.
                if (readC2dmPacket()) {
                    GunnerActivity.getMyActivity().reportC2dmRegistrationIdUploadComplet();

                    breturn = true;
                } else {
                    System.out.println("+-------------------------------");
                    System.out.println("|C2DM\tsendPutRegistration Failed\t ");
                    System.out.println("+-------------------------------");
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.errorCode = ERROR_NET;
                breturn = false;
            }
        }
        return breturn;

    }

    /**
     * Sends the command, the phone number in a 12-byte field and the game id; it returns true
     * whenever no exception occurs, whether or not the reply was successful.
     */
    public boolean sendPutSmsAgree() {
        boolean breturn = false;
        try {

            this.outputPacket = new GVOutputPacket();
            if (this.dataOutputStream == null) {
                this.dataOutputStream = new DataOutputStream(this.socketConnection.getOutputStream());
            }

            this.outputPacket.initCommand(AU_CS_SMS_AGREE);
            this.outputPacket.writeString(this.phoneNumber, 12);
            this.outputPacket.writeInt(this.gid);

            buffer = null;

            flush();

            if (this.dataInputStream == null) {
                this.dataInputStream = new DataInputStream(this.socketConnection.getInputStream());
            }

            // A successful reply also marks the profile as saved, so the authentication flow is
            // skipped on later runs.
            if (readPacket()) {
                saveProfileStatus();
            }
            breturn = true;

        } catch (Exception e) {
            e.printStackTrace();
            this.errorCode = ERROR_NET;
            showNetError1();
            breturn = false;
        }
        return breturn;
    }

    /**
     * Null device id, MAC address and locale become "none"; registrationId is assigned last, so a
     * null _regiId leaves it null and sendPutRegistration then sends nothing.
     */
    public void setAdditionalC2dmInfo(String _regiId, String _deviceId, String _macAddress,
            String _locale) {
        this.deviceId = _deviceId;
        this.macAddress = _macAddress;
        this.locale = _locale;

        if (this.registrationId == null) {
            this.registrationId = "none";
        }
        if (this.deviceId == null) {
            this.deviceId = "none";
        }
        if (this.macAddress == null) {
            this.macAddress = "none";
        }
        if (this.locale == null) {
            this.locale = "none";
        }

        this.registrationId = _regiId;

    }

    /**
     * Must run before execute: it supplies the Context used by every view lookup and the network
     * check, fills the packet fields from ProfileData, and picks ServerPort, which would otherwise
     * stay 0.
     */
    public void setProfileData(Context context, String _phoneNumber, String _phoneModel,
            String _version, byte _accept_terms) {
        this.mContext = context;
        this.phoneNumber = _phoneNumber;
        this.phoneModel = _phoneModel;
        this.version = _version;

        this.gid = ProfileData.getGameID();
        this.saleCode = ProfileData.getSaleCode();
        this.trial_code = ProfileData.getTrialCode();
        this.totalMem = 0;
        this.totalFileMem = 0;
        this.sktMCID = ProfileData.getMcid();
        this.device_os_version = ProfileData.getOsVersion();
        this.device_type = ProfileData.getDeviceType();
        this.device_token = ProfileData.getDeviceToken();
        this.accept_terms = _accept_terms;

        // The encrypted and plain ports come from separate system properties, each with its own
        // default.
        if (ProfileData.isUsingNetworkEncryption()) {
            this.ServerPort = Integer.getInteger("rentevo.auth.encryptedPort", ENCRYPT_SERVER_SKT_WIPI_PORT);
        } else {
            this.ServerPort = Integer.getInteger("rentevo.auth.port", SERVER_SKT_WIPI_PORT);
        }

    }

    public void showAuthExecptionMessage() {

        this.mHandler.post(new Runnable() {
            public void run() {
            }
        });

    }

    public void showCertifiDialog() {
        this.mHandler.post(new Runnable() {
            public void run() {

                LinearLayout certifiSelectLayout = (LinearLayout) ((Activity) mContext)
                        .findViewById(R.id.certifiSelectLayout);
                certifiSelectLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    public void showCloseDialog() {
        this.mHandler.post(new Runnable() {
            public void run() {

                LinearLayout gameCloseLayout = (LinearLayout) ((Activity) mContext)
                        .findViewById(R.id.gameCloseLayout);
                if (gameCloseLayout != null) {
                    gameCloseLayout.setVisibility(View.VISIBLE);
                }

            }
        });

    }

    public void showConfirmDialog() {
        this.mHandler.post(new Runnable() {
            public void run() {
                LinearLayout certifiConfirmLayout = (LinearLayout) ((Activity) mContext)
                        .findViewById(R.id.certifiConfirmLayout);
                if (certifiConfirmLayout != null) {
                    certifiConfirmLayout.setVisibility(View.VISIBLE);
                }

                TextView errorText = (TextView) ((Activity) mContext)
                        .findViewById(R.id.certifiConfirmText);
            }
        });
    }

    public void showLoadingDialog() {

        this.mHandler.post(new Runnable() {
            public void run() {
                ProgressBar loadingBar = (ProgressBar) ((Activity) mContext)
                        .findViewById(android.R.attr.theme);
                if (loadingBar != null) {
                    loadingBar.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    /**
     * netErrorText is called inside the Runnable, so the message reflects errorCode when the
     * Runnable runs, not when it was posted; codes without a message leave the text as it was.
     */
    public void showNetError1() {
        this.mHandler.post(new Runnable() {
            public void run() {

                LinearLayout certifiConfirmLayout = (LinearLayout) ((Activity) mContext)
                        .findViewById(R.id.certifiConfirmLayout);
                if (certifiConfirmLayout != null) {
                    certifiConfirmLayout.setVisibility(View.VISIBLE);
                }
                TextView errorText = (TextView) ((Activity) mContext)
                        .findViewById(R.id.certifiConfirmText);
                if (errorText != null && netErrorText() != null) {
                    errorText.setText(netErrorText());
                }

            }
        });
    }

    /**
     * Maps errorCode to a user message; codes not listed here, such as 0, ACK_OK or ACK_AUTH_FAIL,
     * give null so showNetError1 changes no text.
     */
    protected String netErrorText() {
        switch (this.errorCode) {
            case ERROR_NET: // -9999
                return "네트워크 에러.\n네트워크 연결 상태 확인 후 다시 실행하여 주세요";
            case ERROR_NET_TIMEOUT: // -999
                return "네트워크 연결에 실패 하였습니다.\n네트워크 연결 상태 확인 후 다시 실행하여 주세요";
            case ERROR_NET_NOT_AVAILABLE: // -99
                return "네트워크 상태가 원활하지 않습니다.\nWIFI 또는 3G 허용 여부 확인바랍니다.\n네트워크 접속 가능 상태에서 좀더 원활한 게임 진행이 가능합니다.";
            case ACK_DB_ERROR: // -2;
                return "인증 데이터 에러가 발생하였습니다.\n다음에 다시 시도하세요.";
            case ACK_ERROR: // -1;
                return "인증 에러가 발생하였습니다.\n다음에 다시 시도하세요.";
            default:
                return null;
        }
    }

    /**
     * Shown by onPostExecute after a successful foreground authentication whose reply had isSms
     * equal to 0.
     */
    public void showSmsDialog() {
        this.mHandler.post(new Runnable() {
            public void run() {

                LinearLayout smsSelectLayout = (LinearLayout) ((Activity) mContext)
                        .findViewById(R.id.smsSelectLayout);
                if (smsSelectLayout != null) {
                    smsSelectLayout.setVisibility(View.VISIBLE);

                }
            }
        });
    }

    /**
     * Reuses the confirmation layout from the error view and replaces its text with the fixed
     * thank-you message.
     */
    public void showThankyou() {
        this.mHandler.post(new Runnable() {
            public void run() {

                LinearLayout certifiConfirmLayout = (LinearLayout) ((Activity) mContext)
                        .findViewById(R.id.certifiConfirmLayout);
                if (certifiConfirmLayout != null) {
                    certifiConfirmLayout.setVisibility(View.VISIBLE);
                }
                TextView errorText = (TextView) ((Activity) mContext)
                        .findViewById(R.id.certifiConfirmText);
                if (errorText != null) {

                    errorText.setText("감사합니다.\n게임을 시작합니다.");

                }

            }
        });

    }

}
