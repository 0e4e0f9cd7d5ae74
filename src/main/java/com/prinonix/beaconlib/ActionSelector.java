package com.prinonix.beaconlib;

/**
 * A container class to hold an action, defined by actionId, and the selector that should trigger the action
 */
class ActionSelector {
    String actionId;
    TBSelector selector;

    /**
     * Both values are stored as given, without null checks.
     */
    ActionSelector(String actionId, TBSelector selector) {
        this.actionId = actionId;
        this.selector = selector;
    }
}
