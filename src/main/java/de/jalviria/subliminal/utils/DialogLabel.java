package de.jalviria.subliminal.utils;

/**
 * Messages SystemInfoDialog can show, and the actions of its main button.
 */
public enum DialogLabel {
    DEFAULT,
    MAIN_ERROR,
    SERVER_ERROR,
    NO_CONNECTION,
    NO_SERVER_CONNECTION,
    ACCOUNT_NOT_FOUND,
    TICKET_ERROR,
    NEWSLETTER_SUCCESS,
    PENDING,
    THANKYOU_PREMIUM,
    DELETE_ACCOUNT,
    PASS_RESET_SUCCESS,
    NEW_TICKET,
    SUBLIMINAL_INFO,
    NEW_VERIFICATION_SENT,
    VERIFICATION_SUCCESS,
    NO_ACCOUNT_SALE,
    UPDATED_MODULES,
    OPEN_DISCOVER
}
