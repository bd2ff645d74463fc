/*
 * Reported through IUnitStatus.onResult together with the unit status.
 */
package com.nps.drariria;

/**
 * Why an SDK request gave no answer: the server refused it, or it never reached the server.
 */
public enum DraririaError {
    INVALID_REQUEST,
    NETWORK_ERROR
}
