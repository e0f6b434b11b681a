/*
 * Drives the admin's web endpoints end to end over HTTP through the base class's post and postJson
 * helpers, which return the decoded reply as a map. Each test checks the reply's code and content
 * and also reads the database through jdbc to confirm the stored effect. The session lives in the
 * HTTP client's cookies: replacing client drops it, and logging in as another user replaces it, so
 * tests call loginAndStartExecutor before acting as the admin again. Names come from unique, so
 * repeated runs do not collide on existing users or apps.
 */
package com.gartenix.slickjob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.http.HttpClient;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The admin's web jobs, called over HTTP as a client of the API.
 */
class AdminWebTest extends SlickJobTestBase {

    /**
     * Checks the health answer, rejected logins, and what a fresh plain user may and may not call.
     */
    @Test
    void healthLoginAndPermissions() throws Exception {
        assertEquals("health", post("/health").get("content"));
        // A wrong password and an empty user name are both refused with code 500, not 401.
        assertEquals(500, post("/login", "userName", "admin", "password", "wrong").get("code"));
        assertEquals(500, post("/login", "userName", "", "password", "123456").get("code"));

        String name = unique("user");
        // role 0 creates an ordinary user with no app permission set, which the getJobsByApp check
        // below relies on.
        assertEquals(200, postJson("/user/add", Map.of("username", name, "password", "pass1234", "role", 0)).get("code"));

        // A new client with an empty CookieManager carries no session, so the next calls are
        // unauthenticated and get 401.
        client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        assertEquals(401, post("/app/appList").get("code"));
        assertEquals(401, post("/jobinfo/pageList", "triggerStatus", "-1").get("code"));

        // The login stores the session cookie in the new client, so the calls that follow run as
        // the plain user.
        assertEquals(200, post("/login", "userName", name, "password", "pass1234").get("code"));
        assertEquals(200, post("/app/appList").get("code"));
        // The plain user may list apps, but the user list is refused with 403.
        assertEquals(403, post("/user/userList").get("code"));
        // the user holds no app, so no app's jobs are listed for it
        assertNotEquals(200, post("/jobinfo/getJobsByApp", "jobGroup", String.valueOf(appId)).get("code"));
        assertNotEquals(200, post("/jobinfo/pageList", "triggerStatus", "-1", "jobGroup", String.valueOf(appId)).get("code"));
        assertEquals(200, post("/logout").get("code"));
    }

    /**
     * Covers the rules for adding users, a listing that hides the password, updates with and
     * without a password, password changes, and removal, switching sessions between the new user
     * and the admin.
     */
    @Test
    @SuppressWarnings("unchecked")
    void userJobs() throws Exception {
        // This add must fail with exactly 500; the duplicate add below only has to not succeed, so
        // any code other than 200 passes.
        assertEquals(500, postJson("/user/add", Map.of("username", "abc", "password", "pass1234")).get("code"));
        String name = unique("user");
        assertEquals(200, postJson("/user/add", Map.of("username", name, "password", "pass1234", "role", 0)).get("code"));
        assertNotEquals(200, postJson("/user/add", Map.of("username", name, "password", "pass1234")).get("code"));

        // The unique name must match exactly one user, and that row's id is used later for
        // removal.
        Map<String, Object> page = post("/user/userList", "username", name, "role", "-1");
        assertEquals(1, page.get("total"));
        Map<String, Object> user = ((List<Map<String, Object>>) page.get("content")).get(0);
        // The listing must not expose the password field.
        assertNull(user.get("password"));

        // update without a password keeps it, and sets the permission
        assertEquals(200, postJson("/user/update", Map.of("username", name, "role", 0, "permission", "7")).get("code"));
        // The stored permission is read straight from the table, because the reply does not show
        // it.
        assertEquals("7", jdbc.queryForObject("SELECT permission FROM schedule_job_user WHERE username = ?", String.class, name));
        // The original password still logs in, which shows that the update without a password left
        // it unchanged.
        assertEquals(200, post("/login", "userName", name, "password", "pass1234").get("code"));

        // Logged in as the user, updatePwd with the user's own name makes the old password fail
        // and the new one work.
        assertEquals(200, post("/user/updatePwd", "username", name, "password", "newpass1").get("code"));
        assertEquals(500, post("/login", "userName", name, "password", "pass1234").get("code"));
        assertEquals(200, post("/login", "userName", name, "password", "newpass1").get("code"));

        // This restores the admin session that the next step needs.
        loginAndStartExecutor();
        // an admin's updatePwd sets the named user's password, not its own
        assertEquals(200, post("/user/updatePwd", "username", name, "password", "123456").get("code"));
        assertEquals(200, post("/login", "userName", name, "password", "123456").get("code"));
        // The login just above replaced the admin session, so the admin session is restored before
        // the removals.
        loginAndStartExecutor();
        int adminId = jdbc.queryForObject("SELECT id FROM schedule_job_user WHERE username = 'admin'", Integer.class);
        // The admin account itself cannot be removed, and the attempt yields 500.
        assertEquals(500, post("/user/remove", "id", String.valueOf(adminId)).get("code"));
        // Removal takes the numeric id from the earlier listing; the count query then confirms the
        // row is gone.
        assertEquals(200, post("/user/remove", "id", user.get("id").toString()).get("code"));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM schedule_job_user WHERE username = ?", Integer.class, name));
    }

