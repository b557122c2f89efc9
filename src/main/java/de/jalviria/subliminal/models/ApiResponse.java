/*
 * Bundles the ApiRequest that was sent with the raw response text and status code it got back, so
 * a handler can branch on getRequest().getRequestCode().
 */
package de.jalviria.subliminal.models;

import android.graphics.drawable.Drawable;

public class ApiResponse {

    private ApiRequest request;
    private String response;
    private int statuscode;

    // Constructor
    public ApiResponse(ApiRequest apiRequest, String response, int statuscode) {
        this.request = apiRequest;
        this.response = response;
        this.statuscode = statuscode;
    }

    public ApiRequest getRequest() {return request;}

    public String getResponse() {return response;}

    public int getStatusCode() {return statuscode;}

    private Drawable logo;
    private String app;
    private int format = 0;
}
