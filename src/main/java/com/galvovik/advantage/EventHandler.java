/*
 * Callbacks an app implements to learn of an ad's load outcome, errors, closing, expanding,
 * resizing and other notifications.
 */
package com.galvovik.advantage;

import com.galvovik.advantage.util.ENUM;

/**
 * The publisher's listener for the events of an ad (Advantage.setEventHandler).
 */
public interface EventHandler {

    void adLoaded(Advantage adView, ENUM.LoadingStatus status);

    void adError(Advantage adView, String message);

    void adClosed(Advantage adView);

    void adExpanded(Advantage adView);

    void adResized(Advantage adView);

    void adNotify(Object object);
}
