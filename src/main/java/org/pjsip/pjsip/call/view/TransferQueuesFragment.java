package org.pjsip.pjsip.call.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

import se.zalvanix.telemontage.tacerto.R;
import se.zalvanix.unified.api.ChannelListener;
import se.zalvanix.unified.model.QueueInfo;

/**
 * This class shows the queues page of the transfer dialog
 */
public final class TransferQueuesFragment extends Fragment {

    /**
     * The caller's list, read when the view is created. Later changes come through updateQueues.
     */
    private final List<QueueInfo> queues;
    /**
     * Gets the queue number when a queue's direct button is pressed.
     */
    private final ChannelListener listener;
    private QueuesAdapter adapter;

    public TransferQueuesFragment(@NotNull List<QueueInfo> queues, @NotNull ChannelListener listener) {
        super();
        this.queues = queues;
        this.listener = listener;
    }

    @NotNull
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.transfer_queues_fragment, container, false);
        ListView listView = v.findViewById(R.id.transfer_queues_list_view);
        // The adapter refills its list on each update, so it gets a copy and not the caller's list.
        adapter = new QueuesAdapter(requireContext(), new ArrayList<>(queues), listener);
        listView.setAdapter(adapter);
        // A tapped queue shows or hides its direct button.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The copy is shallow, so setSelected changes the QueueInfo that the caller's list
            // also holds.
            QueueInfo queue = adapter.getItem(position);
            queue.setSelected(!queue.isSelected());
            // Unlike the users page, other queues keep their selection, so several direct buttons
            // can show at once.
            adapter.notifyDataSetChanged();
        });
        return v;
    }

    /**
     * Before the view exists there is nothing to update: the view reads the caller's list when it
     * is created.
     */
    public final void updateQueues(@NotNull List<QueueInfo> list) {
        if (adapter != null) {
            adapter.updateQueues(list);
        }
    }
}
