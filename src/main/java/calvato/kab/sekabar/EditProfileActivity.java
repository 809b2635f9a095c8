/*
 * Lets the signed-in user edit their profile and replace, upload or remove the profile photo, then
 * sends everything as one multipart request. The cached user, read from CacheManager as JSON,
 * fills the form. A photo comes either from the camera, written to a temp file in a SEKABAR
 * folder, or from the gallery. A gallery photo is used in place when FileUtils resolves a real
 * path, or copied into that folder by CopyTask when it does not. The fields imageFile, hasPhoto
 * and photo are shared state: the dialog, the result handler and removePhoto change them, and
 * updateProfile reads them. On success the server's returned user replaces the cached one. Every
 * file in the SEKABAR folder is deleted when the activity is destroyed.
 */
package calvato.kab.sekabar;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import calvato.kab.sekabar.helpers.CacheManager;
import calvato.kab.sekabar.helpers.FileUtils;
import calvato.kab.sekabar.models.User;
import calvato.kab.sekabar.network.API;
import calvato.kab.sekabar.network.ServiceGenerator;
import calvato.kab.sekabar.network.callbacks.AuthCallback;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

public class EditProfileActivity extends AppCompatActivity {

    private final String TAG = EditProfileActivity.class.getSimpleName();
    private API api;
    /**
     * Holds the pending update request; onFailure checks its cancel state so that no error toast
     * appears for a cancelled call.
     */
    private Call<AuthCallback> userCb = null;
    private File appStorage = null;
    /**
     * This is the file sent as the "photo" part; null means no new photo is uploaded.
     */
    private File imageFile;
    /**
     * Set by createImageFile before the camera opens, so the result handler knows where the
     * capture was written.
     */
    private File fileFromCamera;
    private Uri photoURI;
    private CacheManager cacheManager;
    private Gson gson;
    private User user;

    private ImageView photoIv;
    private TextView changePhotoLink;
    private EditText nameEt;
    private EditText usernameEt;
    private EditText emailEt;
    private TextView instanceTv;
    private TextView positionTv;
    private TextView fractionTv;
    private EditText passwordEt;
    private TextView updateBtn;

    /**
     * The value sent as remove_photo. It holds the cached photo only while the user has neither
     * picked nor removed a photo; any pick or removal empties it.
     */
    private String photo = "";
    /**
     * Decides whether the photo dialog offers a third "remove" item and which label the
     * change-photo link shows.
     */
    private boolean hasPhoto = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = ServiceGenerator.create(API.class);
        cacheManager = new CacheManager(this);

        gson = new Gson();
        user = gson.fromJson(cacheManager.getUser(), User.class);
        setContentView(R.layout.activity_edit_profile);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        photoIv = findViewById(R.id.photo);
        changePhotoLink = findViewById(R.id.change_photo_link);
        nameEt = findViewById(R.id.name_et);
        usernameEt = findViewById(R.id.username_et);
        emailEt = findViewById(R.id.email_et);
        instanceTv = findViewById(R.id.instance_tv);
        positionTv = findViewById(R.id.position_tv);
        fractionTv = findViewById(R.id.fraction_tv);
        passwordEt = findViewById(R.id.password_et);
        updateBtn = findViewById(R.id.update_btn);


        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Edit Profil");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Home
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // set default photo
        if (user.photo == null) {
            // With no photo, the default photo is copied into user.photo in memory only, so Glide
            // always has something to load.
            user.photo = user.default_photo;
            hasPhoto = false;
        } else {
            photo = user.photo;
            hasPhoto = true;
        }

        Glide.with(this)
                .load(user.photo)
                .apply(RequestOptions.circleCropTransform())
                .into(photoIv);

        // init data
        nameEt.setText(""+ user.name);
        usernameEt.setText(""+ user.username);
        emailEt.setText(""+ user.email);
        instanceTv.setText(""+ user.instance.name);
        // Position and fraction may be absent on the user, so "-" is shown in their place.
        positionTv.setText("" + ((user.position != null) ? user.position.name : "-"));
        fractionTv.setText("" + ((user.fraction != null) ? user.fraction.name : "-"));

        if (!hasPhoto) {
            changePhotoLink.setText("Upload Foto Profil");
        }

