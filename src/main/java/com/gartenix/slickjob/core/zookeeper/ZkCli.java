/*
 * Creates a ZkClient that uses one timeout value for both session and connection. Its serializer
 * writes any value as the UTF-8 bytes of String.valueOf and returns stored data as the raw byte
 * array, so callers decode it themselves. A helper takes the last segment of a node path.
 */
package com.gartenix.slickjob.core.zookeeper;

import java.nio.charset.StandardCharsets;

import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.exception.ZkMarshallingError;
import org.I0Itec.zkclient.serialize.ZkSerializer;

/**
 * 节点数据以 UTF-8 写入字符串，读出为 byte[]
 */
public class ZkCli extends ZkClient {

    public ZkCli(String zkServer, int timeout) {
        super(zkServer, timeout, timeout, new ZkSerializer() {
            @Override
            public byte[] serialize(Object data) throws ZkMarshallingError {
                // A null value is stored as null data rather than as the text "null".
                return data == null ? null : String.valueOf(data).getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public Object deserialize(byte[] bytes) throws ZkMarshallingError {
                return bytes;
            }
        });
    }

    /**
     * 顺序节点路径的最后一段，与 getChildren 返回的名称相同
     */
    public static String getSeqForEphemeralSequential(String path) {
        if (path == null) {
            return null;
        }
        // For example, "/locks/n0000000003" gives "n0000000003". A path without a slash is
        // returned whole, because lastIndexOf gives -1.
        return path.substring(path.lastIndexOf('/') + 1);
    }

}
