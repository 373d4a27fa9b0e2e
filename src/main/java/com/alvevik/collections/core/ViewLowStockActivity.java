/*
 * Lists the items of one collection whose quantity is at or below the numeric restock value in a
 * custom field, and can print them as a restock list. The collection arrives as a Serializable
 * extra; onResume finishes when it is missing. Otherwise onResume finds the restock field, listens
 * on "items-list/<uid>" and adds each qualifying non-container item to a fresh ItemsAdapter.
 * onEmptyStateChanged switches between the loading placeholder, the empty placeholder and the
 * list. From KitKat on, the print button builds a web view through PrintUtils, with this class
 * supplying each line, the title and the message as the PrintProvider.
 */
package com.alvevik.collections.core;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.alvevik.collections.core.adapters.ItemsAdapter;
import com.alvevik.collections.core.adapters.StateListener;
import com.alvevik.collections.core.maintenance.QueryListenerRegistration;
import com.alvevik.collections.core.model.Collection;
import com.alvevik.collections.core.model.CustomField;
import com.alvevik.collections.core.model.Item;
import com.alvevik.collections.core.model.PrintProvider;
import com.alvevik.collections.core.utils.CollectionManager;
import com.alvevik.collections.core.utils.CollectionUiHelper;
import com.alvevik.collections.core.utils.PrintUtils;

public class ViewLowStockActivity extends BaseActivity implements StateListener, PrintProvider {

    private ItemsAdapter adapter;
    /**
     * Stays null when the collection has no restock field; getPrintItem relies on it being set.
     */
    private CustomField stockField;
    private RecyclerView stockList;
    private Collection collection;
    private AppCompatImageButton printButton;
    private WebView printView;
    private View loadingPlaceholder;
    private View noItemsPlaceholder;
    private boolean loading = true;

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount) {

    }

    /**
     * Hiding the list is posted to the list's queue while the placeholder is shown at once;
     * showing acts only when the list is GONE and clears the recycled view pool first.
     */
    @Override
    public void onEmptyStateChanged(boolean hasItems) {
        if (loading) {
            loadingPlaceholder.setVisibility(View.GONE);
            loading = false;
        }
        if (!hasItems) {
            stockList.post(new Runnable() {
                @Override
                public void run() {
                    stockList.setVisibility(View.GONE);
                }
            });
            noItemsPlaceholder.setVisibility(View.VISIBLE);
        } else {
            if (stockList.getVisibility() == View.GONE) {
                noItemsPlaceholder.setVisibility(View.GONE);
                loadingPlaceholder.setVisibility(View.GONE);
                stockList.getRecycledViewPool().clear();
                stockList.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_low_stock);

        loadingPlaceholder = findViewById(R.id.loading_placeholder);

        noItemsPlaceholder = findViewById(R.id.no_items_placeholder);
        TextView noItemsText = noItemsPlaceholder.findViewById(R.id.detail_no_items);
        noItemsText.setText(getString(R.string.detail_restock_empty));

        stockList = (RecyclerView) findViewById(R.id.low_stock_list);
        stockList.setHasFixedSize(true);
        stockList.setLayoutManager(new LinearLayoutManager(this));

        // Restore the loading state.
        if (savedInstanceState != null) {
            this.loading = savedInstanceState.getBoolean("isLoading");
        }

        printButton = findViewById(R.id.fab_print);
        // Printing needs KitKat or later; on those versions the button starts disabled and is
        // enabled once an item with a numeric restock value is read.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            printButton.setEnabled(false);
            printButton.setVisibility(View.VISIBLE);
        } else {
            printButton.setVisibility(View.GONE);
        }

        Intent intent = getIntent();
        // Null when the extra is missing, a case onResume handles by finishing.
        collection = (Collection) intent.getSerializableExtra("collection");
    }

    @Override
    protected void onResume() {
        this.loading = true;

        super.onResume();

        // Show the messages.
        if (collection == null) {
            finish();
            return;
        } else {
            adapter = new ItemsAdapter(null, this, "0", false, collection.getCollectionUid(), this);
            // Null when no numeric restock field can be found, in which case the empty placeholder
            // is shown at once and no query runs.
            stockField = CollectionUiHelper.findRestockNumericField(collection);
            if (stockField != null) {
                // Render a set of lines
                new QueryListenerRegistration(CollectionManager.getFirebase().getReference().child("items-list")
                        .child(collection.getCollectionUid()), new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for (DataSnapshot shot : dataSnapshot.getChildren()) {
                            DataSnapshot isContainerShot = shot.child("isContainer");
                            Object isContainer = isContainerShot.getValue();
                            // Only items whose "isContainer" value is exactly Boolean false pass;
                            // missing or non-boolean values skip the item.
                            if (isContainer instanceof Boolean && isContainer == Boolean.FALSE) {
                                try {
                                    Item item = shot.getValue(Item.class);
                                    String restockStr = item.getCustomValue(stockField.getId());
                                    if (!CollectionUiHelper.isBlank(restockStr) && CollectionUiHelper.isNumeric(restockStr)) {
                                        // For example, restock "5" with quantity 5 is listed, and
                                        // quantity 6 is not.
                                        double restock = Double.valueOf(restockStr);
                                        if (item.getQuantity() <= restock) {
                                            adapter.addItem(item);
                                        }
                                        // These two calls run for every item with a numeric
                                        // restock value, whether or not it was listed, so printing
                                        // can be enabled while the list is still empty.
                                        onEmptyStateChanged(adapter.getItemCount() > 0);
                                        printButton.setEnabled(true);
                                    }
                                } catch (Exception ex) {
                                    // Any exception while mapping or reading an item is only
                                    // logged, and that item is left out.
                                    Log.w("ViewLowStockActivity", "Cannot find restock value for item " + isContainerShot);
                                }
                            }
                        }
                        // Settles the empty state after the loop, including when no child had a
                        // numeric restock value.
                        onEmptyStateChanged(adapter.getItemCount() > 0);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        onEmptyStateChanged(false);
                    }
                }, 0, true);
            } else {
                // Cannot work out which field is restock
                onEmptyStateChanged(false);
            }

            // Load the data and set the adapter.
            stockList.setAdapter(adapter);

            // Set up events
            printButton.setOnClickListener(v ->
                    this.printView = PrintUtils.buildPrintWebView(this, collection, adapter.getItems(), this)
            );
        }
    }

    @Override
    public String getPrintItem(Item item) {
        // The shortfall is restock minus quantity, truncated to an int. For example, restock "10"
        // with quantity 3.5 gives 6.5, which prints as 6. Every listed item already passed the
        // numeric check, so the parse succeeds for them.
        double restock = Double.valueOf(item.getCustomValue(stockField.getId()));
        return getString(R.string.print_stock_line_item, item.getName(), (int) (restock - item.getQuantity()));
    }

    @Override
    public String getPrintMessage() {
        return getString(R.string.print_restock_message, collection.getName());
    }

    @Override
    public String getPrintTitle() {
        return getString(R.string.print_restock_title);
    }
}
