/*
 * Builds this host's address and the given port as "ip:port" from the local host lookup; a failed
 * lookup becomes an unchecked IllegalStateException.
 */
package com.gartenix.slickjob.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetUtil {

    /**
     * 本机地址与端口，形如 ip:port
     */
    public static String getIpPort(int port) {
        try {
            return InetAddress.getLocalHost().getHostAddress() + ":" + port;
        } catch (UnknownHostException e) {
            throw new IllegalStateException("获取本机地址失败", e);
        }
    }

}
