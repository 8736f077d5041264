package com.sweetzpot.stravazpot;

import java.io.File;

import retrofit.RetrofitError;
import retrofit.mime.TypedFile;

/** Uploads an activity file to Strava. */
public class UploadAPI {
    private final StravaRest rest;

    public UploadAPI(StravaConfig config) {
        rest = StravaConfig.rest(config.token);
    }

    public UploadFileRequest uploadFile(File file) {
        return new UploadFileRequest(file);
    }

    public class UploadFileRequest {
        private final File file;
        private DataType dataType;
        private UploadActivityType activityType;
        private String name;
        private String description;
        private String externalId;
        private boolean isPrivate;
        private boolean trainer;
        private boolean commute;

        UploadFileRequest(File file) {
            this.file = file;
        }

        public UploadFileRequest withDataType(DataType dataType) {
            this.dataType = dataType;
            return this;
        }

        public UploadFileRequest withActivityType(UploadActivityType activityType) {
            this.activityType = activityType;
            return this;
        }

        public UploadFileRequest withName(String name) {
            this.name = name;
            return this;
        }

        public UploadFileRequest withDescription(String description) {
            this.description = description;
            return this;
        }

        public UploadFileRequest withExternalID(String externalId) {
            this.externalId = externalId;
            return this;
        }

        public UploadFileRequest isPrivate(boolean isPrivate) {
            this.isPrivate = isPrivate;
            return this;
        }

        public UploadFileRequest hasTrainer(boolean trainer) {
            this.trainer = trainer;
            return this;
        }

        public UploadFileRequest isCommute(boolean commute) {
            this.commute = commute;
            return this;
        }

        public UploadStatus execute() {
            try {
                return rest.upload(dataType.toString(), externalId, name, isPrivate ? 1 : 0, trainer ? 1 : 0,
                        commute ? 1 : 0, activityType.toString(), description,
                        new TypedFile("application/octet-stream", file));
            } catch (RetrofitError e) {
                throw StravaConfig.failure(e);
            }
        }
    }
}
