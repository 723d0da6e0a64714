/*
 * Wraps a result code from one of four sources (client, HTTP, module or application) behind one
 * type. Success, cancel, matching, description and user message each behave according to the
 * source. Every factory maps its source's success code to the shared NO_ERROR. Its null handler
 * means success, an empty description and a success message for display. Codes are compared with
 * matches(kind, code): kind 1 is client, 2 module, 3 HTTP and 4 application. HTTP codes are
 * translated to client codes, so they also match kind 1 and reuse client messages. MessageData
 * sends message, subtitle and link text through a Parcel.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import android.os.Parcel;
import android.os.Parcelable;

import com.taltero.mobile.core.BaseAtok;
import com.welralin.atokmobile2.pv.service.R;

public final class SyncError {
    /**
     * Null handler; each factory returns this instance for its success code.
     */
    public static final SyncError NO_ERROR = new SyncError();
    private final ErrorHandler handler;

    private SyncError() {
        this(null);
    }

    private SyncError(ErrorHandler errorHandler) {
        this.handler = errorHandler;
    }

    static String getMessage(int resId) {
        return loadString(resId);
    }

    public static SyncError fromApplication(int code) {
        return code != 0 ? new SyncError(new ApplicationErrorHandler(code)) : NO_ERROR;
    }

    public static SyncError fromHttp(int code) {
        return code != 0 ? new SyncError(new HttpErrorHandler(code)) : NO_ERROR;
    }

    /**
     * For client codes, 1 is success, unlike the other sources where 0 is, so client code 0
     * becomes an error.
     */
    public static SyncError fromClient(int code) {
        return code != 1 ? new SyncError(new ClientErrorHandler(code)) : NO_ERROR;
    }

    public static SyncError fromModule(int code) {
        return code != 0 ? new SyncError(new ModuleErrorHandler(code)) : NO_ERROR;
    }

    private static String loadString(int resId) {
        return BaseAtok.getInstance().getString(resId);
    }

    public boolean matches(int kind, int option) {
        ErrorHandler errorHandler = this.handler;
        return errorHandler != null && errorHandler.matches(kind, option);
    }

    public String getDescription() {
        ErrorHandler errorHandler = this.handler;
        return errorHandler != null ? errorHandler.getDescription() : "";
    }

    /**
     * On success, purpose 3 gives an empty MessageData and any other purpose the success string.
     */
    public MessageData toMessageData(int purpose) {
        ErrorHandler errorHandler = this.handler;
        if (errorHandler != null) {
            return errorHandler.getMessageData(purpose);
        }
        if (purpose == 3) {
            return new MessageData();
        }
        return new MessageData(BaseAtok.getInstance().getString(R.string.message_sync_success));
    }

    public boolean isCancelled() {
        ErrorHandler errorHandler = this.handler;
        return errorHandler != null && errorHandler.isCancelled();
    }

    /**
     * Always the opposite of isSuccess.
     */
    public boolean isError() {
        ErrorHandler errorHandler = this.handler;
        return (errorHandler == null || errorHandler.isOk()) ? false : true;
    }

    public boolean isSuccess() {
        ErrorHandler errorHandler = this.handler;
        return errorHandler == null || errorHandler.isOk();
    }

    /**
     * Per-source behaviour. Factories never build a handler around a success code, so isOk is
     * false for every stored handler.
     */
    private interface ErrorHandler {
        boolean matches(int kind, int option);

        String getDescription();

        boolean isOk();

        MessageData getMessageData(int purpose);

        boolean isCancelled();
    }

    /**
     * The parcel constructor must read the fields in the same order writeToParcel writes them:
     * message, subtitle, url.
     */
    public static class MessageData implements Parcelable {
        public static final Parcelable.Creator<MessageData> CREATOR = new Parcelable.Creator<MessageData>() {
            @Override
            public MessageData createFromParcel(Parcel parcel) {
                return new MessageData(parcel);
            }

            @Override
            public MessageData[] newArray(int size) {
                return new MessageData[size];
            }
        };

        public final String message;
        public final String subtitle;
        public final String url;

        @Override
        public int describeContents() {
            return 0;
        }

        public MessageData() {
            this("", "", "");
        }

        public MessageData(String message) {
            this(message, "", "");
        }

        public MessageData(String message, String subtitle, String url) {
            this.message = message;
            this.subtitle = subtitle;
            this.url = url;
        }

        public MessageData(Parcel parcel) {
            this.message = parcel.readString();
            this.subtitle = parcel.readString();
            this.url = parcel.readString();
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(this.message);
            parcel.writeString(this.subtitle);
            parcel.writeString(this.url);
        }
    }

    private static final class ClientErrorHandler implements ErrorHandler {
        private final int code;

        ClientErrorHandler(int code) {
            this.code = code;
        }

        @Override // com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError.ErrorHandler
        public boolean matches(int kind, int option) {
            return kind == 1 && option == this.code;
        }

        @Override // com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError.ErrorHandler
        public String getDescription() {
            int clientCode = this.code;
            // For example, code 8 gives the timeout string followed by "  sync_client:8".
            return SyncServerErrors.getMessage(clientCode) + "  sync_client:" + clientCode;
        }

        @Override // com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError.ErrorHandler
        public boolean isOk() {
            return this.code == 1;
        }

        @Override // com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError.ErrorHandler
        public MessageData getMessageData(int purpose) {
            int clientCode = this.code;
            String message = purpose == 3 ? SyncServerErrors.getRetryMessage(clientCode) : SyncServerErrors.getMessage(clientCode);
            if (message.length() == 0) {
                return new MessageData();
            }
            return SyncServerErrors.isTransientError(clientCode) ? new MessageData(message, BaseAtok.getInstance().getString(R.string.message_sync_open_server_condition), "http://www.vendor.example/jp/links/atok/sync_notice.html") : SyncServerErrors.isAuthFailure(clientCode) ? new MessageData(message, BaseAtok.getInstance().getString(R.string.message_sync_open_just_account_details), "http://www.vendor.example/jp/links/atok/faq.html") : SyncServerErrors.isDataFormatError(clientCode) ? new MessageData(message, "", "market://details?id=com.welralin.atokmobile2.pv.service") : new MessageData(message);
        }

        @Override // com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError.ErrorHandler
        public boolean isCancelled() {
            return false;
        }
    }

    private static final class ModuleErrorHandler implements ErrorHandler {
        private final int code;

        ModuleErrorHandler(int code) {
            this.code = code;
        }

        @Override // com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError.ErrorHandler
        public boolean matches(int kind, int option) {
            return kind == 2 && option == this.code;
        }

        @Override // com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError.ErrorHandler
        public String getDescription() {
            int moduleCode = this.code;
            return ModuleMessages.getErrorMessage(moduleCode) + "  sync_module:" + moduleCode;
        }

        @Override // com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError.ErrorHandler
        public boolean isOk() {
            return this.code == 0;
        }

        @Override // com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError.ErrorHandler
        public MessageData getMessageData(int purpose) {
            int moduleCode = this.code;
            if (moduleCode == 0) {
                return new MessageData();
            }
            if (purpose == 3) {
                return new MessageData(ModuleMessages.getFallbackMessage(moduleCode));
            }
            if (purpose == 2 && 200 <= moduleCode && moduleCode < 300) {
                return new MessageData("データの変換でエラーが発生しました。");
            }
            return new MessageData(ModuleMessages.getMessage(moduleCode, purpose == 1 | (purpose == 2)));
        }

        @Override // com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError.ErrorHandler
        public boolean isCancelled() {
            // Module code 1 counts as a cancel.
            return this.code == 1;
        }
    }

    private static final class HttpErrorHandler implements ErrorHandler {
        private final int code;

        HttpErrorHandler(int code) {
            this.code = code;
        }

        /**
         * Codes not listed map to client code 7. For example, HTTP 12 maps to client 18, so
         * matches(1, 18) is true, which checkStatus treats as a missing folder.
         */
        private int mapToClientCode() {
            switch (this.code) {
                case 0:
                    return 1;
                case 2:
                    return 11;
                case 3:
                    return 2;
                case 4:
                    return 3;
                case 5:
                    return 4;
                case 6:
                    return 5;
                case 7:
                    return 8;
                case 8:
                    return 6;
                case 10:
                    return 9;
                case 11:
                    return 10;
                case 12:
                    return 18;
                case 14:
                    return 21;
                case 15:
                    return 23;
                default:
                    return 7;
            }
        }

        @Override // com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError.ErrorHandler
        public boolean matches(int kind, int option) {
            return kind == 1 ? new ClientErrorHandler(mapToClientCode()).matches(kind, option) : kind == 3 && option == this.code;
        }

        @Override // com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError.ErrorHandler
        public String getDescription() {
            // For example, HTTP 12 gives the client 18 description followed by "(handling <=
            // http_client:12 )".
            return new ClientErrorHandler(mapToClientCode()).getDescription() + "(handling <= http_client:" + this.code + " )";
        }

        @Override // com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError.ErrorHandler
        public boolean isOk() {
            return this.code == 0;
        }

        @Override // com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError.ErrorHandler
        public MessageData getMessageData(int purpose) {
            return new ClientErrorHandler(mapToClientCode()).getMessageData(purpose);
        }

        @Override // com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError.ErrorHandler
        public boolean isCancelled() {
            return this.code == 1;
        }
    }

    private static final class ApplicationErrorHandler implements ErrorHandler {
        private final int code;

        public ApplicationErrorHandler(int code) {
            this.code = code;
        }

        /**
         * 1 gives the cancel string, 3 the machine string, and any other code the unknown-error
         * string.
         */
        private static String describeApplicationError(int errorCode) {
            if (errorCode != 1) {
                return errorCode != 3 ? (errorCode == 4 || errorCode == 5) ? SyncError.getMessage(R.string.message_sync_error_unknown) : SyncError.getMessage(R.string.message_sync_error_unknown) : SyncError.getMessage(R.string.message_sync_error_machine);
            }
            return SyncError.getMessage(R.string.message_sync_cancel);
        }

        @Override // com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError.ErrorHandler
        public boolean matches(int kind, int option) {
            return kind == 4 && option == this.code;
        }

        @Override // com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError.ErrorHandler
        public String getDescription() {
            int appCode = this.code;
            return describeApplicationError(appCode) + "  sync_application:" + appCode;
        }

        @Override // com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError.ErrorHandler
        public boolean isOk() {
            return this.code == 0;
        }

        @Override // com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError.ErrorHandler
        public MessageData getMessageData(int purpose) {
            return new MessageData(describeApplicationError(this.code));
        }

        @Override // com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError.ErrorHandler
        public boolean isCancelled() {
            return this.code == 1;
        }
    }
}
