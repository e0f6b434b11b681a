/*
 * Serves AppInfo records by group id from a 30-second cache, reading from the database through
 * AppinfoDao when an entry is missing or expired.
 */
package com.gartenix.slickjob.core.schedule.trigger;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.gartenix.slickjob.dao.AppinfoDao;
import com.gartenix.slickjob.pojo.AppInfo;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TaskGroup {



    private static Caffeine<Object, Object> caffeine = Caffeine.newBuilder()
            // 初始的缓存空间大小
            .initialCapacity(1)
            // 缓存的最大条数
            .maximumSize(50000)
            // 最后一次写入后经过固定时间过期
            .expireAfterWrite(30, TimeUnit.SECONDS);
    /**
     * Static, so getCachedTaskGroup reads the entries that getTaskGroup stored through the bean.
     */
    private static Cache<Integer, AppInfo> taskGroupCache = caffeine.build();

    @Autowired
    private AppinfoDao appInfoDao;

    public AppInfo getTaskGroup(Integer groupId) {
        AppInfo group = taskGroupCache.getIfPresent(groupId);
        // load from db
        if (group == null) {
            group = appInfoDao.findById(groupId);
            // A missing record is not cached, so each lookup of an unknown id queries the database
            // again.
            if (group != null) {
                taskGroupCache.put(groupId, group);
            }
        }
        return group;
    }

    /**
     * Never touches the database; returns null unless getTaskGroup has loaded the id within the
     * last 30 seconds.
     */
    public static AppInfo getCachedTaskGroup(Integer groupId) {
        return taskGroupCache.getIfPresent(groupId);
    }
}
