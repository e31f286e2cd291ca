/*
 * Callbacks from the left menu that turn eye-protection mode on or off.
 */
package com.ni.lovebook.listener;

public interface LeftMenuListener {
    void openProtectEyeMode();

    void closeProtectEyeMode();
}
