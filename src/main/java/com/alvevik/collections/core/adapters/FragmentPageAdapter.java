/*
 * Backs a ViewPager with a list of BasePageFragment pages that the caller supplies and this
 * adapter then edits in place. Pages can be inserted at a position, appended after trimming every
 * page from a start index, or removed from a position onward. Each removal also removes the
 * fragments through a FragmentManager transaction, and every change ends with
 * notifyDataSetChanged. The pager then asks getItemPosition where each existing fragment now sits,
 * matched by uid, and destroys any it no longer finds. Every page has the same width, a fraction
 * set by weightDivisor.
 */
package com.alvevik.collections.core.adapters;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import com.alvevik.collections.core.ui.BasePageFragment;

import java.util.ArrayList;

public class FragmentPageAdapter extends FragmentPagerAdapter {

    private final FragmentManager fragmentManager;
    /**
     * Starts at -1 so the first getCount call always logs the size; later calls log only when the
     * size has changed.
     */
    private int lastCount = -1;
    /**
     * Each page gets 1/weightDivisor of the pager width, so the default of 2 shows two pages side
     * by side.
     */
    private int weightDivisor = 2;
    /**
     * The caller's list itself, not a copy, so edits made here and edits made by the caller are
     * both seen by the pager.
     */
    private final ArrayList<BasePageFragment> pages;

    public FragmentPageAdapter(FragmentManager fm, ArrayList<BasePageFragment> list) {
        super(fm);
        fragmentManager = fm;
        pages = list;
    }

    public void insertPage(BasePageFragment fragment, int position) {
        Log.i("Collections", "Insert fragment " + pages.size());
        pages.add(position, fragment);
        Log.i("Collections", "ViewPager: Insert fragment - inserted " + pages.size());
        notifyDataSetChanged();
    }

    public void removePagesFrom(int position, boolean includeLast) {
        Log.i("Collections", "Remove fragment " + position);
        // Page 0 is never removed by this method.
        if (position < 1)
            return;
        // With includeLast every page from position to the end is removed; without it only the
        // page at position goes. With five pages and position 2, the range is 2..5 (three pages)
        // or 2..3 (one page).
        int toIndex = includeLast ? pages.size() : position + 1;
        // Copied so that pages can be edited while the loop runs; the range must lie inside the
        // list or subList throws.
        ArrayList<BasePageFragment> removePages = new ArrayList<BasePageFragment>(pages.subList(position, toIndex));
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (BasePageFragment page : removePages) {
            pages.remove(page);
            transaction.remove(page);
        }
        // Allows the commit even after the activity has saved its state.
        transaction.commitAllowingStateLoss();
        Log.d("Collections", "ViewPager: Remove fragment - removed " + removePages.size());
        notifyDataSetChanged();
    }

    public void setWeightDivisor(int weightDivisor) {
        this.weightDivisor = weightDivisor;
    }

    @Override
    public int getCount() {
        if (pages.size() != lastCount) {
            lastCount = pages.size();
            Log.d("Collections", "ViewPager: Fragment size is " + pages.size());
        }
        return pages.size();
    }

    /*
        Returns the position of the page with the same uid, or POSITION_NONE (-2) if it is
        no longer held by the adapter.
     */
    @Override
    public int getItemPosition(Object object) {
        if (!(object instanceof BasePageFragment))
            return POSITION_NONE;
        BasePageFragment fragment = (BasePageFragment)object;
        for (int i = 0; i < getCount(); i++) {
            if ((fragment.getUid()).equals(pages.get(i).getUid())) {
                return i;
            }
        }
        // The fragment is not at a position that the pager controller can find (i.e. has been removed)
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages.get(position).getTitle();
    }

    @Override
    public float getPageWidth(int position) {
        return (1f/weightDivisor);
    }

    @Override
    public Fragment getItem(int position) {
        return pages.get(position);
    }

    @Override
    public long getItemId(int position) {
        String uid = pages.get(position).getUid();
        // Ids come from the uid's hash, the same way that matching uses the uid in
        // getItemPosition; a null uid gives id 0.
        return (uid != null) ? uid.hashCode() : 0;
    }

    /**
     * Replaces everything from startIndex onward with the new page. On tablets startIndex is
     * forced to 1. With four pages and startIndex 2, pages 2 and 3 are removed and the new page
     * lands at index 2.
     */
    public void addPage(BasePageFragment fragment, boolean isTablet, int startIndex) {
        Log.i("Collections", "Add fragment " + pages.size());
        if (isTablet) {
            startIndex = 1;
        }
        // remove all pages from the start index onwards
        if (getCount() > startIndex) {
            ArrayList<BasePageFragment> cullList = new ArrayList<BasePageFragment>(pages.subList(startIndex, pages.size()));
            for (BasePageFragment page: cullList) {
                // The position is looked up again on each pass because each earlier removal shifts
                // the indexes that follow.
                int position = getItemPosition(page);
                BasePageFragment removePage = pages.remove(position);
                Log.d("Collections", "ViewPager: Add fragment - removed " + page.getTitle());
                // Each culled page is removed in its own transaction, committed straight away.
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(removePage);
                transaction.commitAllowingStateLoss();
            }
            notifyDataSetChanged();
            Log.d("Collections", "ViewPager: Add fragment - removed " + pages.size());
        }
        pages.add(fragment);
        Log.i("Collections", "ViewPager: Add fragment - added " + pages.size());

        notifyDataSetChanged();

    }

    /*
        Find which position a fragment associated with an id is in
     */
    public int indexOfId(String id) {
        // A null id never matches and gives POSITION_NONE.
        if (id != null) {
            for (int i = 0; i < getCount(); i++) {

                if (id.equals(pages.get(i).getUid())) {
                    return i;
                }
            }
        }
        // The fragment is not at a position that the pager controller can find (i.e. has been removed)
        return POSITION_NONE;
    }

    /**
     * Returns the first page whose uid starts with prefix; pages with a null uid are skipped.
     */
    public int indexOfIdPrefix(String prefix) {
        for (int i = 0; i < getCount(); i++) {
            final BasePageFragment page = pages.get(i);
            if (page.getUid() != null && page.getUid().startsWith(prefix)) {
                return i;
            }
        }
        // The fragment is not at a position that the pager controller can find (i.e. has been removed)
        return POSITION_NONE;
    }

    public String getIdAt(int position) {
        // An out-of-range position gives an empty string, not null.
        if ((position >= 0) && (position < pages.size())) {
            return pages.get(position).getUid();
        }
        else
            return "";
    }

}
