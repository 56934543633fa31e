/*
 * Sends datagrams to one configured server address from a socket bound to a system-chosen local
 * port, and receives replies on that same socket. The server address and receive timeout are kept
 * as fields and applied on each send or receive. Failures, including timeouts and lookup errors,
 * are swallowed and reported as null or false rather than thrown.
 */
package org.torlaren.net;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/*
 * UDP客户端套接字
 */
public class UDPClientSocket {
    private InetAddress servAddr = null;
    private int servPort = 0;
    private DatagramSocket sock = null;
    private int recvTimeout = 0;
    /**
     * 构造函数，设置服务器地址
     */
    public UDPClientSocket(String ipaddr, int port) {
        try {
            if (sock != null) return;
            // Binds to any free local port; replies from the server arrive on this port.
            sock = new DatagramSocket();
            setServer(ipaddr, port);
        } catch (Exception ex) {
            // On failure the socket is closed and the server target is cleared.
            if (sock != null) sock.close();
            servAddr = null;
            servPort = 0;
        }
    }
    /**
     * 关闭本套接字
     */
    public void close() {
        try {
            if (sock == null) return;
            sock.close();
        } catch (Exception ex) {
            return;
        }
    }
    /**
     * 从远程收UDP数据包
     */
    public byte[] recvPacket() {
        DatagramPacket packet = null;
        byte[] buf = null;
        int recvLen = 0;
        byte[] ret = null;
        int i = 0;
        try {
            if (sock == null) return null;
            // Only 1024 bytes are offered to the receive, so a longer datagram is delivered
            // truncated to that size.
            buf = new byte[1024];
            packet = new DatagramPacket(buf, buf.length);
            // The timeout is applied on every call, so setTimeout takes effect on the next
            // receive; 0 means wait indefinitely, and a timeout yields null.
            sock.setSoTimeout(recvTimeout);
            sock.receive(packet);
            recvLen = packet.getLength();
            ret = new byte[packet.getLength()];
            for (i = 0; i < recvLen; i++) {
                ret[i] = buf[i];
            }
            return ret;
        } catch (Exception ex) {
            return null;
        }
    }
    /**
     * 发送UDP数据包
     */
    public boolean sendPacket(byte[] buf, int len) {
        DatagramPacket newPacket = null;
        try {
            if (sock == null) return false;
            // A len larger than the array is clamped to the array size instead of failing.
            if (len <= buf.length) {
                newPacket = new DatagramPacket(buf, len, servAddr, servPort);
            } else {
                newPacket = new DatagramPacket(buf, buf.length, servAddr, servPort);
            }
            sock.send(newPacket);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
    /**
     * 设置服务器地址
     */
    public void setServer(String ipaddr, int port) {
        try {
            // Resolves either a literal address or a host name; if resolution fails, the previous
            // server address and port are kept.
            servAddr = InetAddress.getByName(ipaddr);
            servPort = port;
        } catch (Exception ex) {
            return;
        }
    }
    /**
     * 设置超时时间，单位毫秒
     */
    public void setTimeout(int timeout) {
        recvTimeout = timeout;
    }
}
