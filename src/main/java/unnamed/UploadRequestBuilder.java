package unnamed;

import com.sweetzpot.stravazpot.upload.rest.UploadRest;

import java.io.File;

import retrofit2.Call;

/**
 * Builds and sends an upload of an activity file to Strava.
 */
public class UploadRequestBuilder {

    /**
     * Collects the activity metadata for one upload. dataType and activityType must be set before
     * upload, because toString is called on both.
     */
    public final File file;
    public final UploadRest uploadService;
    public final FileUploadFactory responseAdapter;
    /**
     * The three flags are false unless set.
     */
    public DataType dataType;

    public String name;
    public boolean isPrivate;
    public boolean isTrainer;
    public boolean isCommute;
    public ActivityType activityType;
    public String description;
    public String externalId;

    /**
     * Creates a builder for uploading the given file.
     * @param file File with activity data
     * @param uploadService service used to send the upload
     * @param responseAdapter adapter that executes the call
     */
    public UploadRequestBuilder(File file, UploadRest uploadService, FileUploadFactory responseAdapter) {
        this.file = file;
        this.uploadService = uploadService;
        this.responseAdapter = responseAdapter;
    }

    /**
     * Uploads the activity data to Strava
     * @return Upload response
     */
    public UploadResponse upload() {
        // The whole file goes as the multipart part "file", under its on-disk name.
        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part fileBody = MultipartBody.Part.createFormData("file", file.getName(), requestFile);

        // The argument order must match UploadRest.upload's parameter order.
        Call<UploadResponse> call = uploadService.upload(toRequestBody(dataType.toString()),
                toRequestBody(externalId),
                toRequestBody(name),
                booleanToInt(isPrivate),
                booleanToInt(isTrainer),
                booleanToInt(isCommute),
                toRequestBody(activityType.toString()),
                toRequestBody(description),
                fileBody);

        // The adapter decides how the call is run and turned into the response.
        return responseAdapter.adapt(call);
    }

    /**
     * The flags are sent as the integers 1 or 0 rather than as booleans.
     */
    public final Integer booleanToInt(boolean aBoolean) {
        return aBoolean ? 1 : 0;
    }

    /**
     * Sets if the activity should be marked as being from a trainer
     * @return Builder object
     */
    public UploadRequestBuilder setTrainer(boolean isTrainer) {
        this.isTrainer = isTrainer;
        return this;
    }

    /**
     * Sets if the activity should be marked as a commute
     * @return Builder object
     */
    public UploadRequestBuilder setCommute(boolean isCommute) {
        this.isCommute = isCommute;
        return this;
    }

    /**
     * Sets if the activity should be private
     * @return Builder object
     */
    public UploadRequestBuilder setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
        return this;
    }

    /**
     * Every text field that is set is wrapped as its own form-typed body; an unset one gives null.
     */
    public final RequestBody toRequestBody(String value) {
        return value != null ? RequestBody.create(MultipartBody.FORM, value) : null;
    }

    /**
     * Sets the file data type
     * @return Builder object
     */
    public UploadRequestBuilder setDataType(DataType dataType) {
        this.dataType = dataType;
        return this;
    }

    /**
     * Sets the activity type
     * @return Builder object
     */
    public UploadRequestBuilder setActivityType(ActivityType activityType) {
        this.activityType = activityType;
        return this;
    }

    /**
     * Sets the activity name
     * @return Builder object
     */
    public UploadRequestBuilder setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Sets the activity description
     * @return Builder object
     */
    public UploadRequestBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * Sets the external id of the request
     * @return Builder object
     */
    public UploadRequestBuilder setExternalId(String externalId) {
        this.externalId = externalId;
        return this;
    }
}
