/*
 * Static helpers that turn items, collections and custom field values into Android views and text:
 * Markdown and HTML rendering, custom field rows, tag chips, a collection info dialog fed by a
 * totals view model, snackbars, a sort-option dialog with a direction toggle, and string checks
 * for blank, numeric, date and threshold input. Custom field display runs through sortedCustomKeys
 * to order keys by each field's order and through formatCustomValue to apply the field's format
 * string, falling back to a plain "Name: value" line. Collection definitions are read from
 * CollectionManager's cache, so the item-based helpers produce no rows or lines when the item's
 * collection is not cached. The snackbar methods chain from resource id to text to
 * showSnackbarFull.
 */
package com.alvevik.collections.core.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.snackbar.Snackbar;
import com.pchmn.materialchips.ChipView;
import com.alvevik.collections.core.R;
import com.alvevik.collections.core.adapters.ItemsAdapter;
import com.alvevik.collections.core.model.Callback;
import com.alvevik.collections.core.model.Collection;
import com.alvevik.collections.core.model.CustomField;
import com.alvevik.collections.core.model.FieldType;
import com.alvevik.collections.core.model.Item;
import com.alvevik.collections.core.model.Label;
import com.alvevik.collections.core.model.Totals;
import com.alvevik.collections.core.viewholders.TotalsViewModel;

import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

import io.noties.markwon.Markwon;
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin;
import io.noties.markwon.linkify.LinkifyPlugin;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Holds no instance state; every member is static and the only field is the compiled
 * HTML-detection pattern.
 */
public class CollectionUiHelper {

    // Detects text that already contains HTML markup
    private static Pattern htmlTagPattern = Pattern.compile("(<br/>|<h[1-6]>|<div |<span |<li|<br|<font |<a |<p>|</b>|</i>|</u>)");

    public static String renderMarkdown(String str) {
        // The same strikethrough extension list goes to both parser and renderer, so "~~old~~" is
        // parsed as a strikethrough node and rendered as a del element rather than left as literal
        // tildes.
        List plugins = Collections.singletonList(StrikethroughExtension.create());
        Parser.Builder builder = Parser.builder();
        builder.extensions(plugins);
        org.commonmark.node.Node node = builder.build().parse(str);
        HtmlRenderer.Builder rendererBuilder = HtmlRenderer.builder();
        rendererBuilder.extensions(plugins);
        return rendererBuilder.build().render(node);
    }

    public static void setHtmlText(TextView view, String str) {
        // Text without any of the listed tags is treated as plain Markdown and HTML-escaped first,
        // so a literal "a < b" is shown as written instead of being read as markup.
        boolean html = str != null && htmlTagPattern.matcher(str).find();
        view.setText(toSpannedHtml(str, !html));
    }

    public static void showCustomFields(LinearLayout customFieldLayout, Item item, boolean filter) {
        if (customFieldLayout != null && item != null) {
            // Existing rows are cleared first, so repeated calls on a reused layout replace the
            // rows rather than append to them.
            customFieldLayout.removeAllViews();
            Map<String, String> customFields = item.getCustomValues();
            Collection collection = CollectionManager.getCachedCollection(item.getCollectionUid());
            if (customFields != null && collection != null) {
                Map<String, CustomField> collectionFields = collection.getCustomFields();
                List<String> sortedKeys = sortedCustomKeys(customFields, collectionFields);
                Markwon.Builder builder = Markwon.builder(customFieldLayout.getContext());
                // A single Markwon instance with link detection and strikethrough is built once
                // per call and reused for every row below.
                builder.usePlugin(LinkifyPlugin.create(1));
                builder.usePlugin(StrikethroughPlugin.create());
                Markwon markwon = builder.build();
                for (String key : sortedKeys) {
                    CustomField field = collectionFields.get(key);
                    // Values whose key has no matching field definition are skipped; with filter
                    // set, only fields flagged to show in the list get a row.
                    if (field != null && (!filter || field.isShowInList())) {
                        AppCompatTextView textView = new AppCompatTextView(customFieldLayout.getContext());
                        // A blank format sends the row to the plain label form, except for dates,
                        // whose epoch-millisecond value still needs formatCustomValue to become a
                        // readable date.
                        boolean noFormat = isBlank(field.getFormat()) && field.getType() != FieldType.DATE;
                        String value = customFields.get(key);
                        // For a field named "Colour" with no format and value "red", the row text
                        // is "Colour: red".
                        markwon.setMarkdown(textView, noFormat ? formatLabelValue(field.getName(), value) : formatCustomValue(field, value, customFieldLayout.getContext()));
                        customFieldLayout.addView(textView);
                    }
                }
            }
        } else {
            Log.w(DateUtils.logTag, "Cannot show custom fields as layout or item is null");
        }
    }

