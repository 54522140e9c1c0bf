/*
 * Contract for items in a filter list: a name, optional extra text, and an image placed into an
 * ImageView with a callback.
 */
package com.zalrato.school.models;

import android.content.Context;
import android.widget.ImageView;

import com.zalrato.common.services.DEServiceFragment;

public interface iDEFilterItem {
    boolean hasImage();

    void putInImageView(final ImageView imageView, final DEServiceFragment.ServiceCallback callback);

    String getExtraInfo(Context context);

    String getName();

}
