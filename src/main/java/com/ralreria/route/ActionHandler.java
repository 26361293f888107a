package com.ralreria.route;

import android.content.Intent;
import android.support.v7.media.MediaRouter;

/**
 * Carries out one control action for a route controller. The result, or an error, goes to the
 * callback.
 */
public interface ActionHandler {
    void handle(Intent intent, MediaRouter.ControlRequestCallback callback);
}
