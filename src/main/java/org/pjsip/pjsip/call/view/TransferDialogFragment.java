/*
 * Shows a cancelable dialog that fills the screen and holds a ViewPager. The pages are the
 * fragments given to the constructor, served by a TransferPagerAdapter on this fragment's child
 * fragment manager. A cancel button dismisses the dialog. onStart sizes the window, after the base
 * class has set up the dialog.
 */
package org.pjsip.pjsip.call.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

import se.zalvanix.telemontage.tacerto.R;

/**
 * This class shows transfer dialog fragment
 */
public final class TransferDialogFragment extends DialogFragment {

    /**
     * Pages in display order; the adapter titles positions 0 and 1, and titles every later
     * position as the dial pad.
     */
    private final List<Fragment> fragments;

    public TransferDialogFragment(@NotNull List<? extends Fragment> fragments) {
        super();
        Intrinsics.checkNotNullParameter(fragments, "fragments");
        // Unchecked cast of the caller's list; the reference is stored and later handed to the
        // adapter without copying.
        this.fragments = (List<Fragment>) fragments;
    }

    /**
     * Dismisses the dialog; the clicked view is not used.
     */
    private static final void onCancelClick(@NotNull TransferDialogFragment fragment, @SuppressWarnings("unused") View it) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        fragment.dismiss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancelable, so the user can also close the dialog with back or by touching outside it.
        this.setCancelable(true);
    }

    @NotNull
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.transfer_dialog_view, container, false);
        ViewPager pager = v.findViewById(R.id.transfer_view_pager);
        Context context = this.requireContext();
        Intrinsics.checkNotNullExpressionValue(context, "this.requireContext()");
        // The child manager ties the page fragments to this dialog fragment rather than to the
        // host.
        FragmentManager childFragmentManager = this.getChildFragmentManager();
        Intrinsics.checkNotNullExpressionValue(childFragmentManager, "childFragmentManager");
        // A new adapter is built on each onCreateView, over the same fragment list.
        pager.setAdapter(new TransferPagerAdapter(context, childFragmentManager, fragments));
        Button cancelButton = v.findViewById(R.id.transfer_view_cancel_button);
        // The lambda passes this dialog to the static handler, which checks it for null before
        // dismissing.
        cancelButton.setOnClickListener(it -> onCancelClick(this, it));
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog can be null when the fragment has no dialog, so both lookups are guarded.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // The dialog window fills the screen on both axes.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }

    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        // Only defers to the base class; the pager and cancel button are already wired in
        // onCreateView.
        super.onViewCreated(view, savedInstanceState);
    }
}
