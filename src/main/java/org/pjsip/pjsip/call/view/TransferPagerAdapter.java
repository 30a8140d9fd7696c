/*
 * Feeds the transfer dialog's ViewPager from a list of fragments given at construction. The page
 * count is the list size, each position returns that list entry, and tab titles come from string
 * resources chosen by position.
 */
package org.pjsip.pjsip.call.view;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

import se.zalvanix.telemontage.tacerto.R;

/**
 * This class shows transfer view pager
 */
public final class TransferPagerAdapter extends FragmentPagerAdapter {

    private final Context context;
    /**
     * Stored as given, not copied; it is the same list the dialog holds.
     */
    private final List<Fragment> fragments;

    @Override
    public int getCount() {
        return this.fragments.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // Positions 0 and 1 get the users and queues titles; any other position, such as 2 in a
        // three-page list, gets the dial pad title.
        String title;
        switch(position) {
            case 0:
                title = this.context.getString(R.string.users);
                break;
            case 1:
                title = this.context.getString(R.string.queues);
                break;
            default:
                title = this.context.getString(R.string.dialpad);
        }

        return title;
    }

    @NotNull
    @Override
    public Fragment getItem(int position) {
        // Returns the stored instance; FragmentPagerAdapter calls this only when no fragment is
        // yet attached for that position.
        return this.fragments.get(position);
    }

    public TransferPagerAdapter(@NotNull Context context, @NotNull FragmentManager supportFragmentManager, @NotNull List<? extends Fragment> fragments) {
        // Only the current page is resumed. Pages that are not shown stay started.
        super(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        // The super call has to come first, so these null checks run after the manager has already
        // been passed to it.
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(supportFragmentManager, "supportFragmentManager");
        Intrinsics.checkNotNullParameter(fragments, "fragments");
        this.context = context;
        this.fragments = (List<Fragment>) fragments;
    }
}
