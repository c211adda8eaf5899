// A stand-in for the SKO, the USB fiscal token: not the device, a plain stand-in that lets the
// app's own code run under Robolectric. It is a UsbDevice added to Robolectric's UsbManager
// (vendor 0x28A1, product 0x0A01, one interface named PELTELIN with one bulk IN and one bulk OUT
// endpoint); ShadowTokenConnection carries the bulk transfers on those endpoints here. It speaks
// the token protocol as the library sends it (U2F frames, sessions, the BPACE login done with the
// project's own BpaceB, secure messaging with the project's own SecureMessage) and answers only
// the commands the jobs send, keeping its state in memory: PIN and PUK, the documents queue, the
// cheque, report and sign counters, and its registration, the TSOK certificate the stand-in test
// CA issued (stubs/pki/tsok.cer), whose key (stubs/pki/tsok.key) signs the documents. A document
// leaves the queue, first in first out, when the token is given the fiscal server's ticket for it
// (command 110: the document's id and counter, signed by the server's key, whose certificate is
// stubs/pki/fiscal-server.cer). Command 166 hands the next raw transfers to TokenFirmwareLoader.
//
// Plain values of the stand-in: serial 2800000001, label SKO-STANDIN, version 4.17.00001 (a token
// with a fixed session and large documents), PIN 12345678 (6 to 24 characters), PUK 87654321 (8 to
// 24), documents of at most 16384 bytes, a memory of 1000 blocks of 3376 bytes.
package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.Parcelable;

