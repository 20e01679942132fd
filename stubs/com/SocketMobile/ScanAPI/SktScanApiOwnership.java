/*
 * Stand-in for the ScanAPI ownership of a Bluetooth barcode scanner's SDK, which no reachable
 * registry serves. Ownership is granted to the one app that claims it: a claim by another app
 * while one holds it fails, naming the holder, and that claimant is told when ownership is released.
 * A new claim by the holding app takes it over, and the instance that had it is told to release.
 * Only registered instances are told anything.
 */
package com.SocketMobile.ScanAPI;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SktScanApiOwnership {
    public interface Notification {
        void onScanApiOwnershipChange(Context context, boolean release);

        void onScanApiOwnershipFailed(Context context, String firstNameWithOwnership);
    }

    private static SktScanApiOwnership owner;
    private static final List<SktScanApiOwnership> refused = new ArrayList<>();

    private final Notification notification;
    private final String name;
    private volatile Context context;

    public SktScanApiOwnership(Notification notification, String name) {
        this.notification = notification;
        this.name = name;
    }

    public void register(Context context) {
        this.context = context;
    }

    public void unregister() {
        synchronized (SktScanApiOwnership.class) {
            context = null;
            refused.remove(this);
        }
    }

    public void claimOwnership() {
        SktScanApiOwnership previous;
        boolean granted;
        synchronized (SktScanApiOwnership.class) {
            previous = owner;
            granted = previous == null || previous.name.equals(name);
            if (granted) {
                owner = this;
            } else if (!refused.contains(this)) {
                refused.add(this);
            }
        }
        if (!granted) {
            tell(this, false, previous.name);
        } else if (previous != null && previous != this) {
            tell(previous, true, null);
        }
    }

    public void releaseOwnership() {
        List<SktScanApiOwnership> waiting;
        synchronized (SktScanApiOwnership.class) {
            if (owner != this) {
                return;
            }
            owner = null;
            waiting = new ArrayList<>(refused);
            refused.clear();
        }
        for (SktScanApiOwnership claimant : waiting) {
            tell(claimant, false, null);
        }
    }

    /** Tells a registered instance: failed when holder is given, else release or regain. */
    private static void tell(SktScanApiOwnership to, boolean release, String holder) {
        Context context = to.context;
        if (context == null) {
            return;
        }
        if (holder != null) {
            to.notification.onScanApiOwnershipFailed(context, holder);
        } else {
            to.notification.onScanApiOwnershipChange(context, release);
        }
    }
}
