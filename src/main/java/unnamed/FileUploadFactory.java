/*
 * Each call creates an UploadRest service from the API context and returns an UploadRequestBuilder
 * for the file, that service and this factory.
 */
package unnamed;

import com.sweetzpot.stravazpot.upload.rest.UploadRest;

import java.io.File;

public class FileUploadFactory extends ApiBase {

    public FileUploadFactory(ApiContext apiContext) {
        super(apiContext);
    }

    public UploadRequestBuilder createUpload(File file) {
        UploadRest service = createService(UploadRest.class);
        return new UploadRequestBuilder(file, service, this);
    }
}
