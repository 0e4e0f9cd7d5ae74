package com.prinonix.examples;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.BroadcastReceiver;
import android.content.BroadcastReceiver.PendingResult;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Android hands a receiver its broadcasts one at a time. Robolectric gives a receiver the pending
 * result of a broadcast when it queues the delivery, so a receiver with several broadcasts queued
 * (the code sends one ordered broadcast per action) would finish the wrong one. This shadow keeps
 * each receiver's pending results in order and hands each delivery its own.
 */
@Implements(BroadcastReceiver.class)
public class OneBroadcastAtATime extends ShadowBroadcastReceiver {
    @RealObject BroadcastReceiver realReceiver;
    private final LinkedList<PendingResult> queued = new LinkedList<PendingResult>();

    @Implementation
    public void setPendingResult(PendingResult result) {
        synchronized (queued) { queued.add(result); }
    }

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        PendingResult next;
        synchronized (queued) { next = queued.poll(); }
        reflector(ReceiverReflector.class, realReceiver).setPendingResult(next);
        super.onReceive(context, intent, abort);
    }

    @ForType(BroadcastReceiver.class)
    interface ReceiverReflector {
        @Direct
        void setPendingResult(PendingResult result);
    }
}
