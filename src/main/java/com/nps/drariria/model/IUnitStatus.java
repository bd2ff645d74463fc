/*
 * Single-method callback that takes an error kind and a unit status together.
 */
package com.nps.drariria.model;

import com.nps.drariria.DraririaError;

/**
 * Answer of getUnitStatus: error is null on success.
 */
public interface IUnitStatus {
    void onResult(DraririaError error, UnitStatus unitStatus);
}
