package com.melronor.ima.util;

import android.graphics.drawable.Drawable;

/**
 * A round profile-picture drawable. ProfileFragmentEdit only declares a field of this type and
 * never makes one, so it has no members of its own.
 */
public abstract class RoundedAvatarDrawable extends Drawable {
}
