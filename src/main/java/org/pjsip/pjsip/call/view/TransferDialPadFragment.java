/*
 * Dial pad page for transfers. The digit keys 0 to 9 append to the input and backspace removes the
 * last character. Two buttons read the entered number, clear the input and pass the number to the
 * ChannelListener as either a direct or an attended transfer. Those buttons sit in a layout that
 * appendDigit makes visible and clickable whenever it is not already visible, and that
 * deleteLastDigit hides and disables once the input becomes empty. Every view field is assigned in
 * onCreateView; the click handlers and helpers throw Kotlin's uninitialized-property exception if
 * they run before it. Unlike the bottom-sheet pad, single digits are not sent to the listener.
 */
package org.pjsip.pjsip.call.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.zalvanix.telemontage.tacerto.R;
import se.zalvanix.unified.api.ChannelListener;

/**
 * This class shows transfer dial pad fragment
 */
public final class TransferDialPadFragment extends Fragment {
    /**
     * Receives only a finished number, through onTransferDirect or onTransferAttended, never
     * single digits.
     */
    private final ChannelListener listener;
    /**
     * Null until onCreateView assigns it; each read re-checks it and throws under the name
     * mInputView.
     */
    private TextView inputView;
    /**
     * Holds the direct and attended buttons; its visibility follows whether the input has text.
     */
    private LinearLayout buttonsLayout;
    /**
     * The direct and attended buttons' clickable flags are switched together with the layout's
     * visibility.
     */
    private Button directButton;
    private Button attendedButton;
    /**
     * Shared by the ten digit keys and the backspace key.
     */
    private final View.OnClickListener clickListener;

    /**
     * The listener must be supplied at construction; the key handler built here calls back into
     * this instance.
     */
    public TransferDialPadFragment(@NotNull ChannelListener listener) {
        super();
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listener = listener;
        this.clickListener = new View.OnClickListener() {
            public final void onClick(View it) {
                // Digits go to appendDigit as ints, and backspace goes to deleteLastDigit. There
                // is no star or square key here, and an id that is not listed does nothing.
                switch(it.getId()) {
                    case R.id.dial_button_0:
                        TransferDialPadFragment.this.appendDigit(0);
                        break;
                    case R.id.dial_button_1:
                        TransferDialPadFragment.this.appendDigit(1);
                        break;
                    case R.id.dial_button_2:
                        TransferDialPadFragment.this.appendDigit(2);
                        break;
                    case R.id.dial_button_3:
                        TransferDialPadFragment.this.appendDigit(3);
                        break;
                    case R.id.dial_button_4:
                        TransferDialPadFragment.this.appendDigit(4);
                        break;
                    case R.id.dial_button_5:
                        TransferDialPadFragment.this.appendDigit(5);
                        break;
                    case R.id.dial_button_6:
                        TransferDialPadFragment.this.appendDigit(6);
                        break;
                    case R.id.dial_button_7:
                        TransferDialPadFragment.this.appendDigit(7);
                        break;
                    case R.id.dial_button_8:
                        TransferDialPadFragment.this.appendDigit(8);
                        break;
                    case R.id.dial_button_9:
                        TransferDialPadFragment.this.appendDigit(9);
                        break;
                    case R.id.dial_button_backspace:
                        TransferDialPadFragment.this.deleteLastDigit();
                }

            }
        };
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // Inflated unattached; the fragment framework adds the returned view to the container.
        View v = inflater.inflate(R.layout.transfer_dial_pad_fragment, container, false);
        View view = v.findViewById(R.id.dial_pad_input);
        Intrinsics.checkNotNullExpressionValue(view, "v.findViewById(R.id.dial_pad_input)");
        // Assigned before the keys and buttons are wired, so no handler can run with this field
        // still null.
        this.inputView = (TextView)view;
        view = v.findViewById(R.id.dial_button_0);
        View.OnClickListener digitListener = this.clickListener;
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
        view = v.findViewById(R.id.dial_button_backspace);
        // The backspace view is cast to ImageButton, so a different widget type under that id
        // throws ClassCastException.
        ImageButton backspaceButton = (ImageButton)view;
        backspaceButton.setOnClickListener(this.clickListener);
        view = v.findViewById(R.id.dial_pad_transfer_buttons_layout);
        Intrinsics.checkNotNullExpressionValue(view, "v.findViewById(R.id.dial_pad_transfer_buttons_layout)");
        // The layout and both buttons are stored so that appendDigit and deleteLastDigit can
        // change their visibility and clickability later.
        this.buttonsLayout = (LinearLayout)view;
        view = v.findViewById(R.id.dial_pad_direct_button);
        Intrinsics.checkNotNullExpressionValue(view, "v.findViewById(R.id.dial_pad_direct_button)");
        this.directButton = (Button)view;
        view = v.findViewById(R.id.dial_pad_attended_button);
        Intrinsics.checkNotNullExpressionValue(view, "v.findViewById(R.id.dial_pad_attended_button)");
        this.attendedButton = (Button)view;
        // The direct button was just assigned, so this check only guards the declared non-null
        // contract.
        Button button = this.directButton;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mDirectButton");
        }

