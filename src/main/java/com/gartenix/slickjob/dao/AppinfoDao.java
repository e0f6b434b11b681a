/*
 * MyBatis mapper for app records: a filtered page query with a matching count, insert, update,
 * lookup by id, removal and a full listing.
 */
package com.gartenix.slickjob.dao;

import com.gartenix.slickjob.pojo.AppInfo;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AppinfoDao {

    List<AppInfo> findPage(String appName, int start, int pageSize, Integer status, String author);

    int count(String appName, Integer status, String author);

    int insertAppInfo(AppInfo appInfo);

    int appUpdate(AppInfo appInfo);

    AppInfo findById(Integer id);

    int appRemove(Integer id);

    List<AppInfo> findAll();

}
