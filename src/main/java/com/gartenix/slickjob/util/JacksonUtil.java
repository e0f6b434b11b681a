/*
 * Converts objects to and from JSON with Jackson and never throws: any error is logged and null is
 * returned, so callers must treat null as a failure.
 */
package com.gartenix.slickjob.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JacksonUtil {
    private static final Logger logger = LoggerFactory.getLogger(JacksonUtil.class);

    /**
     * A single mapper is shared by every call. With FAIL_ON_UNKNOWN_PROPERTIES off, JSON fields
     * that the target class lacks are skipped instead of failing the read.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static String writeValueAsString(Object obj) {
        try {
            return objectMapper.writeValueAsString(obj);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        // This line is reached only after a logged failure.
        return null;
    }

    public static <T> T readValue(String jsonStr, Class<T> clazz) {
        try {
            return objectMapper.readValue(jsonStr, clazz);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }

}