    /**
     * Creates an app, updates only its status, compares the statistics with direct counts, and
     * checks that removing the app also deletes its jobs.
     */
    @Test
    @SuppressWarnings("unchecked")
    void appJobs() throws Exception {
        String name = unique("app");
        assertEquals(200, post("/app/appAdd", "appName", name, "remark", "first").get("code"));
        Map<String, Object> page = post("/app/appList", "appName", name);
        assertEquals(1, page.get("total"));
        Map<String, Object> app = ((List<Map<String, Object>>) page.get("content")).get(0);
        // The logged-in admin is recorded as the app's author.
        assertEquals("admin", app.get("author"));
        String id = app.get("id").toString();

        // fields left at the controller's defaults stay as they were
        assertEquals(200, post("/app/appUpdate", "id", id, "status", "1").get("code"));
        Map<String, Object> updated = jdbc.queryForMap("SELECT app_name, remark, status FROM app_info WHERE id = ?", Integer.valueOf(id));
        assertEquals(name, updated.get("app_name"));
        assertEquals("first", updated.get("remark"));
        // The status of 1 is stored, so a listing filtered on status 0 no longer returns this app.
        assertEquals(1, updated.get("status"));
        assertEquals(0, post("/app/appList", "appName", name, "status", "0").get("total"));

        // appStatic's total must equal all app rows, and its onNum must equal the rows with status
        // 0.
        Map<String, Object> stat = (Map<String, Object>) post("/app/appStatic").get("content");
        int total = jdbc.queryForObject("SELECT COUNT(*) FROM app_info", Integer.class);
        assertEquals(total, stat.get("total"));
        assertEquals(jdbc.queryForObject("SELECT COUNT(*) FROM app_info WHERE status = 0", Integer.class), stat.get("onNum"));

        // The cron cannot fire while the test runs, so the job exists only to be removed together
        // with the app.
        Map<String, Object> job = job("BEAN", "demoJobHandler", "0 0 0 1 1 ? 2099");
        job.put("appId", Integer.valueOf(id));
        int jobId = addJob(job);
        assertEquals(200, post("/app/appRemove", "id", id).get("code"));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM app_info WHERE id = ?", Integer.class, Integer.valueOf(id)));
        // The job row is gone too, so removing an app takes its jobs with it.
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM schedule_job_info WHERE id = ?", Integer.class, jobId));
    }

