/*
 * Runs a feedback form that collects a name, email, recipient, category, message and up to ten
 * photos, checks them and posts them to a feedback service in the background. Camera shots and
 * gallery picks both pass through one shared file, "feedback_photo.jpeg" in the "user_data" area.
 * That file is loaded, scaled, JPEG-compressed and Base64-encoded into the images list, while the
 * adapter shows the bitmap at the same index. A photo is added in this order: add-image click, the
 * 701 choice dialog, a permission check, the external app, onActivityResult, then
 * loadCapturedPhoto. Sending checks the form, puts device and version lines before the message,
 * shows a progress dialog and runs SendFeedbackTask, which either closes the screen with RESULT_OK
 * or shows an error alert.
 */
package com.ralnobex.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import vendor.common.storage.files.FileStorage;
import vendor.common.tools.util.DeviceFeatures;
import vendor.common.tools.util.EmailValidator;
import vendor.common.tools.util.IntentLauncher;
import vendor.common.tools.util.SdkVersion;
import vendor.dialogs.simple.ui.fragment.AlertDialogFragment;
import vendor.dialogs.simple.ui.listener.NegativeButtonListener;
import vendor.dialogs.simple.ui.listener.PositiveButtonListener;

import timber.log.Timber;

import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.adapters.FeedbackImagesAdapter;
import com.ralnobex.api.FeedbackApi;
import com.ralnobex.model.Feedback;
import com.ralnobex.model.FeedbackImage;
import com.ralnobex.public_transport.lib.dialog.ProgressDialog;
import com.ralnobex.utils.Utils;
import com.ralnobex.view.AutoHeightGridView;
import com.ralnobex.zilina.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

public class FeedbackActivity extends BaseActivity implements PositiveButtonListener, NegativeButtonListener {

    private EditText nameInput;
    private TextView nameError;
    private EditText emailInput;
    private TextView emailError;
    private RelativeLayout recipientLayout;
    private ImageView recipientArrow;
    private TextView recipientText;
    private TextView recipientInfo;
    private RelativeLayout categoryLayout;
    private ImageView categoryArrow;
    private TextView categoryText;
    private TextView categoryError;
    private AutoHeightGridView imageGrid;
    private EditText messageInput;
    private TextView messageError;
    private ScrollView mainScroll;
    private ProgressDialog progressDialog;
    private FileStorage fileHelper;

    /**
     * Holds "Developer" or "Customer" when picked from the menu, whatever string the intent
     * passed, or null; validateForm treats null and empty as not chosen.
     */
    private String recipient = null;
    /**
     * Holds the chosen menu title text as shown, or the intent's value; null or empty fails
     * validation.
     */
    private String category = null;
    /**
     * Base64 JPEG payloads sent with the feedback, kept index for index with the adapter's bitmaps
     * so removeImage can drop the same position from both.
     */
    private List<FeedbackImage> images = new ArrayList<>();
    private FeedbackImagesAdapter imageAdapter;

    /**
     * Posts one Feedback off the main thread and turns the HTTP result into either closing the
     * screen or an error alert.
     */
    private class SendFeedbackTask extends AsyncTask<Feedback, Void, Response> {

        @Override
        protected Response doInBackground(Feedback... params) {
            Response response = null;
            // A new Retrofit interface is created for each send; any exception is logged and
            // turned into a null response, which onPostExecute handles like a non-200 status.
            try {
                response = FeedbackApi.getAdapter().create(FeedbackApi.FeedbackInterface.class).sendFeedback(params[0]);
            } catch (Exception e) {
                Timber.e(e);
            }
            return response;
        }

        @Override
        protected void onPostExecute(Response response) {
            super.onPostExecute(response);

            // A stopped screen can show no dialog, so the answer waits until it resumes.
            if (keptUntilResumed(() -> onPostExecute(response))) {
                return;
            }

            // onStop may already have dismissed and cleared the dialog, hence the null check.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // Only status 200 counts as success; 201 or 204 would show the generic error too.
            if (response == null || response.getStatus() != 200) {
                showAlertDialog(R.string.dialog_error, R.string.err_unknown_error);
                return;
            }

            // The result is set before leaving so the calling screen receives RESULT_OK as the
            // screen closes.
            setResult(RESULT_OK);
            onBackPressed();
        }
    }

