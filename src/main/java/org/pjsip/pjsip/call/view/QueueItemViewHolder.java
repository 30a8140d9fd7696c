/*
 * Holds the views of one queue row: title, number, a members-available text, a direct button and a
 * direct card. Fields start null. Each getter throws Kotlin's UninitializedPropertyAccessException
 * naming the property while its field is null, and each setter rejects null, so each view must be
 * set before it is read.
 */
package org.pjsip.pjsip.call.view;

import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/**
 * This class represents view holder of queue item
 */
final class QueueItemViewHolder {

    /**
     * Public and initially null; reading the field directly bypasses the getter's check.
     */
    @NotNull
    public TextView title;
    @NotNull
    public TextView number;
    @NotNull
    public Button directButton;
    @NotNull
    public TextView membersAvailable;
    @NotNull
    public CardView directCardView;

    /**
     * Creates an empty holder with every view field null.
     */
    public QueueItemViewHolder() {}

    @NotNull
    public final TextView getTitle() {
        // One read into a local keeps the check and the return on the same value.
        TextView textView = this.title;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("title");
        }

        return textView;
    }

    public final void setTitle(@NotNull TextView value) {
        // Null throws here, before the field is written.
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.title = value;
    }

    @NotNull
    public final TextView getNumber() {
        TextView textView = this.number;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("number");
        }

        return textView;
    }

    public final void setNumber(@NotNull TextView value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.number = value;
    }

    @NotNull
    public final TextView getMembersAvailable() {
        TextView textView = this.membersAvailable;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("membersAvailable");
        }

        return textView;
    }

    public final void setMembersAvailable(@NotNull TextView value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.membersAvailable = value;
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

    /**
     * The direct card and the direct button are separate fields, each set and checked on its own.
     */
    @NotNull
    public final CardView getDirectCardView() {
        CardView cardView = this.directCardView;
        if (cardView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("directCardView");
        }

        return cardView;
    }

    public final void setDirectCardView(@NotNull CardView value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.directCardView = value;
    }
}
