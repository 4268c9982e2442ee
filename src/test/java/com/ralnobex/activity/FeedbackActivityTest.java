/*
 * Robolectric tests for the feedback form. They fill it through its own views, attach photos from
 * the camera and the gallery, send it to the stub server's feedback endpoint, check the validation
 * errors, and check that an error reaches the user after they return. fill chooses recipient and
 * category in popup menus and types the text fields. addPhotoFrom goes through the add-photo
 * dialog and returns the intent the form started for a result, which the test then answers with
 * receiveResult. The camera and gallery handlers are installed so those intents resolve to an
 * activity.
 */
package com.ralnobex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralnobex.AppHost;
import com.ralnobex.zilina.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    /**
     * Used for strings, permissions, the package manager and the content resolver in the tests
     * below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void close() {
        AppHost.closeAll();
    }

    /**
     * Draws a bitmap of the given size filled with one colour and compresses it to JPEG at quality
     * 90. Only its dimensions matter, since the test later decodes the sent data and checks width
     * and height.
     */
    private static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Calls the click listener of the most recently shown popup menu with its item at
     * menuPosition. It must therefore follow the click that opened that menu.
     */
    private static void pick(int menuPosition) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(menuPosition));
    }

    /**
     * Sets the text directly, with no key events.
     */
    private static void type(Activity form, int field, String text) {
        ((EditText) form.findViewById(field)).setText(text);
    }

    /** Opens the form and fills it as a user would: city, the third tile's category, name, e-mail, message. */
    private static Activity fill(String email) throws Exception {
        Activity form = AppHost.start(FeedbackActivity.createIntent(RuntimeEnvironment.getApplication(), null, null));
        form.findViewById(R.id.rl_recipient).performClick();
        // The second recipient item. The form then shows the city recipient string and sends
        // "Customer" as the recipient.
        pick(1);
        form.findViewById(R.id.rl_category).performClick();
        // The third category item, which is sent as the level-of-service title string.
        pick(2);
        type(form, R.id.et_name, "Jana Novak");
        type(form, R.id.et_email, email);
        type(form, R.id.et_message, "The light at the bus stop is broken.");
        return form;
    }

    /** Clicks "add a photo" and the dialog's button for the source; returns what was started for the result. */
    private static Intent addPhotoFrom(Activity form, int button) {
        form.findViewById(R.id.btn_add_photo).performClick();
        // Idling lets the dialog appear before it is looked up by its title. The second idle lets
        // the started activity be recorded.
        shadowOf(Looper.getMainLooper()).idle();
        AppHost.shownDialog(form.getString(R.string.feedback_add_image_btn)).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the intent for the chosen source and removes it from the started-for-result
        // queue, so each call sees only its own intent.
        return shadowOf(form).getNextStartedActivityForResult().intent;
    }

    @Test
    public void sendsTheTypedFeedbackWithItsPhotosToTheService() throws Exception {
        StubServer server = StubServer.shared();
        // Grants the camera and storage permissions and reports a camera feature, so both photo
        // sources are open to the form.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        AppHost.installHandler("camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        IntentFilter gallery = new IntentFilter(Intent.ACTION_GET_CONTENT);
        gallery.addCategory(Intent.CATEGORY_OPENABLE);
        gallery.addDataType("image/*");
        AppHost.installHandler("gallery", gallery);
        Activity form = fill("jana@example.org");
        assertEquals(app.getString(R.string.feedback_recipient_city), ((TextView) form.findViewById(R.id.tv_recipient)).getText().toString());

        // the camera writes a big photo into the file it was given
        Intent camera = addPhotoFrom(form, AlertDialog.BUTTON_POSITIVE);
        // The form passes the camera an output Uri. The test writes a 2048 by 1536 JPEG to that
        // path, as a camera would, and then reports RESULT_OK with no data intent because the
        // image is in the file.
        try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            out.write(jpeg(2048, 1536));
        }
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        // the gallery hands back a picture's Uri, twice
        Uri picture = Uri.parse("content://org.example.gallery/images/7");
        // The same Uri is picked twice. A fresh stream is registered before each result because a
        // ByteArrayInputStream is used up by one read.
        for (int i = 0; i < 2; i++) {
            Intent picker = addPhotoFrom(form, AlertDialog.BUTTON_NEGATIVE);
            shadowOf(app.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(jpeg(300, 200)));
            shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picture));
        }
        shadowOf(Looper.getMainLooper()).idle();
        GridView images = form.findViewById(R.id.gv_images);
        // One camera photo and two gallery copies: the repeated pick is kept as a separate image.
        assertEquals(3, images.getChildCount());
        // Removes the second gallery copy, leaving the camera photo and one gallery image to be
        // sent.
        images.getChildAt(2).findViewById(R.id.iv_remove).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, images.getChildCount());

        int before = server.feedback().received().size();
        form.findViewById(R.id.btn_send).performClick();
        // Waits for the background send to reach the server before the sent body is read.
        AppHost.settle();

        assertEquals(before + 1, server.feedback().received().size());
        JsonObject sent = server.feedback().received().get(before);
        assertEquals("Jana Novak", sent.get("name").getAsString());
        assertEquals("jana@example.org", sent.get("email").getAsString());
        assertEquals("Customer", sent.get("recipient").getAsString());
        assertEquals(app.getString(R.string.title_level_of_service), sent.get("category").getAsString());
        // Only the end of the message is checked, because the form puts other text and a newline
        // before what the user typed.
        assertTrue(sent.get("message").getAsString().endsWith("\nThe light at the bus stop is broken."));
        // the photo is scaled to 1024 px at its longer side, the gallery's is kept
        JsonArray sentImages = sent.getAsJsonArray("images");
        // Worked example: the 2048 by 1536 camera photo has a longer side of 2048, so it is halved
        // to 1024 by 768. The 300 by 200 gallery image is already under 1024 and keeps its size.
        // The camera photo comes first.
        assertEquals(2, sentImages.size());
        for (int i = 0; i < 2; i++) {
            assertEquals("image/jpeg", sentImages.get(i).getAsJsonObject().get("mimeType").getAsString());
            byte[] data = Base64.decode(sentImages.get(i).getAsJsonObject().get("data").getAsString(), Base64.DEFAULT);
            Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
            assertEquals(i == 0 ? 1024 : 300, image.getWidth());
            assertEquals(i == 0 ? 768 : 200, image.getHeight());
        }
        // A successful send sets RESULT_OK and closes the form.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertTrue(form.isFinishing());
    }

    @Test
    public void aWrongEmailIsRefusedWithoutSending() throws Exception {
        StubServer server = StubServer.shared();
        // The address has no part after the domain's last label. The message is cleared too, so
        // one send checks both errors.
        Activity form = fill("jana@example");
        type(form, R.id.et_message, "");
        int requests = server.requests().size();

        form.findViewById(R.id.btn_send).performClick();
        AppHost.settle();

        TextView error = form.findViewById(R.id.tv_email_error);
        assertTrue(error.isShown());
        assertEquals(app.getString(R.string.feedback_email_error), error.getText().toString());
        TextView messageError = form.findViewById(R.id.tv_message_error);
        assertTrue(messageError.isShown());
        assertEquals(app.getString(R.string.feedback_message_error_empty), messageError.getText().toString());
        // An unchanged request count shows that validation stopped the send before any request was
        // made.
        assertEquals(requests, server.requests().size());
        assertFalse(form.isFinishing());
    }

    @Test
    public void aSendThatFailsWhileTheUserIsAwayIsToldOnReturn() throws Exception {
        StubServer.shared();
        Activity form = fill("jana@example.org");
        // holdTasks returns a latch that keeps background tasks waiting, so the send starts but
        // cannot finish until the user has left and the server is stopped.
        CountDownLatch held = AppHost.holdTasks();
        form.findViewById(R.id.btn_send).performClick();
        AppHost.leave(form);
        StubServer.shared().stop();
        held.countDown();
        // Releasing the latch and settling lets the send fail while the form is in the background.
        AppHost.settle();
        StubServer.shared();

        // The error dialog is expected only after the form comes back, and the form stays open so
        // the user can try again.
        AppHost.comeBack(form);
        AlertDialog error = AppHost.shownDialog(app.getString(R.string.dialog_error));
        assertEquals(app.getString(R.string.err_unknown_error), shadowOf(error).getMessage().toString());
        assertFalse(form.isFinishing());
    }
}