        // change photo action
        changePhotoLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changePhotoDialog();
            }
        });

        // update action
        updateBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Checks run in order and stop at the first failure. Name and username are checked
                // after trimming; the username must be 5 to 20 characters, so "abcd" fails and
                // "abcde" passes.
                if (nameEt.getText().toString().trim().isEmpty()) {
                    showToast("Silahkan isi nama anda");
                } else if (usernameEt.getText().toString().trim().isEmpty()) {
                    showToast("Silahkan isi username anda");
                } else if (usernameEt.getText().toString().trim().length() < 5) {
                    showToast("Username terlalu singkat. Minimal 5 karakter");
                } else if (usernameEt.getText().toString().trim().length() > 20) {
                    showToast("Username terlalu panjang. Maksimal 20 karakter");
                } else if (!passwordEt.getText().toString().trim().isEmpty() && passwordEt.getText().toString().length() < 5) {
                    showToast("Password terlalu singkat. Minimal 5 karakter");
                } else {
                    updateProfile();
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the folder here also removes any gallery copy or camera capture made during
        // this visit.
        deleteTempFiles();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 100 is the camera launched by openCamera. The capture has already been
        // written to fileFromCamera through EXTRA_OUTPUT, so the result intent data is not used.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            if (fileFromCamera != null) {
                Glide.with(this)
                        .load(fileFromCamera.getAbsolutePath())
                        .apply(RequestOptions.circleCropTransform())
                        .into(photoIv);

                imageFile = fileFromCamera;
                changePhotoLink.setText("Ganti Foto Profil");
                hasPhoto = true;
                // A new photo empties photo, so remove_photo no longer carries the old value.
                photo = "";
            }
        } else if (requestCode == 101 && resultCode == Activity.RESULT_OK && data != null) {
            photoURI = data.getData();

            Glide.with(this)
                    .load(photoURI)
                    .apply(RequestOptions.circleCropTransform())
                    .into(photoIv);

            String realPath = FileUtils.getPath(this, photoURI);
            // A null path means the Uri has no direct file behind it, so its bytes are copied into
            // the SEKABAR folder under the provider's display name.
            if (realPath == null) {
                String fileName = "";
                String path = "";
                File directory;

                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    path = Environment.getExternalStorageDirectory() + "/SEKABAR";
                    directory = new File(path);
                } else {
                    path = getFilesDir() + "/SEKABAR";
                    directory = new File(path);
                }

                if (!directory.exists()) {
                    directory.mkdir();
                }

                fileName = getFilename(photoURI);
                fileName = path + "/" + fileName;

                try {
                    File file = new File(fileName);
                    // When a file of that name already exists it is reused without copying.
                    // Otherwise CopyTask copies in the background, while imageFile already points
                    // at the target path.
                    if (!file.exists()) {
                        new CopyTask(fileName, photoURI).execute();
                    }
                    imageFile = file;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                imageFile = FileUtils.getFile(this, photoURI);
            }

            changePhotoLink.setText("Ganti Foto Profil");
            hasPhoto = true;
            photo = "";
        }
    }

    private void updateProfile() {
        final ProgressDialog pgDialog = new ProgressDialog(this);
        pgDialog.setIndeterminate(true);
        pgDialog.setMessage("Silahkan tunggu ...");
        pgDialog.setCancelable(false);
        pgDialog.show();

        // Every text field goes as its own text/plain part; the empty-string prefix turns a
        // missing value into text rather than a null body.
        RequestBody api_key = RequestBody.create(MediaType.parse("text/plain"), user.api_key);
        RequestBody name = RequestBody.create(MediaType.parse("text/plain"), "" + nameEt.getText().toString().trim());
        RequestBody username = RequestBody.create(MediaType.parse("text/plain"), "" + usernameEt.getText().toString().trim());
        RequestBody email = RequestBody.create(MediaType.parse("text/plain"), "" + emailEt.getText().toString().trim());
        // The password is sent untrimmed, unlike the other fields.
        RequestBody password = RequestBody.create(MediaType.parse("text/plain"), "" + passwordEt.getText().toString());
        RequestBody remove_photo = RequestBody.create(MediaType.parse("text/plain"), "" + photo);

        MultipartBody.Part photoPart = null;

        // The photo part stays null when no new image was chosen, which leaves the request with
        // text parts only.
        if (imageFile != null) {
            RequestBody photoRequestBody = RequestBody.create(MediaType.parse("image/*"), imageFile);
            photoPart = MultipartBody.Part.createFormData("photo", imageFile.getName(), photoRequestBody);
        }

        userCb = api.updateProfile(api_key, name, username, email, password, remove_photo, photoPart);
        userCb.enqueue(new retrofit2.Callback<AuthCallback>() {

            @Override
            public void onResponse(Call<AuthCallback> call, Response<AuthCallback> response) {
                // A null body, such as on a non-success status, leaves the cache untouched and
                // shows no message; the dialog is still dismissed.
                AuthCallback auth = response.body();
                if (auth != null) {
                    // The returned user overwrites the cache, so other screens that read
                    // CacheManager see the update.
                    cacheManager.setUser(gson.toJson(auth.user));
                    showToast(auth.message);
                }

                pgDialog.dismiss();
            }

            @Override
            public void onFailure(Call<AuthCallback> call, Throwable t) {
                pgDialog.dismiss();
                // A cancelled call lands here as well, but only a real failure shows the
                // server-error toast.
                if (!call.isCanceled()) {
                    showToast("Terjadi kesalahan server");
                }
            }

        });
    }

    // change photo options dialog
    private void changePhotoDialog() {
        List<String> itemList = new ArrayList<>();
        itemList.add("Ambil Foto");
        itemList.add("Pilih Dari Galeri");

        // The third item appears only while a photo is shown, so item index 2 can only mean
        // remove.
        if (hasPhoto)
            itemList.add("Hapus Foto");

        String[] items = itemList.toArray(new String[itemList.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(EditProfileActivity.this);
        builder.setTitle("Foto");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    // This checks permissions without requesting them; when one is missing, a
                    // toast asks the user to allow access.
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        if (!isDeviceSupportCamera()) {
                            Toast.makeText(EditProfileActivity.this, "Perangkat ini tidak mendukung kamera", Toast.LENGTH_LONG).show();
                        } else {
                            openCamera();
                        }
                    } else {
                        Toast.makeText(EditProfileActivity.this, "Silahkan izinkan aplikasi untuk mengakses kamera", Toast.LENGTH_SHORT).show();
                    }
                } else if (item == 1) {
                    // The gallery path requires both read and write storage permission, because a
                    // non-file Uri is copied into the SEKABAR folder.
                    if (ActivityCompat.checkSelfPermission(EditProfileActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(EditProfileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        openFilePicker();
                    } else {
                        Toast.makeText(EditProfileActivity.this, "Silahkan izinkan aplikasi untuk mengakses penyimpanan", Toast.LENGTH_SHORT).show();
                    }
                } else if (item == 2) {
                    removePhoto();
                }
            }
        });
        AlertDialog showOpt = builder.create();
        showOpt.show();
    }

    private void removePhoto() {
        // This only changes local state and the preview to the default photo. Because imageFile is
        // null and photo is empty, the next update sends neither a new photo nor the old value.
        Glide.with(this)
                .load(user.default_photo)
                .apply(RequestOptions.circleCropTransform())
                .into(photoIv);
        imageFile = null;
        changePhotoLink.setText("Upload Foto Profil");
        hasPhoto = false;
        photo = "";
    }

    // check support camera
    private boolean isDeviceSupportCamera() {
        return getApplicationContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA);
    }

    // open camera
    private void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile;

        try {
            photoFile = createImageFile();
            if (photoFile != null) {
                // The authority string must match the FileProvider declared for the app, or
                // getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "calvato.kab.sekabar.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, 100);
            }
        } catch (IOException ex) {
            // no image file could be created, camera is not opened
            Toast.makeText(EditProfileActivity.this, "Gagal menyiapkan file foto!", Toast.LENGTH_SHORT).show();
        }
    }

    // pick file
    private void openFilePicker() {
        // CATEGORY_OPENABLE limits the results to content that can be opened as a stream, which
        // CopyTask depends on.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, "Pilih Foto"), 101);
    }

    // create file
    private File createImageFile() throws IOException {
        String path = "";
        File directory;

        // This choice of external or internal folder is repeated in onActivityResult and
        // deleteTempFiles, so all three use the same directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory() + "/SEKABAR";
            directory = new File(path);
        } else {
            path = getFilesDir() + "/SEKABAR";
            directory = new File(path);
        }

        // mkdir creates only the last level; it succeeds when the parent storage directory exists.
        if (!directory.exists()) {
            directory.mkdir();
        }

        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "S_" + timestamp + "_";
        // createTempFile adds random characters between prefix and suffix, so two captures in the
        // same second still get different names.
        fileFromCamera = File.createTempFile(
                imageFileName,
                ".jpg",
                directory
        );
        return fileFromCamera;
    }

    // get filename
    private String getFilename(Uri uri) {
        String result = "";
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            // DISPLAY_NAME is the provider's name for the file. Wrapping it in a File and taking
            // getName drops any directory part it may contain.
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            cursor.moveToFirst();
            result = cursor.getString(nameIndex);
            cursor.close();
            if (result != null) {
                result = new File(result).getName();
            }
        } else {
            // Without a provider cursor, the name is the text after the last slash of the Uri's
            // final segment.
            result = uri.getLastPathSegment();
            result = "" + result.substring(result.lastIndexOf("/") + 1);
        }
        return result;
    }

    // delete temp file
    private void deleteTempFiles() {
        File directory;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String path = Environment.getExternalStorageDirectory() + "/SEKABAR";
            directory = new File(path);
        } else {
            String path = getFilesDir() + "/SEKABAR";
            directory = new File(path);
        }

        // list returns null when the folder is missing or unreadable, so that case and an empty
        // folder are skipped.
        String[] children = directory.list();
        if (children != null && children.length > 0) {
            for (int i = 0; i < children.length; i++) {
                // Every entry is deleted, including copies reused by later picks.
                new File(directory, children[i]).delete();
            }
        }
    }

    // show toast
    private void showToast(String msg) {
        Toast.makeText(getApplicationContext(), "" + msg, Toast.LENGTH_LONG).show();
    }

    // copy file from different source
    private class CopyTask extends AsyncTask<String, String, String> {

        private ProgressDialog pgDialog;
        private String copiedFile;
        private Uri photoURI;
        /**
         * The cancel listener is an anonymous class, so it needs this saved reference to reach the
         * task.
         */
        private CopyTask cp = this;

        private CopyTask(String copiedFile, Uri photoURI) {
            super();
            this.copiedFile = copiedFile;
            this.photoURI = photoURI;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pgDialog = new ProgressDialog(EditProfileActivity.this);
            pgDialog.setMessage("Menyalin file.\nSilahkan tunggu ...");
            pgDialog.setIndeterminate(true);
            pgDialog.setCancelable(false);
            pgDialog.show();

            // The dialog is not cancelable, so this listener fires only if the dialog is cancelled
            // from code.
            pgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cp.cancel(true);
                }
            });
        }

        @Override
        protected void onCancelled(String result) {
            // A cancelled task removes the partly written target file, so a later pick of the same
            // name copies it again.
            if (copiedFile != null) {
                File file = new File(copiedFile);
                if (file.exists()) {
                    file.delete();
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The dialog is dismissed on the success path as well as in the catch block.
                pgDialog.dismiss();
                // A failed copy (a result from doInBackground) goes to the failure toast below.
                if (result != null) throw new IOException(result);
            } catch (Exception ex) {
                pgDialog.dismiss();
                ex.printStackTrace();
                Toast.makeText(EditProfileActivity.this, "Gagal menyalin file!", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(String... params) {

            try (InputStream inputStream = getContentResolver().openInputStream(photoURI);
                 OutputStream outputStream = new FileOutputStream(copiedFile)) {
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop. Once cancelled, the
                // remaining chunks are still read but not written.
                while ((len = inputStream.read(buf)) > 0) {
                    if (!isCancelled()) outputStream.write(buf, 0, len);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // The partial copy is removed, so neither this update nor a later pick uses it.
                new File(copiedFile).delete();
                return "" + ex;
            }

            // null when the copy succeeded. onPostExecute then only dismisses the dialog.
            return null;
        }

    }
}
