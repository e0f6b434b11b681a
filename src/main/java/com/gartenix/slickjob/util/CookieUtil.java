/*
 * Sets, reads and clears cookies on path "/", so each cookie is sent for every path of the site.
 * set marks the cookie HttpOnly and makes it either session-only or long-lived. remove sends an
 * expired cookie of the same name and path, but only when the request carries one.
 */
package com.gartenix.slickjob.util;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class CookieUtil {

    // 记住密码时的有效期，单位秒
    private static final int COOKIE_MAX_AGE = Integer.MAX_VALUE;
    private static final String COOKIE_PATH = "/";

    public static void set(HttpServletResponse response, String key, String value, boolean ifRemember) {
        // With ifRemember the max age is Integer.MAX_VALUE seconds, about 68 years. Without it the
        // max age is -1.
        Cookie cookie = new Cookie(key, value);
        cookie.setPath(COOKIE_PATH);
        cookie.setHttpOnly(true);
        // 不记住时为会话 cookie
        cookie.setMaxAge(ifRemember ? COOKIE_MAX_AGE : -1);
        response.addCookie(cookie);
    }

    public static String getValue(HttpServletRequest request, String key) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // Returns the first cookie with this name, or null when the request has none.
                if (cookie.getName().equals(key)) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    public static void remove(HttpServletRequest request, HttpServletResponse response, String key) {
        // Nothing is sent when the request has no such cookie.
        if (getValue(request, key) != null) {
            Cookie cookie = new Cookie(key, "");
            // The path must match the one used in set, or the browser keeps the original cookie.
            cookie.setPath(COOKIE_PATH);
            // Max age 0 tells the browser to delete the cookie at once.
            cookie.setMaxAge(0);
            response.addCookie(cookie);
        }
    }

}
