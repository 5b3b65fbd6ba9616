package com.rensavik.bhairava.bbta.listener;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Windows-only native calls: raw sockets in receive-all mode ({@code ws2_32})
 * and the UDP table with owning processes ({@code iphlpapi}).
 */
final class WinNative {

    /** Winsock error Windows gives a raw-socket open when it is not allowed to. */
    static final int WSAEACCES = 10013;

    private static final int WSAEMSGSIZE = 10040;
    private static final int WSAETIMEDOUT = 10060;
    private static final int AF_INET = 2;
    private static final int UDP_TABLE_OWNER_PID = 1;
    private static final int ERROR_INSUFFICIENT_BUFFER = 122;

    private WinNative() {
    }

    /** Winsock functions used by {@link RawSocket}. */
    interface Ws2 extends StdCallLibrary {
        int WSAStartup(short version, Pointer data);

        Pointer socket(int family, int type, int protocol);

        int bind(Pointer socket, byte[] address, int length);

        int WSAIoctl(Pointer socket, int code, IntByReference inBuffer, int inLength,
                     Pointer outBuffer, int outLength, IntByReference returned,
                     Pointer overlapped, Pointer routine);

        int setsockopt(Pointer socket, int level, int option, IntByReference value, int length);

        int recv(Pointer socket, byte[] buffer, int length, int flags);

        int closesocket(Pointer socket);
    }

    interface IpHlpApi extends StdCallLibrary {
        int GetExtendedUdpTable(Pointer table, IntByReference size, boolean ordered,
                                int family, int tableClass, int reserved);
    }

    /** A raw-socket call Windows refused, with the Winsock error code it gave. */
    static final class RawException extends IOException {
        private static final long serialVersionUID = 1L;
        final int code;

        RawException(String message, int code) {
            super(message);
            this.code = code;
        }
    }

    /**
     * One open raw socket in receive-all mode. {@link #next} returns a whole IP
     * datagram or {@code null} at the read timeout.
     */
    static final class RawSocket {
        private static final int SIO_RCVALL = 0x98000001;
        private static final int SOL_SOCKET = 0xffff;
        private static final int SO_RCVTIMEO = 0x1006;

        private final Ws2 lib;
        private final Pointer socket;
        /**
         * 65535 bytes holds the largest IPv4 datagram, so one recv always takes a whole one.
         */
        private final byte[] buffer = new byte[65535];
        private boolean closed;

        RawSocket(byte[] ip) throws RawException {
            this.lib = Native.loadLibrary("ws2_32", Ws2.class);
            // The 512-byte buffer receives the WSADATA structure. Startup must come before
            // socket().
            lib.WSAStartup((short) 0x0202, new Memory(512)); // Winsock 2.2
            Pointer s = lib.socket(AF_INET, 3 /*SOCK_RAW*/, 0 /*IP*/);
            // The last error is read right after socket(), before any other native call can
            // overwrite it.
            int error = Native.getLastError();
            long handle = Pointer.nativeValue(s);
            // An invalid socket handle is all ones. It reads as -1 at full pointer width, or as
            // 0xffffffff when only 32 bits are set.
            if (s == null || handle == -1 || handle == 0xffffffffL)
                throw new RawException("raw socket refused", error);
            // A 16-byte IPv4 sockaddr_in. The port stays 0 for a raw socket. ip must be 4 bytes in
            // network order.
            byte[] sockaddr = new byte[16];
            sockaddr[0] = 2; // sin_family; the IPv4 address goes at offset 4
            System.arraycopy(ip, 0, sockaddr, 4, 4);
            // Receive-all mode needs the socket bound to one explicit local address first.
            if (lib.bind(s, sockaddr, sockaddr.length) != 0) {
                error = Native.getLastError();
                lib.closesocket(s);
                throw new RawException("raw socket bind refused", error);
            }
            // 250 ms read timeout, then receive-all mode.
            lib.setsockopt(s, SOL_SOCKET, SO_RCVTIMEO, new IntByReference(250), 4);
            if (lib.WSAIoctl(s, SIO_RCVALL, new IntByReference(1), 4, null, 0,
                    new IntByReference(), null, null) != 0) {
                error = Native.getLastError();
                lib.closesocket(s);
                throw new RawException("receive-all mode refused", error);
            }
            this.socket = s;
        }

        /**
         * Shares the lock with close(), so a close waits for a recv in progress, at most the 250
         * ms timeout.
         */
        synchronized byte[] next() throws IOException {
            if (closed) return null;
            int n = lib.recv(socket, buffer, buffer.length, 0);
            if (n > 0) return Arrays.copyOf(buffer, n);
            int error = Native.getLastError();
            // A timeout, a zero-length read or an oversized datagram all return null, so the
            // caller simply reads again.
            if (n == 0 || error == WSAETIMEDOUT || error == WSAEMSGSIZE) return null;
            throw new IOException("raw socket read failed with code " + error);
        }

        synchronized void close() {
            if (!closed) {
                closed = true;
                lib.closesocket(socket);
            }
        }
    }

    /** {port, owning pid} of every bound IPv4 UDP endpoint. */
    static List<int[]> boundUdpPorts() throws IOException {
        IpHlpApi lib = Native.loadLibrary("iphlpapi", IpHlpApi.class);
        IntByReference size = new IntByReference(0);
        int result = lib.GetExtendedUdpTable(null, size, false, AF_INET,
                UDP_TABLE_OWNER_PID, 0);
        // The table can grow between calls, so sizing is retried up to 4 times. For example, a
        // reported 4000 bytes gives a 5024-byte buffer.
        for (int attempt = 0; attempt < 4 && result == ERROR_INSUFFICIENT_BUFFER; attempt++) {
            Memory table = new Memory(size.getValue() + 1024); // the size asked for, with room to spare
            // Tells the call the size actually allocated, slack included.
            size.setValue((int) table.size());
            result = lib.GetExtendedUdpTable(table, size, false, AF_INET,
                    UDP_TABLE_OWNER_PID, 0);
            if (result == 0) return parseUdpTable(table.getByteArray(0, (int) table.size()));
        }
        throw new IOException("GetExtendedUdpTable failed with code " + result);
    }

    /** Reads a UDP owner-pid table into {port, owning pid} rows. */
    static List<int[]> parseUdpTable(byte[] table) {
        List<int[]> out = new ArrayList<>();
        if (table.length < 4) return out;
        // The row count is an unsigned DWORD. The loop also stops at the last whole 12-byte row,
        // so a short buffer is never overrun.
        long count = le(table, 0) & 0xffffffffL;
        for (int i = 0; i < count && 4 + (i + 1) * 12 <= table.length; i++) {
            // Rows start after the 4-byte count and take 12 bytes each, so row 2 starts at offset
            // 28.
            int row = 4 + i * 12; // dwLocalAddr, dwLocalPort, dwOwningPid
            // For example, bytes 0x13 0x88 give port 5000.
            int port = ((table[row + 4] & 0xff) << 8) | (table[row + 5] & 0xff); // network order, high byte first
            out.add(new int[]{port, le(table, row + 8)});
        }
        return out;
    }

    /**
     * Reads a 32-bit little-endian int, the native order of the table's count and pid.
     */
    private static int le(byte[] data, int pos) {
        return (data[pos] & 0xff) | ((data[pos + 1] & 0xff) << 8)
                | ((data[pos + 2] & 0xff) << 16) | ((data[pos + 3] & 0xff) << 24);
    }
}
