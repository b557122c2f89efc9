/*
 * Turns an ApiRequestCode into a full endpoint address. Each instance fills a map from codes to
 * endpoint names and keeps the chosen code. getRequestUrl joins Constants.API_URL with the name
 * for that code, and getRequestCode lets a response handler tell which call it answers.
 */
package de.jalviria.subliminal.models;

import de.jalviria.subliminal.utils.ApiRequestCode;
import de.jalviria.subliminal.utils.Constants;

import java.util.HashMap;
import java.util.Map;

public class ApiRequest {

    /**
     * Rebuilt for every instance; several codes share one endpoint name, so the mapping is not
     * one-to-one.
     */
    private Map<ApiRequestCode, String> requestUrlCollection = new HashMap<>();
    private ApiRequestCode code;

    // Constructor
    public ApiRequest(ApiRequestCode req_sel) {
        // Set api request code for this instance
        code = req_sel;
        // Initialize request urls list
        requestUrlCollection.put(ApiRequestCode.NEWSLETTER_SIGNUP, "subscribeToNewsletter");
        requestUrlCollection.put(ApiRequestCode.UPDATE_SUBSCRIPTION, "updateUserData");
        requestUrlCollection.put(ApiRequestCode.GET_USER, "getUser");
        // LOGIN reuses the getUser endpoint, so a login and a user fetch give the same address and
        // differ only in their code.
        requestUrlCollection.put(ApiRequestCode.LOGIN, "getUser");
        requestUrlCollection.put(ApiRequestCode.PASS_RESET, "passwordReset");
        requestUrlCollection.put(ApiRequestCode.GET_ALL_USERS, "getAllUserData");
        requestUrlCollection.put(ApiRequestCode.CREATE_USER, "createUser");
        // Same endpoint name as UPDATE_SUBSCRIPTION.
        requestUrlCollection.put(ApiRequestCode.UPDATE_USER, "updateUserData");
        requestUrlCollection.put(ApiRequestCode.DELETE_USER, "deleteUser");
        requestUrlCollection.put(ApiRequestCode.NEW_VERIFICATION, "resendVerification");
        requestUrlCollection.put(ApiRequestCode.NEW_ANALYTICS, "updateAnalyticsEntry");
        requestUrlCollection.put(ApiRequestCode.GET_PURCHASES, "getUserPurchases");
        requestUrlCollection.put(ApiRequestCode.GET_ALL_PURCHASES, "getAllPurchaseData");
        requestUrlCollection.put(ApiRequestCode.NEW_PURCHASE, "newPurchase");
        requestUrlCollection.put(ApiRequestCode.GET_TICKETS, "getSupportTickets");
        requestUrlCollection.put(ApiRequestCode.NEW_TICKET, "newSupportTicket");
        requestUrlCollection.put(ApiRequestCode.EMPTY_DATABASE, "emptyDatabase");
    }

    // Get URL Address for the defined ApiRequestCode
    public String getRequestUrl() {
        // Plain concatenation: a code with no entry gives API_URL followed by the text null, since
        // HashMap.get returns null for a missing key.
        return(Constants.API_URL + requestUrlCollection.get(code));
    }

    // Get ApiRequestCode for this instance
    public ApiRequestCode getRequestCode() {
        return code;
    }
}
