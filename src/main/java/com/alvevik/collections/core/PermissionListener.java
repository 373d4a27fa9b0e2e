/*
 * Callbacks fired when a custom field's permission is granted or revoked.
 */
package com.alvevik.collections.core;

import com.alvevik.collections.core.model.CustomField;

public interface PermissionListener {

    void onPermissionGranted(CustomField customField);

    void onPermissionRevoked(CustomField customField);
}