    public static void showTags(FlexboxLayout tagContainer, Item item, View toClick, Map<String, Label> tagLabels) {
        // Chips are cleared before the null check, so a missing label map leaves the container
        // empty instead of showing stale chips.
        tagContainer.removeAllViews();
        if (tagLabels == null) {
            Log.w("Collections", "No tags for " + item.getCollectionUid());
            return;
        }
        // The comparator orders labelled tags by name ignoring case and puts tags with no label
        // last; those unlabelled tags are then skipped in the loop below, so they never appear as
        // chips.
        Collections.sort(item.getTags(), (t1, t2) -> {
            if (t1.equals(t2))
                return 0;

            Label l1 = tagLabels.get(t1);
            Label l2 = tagLabels.get(t2);
            if (l1 == null && l2 == null)
                return 0;

            if (l1 == null)
                return 1;

            if (l2 == null)
                return -1;

            return l1.getName().compareToIgnoreCase(l2.getName());
        });
        for (String t : item.getTags()) {
            Label label = tagLabels.get(t);
            if (label == null)
                continue;

            ChipView.Builder builder = new ChipView.Builder(tagContainer.getContext());
            builder.backgroundColor(ColorStateList.valueOf(label.getBackgroundColour()));
            builder.labelColor(ColorStateList.valueOf(label.getForegroundColour()));
            builder.deleteIconColor(ColorStateList.valueOf(label.getForegroundColour()));
            builder.label(label.getName());
            // Chips are display-only: no delete icon, and a tap is forwarded to toClick when one
            // is given.
            builder.deletable(false);
            ChipView chip = builder.build();
            if (toClick != null) {
                chip.setOnChipClicked(v -> toClick.callOnClick());
            }
            // Four dp of padding on every side, converted to pixels for the device density.
            int px = com.pchmn.materialchips.util.ViewUtil.dpToPx(4);
            chip.setPadding(px, px, px, px);
            tagContainer.addView(chip);
        }
    }

    private static int compareTags(Label t1, Label t2) {
        // Case-sensitive, so in the info dialog "Zebra" sorts before "apple", unlike the
        // case-insensitive ordering of chips in showTags.
        return t1.getName().compareTo(t2.getName());
    }