        // The number is read before the input is cleared, because the other order would pass an
        // empty string. The direct button reports through onTransferDirect.
        button.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                TextView input = TransferDialPadFragment.this.inputView;
                if (TransferDialPadFragment.this.inputView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mInputView");
                }

                // Copied to a String here so the value survives the setText("") that follows.
                String number = input.getText().toString();
                TextView target = TransferDialPadFragment.this.inputView;
                if (TransferDialPadFragment.this.inputView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mInputView");
                }

                target.setText("");
                TransferDialPadFragment.this.listener.onTransferDirect(number);
            }
        });
        // The attended handler is wired the same way, on the second button.
        button = this.attendedButton;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mAttendedButton");
        }

        // Uses the same read-then-clear order as the direct button, but reports through
        // onTransferAttended.
        button.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                TextView input = TransferDialPadFragment.this.inputView;
                if (TransferDialPadFragment.this.inputView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mInputView");
                }

                // Same read-before-clear as the direct handler: "205" is passed on even though the
                // view is emptied first.
                String number = input.getText().toString();
                TextView target = TransferDialPadFragment.this.inputView;
                if (TransferDialPadFragment.this.inputView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mInputView");
                }

                target.setText("");
                TransferDialPadFragment.this.listener.onTransferAttended(number);
            }
        });
        return v;
    }

    /**
     * Appends the decimal text of the int: with "55" shown and digit 0, StringBuilder.append(int)
     * yields "550".
     */
    private void appendDigit(int digit) {
        TextView target = this.inputView;
        if (this.inputView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mInputView");
        }

        StringBuilder builder = new StringBuilder();
        TextView source = this.inputView;
        if (this.inputView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mInputView");
        }

        CharSequence text = source.getText();
        target.setText(builder.append(text).append(digit).toString());
        // The visibility test below reads the layout's current state instead of the text length,
        // so repeated digits leave it unchanged.
        LinearLayout layout = this.buttonsLayout;
        if (this.buttonsLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mButtonsLayout");
        }

        // The first digit shows the buttons and makes them clickable. Later digits skip this step
        // because the layout is already visible.
        if (layout.getVisibility() != View.VISIBLE) {
            // Reached only when the layout is not VISIBLE, whether it was INVISIBLE or GONE.
            layout = this.buttonsLayout;
            if (this.buttonsLayout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mButtonsLayout");
            }

            layout.setVisibility(View.VISIBLE);
            Button button = this.directButton;
            if (this.directButton == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mDirectButton");
            }

            // Re-enables clicks that deleteLastDigit turned off when the input was emptied.
            button.setClickable(true);
            button = this.attendedButton;
            if (this.attendedButton == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mAttendedButton");
            }

            button.setClickable(true);
        }

    }

    /**
     * Removes one character and then sets the buttons from the new length: "12" becomes "1" with
     * the buttons kept visible and clickable, while "1" becomes "" and hides and disables them.
     * With empty input it changes nothing.
     */
    private void deleteLastDigit() {
        TextView input = this.inputView;
        if (this.inputView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mInputView");
        }

        CharSequence text = input.getText();
        Intrinsics.checkNotNullExpressionValue(text, "mInputView.text");
        // Guards subSequence below, which would get an end index of -1 on empty text.
        boolean notEmpty = text.length() > 0;
        if (notEmpty) {
            TextView target = this.inputView;
            if (this.inputView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mInputView");
            }

            TextView source = this.inputView;
            if (this.inputView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mInputView");
            }

            CharSequence current = source.getText();
            Intrinsics.checkNotNullExpressionValue(current, "mInputView.text");
            TextView lengthSource = this.inputView;
            if (this.inputView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mInputView");
            }

            // subSequence(0, length - 1) drops exactly the last character; the length is re-read
            // from the same view, so it matches current.
            CharSequence shortened = current.subSequence(0, lengthSource.getText().length() - 1);
            target.setText(shortened.toString());
            input = this.inputView;
            if (this.inputView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mInputView");
            }

            // Re-read after setText so that the emptiness test sees the shortened text.
            text = input.getText();
            Intrinsics.checkNotNullExpressionValue(text, "mInputView.text");
            // When the last character is removed, the buttons become invisible and stop taking
            // clicks. INVISIBLE keeps the layout's space so the pad does not shift.
            boolean empty = text.length() == 0;
            if (empty) {
                LinearLayout layout = this.buttonsLayout;
                if (this.buttonsLayout == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mButtonsLayout");
                }

                layout.setVisibility(View.INVISIBLE);
                Button button = this.directButton;
                if (this.directButton == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mDirectButton");
                }

                button.setClickable(false);
                button = this.attendedButton;
                if (this.attendedButton == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mAttendedButton");
                }

                button.setClickable(false);
            } else {
                // Text remains, so the layout is set visible and the buttons clickable again, even
                // when they already are.
                LinearLayout layout = this.buttonsLayout;
                if (this.buttonsLayout == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mButtonsLayout");
                }

                layout.setVisibility(View.VISIBLE);
                Button button = this.directButton;
                if (this.directButton == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mDirectButton");
                }

                button.setClickable(true);
                button = this.attendedButton;
                if (this.attendedButton == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mAttendedButton");
                }

                button.setClickable(true);
            }
        }

    }
}
