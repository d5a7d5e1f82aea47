/*
 * Holds the request being composed in the static requestTemplate, which each input writes into as
 * the user edits, and which survives recreation through onSaveInstanceState. The user picks a
 * service, answers its attributes and sets a location by GPS, map tap or the map screen, then adds
 * photos from the camera or the gallery. send validates in a fixed order, posts the request, and
 * only after that succeeds uploads the photos, ending on NewRequestSentActivity. Text fields reach
 * the template only through readTextFields. A latitude of -1.0 marks that no location is set.
 */
package com.zenvemex.iyc.activity.request;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.ApplicationUser;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.CustomMapActivity;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.adapter.CategoryAdapter;
import com.zenvemex.iyc.adapter.MediaAdapter;
import com.zenvemex.iyc.model.database.entity.Coordinate;
import com.zenvemex.iyc.model.database.entity.Jurisdiction;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.model.database.entity.ServiceMetadata;
import com.zenvemex.iyc.model.database.entity.ServiceMetadataValue;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.service.JurisdictionService;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.service.ServicesErrorHandler;
import com.zenvemex.iyc.util.DatePickerDialogFragment;
import com.zenvemex.iyc.util.FileUtils;
import com.zenvemex.iyc.util.LoadingDialog;
import com.zenvemex.iyc.util.RequestTemplateMedia;
import com.zenvemex.iyc.util.RequestTemplate;
import com.zenvemex.iyc.util.RequestTemplateMetadata;
import com.zenvemex.iyc.util.Utils;
import com.zenvemex.iyc.util.location.GPSTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Composes a new request in the current jurisdiction: service, its attributes, description,
 * location, address, up to three photos and the public flag; then sends it and its photos and
 * opens NewRequestSentActivity. Started with no extras.
 */
public class NewRequestActivity extends BaseActionBarActivity {

    /** The request being composed; DatePickerDialogFragment writes date answers into it. */
    public static RequestTemplate requestTemplate;

    /**
     * Request codes for the child screens; onActivityResult routes on them.
     */
    private static final int ISSUE_MEDIA_REQUEST_CODE = 1101;
    private static final int MEDIA_MANAGER_REQUEST_CODE = 1103;
    private static final int MAP_REQUEST_CODE = 1104;
    /**
     * Bundle keys for the template and the pending camera file path across recreation.
     */
    private static final String REQUEST_TEMPLATE = "REQUEST_TEMPLATE";
    private static final String CURRENT_PHOTO_PATH = "CURRENT_PHOTO_PATH";

