/*
 * Shows a bottom-sheet dial pad with twelve keys, 0 to 9, star and square, which all share one
 * click listener made in the constructor. A click is routed by view id through onDialPadClick to
 * appendDigit. That method adds the key's character to the input text view and then reports it to
 * the ChannelListener through onDigit. Because onCreateView finds the input view and wires the
 * keys, appendDigit depends on it having run first. The sheet's theme and dialog come from
 * ThemedBottomSheetFragment.
 */
package org.pjsip.pjsip.call.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.zalvanix.telemontage.tacerto.R;
import se.zalvanix.unified.api.ChannelListener;

/**
 * This class shows dialpad bottom sheet
 */
public final class DialPadBottomSheetFragment extends ThemedBottomSheetFragment {

    /**
     * Gets each key press as a one-character string, in the order the keys are pressed.
     */
    private final ChannelListener listener;
    /**
     * One instance serves all twelve keys, so adding a key needs both an id case in onDialPadClick
     * and a setOnClickListener call in onCreateView.
     */
    private final View.OnClickListener clickListener;
    /**
     * Null until onCreateView assigns it; appendDigit throws if it runs before that.
     */
    private TextView inputView;

    /**
     * Sets the input to the old text plus the new character, then reports only that character:
     * with "12" shown and "3" pressed, the view shows "123" and onDigit receives "3".
     */
    private void appendDigit(String digit) {
        TextView target = inputView;
        if (inputView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mInputView");
        }

        StringBuilder builder = new StringBuilder();
        TextView source = inputView;
        if (inputView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mInputView");
        }

        CharSequence text = source.getText();
        target.setText(builder.append(text).append(digit).toString());
        // Called after setText, once per key; the accumulated string stays only in the view.
        this.listener.onDigit(digit);
    }

    /**
     * Maps a key id to its character; the square key gives "#" and the star key "*". An id that is
     * not listed matches no case and nothing happens.
     */
    private static final void onDialPadClick(DialPadBottomSheetFragment fragment, View view) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        switch (view.getId()) {
            case R.id.dial_button_0:
                fragment.appendDigit("0");
                break;
            case R.id.dial_button_1:
                fragment.appendDigit("1");
                break;
            case R.id.dial_button_2:
                fragment.appendDigit("2");
                break;
            case R.id.dial_button_3:
                fragment.appendDigit("3");
                break;
            case R.id.dial_button_4:
                fragment.appendDigit("4");
                break;
            case R.id.dial_button_5:
                fragment.appendDigit("5");
                break;
            case R.id.dial_button_6:
                fragment.appendDigit("6");
                break;
            case R.id.dial_button_7:
                fragment.appendDigit("7");
                break;
            case R.id.dial_button_8:
                fragment.appendDigit("8");
                break;
            case R.id.dial_button_9:
                fragment.appendDigit("9");
                break;
            case R.id.dial_button_square:
                fragment.appendDigit("#");
                break;
            case R.id.dial_button_star:
                fragment.appendDigit("*");
        }

    }

    @NotNull
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // The view is returned unattached; the container only supplies layout parameters.
        View v = inflater.inflate(R.layout.call_dial_pad_view, container, false);
        View view = v.findViewById(R.id.dial_pad_input);
        Intrinsics.checkNotNullExpressionValue(view, "v.findViewById(R.id.dial_pad_input)");
        // Stored before any key is wired, so a key click after onCreateView returns finds the
        // field set.
        inputView = (TextView)view;
        view = v.findViewById(R.id.dial_button_0);
        View.OnClickListener digitListener = clickListener;
        view.setOnClickListener(digitListener);
        view = v.findViewById(R.id.dial_button_1);
        view.setOnClickListener(digitListener);
        view = v.findViewById(R.id.dial_button_2);
        view.setOnClickListener(digitListener);
        view = v.findViewById(R.id.dial_button_3);
        view.setOnClickListener(digitListener);
        view = v.findViewById(R.id.dial_button_4);
        view.setOnClickListener(digitListener);
        view = v.findViewById(R.id.dial_button_5);
        view.setOnClickListener(digitListener);
        view = v.findViewById(R.id.dial_button_6);
        view.setOnClickListener(digitListener);
        view = v.findViewById(R.id.dial_button_7);
        view.setOnClickListener(digitListener);
        view = v.findViewById(R.id.dial_button_8);
        view.setOnClickListener(digitListener);
        view = v.findViewById(R.id.dial_button_9);
        view.setOnClickListener(digitListener);
        view = v.findViewById(R.id.dial_button_star);
        view.setOnClickListener(digitListener);
        view = v.findViewById(R.id.dial_button_square);
        view.setOnClickListener(digitListener);
        return v;
    }

    public DialPadBottomSheetFragment(@NotNull ChannelListener listener) {
        super();
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listener = listener;
        this.clickListener = new View.OnClickListener() {
            public final void onClick(View it) {
                // The static handler receives this fragment as an explicit argument, which it
                // checks for null under the name this$0.
                DialPadBottomSheetFragment.onDialPadClick(DialPadBottomSheetFragment.this, it);
            }
        };
    }
}
