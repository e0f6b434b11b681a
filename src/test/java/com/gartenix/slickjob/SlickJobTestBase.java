/*
 * Base class for integration tests that drive the admin over HTTP and check its database directly.
 * Before each test it logs in with a new cookie-keeping client. On the first test only, it makes
 * sure the test app row exists, reads that row's id and secret, puts them in system properties and
 * starts the example executor context from them. Subclasses build job maps with job, register them
 * through addJob, and poll logCount inside waitFor until log rows appear. The executor context,
 * app id and secret are static, so every later test in the JVM reuses them.
 */
package com.gartenix.slickjob;

import com.fasterxml.jackson.databind.ObjectMapper;

import example.ExampleExecutor;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The admin runs on port 18080 against the real MariaDB and ZooKeeper; the example executor, app "test-app",
 * runs on 19999 in the same JVM, with that app's secret as its access token.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = "server.port=18080")
public abstract class SlickJobTestBase {

    protected static final String ADMIN = "http://127.0.0.1:18080";
    protected static final String EXECUTOR_ADDRESS = "127.0.0.1:19999";
    protected static final String APP_NAME = "test-app";
    protected static final ObjectMapper JSON = new ObjectMapper();

    protected static AnnotationConfigApplicationContext executorContext;
    protected static int appId;
    protected static String appSecret;

    @Autowired
    protected JdbcTemplate jdbc;

    protected HttpClient client;

    @BeforeEach
    void loginAndStartExecutor() throws Exception {
        // Each test gets a new client with its own CookieManager, which keeps the session cookie
        // from /login and sends it with every later post and postJson call.
        client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        Map<String, Object> login = post("/login", "userName", "admin", "password", "123456");
        // The code is compared as an Integer, which is how Jackson maps a small JSON number, so a
        // missing or non-numeric code also fails the login.
        if (!Integer.valueOf(200).equals(login.get("code"))) {
            throw new IllegalStateException("admin login failed: " + login);
        }
        if (executorContext == null) {
            // The app is created through the admin only when no row has this name, so repeated
            // runs against the same database reuse the existing app.
            if (jdbc.queryForObject("SELECT COUNT(*) FROM app_info WHERE app_name = ?", Integer.class, APP_NAME) == 0) {
                post("/app/appAdd", "appName", APP_NAME);
            }
            // MIN(id) picks a single row even when several rows share the name.
            appId = jdbc.queryForObject("SELECT MIN(id) FROM app_info WHERE app_name = ?", Integer.class, APP_NAME);
            appSecret = jdbc.queryForObject("SELECT app_secret FROM app_info WHERE id = ?", String.class, appId);
            // The properties must be set before the context is built, because
            // ExampleExecutor.Config reads them while it creates its executor bean.
            System.setProperty("slick.job.appName", APP_NAME);
            System.setProperty("slick.job.accessToken", appSecret);
            System.setProperty("slick.job.port", "19999");
            executorContext = new AnnotationConfigApplicationContext(ExampleExecutor.Config.class);
        }
    }

    /**
     * form holds name and value pairs in turn, and only the values are URL-encoded. For example,
     * ("userName", "admin", "password", "123456") becomes userName=admin&password=123456. An odd
     * length throws at form[i + 1].
     */
    protected Map<String, Object> post(String path, String... form) throws Exception {
        StringJoiner body = new StringJoiner("&");
        for (int i = 0; i < form.length; i += 2) {
            body.add(form[i] + "=" + URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        }
        return send(HttpRequest.newBuilder(URI.create(ADMIN + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build());
    }

    protected Map<String, Object> postJson(String path, Object body) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(ADMIN + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body))).build());
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> send(HttpRequest request) throws Exception {
        // The HTTP status is ignored, and readValue throws unless the body is a JSON object.
        String response = client.send(request, HttpResponse.BodyHandlers.ofString()).body();
        return JSON.readValue(response, Map.class);
    }

    protected static String unique(String prefix) {
        // The result is the prefix followed by the first 8 characters of a random UUID.
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Adds a CRON job of the test app and returns its id.
     */
    protected int addJob(Map<String, Object> job) throws Exception {
        Map<String, Object> result = postJson("/jobinfo/add", job);
        if (!Integer.valueOf(200).equals(result.get("code"))) {
            throw new IllegalStateException("add job failed: " + result);
        }
        // The new id comes back as a string in content, so a non-string value fails the cast.
        return Integer.parseInt((String) result.get("content"));
    }

    protected Map<String, Object> job(String glueType, String handler, String cron) {
        Map<String, Object> job = new java.util.HashMap<>();
        job.put("appId", appId);
        job.put("jobDescription", unique("job-"));
        job.put("author", "admin");
        job.put("scheduleType", "CRON");
        job.put("jobCron", cron);
        job.put("glueType", glueType);
        job.put("jobHandler", handler);
        job.put("loadBalanceStrategy", "FIRST");
        job.put("executorBlockStrategy", "SERIAL_EXECUTION");
        return job;
    }

    /**
     * Waits up to the given seconds for the condition.
     */
    protected static boolean waitFor(int seconds, Supplier<Boolean> condition) throws InterruptedException {
        // Multiplying by 1000L keeps the sum in long arithmetic, so a large seconds value cannot
        // overflow int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(condition.get())) {
                return true;
            }
            Thread.sleep(200);
        }
        // One last check after the deadline still counts a condition that became true during the
        // final sleep.
        return Boolean.TRUE.equals(condition.get());
    }

    protected int logCount(int jobId, String triggerType) {
        // The count is read once with no waiting, so callers wrap it in waitFor.
        return jdbc.queryForObject("SELECT COUNT(*) FROM schedule_job_log WHERE job_id = ? AND trigger_type = ?",
                Integer.class, jobId, triggerType);
    }
}
