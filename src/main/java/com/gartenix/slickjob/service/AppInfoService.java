/*
 * Declares the application service: paged listing and counting filtered by name, status and
 * author, creation, update, removal together with its jobs, and summary counts.
 */
package com.gartenix.slickjob.service;

import com.gartenix.slickjob.pojo.AppInfo;

import java.util.List;
import java.util.Map;

public interface AppInfoService {

	List<AppInfo> appList(String appName, int start, int pageSize, Integer status, String author);

	Integer count(String appName, Integer status, String author);

	void addAppInfo(AppInfo appinfo);

	void appUpdate(AppInfo appinfo);

	/**
	 * 删除app及其下的job
	 * @param id
	 */
	int appRemove(Integer id);

	Map<String, Object> appStatic(String author);
}