    public static void showCollectionInfo(Fragment fragment, Collection coll) {
        View view = fragment.getLayoutInflater().inflate(R.layout.about_collection, null);
        TextView collDetails = view.findViewById(R.id.info_collection_details);
        TextView totalQuantity = view.findViewById(R.id.info_total_quantity);
        LinearLayout totalsLayout = view.findViewById(R.id.info_collection_totals);
        LinearLayout tagsLayout = view.findViewById(R.id.info_collection_tags);
        List<CustomField> totalFields = new ArrayList<>();
        Map<String, AppCompatTextView> customTotalViews = new HashMap<>();
        Map<String, CustomField> customFields = coll.getCustomFields();
        // A total row is inflated only for fields flagged to show a total; each row is keyed by
        // field id so the observer below can fill it once totals arrive.
        for (CustomField f : customFields.values()) {
            if (f.isShowTotal()) {
                totalFields.add(f);
                AppCompatTextView totalView = (AppCompatTextView) fragment.getLayoutInflater().inflate(R.layout.info_total_item, totalsLayout, false);
                customTotalViews.put(f.getId(), totalView);
                totalsLayout.addView(totalView);
            }
        }
        List<Label> sortedTags = new ArrayList<>(coll.getTags().values());
        Collections.sort(sortedTags, (t1,t2) -> compareTags(t1,t2));
        Map<String, AppCompatTextView> tagViews = new HashMap<>();
        // Tag rows are added in name order and keyed by tag uid; their text stays empty until the
        // totals observer runs.
        for (Label tag : sortedTags) {
            AppCompatTextView totalView = (AppCompatTextView) fragment.getLayoutInflater().inflate(R.layout.info_total_item, totalsLayout, false);
            tagViews.put(tag.getUid(), totalView);
            tagsLayout.addView(totalView);
        }
        // Starts loading totals for this collection; the rows are filled later by the observer on
        // the view model, not here.
        CollectionManager.loadTotals(fragment, coll.getUid());
        TotalsViewModel totalsViewModel = ViewModelProviders.of(fragment).get(TotalsViewModel.class);
        // Observers left by an earlier call on the same fragment are removed first, so reopening
        // the dialog does not stack several observers writing into old views.
        totalsViewModel.getTotals().removeObservers(fragment);
        totalsViewModel.getTotals().observe(fragment, totalsByCollection -> {
            Totals t = totalsByCollection.get(coll.getUid());
            // The totals map is keyed by collection uid, and items and containers are shown as
            // whole numbers.
            collDetails.setText(String.format(fragment.getString(R.string.info_collection_details), t.getItems().intValue(), t.getContainers().intValue()));
            totalQuantity.setText(String.format(fragment.getString(R.string.info_collection_quantity), t.get("Quantity").intValue()));
            for (CustomField f : totalFields) {
                try {
                    AppCompatTextView v = customTotalViews.get(f.getId());
                    // The total is turned into text before formatting, so an integer total of 3
                    // arrives as "3.0"; a failure on one field leaves only that row empty and the
                    // other rows still update.
                    v.setText(formatCustomValue(f, "" + t.get(f.getId()), fragment.getContext()));
                } catch (Exception ignored) {}
            }
            for (Label tag : sortedTags) {
                AppCompatTextView tagView = tagViews.get(tag.getUid());
                // Each tag line reads as the tag name and its count, for example "Red: 4".
                tagView.setText(tag.getName() + ": " + t.get(tag.getUid()).intValue());
            }
        });

        final AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(fragment.getString(R.string.info_collection_heading));
        builder.setView(view);
        builder.setPositiveButton(fragment.getString(R.string.button_ok), (dialog, i) -> dialog.dismiss());
        builder.show();
    }

    public static void showSnackbarRes(View view, int res, int duration) {
        // A null view shows nothing, since a snackbar needs a view to attach to; the same guard
        // applies to the two methods below.
        if (view != null) {
            String text = view.getResources().getString(res);
            showSnackbarText(view, text, duration);
        }
    }

    public static void showSnackbarResWithCallback(View view, int res, int duration, Callback callback) {
        if (view != null) {
            String text = view.getResources().getString(res);
            showSnackbarTextWithCallback(view, text, duration, callback);
        }
    }

    public static void showSnackbarResWithAction(View view, int res, int duration, Callback callback, int action) {
        if (view != null) {
            String text = view.getResources().getString(res);
            showSnackbarFull(view, text, duration, callback, action);
        }
    }

    public static void showSnackbarText(View view, String text, int duration) {
        showSnackbarTextWithCallback(view, text, duration, null);
    }

    public static void showSnackbarTextWithCallback(View view, String text, int duration, Callback callback) {
        // Passing the OK string as the action means showSnackbarFull adds a button only for
        // indefinite snackbars.
        showSnackbarFull(view, text, duration, callback, R.string.ok);
    }

