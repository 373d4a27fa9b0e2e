/*
 * Each test starts from an empty database and a local DriveServer stub whose address is stored as
 * the Drive root URL preference. The test signs a user in, imports the Freezer demo and taps
 * backup. It answers the Google sign-in request as if an account were chosen, polls the status
 * text until it reports completion, then inspects the single uploaded zip. tearDown closes the
 * activity if one was built, stops the stub and signs out.
 */
package com.alvevik.collections.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.api.services.drive.DriveScopes;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.alvevik.collections.stubs.DriveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Backing up to Drive. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    private DriveServer drive;
    private ActivityController<BackupActivity> backup;

    @Before
    public void setUp() throws Exception {
        TestSupport.clearDatabase();
        drive = new DriveServer();
        // commit() writes synchronously, so the preference is in place before the activity reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("driveRootUrl", drive.getUrl()).commit();
    }

    @After
    public void tearDown() {
        // Only set when a test built the activity.
        if (backup != null) {
            backup.pause().stop().destroy();
        }
        drive.stop();
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void backupUploadsZipOfCollectionsAndItems() throws Exception {
        TestSupport.signIn("ann@example.com", "Ann Example");
        String cuid = TestSupport.importFreezerDemo();
        backup = Robolectric.buildActivity(BackupActivity.class).setup();
        BackupActivity activity = backup.get();
        activity.findViewById(R.id.button_backup).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // Tapping backup starts Google sign-in for a result; the test returns that result itself,
        // carrying the account's email and name.
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(SignInHubActivity.class.getName(), request.intent.getComponent().getClassName());
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(SignInHubActivity.EXTRA_EMAIL, "ann@example.com")
                .putExtra(SignInHubActivity.EXTRA_NAME, "Ann Example"));

        TextView status = activity.findViewById(R.id.backup_status);
        // The status text expected when the backup has finished, formatted with 1.
        String done = activity.getString(R.string.backup_done, 1);
        // Up to 600 rounds of about 50 ms each, roughly 30 s: each round runs posted main-thread
        // work and gives the background upload time.
        for (int i = 0; i < 600 && !done.equals(status.getText().toString()); i++) {
            TestSupport.idle();
            Thread.sleep(50);
        }
        assertEquals(done, status.getText().toString());

        // Drive is called with an access token for the chosen account and the drive.file scope.
        assertEquals("Bearer " + GoogleAuthUtil.getToken(activity, new Account("ann@example.com", "com.google"),
                "oauth2:" + DriveScopes.DRIVE_FILE), drive.getAuthorization());
        // Exactly one file is expected on the stub.
        assertEquals(1, drive.getFileIds().size());
        String fileId = drive.getFileIds().iterator().next();
        assertEquals("application/zip", drive.getMetadata(fileId, "mimeType"));
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(drive.getContent(fileId)));
        // The first zip entry has to be collections.json.
        ZipEntry entry = zip.getNextEntry();
        assertEquals("collections.json", entry.getName());
        // After getNextEntry, reading the stream yields only that entry's bytes, which are parsed
        // as JSON.
        JsonObject json = new Gson().fromJson(new InputStreamReader(zip, StandardCharsets.UTF_8), JsonObject.class);
        assertEquals("Freezer", json.getAsJsonObject("collections").getAsJsonObject(cuid).get("name").getAsString());
        JsonObject items = json.getAsJsonObject("items").getAsJsonObject(cuid);
        // Items are grouped under the collection uid; the demo collection holds 6, one of them
        // keyed "freezer-peas".
        assertEquals(6, items.size());
        assertNotNull(items.getAsJsonObject("freezer-peas"));
    }
}
