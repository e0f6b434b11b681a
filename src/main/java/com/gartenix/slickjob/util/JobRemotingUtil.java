/*
 * Makes one JSON POST over HTTP and turns the peer's reply into a typed ReturnT. The request
 * object is encoded with GsonTool, and an optional access token goes in a custom header. The reply
 * body is decoded as ReturnT of the given content class. A non-200 status, an empty reply or any
 * exception each yields a FAIL_CODE result whose message carries the URL, so callers only need to
 * check the code.
 */
package com.gartenix.slickjob.util;

import com.gartenix.slickjob.common.ReturnT;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobRemotingUtil {
    private static final Logger logger = LoggerFactory.getLogger(JobRemotingUtil.class);

    public static final String SLICK_JOB_ACCESS_TOKEN = "SLICK-JOB-ACCESS-TOKEN";

    /**
     * 以 JSON 提交 body，返回对方的 ReturnT；任何失败都返回 500
     */
    public static <T> ReturnT<T> postBody(String url, String accessToken, int timeout, Object requestObj, Class<T> returnTargClassOfT) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // timeout is in seconds and limits each read; for example, 10 gives a 10000 ms read
            // limit. The connect limit is fixed at 3 s.
            connection.setReadTimeout(timeout * 1000);
            connection.setConnectTimeout(3 * 1000);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            connection.setRequestProperty("Accept-Charset", "application/json;charset=UTF-8");
            // A null or blank token sends no header at all.
            if (accessToken != null && accessToken.trim().length() > 0) {
                connection.setRequestProperty(SLICK_JOB_ACCESS_TOKEN, accessToken);
            }
            // The body is written and its stream closed before the status is requested, and that
            // request is what completes the exchange.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(GsonTool.toJson(requestObj).getBytes(StandardCharsets.UTF_8));
            }

            int statusCode = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, counts as a failure, and the
            // body is not read.
            if (statusCode != 200) {
                return new ReturnT<T>(ReturnT.FAIL_CODE, "slick-job remoting fail, StatusCode(" + statusCode + ") invalid. for url : " + url);
            }
            String resultJson;
            try (InputStream in = connection.getInputStream()) {
                resultJson = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // Gson returns null for an empty body, and the next check turns that into a failure
            // result.
            ReturnT<T> result = GsonTool.fromJson(resultJson, ReturnT.class, returnTargClassOfT);
            if (result == null) {
                return new ReturnT<T>(ReturnT.FAIL_CODE, "slick-job remoting fail, empty response. for url : " + url);
            }
            return result;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return new ReturnT<T>(ReturnT.FAIL_CODE, "slick-job remoting error(" + e.getMessage() + "), for url : " + url);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

}
