/*
 * Binds libpcap, or Npcap's wpcap on Windows, through JNA and hands back raw link-layer frames one
 * at a time. open loads the library, picks a device from pcap_findalldevs, opens it live and
 * installs a UDP-only filter. openRaw opens a named device with no filter, and devices only lists
 * interfaces. Callers read linkType once, then call next in a loop until close, after which next
 * returns null.
 */
package com.rensavik.bhairava.bbta.listener;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** pcap access through libpcap or Npcap, bound by name through JNA. */
final class PcapNative {

    /**
     * JNA maps each method by name to the C function of the same name, so names and parameter
     * types must match the libpcap signatures.
     */
    interface Wpcap extends Library {
        int pcap_findalldevs(PointerByReference alldevs, byte[] errbuf);

        void pcap_freealldevs(Pointer alldevs);

        Pointer pcap_open_live(String device, int snaplen, int promisc, int toMs, byte[] errbuf);

        int pcap_datalink(Pointer handle);

        int pcap_compile(Pointer handle, Pointer program, String filter, int optimize, int netmask);

        int pcap_setfilter(Pointer handle, Pointer program);

        void pcap_freecode(Pointer program);

        int pcap_next_ex(Pointer handle, PointerByReference header, PointerByReference data);

        String pcap_geterr(Pointer handle);

        void pcap_close(Pointer handle);
    }

    /** A capture interface, as libpcap reports it. */
    static final class Device {
        final String name;
        final String description;
        final boolean loopback;
        /**
         * True only for non-loopback interfaces whose connection status bits do not say
         * disconnected, so a loopback interface is never active.
         */
        final boolean active;

        Device(String name, String description, boolean loopback, boolean active) {
            this.name = name;
            this.description = description;
            this.loopback = loopback;
            this.active = active;
        }
    }

    private static final int ERROR_BUFFER = 256;
    private static final int LOOPBACK_FLAG = 0x1;

    /**
     * Connection status bits of pcap_if.flags; 0x20 within them means disconnected, and every
     * other value there counts as up.
     */
    private static final int CONNECTION_MASK = 0x30;
    private static final int DISCONNECTED = 0x20;

    private final Wpcap lib;
    private final Pointer handle;
    private final int captureLengthOffset;
    /**
     * Volatile so a close from one thread is seen by another thread looping in next.
     */
    private volatile boolean closed;

    private PcapNative(Wpcap lib, Pointer handle) {
        this.lib = lib;
        this.handle = handle;
        // pcap_pkthdr starts with a struct timeval and caplen follows it; timeval is two 32-bit
        // fields on Windows (8 bytes) and two C longs elsewhere, e.g. 16 bytes on 64-bit Linux.
        this.captureLengthOffset = Platform.isWindows() ? 8 : 2 * Native.LONG_SIZE;
    }

    static PcapNative open(String libraryDir, String interfaceName) throws CaptureUnavailableException {
        String name = Platform.isWindows() ? "wpcap" : "pcap";
        if (libraryDir != null) {
            NativeLibrary.addSearchPath(name, libraryDir);
        }
        Wpcap lib = Native.loadLibrary(name, Wpcap.class);

        String device = chooseDevice(lib, interfaceName);

        byte[] error = new byte[ERROR_BUFFER];
        // 65535 keeps whole frames, 1 turns on promiscuous mode, and 250 is the read timeout in
        // milliseconds, after which pcap_next_ex can return 0 so next returns and the caller can
        // check its stop flag.
        Pointer handle = lib.pcap_open_live(device, 65535, 1, 250, error);
        if (handle == null) {
            throw new CaptureUnavailableException("cannot open capture interface " + device + ": "
                    + Native.toString(error));
        }

        // Room for the bpf_program struct that pcap_compile fills in; in the call below, 1 asks
        // for optimisation and -1 is the unknown-netmask value.
        Memory program = new Memory(32);
        // Plain udp matches only untagged frames, so the vlan clause keeps UDP carried in
        // 802.1Q-tagged frames too.
        String filter = "udp or (vlan and udp)";
        if (lib.pcap_compile(handle, program, filter, 1, -1) < 0) {
            // The error text is read before pcap_close, because it lives in the handle that close
            // frees.
            String message = lib.pcap_geterr(handle);
            lib.pcap_close(handle);
            throw new CaptureUnavailableException("cannot set the capture filter: " + message);
        }
        int set = lib.pcap_setfilter(handle, program);
        // pcap_setfilter keeps its own copy of the compiled filter, so the program is freed
        // whether or not setting it succeeded.
        lib.pcap_freecode(program);
        if (set < 0) {
            String message = lib.pcap_geterr(handle);
            lib.pcap_close(handle);
            throw new CaptureUnavailableException("cannot set the capture filter: " + message);
        }
        Log.info("pcap capture open on " + device);
        return new PcapNative(lib, handle);
    }

    private static Wpcap load(String libraryDir) {
        String name = Platform.isWindows() ? "wpcap" : "pcap";
        if (libraryDir != null) {
            NativeLibrary.addSearchPath(name, libraryDir);
        }
        return Native.loadLibrary(name, Wpcap.class);
    }

