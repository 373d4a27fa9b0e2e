/*
 * Base for search pages that filter by tags and by quantity. setupFilter builds the filter row,
 * then fills tag chips from the activity-wide CollectionTagsViewModel for collectionUid. Chip taps
 * change selectedTags, the AND/OR mode or the quantity mode, and each change ends in the
 * subclass's onFilterChanged, which reads these fields. A new set of tags rebuilds the chips and
 * clears the selection.
 */
package com.alvevik.collections.core.ui;

import android.content.res.ColorStateList;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.flexbox.FlexboxLayout;
import com.pchmn.materialchips.ChipView;
import com.alvevik.collections.core.R;
import com.alvevik.collections.core.adapters.ItemsAdapter;
import com.alvevik.collections.core.model.Collection;
import com.alvevik.collections.core.model.Label;
import com.alvevik.collections.core.utils.LoggingUtils;
import com.alvevik.collections.core.viewholders.CollectionTagsViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class SearchFilter extends BasePageFragment {

    protected ItemsAdapter adapter;
    /**
     * Filter panel state; see toggleFilterVisibility for how it relates to what is shown.
     */
    protected boolean filterCollapsed = true;
    protected View filterContainer;
    protected View filterHeader;
    protected String collectionUid;
    /**
     * Index 0 to 2 into quantityModeLabels.
     */
    protected int quantityModeIndex = 0;
    protected String[] quantityModeLabels = new String[3];
    protected Collection settings;
    protected View toggleFilterButton;
    /**
     * Uids of the chosen labels, taken from each chip's tag; created in setupFilter.
     */
    protected List<String> selectedTags;
    protected FlexboxLayout tagsLayout;
    /**
     * True means OR between selected tags, false means AND.
     */
    protected boolean tagModeOr = true;
    protected ChipView tagModeChip;
    protected ChipView quantityModeChip;

    /**
     * A chip's deletable flag marks it as selected, showing the check icon: tapping an unselected
     * chip adds its uid and sets deletable; tapping again removes both.
     */
    private void toggleTag(ChipView chip) {
        LoggingUtils.logAnalyticsEventWithParam(getContext(), "search", "action", "toggle-tags");
        boolean selected = selectedTags.contains(chip.getTag().toString());
        chip.setDeletable(!selected);
        if (selected) {
            selectedTags.remove(chip.getTag().toString());
        } else {
            selectedTags.add(chip.getTag().toString());
        }
        onFilterChanged();
    }

    private void addTagChip(FlexboxLayout layout, Label tag) {
        ChipView.Builder builder = new ChipView.Builder(layout.getContext())
                .backgroundColor(ColorStateList.valueOf(tag.getBackgroundColour()))
                .labelColor(ColorStateList.valueOf(tag.getForegroundColour()))
                .deleteIconColor(ColorStateList.valueOf(tag.getForegroundColour()))
                .label(tag.getName())
                .deletable(false)
                .deleteIcon(AppCompatResources.getDrawable(getContext(), R.drawable.ic_check_white_24));

        final ChipView chip = builder.build();
        chip.setTag(tag.getUid());
        chip.setDeletable(false);
        chip.setOnChipClicked(v -> toggleTag(chip));
        // Both the chip body and its check icon toggle, so a selected chip can be cleared either
        // way.
        chip.setOnDeleteClicked(v -> toggleTag(chip));
        int padding = com.pchmn.materialchips.util.ViewUtil.dpToPx(4);
        chip.setPadding(padding, padding, padding, padding);
        layout.addView(chip);
    }

    protected void populateTags(Map<String, Label> tags) {
        // Old chips are removed first, so a null or empty map leaves the panel empty.
        tagsLayout.removeAllViews();
        if (tags != null && tags.size() > 0) {
            for (Label tag : tags.values()) {
                addTagChip(tagsLayout, tag);
            }
        }
    }

    abstract protected void onFilterChanged();

    protected void cycleQuantityMode() {
        // Cycles 0, 1, 2, then back to 0.
        quantityModeIndex = (quantityModeIndex + 1) % 3;
        quantityModeChip.setLabel(quantityModeLabels[quantityModeIndex]);
        onFilterChanged();
    }

    protected void toggleFilterVisibility() {
        toggleFilterButton.animate().rotationBy(180);
        // Visibility is taken from the flag before it flips: starting from true, the first call
        // (made by setupFilter) hides the tags and leaves the flag false, and the next call shows
        // them and sets it true.
        tagsLayout.setVisibility(filterCollapsed ? View.GONE : View.VISIBLE);
        // The tag mode chip is also hidden when no tags exist.
        tagModeChip.setVisibility(tagsLayout.getChildCount() == 0 || filterCollapsed ? View.GONE : View.VISIBLE);
        // The quantity chip is hidden when the collection settings turn quantity off; it stays
        // INVISIBLE, keeping its space.
        quantityModeChip.setVisibility(settings != null && !settings.getShowQuantity() || filterCollapsed ? View.INVISIBLE : View.VISIBLE);
        filterCollapsed = !filterCollapsed;
        tagsLayout.invalidate();
        tagsLayout.requestLayout();
    }

    protected void toggleTagMode() {
        tagModeOr = !tagModeOr;
        tagModeChip.setLabel(getString(tagModeOr ? R.string.tag_or_mode : R.string.tag_and_mode));
        onFilterChanged();
    }

    protected void setupFilter(View view) {
        // Created here, so chip taps and filter changes depend on setupFilter having run.
        selectedTags = new ArrayList<>();
        // Label order matches the index cycle: 0 is any, then 1, then 2.
        quantityModeLabels[0] = getString(R.string.quantityModeAny);
        quantityModeLabels[1] = getString(R.string.quantityMode1);
        quantityModeLabels[2] = getString(R.string.quantityMode0);
        tagsLayout = view.findViewById(R.id.search_filter_tags);
        toggleFilterButton = view.findViewById(R.id.button_toggle_filter);
        tagModeChip = view.findViewById(R.id.toggleTagMode);
        tagModeChip.setVisibility(filterCollapsed ? View.INVISIBLE : View.VISIBLE);
        quantityModeChip = view.findViewById(R.id.toggleQuantityMode);
        quantityModeChip.setLabel(quantityModeLabels[quantityModeIndex]);
        quantityModeChip.setVisibility(settings != null && settings.getShowQuantity() && filterCollapsed ? View.INVISIBLE : View.VISIBLE);
        toggleFilterButton.setOnClickListener(v -> toggleFilterVisibility());
        tagModeChip.setOnChipClicked(v -> toggleTagMode());
        quantityModeChip.setOnChipClicked(v -> cycleQuantityMode());
        // Each emission rebuilds the chips for collectionUid and empties the selection, since old
        // uids may not match the new chips, then refilters.
        ViewModelProviders.of(getActivity()).get(CollectionTagsViewModel.class).getTags().observe(getViewLifecycleOwner(), tags -> {
            populateTags(tags.get(collectionUid));
            selectedTags.clear();
            onFilterChanged();
        });
        // Applies the starting visibility from the initial flag value.
        toggleFilterVisibility();
    }
}