import by.peltelin.crypto.avcj.bake.IncorrectPinException;
import by.peltelin.crypto.avcj.bake.bpace.BpaceB;
import by.peltelin.crypto.avcj.bake.bpace.MsgM0;
import by.peltelin.crypto.avcj.bake.bpace.MsgM2;
import by.peltelin.crypto.avcj.bake.bpace.MsgM3;
import by.peltelin.crypto.avcj.bake.bpace.MsgM4;
import by.peltelin.crypto.math.PrimeField;
import by.peltelin.fiscaltoken.crypto.AuthCtxParams;
import by.peltelin.fiscaltoken.crypto.Rng;
import by.peltelin.fiscaltoken.crypto.SecureMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TokenStandIn {
    public static final int VENDOR_ID = 0x28A1;
    public static final int PRODUCT_ID = 0x0A01;
    public static final String SERIAL = "2800000001";
    public static final String LABEL = "SKO-STANDIN";
    public static final int MAJOR = 4;
    public static final int MINOR = 17;
    public static final int PATCH = 1;
    public static final String PIN = "12345678";
    public static final String PUK = "87654321";
    public static final int PIN_MIN_LENGTH = 6;
    public static final int PUK_MIN_LENGTH = 8;
    public static final int MAX_CODE_LENGTH = 24;
    public static final int MAX_DOCUMENT_SIZE = 16384;
    public static final int BLOCK_SIZE = 3376;
    public static final int MAX_BLOCKS = 1000;

    /** Status bytes of the stand-in; 0x21 (no such document) is the one the library acts on. */
    static final int ERR_UNKNOWN_COMMAND = 0x01;
    static final int ERR_BAD_DATA = 0x02;
    static final int ERR_NOT_AUTHORIZED = 0x06;
    static final int ERR_SECURE_MESSAGE = 0x07;
    static final int ERR_WRONG_CODE = 0x08;
    static final int ERR_BAD_SIGN = 0x09;
    static final int ERR_NO_TRANSACTION = 0x0A;
    static final int ERR_MEMORY_FULL = 0x0C;
    static final int ERR_NO_DATA = 0x21;

    private static final int ROLE_PIN = 0;
    private static final int ROLE_PUK = 1;
    private static final int FIXED_SID = 0;
    private static final int QFILE = 2;

    private static final Map<String, TokenStandIn> PLUGGED = new ConcurrentHashMap<>();
    private static int nextDeviceNumber = 2;

    private final UsbDevice device;
    private final UsbManager usbManager;
    private final byte[] certificate;
    private final PrivateKey signKey;
    private final PublicKey serverKey;
    private final TokenFirmwareLoader loader = new TokenFirmwareLoader();
    private final Rng rng = new Rng();
    private final Map<Integer, Session> sessions = new HashMap<>();
    private final List<Document> documents = new ArrayList<>();
    private String pin = PIN;
    private String puk = PUK;
    private int nextSid = 1;
    private long nextChequeNumber = 1;
    private int nextReportNumber = 1;
    private long signCounter;
    private int maxBlocks = MAX_BLOCKS;
    private Document transaction;
    private byte[] pending = new byte[0];
    private int pendingPos;

    private TokenStandIn(UsbManager usbManager, UsbDevice device, byte[] certificate) throws Exception {
        this.usbManager = usbManager;
        this.device = device;
        this.certificate = certificate;
        String pem = new String(Files.readAllBytes(Paths.get("stubs/pki/tsok.key")), StandardCharsets.US_ASCII)
                .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        signKey = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        serverKey = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(Paths.get("stubs/pki/fiscal-server.cer"))))
                .getPublicKey();
        sessions.put(FIXED_SID, new Session());
    }

    /** Plugs a new token into the context's UsbManager, without permission to use it yet. */
    public static TokenStandIn plug(Context context) throws Exception {
        return plug(context, Files.readAllBytes(Paths.get("stubs/pki/tsok.cer")));
    }

    /** A token registered with another certificate. */
    public static TokenStandIn plug(Context context, byte[] certificate) throws Exception {
        UsbEndpoint in = new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "PELTELIN SKO", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "SKO", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        String name = String.format("/dev/bus/usb/001/%03d", nextDeviceNumber++);
        UsbDevice device = new UsbDevice.Builder(name, VENDOR_ID, PRODUCT_ID, 0, 0, 0, "Stand-in", "SKO stand-in", "1.0",
                new UsbConfiguration[] {configuration}, SERIAL, false, false, false, false, false)
                .build(new IUsbSerialReader() {
                    @Override
                    public String getSerial(String packageName) {
                        // The package name is ignored and the serial is given to every caller,
                        // unlike Android, where reading a device's serial number throws
                        // SecurityException for an app targeting Android 10 or later that has no
                        // permission to that device.
                        return SERIAL;
                    }

                    @Override
                    public IBinder asBinder() {
                        // Gives no binder, unlike a real IUsbSerialReader stub, whose asBinder
                        // returns the binder object itself.
                        return null;
                    }
                });
        TokenStandIn token = new TokenStandIn((UsbManager) context.getSystemService(Context.USB_SERVICE), device, certificate);
        PLUGGED.put(name, token);
        shadowOf(token.usbManager).addOrUpdateUsbDevice(device, false);
        return token;
    }

    /** Pulls the token out: it leaves the UsbManager, and its open connections fail. */
    public void unplug() {
        PLUGGED.remove(device.getDeviceName());
        shadowOf(usbManager).removeUsbDevice(device);
    }

    /** Makes the memory this many blocks in all, as a smaller token has. */
    public synchronized void setMaxBlocks(int maxBlocks) {
        this.maxBlocks = maxBlocks;
    }

    static TokenStandIn of(UsbDevice device) {
        return device == null ? null : PLUGGED.get(device.getDeviceName());
    }

    /** One write on the OUT endpoint: a whole message framed in 64-byte packets. */
    synchronized int write(byte[] buffer, int length) {
        if (loader.active()) {
            pending = loader.write(buffer, length);
            pendingPos = 0;
            return length;
        }
        if (length == 0) {
            return 0;
        }
        if (length < 64) {
            return -1;
        }
        int size = ((buffer[5] & 0xFF) << 8) | (buffer[6] & 0xFF);
        byte[] message = new byte[size];
        System.arraycopy(buffer, 7, message, 0, Math.min(size, 57));
        for (int pos = 57, packet = 64; pos < size && packet + 64 <= length; pos += 59, packet += 64) {
            System.arraycopy(buffer, packet + 5, message, pos, Math.min(59, size - pos));
        }
        pending = frame(Arrays.copyOf(buffer, 4), buffer[4], answer(message));
        pendingPos = 0;
        return length;
    }

    /** One read on the IN endpoint; with nothing to tell, the transfer times out. */
    synchronized int read(byte[] buffer, int offset, int length) {
        if (pendingPos >= pending.length) {
            return -1;
        }
        int count = Math.min(length, pending.length - pendingPos);
        System.arraycopy(pending, pendingPos, buffer, offset, count);
        pendingPos += count;
        return count;
    }

    private static byte[] frame(byte[] channel, byte command, byte[] reply) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] packet = new byte[64];
        System.arraycopy(channel, 0, packet, 0, 4);
        packet[4] = command;
        packet[5] = (byte) (reply.length >> 8);
        packet[6] = (byte) reply.length;
        System.arraycopy(reply, 0, packet, 7, Math.min(57, reply.length));
        out.write(packet, 0, 64);
        for (int pos = 57, seq = 0; pos < reply.length; pos += 59, seq++) {
            packet = new byte[64];
            System.arraycopy(channel, 0, packet, 0, 4);
            packet[4] = (byte) seq;
            System.arraycopy(reply, pos, packet, 5, Math.min(59, reply.length - pos));
            out.write(packet, 0, 64);
        }
        return out.toByteArray();
    }

    /** A request is version, command, 4-byte session id and content; a reply is 0, status, payload. */
    private byte[] answer(byte[] message) {
        int command = message[1] & 0xFF;
        int sid = ByteBuffer.wrap(message, 2, 4).getInt();
        byte[] content = Arrays.copyOfRange(message, 6, message.length);
        Session session = sessions.get(sid);
        if (command == 1) {
            int newSid = nextSid++;
            sessions.put(newSid, new Session());
            return reply(0, ByteBuffer.allocate(4).putInt(newSid).array());
        }
        if (session == null) {
            return reply(ERR_BAD_DATA, new byte[0]);
        }
        if (command == 3) {
            return session.login(content);
        }
        SecureMessage secure = session.secure;
        if (secure != null && content.length > 0) {
            try {
                content = secure.unwrap(content, 0, content.length);
            } catch (RuntimeException e) {
                return reply(ERR_SECURE_MESSAGE, new byte[0]);
            }
        }
        byte[] payload;
        try {
            if (command == 2) {
                payload = new byte[0];
                session.secure = null;
                if (sid != FIXED_SID) {
                    sessions.remove(sid);
                }
            } else {
                payload = execute(session, command, ByteBuffer.wrap(content).order(ByteOrder.LITTLE_ENDIAN));
            }
        } catch (Status status) {
            return reply(status.code, new byte[0]);
        } catch (RuntimeException e) {
            return reply(ERR_BAD_DATA, new byte[0]);
        }
        return reply(0, secure != null ? secure.wrap(payload, 0, payload.length) : payload);
    }

    private static byte[] reply(int status, byte[] payload) {
        byte[] reply = new byte[payload.length + 2];
        reply[1] = (byte) status;
        System.arraycopy(payload, 0, reply, 2, payload.length);
        return reply;
    }

    private byte[] execute(Session session, int command, ByteBuffer in) throws Status {
        ByteBuffer out = ByteBuffer.allocate(MAX_DOCUMENT_SIZE + 1024).order(ByteOrder.LITTLE_ENDIAN);
        switch (command) {
            case 17:
                attribute(in.get(), out);
                break;
            case 77:
                blob(out, certificate);
                break;
            case 50:
                session.require(-1);
                byte[] code = new byte[in.get() & 0xFF];
                in.get(code);
                if (code.length < PIN_MIN_LENGTH || code.length > MAX_CODE_LENGTH) {
                    throw new Status(ERR_BAD_DATA);
                }
                pin = new String(code, StandardCharsets.UTF_8);
                break;
            case 100:
                session.require(ROLE_PIN);
                out.putInt((int) nextChequeNumber).putShort((short) nextReportNumber);
                break;
            case 122:
                session.require(ROLE_PIN);
                out.putInt(documents.size()).putInt(occupiedBlocks()).putInt(maxBlocks);
                break;
            case 123: {
                session.require(ROLE_PIN);
                Document document = document(in.getInt());
                out.put((byte) QFILE).put((byte) document.type).putInt(document.body.length);
                blob(out, document.date);
                blob(out, document.sign);
                blob(out, document.id);
                out.putInt((int) document.counter);
                break;
            }
            case 124: {
                session.require(ROLE_PIN);
                Document document = document(in.getInt());
                int offset = in.getInt();
                int size = in.getShort() & 0xFFFF;
                blob(out, Arrays.copyOfRange(document.body, offset, Math.min(offset + size, document.body.length)));
                break;
            }
            case 129: {
                session.require(ROLE_PIN);
                transaction = new Document();
                transaction.type = in.get();
                transaction.chequeNumber = in.getInt() & 0xFFFFFFFFL;
                transaction.reportNumber = in.getShort() & 0xFFFF;
                transaction.date = blob(in);
                break;
            }
            case 130:
                session.require(ROLE_PIN);
                if (transaction == null) {
                    throw new Status(ERR_NO_TRANSACTION);
                }
                byte[] piece = blob(in);
                transaction.content.write(piece, 0, piece.length);
                if (transaction.content.size() > MAX_DOCUMENT_SIZE) {
                    transaction = null;
                    throw new Status(ERR_BAD_DATA);
                }
                break;
            case 131:
                session.require(ROLE_PIN);
                blob(out, register());
                break;
            case 110:
                session.require(ROLE_PIN);
                acceptTicket(blob(in), blob(in));
                break;
            case 166:
                session.require(ROLE_PUK);
                loader.prepare();
                break;
            default:
                throw new Status(ERR_UNKNOWN_COMMAND);
        }
        return Arrays.copyOf(out.array(), out.position());
    }

    private void attribute(int attribute, ByteBuffer out) throws Status {
        switch (attribute) {
            case 0:
                byte[] label = LABEL.getBytes(StandardCharsets.US_ASCII);
                out.put((byte) label.length).put(label);
                break;
            case 7:
                out.putShort((short) PATCH).put((byte) MINOR).put((byte) MAJOR);
                break;
            case 15:
                out.put((byte) 4).putInt(MAX_DOCUMENT_SIZE);
                break;
            case 33:
                out.put((byte) 4).putInt(PUK_MIN_LENGTH);
                break;
            case 34:
                out.put((byte) 4).putInt(PIN_MIN_LENGTH);
                break;
            default:
                throw new Status(ERR_BAD_DATA);
        }
    }

    /** Ends the open user-document transaction: the token signs the document and queues it. */
    private byte[] register() throws Status {
        Document document = transaction;
        transaction = null;
        if (document == null) {
            throw new Status(ERR_NO_TRANSACTION);
        }
        document.body = document.content.toByteArray();
        if (document.body.length == 0) {
            throw new Status(ERR_BAD_DATA);
        }
        if (occupiedBlocks() + blocks(document.body) > maxBlocks) {
            throw new Status(ERR_MEMORY_FULL);
        }
        try {
            document.counter = ++signCounter;
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(signKey);
            signature.update(document.body);
            document.sign = signature.sign();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(SERIAL.getBytes(StandardCharsets.US_ASCII));
            digest.update(ByteBuffer.allocate(8).putLong(document.counter).array());
            digest.update(document.body);
            document.id = Arrays.copyOf(digest.digest(), 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (document.type == 1) {
            nextChequeNumber = document.chequeNumber + 1;
        } else if (document.type == 2) {
            nextReportNumber = document.reportNumber + 1;
        }
        documents.add(document);
        return document.id;
    }

    /** The request is the id and the counter (4 bytes) of the queue's first document. */
    private void acceptTicket(byte[] sign, byte[] request) throws Status {
        try {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(serverKey);
            signature.update(request);
            if (!signature.verify(sign)) {
                throw new Status(ERR_BAD_SIGN);
            }
        } catch (java.security.GeneralSecurityException e) {
            throw new Status(ERR_BAD_SIGN);
        }
        Document first = document(0);
        ByteBuffer expected = ByteBuffer.allocate(first.id.length + 4).order(ByteOrder.LITTLE_ENDIAN);
        expected.put(first.id).putInt((int) first.counter);
        if (!Arrays.equals(expected.array(), request)) {
            throw new Status(ERR_BAD_DATA);
        }
        documents.remove(0);
    }

    private Document document(int index) throws Status {
        if (index < 0 || index >= documents.size()) {
            throw new Status(ERR_NO_DATA);
        }
        return documents.get(index);
    }

    private int occupiedBlocks() {
        int blocks = 0;
        for (Document document : documents) {
            blocks += blocks(document.body);
        }
        return blocks;
    }

    private static int blocks(byte[] body) {
        return Math.max(1, (body.length + BLOCK_SIZE - 1) / BLOCK_SIZE);
    }

    private static void blob(ByteBuffer out, byte[] data) {
        out.putShort((short) data.length).put(data);
    }

    private static byte[] blob(ByteBuffer in) {
        byte[] data = new byte[in.getShort() & 0xFFFF];
        in.get(data);
        return data;
    }

    /** A token session: the fixed one (id 0) or a guest one; secured once a login completes. */
    private final class Session {
        private Side side;
        private int loginRole = -1;
        private int role = -1;
        private SecureMessage secure;

        void require(int neededRole) throws Status {
            if (secure == null || (neededRole >= 0 && role != neededRole)) {
                throw new Status(ERR_NOT_AUTHORIZED);
            }
        }

        /** A login message is role, step, length and data, never wrapped; a new login drops the last. */
        byte[] login(byte[] content) {
            secure = null;
            role = -1;
            byte[] data = Arrays.copyOfRange(content, 3, content.length);
            try {
                switch (content[1]) {
                    case 0:
                        if (content[0] != ROLE_PIN && content[0] != ROLE_PUK) {
                            return reply(ERR_BAD_DATA, new byte[0]);
                        }
                        loginRole = content[0];
                        side = new Side(rng);
                        side.setP((loginRole == ROLE_PIN ? pin : puk).getBytes(StandardCharsets.UTF_8));
                        return reply(0, side.getMsgM1(new MsgM0(new byte[0])).getYb());
                    case 2:
                        MsgM3 m3 = side.getMsgM3(new MsgM2(Arrays.copyOfRange(data, 0, 16),
                                Arrays.copyOfRange(data, 16, 48), Arrays.copyOfRange(data, 48, 80)));
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        out.write(m3.getVbX());
                        out.write(m3.getVbY());
                        out.write(m3.getTb());
                        return reply(0, out.toByteArray());
                    case 4:
                        side.checkM4(new MsgM4(data));
                        secure = new SecureMessage(side.getK0(), side.getK1());
                        secure.setRng(rng);
                        role = loginRole;
                        side.clean();
                        side = null;
                        return reply(0, new byte[0]);
                    default:
                        return reply(ERR_BAD_DATA, new byte[0]);
                }
            } catch (IncorrectPinException e) {
                side = null;
                return reply(ERR_WRONG_CODE, new byte[0]);
            } catch (Exception e) {
                side = null;
                return reply(ERR_BAD_DATA, new byte[0]);
            }
        }
    }

    /** The token's side B of BPACE on the curve the library uses, with empty hellos. */
    public static final class Side extends BpaceB {
        private final Rng rng;

        public Side(Rng rng) {
            this.rng = rng;
            init(new PrimeField(AuthCtxParams.curve_p_lebytes), AuthCtxParams.curve_a_lebytes,
                    AuthCtxParams.curve_b_lebytes, AuthCtxParams.curve_q_lebytes);
        }

        @Override
        public byte[] getHello() {
            return new byte[0];
        }

        @Override
        public void genRandTo(byte[] to) {
            rng.copyTo(to, 0, to.length);
        }
    }

    private static final class Document {
        int type;
        long chequeNumber;
        int reportNumber;
        byte[] date;
        final ByteArrayOutputStream content = new ByteArrayOutputStream();
        byte[] body;
        byte[] sign;
        byte[] id;
        long counter;
    }

    private static final class Status extends Exception {
        final int code;

        Status(int code) {
            this.code = code;
        }
    }
}
