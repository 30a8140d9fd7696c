/*
 * Holds the views of one call-user row: a title, an avatar image with a text view, a layout with
 * direct, attended and wait buttons, and a wait card. Every field starts null. Each getter copies
 * its field to a local and throws Kotlin's UninitializedPropertyAccessException naming the
 * property if the field is still null; otherwise it returns the view. So every view must be set
 * before it is read, and each setter rejects a null argument before storing it.
 */
package org.pjsip.pjsip.call.view;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/**
 * This class represents call user view holder
 */
final class CallViewHolder {
    /**
     * Fields are public, so code that reads them directly skips the getters' null check and can
     * get null.
     */
    @NotNull
    public TextView title;
    @NotNull
    public LinearLayout buttonsLayout;
    @NotNull
    public Button directButton;
    @NotNull
    public ImageView avatar;
    @NotNull
    public TextView avatarTextView;
    @NotNull
    public Button attendedButton;
    @NotNull
    public Button waitButton;
    @NotNull
    public CardView waitCardView;

    /**
     * Leaves all eight view fields null; nothing is usable until the matching setters have run.
     */
    public CallViewHolder() {}

    @NotNull
    public final Button getAttendedButton() {
        // Reading the field once into a local lets the null check and the return use the same
        // value.
        Button button = this.attendedButton;
        if (button == null) {
            // Throws rather than returning null to a caller whose result is declared not null; the
            // argument is the property name shown in the message.
            Intrinsics.throwUninitializedPropertyAccessException("attendedButton");
        }

        return button;
    }

    public final void setAttendedButton(@NotNull Button value) {
        // A null argument throws here, before the field is written, so a setter never puts a field
        // back to null.
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.attendedButton = value;
    }

    /**
     * Same null-guarded read as the other getters; the avatar image and its text view are set and
     * checked separately.
     */
    @NotNull
    public final ImageView getAvatar() {
        ImageView imageView = this.avatar;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("avatar");
        }

        return imageView;
    }

    public final void setAvatar(@NotNull ImageView value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.avatar = value;
    }

    @NotNull
    public final TextView getAvatarTextView() {
        TextView textView = this.avatarTextView;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("avatarTextView");
        }

        return textView;
    }

    public final void setAvatarTextView(@NotNull TextView value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.avatarTextView = value;
    }

    @NotNull
    public final LinearLayout getButtonsLayout() {
        LinearLayout layout = this.buttonsLayout;
        if (layout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("buttonsLayout");
        }

        return layout;
    }

    public final void setButtonsLayout(@NotNull LinearLayout value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.buttonsLayout = value;
    }

    @NotNull
    public final Button getDirectButton() {
        Button button = this.directButton;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("directButton");
        }

        return button;
    }

    public final void setDirectButton(@NotNull Button value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.directButton = value;
    }

    @NotNull
    public final TextView getTitle() {
        TextView textView = this.title;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("title");
        }

        return textView;
    }

    public final void setTitle(@NotNull TextView value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.title = value;
    }

    @NotNull
    public final Button getWaitButton() {
        Button button = this.waitButton;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("waitButton");
        }

        return button;
    }

    public final void setWaitButton(@NotNull Button value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.waitButton = value;
    }

    /**
     * The wait card has its own field and its own check, apart from the wait button.
     */
    @NotNull
    public final CardView getWaitCardView() {
        CardView cardView = this.waitCardView;
        if (cardView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("waitCardView");
        }

        return cardView;
    }

    public final void setWaitCardView(@NotNull CardView value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.waitCardView = value;
    }
}
