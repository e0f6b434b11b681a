/*
 * Caches each group's registered address string for 10 seconds after it is written, and loads it
 * from ZookeeperDistribute on a miss.
 */
package com.gartenix.slickjob.core.schedule.trigger;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.gartenix.slickjob.core.schedule.distribute.ZookeeperDistribute;

import java.util.concurrent.TimeUnit;

public class RegisterAddress {




    private static Caffeine<Object, Object> caffeine = Caffeine.newBuilder()
            // 初始的缓存空间大小
            .initialCapacity(5)
            // 缓存的最大条数
            .maximumSize(50000)
            // 最后一次写入后经过固定时间过期
            .expireAfterWrite(10, TimeUnit.SECONDS);
    private static Cache<String, String> addressCache = caffeine.build();

    public static String getAddressList(String group) {

        String value = addressCache.getIfPresent(group);
        // load from zk
        if (value == null) {
            value = ZookeeperDistribute.getRegisterAddress(group );
            // A null lookup is not cached, so a group with no address queries ZooKeeper on every
            // call.
            if (value != null) {
                addressCache.put(group, value);
            }
        }
        return value;
    }

    /**
     * Overwrites any cached value and restarts its 10-second life; after that, a miss again
     * reloads from ZooKeeper.
     */
    public static void putAddressList(String group, String address) {
        addressCache.put(group, address);
    }

}