    public static void showSnackbarFull(View view, String text, int duration, Callback<Object> callback, int action) {
        Snackbar snackbar = Snackbar.make(view, text, duration);
        // Before Lollipop the snackbar text is allowed up to five lines.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            TextView textView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
            textView.setMaxLines(5);  // Show multiple lines on pre-Lollipop devices
        }
        // An action button is added when the snackbar would otherwise never go away (indefinite)
        // or when a custom action label was asked for; a timed snackbar with the default OK gets
        // no button.
        if (duration == Snackbar.LENGTH_INDEFINITE || action != R.string.ok) {
            snackbar.setAction(action, (v -> {
                if (callback != null) {
                    // The callback always receives null; the button only signals that it was
                    // pressed.
                    callback.callback(null);
                }
            }));
        }
        snackbar.show();
    }

    public static void showSortDialog(Context context, ItemsAdapter adapter, boolean userTab, DialogInterface.OnDismissListener dismissListener) {
        if (adapter == null) {
            Log.e(DateUtils.logTag, "The item adapter is null when trying to show the options dialog.");
            return;
        }

        // Maps sort keys to display labels: "0" name, "1" expiry, "2" quantity, then one entry per
        // custom field keyed by its field key.
        androidx.collection.ArrayMap<String, String> sortLabels = new androidx.collection.ArrayMap<>();
        sortLabels.put("1", context.getString(R.string.sort_expiry));
        sortLabels.put("0", context.getString(R.string.sort_name));
        sortLabels.put("2", context.getString(R.string.sort_quantity));
        Collection coll = CollectionManager.getCachedCollection(adapter.getParentUid());
        if (coll != null) {
            Map<String, CustomField> customFields = coll.getCustomFields();
            for (String key : customFields.keySet()) {
                CustomField field = customFields.get(key);
                sortLabels.put(key, field.getName());
            }
        }
        List<String> optionLabels = new ArrayList<>(sortLabels.values());
        // The fixed and custom labels are sorted alphabetically together; the user-order or latest
        // option added below is always appended last and stays out of that sort.
        Collections.sort(optionLabels);
        if (userTab) {
            sortLabels.put("3", context.getString(R.string.sort_user));
            optionLabels.add(sortLabels.get("3"));
        } else {
            sortLabels.put("4", context.getString(R.string.sort_latest));
            optionLabels.add(sortLabels.get("4"));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.title_sort);
        // The preselected row is the label of the adapter's current sort key; if that key has no
        // label here, indexOf gives -1 and no row is checked.
        builder.setSingleChoiceItems(optionLabels.toArray(new String[0]), optionLabels.indexOf(sortLabels.get(adapter.getSortKey())), (dialog, i) -> {
                    String label = optionLabels.get(i);
                    String key = "";
                    // The chosen label is turned back into its key by scanning the map in its own
                    // order, so when two entries share a label the first key found wins.
                    for (int j = 0; j < sortLabels.size(); j++) {
                        String candidate = sortLabels.keyAt(j);
                        if (label.equals(sortLabels.get(candidate))) {
                            key = candidate;
                            break;
                        }
                    }
                    adapter.setSortKey(key);
                    dialog.dismiss();
                });
        Dialog dialog = builder.create();
        if (dismissListener != null) {
            dialog.setOnDismissListener(dismissListener);
        }
        dialog.show();
    }

    private static List<String> sortedCustomKeys(Map<String, String> customFields, Map<String, CustomField> collectionFields) {
        // Keys come from the item's stored values, not the collection, so values without a field
        // definition are kept here and count as order 0.
        List<String> sortedKeys = new ArrayList<>(customFields.keySet());
        Collections.sort(sortedKeys, (k1, k2) -> {
            CustomField f1 = collectionFields.get(k1);
            int order1 = f1 != null ? f1.getOrder() : 0;
            CustomField f2 = collectionFields.get(k2);
            int order2 = f2 != null ? f2.getOrder() : 0;
            // Ascending by field order; Collections.sort is stable, so keys with equal order keep
            // their original relative position.
            return order1 - order2;
        });
        return sortedKeys;
    }

    private static String formatLabelValue(String label, String value) {
        return label + ": " + value;
    }

    public static void setupSortMenuItem(Menu menu, int id, ItemsAdapter adapter, Fragment fragment, String sharedPrefKey) {
        MenuItem sortItem = menu.findItem(id);
        sortItem.setActionView(R.layout.menu_item_sort);
        // The action view comes from the menu_item_sort layout; turning it 180 degrees around the
        // X axis shows a descending sort.
        View sortView = sortItem.getActionView();
        if (!adapter.isAscending()) {
            sortView.setRotationX(180f);
        }
        sortView.setOnLongClickListener(v -> {
            ((Vibrator) v.getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
            // A long press gives feedback, flips the icon with an animation and toggles the
            // adapter's direction; the vibration just before this is 100 ms.
            v.playSoundEffect(SoundEffectConstants.CLICK);
            v.animate().rotationXBy(180);
            adapter.toggleSortDirection();
            if (sharedPrefKey != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(v.getContext());
                // The new direction is saved only when a preference key is given, stored as true
                // for ascending.
                prefs.edit().putBoolean(sharedPrefKey, adapter.isAscending()).apply();
            }
            return true;
        });
        // A normal tap is handed to the fragment as if the menu item itself had been selected, so
        // the fragment's usual menu handling opens the sort options.
        sortView.setOnClickListener(v -> fragment.onOptionsItemSelected(sortItem));
    }

    public static boolean hasRestockField(Collection coll) {
        Map<String, CustomField> customFields = coll.getCustomFields();
        // True as soon as any custom field is marked for restock, whatever its type.
        for (CustomField f : customFields.values()) {
            if (f.isRestock())
                return true;
        }
        return false;
    }

    public static int compareNumericStrings(String s1, String s2) {
        try {
            // Compares as numbers, so "10" ranks above "9", where a plain string comparison would
            // not.
            Double num1 = Double.valueOf(s1);
            Double num2 = Double.valueOf(s2);
            return num1.compareTo(num2);
        } catch (NumberFormatException | NullPointerException ignore) {
            // what we should do here, be the cause of the problem, or compare the string values as a fallback
        }
        // An unparsable or null argument on either side makes the pair count as equal.
        return 0;
    }

    private static String formatCustomValue(CustomField field, String value, Context context) {
        try {
            // Format strings get the value as the first argument and the field name as the second,
            // so a format can place the name with %2$s.
            switch (field.getType()) {
                case INTEGER:
                    // A whole total arrives as "3.0", so whole decimals are taken too.
                    return String.format(field.getFormat(), new java.math.BigDecimal(value).longValueExact(), field.getName());
                case DECIMAL:
                case CURRENCY:
                    // Decimal and currency values are parsed as doubles, so a format such as
                    // "%.2f" can round them.
                    return String.format(field.getFormat(), Double.valueOf(value), field.getName());
                case DATE:
                    Calendar cal = new GregorianCalendar();
                    // Date values are stored as epoch milliseconds in a string.
                    cal.setTime(new Date(Long.parseLong(value)));
                    if (isBlank(field.getFormat())) {
                        // With no format, the date is shown in the device's own date style, with
                        // the time added when the field asks for it.
                        value = DateUtils.formatDateTime(context, cal, field.isShowTime());
                        return formatLabelValue(field.getName(), value);
                    }
                    // The Calendar is passed as the first argument, so the format must use date
                    // conversions such as %1$tY.
                    return String.format(field.getFormat(), cal, field.getName());
                default:
                    return String.format(field.getFormat(), value, field.getName());
            }
        } catch (Exception e) {
            // Any failure (unparsable number, bad or missing format string, wrong conversion)
            // falls back to the plain "Name: value" line instead of failing the whole display.
            return formatLabelValue(field.getName(), value);
        }
    }

    public static CustomField findRestockNumericField(Collection coll) {
        // Returns the first custom field in map order that is both numeric and marked for restock,
        // or null when there is none.
        for (CustomField f : coll.getCustomFields().values()) {
            if (f.getType().isNumberType() && f.isRestock()) {
                return f;
            }
        }
        return null;
    }

    static List<CustomField> findDateFieldsForUpdate(Item item) {
        List<CustomField> fields = new ArrayList<>();
        Collection coll = CollectionManager.getCachedCollection(item.getCollectionUid());
        if (coll != null) {
            for (CustomField f : coll.getCustomFields().values()) {
                // Collects date fields set to refresh on quantity change or on save; the list is
                // empty when the item's collection is not cached.
                if (f.getType().isDateType() && (f.isUpdateOnQuantityChange() || f.isUpdateWhenSaved())) {
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    public static List<String> buildCustomFieldLines(Context context, Item item) {
        List<String> lines = new ArrayList<>();
        Map<String, String> customFields = item.getCustomValues();
        Collection collection = CollectionManager.getCachedCollection(item.getCollectionUid());
        if (customFields != null && collection != null) {
            Map<String, CustomField> collectionFields = collection.getCustomFields();
            List<String> sortedKeys = CollectionUiHelper.sortedCustomKeys(customFields, collectionFields);
            for (String key : sortedKeys) {
                CustomField field = collectionFields.get(key);
                // Mirrors showCustomFields, but filters on the printable flag and returns plain
                // strings instead of views.
                if (field != null && field.isPrintable()) {
                    boolean noFormat = isBlank(field.getFormat()) && field.getType() != FieldType.DATE;
                    String value = customFields.get(key);
                    lines.add(noFormat ? formatLabelValue(field.getName(), value) : formatCustomValue(field, value, context));
                }
            }
        }
        return lines;
    }

    private static Spanned toSpannedHtml(String str, boolean escapeHtml) {
        if (str == null) {
            // Null input renders as empty text.
            str = "";
        }
        str = escapeHtml ? Html.escapeHtml(str) : str;
        // The text is rendered from Markdown to HTML and then parsed by Html.fromHtml into styled
        // text for a TextView.
        return Html.fromHtml(renderMarkdown(str));
    }

    public static boolean isGreaterThan(String valueStr, String cutOffStr) {
        // A null on either side gives false, as does any unparsable value; the comparison is
        // strict, so "5" against "3" gives true and "3" against "3" gives false.
        if (cutOffStr == null || valueStr == null)
            return false;
        double currentValue;
        try {
            double cutOff = Double.parseDouble(cutOffStr);
            try {
                currentValue = Double.parseDouble(valueStr);
            } catch (NumberFormatException nfe) {
                return false;
            }
            return currentValue > cutOff;
        } catch (NumberFormatException ignore) {}
        return false;
    }

    public static boolean isTextBlank(TextView view) {
        // A null view counts as blank.
        return view == null || isBlank(view.getText().toString());
    }

    public static boolean isBlank(String raw) {
        // Whitespace-only text counts as blank.
        return raw == null || "".equals(raw.trim());
    }

    public static boolean isValidDate(Context context, String str) {
        if (str == null) {
            // A null string counts as a valid date.
            return true;
        }
        java.text.DateFormat fmt = android.text.format.DateFormat.getDateFormat(context);
        try {
            // Uses the device's short date format; parse(String) only needs a leading part of the
            // text to match, so text after a valid date is not rejected.
            fmt.parse(str);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    public static boolean isNumeric(String value) {
        // Null counts as numeric; otherwise anything Double.valueOf accepts passes, including
        // "1e3" and "NaN".
        if (value == null)
            return true;
        try {
            Double.valueOf(value);
            return true;
        } catch (NumberFormatException ignore) {}
        return false;
    }

    public static boolean isLessThan(String valueStr, String cutOffStr) {
        // Same rules as isGreaterThan with a strict less-than: "2" against "3" gives true, and
        // null or unparsable input gives false.
        if (cutOffStr == null || valueStr == null)
            return false;
        double currentValue;
        try {
            double cutOff = Double.parseDouble(cutOffStr);
            try {
                currentValue = Double.parseDouble(valueStr);
            } catch (NumberFormatException nfe) {
                return false;
            }
            return currentValue < cutOff;
        } catch (NumberFormatException ignore) {}
        return false;
    }

}
