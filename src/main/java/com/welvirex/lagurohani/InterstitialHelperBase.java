/*
 * Abstract base for interstitial ad helpers: subclasses report an ad state, readiness and load
 * status, and do the actual showing. The show method stores a caller's action and runs it before
 * the ad, after it, or later from onAdClosed or onAdFinished, depending on getAdState. Each of
 * these paths reports back through AdManager.onInterstitialHandled. The static fields are shared
 * by all helpers, and a single static receiver stores the broadcast current item when a Paused
 * broadcast arrives while a capture is pending.
 */
package com.welvirex.lagurohani;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    static boolean adShown;
    /**
     * Requests a one-time capture; the receiver clears it after storing the item from the next
     * Paused broadcast.
     */
    static boolean capturePending;
    static Context context;
    static AudioItem currentItem;
    /**
     * A single receiver shared by all helpers; null means none is registered.
     */
    private static AudioServiceReceiver audioReceiver;
    boolean enabled = true;
    /**
     * The action handed to show; it is cleared after it runs, so each stored action runs at most
     * once.
     */
    private Runnable pendingAction;

    /**
     * Registers only when no receiver exists, so repeated calls never stack receivers.
     */
    static void registerAudioReceiver(final Context context) {
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.welvirex.lagurohani.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, filter);
        }
    }

    /**
     * An IllegalArgumentException, thrown when the receiver isn't registered with this context, is
     * caught, and the reference is cleared either way so a later register call creates a fresh
     * receiver.
     */
    static void unregisterAudioReceiver(final Context context) {
        if (audioReceiver != null) {
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (final IllegalArgumentException e) {
                new StringBuilder().append("IllegalArgumentException calling unRegisterReceiver: ")
                        .append(e.getMessage());
                e.printStackTrace();
            }
            audioReceiver = null;
        }
    }

    protected abstract int getAdState();

    protected abstract boolean isReadyToShow(final Activity activity);

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * If tryShow fails, the action runs at once whatever the state. For example, with RUN_ON_CLOSE
     * and a successful show, nothing runs here, and onAdClosed runs the action later.
     */
    public final boolean show(final Activity activity, final Runnable action) {
        pendingAction = action;
        if (getAdState() == AdState.RUN_BEFORE_SHOW) {
            runPendingAction();
            AdManager.onInterstitialHandled();
        }
        final boolean shown = tryShow(activity);
        if (!shown || getAdState() == AdState.RUN_AFTER_SHOW) {
            runPendingAction();
            AdManager.onInterstitialHandled();
        }
        return shown;
    }

    protected abstract boolean isLoaded();

    protected abstract boolean tryShow(final Activity activity);

    protected abstract void load();

    protected void onDismissed() {

    }

    /**
     * With RUN_ON_CLOSE_OR_FINISH, whichever of close or finish comes first runs the action; the
     * null check in runPendingAction stops the second from repeating it.
     */
    protected final void onAdClosed() {
        if (getAdState() == AdState.RUN_ON_CLOSE || getAdState() == AdState.RUN_ON_CLOSE_OR_FINISH) {
            runPendingAction();
        }
        AdManager.onInterstitialHandled();
    }

    protected final void onAdFinished() {
        if (getAdState() == AdState.RUN_ON_CLOSE_OR_FINISH) {
            runPendingAction();
        }
        AdManager.onInterstitialHandled();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent == null || !"com.welvirex.lagurohani.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                return;
            }

            final String stateName = intent.getStringExtra("com.welvirex.lagurohani.extra.STATE");
            // The state extra must name a PlaybackState constant; valueOf throws on a null or
            // unknown name.
            switch (AudioService.PlaybackState.valueOf(stateName)) {
                case Paused:
                    if (capturePending) {
                        currentItem = intent.getParcelableExtra("com.welvirex.lagurohani.extra.CURRENT_ITEM");
                        capturePending = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
