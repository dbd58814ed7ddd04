/*
 * Any key missing from the reply leaves its field null, or 0 for status, so readers have to
 * null-check before use.
 */
package com.quarolor.android.model;

import java.util.List;
import java.util.Map;

/**
 * A reply of the API, read with Gson (JSON keys map to the field names).
 */
public class ApiResponse {
    public int status;
    public String msg;
    public String session_token;
    public User user;
    public ApiSearch search;
    public Map<String, Object> data;
    public List<UserError> errors;
}
