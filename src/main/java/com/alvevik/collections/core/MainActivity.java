/*
 * Runs the app's main screen: it hosts one CollectionFragment, a navigation drawer of settings and
 * actions, and a Google Play Billing subscription. onCreate builds and connects the billing
 * client, and checkPurchases then writes the purchase state to default SharedPreferences through
 * savePurchaseRecord. updateSubscriptionState reads that state back to hide the subscribe item and
 * the fragment's ads. The same preferences hold the drawer checkbox toggles, the first-run flag
 * and the public collection count. onResume rebinds the checkboxes and registers an invites
 * listener, which onPause unregisters. The CollectionViewListener callbacks forward to the
 * fragment when it exists and reset the two-press exit flag.
 */
package com.alvevik.collections.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.app.NotificationCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ValueEventListener;
import com.alvevik.collections.core.adapters.ItemsAdapter;
import com.alvevik.collections.core.maintenance.QueryListenerRegistration;
import com.alvevik.collections.core.model.Collection;
import com.alvevik.collections.core.model.Item;
import com.alvevik.collections.core.model.Node;
import com.alvevik.collections.core.model.ProgressListener;
import com.alvevik.collections.core.model.User;
import com.alvevik.collections.core.ui.ShareCollectionDialog;
import com.alvevik.collections.core.ui.CollectionFragment;
import com.alvevik.collections.core.ui.ManageUsersFragment;
import com.alvevik.collections.core.utils.NotificationUtils;
import com.alvevik.collections.core.utils.LoggingUtils;
import com.alvevik.collections.core.utils.UserUtils;
import com.alvevik.collections.core.utils.CollectionUiHelper;
import com.alvevik.collections.core.utils.CollectionManager;
import com.alvevik.collections.core.utils.DefaultDataLoader;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IllegalFormatConversionException;
import java.util.List;

/**
 * Most screen actions are delegated to mainFragment; the CollectionViewListener callbacks at the
 * end of the class do nothing while it is still null.
 */
public class MainActivity extends BaseActivity implements CollectionViewListener {
    /**
     * Set by startSelectionMode and set back to null in onDestroyActionMode, so
     * finishSelectionMode can tell whether a selection is open.
     */
    private ActionMode actionMode;
    /**
     * Looked up by the tag "Main Fragment" in onCreate, so a recreated activity reuses the
     * fragment the FragmentManager kept instead of adding a second one.
     */
    private CollectionFragment mainFragment;
    /**
     * The three checkboxes are the action views of drawer menu items; onResume binds them each
     * time, and the set* methods keep them in step with the stored preference.
     */
    private AppCompatCheckBox cacheCheckBox;
    private AppCompatCheckBox twoViewsCheckBox;
    private AppCompatCheckBox barcodeCheckBox;
    /**
     * First half of the two-press exit in onBackPressed; opening or choosing a collection,
     * collapsing the FAB and navigating back all clear it, so only two presses in a row exit.
     */
    private boolean backPressedOnce;
    private androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    /**
     * Non-null only between onResume and onPause, while the invites node is being watched.
     */
    private QueryListenerRegistration invitesListener;
    private NavigationView navigationView;
    /**
     * Built once on the first getResources call and returned from then on.
     */
    private Resources wrappedResources;
    /**
     * Starts true and turns false only when the stored purchaseState is 1; it drives the subscribe
     * menu item and the fragment's ad visibility.
     */
    private boolean subscribable = true;


    @Override
    public void onRefresh() {
        if (mainFragment != null) {
            mainFragment.onRefresh();
        }
    }

    /**
     * Created in onCreate, whose purchases listener handles every billing flow result; onDestroy
     * ends its connection and sets it to null.
     */
    private com.android.billingclient.api.BillingClient billingClient;

