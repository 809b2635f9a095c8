/*
 * Builds a new outgoing mail from a form whose fields depend on the integer "type" extra: 2, 3, or
 * any other value. onCreate reads the cached user, wires the views, then preMailData fetches the
 * MailData that every picker reads, so those pickers rely on that response having arrived. Each
 * picker stores its choice in a field such as selectedCode, selectedType, selectedMailDate or
 * selectedDestinationIds, and sendMail turns those fields into multipart text parts. Picked
 * attachments with no file path are first copied by CopyTask into a SEKABAR folder; addFile adds
 * each accepted file both as an upload part in files and as a row in the attachment list.
 */
package calvato.kab.sekabar;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import calvato.kab.sekabar.adapters.AttachmentAdapter;
import calvato.kab.sekabar.helpers.CacheManager;
import calvato.kab.sekabar.helpers.FileUtils;
import calvato.kab.sekabar.models.Attachment;
import calvato.kab.sekabar.models.MailData;
import calvato.kab.sekabar.models.Meta;
import calvato.kab.sekabar.models.User;
import calvato.kab.sekabar.network.API;
import calvato.kab.sekabar.network.ServiceGenerator;
import calvato.kab.sekabar.network.callbacks.MailsCallback;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateMailActivity extends AppCompatActivity {

    private final String TAG = CreateMailActivity.class.getSimpleName();

    /**
     * Retrofit service built once in onCreate; preMailData and sendMail both call through it.
     */
    private API api;
    /**
     * Parsed from the JSON that CacheManager holds; its api_key authenticates both the prefill
     * request and the create request.
     */
    private User user;

    // mail type: 2 is manual, 3 is exclusive, anything else is direct
    private int type = 0;
    /**
     * Suffix of the toolbar title; it stays at this default unless type is 2 or 3.
     */
    private String typeText = "Langsung";

    /**
     * Handles of the two requests. Each failure callback checks isCanceled, so a cancelled call
     * shows no toast and leaves the screen open.
     */
    private Call<MailData> preCreateMailCb = null;
    private Call<MailsCallback> createMailCb = null;

    /**
     * Null until the prefill response arrives. The sender, code, type and destination dialogs all
     * read from it.
     */
    private MailData mailData;

    private EditText subjectEt;

    private LinearLayout senderInstanceLyt;
    private TextView senderInstanceTv;
    /**
     * One of mailData.sender_instances, chosen in senderInstanceDialog and also used to mark the
     * checked row when that dialog reopens.
     */
    private String selectedSenderInstance;

    private LinearLayout externalSenderLyt;
    private EditText externalSenderEt;

    private TextView codeTv;
    /**
     * selectedCode holds the code name that is posted. selectedCodeLabel holds the "[name]
     * description" text shown in codeTv, which the single-choice adapter compares to mark the
     * current row.
     */
    private String selectedCode;
    private String selectedCodeLabel;

    private TextView typeTv;
    /**
     * Server id of the chosen mail type. 0 means none is chosen, and the send check refuses 0.
     */
    private int selectedType = 0;

    private LinearLayout passwordLyt;
    private EditText passwordEt;

    private EditText mailIndexEt;
    private EditText numberEt;
    private EditText ordinalNumberEt;

    private TextView mailDateTv;
    /**
     * The picked date as dd/MM/yyyy. It is set only by dateDialog and is sent as the date part.
     */
    private String selectedMailDate;

    private EditText contentEt;
    private EditText copiesEt;

    private LinearLayout destinationLyt;
    private TextView destinationTv;
    /**
     * Parallel lists, rebuilt each time the destination dialog closes: the name at index i belongs
     * to the id at index i. Only the ids are posted.
     */
    private List<String> selectedDestinations = new ArrayList<String>();
    private List<Integer> selectedDestinationIds = new ArrayList<Integer>();
    /**
     * Built once by setupDestinationDialog and shown again on every tap, so the checked rows
     * survive between openings.
     */
    private AlertDialog destinationDialog;

    private LinearLayout uploadAttachmentsLyt;
    private AttachmentAdapter uploadAttachmentsAdapter;
    private RecyclerView uploadAttachmentsRv;
    private TextView insertAttachmentLink;

    private TextView sendBtn;

    /**
     * Lowercase extensions accepted by addFile. getFileExt lowercases too, so "Scan.PDF" matches
     * "pdf".
     */
    private String[] allowedFiles = new String[]{
            "jpg", "jpeg", "png", "gif", "doc",
            "docx", "xls", "xlsx", "ppt", "pptx",
            "pdf", "mp4", "mp3", "txt", "zip",
            "rar", "aac", "m4a", "webm",
            "ogg", "oga", "ogv", "odt", "rtf",
            "f4a", "flv", "f4v", "mov"
    };

    /**
     * Upload parts, added and removed together with the rows of uploadAttachmentsAdapter, so a row
     * position is also an index into this list.
     */
    private List<MultipartBody.Part> files = new ArrayList<>();

    private List<Attachment> uploadAttachments = new ArrayList<Attachment>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = ServiceGenerator.create(API.class);

        CacheManager manager = new CacheManager(this);
        // The cache must hold a user here, because user.api_key is read later with no null check.
        user = new Gson().fromJson(manager.getUser(), User.class);

        // An intent without the extra counts as type 0, which takes the default title and hides
        // both sender fields.
        type = getIntent().getIntExtra("type", 0);

        if (type == 2) {
            typeText = "Manual";
        } else if (type == 3) {
            typeText = "Khusus";
        }

        setContentView(R.layout.activity_create_mail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        subjectEt = findViewById(R.id.subject_et);
        senderInstanceLyt = findViewById(R.id.sender_instance_lyt);
        senderInstanceTv = findViewById(R.id.sender_instance_tv);
        externalSenderLyt = findViewById(R.id.external_sender_lyt);
        externalSenderEt = findViewById(R.id.external_sender_et);
        codeTv = findViewById(R.id.code_tv);
        typeTv = findViewById(R.id.type_tv);
        passwordLyt = findViewById(R.id.password_lyt);
        passwordEt = findViewById(R.id.password_et);
        mailIndexEt = findViewById(R.id.mail_index_et);
        numberEt = findViewById(R.id.number_et);
        ordinalNumberEt = findViewById(R.id.ordinal_number_et);
        mailDateTv = findViewById(R.id.mail_date_tv);
        contentEt = findViewById(R.id.content_et);
        copiesEt = findViewById(R.id.copies_et);
        destinationLyt = findViewById(R.id.destination_lyt);
        destinationTv = findViewById(R.id.destination_tv);
        uploadAttachmentsLyt = findViewById(R.id.attachments_lyt);
        uploadAttachmentsRv = findViewById(R.id.upload_attachments);
        insertAttachmentLink = findViewById(R.id.insert_attachment_link);
        sendBtn = findViewById(R.id.send_btn);

        // Set toolbar as actionbar
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Buat Surat " + typeText);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Started before the listeners are set. The progress dialog it shows is not cancelable, so
        // the pickers can't be reached until the request ends.
        preMailData();

        // The sender-instance picker appears only for type 3.
        if (type == 3) {
            senderInstanceLyt.setVisibility(View.VISIBLE);
        } else {
            senderInstanceLyt.setVisibility(View.GONE);
        }

        // Types 2 and 3 both let the user type an external sender.
        if (type == 2 || type == 3) {
            externalSenderLyt.setVisibility(View.VISIBLE);
        } else {
            externalSenderLyt.setVisibility(View.GONE);
        }

        senderInstanceTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                senderInstanceDialog();
            }
        });

        codeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                codeDialog();
            }
        });

        typeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                typeDialog();
            }
        });

        mailDateTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dateDialog();
            }
        });

        uploadAttachmentsLyt.setVisibility(View.VISIBLE);
        // The form starts with no attachment, so copies left in the temp folder by an earlier
        // screen are removed and a pick is never matched to one of them by name.
        deleteTempFiles();

        uploadAttachmentsRv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        uploadAttachmentsAdapter = new AttachmentAdapter(uploadAttachments);
        uploadAttachmentsAdapter.setShowActions(false);
        uploadAttachmentsAdapter.setShowRemoveLink(true);
        uploadAttachmentsRv.setAdapter(uploadAttachmentsAdapter);
        uploadAttachmentsRv.setNestedScrollingEnabled(false);

        // Set item animator to DefaultAnimator
        uploadAttachmentsRv.setItemAnimator(new DefaultItemAnimator());

        insertAttachmentLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFilePicker();
            }
        });

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in order and only the first failure is shown. Only the subject,
                // code, type, password (when visible) and the date shown are required. Index,
                // number, content, copies, destinations and attachments may be empty. For example,
                // an empty subject reports the subject even when no code is chosen.
                if (subjectEt.getText().toString().trim().equals("")) {
                    showToast("Silahkan isi subjek / perihal surat");

                } else if (selectedCode == null) {
                    showToast("Silahkan pilih kode surat");

                } else if (selectedType == 0) {
                    showToast("Silahkan pilih jenis surat");

                } else if (passwordLyt.getVisibility() == View.VISIBLE && passwordEt.getText().toString().isEmpty()) {
                    showToast("Silahkan isi password");

                } else if (mailDateTv.getText().toString().trim().equals("")) {
                    showToast("Silahkan pilih tanggal surat");

                } else {
                    sendMail();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Runs after super so the closing slide replaces the default transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Loads the form's choice lists for the current type behind a non-cancelable progress dialog.
     * A non-null body becomes mailData; a null body, or a failure that was not a cancel, shows an
     * error toast and closes the screen.
     */
    private void preMailData() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Memuat data ...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        preCreateMailCb = api.preCreateMail(user.api_key, type);
        preCreateMailCb.enqueue(new Callback<MailData>() {
            @Override
            public void onResponse(Call<MailData> call, Response<MailData> response) {
                MailData resp = response.body();
                progressDialog.dismiss();

                if (resp != null) {
                    mailData = resp;

                    // The server proposes the ordinal number; it stays editable and is sent as
                    // typed.
                    ordinalNumberEt.setText("" + mailData.ordinal_number);

                    // A non-empty users list takes precedence. Instances are used only when users
                    // is null or empty, and with neither the destination row stays hidden.
                    if (mailData.users != null && mailData.users.size() > 0) {
                        setupDestinationDialog(mailData.users);
                    } else if (mailData.instances != null && mailData.instances.size() > 0) {
                        setupDestinationDialog(mailData.instances);
                    }
                } else {
                    // Without prefill data the form can't be filled, so it closes as on a failure.
                    showToast("Terjadi kesalahan server");
                    finish();
                }
            }

            @Override
            public void onFailure(Call<MailData> call, Throwable t) {
                progressDialog.dismiss();

                if (call.isCanceled() == false) {
                    showToast("Terjadi kesalahan server");
                    finish();
                }
            }
        });
    }

    /**
     * Sends every form value as a text/plain multipart part, plus one part per destination id and
     * the prepared file parts. Numbers are turned to text by concatenation, so type 3 is sent as
     * "3". The progress dialog blocks the form until a response or a failure arrives.
     */
    private void sendMail() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Silahkan tunggu ...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        RequestBody api_key = RequestBody.create(MediaType.parse("text/plain"), user.api_key);
        RequestBody type_ = RequestBody.create(MediaType.parse("text/plain"), "" + type);
        RequestBody subject = RequestBody.create(MediaType.parse("text/plain"), subjectEt.getText().toString().trim());
        RequestBody sender_instance = RequestBody.create(MediaType.parse("text/plain"), "" + selectedSenderInstance);
        RequestBody external_sender = RequestBody.create(MediaType.parse("text/plain"), externalSenderEt.getText().toString().trim());
        RequestBody code = RequestBody.create(MediaType.parse("text/plain"), "" + selectedCode);
        RequestBody type_id = RequestBody.create(MediaType.parse("text/plain"), "" + selectedType);
        // The password is sent untrimmed, unlike most text fields. For types other than the secret
        // type it is empty, because typeDialog clears it.
        RequestBody password = RequestBody.create(MediaType.parse("text/plain"), "" + passwordEt.getText().toString());
        RequestBody mail_index = RequestBody.create(MediaType.parse("text/plain"), mailIndexEt.getText().toString().trim());
        RequestBody number = RequestBody.create(MediaType.parse("text/plain"), numberEt.getText().toString().trim());
        RequestBody ordinal_number = RequestBody.create(MediaType.parse("text/plain"), ordinalNumberEt.getText().toString().trim());
        RequestBody date = RequestBody.create(MediaType.parse("text/plain"), selectedMailDate);
        RequestBody content = RequestBody.create(MediaType.parse("text/plain"), contentEt.getText().toString().trim());
        RequestBody copies = RequestBody.create(MediaType.parse("text/plain"), copiesEt.getText().toString().trim());

        ArrayList<RequestBody> destinations = new ArrayList<>();

        // Each id becomes a separate part, so three chosen destinations produce three parts with
        // one id each.
        if (selectedDestinationIds.size() > 0) {
            for (int destinationId : selectedDestinationIds) {
                destinations.add(RequestBody.create(MediaType.parse("text/plain"), "" + destinationId));
            }
        }

        createMailCb = api.createMail(
                api_key,
                type_,
                subject,
                sender_instance,
                external_sender,
                code,
                type_id,
                password,
                mail_index,
                number,
                ordinal_number,
                date,
                content,
                copies,
                destinations,
                files
        );

        createMailCb.enqueue(new Callback<MailsCallback>() {
            @Override
            public void onResponse(Call<MailsCallback> call, Response<MailsCallback> response) {
                MailsCallback resp = response.body();

                if (resp != null) {

                    // On status "ok" the outgoing list for the same type opens and this screen
                    // finishes. In every case with a body, the server's message is shown, so both
                    // success and rejection show its text.
                    if (resp.status.equals("ok")) {
                        Intent intent = new Intent(getApplicationContext(), OutgoingMailsActivity.class);
                        intent.putExtra("type", type);

                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                        finish();
                    }

                    showToast(resp.message);
                }

                // A response with no body, such as an HTTP error, only dismisses the dialog and
                // leaves the form as filled.
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call<MailsCallback> call, Throwable t) {
                progressDialog.dismiss();
                if (call.isCanceled() == false) {
                    showToast("Terjadi kesalahan server");
                }
            }
        });
    }

    /**
     * Single-choice list of the sender instances from the prefill. The current choice is found by
     * value, and indexOf gives -1 when nothing is chosen yet, which leaves every row unchecked.
     */
    private void senderInstanceDialog() {
        if (mailData.sender_instances != null && mailData.sender_instances.length > 0) {
            int selectedItem = -1;

            if (selectedSenderInstance != null) {
                selectedItem = Arrays.asList(mailData.sender_instances).indexOf(selectedSenderInstance);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Pilih Jenis");
            builder.setSingleChoiceItems(mailData.sender_instances, selectedItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int position) {
                    selectedSenderInstance = mailData.sender_instances[position];
                    senderInstanceTv.setText(selectedSenderInstance);

                    // Choosing an instance empties the external sender field; the user can type it
                    // again afterwards.
                    externalSenderEt.setText("");

                    dialogInterface.dismiss();
                }
            });

            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            Toast.makeText(getApplicationContext(), "Instansi pengirim tidak ada", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a searchable list of mail codes. codes holds each id as text and codesString holds the
     * label shown. The label is "[" + name + "]", followed by a space and the description when
     * that description is not empty, so a code "A1" with no description shows "[A1]".
     */
    private void codeDialog() {
        if (mailData.codes.size() > 0) {
            final String[] codes = new String[mailData.codes.size()];
            final String[] codesString = new String[mailData.codes.size()];

            for (int i = 0; i < codes.length; i++) {
                codes[i] = mailData.codes.get(i).id + "";
                codesString[i] = "[" + mailData.codes.get(i).name + "]" + (mailData.codes.get(i).description.isEmpty() ? "" : " " + mailData.codes.get(i).description);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Pilih Kode");

            // The dialog is created before its content view is set, and setView must run before
            // show to take effect.
            final AlertDialog dialog = builder.create();

            View dialogLayout = getLayoutInflater().inflate(R.layout.custom_dialog, null);
            dialog.setView(dialogLayout);

            final EditText searchEt = dialogLayout.findViewById(R.id.search_et);
            final ListView itemsLv = dialogLayout.findViewById(R.id.items);

            searchEt.setHint("Cari Kode");
            itemsLv.setDivider(null);

            ChoiceDialogAdapter mailCodeAdapter = new ChoiceDialogAdapter(this, R.layout.select_dialog_singlechoice_material, codesString, selectedCodeLabel);
            itemsLv.setAdapter(mailCodeAdapter);

            searchEt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // ArrayAdapter's own filter keeps labels that start with the typed text, or
                    // that have a space-separated word starting with it, ignoring case, and the
                    // list then shows only those rows.
                    mailCodeAdapter.getFilter().filter(editable);
                }
            });

            itemsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The code name, not the id stored in codes[], is what sendMail posts. The
                    // label is built exactly as above so the single-choice adapter can match it
                    // and mark the current choice. After a search, position counts the filtered
                    // rows, so the code is found by the label shown there.
                    int index = Arrays.asList(codesString).indexOf(mailCodeAdapter.getItem(position));
                    selectedCode = mailData.codes.get(index).name;
                    selectedCodeLabel = "[" + mailData.codes.get(index).name + "]" + (mailData.codes.get(index).description.isEmpty() ? "" : " " + mailData.codes.get(index).description);
                    codeTv.setText(selectedCodeLabel);
                    dialog.dismiss();
                }
            });

            dialog.show();
        } else {
            Toast.makeText(getApplicationContext(), "Kode surat tidak ada", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Single-choice list of mail type names. Every pick updates selectedType and typeTv and
     * decides whether the password row shows.
     */
    private void typeDialog() {
        if (mailData.types.size() > 0) {
            final String[] types = new String[mailData.types.size()];

            for (int i = 0; i < types.length; i++) {
                types[i] = mailData.types.get(i).name;
            }

            int selectedItem = -1;

            // The checked row is found by the text typeTv currently shows, so a row is checked
            // only when that text equals a type name exactly.
            if (selectedType >= 0) {
                selectedItem = Arrays.asList(types).indexOf(typeTv.getText().toString().trim());
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Pilih Jenis");
            builder.setSingleChoiceItems(types, selectedItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int position) {

                    selectedType = mailData.types.get(position).id;
                    typeTv.setText(mailData.types.get(position).name);

                    // Only the type named "rahasia", compared case-insensitively, shows the
                    // password field. The send check requires a password only while that field is
                    // visible, and a hidden field is emptied so no password is sent for another type.
                    if (mailData.types.get(position).name.toLowerCase().equals("rahasia")) {
                        passwordLyt.setVisibility(View.VISIBLE);
                    } else {
                        passwordLyt.setVisibility(View.GONE);
                        passwordEt.setText("");
                    }

                    dialogInterface.dismiss();
                }
            });

            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            Toast.makeText(getApplicationContext(), "Jenis surat tidak ada", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens a date picker that always starts at today, not at an earlier pick. The chosen date is
     * formatted and stored in both selectedMailDate and mailDateTv.
     */
    private void dateDialog() {

        final Calendar myCalendar = Calendar.getInstance();

        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {

                myCalendar.set(Calendar.YEAR, year);
                // DatePicker months count from 0, like Calendar.MONTH, so they are set unchanged.
                // Day 5 with month index 2 formats as 05/03 followed by the four-digit year.
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // Locale.US keeps the digits ASCII whatever the device language is.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

                selectedMailDate = "" + sdf.format(myCalendar.getTime());

                mailDateTv.setText("" + selectedMailDate);
            }

        };

        DatePickerDialog dialog = new DatePickerDialog(this, date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    /**
     * Makes the destination row visible and builds the multi-choice dialog once from the given
     * names, either users or instances. The tap listener set first reads destinationDialog, which
     * is assigned at the end of this method, before any tap can reach it.
     */
    private void setupDestinationDialog(final List<Meta> data) {
        destinationLyt.setVisibility(View.VISIBLE);

        destinationTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                destinationDialog.show();
            }
        });

        final String[] items = new String[data.size()];

        for (int i = 0; i < items.length; i++) {
            items[i] = data.get(i).name;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Pilih Tujuan");

        View dialogLayout = getLayoutInflater().inflate(R.layout.custom_dialog, null);

        final EditText searchEt = dialogLayout.findViewById(R.id.search_et);

        // The search box shows only when mailData.users is null, that is, only for instance lists.
        if (mailData.users != null) {
            searchEt.setVisibility(View.GONE);
        } else {
            searchEt.setVisibility(View.VISIBLE);
        }

        final ListView instancesLv = dialogLayout.findViewById(R.id.items);

        searchEt.setHint("Cari Instansi");
        instancesLv.setDivider(null);
        instancesLv.setItemsCanFocus(false);
        // CHOICE_MODE_MULTIPLE makes the ListView track the checked rows itself, and the "Tutup"
        // handler reads that state with isItemChecked.
        instancesLv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        ChoiceDialogAdapter mailListAdapter = new ChoiceDialogAdapter(this, R.layout.select_dialog_multichoice_material, items, selectedDestinations);
        instancesLv.setAdapter(mailListAdapter);

        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                mailListAdapter.getFilter().filter(editable);
            }
        });

        builder.setPositiveButton("Tutup", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                selectedDestinations = new ArrayList<String>();
                // The selection is rebuilt from the checked rows each time the dialog closes.
                // Names and ids stay index-aligned, and unchecked rows drop out. The rows are
                // those the search left, each found in data by the label it shows.
                selectedDestinationIds = new ArrayList<Integer>();

                for (int i = 0; i < mailListAdapter.getCount(); i++) {
                    if (instancesLv.isItemChecked(i)) {
                        // Maps a visible row back to data by its label. For example, with items A,
                        // B and C, searching "c" leaves only C at row 0; if row 0 is checked,
                        // indexOf returns 2, so data.get(2) supplies the name and id. Duplicate
                        // names resolve to the first match.
                        int index = Arrays.asList(items).indexOf(mailListAdapter.getItem(i));
                        selectedDestinations.add(data.get(index).name);
                        selectedDestinationIds.add(data.get(index).id);
                    }
                }

                // One destination shows its name, several show a count such as "3 Tujuan", and
                // none restores the prompt.
                if (selectedDestinations.size() > 0) {

                    if (selectedDestinations.size() > 1) {
                        destinationTv.setText(selectedDestinations.size() + " Tujuan");
                    } else {
                        destinationTv.setText(selectedDestinations.get(0) + "");
                    }
                } else {
                    destinationTv.setText("Pilih Tujuan");
                }
            }
        });

        destinationDialog = builder.create();
        destinationDialog.setView(dialogLayout);
    }

    /**
     * Asks any app in the chooser for openable content of any MIME type. The result comes back in
     * onActivityResult under request code 101.
     */
    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        startActivityForResult(Intent.createChooser(intent, "Pilih Berkas"), 101);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 101 must match the request code used in openFilePicker.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();


                // A content URI that FileUtils can't map to a file path is copied into a SEKABAR
                // folder first. That folder is under external storage when it is mounted and under
                // the app's files dir otherwise, the same choice deleteTempFiles makes.
                if (FileUtils.getPath(this, uri) == null) {
                    String parentDir = "";
                    File dir;

                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        parentDir = Environment.getExternalStorageDirectory() + "/SEKABAR";
                        dir = new File(parentDir);
                    } else {
                        parentDir = getFilesDir() + "/SEKABAR";
                        dir = new File(parentDir);
                    }

                    if (!dir.exists()) {
                        dir.mkdir();
                    }

                    // The copy keeps the provider's display name, so the extension check in
                    // addFile sees the original name.
                    String copiedFile = parentDir + "/" + getFilename(uri);

                    try {
                        File newFile = new File(copiedFile);

                        // The canonical parent of the target must be the folder itself. Any name
                        // that resolves elsewhere is refused with the copy-failure toast, and
                        // nothing is written.
                        if (!dir.getCanonicalPath().equals(newFile.getCanonicalFile().getParent())) {
                            Toast.makeText(CreateMailActivity.this, "Gagal menyalin file!", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // An existing file with the same name is attached as it is, without
                        // copying again. Two different picks with the same display name on one
                        // form therefore both attach the first copy.
                        if (!newFile.exists()) {
                            new CopyTask(copiedFile, uri).execute();
                        } else {
                            addFile(newFile);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    addFile(FileUtils.getFile(this, uri));
                }
            }
        }
    }

    /**
     * Copies one content URI to copiedFile off the main thread behind a blocking progress dialog.
     * doInBackground returns null on success or the exception's text on failure; onPostExecute
     * attaches the file only when it gets null.
     */
    private class CopyTask extends AsyncTask<String, String, String> {
        private ProgressDialog pgDialog;
        /**
         * Self-reference so the dialog's cancel listener can cancel this task.
         */
        private CopyTask cp = this;
        private String copiedFile;
        private Uri fileURI;

        public CopyTask(String copiedFile, Uri fileURI) {
            this.copiedFile = copiedFile;
            this.fileURI = fileURI;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pgDialog = new ProgressDialog(CreateMailActivity.this);
            pgDialog.setMessage("Menyalin file.\nSilahkan tunggu ...");
            pgDialog.setIndeterminate(true);
            pgDialog.setCancelable(false);
            pgDialog.show();
            pgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    cp.cancel(true);
                }
            });
        }

        @Override
        protected void onCancelled(String result) {
            if (copiedFile != null) {
                File newFile = new File(copiedFile);

                if (newFile.exists()) {
                    newFile.delete();
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                pgDialog.dismiss();
                // A failed copy (a result from doInBackground) goes to the failure toast below.
                if (result != null) throw new IOException(result);

                addFile(new File(copiedFile));

            } catch (Exception e) {
                pgDialog.dismiss();
                e.printStackTrace();
                Toast.makeText(CreateMailActivity.this, "Gagal menyalin file!", Toast.LENGTH_SHORT).show();
            }

            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(String... params) {
            try (InputStream ins = getContentResolver().openInputStream(fileURI);
                 OutputStream out = new FileOutputStream(copiedFile)) {
                byte[] buf = new byte[1024];

                int len;

                while ((len = ins.read(buf)) > 0) {
                    if (!isCancelled()) {
                        out.write(buf, 0, len);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The partial copy is removed, so a later pick of that name copies it again.
                new File(copiedFile).delete();
                // Concatenation gives the exception's toString, which is never null, so
                // onPostExecute always treats this case as a failure.
                return "" + e;
            }

            return null;
        }
    }

    /**
     * ArrayAdapter for the two picker dialogs. The String constructor sets single-choice mode and
     * marks the one row equal to selected. The List constructor sets multi-choice mode and marks
     * rows contained in selectedList.
     */
    private class ChoiceDialogAdapter extends ArrayAdapter<String> {
        private Context ctx;
        private String selected;
        private List<String> selectedList;
        private int mode = 0;
        // item layout mode, mode 0 is select dialog single choice item
        // mode 1 is select dialog multi choice item

        private ChoiceDialogAdapter(Context context, int resource, String[] objects, String selected) {
            super(context, resource, objects);

            this.selectedList = new ArrayList<>();
            this.ctx = context;
            this.selected = selected;
        }

        private ChoiceDialogAdapter(Context context, int textViewResourceId, String[] objects, List<String> selectedList) {
            super(context, textViewResourceId, objects);

            this.ctx = context;
            this.selectedList = selectedList;
            this.mode = 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused; a new row is inflated from the layout of the current mode.
            // Both layouts must contain a CheckedTextView with id text1.
            if (convertView == null) {
                if (mode == 1) {
                    convertView = LayoutInflater.from(ctx).inflate(R.layout.select_dialog_multichoice_material, parent, false);
                } else {
                    convertView = LayoutInflater.from(ctx).inflate(R.layout.select_dialog_singlechoice_material, parent, false);
                }
            }

            String item = getItem(position);

            CheckedTextView tv = convertView.findViewById(android.R.id.text1);
            tv.setText(item);

            // In multi-choice mode a row is checked when its text is in selectedList. In
            // single-choice mode it is checked when it equals selected, which never matches while
            // selected is null.
            if (mode == 1) {
                if (selectedList.size() > 0 && selectedList.contains(item)) {
                    tv.setChecked(true);
                } else {
                    tv.setChecked(false);
                }
            } else {
                if (item.equals(selected)) {
                    tv.setChecked(true);
                } else {
                    tv.setChecked(false);
                }
            }

            return convertView;
        }
    }

    /**
     * Accepts a file only when its lowercase extension is in allowedFiles. A name with no dot, or
     * with its only dot at index 0 such as ".profile", gets a null extension and is refused with a
     * toast listing the accepted formats.
     */
    private void addFile(File file) {
        String ext = getFileExt(file.getName());

        if (Arrays.asList(allowedFiles).contains(ext)) {
            // The upload part and the list row are added in the same step, so a row's position
            // matches the part's index in files.
            files.add(prepareFilePart(file));

            uploadAttachmentsAdapter.insertData(new Attachment(file.getName()));

            if (uploadAttachmentsAdapter.getItemCount() > 0) {
                uploadAttachmentsRv.setVisibility(View.VISIBLE);
            }

            // The listener is set again on each add and always acts on both lists. Removing row 1
            // drops files[1], and later rows and parts both shift down by one.
            uploadAttachmentsAdapter.setOnItemClickListener(new AttachmentAdapter.OnItemClickListener() {
                public void onItemClick(View view, Attachment attachment, int position) {
                    if (view.getId() == R.id.remove_file) {
                        uploadAttachmentsAdapter.removeData(position);

                        files.remove(position);

                        if (uploadAttachmentsAdapter.getItemCount() == 0) {
                            uploadAttachmentsRv.setVisibility(View.GONE);
                        }
                    }
                }
            });

        } else {
            Toast.makeText(this, "Format file yang hanya diizinkan: " + TextUtils.join(", ", allowedFiles), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Wraps the file in a part under the field name "attachments[]", repeated once per file, with
     * the file's own name as the uploaded filename and a MIME type from getMimeType.
     */
    private MultipartBody.Part prepareFilePart(File file) {

        // create RequestBody instance from file
        RequestBody requestFile =
                RequestBody.create(
                        MediaType.parse(getMimeType(file)),
                        file
                );

        // MultipartBody.Part is used to send also the actual file name
        return MultipartBody.Part.createFormData("attachments[]", file.getName(), requestFile);
    }

    private String getMimeType(File file) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.toString());
        String mimeType = null;

        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        if (mimeType == null) {
            mimeType = "*/*";
        }

        return mimeType;
    }

    /**
     * Reads DISPLAY_NAME from the first row the provider returns. Passing it through File.getName
     * keeps only the last path segment, so "a/b.pdf" becomes "b.pdf". With no cursor, the URI's
     * last segment is used, cut after its last "/".
     */
    private String getFilename(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);

        if (cursor != null) {
            int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
            cursor.moveToFirst();
            String filename = cursor.getString(nameIndex);
            cursor.close();
            return filename == null ? null : new File(filename).getName();
        } else {
            String filename = uri.getLastPathSegment();
            return "" + filename.substring(filename.lastIndexOf("/") + 1);
        }
    }

    /**
     * Returns the text after the last dot, lowercased, or null when there is no dot or the only
     * dot is at index 0. "report.final.DOCX" gives "docx".
     */
    public String getFileExt(String fileName) {
        String ext = null;
        int i = fileName.lastIndexOf(".");

        if (i > 0) {
            ext = fileName.substring(i + 1).toLowerCase();
        }

        return ext;
    }

    /**
     * Chooses the SEKABAR folder the same way onActivityResult does and deletes each direct entry.
     * A missing folder lists as null and nothing happens. File.delete does not remove a subfolder
     * that still has content.
     */
    private void deleteTempFiles() {
        String parentDir = "";
        File dir;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            parentDir = Environment.getExternalStorageDirectory() + "/SEKABAR";
            dir = new File(parentDir);
        } else {
            parentDir = getFilesDir() + "/SEKABAR";
            dir = new File(parentDir);
        }

        String[] children = dir.list();

        if (children != null && children.length > 0) {
            for (int i = 0; i < children.length; i++) {
                new File(dir, children[i]).delete();
            }
        }
    }

    private void showToast(String msg) {
        // Concatenation turns a null message, such as a server reply without one, into the text
        // "null", so makeText still gets a string.
        Toast.makeText(getApplicationContext(), "" + msg, Toast.LENGTH_LONG).show();
    }
}