    /** Lists the capture interfaces libpcap knows about. */
    static java.util.List<Device> devices(String libraryDir) throws CaptureUnavailableException {
        Wpcap lib = load(libraryDir);
        PointerByReference list = new PointerByReference();
        byte[] error = new byte[ERROR_BUFFER];
        if (lib.pcap_findalldevs(list, error) != 0) {
            throw new CaptureUnavailableException("cannot list capture interfaces: "
                    + Native.toString(error));
        }
        java.util.List<Device> out = new java.util.ArrayList<>();
        try {
            // Each pcap_if entry begins with its next pointer, then name, description, addresses
            // and flags, hence the offsets of one, two and four pointer sizes.
            for (Pointer dev = list.getValue(); dev != null; dev = dev.getPointer(0)) {
                String name = dev.getPointer(Native.POINTER_SIZE).getString(0);
                Pointer descriptionPointer = dev.getPointer(2L * Native.POINTER_SIZE);
                String description = descriptionPointer == null ? "" : descriptionPointer.getString(0);
                int flags = dev.getInt(4L * Native.POINTER_SIZE);
                boolean loopback = (flags & LOOPBACK_FLAG) != 0;
                boolean up = !loopback && (flags & CONNECTION_MASK) != DISCONNECTED;
                out.add(new Device(name, description, loopback, up));
            }
        } finally {
            // The list is freed even when reading an entry throws, as long as one was returned.
            if (list.getValue() != null) {
                lib.pcap_freealldevs(list.getValue());
            }
        }
        return out;
    }

    /** Opens one capture interface raw, with no capture filter. */
    static PcapNative openRaw(String libraryDir, String device) throws CaptureUnavailableException {
        Wpcap lib = load(libraryDir);
        byte[] error = new byte[ERROR_BUFFER];
        Pointer handle = lib.pcap_open_live(device, 65535, 1, 250, error);
        if (handle == null) {
            throw new CaptureUnavailableException("cannot open capture interface " + device + ": "
                    + Native.toString(error));
        }
        return new PcapNative(lib, handle);
    }

    /**
     * Walks the whole list even after a match so the error can show every interface seen. With no
     * wanted name the first non-loopback interface wins; otherwise the first whose name equals or
     * contains wanted, or whose description contains it, ignoring case.
     */
    private static String chooseDevice(Wpcap lib, String wanted) throws CaptureUnavailableException {
        PointerByReference list = new PointerByReference();
        byte[] error = new byte[ERROR_BUFFER];
        if (lib.pcap_findalldevs(list, error) != 0) {
            throw new CaptureUnavailableException("cannot list capture interfaces: "
                    + Native.toString(error));
        }
        List<String> seen = new ArrayList<>();
        String chosen = null;
        try {
            for (Pointer dev = list.getValue(); dev != null; dev = dev.getPointer(0)) {
                String name = dev.getPointer(Native.POINTER_SIZE).getString(0);
                Pointer descriptionPointer = dev.getPointer(2L * Native.POINTER_SIZE);
                String description = descriptionPointer == null ? "" : descriptionPointer.getString(0);
                int flags = dev.getInt(4L * Native.POINTER_SIZE);
                seen.add(name + " (" + description + ")");
                if (chosen == null) {
                    if (wanted == null) {
                        if ((flags & LOOPBACK_FLAG) == 0) {
                            chosen = name;
                        }
                    } else if (name.equalsIgnoreCase(wanted)
                            || name.toLowerCase().contains(wanted.toLowerCase())
                            || description.toLowerCase().contains(wanted.toLowerCase())) {
                        chosen = name;
                    }
                }
            }
        } finally {
            if (list.getValue() != null) {
                lib.pcap_freealldevs(list.getValue());
            }
        }
        if (chosen == null) {
            throw new CaptureUnavailableException((wanted == null
                    ? "no capture interface found" : "capture interface not found: " + wanted)
                    + "; available: " + seen);
        }
        return chosen;
    }

    int linkType() {
        return lib.pcap_datalink(handle);
    }

    /**
     * Returns null when closed, on a read timeout, or when the captured length is outside 1 to
     * 65535; a negative pcap_next_ex result becomes an IOException carrying the library's error
     * text.
     */
    byte[] next() throws IOException {
        if (closed) {
            return null;
        }
        PointerByReference header = new PointerByReference();
        PointerByReference data = new PointerByReference();
        int result = lib.pcap_next_ex(handle, header, data);
        if (result == 0) {
            return null;
        }
        if (result < 0) {
            throw new IOException("capture stopped: " + lib.pcap_geterr(handle));
        }
        // The bytes behind data belong to libpcap and last only until the next read, so
        // getByteArray copies them out.
        int length = header.getValue().getInt(captureLengthOffset);
        if (length <= 0 || length > 65535) {
            return null;
        }
        return data.getValue().getByteArray(0, length);
    }

    /**
     * The flag turns a second close into a no-op instead of closing the handle twice.
     */
    void close() {
        if (!closed) {
            closed = true;
            lib.pcap_close(handle);
        }
    }
}