    /**
     * Gate for the drawer's subscribe item: a user who already holds the purchase gets a thank-you
     * instead of a second purchase prompt.
     */
    private void showSubscribeDialog() {

        if (!subscribable) {
            // Re-running updateSubscriptionState here hides the subscribe menu item again in case
            // it was still showing.
            CollectionUiHelper.showSnackbarRes(getSnackbarAnchor(), R.string.purchase_already_thanks, Snackbar.LENGTH_LONG);
            updateSubscriptionState();
        } else {

            final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.button_cancel, null);
            // Only OK starts the billing flow; cancel and back just close the dialog because the
            // negative listener is null and the dialog is cancelable.
            builder.setPositiveButton(R.string.button_ok, (dialogInterface, i) -> {

                launchPurchaseFlow();

            });
            builder.setTitle(R.string.purchase_title_preamble);
            builder.setMessage(R.string.purchase_details_preamble);
            builder.show();
        }
    }

    /**
     * Asks Play Billing for the details of the single subscription SKU named in R.string.sub_sku
     * and, when they arrive, opens the purchase screen for it. The result of the purchase does not
     * come back here but through the listener set in onCreate.
     */
    private void launchPurchaseFlow() {
        LoggingUtils.logAnalyticsEventWithParam(this, "purchase", "step", "show");

        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(getString(R.string.sub_sku));
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList);
        params.setType("subs");
        Log.i("Collections-Billing", "Querying SKUs");
        billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
            // Response code 0 is the billing library's OK; an error or an empty list ends the flow
            // with no message to the user, and only the first SKU detail is used.
            if (billingResult.getResponseCode() == 0 && skuDetailsList != null && skuDetailsList.size() > 0) {
                SkuDetails skuDetails = skuDetailsList.get(0);
                String sku = skuDetails.getSku();
                String price = skuDetails.getPrice();
                Log.i("Collections-Billing", "Subscription: "+ sku);
                Log.i("Collections-Billing", "Price: "+ price);
                Log.i("Collections-Billing", "Period: "+ skuDetails.getSubscriptionPeriod());

                BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder();
                flowParams.setSkuDetails(skuDetails);
                BillingFlowParams flows = flowParams.build();

                // Must run with this activity as the host so the Play purchase screen can be shown
                // over it.
                billingClient.launchBillingFlow(this, flows);
            }
        });


    }

    /**
     * Called from onCreate and onNewIntent, so a notification tap works whether the activity is
     * new or already running. The expiry extra is checked first and wins when both extras are
     * true.
     */
    private void handleLaunchIntent(final Intent intent) {
        boolean hasExpiryExtra = intent.getBooleanExtra("fromExpiryNotification", false);
        boolean hasUpdateExtra = intent.getBooleanExtra("fromUpdateNotification", false);
        Log.d("TAG", "");
        Log.d("TAG", "****************");
        Log.d("TAG", "Intent from Expiry Notification? " + hasExpiryExtra);
        Log.d("TAG", "Intent from Update Notification? " + hasUpdateExtra);
        Log.d("TAG", "****************");

        if (hasExpiryExtra) {
            // Opens the collection 250 ms later through the fragment; openCollection skips the
            // call if mainFragment is still null at that point.
            navigationView.postDelayed(() -> {
                openCollection(intent.getStringExtra("collectionUid"));
            }, 250);
        } else if (hasUpdateExtra) {
            Log.d("TAG", "JOB Showing latest: start");
            // For an update notification the collection node is loaded first, and only then, 250
            // ms after the load finishes, is it shown through onCollectionOpened, which also
            // resets the exit flag.
            CollectionManager.preloadCollection(intent.getStringExtra("collectionUid"), preloaded -> {
                Log.d("TAG", "JOB Showing latest: preload");
                navigationView.postDelayed(() -> {
                    onCollectionOpened(preloaded);
                }, 250);
            });
        }
    }

    /**
     * Reads the current collection's uid before the dialog opens, so the rebuild runs on the
     * collection that was showing when the menu item was tapped.
     */
    private void showRebuildIndexDialog() {
        final String collectionUid = mainFragment.getCurrentCollection().getCollectionUid();

        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.title_rebuild_index);
        builder.setCancelable(false);
        builder.setMessage(R.string.message_rebuild);
        builder.setNegativeButton(R.string.button_cancel, (dialogInterface, i) -> dialogInterface.dismiss());
        builder.setPositiveButton(R.string.button_rebuild, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                try {
                    final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
                    progressDialog.setIndeterminate(false);
                    progressDialog.setCancelable(false);
                    progressDialog.setTitle(R.string.title_rebuild_index);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMax(100);
                    progressDialog.setProgress(0);

                    // Turns the absolute counts reported by CollectionManager.reindexItems into
                    // the 0 to 100 scale set on the dialog; setMax must be called before update
                    // for the division to use the real total.
                    final ProgressListener progressListener = new ProgressListener() {
                        long max = 0L;

                        @Override
                        public void finished() {
                            progressDialog.dismiss();
                            CollectionUiHelper.showSnackbarRes(getSnackbarAnchor(), R.string.message_rebuild_complete, Snackbar.LENGTH_LONG);
                        }

                        @Override
                        public void setMax(final long newMax) {
                            max = newMax;
                        }

                        @Override
                        public void update(final long value) {
                            // Percent is value times 100 divided by max, in long arithmetic before
                            // the int cast; for example max 400 and value 100 give 10000 / 400 =
                            // 25.
                            progressDialog.setProgress((int) (value * 100L / max));
                        }
                    };

                    // The confirm dialog is closed and the progress dialog shown before reindexing
                    // starts, so progress callbacks always have a visible dialog to update;
                    // finished() closes it and shows the completion snackbar.
                    dialogInterface.dismiss();
                    progressDialog.show();
                    CollectionManager.reindexItems(progressListener, collectionUid);
                    LoggingUtils.logAnalyticsEventWithParam(MainActivity.this, "rebuild", "rebuild", null);
                } catch (final Exception e) {
                    // Any exception while setting up or starting the rebuild is reported with the
                    // same error string the demo import uses.
                    CollectionUiHelper.showSnackbarRes(getSnackbarAnchor(), R.string.error_create_demo, Snackbar.LENGTH_LONG);
                }
            }
        });

        builder.create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        Log.d("Collections", "onCreateOptionsMenu - base");
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Reloads the subscription flag from preferences and applies it to the fragment and the
     * drawer. The stored default of -1 means no purchase has been recorded.
     */
    private void updateSubscriptionState() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        int purchaseState = sharedPref.getInt("purchaseState", -1);

        // Only state 1 counts as purchased; -1 or any other stored state leaves the subscribe
        // option available.
        subscribable = purchaseState != 1; //PURCHASED

        if (mainFragment == null) {
            // Before the fragment exists the method reschedules itself every 250 ms until it does,
            // so the ad setting is applied once the fragment is attached.
            navigationView.postDelayed(() -> {
                updateSubscriptionState();
            }, 250);
        } else {
            mainFragment.setAdHidden(!subscribable);
        }

        // setVisible returns the MenuItem, so the same item is both hidden and disabled in one
        // chain when the purchase is held.
        navigationView.getMenu().findItem(R.id.menu_subscribe).setVisible(subscribable).setEnabled(subscribable);
        navigationView.invalidate();
    }

    private void startJobService() {
        MyJobService.schedule(this);
    }

    /**
     * Single writer of the three purchase keys read by updateSubscriptionState and
     * showAboutDialog; checkPurchases passes -1 and time 0 to record that there is no purchase.
     */
    private void savePurchaseRecord(boolean isRenewing, long purchaseTime, int purchaseState) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean("autoRenewing", isRenewing);
        editor.putLong("purchaseTime", purchaseTime);
        editor.putInt("purchaseState", purchaseState);
        // apply updates the in-memory preferences at once and writes to disk later, so the
        // updateSubscriptionState call below already reads the new purchaseState.
        editor.apply();

        // Tells NotificationUtils whether the purchase is held, using state 1 as the test as
        // elsewhere in this class.
        NotificationUtils.setSubscribed(purchaseState == 1, getString(R.string.app_name)); //PURCHASED

        updateSubscriptionState();
    }

    /**
     * Fills the about layout with the app version, device, Android version and the stored
     * subscription details, then shows it in a dialog.
     */
    private void showAboutDialog() {
        LoggingUtils.logAnalyticsEventWithParam(this, "nav", "action", "about");
        // The dialog uses a ContextThemeWrapper around R.style.AppTheme, so it takes its styling
        // from that theme.
        final androidx.appcompat.app.AlertDialog.Builder aboutDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
        final View aboutView = getLayoutInflater().inflate(R.layout.about_dialog, navigationView, false);
        final TextView version = (TextView) aboutView.findViewById(R.id.detail_about_version);
        version.setText(getAppVersionLabel());

        final TextView deviceDetail = (TextView) aboutView.findViewById(R.id.detail_android_device);
        deviceDetail.setText(getDeviceDescription());

        final TextView androidVersion = (TextView) aboutView.findViewById(R.id.detail_android_version);
        androidVersion.setText(getAndroidVersionName());

        final TextView purchaseTime = (TextView) aboutView.findViewById(R.id.detail_about_subs_purchased);
        final TextView subsState = (TextView) aboutView.findViewById(R.id.detail_about_subs_state);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        long timestamp = sharedPref.getLong("purchaseTime", 0L);
        int purchaseState = sharedPref.getInt("purchaseState", -1);
        boolean isRenewing = sharedPref.getBoolean("autoRenewing", false);

        // Three outcomes: purchased and auto-renewing shows as purchased, purchased but not
        // renewing shows as cancelled, and any other state shows as not purchased.
        String state = purchaseState == 1 //PURCHASED
                ? getString(isRenewing ? R.string.subs_state_purchased : R.string.subs_state_cancelled)
                : getString(R.string.subs_state_not_purchsed);

        subsState.setText(String.format(getString(R.string.about_subs_state), state));

        // The purchase time line is hidden whenever -1 is stored, including after checkPurchases
        // records that no purchase was found.
        if (purchaseState == -1) { // nothing recorded
            purchaseTime.setVisibility(View.GONE);
        } else {
            purchaseTime.setVisibility(View.VISIBLE);
            // The raw purchase time in milliseconds is passed to the format string, so
            // R.string.about_subs_purchased decides how it is shown.
            purchaseTime.setText(String.format(getString(R.string.about_subs_purchased), timestamp));
        }


        aboutDialogBuilder.setView(aboutView);
        aboutDialogBuilder.show();
    }

    private String getDeviceDescription() {
        // Fills R.string.android_device with the manufacturer and model reported by Build.
        return getString(R.string.android_device, Build.MANUFACTURER, Build.MODEL);
    }

    /**
     * Gets a code name through reflection: it takes the public field of Build.VERSION_CODES whose
     * index in getFields() equals the device SDK level, and shows it with the release string.
     */
    private String getAndroidVersionName() {
        String androidVersionNameFound;
        String codeName;
        try {
            final Field[] fields = Build.VERSION_CODES.class.getFields();
            codeName = fields[Build.VERSION.SDK_INT].getName();
        } catch (final Exception e) {
            codeName = "?";
        }
        androidVersionNameFound = getString(R.string.android_version, codeName, Build.VERSION.RELEASE);
        return androidVersionNameFound;
    }

    /**
     * Snackbars prefer the FAB's coordinator layout inside the drawer; when that view is not found
     * they attach to the navigation view instead.
     */
    private View getSnackbarAnchor() {
        final View snackbarAnchor = drawerLayout.findViewById(R.id.fab_coordinator_layout);
        return snackbarAnchor != null ? snackbarAnchor : navigationView;
    }

    /**
     * Lists the demo collections from R.array.demo; position 0 imports the freezer sample and
     * position 1 the coin sample, while any other position does nothing.
     */
    private void showDemoDialog() {
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.title_demo);
        builder.setItems(R.array.demo, (DialogInterface.OnClickListener) (dialog, which) -> {
            try {
                switch (which) {
                    case 0:
                        LoggingUtils.logAnalyticsEventWithParam(MainActivity.this, "demo", "item", "freezer");
                        DefaultDataLoader.importFreezerCollection(MainActivity.this);
                        break;
                    case 1:
                        LoggingUtils.logAnalyticsEventWithParam(MainActivity.this, "demo", "item", "coin");
                        DefaultDataLoader.importCoinCollection(MainActivity.this);
                        break;
                    default:
                        break;
                }
            } catch (final Exception e) {
                CollectionUiHelper.showSnackbarRes(getSnackbarAnchor(), R.string.error_create_demo, Snackbar.LENGTH_LONG);
            }

            dialog.dismiss();
        });
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.button_cancel, (dialogInterface, i) -> dialogInterface.dismiss());

        builder.create().show();
    }

    /**
     * Used to build the "what's new" link; it returns an empty string when the package lookup
     * fails.
     */
    private String getAppVersionName() {
        try {
            final PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName;
        } catch (final PackageManager.NameNotFoundException e) {
        }
        return "";
    }

    /**
     * Unlike getAppVersionName, this falls back to "?" and formats both the version name ({0}) and
     * the version code ({1}) with MessageFormat.
     */
    private String getAppVersionLabel() {
        String appVersionLabel = "?";
        try {
            final PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersionLabel = MessageFormat.format(getString(R.string.app_version), packageInfo.versionName, packageInfo.versionCode);
        } catch (final PackageManager.NameNotFoundException e) {
        }
        return appVersionLabel;
    }

    /**
     * Forwards a collection uid from an expiry notification to the fragment and resets the
     * two-press exit flag.
     */
    private void openCollection(final String collectionUid) {
        if (mainFragment != null) {
            mainFragment.openCollectionFromNotification(collectionUid);
        }
        backPressedOnce = false;
    }

    /**
     * Removes every notification posted by this app.
     */
    private void cancelAllNotifications() {
        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    private void showInviteNotification(String inviteUid) {
        // The PendingIntent carries no extras and uses request code 0, so tapping the notification
        // opens the invite screen, which loads the invites by itself.
        Intent intent = new Intent(this, InviteActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_IMMUTABLE);

        String channelId = "collections_invite";
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setContentTitle(getString(R.string.title_notification));
        notificationBuilder.setAutoCancel(true);
        // The invite value read from the database is shown as the notification's body text.
        notificationBuilder.setContentText(inviteUid);

        Notification notif = notificationBuilder.build();
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an id that already exists adds no second channel, so this
            // can run on every invite.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Notification invites",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 999 makes each new invite replace the previous notification, which matches
        // showing only one invite at a time.
        notificationManager.notify(999 /* ID of notification */, notif);
    }

    /**
     * Opens a link in whatever app handles ACTION_VIEW; when no activity matches, nothing happens,
     * which avoids the ActivityNotFoundException startActivity would throw.
     */
    private void openUrl(final String url) {
        final Intent launchBrowserIntent = new Intent();
        launchBrowserIntent.setAction(Intent.ACTION_VIEW);
        launchBrowserIntent.setData(Uri.parse(url));
        if (getPackageManager().queryIntentActivities(launchBrowserIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            startActivity(launchBrowserIntent);
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else if (mainFragment.isFabExpanded()) {
            backPressedOnce = false;
            mainFragment.collapseFab();
        } else if (mainFragment.hasNavHistory()) {
            mainFragment.navigateBack();
            backPressedOnce = false;
        } else if (backPressedOnce) {
            LoggingUtils.logAnalyticsEvent(this, "exit");
            super.onBackPressed();
        } else {
            // The first press with nothing left to undo only vibrates for 100 ms and arms the
            // flag; a second press before any reset exits through the base class.
            final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(100);
            backPressedOnce = true;
        }
    }

    @Override
    public boolean onKeyLongPress(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            super.onBackPressed();
            return true;
        }

        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.d("Collections", "onCreate activity");
        super.onCreate(savedInstanceState);

        com.android.billingclient.api.BillingClient.Builder billingParamsBuilder =
                com.android.billingclient.api.BillingClient.newBuilder(this);

        billingParamsBuilder.enablePendingPurchases();
        // Receives the result of every billing flow. It first re-reads the purchase state with
        // checkPurchases, so the stored record is refreshed whatever the outcome.
        billingParamsBuilder.setListener((billingResult, list) -> {

                    Log.i("Collections-Billing", "List of purchases length is " + (list != null ? list.size() : 0));

                    checkPurchases();

                    if (billingResult.getResponseCode() == 0 && list != null) {
                        Log.i("Collections-Billing", "We have some purchases");
                        for (com.android.billingclient.api.Purchase purchase : list) {
                            // For each completed purchase (state 1) that is not yet acknowledged,
                            // an acknowledgement is sent, with its result ignored; a success
                            // snackbar is shown for every completed purchase in the list.
                            if (purchase.getPurchaseState() == 1) { //PURCHASED
                                if (!purchase.isAcknowledged()) {
                                    // Acknowledge the purchase.
                                    com.android.billingclient.api.AcknowledgePurchaseParams.Builder acknowledgePurchaseParamsBuilder =
                                            com.android.billingclient.api.AcknowledgePurchaseParams.newBuilder();
                                    acknowledgePurchaseParamsBuilder.setPurchaseToken(purchase.getPurchaseToken());

                                    com.android.billingclient.api.AcknowledgePurchaseParams acknowledgePurchaseParams =
                                            acknowledgePurchaseParamsBuilder.build();

                                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult1 -> {});
                                }

                                CollectionUiHelper.showSnackbarText(getSnackbarAnchor(), getString(R.string.purchase_ok), Snackbar.LENGTH_LONG);
                            }
                        }
                    } else if (billingResult.getResponseCode() == 1) {
                        Log.i("Collections-Billing", "User cancelled");
                    } else {
                        Log.i("Collections-Billing", "Other error: " + billingResult.getResponseCode());
                        CollectionUiHelper.showSnackbarText(getSnackbarAnchor(), getString(R.string.purchase_ng), Snackbar.LENGTH_LONG);
                    }


                });

        billingClient = billingParamsBuilder.build();

        startJobService();

        // The connection is asynchronous; only a successful set-up triggers checkPurchases, and a
        // disconnect is only logged, so the client is not reconnected here.
        billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(final BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    Log.i("Collections-Billing", "Billing setup response is OK");
                    checkPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.i("Collections-Billing", "Billing disconnected ");
            }
        });


        UserUtils.initUserViewModel(this);
        NotificationUtils.initViewModel(this);

        setContentView(R.layout.activity_main);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        navigationView = (NavigationView) findViewById(R.id.navigation);
        // Every branch logs an analytics event first; whatever was chosen, the drawer closes
        // afterwards and the selection is reported as handled.
        navigationView.setNavigationItemSelectedListener(item -> {
            if (item.getItemId() == R.id.menu_about) {
                LoggingUtils.logAnalyticsEventWithParam(MainActivity.this, "nav", "action", "about");
                showAboutDialog();
            } else if (item.getItemId() == R.id.menu_cache) {
                LoggingUtils.logAnalyticsEventWithParam(MainActivity.this, "nav", "action", "toggle-cache");
                // The drawer row passes the opposite of the checkbox's current state, so tapping
                // the row text toggles the setting the same way a tap on the box itself does.
                setCacheLocation(!cacheCheckBox.isChecked());
            } else if (item.getItemId() == R.id.menu_two_views) {
                LoggingUtils.logAnalyticsEventWithParam(MainActivity.this, "nav", "action", "toggle-two-views");
                setTwoViewsEnabled(!twoViewsCheckBox.isChecked());
            } else if (item.getItemId() == R.id.menu_barcode_lookup) {
                LoggingUtils.logAnalyticsEventWithParam(MainActivity.this, "nav", "action", "toggle_barcode_lookup");
                setBarcodeLookup(!barcodeCheckBox.isChecked());
            } else if (item.getItemId() == R.id.menu_invite) {
                LoggingUtils.logAnalyticsEventWithParam(MainActivity.this, "nav", "action", "invite");
                startActivity(new Intent(MainActivity.this, InviteActivity.class));
            } else if (item.getItemId() == R.id.menu_backup) {
                LoggingUtils.logAnalyticsEventWithParam(MainActivity.this, "nav", "action", "backup");
                startActivity(new Intent(MainActivity.this, BackupActivity.class));
            } else if (item.getItemId() == R.id.menu_public_help) {
                LoggingUtils.logAnalyticsEventWithParam(MainActivity.this, "nav", "action", "help-public");
                openUrl(getString(R.string.help_public_uri));
            } else if (item.getItemId() == R.id.menu_help) {
                LoggingUtils.logAnalyticsEventWithParam(MainActivity.this, "nav", "action", "help");
                openUrl(getString(R.string.help_uri));
            } else if (item.getItemId() == R.id.menu_eula) {
                LoggingUtils.logAnalyticsEventWithParam(MainActivity.this, "nav", "action", "help");
                openUrl(getString(R.string.eula_uri));
            } else if (item.getItemId() == R.id.menu_demo) {
                LoggingUtils.logAnalyticsEventWithParam(MainActivity.this, "nav", "action", "demo");
                showDemoDialog();
            } else if (item.getItemId() == R.id.menu_view_public) {
                LoggingUtils.logAnalyticsEventWithParam(MainActivity.this, "nav", "action", "public");
                startActivity(new Intent(MainActivity.this, ViewPublicCollectionsActivity.class));
            } else if (item.getItemId() == R.id.menu_make_public) {
                LoggingUtils.logAnalyticsEventWithParam(MainActivity.this, "nav", "action", "public");
                startActivity(new Intent(MainActivity.this, MakePublicCollectionsActivity.class));
            } else if (item.getItemId() == R.id.menu_new) {
                LoggingUtils.logAnalyticsEventWithParam(MainActivity.this, "nav", "action", "whats_new");
                // The current version name is inserted into the "what's new" link, so each release
                // can point to its own page.
                openUrl(String.format(getString(R.string.new_uri), getAppVersionName()));
            } else if (item.getItemId() == R.id.action_logout) {
                LoggingUtils.logAnalyticsEventWithParam(MainActivity.this, "nav", "action", "logout");
                Log.d("Collections", "User signed out");
                // After sign-out the sign-in screen is started and this activity finished, so Back
                // cannot return to the collections.
                FirebaseAuth.getInstance().signOut();

                startActivity(new Intent(MainActivity.this, SignInActivity.class));
                finish();
            } else if (item.getItemId() == R.id.menu_subscribe) {
                LoggingUtils.logAnalyticsEventWithParam(MainActivity.this, "nav", "action", "purchase");
                showSubscribeDialog();
            }

            drawerLayout.closeDrawers();
            return true;
        });

        // Switches the action bar title to the settings heading while the drawer is open and back
        // to the app name when it closes, and refreshes the options menu in both cases.
        drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(final View drawerView) {
                super.onDrawerOpened(drawerView);
                getSupportActionBar().setTitle(String.format(getString(R.string.settings), getString(R.string.app_name)));
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(final View drawerView) {
                super.onDrawerClosed(drawerView);
                getSupportActionBar().setTitle(R.string.app_name);
                invalidateOptionsMenu();
            }
        };
        drawerToggle.syncState();
        drawerLayout.addDrawerListener(drawerToggle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // When UserUtils.isNuageUser() is true, CollectionManager.deleteOrLeaveCollections runs on
        // every creation of this activity.
        if (UserUtils.isNuageUser()) {
            Log.w("Collections", "WE ARE A TESTER");
            CollectionManager.deleteOrLeaveCollections();
        } else {
            Log.d("Collections", "We're not a tester");
        }

        UserUtils.syncCurrentUser();
        LoggingUtils.logLoggedIn();

        // On recreation the existing fragment is found by its tag and re-placed with replace;
        // otherwise a new one is added under that tag, which later lookups depend on.
        mainFragment = (CollectionFragment) getSupportFragmentManager().findFragmentByTag("Main Fragment");
        if (mainFragment == null) {
            mainFragment = new CollectionFragment();
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.main_fragment, mainFragment, "Main Fragment");
            transaction.commit();
        } else {
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_fragment, mainFragment, "Main Fragment");
            transaction.commit();
        }

        handleLaunchIntent(getIntent());

        // Keeps the public collections node synced through the Firebase database client for as
        // long as the app runs.
        CollectionManager.getFirebase().getReference().child("collections-public").keepSynced(true);

    }

    /**
     * Syncs stored purchase data from Play Billing's cached subscription purchases, using a call
     * that returns at once. An error or an empty list stores state -1; otherwise every purchase is
     * saved in turn, so the last one in the list is what stays recorded.
     */
    private void checkPurchases() {

        Log.w("Collections-Billing", "CheckPurchases() called");

        com.android.billingclient.api.Purchase.PurchasesResult result = billingClient.queryPurchases("subs");
        Log.w("Collections-Billing", "CheckPurchases()  " + (result != null  ? result.getResponseCode() + "" : "No result??"));

        if (result.getResponseCode() != 0 || !(result.getPurchasesList().size() > 0)) {
            Log.w("Collections-Billing", "NO Purchases!");
            savePurchaseRecord(false, 0L, -1);
            return;
        }


        for (com.android.billingclient.api.Purchase purchase :  result.getPurchasesList()) {
            Log.i("Collections-Billing", "Purchase Time: " + purchase.getPurchaseTime());
            Log.i("Collections-Billing", "Purchase State: " + purchase.getPurchaseState());
            Log.i("Collections-Billing", "Purchase SKU: " + purchase.getSku());
            Log.i("Collections-Billing", "Purchase Renewing: " + purchase.isAutoRenewing());

            savePurchaseRecord(purchase.isAutoRenewing(), purchase.getPurchaseTime(), purchase.getPurchaseState());
        }
    }

    @Override
    protected void onDestroy() {
        Log.d("Collections", "onDestroy activity");
        super.onDestroy();
        if (billingClient != null) {
            Log.w("Collections-Billing", "BillingClient closed");
            billingClient.endConnection();
            billingClient = null;
        }
        UserUtils.removeUserListener();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        Log.i("Collections", "Received a new intent " + intent);
        handleLaunchIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        // The drawer toggle handles the home button first; if it takes the click, no other menu
        // action runs.
        if (drawerToggle.onOptionsItemSelected(item)) {
            LoggingUtils.logAnalyticsEvent(MainActivity.this, "nav");
            return true;
        }
        if (id == R.id.menu_rebuild_search) {
            LoggingUtils.logAnalyticsEvent(MainActivity.this, "rebuild");
            showRebuildIndexDialog();
            return true;
        } else if (id == R.id.menu_share) {
            LoggingUtils.logAnalyticsEvent(MainActivity.this, "share");
            final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
            // The share dialog receives the title of the selected tab as the collection name, not
            // a name read from the collection.
            final String currentTabTitle = tabLayout.getTabAt(mainFragment.getCurrentPosition()).getText().toString();
            final Collection currentCollection = mainFragment.getCurrentCollection();
            if (currentCollection != null) {
                final Bundle args = new Bundle();
                args.putString("collectionUid", currentCollection.getCollectionUid());
                args.putString("collectionOwnerUid", currentCollection.getCollectionOwnerUid());
                args.putString("collectionName", currentTabTitle);
                // The owner name sent is the signed-in user's display name, even though the owner
                // uid comes from the collection.
                args.putString("collectionOwnerName", User.getDisplayName());

                final androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
                final ShareCollectionDialog shareCollectionDialog = new ShareCollectionDialog();
                shareCollectionDialog.setArguments(args);
                shareCollectionDialog.show(fm, getString(R.string.heading_share_collection));
                return true;
            }
            // With no current collection, the click is reported as not handled.
            return false;
        } else if (item.getItemId() == R.id.menu_manage_users) {
            LoggingUtils.logAnalyticsEvent(MainActivity.this, "manage_users");
            // Manage users needs only the collection uid; it returns false as well when no
            // collection is open.
            final Collection currentCollection = mainFragment.getCurrentCollection();
            if (currentCollection != null) {
                final Bundle args = new Bundle();
                args.putString("collectionUid", currentCollection.getCollectionUid());

                final androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
                final ManageUsersFragment manageUsersFragment = new ManageUsersFragment();
                manageUsersFragment.setArguments(args);
                manageUsersFragment.show(fm, getString(R.string.heading_manage_users));
                return true;
            }
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        Log.d("Collections", "onPause activity");
        super.onPause();
        if (invitesListener != null) {
            invitesListener.unregister();
            invitesListener = null;
        }
    }

    @Override
    protected void onResume() {
        Log.d("Collections", "onResume activity");
        super.onResume();

        UserUtils.isNotificationsSubscribed();

        //Remove the subscribe item if needed...
        if (!subscribable) {
            navigationView.getMenu().findItem(R.id.menu_subscribe).setVisible(false).setEnabled(false);
        }

        // The public collection check runs only when the welcome dialog was not shown, 250 ms
        // after resume.
        if (!showWelcomeIfFirstRun()) {
            drawerLayout.postDelayed(() -> {
                checkNewPublicCollections();
            }, 250);
        }

        final MenuItem cacheItem = navigationView.getMenu().findItem(R.id.menu_cache);
        cacheCheckBox = (AppCompatCheckBox) cacheItem.getActionView();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Each checkbox is set from its preference before its listener is attached, so the
        // setChecked call here does not write the preference again.
        cacheCheckBox.setChecked(preferences.getBoolean(getString(R.string.menu_cache_location), false));
        cacheCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            setCacheLocation(isChecked);
        });

        final MenuItem twoViewsItem = navigationView.getMenu().findItem(R.id.menu_two_views);
        twoViewsCheckBox = (AppCompatCheckBox) twoViewsItem.getActionView();
        final SharedPreferences viewPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        twoViewsCheckBox.setChecked(viewPreferences.getBoolean(getString(R.string.menu_two_views), false));
        twoViewsCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            setTwoViewsEnabled(isChecked);
        });

        final MenuItem barcodeItem = navigationView.getMenu().findItem(R.id.menu_barcode_lookup);
        barcodeCheckBox = (AppCompatCheckBox) barcodeItem.getActionView();
        final SharedPreferences barcodePreferences = PreferenceManager.getDefaultSharedPreferences(this);
        barcodeCheckBox.setChecked(barcodePreferences.getBoolean(getString(R.string.menu_barcode_lookup), false));
        barcodeCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            setBarcodeLookup(isChecked);
        });

        final FirebaseAuth auth = FirebaseAuth.getInstance();
        final FirebaseUser firebaseUser = auth.getCurrentUser();
        if (firebaseUser != null && firebaseUser.getEmail() != null) {
            final String encodedEmail = User.encoded(firebaseUser.getEmail());
            // Watches the "invites/" node for the encoded e-mail of the signed-in user. With no
            // user or e-mail, no listener is registered.
            invitesListener = new QueryListenerRegistration(CollectionManager.getFirebase().getReference().child("invites/" + encodedEmail), new ValueEventListener() {
                @Override
                public void onCancelled(final com.google.firebase.database.DatabaseError error) {
                }

                @Override
                public void onDataChange(final com.google.firebase.database.DataSnapshot snapshot) {
                    // Only the first invite child is turned into a notification; when the node has
                    // no children, all of the app's notifications are cleared, not only the invite
                    // one.
                    if (snapshot.hasChildren()) {
                        for (final com.google.firebase.database.DataSnapshot collectionSnapshot : snapshot.getChildren()) {
                            Log.d("Collections", "We have invites " + collectionSnapshot);
                            showInviteNotification(collectionSnapshot.getValue().toString());
                            break; //We can only show one notification.
                        }
                    } else {
                        cancelAllNotifications();
                    }
                }
            });
        }
    }

    @Override
    protected void onStart() {
        Log.d("Collections", "onStart activity");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.d("Collections", "onStop activity");
        super.onStop();
    }

    /**
     * Starts a contextual action bar for the items selected in the adapter and returns the
     * ActionMode, which is also kept in actionMode for finishSelectionMode.
     */
    public ActionMode startSelectionMode(final ItemsAdapter adapter) {
        actionMode = startActionMode(new ActionMode.Callback() {
            @Override
            public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
                // Without a fragment the click is not handled and the mode stays open.
                if (mainFragment == null) {
                    return false;
                }

                final int menuItemId = item.getItemId();
                if (menuItemId == R.id.menu_copy_selected_items) {
                    mainFragment.copyItems(adapter.getSelectedItems());
                } else if (menuItemId == R.id.menu_delete_selected_items) {
                    mainFragment.deleteItems(adapter.getSelectedItems());
                } else if (menuItemId == R.id.menu_move_selected_items) {
                    mainFragment.moveItems(adapter.getSelectedItems());
                }

                // Any handled click, even one on an unknown item, ends the mode, which clears the
                // adapter's selection through onDestroyActionMode.
                actionMode.finish();
                return true;
            }

            @Override
            public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
                mode.getMenuInflater().inflate(R.menu.menu_items_selected, menu);
                return true;
            }

            @Override
            public void onDestroyActionMode(final ActionMode mode) {
                Log.d("", "Closed context menu");
                adapter.clearSelection();
                actionMode = null;
            }

            @Override
            public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
                // Counts the selected containers and plain items to decide which actions fit the
                // current tab and selection.
                final boolean isSearchTab = mainFragment.isSearchTabCurrent();
                final List<Item> selectedItems = Collections.unmodifiableList(adapter.getSelectedItems());
                int containers = 0;
                int items = 0;
                for (final Item item : selectedItems) {
                    if (item.isContainer()) {
                        containers++;
                    } else {
                        items++;
                    }
                }

                // && binds tighter than ||, so outside the search tab Move always shows; in search
                // it shows only for plain items with no containers, or for exactly one container.
                // For example 3 items and 0 containers show it, and 1 item plus 1 container hides
                // it.
                boolean displayMove = !isSearchTab || items > 0 && containers == 0 || items == 0 && containers == 1;

                // Copy and Delete are offered only when exactly one entry is selected.
                menu.findItem(R.id.menu_copy_selected_items).setVisible(selectedItems.size() == 1);
                menu.findItem(R.id.menu_delete_selected_items).setVisible(selectedItems.size() == 1);
                menu.findItem(R.id.menu_move_selected_items).setVisible(displayMove);
                // The action bar title is the number of selected entries.
                mode.setTitle("" + adapter.getSelectedItems().size());
                return true;
            }
        });
        return actionMode;
    }

    /**
     * Stores the barcode lookup flag and updates the checkbox. When the value changes, the
     * listener set in onResume calls this method once more; that second call finds the box already
     * at state, so setChecked fires no further callback.
     */
    private void setBarcodeLookup(final boolean state) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(getString(R.string.menu_barcode_lookup), state);
        editor.apply();
        barcodeCheckBox.setChecked(state);
        drawerLayout.closeDrawers();
    }


    /**
     * Stores the cache location flag and offers a restart through an indefinite snackbar, since
     * the new setting needs the app to restart.
     */
    private void setCacheLocation(final boolean state) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(getString(R.string.menu_cache_location), state);
        editor.apply();

        CollectionUiHelper.showSnackbarResWithCallback(getSnackbarAnchor(), R.string.cache_app_restart, Snackbar.LENGTH_INDEFINITE, view -> {
            // The restart uses the package's launch intent with CLEAR_TOP and finishes this
            // activity before starting it.
            final Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
            startActivity(mStartActivity);
        });


        // Glide's disk cache is cleared on a new thread because clearDiskCache must not run on the
        // main thread.
        new Thread(() -> com.bumptech.glide.Glide.get(getBaseContext()).clearDiskCache()).start();
        cacheCheckBox.setChecked(state);
    }

    /**
     * Stores the two-views flag and tells the fragment at once, so the layout changes without a
     * restart.
     */
    private void setTwoViewsEnabled(final boolean state) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(getString(R.string.menu_two_views), state);
        editor.apply();

        if (mainFragment != null) {
            mainFragment.onTwoViewsChanged();
        }

        twoViewsCheckBox.setChecked(state);
        drawerLayout.closeDrawers();
    }

    /**
     * Shows the welcome dialog only while firstTime is unset or true, and clears the flag as soon
     * as the dialog is shown, so it appears once even if it is cancelled. The return value tells
     * onResume whether the dialog was shown.
     */
    private boolean showWelcomeIfFirstRun() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean isFirst = preferences.getBoolean("firstTime", true);
        if (isFirst) {
            final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.button_cancel, (dialogInterface, i) -> dialogInterface.dismiss());
            final androidx.appcompat.app.AlertDialog dialog = builder.create();
            final View view = getLayoutInflater().inflate(R.layout.new_user, null, false);
            // Both welcome buttons dismiss the dialog first; one opens the demo picker and the
            // other the public collections screen.
            view.findViewById(R.id.button_welcome_sample).setOnClickListener(v -> {
                dialog.dismiss();
                showDemoDialog();
            });
            view.findViewById(R.id.button_welcome_public).setOnClickListener(v -> {
                dialog.dismiss();
                startActivity(new Intent(MainActivity.this, ViewPublicCollectionsActivity.class));
            });
            dialog.setView(view);
            dialog.show();

            final SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("firstTime", false);
            editor.apply();
        }

        return isFirst;
    }

    /**
     * Compares the public collection count with the one stored last time and offers a link when it
     * grew. A stored -1 means no count has been saved yet, and a result of -1 from the count is
     * skipped entirely.
     */
    private void checkNewPublicCollections() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final int oldTotalPublicCollections = prefs.getInt("numPubCollections", -1);

        CollectionManager.countPublicCollections(newTotalPublicCollections -> {
            if (newTotalPublicCollections > -1) {
                // For example stored 10 and new 12 show the snackbar for 8000 ms; with a stored -1
                // the new count is only saved, with no snackbar.
                if (oldTotalPublicCollections > -1 && newTotalPublicCollections > oldTotalPublicCollections) {
                    CollectionUiHelper.showSnackbarResWithAction(getSnackbarAnchor(), R.string.new_public_collections, 8000, view -> {
                        LoggingUtils.logAnalyticsEventWithParam(MainActivity.this, "nav", "action", "public");
                        startActivity(new Intent(MainActivity.this, ViewPublicCollectionsActivity.class));
                    }, R.string.show);
                }
                prefs.edit().putInt("numPubCollections", newTotalPublicCollections).apply();
            }
        });
    }

    @Override
    public Resources getResources() {
        if (wrappedResources == null) {
            wrappedResources = wrapResources(super.getResources());
        }
        return wrappedResources;
    }

    /**
     * Works around IllegalFormatConversionException thrown when formatting localised strings
     * (for example in the DatePickerDialog).
     *
     * Uses the superclass method first and only if it throws replaces the offending conversion
     * with %s and formats again.
     */
    public Resources wrapResources(final Resources originRes) {
        // The wrapper is built from the same assets, display metrics and configuration, so lookups
        // other than getString return what the original resources would.
        return new Resources(originRes.getAssets(), originRes.getDisplayMetrics(), originRes.getConfiguration()) {
            @Override
            public String getString(final int id, final Object... args) {
                try {
                    return super.getString(id, args);
                } catch (final IllegalFormatConversionException e) {
                    Log.i("DatePickerDialogFix", "IllegalFormatConversionException Fixed!", e);
                    String str = super.getString(id);
                    // e.getConversion() names the conversion that failed; for example a "%d" in
                    // the string given a String argument is rewritten to "%s", and then formatting
                    // is tried once more.
                    str = str.replaceAll("%" + e.getConversion(), "%s");
                    // The retry uses the configuration's locale, as localised formatting does; a
                    // second format failure is not caught here.
                    return String.format(getConfiguration().locale, str, args);
                }
            }
        };
    }

    /**
     * Lets other code end the current selection; it does nothing when no action mode is open.
     */
    public void finishSelectionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onCollectionOpened(final Node node) {
        if (mainFragment != null) {
            mainFragment.onCollectionOpened(node);
        }
        backPressedOnce = false;
    }

    @Override
    public void onMessage(final String uid) {
        if (mainFragment != null) {
            mainFragment.onMessage(uid);
        }
    }

    @Override
    public void onCollectionChosen(final boolean create, final String collectionName, final String comment, final Node collection) {
        if (mainFragment != null) {
            mainFragment.onCollectionChosen(create, collectionName, comment, collection);
        }
        backPressedOnce = false;
    }
}
