package de.jalviria.subliminal.utils;

/**
 * Backend requests; ApiRequest maps each code to its endpoint.
 */
public enum ApiRequestCode {
    NEWSLETTER_SIGNUP,
    UPDATE_SUBSCRIPTION,
    GET_USER,
    LOGIN,
    PASS_RESET,
    GET_ALL_USERS,
    CREATE_USER,
    UPDATE_USER,
    DELETE_USER,
    NEW_VERIFICATION,
    NEW_ANALYTICS,
    GET_PURCHASES,
    GET_ALL_PURCHASES,
    NEW_PURCHASE,
    GET_TICKETS,
    NEW_TICKET,
    EMPTY_DATABASE
}
