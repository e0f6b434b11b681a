/*
 * Implements application management on AppinfoDao, with ScheduleJobInfoDao used to delete an
 * application's jobs. Listing and counting pass their filters straight to the DAO. Creation fills
 * in a generated secret and timestamps before inserting. Removal and statistics run in Spring
 * transactions.
 */
package com.gartenix.slickjob.service.impl;

import cn.hutool.core.util.IdUtil;

import com.gartenix.slickjob.dao.AppinfoDao;
import com.gartenix.slickjob.dao.ScheduleJobInfoDao;
import com.gartenix.slickjob.pojo.AppInfo;
import com.gartenix.slickjob.service.AppInfoService;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.DigestUtils;

@Service
public class AppInfoServiceImpl implements AppInfoService {

    @Autowired
    private AppinfoDao appinfoDao;

    @Autowired
    ScheduleJobInfoDao scheduleJobInfoDao;

    @Override
    public List<AppInfo> appList(String appName, int start, int pageSize, Integer status,String author) {
        return appinfoDao.findPage(appName,start,pageSize,status,author);
    }

    @Override
    public Integer count(String appName, Integer status,String author) {
        return appinfoDao.count(appName,status,author);
    }

    @Override
    public void addAppInfo(AppInfo appinfo) {
        // The secret is the lowercase MD5 hex of the app name followed by a 32-character random
        // UUID without dashes, so it differs on every call even for the same name. Any secret set
        // by the caller is overwritten.
        appinfo.setAppSecret(DigestUtils.md5DigestAsHex((appinfo.getAppName()+ IdUtil.simpleUUID()).getBytes()));
        appinfo.setCreateTime(new Date());
        appinfo.setUpdateTime(new Date());
        appinfoDao.insertAppInfo(appinfo);
    }

    @Override
    public void appUpdate(AppInfo appinfo) {
        appinfoDao.appUpdate(appinfo);
    }

    /** 删除项目，并删除该项目下的任务，返回删除的任务数 */
    @Override
    @Transactional
    public int appRemove(Integer id) {
        // validate app
        AppInfo appInfo = appinfoDao.findById(id);
        // A missing app returns 0 without touching jobs, the same result as an app that had no
        // jobs.
        if (appInfo == null) {
            return 0;
        }
        // The app and its jobs are deleted in one transaction, so a runtime exception from the job
        // delete rolls back the app delete too.
        appinfoDao.appRemove(id);

        //删除job
        return scheduleJobInfoDao.deleteByAppId(id);
    }

    @Override
    @Transactional
    public Map<String, Object> appStatic(String author) {
        // selfNum filters only by author and onNum only by status 0, passing null for the other
        // filters. The three counts are separate queries.
        Map<String,Object> res = new HashMap<>();
        res.put("total",appinfoDao.count(null,null,null));
        res.put("selfNum",appinfoDao.count(null,null,author));
        res.put("onNum",appinfoDao.count(null,0,null));
        return res;
    }

}
