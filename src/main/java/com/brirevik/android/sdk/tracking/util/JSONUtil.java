/*
 * Converts objects to and from JSON text through one shared Jackson ObjectMapper. Jackson's
 * checked exceptions become unchecked RuntimeExceptions, so callers need no try blocks.
 */
package com.brirevik.android.sdk.tracking.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class JSONUtil {
    private static final ObjectMapper objectMapper = new ObjectMapper();

    public static String serialize(Object object) {
        try {
            return objectMapper.writeValueAsString(object);
        }
        catch (JsonProcessingException e) {
            throw new RuntimeException("Unable to serialize", e);
        }
    }

    public static <T> T deserialize(String json, Class<T> clazz) {
        try {
            return objectMapper.readValue(json, clazz);
        }
        catch (JsonProcessingException e) {
            throw new RuntimeException("Unable to deserialize", e);
        }
        catch (IOException e) {
            throw new RuntimeException("Unable to deserialize", e);
        }
    }

    /**
     * Takes a TypeReference so that generic targets such as Map<String, Object> keep their type
     * arguments, which a plain Class object cannot carry.
     */
    public static <T> T deserialize(String json, TypeReference<T> valueTypeRef) {
        try {
            return objectMapper.readValue(json, valueTypeRef);
        }
        catch (JsonProcessingException e) {
            throw new RuntimeException("Unable to deserialize", e);
        }
        catch (IOException e) {
            throw new RuntimeException("Unable to deserialize", e);
        }
    }
}
