package org.pjsip.pjsip.call.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

import se.zalvanix.telemontage.tacerto.R;
import se.zalvanix.unified.api.ChannelListener;
import se.zalvanix.unified.model.UserInfo;

/**
 * This class shows the users page of the transfer dialog
 */
public final class TransferUsersFragment extends Fragment {

    /**
     * The caller's list, read when the view is created. Later changes come through updateUsers.
     */
    private final List<UserInfo> presences;
    /**
     * Gets the extension for a direct or attended transfer and the user id for wait.
     */
    private final ChannelListener listener;
    private UsersAdapter adapter;

    public TransferUsersFragment(@NotNull List<UserInfo> presences, @NotNull ChannelListener listener) {
        super();
        this.presences = presences;
        this.listener = listener;
    }

    @NotNull
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.transfer_users_fragment, container, false);
        ListView listView = v.findViewById(R.id.transfer_users_list_view);
        // This is a copy because updateUsers clears and refills the adapter's list. It is shallow,
        // so setActive also changes the caller's UserInfo objects.
        adapter = new UsersAdapter(requireContext(), new ArrayList<>(presences));
        listView.setAdapter(adapter);
        return v;
    }

    /**
     * Before the view exists there is nothing to update: the view reads the caller's list when it
     * is created.
     */
    public final void updateUsers(@NotNull List<UserInfo> list) {
        if (adapter != null) {
            adapter.updateUsers(list);
        }
    }

    /**
     * A user counts as busy when the status is one of the codes UserInfo exposes.
     */
    private static boolean isBusy(UserInfo user) {
        // The status is the receiver of equals, so getStatus must not return null.
        String status = user.getStatus();
        return status.equals(UserInfo.getCodeOne()) || status.equals(UserInfo.getCodeTwo())
                || status.equals(UserInfo.getCode8()) || status.equals(UserInfo.getCode9())
                || status.equals(UserInfo.getCode16()) || status.equals(UserInfo.getCode17());
    }

    private static String initials(UserInfo user) {
        // The first letter of the name and of the surname, upper-cased; an empty part is left out.
        // For example, "anna" and "berg" give "AB", and "" and "berg" give "B".
        String initials = "";
        if (!user.getName().isEmpty()) initials += user.getName().charAt(0);
        if (!user.getSurname().isEmpty()) initials += user.getSurname().charAt(0);
        return initials.toUpperCase();
    }

    private final class UsersAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final List<UserInfo> users;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        UsersAdapter(Context context, List<UserInfo> users) {
            this.inflater = LayoutInflater.from(context);
            this.users = users;
        }

        /**
         * The list is replaced on the main thread, where getCount and getView read it.
         */
        void updateUsers(List<UserInfo> list) {
            // The list is read when the post runs, not when updateUsers is called, so changes made
            // to it in between are shown.
            mainHandler.post(() -> {
                users.clear();
                users.addAll(list);
                notifyDataSetChanged();
            });
        }

        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public UserInfo getItem(int position) {
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so it does not follow a user across updates.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            CallViewHolder holder;
            // Only a freshly inflated row looks up its views; a recycled row takes them from its
            // tag.
            if (convertView == null) {
                view = inflater.inflate(R.layout.transfer_user_list_item, parent, false);
                holder = new CallViewHolder();
                holder.setTitle(view.findViewById(R.id.user_item_title));
                holder.setAvatar(view.findViewById(R.id.user_item_avatar));
                holder.setAvatarTextView(view.findViewById(R.id.user_item_avatar_text));
                holder.setButtonsLayout(view.findViewById(R.id.user_item_buttons_layout));
                holder.setDirectButton(view.findViewById(R.id.user_item_direct_button));
                holder.setAttendedButton(view.findViewById(R.id.user_item_attended_button));
                holder.setWaitCardView(view.findViewById(R.id.user_item_wait_card_view));
                holder.setWaitButton(view.findViewById(R.id.user_item_wait_button));
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (CallViewHolder) convertView.getTag();
            }

            UserInfo user = getItem(position);
            // Trimmed so that a missing surname leaves no trailing space: "Anna" and "" give
            // "Anna".
            holder.getTitle().setText((user.getName() + " " + user.getSurname()).trim());
            holder.getAvatarTextView().setText(initials(user));
            // Visibility is set both ways because recycled rows keep the previous user's state.
            holder.getButtonsLayout().setVisibility(user.isActive() ? View.VISIBLE : View.GONE);
            holder.getWaitCardView().setVisibility(isBusy(user) ? View.VISIBLE : View.GONE);
            // Listeners are set on every bind, replacing those of the recycled row's previous
            // user.
            holder.getDirectButton().setOnClickListener(it -> listener.onTransferDirect(user.getExtension()));
            holder.getAttendedButton().setOnClickListener(it -> listener.onTransferAttended(user.getExtension()));
            holder.getWaitButton().setOnClickListener(it -> listener.onPutOnWait(user.getId()));
            // Only the tapped user shows the transfer buttons; tapping it again hides them.
            view.setOnClickListener(it -> {
                for (UserInfo other : users) {
                    // Compared by reference: only the tapped object keeps its flag, and an equal
                    // but distinct UserInfo is reset too.
                    if (other != user) other.setActive(false);
                }
                user.setActive(!user.isActive());
                notifyDataSetChanged();
            });
            return view;
        }
    }
}