    /**
     * Covers the enum lists, add validation, update, filtering, start and stop, listing by app,
     * and removal of one job.
     */
    @Test
    @SuppressWarnings("unchecked")
    void jobInfoJobs() throws Exception {
        // index returns the enum names as lists keyed by the enum class name.
        Map<String, Object> index = (Map<String, Object>) post("/jobinfo/index").get("content");
        assertTrue(((List<String>) index.get("ExecutorRouteStrategyEnum")).contains("BUSYOVER"));
        assertTrue(((List<String>) index.get("GlueTypeEnum")).contains("GLUE_SHELL"));

        // An unparseable cron, an empty handler for a BEAN job and a child id with no job behind
        // it are each rejected with 500.
        Map<String, Object> bad = job("BEAN", "demoJobHandler", "not a cron");
        assertEquals(500, postJson("/jobinfo/add", bad).get("code"));
        assertEquals(500, postJson("/jobinfo/add", job("BEAN", "", "0 0 0 1 1 ? 2099")).get("code"));
        Map<String, Object> orphan = job("BEAN", "demoJobHandler", "0 0 0 1 1 ? 2099");
        orphan.put("childJobId", "999999999");
        assertEquals(500, postJson("/jobinfo/add", orphan).get("code"));

        Map<String, Object> job = job("BEAN", "demoJobHandler", "0 0 0 1 1 ? 2099");
        int jobId = addJob(job);
        // update reuses the same map with the new id added; the changed cron must be stored
        // exactly as given.
        job.put("id", jobId);
        job.put("jobDescription", "renamed " + jobId);
        job.put("jobCron", "0 0 1 1 1 ? 2099");
        assertEquals(200, postJson("/jobinfo/update", job).get("code"));
        assertEquals("0 0 1 1 1 ? 2099", jdbc.queryForObject("SELECT job_cron FROM schedule_job_info WHERE id = ?", String.class, jobId));

        // The renamed description contains the job id, so the filter matches only this job.
        Map<String, Object> page = post("/jobinfo/pageList", "triggerStatus", "-1", "jobDesc", "renamed " + jobId);
        assertEquals(1, page.get("total"));

        assertEquals(200, post("/jobinfo/start", "id", String.valueOf(jobId)).get("code"));
        // After start the stored status is 0, and pageList with triggerStatus 0 finds the job;
        // after stop the status is 1.
        assertEquals(0, jdbc.queryForObject("SELECT status FROM schedule_job_info WHERE id = ?", Integer.class, jobId));
        assertEquals(1, post("/jobinfo/pageList", "triggerStatus", "0", "jobDesc", "renamed " + jobId).get("total"));
        assertEquals(200, post("/jobinfo/stop", "id", String.valueOf(jobId)).get("code"));
        assertEquals(1, jdbc.queryForObject("SELECT status FROM schedule_job_info WHERE id = ?", Integer.class, jobId));

        // The job was added to the default test app, so it must appear among that app's jobs.
        List<Map<String, Object>> byApp = (List<Map<String, Object>>) post("/jobinfo/getJobsByApp", "jobGroup", String.valueOf(appId)).get("content");
        assertTrue(byApp.stream().anyMatch(item -> Integer.valueOf(jobId).equals(item.get("id"))));

        assertEquals(200, post("/jobinfo/remove", "id", String.valueOf(jobId)).get("code"));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM schedule_job_info WHERE id = ?", Integer.class, jobId));
    }

    /**
     * A cron that fires every 5 seconds yields a list of exactly five upcoming times; a malformed
     * cron yields 500.
     */
    @Test
    @SuppressWarnings("unchecked")
    void nextTriggerTime() throws Exception {
        Map<String, Object> good = post("/jobinfo/nextTriggerTime", "scheduleType", "CRON", "scheduleCron", "0/5 * * * * ?");
        assertEquals(5, ((List<String>) good.get("content")).size());
        assertEquals(500, post("/jobinfo/nextTriggerTime", "scheduleType", "CRON", "scheduleCron", "bad cron").get("code"));
    }
}