    /**
     * Path of the temp file handed to the camera. It is saved across recreation, since the
     * activity can be recreated before the camera result arrives. It is cleared once that result
     * is handled.
     */
    private String mCurrentPhotoPath;
    private Button serviceButton;
    private LinearLayout metadataLayout;
    private EditText descriptionEditText;
    private EditText addressEditText;
    private TextView locationTextView;
    private CheckBox publicCheckBox;
    private GridView mediaGridView;
    private GoogleMap googleMap;
    /**
     * Shared by attribute loading, sending, and the error and retry prompts; onDestroy dismisses
     * it.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_request);
        Utils.setToolbarTitleAndFontColor(this, getString(R.string.title_request_new));

        if (savedInstanceState != null) {
            // Both branches assign the static template, so each start either restores the saved
            // one or begins empty. A value left from an earlier screen is never carried over.
            requestTemplate = savedInstanceState.getParcelable(REQUEST_TEMPLATE);
            mCurrentPhotoPath = savedInstanceState.getString(CURRENT_PHOTO_PATH);
        } else {
            requestTemplate = new RequestTemplate();
        }
        loadingDialog = new LoadingDialog(this);

        serviceButton = (Button) findViewById(R.id.serviceButton);
        metadataLayout = (LinearLayout) findViewById(R.id.metadataLinearLayout);
        descriptionEditText = (EditText) findViewById(R.id.descriptionEditText);
        addressEditText = (EditText) findViewById(R.id.addressEditText);
        locationTextView = (TextView) findViewById(R.id.locationTextView);
        publicCheckBox = (CheckBox) findViewById(R.id.publicCheckBox);
        mediaGridView = (GridView) findViewById(R.id.mediaGridView);

        serviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGroupPicker();
            }
        });
        publicCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setChecked calls made later in this class also pass through here, keeping the
                // flag in step with the box.
                requestTemplate.setPublic(isChecked);
            }
        });
        findViewById(R.id.gpsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GPSTracker gps = new GPSTracker(NewRequestActivity.this);
                // A tracker that cannot locate gives null, which is handled like a missing fix.
                Location location = gps.canGetLocation() ? gps.getLocation() : null;
                if (location != null) {
                    // setLocation may still reject the fix if it lies outside the jurisdiction.
                    setLocation(new LatLng(location.getLatitude(), location.getLongitude()));
                } else {
                    Toast.makeText(NewRequestActivity.this, R.string.request_new_error_no_location, Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.showMapButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map screen starts at the template's point, so it opens only once a location
                // exists. Otherwise the tap does nothing.
                if (requestTemplate.getLocation_lat() != -1.0) {
                    Intent intent = new Intent(NewRequestActivity.this, CustomMapActivity.class);
                    intent.putExtra("LatLng", requestTemplate.getLatLng());
                    intent.putExtra("address", addressEditText.getText().toString());
                    startActivityForResult(intent, MAP_REQUEST_CODE);
                }
            }
        });
        findViewById(R.id.addPhotoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addMedia();
            }
        });
        // The adapter is given the template's own media list. onActivityResult calls refresh after
        // that list changes.
        mediaGridView.setAdapter(new MediaAdapter(this, requestTemplate.getMedia()));
        mediaGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The manager shows the first item at once, so it is only opened with photos.
                Intent intent = new Intent(NewRequestActivity.this, RequestMediaManagerActivity.class);
                // A copy is passed, so edits made in the manager reach the template only when it
                // returns its list with RESULT_OK.
                intent.putParcelableArrayListExtra(RequestMediaManagerActivity.MEDIAS, new ArrayList<>(requestTemplate.getMedia()));
                startActivityForResult(intent, MEDIA_MANAGER_REQUEST_CODE);
            }
        });
        findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();
        // The map starts at the jurisdiction's center at zoom 14. Each tap on it goes through
        // setLocation and its bounds check.
        googleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.newRequestMap)).getMap();
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(jurisdiction.getCenterLatLng(), 14));
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                setLocation(latLng);
            }
        });

        // After a restore, the views are rebuilt from the template: the public flag, the service
        // name with its attribute inputs filled from saved answers, and the marker.
        publicCheckBox.setChecked(requestTemplate.isPublic());
        Service service = requestTemplate.getService();
        if (service != null) {
            serviceButton.setText(service.getService_name());
            showMetadata(service);
        }
        // -1.0 is the template's no-location value, the same one send checks for.
        if (requestTemplate.getLocation_lat() != -1.0) {
            setLocation(requestTemplate.getLatLng());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        readTextFields();
        outState.putParcelable(REQUEST_TEMPLATE, requestTemplate);
        outState.putString(CURRENT_PHOTO_PATH, mCurrentPhotoPath);
    }

    @Override
    protected void onDestroy() {
        loadingDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.title:
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Services come in groups: the user picks a group (skipped when there is only one), then one
     * of its services. Services without a group are listed under the group null.
     */
    private void showGroupPicker() {
        // groups and names are parallel lists in first-seen order, so a dialog index picks the
        // matching group. For example, services in groups A, empty and A give groups [A, null],
        // and names A followed by the other-services label.
        final List<String> groups = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (Service service : ApplicationController.getCurrentJurisdiction().getChildServices()) {
            String group = service.getService_group() == null || service.getService_group().isEmpty() ? null : service.getService_group();
            if (!groups.contains(group)) {
                groups.add(group);
                names.add(group == null ? getString(R.string.request_new_other_services) : group);
            }
        }
        // With no services at all, neither branch runs and nothing is shown.
        if (groups.size() == 1) {
            showServicePicker(groups.get(0));
        } else if (groups.size() > 1) {
            new AlertDialog.Builder(this).setTitle(R.string.request_new_service)
                    .setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showServicePicker(groups.get(which));
                        }
                    }).show();
        }
    }

    private void showServicePicker(String group) {
        final List<Service> services = ApplicationController.getCurrentJurisdiction().getServices(group);
        new AlertDialog.Builder(this).setTitle(R.string.request_new_service)
                .setAdapter(new CategoryAdapter(this, services), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectService(services.get(which));
                    }
                }).show();
    }

    /**
     * Choosing a service drops the answers given for the previous one. Its attributes are loaded
     * from the server before they are shown.
     */
    private void selectService(final Service service) {
        requestTemplate.setService_code(service.getService_code());
        serviceButton.setText(service.getService_name());
        // The box is set again from the template after the service code changes, so the box and
        // the template agree.
        publicCheckBox.setChecked(requestTemplate.isPublic());
        // Old attribute inputs are cleared at once, so a service without attributes shows none.
        metadataLayout.removeAllViews();
        if (!service.getHas_metadata()) {
            return;
        }
        loadingDialog.showWithMessage(getString(R.string.wait));
        JurisdictionService.loadServiceMetadata(service, new ServiceUtils.CompletionHandlerWithError() {
            @Override
            public void call(boolean success, GsonOpen010Error error) {
                // The dialog is hidden first so that it does not stay over an error message.
                loadingDialog.hide();
                if (error != null) {
                    ServicesErrorHandler.globalErrorHandler(error, NewRequestActivity.this);
                    return;
                }
                // The user may have picked another service while this one loaded. Its attributes
                // are shown only if it is still the selected one.
                if (service.getService_code().equals(requestTemplate.getService_code())) {
                    showMetadata(service);
                }
            }
        });
    }

    /**
     * One answer holder per variable attribute is kept in the template, so that the date picker
     * and hasValidMetadata find it; the views write into it as the user answers.
     */
    private void showMetadata(Service service) {
        metadataLayout.removeAllViews();
        for (ServiceMetadata serviceMetadata : service.getServiceMetadatas()) {
            TextView label = new TextView(this);
            // Required attributes get a trailing asterisk. Non-variable ones show only this label,
            // with no input and no answer holder.
            label.setText(serviceMetadata.isRequired() ? serviceMetadata.getDescription() + " *" : serviceMetadata.getDescription());
            metadataLayout.addView(label);
            if (!serviceMetadata.isVariable()) {
                continue;
            }

            // An existing answer, such as one restored after recreation, is reused so its value
            // fills the input. A new answer is keyed by the attribute code and marked multivalue
            // for multi-value lists.
            RequestTemplateMetadata answer = requestTemplate.getMetadataWithCode(serviceMetadata.getCode());
            if (answer == null) {
                answer = new RequestTemplateMetadata();
                answer.setKey(serviceMetadata.getCode());
                answer.setMultivalue(ServiceMetadata.DATATYPE_MULTIVALUELIST.equals(serviceMetadata.getDatatype()));
                requestTemplate.addMetadata(answer);
            }
            metadataLayout.addView(metadataInput(serviceMetadata, answer));
        }
    }

    private View metadataInput(final ServiceMetadata serviceMetadata, final RequestTemplateMetadata answer) {
        String datatype = serviceMetadata.getDatatype();
        // Single-value lists become a radio group. Only a button becoming checked writes its key,
        // so the old button being unchecked does not clear the new value.
        if (ServiceMetadata.DATATYPE_SINGLEVALUELIST.equals(datatype)) {
            RadioGroup radioGroup = new RadioGroup(this);
            for (final ServiceMetadataValue value : serviceMetadata.getServiceMetadataValues()) {
                RadioButton radioButton = new RadioButton(this);
                radioButton.setText(value.getName());
                radioGroup.addView(radioButton);
                // Checked before the listener is attached, so filling in the saved answer does not
                // write it back.
                radioButton.setChecked(value.getKey().equals(answer.getValue()));
                radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            answer.setValue(value.getKey());
                        }
                    }
                });
            }
            return radioGroup;
        }
        if (ServiceMetadata.DATATYPE_MULTIVALUELIST.equals(datatype)) {
            LinearLayout checkBoxes = new LinearLayout(this);
            checkBoxes.setOrientation(LinearLayout.VERTICAL);
            for (final ServiceMetadataValue value : serviceMetadata.getServiceMetadataValues()) {
                CheckBox checkBox = new CheckBox(this);
                checkBox.setText(value.getName());
                // Each change toggles the key in the answer, which keeps the answer's values in
                // step with the boxes. The saved state is applied before the listener is set, so
                // restoring does not toggle.
                checkBox.setChecked(answer.getValues().contains(value.getKey()));
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        answer.toggleValue(value.getKey());
                    }
                });
                checkBoxes.addView(checkBox);
            }
            return checkBoxes;
        }

        final EditText editText = new EditText(this);
        editText.setHint(serviceMetadata.getDatatype_description());
        editText.setText(answer.getValue());
        if (ServiceMetadata.DATATYPE_DATETIME.equals(datatype)) {
            // Date fields take no typing. A tap opens the picker, which writes the answer into the
            // template by attribute code and shows it in this field.
            editText.setFocusable(false);
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new DatePickerDialogFragment(NewRequestActivity.this, serviceMetadata.getCode(), editText)
                            .show(getSupportFragmentManager(), "datePicker");
                }
            });
            return editText;
        }
        if (ServiceMetadata.DATATYPE_NUMBER.equals(datatype)) {
            // Numbers accept a sign and a decimal point. Datatypes other than number and text keep
            // the default input type.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else if (ServiceMetadata.DATATYPE_TEXT.equals(datatype)) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An emptied field sets the answer to null, not to an empty string.
                answer.setValue(s.length() == 0 ? null : s.toString());
            }
        });
        return editText;
    }

    /**
     * Only points inside the jurisdiction's bounding box are taken.
     */
    private void setLocation(LatLng point) {
        // The test uses the rectangle that encloses all boundary coordinates, not the boundary's
        // shape. With no boundary coordinates, every point is taken.
        List<Coordinate> bound = ApplicationController.getCurrentJurisdiction().getGeo_bound();
        if (bound.size() > 0) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Coordinate coordinate : bound) {
                builder.include(coordinate.getLatLng());
            }
            LatLngBounds bounds = builder.build();
            // A point on an edge counts as inside. A rejected point leaves the previous location,
            // marker and text unchanged.
            if (point.latitude < bounds.southwest.latitude || point.latitude > bounds.northeast.latitude
                    || point.longitude < bounds.southwest.longitude || point.longitude > bounds.northeast.longitude) {
                Toast.makeText(this, R.string.request_new_error_outside, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        requestTemplate.setLocation_lat(point.latitude);
        requestTemplate.setLocation_lng(point.longitude);
        // Clearing first keeps a single marker on the map.
        googleMap.clear();
        googleMap.addMarker(new MarkerOptions().position(point));
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(point));
        locationTextView.setText(getString(R.string.request_new_location, point.latitude, point.longitude));
    }

    private void addMedia() {
        // At three photos the chooser is not opened.
        if (requestTemplate.getMedia().size() >= 3) {
            Toast.makeText(this, R.string.error_three_medias_maximum, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.setType("image/*");
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // The camera writes to the EXTRA_OUTPUT URI, so the file is made before the chooser
            // starts. If making it throws, no chooser is started and a toast is shown.
            File f = Utils.createImageTempFile(getBaseContext());
            mCurrentPhotoPath = f.getAbsolutePath();
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
            // The chooser offers gallery apps plus the camera as an extra choice. onActivityResult
            // tells them apart by whether the result carries a data URI.
            Intent chooserIntent = Intent.createChooser(pickIntent, getString(R.string.request_new_chooser_title));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhotoIntent});
            startActivityForResult(chooserIntent, ISSUE_MEDIA_REQUEST_CODE);
        } catch (Exception ex) {
            Toast.makeText(this, R.string.error_io_memory, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed photo pick deletes the unused camera file. Other unsuccessful
        // results change nothing.
        if (resultCode != RESULT_OK) {
            if (requestCode == ISSUE_MEDIA_REQUEST_CODE) {
                Utils.removeTempFile(mCurrentPhotoPath);
                mCurrentPhotoPath = null;
            }
            return;
        }
        if (requestCode == MEDIA_MANAGER_REQUEST_CODE && data != null) {
            List<RequestTemplateMedia> medias = data.getParcelableArrayListExtra(RequestMediaManagerActivity.MEDIAS);
            // The manager's returned list replaces the template's media, which includes any
            // deletions made there.
            requestTemplate.setMedia(medias);
            ((MediaAdapter) mediaGridView.getAdapter()).refresh(requestTemplate.getMedia());
        } else if (requestCode == ISSUE_MEDIA_REQUEST_CODE) {
            if (data != null && data.getData() != null) {
                // From the gallery: only images are taken.
                Utils.removeTempFile(mCurrentPhotoPath);
                mCurrentPhotoPath = null;
                String path = FileUtils.getPath(this, data.getData());
                String type = getContentResolver().getType(data.getData());
                // The path comes from FileUtils and the type from the content resolver. A missing
                // path or type also refuses the pick.
                if (path == null || type == null || !type.startsWith("image")) {
                    Toast.makeText(this, R.string.error_image_nonrecoverable, Toast.LENGTH_SHORT).show();
                    return;
                }
                requestTemplate.getMedia().add(new RequestTemplateMedia(type, path));
            } else if (mCurrentPhotoPath != null) {
                // A new photo from the camera, written where EXTRA_OUTPUT said.
                requestTemplate.getMedia().add(new RequestTemplateMedia("image/jpeg", mCurrentPhotoPath));
                mCurrentPhotoPath = null;
            } else {
                // Neither a data URI nor a pending camera path is available, so the pick is
                // reported as unrecoverable and the photos stay unchanged.
                Toast.makeText(this, R.string.error_image_nonrecoverable, Toast.LENGTH_SHORT).show();
                return;
            }
            ((MediaAdapter) mediaGridView.getAdapter()).refresh(requestTemplate.getMedia());
        }
    }

    /**
     * A blank description becomes null, which send reports as missing. The address is stored
     * trimmed and may be empty.
     */
    private void readTextFields() {
        String description = descriptionEditText.getText().toString().trim();
        requestTemplate.setRequest_description(description.isEmpty() ? null : description);
        requestTemplate.setAddress_string(addressEditText.getText().toString().trim());
    }

    private void send() {
        readTextFields();
        // Checks run in order and only the first failure is reported: registration, then service,
        // attributes, description and location. Missing registration shows its own dialog instead
        // of a toast.
        int error = 0;
        if (ApplicationController.getCurrentJurisdiction().isNeed_user_registration_to_send_request() && !ApplicationUser.isUserLoggedIn()) {
            Utils.showNotRegisteredUserDialog(this, getString(R.string.request_new_error_not_registered));
            return;
        } else if (requestTemplate.getService_code() == null) {
            error = R.string.request_new_error_service;
        } else if (!requestTemplate.hasValidMetadata()) {
            error = R.string.request_new_error_metadata;
        } else if (requestTemplate.getRequest_description() == null) {
            error = R.string.request_new_error_description;
        } else if (requestTemplate.getLocation_lat() == -1.0) {
            error = R.string.request_new_error_location;
        }
        if (error != 0) {
            Utils.toast(this, getString(error)).show();
            return;
        }

        loadingDialog.showWithMessage(getString(R.string.request_new_sending));
        JurisdictionService.sendRequest(requestTemplate, new ServiceUtils.CompletionHandlerWithError() {
            @Override
            public void call(boolean success, GsonOpen010Error error) {
                if (error != null) {
                    loadingDialog.hide();
                    // A 401 from the server shows the same not-registered dialog as the local
                    // check.
                    if (error.code == 401) {
                        Utils.showNotRegisteredUserDialog(NewRequestActivity.this, getString(R.string.request_new_error_not_registered));
                    } else {
                        ServicesErrorHandler.globalErrorHandler(error, NewRequestActivity.this);
                    }
                    return;
                }
                // Photos go up only after the request succeeds, because they are uploaded with the
                // template's token.
                if (success) {
                    sendMedia();
                } else {
                    // A failure without an error object offers a retry of the whole send, which
                    // validates the form again first.
                    showError(R.string.request_new_error_sending, new Runnable() {
                        @Override
                        public void run() {
                            send();
                        }
                    });
                }
            }
        });
    }

    /**
     * The request exists on the server once this runs, so a failed upload is retried on its own
     * or skipped, never sent again with the request.
     */
    private void sendMedia() {
        loadingDialog.showWithMessage(getString(R.string.request_new_sending_media));
        // Starts at index 0 of the template's photos and passes the request token.
        JurisdictionService.sendRequestMediaArray(this, requestTemplate.getMedia(), 0, requestTemplate.getToken(), new ServiceUtils.CompletionHandlerWithError() {
            @Override
            public void call(boolean success, GsonOpen010Error error) {
                if (success) {
                    showSent();
                } else {
                    showError(R.string.request_new_error_sending_media, new Runnable() {
                        @Override
                        public void run() {
                            sendMedia();
                        }
                    });
                }
            }
        });
    }

    private void showError(int message, final Runnable retry) {
        loadingDialog.showErrorWithMessage(getString(message), false, new LoadingDialog.OnActionListener() {
            @Override
            public void onCancel() {
                loadingDialog.hide();
                // If the token is set the request exists, so cancelling still leads to the sent
                // screen. Otherwise cancelling only hides the dialog and keeps the form.
                if (requestTemplate.getToken() != null) {
                    showSent();
                }
            }

            @Override
            public void onRetry() {
                retry.run();
            }
        });
    }

    /**
     * finish removes the form from the back stack, so going back from the sent screen does not
     * return to it.
     */
    private void showSent() {
        loadingDialog.hide();
        Intent intent = new Intent(this, NewRequestSentActivity.class);
        intent.putExtra(NewRequestSentActivity.ID, requestTemplate.getService_request_id());
        intent.putExtra(NewRequestSentActivity.DESCRIPTION, requestTemplate.getRequest_description());
        intent.putExtra(NewRequestSentActivity.SERVICE_PUBLIC, requestTemplate.isPublic());
        startActivity(intent);
        finish();
    }
}
