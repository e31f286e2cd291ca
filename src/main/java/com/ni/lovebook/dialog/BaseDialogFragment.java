/*
 * Common androidx DialogFragment base for the app's dialogs; it adds no behaviour.
 */
package com.ni.lovebook.dialog;

import androidx.fragment.app.DialogFragment;

public class BaseDialogFragment extends DialogFragment {
}
