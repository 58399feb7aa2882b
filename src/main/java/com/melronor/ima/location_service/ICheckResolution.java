/*
 * Callbacks for a location settings check: settings satisfied, or resolvable status.
 */
package com.melronor.ima.location_service;

import com.google.android.gms.common.api.Status;

public interface ICheckResolution {
        void resetLocation();
        void startResolutionForResult(Status status);
    }
