/*
 * Defines task errors that can be parcelled, shown as a toast and wrapped in a checked
 * TaskException. TaskError supplies non-transient defaults and the toast. BaseError is a fixed set
 * of shared instances identified by a code, which save writes and CREATOR maps back to the same
 * instance.
 */
package com.ralnobex.public_transport.lib.task;

import android.widget.Toast;

import com.ralnobex.public_transport.lib.base.ApiBase;
import com.ralnobex.public_transport.lib.base.ApiDataIO;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITaskContext;
import com.ralnobex.zilina.R;

public class TaskErrors {

    public interface ITaskError extends ApiBase.IApiParcelable {
        CharSequence getMessage(ITaskContext context);

        boolean isTransient();

        /**
         * Shows the message to the user.
         */
        void showError(ITaskContext context);
    }

    public static abstract class TaskError extends ApiBase.ApiParcelable implements ITaskError {

        @Override
        public boolean isTransient() {
            return false;
        }

        @Override
        public void showError(ITaskContext context) {
            // Shown through the application context from the task context, for the long toast
            // duration.
            Toast.makeText(context.getAppContext(), getMessage(context), Toast.LENGTH_LONG).show();
        }

        public TaskException createTaskException(ITaskContext context) {
            return new TaskException(this);
        }
    }

    /**
     * The errors of the task layer itself. Each is one shared instance, and reading one from a
     * parcel gives that instance back.
     */
    public static class BaseError extends TaskError {
        /**
         * OK has no message: messageId 0 makes getMessage return an empty string without looking
         * up a resource.
         */
        public static final BaseError OK = new BaseError(0, 0, false);
        /**
         * The only transient base error; the others report false.
         */
        public static final BaseError CONNECTION_ERROR = new BaseError(1, R.string.err_no_internet_connection, true);
        public static final BaseError INVALID_RESPONSE = new BaseError(2, R.string.err_unknown_error, false);
        public static final BaseError FILE_ERROR = new BaseError(3, R.string.err_unknown_error, false);
        public static final BaseError PROCESSING_ERROR = new BaseError(4, R.string.err_unknown_error, false);

        /**
         * Indexed by code, so each code must equal its position here for CREATOR; code 3 reads
         * back as FILE_ERROR.
         */
        private static final BaseError[] ALL = {OK, CONNECTION_ERROR, INVALID_RESPONSE, FILE_ERROR, PROCESSING_ERROR};

        public static final ApiBase.ApiCreator<BaseError> CREATOR = new ApiBase.ApiCreator<BaseError>() {
            @Override
            public BaseError create(ApiDataIO.ApiDataInput input) {
                // Returns the shared instance, which keeps identity checks against OK working
                // after a parcel round trip. A code outside 0 to 4 throws
                // ArrayIndexOutOfBoundsException.
                return ALL[input.readInt()];
            }

            @Override
            public BaseError[] newArray(int size) {
                return new BaseError[size];
            }
        };

        private final int code;
        private final int messageId;
        private final boolean isTransient;

        private BaseError(int code, int messageId, boolean isTransient) {
            this.code = code;
            this.messageId = messageId;
            this.isTransient = isTransient;
        }

        @Override
        public CharSequence getMessage(ITaskContext context) {
            return messageId == 0 ? "" : context.getAppContext().getText(messageId);
        }

        @Override
        public boolean isTransient() {
            return isTransient;
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput output, int flags) {
            // Only the code is written; the message and transience come back with the shared
            // instance.
            output.writeInt(code);
        }
    }

    public static class TaskException extends Exception {
        private final ITaskError taskError;

        /**
         * Carries the error out of code that throws, and TaskParam.runTask unwraps it for
         * handleError.
         */
        public TaskException(ITaskError taskError) {
            this.taskError = taskError;
        }

        public ITaskError getTaskError() {
            return taskError;
        }
    }
}
