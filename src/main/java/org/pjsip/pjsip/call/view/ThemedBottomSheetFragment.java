/*
 * Bottom-sheet fragment base whose dialog always uses the BottomSheetDialogTheme style, for
 * subclasses to inherit.
 */
package org.pjsip.pjsip.call.view;

import android.app.Dialog;
import android.os.Bundle;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.zalvanix.telemontage.tacerto.R;

/**
 * This class shows bottom sheet with adjusted theme
 */
public class ThemedBottomSheetFragment extends BottomSheetDialogFragment {

    @Override
    public int getTheme() {
        return R.style.BottomSheetDialogTheme;
    }

    @NotNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Passing getTheme() explicitly keeps the dialog on the same style that getTheme returns.
        return new BottomSheetDialog(this.requireContext(), this.getTheme());
    }
}
