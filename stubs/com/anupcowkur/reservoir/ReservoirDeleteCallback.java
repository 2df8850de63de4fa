/*
 * Stand-in for the Reservoir cache library (see Reservoir): the outcome of deleteAsync.
 */
package com.anupcowkur.reservoir;

public interface ReservoirDeleteCallback {
    void onSuccess();

    void onFailure(Exception e);
}