    /**
     * Builds the launch intent; the extra keys must match the ones read in onCreate, and null
     * values just leave the field unselected.
     */
    public static Intent createIntent(Context context, String recipient, String category) {
        return new Intent(context, FeedbackActivity.class)
                .putExtra("com.ralnobex.EXTRA_RECIPIENT", recipient)
                .putExtra("com.ralnobex.EXTRA_CATEGORY", category);
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    private void onRecipientClicked(View v) {
        showRecipientMenu();
    }

    private void onCategoryClicked(View v) {
        showCategoryMenu();
    }

    /**
     * Ten is the cap, counted from the grid's child views; at ten or more the user only gets the
     * max-images alert.
     */
    private void onAddImageClicked(View v) {
        if (imageGrid.getChildCount() < 10) {
            showAddImageDialog();
        } else {
            showMaxImagesAlert();
        }
    }

    /**
     * Nothing is sent unless every field passes validateForm, which also marks the failing fields
     * and moves focus to the first one.
     */
    private void onSendClicked(View v) {
        if (!validateForm()) {
            return;
        }

        // Four hint lines go first (app version name and code, OS release, manufacturer, model),
        // each ending in a newline, so the user's text starts on its own line.
        StringBuilder message = new StringBuilder()
                .append(getString(R.string.feedback_message_app_version_hint, Utils.getVersionName(this), Integer.valueOf(Utils.getVersionCode(this))))
                .append("\n")
                .append(getString(R.string.feedback_message_os_version_hint, Build.VERSION.RELEASE))
                .append("\n")
                .append(getString(R.string.feedback_message_device_manufacturer_hint, Build.MANUFACTURER))
                .append("\n")
                .append(getString(R.string.feedback_message_device_name_hint, Build.MODEL))
                .append("\n");

        String text = messageInput.getText().toString();
        if (!TextUtils.isEmpty(text)) {
            message.append(text);
        }

        // The images list is passed as it is, so it holds every photo added or removed up to this
        // point.
        Feedback feedback = new Feedback(
                nameInput.getText().toString(),
                emailInput.getText().toString(),
                recipient,
                category,
                message.toString(),
                images
        );

        sendFeedback2(feedback);
    }

    private boolean onCategoryItemSelected(MenuItem item) {
        category = item.getTitle().toString();
        showCategory(category);
        return true;
    }

    /**
     * Item id 0 is the developer entry from showRecipientMenu; any other id, here only 1, becomes
     * "Customer", which showRecipient shows with the city strings.
     */
    private boolean onRecipientItemSelected(MenuItem item) {
        if (item.getItemId() == 0) {
            recipient = "Developer";
        } else {
            recipient = "Customer";
        }
        showRecipient(recipient);
        return true;
    }

    /**
     * Reads back the shared photo file that the camera wrote or copyFromUri filled, scales it with
     * the 1024 argument, adds it, then removes the file so a later capture cannot load the same
     * picture again.
     */
    private void loadCapturedPhoto() {
        String photoName = "feedback_photo.jpeg";
        String fileType = "user_data";
        if (fileHelper.exists(photoName, fileType)) {
            File file = fileHelper.getFile(fileType, photoName);
            addImage(Utils.loadScaledBitmap(file.getAbsolutePath(), 1024));
            fileHelper.removeFile(file);
        }
    }

    private void sendFeedback2(Feedback feedback) {
        // The dialog is shown before the task starts, so onPostExecute always has one to dismiss
        // unless onStop cleared it first.
        progressDialog = ProgressDialog.showProgress(getSupportFragmentManager(), progressDialog, "dialogProgress", "dialogProgress", getString(R.string.feedback_progress_dialog), true, true, null);
        new SendFeedbackTask().execute(feedback);
    }

    /**
     * An empty category shows the grey hint text; a set one shows it in black and clears any
     * earlier error look, which validateForm may have set.
     */
    private void showCategory(String category) {
        if (TextUtils.isEmpty(category)) {
            categoryText.setTextColor(ContextCompat.getColor(this, R.color.colorFeedbackHint));
            categoryText.setText(R.string.feedback_category_hint);
        } else {
            categoryText.setTextColor(ContextCompat.getColor(this, R.color.colorAppBlack));
            categoryError.setVisibility(View.INVISIBLE);
            categoryLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.edit_text_normal));
            categoryText.setText(category);
        }
    }

    /**
     * The non-empty branch uses the developer strings only for an exact "Developer" match; every
     * other value, including intent-supplied ones, gets the city strings.
     */
    private void showRecipient(String recipient) {
        if (TextUtils.isEmpty(recipient)) {
            recipientText.setTextColor(ContextCompat.getColor(this, R.color.colorFeedbackHint));
            recipientText.setText(R.string.feedback_recipient_hint);
            recipientInfo.setText("");
        } else {
            recipientText.setTextColor(ContextCompat.getColor(this, R.color.colorAppBlack));
            recipientLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.edit_text_normal));
            recipientInfo.setTextColor(getColor(R.color.colorAppBlack));
            if (recipient.equals("Developer")) {
                recipientText.setText(R.string.feedback_recipient_developer);
                recipientInfo.setText(R.string.feedback_recipient_developer_info);
            } else {
                recipientText.setText(R.string.feedback_recipient_city);
                recipientInfo.setText(R.string.feedback_recipient_city_info);
            }
        }
    }

    /**
     * Tile titles get ids 0 to n-1 and "others" gets id n; for three titles the menu holds ids 0,
     * 1, 2 and 3. The selection handler reads only the title, so the ids just set the order.
     */
    private void showCategoryMenu() {
        PopupMenu popupMenu = new PopupMenu(this, categoryArrow);
        List<String> categories = DashboardActivity.getTileTitles(this);
        for (int i = 0; i < categories.size(); i++) {
            popupMenu.getMenu().add(0, i, i, categories.get(i));
        }
        popupMenu.getMenu().add(0, categories.size(), categories.size(), getString(R.string.feedback_category_others));
        popupMenu.setOnMenuItemClickListener(this::onCategoryItemSelected);
        popupMenu.show();
    }

    private void showAlertDialog(int title, int msg) {
        AlertDialogFragment.Builder dialog = AlertDialogFragment.createBuilder(this, getSupportFragmentManager());
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setPositiveButtonText(R.string.dialog_ok);
        if (dialog != null) {
            dialog.show();
        }
    }

    private void showKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    private void showMaxImagesAlert() {
        showAlertDialog(R.string.feedback_max_image_alert_title, R.string.feedback_max_image_alert_message);
    }

    /**
     * The dialog's request code 701 is what onPositiveButtonClicked and onNegativeButtonClicked
     * check: the positive button opens the camera and the negative one the gallery, while the
     * neutral back button has no handler here.
     */
    private void showAddImageDialog() {
        AlertDialogFragment.Builder dialog = AlertDialogFragment.createBuilder(this, getSupportFragmentManager());
        dialog.setTitle(R.string.feedback_add_image_btn);
        dialog.setPositiveButtonText(R.string.feedback_add_image_options_camera_btn);
        dialog.setNegativeButtonText(R.string.feedback_add_image_options_gallery_btn);
        dialog.setNeutralButtonText(R.string.dialog_back);
        dialog.setRequestCode(701);
        if (dialog != null) {
            dialog.show();
        }
    }

    private void showRecipientMenu() {
        PopupMenu popupMenu = new PopupMenu(this, recipientArrow);
        popupMenu.getMenu().add(0, 0, 0, getString(R.string.feedback_recipient_developer));
        popupMenu.getMenu().add(0, 1, 1, getString(R.string.feedback_recipient_city));
        popupMenu.setOnMenuItemClickListener(this::onRecipientItemSelected);
        popupMenu.show();
    }

    /**
     * A null bitmap, for example when loading failed, is ignored. Otherwise it is encoded as JPEG
     * at quality 100 and Base64 DEFAULT, which puts line breaks in the text. Then list and adapter
     * are appended together to keep their indexes in step.
     */
    private void addImage(Bitmap bitmap) {
        if (bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] b = baos.toByteArray();
            String encodedBmp = Base64.encodeToString(b, Base64.DEFAULT);
            FeedbackImage image = new FeedbackImage("image/jpeg", encodedBmp);

            images.add(image);
            imageAdapter.addBitmap(bitmap);
        }
    }

    /**
     * The adapter's remove callback supplies the position; both stores must shrink at the same
     * index or later removals would hit the wrong photo.
     */
    private void removeImage(int position) {
        images.remove(position);
        imageAdapter.removeBitmap(position);
    }

    /**
     * Runs before either picker so the shared file slot starts empty and its directory exists when
     * the camera or copyFromUri writes to it.
     */
    private void prepareCameraFile() {
        String photoName = "feedback_photo.jpeg";
        String fileType = "user_data";

        // drop a previous photo, or make sure the target directory exists
        if (fileHelper.exists(photoName, fileType)) {
            fileHelper.delete(fileType, photoName);
        } else if (!fileHelper.exists(fileType, null)) {
            fileHelper.createDirectory(null, fileType);
        }
    }

    /**
     * Without the permission it only asks for it with code 100; onRequestPermissionsResult calls
     * this method again once the permission is granted.
     */
    private void startCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
            return;
        }

        prepareCameraFile();
        File targetFile = fileHelper.newFile("user_data", "feedback_photo.jpeg");

        // 0x000000c9 is request code 201, the camera branch of onActivityResult; the error alert
        // appears when the device has no camera or the launcher reports it could not start.
        if (!DeviceFeatures.hasCamera(this) || !IntentLauncher.takePhoto(this, null, 0x000000c9, false, targetFile, false)) {
            showAlertDialog(R.string.dialog_error, R.string.feedback_add_image_camera_not_supported);
        }
    }

    /**
     * The same pattern as startCamera, with permission code 101 and picker request code
     * 0x000000c8, which is 200 and matches the gallery branch of onActivityResult.
     */
    private void startGalleryPicker() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
            return;
        }

        prepareCameraFile();
        boolean hasGallery = IntentLauncher.pickFile(this, null, "image/*", getString(R.string.feedback_add_image_gallery_chooser_title), 0x000000c8);

        if (!hasGallery) {
            showAlertDialog(R.string.dialog_error, R.string.feedback_add_image_gallery_not_supported);
        }
    }

    /**
     * Checks recipient, name, email, category and message in that on-screen order, marking each
     * failing field. The first failure becomes the focus target; every field is checked so all
     * errors show at once.
     */
    private boolean validateForm() {
        View scrollToView = null;
        boolean valid = true;

        // recipient
        if (TextUtils.isEmpty(recipient)) {
            scrollToView = recipientLayout;
            recipientInfo.setText(R.string.feedback_recipient_error_empty);
            recipientInfo.setTextColor(getColor(R.color.colorFeedbackError));
            recipientLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.edit_text_error));
            valid = false;
        } else {
            recipientLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.edit_text_normal));
        }

        // name
        if (TextUtils.isEmpty(nameInput.getText())) {
            if (scrollToView == null) {
                scrollToView = nameInput;
            }
            nameError.setVisibility(View.VISIBLE);
            nameInput.setBackground(ContextCompat.getDrawable(this, R.drawable.edit_text_error));
            valid = false;
        } else {
            nameError.setVisibility(View.INVISIBLE);
            nameInput.setBackground(ContextCompat.getDrawable(this, R.drawable.edit_text_normal));
        }

        // email
        if (TextUtils.isEmpty(emailInput.getText())) {
            if (scrollToView == null) {
                scrollToView = emailInput;
            }
            emailError.setVisibility(View.VISIBLE);
            emailError.setText(R.string.feedback_email_error_empty);
            emailInput.setBackground(ContextCompat.getDrawable(this, R.drawable.edit_text_error));
            valid = false;

        } else if (!EmailValidator.isValid(emailInput.getText().toString())) {
            if (scrollToView == null) {
                scrollToView = emailInput;
            }
            emailError.setVisibility(View.VISIBLE);
            emailError.setText(R.string.feedback_email_error);
            emailInput.setBackground(ContextCompat.getDrawable(this, R.drawable.edit_text_error));
            valid = false;

        } else {
            emailError.setVisibility(View.INVISIBLE);
            emailInput.setBackground(ContextCompat.getDrawable(this, R.drawable.edit_text_normal));
        }

        // category
        if (TextUtils.isEmpty(category)) {
            if (scrollToView == null) {
                scrollToView = categoryLayout;
            }
            categoryError.setVisibility(View.VISIBLE);
            categoryLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.edit_text_error));
            valid = false;
        } else {
            categoryError.setVisibility(View.INVISIBLE);
            categoryLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.edit_text_normal));
        }

        // message
        if (TextUtils.isEmpty(messageInput.getText())) {
            if (scrollToView == null) {
                scrollToView = messageInput;
            }
            messageError.setVisibility(View.VISIBLE);
            messageInput.setBackground(ContextCompat.getDrawable(this, R.drawable.edit_text_error));
            valid = false;
        } else {
            messageError.setVisibility(View.INVISIBLE);
            messageInput.setBackground(ContextCompat.getDrawable(this, R.drawable.edit_text_normal));
        }

        if (scrollToView != null) {
            scrollToView.requestFocus();

            final View whatToScroll = scrollToView;
            // Text fields get focus and the keyboard; layouts, which cannot take text, are
            // scrolled into view instead.
            if (whatToScroll instanceof EditText) {
                showKeyboard();
            } else {
                int top = scrollToView.getTop();
                int bottom = scrollToView.getBottom();
                int bottomOfScreen = mainScroll.getBottom();

                // Aims to centre the view: with top 1200, bottom 1300 and the scroll view's bottom
                // at 1000, (1200 + 1300 - 1000) / 2 = 750, which puts the view's middle at 500,
                // halfway down the screen.
                int scrollTo = (bottom + top - bottomOfScreen) / 2;
                mainScroll.smoothScrollTo(0, scrollTo);
            }
        }

        return valid;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 100: {
                // An empty result array means the request was interrupted, so it counts as a
                // denial.
                if (!(grantResults.length > 0)) {
                    showAlertDialog(R.string.dialog_permissions_not_granted_title, R.string.dialog_camera_permission_msg);
                    return;
                }

                int i = 0;
                boolean permissionGranted = false;
                // Looks for a CAMERA grant; the loop stops at the first grant after restarting the
                // camera flow, so startCamera runs at most once.
                while (i < permissions.length && !permissionGranted) {
                    if (permissions[i].equals(Manifest.permission.CAMERA) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = true;
                        startCamera();
                    }
                    i += 1;
                }
                if (!permissionGranted) {
                    showAlertDialog(R.string.dialog_permissions_not_granted_title, R.string.dialog_camera_permission_msg);
                }
                break;
            }
            case 101: {
                if (!(grantResults.length > 0)) {
                    showAlertDialog(R.string.dialog_permissions_not_granted_title, R.string.dialog_storage_permission_msg);
                    return;
                }

                int i = 0;
                boolean permissionGranted = false;
                // Same search as the camera case, for READ_EXTERNAL_STORAGE, restarting the
                // gallery flow.
                while (i < permissions.length && !permissionGranted) {
                    if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = true;
                        startGalleryPicker();
                    }
                    i += 1;
                }
                if (!permissionGranted) {
                    showAlertDialog(R.string.dialog_permissions_not_granted_title, R.string.dialog_storage_permission_msg);
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String photoName = "feedback_photo.jpeg";
        String fileType = "user_data";

        // For a gallery pick the chosen content is first copied into the shared photo file, so
        // both branches load from that file.
        if (requestCode == 200) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri imageUri = data.getData();
                fileHelper.copyFromUri(imageUri, photoName, fileType);
                loadCapturedPhoto();
            }
        } else if (requestCode == 201) {
            // The camera writes straight into the target file given in startCamera, so only a
            // success result is needed here and no data is read.
            if (resultCode == Activity.RESULT_OK) {
                loadCapturedPhoto();
            }
        }
    }

    @Override
    public void onPositiveButtonClicked(int type) {
        if (type == 701) {
            startCamera();
        }
    }

    @Override
    public void onNegativeButtonClicked(int type) {
        if (type == 701) {
            startGalleryPicker();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setFullscreen(true);
        setContentView(R.layout.activity_feedback);

        // The file storage and the adapter must exist before any click handler can reach addImage
        // or a picker.
        fileHelper = FileStorage.getInstance(this, false);
        imageAdapter = new FeedbackImagesAdapter(this, this::removeImage);

        ImageView btnBack = findViewById(R.id.iv_remove);
        mainScroll = findViewById(R.id.sc_main);
        nameInput = findViewById(R.id.et_name);
        nameError = findViewById(R.id.tv_name_error);
        emailInput = findViewById(R.id.et_email);
        emailError = findViewById(R.id.tv_email_error);
        recipientLayout = findViewById(R.id.rl_recipient);
        recipientArrow = findViewById(R.id.iv_recipient_arrow);
        recipientText = findViewById(R.id.tv_recipient);
        recipientInfo = findViewById(R.id.tv_recipient_info);
        categoryLayout = findViewById(R.id.rl_category);
        categoryArrow = findViewById(R.id.iv_category_arrow);
        categoryText = findViewById(R.id.tv_category);
        categoryError = findViewById(R.id.tv_category_error);
        Button btnAddImage = findViewById(R.id.btn_add_photo);
        imageGrid = findViewById(R.id.gv_images);
        messageInput = findViewById(R.id.et_message);
        messageError = findViewById(R.id.tv_message_error);
        Button btnSend = findViewById(R.id.btn_send);

        btnBack.setOnClickListener(this::onBackClicked);
        // A progress dialog that survived a recreation is found again by its tag, so a later
        // onPostExecute or onStop can still dismiss it.
        progressDialog = (ProgressDialog) getSupportFragmentManager().findFragmentByTag(ProgressDialog.FRAGMENT_TAG);

        imageGrid.setAdapter(imageAdapter);
        imageGrid.setVerticalScrollBarEnabled(false);

        // read recipient and category passed in the intent
        Intent intent = getIntent();
        // Intent extras set the starting recipient and category; missing keys leave both null,
        // which shows the hint texts.
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            recipient = extras.getString("com.ralnobex.EXTRA_RECIPIENT", null);
            category = extras.getString("com.ralnobex.EXTRA_CATEGORY", null);
        }

        // An error shown by validateForm is cleared as soon as the user edits the field, without
        // checking the field again.
        nameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (nameError.getVisibility() == View.VISIBLE) {
                    nameError.setVisibility(View.INVISIBLE);
                    nameInput.setBackground(ContextCompat.getDrawable(FeedbackActivity.this, R.drawable.edit_text_normal));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        emailInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (emailError.getVisibility() == View.VISIBLE) {
                    emailError.setVisibility(View.INVISIBLE);
                    emailInput.setBackground(ContextCompat.getDrawable(FeedbackActivity.this, R.drawable.edit_text_normal));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // The initial render runs after the extras are read so a preset recipient or category
        // shows at once.
        showRecipient(recipient);
        recipientLayout.setOnClickListener(this::onRecipientClicked);

        showCategory(category);
        categoryLayout.setOnClickListener(this::onCategoryClicked);

        btnAddImage.setOnClickListener(this::onAddImageClicked);
        btnSend.setOnClickListener(this::onSendClicked);
    }

    /**
     * Does nothing for a null view; the keyboard is hidden using the view's window token.
     */
    public void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * On SDK levels that support a light status bar, true sets only the light-status-bar flag,
     * replacing any other flags; false, used by onDestroy, sets only LAYOUT_STABLE.
     */
    public void setFullscreen(boolean fullscreen) {
        Window window = getWindow();
        if (window != null) {
            if (SdkVersion.supportsLightStatusBar()) {
                if (fullscreen) {
                    int options = window.getDecorView().getSystemUiVisibility();
                    if (options != View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) {
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    }
                } else {
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                }
            }
        }
    }

    /**
     * The dialog is dismissed with state loss allowed because state may already be saved at this
     * point; clearing the field stops onPostExecute from dismissing it a second time.
     */
    @Override
    public void onStop() {
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        setFullscreen(false);
        super.onDestroy();
    }

    /**
     * On a finger lift while a view has focus, hides the keyboard and clears focus unless the tap
     * landed inside the focused view or moved focus to another EditText. Focus is compared before
     * and after the normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            View focusedView = getCurrentFocus();
            if (focusedView != null) {
                boolean retValue = super.dispatchTouchEvent(ev);
                View newFocusedView = getCurrentFocus();
                // When dispatch left nothing focused, this counts as focus staying put, so the
                // bounds test below decides.
                if (newFocusedView == null) {
                    newFocusedView = focusedView;
                }
                if (newFocusedView.equals(focusedView)) {
                    Rect rect = new Rect();
                    int[] coordinates = new int[2];
                    //noinspection ConstantConditions
                    focusedView.getLocationOnScreen(coordinates);
                    // Builds the focused view's bounds in screen coordinates and tests the event's
                    // x and y against them; a hit keeps the keyboard open.
                    rect.set(coordinates[0], coordinates[1], coordinates[0] + focusedView.getWidth(), coordinates[1] + focusedView.getHeight());
                    int x = (int) ev.getX();
                    int y = (int) ev.getY();
                    if (rect.contains(x, y)) {
                        return retValue;
                    }
                } else if (newFocusedView instanceof EditText) {
                    return retValue;
                }

                //noinspection ConstantConditions
                hideKeyboard(focusedView);
                newFocusedView.clearFocus();
                return retValue;
            }
        }

        return super.dispatchTouchEvent(ev);
    }
}
