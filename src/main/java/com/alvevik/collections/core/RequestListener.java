/*
 * Callback receiving a request's Label, passed as its metadata argument.
 */
package com.alvevik.collections.core;

import com.alvevik.collections.core.model.Label;

public interface RequestListener {

    void onRequestReceived(Label metadata);

}
