/*
 * Base callback whose run does nothing; callers override run to receive a value.
 */
package com.prinonix.beaconlib;

public class Callback<T>
{
    public void run(T parameter)
    {

    }
}
