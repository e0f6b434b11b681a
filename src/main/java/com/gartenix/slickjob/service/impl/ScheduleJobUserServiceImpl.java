/*
 * Spring service that hands user paging, counting, creation, update and deletion directly to the
 * injected DAO. Only the password change adds logic: it loads the stored user by name, sets the
 * new password and update time, then saves the record. userList and userListCount take the same
 * username and role filters, so a paged view can pair a page with its total.
 */
package com.gartenix.slickjob.service.impl;

import com.gartenix.slickjob.dao.ScheduleJobUserDao;
import com.gartenix.slickjob.pojo.ScheduleJobUser;
import com.gartenix.slickjob.service.ScheduleJobUserService;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScheduleJobUserServiceImpl implements ScheduleJobUserService {

    @Autowired
    private ScheduleJobUserDao scheduleJobUserDao;

    @Override
    public List<ScheduleJobUser> userList(int start, int length, String username, int role) {
        // start and length select the page.
        return scheduleJobUserDao.userList(start, length, username, role);
    }

    @Override
    public int userListCount(String username, int role) {
        return scheduleJobUserDao.userListCount(username, role);
    }

    @Override
    public int createUser(ScheduleJobUser scheduleJobUser){
        return scheduleJobUserDao.createUser(scheduleJobUser);
    }

    @Override
	public void updateUser(ScheduleJobUser scheduleJobUser) {
		scheduleJobUserDao.updateUser(scheduleJobUser);
	}

    @Override
	public void deleteUser(int id) {
    	scheduleJobUserDao.deleteUser(id);
	}

    @Override
    public void updatePwd(String username, String password) {
        // The stored record is loaded first so that updateUser writes back its other fields as
        // they are.
        ScheduleJobUser existUser = this.scheduleJobUserDao.loadByUserName(username);
        existUser.setPassword(password);
        existUser.setUpdateTime(new Date());
        this.scheduleJobUserDao.updateUser(existUser);
    }
}
