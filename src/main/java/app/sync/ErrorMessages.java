/*
 * Turns an SDK error into a user-facing string. Listed error types map to fixed string resources.
 * Any other type maps to the no-connection text when its wrapped exception is an
 * UnknownHostException. Failing that, the wrapped exception's own message is used, and the generic
 * unknown-error text is the last resort.
 */
package app.sync;

import com.dratazo.resources.R;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCHelper;

import java.net.UnknownHostException;

public final class ErrorMessages {
    /**
     * A null apiError skips the lookup and the exception check, so it yields the unknown-error
     * text.
     */
    public static String getErrorMessage(PSCException apiError) {
        String errorMessage = null;

        if (apiError != null) {
            // Each listed type has its own resource, except that NoInternetConnection shares its
            // text with the UnknownHostException case below.
            switch (apiError.getType()) {
                case NoFolders:
                    errorMessage = PSCHelper.RESOURCE().getString(R.string.error_message_no_folders);
                    break;
                case NotAllowed:
                    errorMessage = PSCHelper.RESOURCE().getString(R.string.error_message_not_allowed);
                    break;
                case NoInternetConnection:
                    errorMessage = PSCHelper.RESOURCE().getString(R.string.error_message_no_connection);
                    break;
                case NoLoggedUser:
                    errorMessage = PSCHelper.RESOURCE().getString(R.string.error_message_no_logged_user);
                    break;
                case UnableToCreateFiles:
                    errorMessage = PSCHelper.RESOURCE().getString(R.string.error_message_unable_to_create_files);
                    break;
                case FilesCorrupted:
                    errorMessage = PSCHelper.RESOURCE().getString(R.string.error_message_files_corrupted);
                    break;
                case CanceledByUser:
                    errorMessage = PSCHelper.RESOURCE().getString(R.string.error_message_canceled_by_user);
                    break;
                case InvalidUserOrBadPassword:
                    errorMessage = PSCHelper.RESOURCE().getString(R.string.error_message_invalid_user_password);
                    break;
                case UnableToCreateProjectData:
                    errorMessage = PSCHelper.RESOURCE().getString(R.string.error_message_unable_to_create_data_project);
                    break;
                case ChannelIsNull:
                    errorMessage = PSCHelper.RESOURCE().getString(R.string.error_message_channel_is_null);
                    break;
                case PublicationsIsNull:
                    errorMessage = PSCHelper.RESOURCE().getString(R.string.error_message_publications_is_null);
                    break;
                case WebServiceFailed:
                    errorMessage = PSCHelper.RESOURCE().getString(R.string.error_message_ws_failed);
                    break;
                // Unlisted types land here. An UnknownHostException, thrown when a host name
                // cannot be resolved, is shown as a connection problem; any other wrapped
                // exception leaves the message null so the fallbacks below apply.
                default:
                    if (apiError.getException() != null) {
                        if (apiError.getException() instanceof UnknownHostException) {
                            errorMessage = PSCHelper.RESOURCE().getString(R.string.error_message_no_connection);
                        }
                    }

                    break;
            }
        }

        // Reached for null input and for unlisted types without a host error. For example, an
        // unlisted type wrapping an exception with the message "timeout" returns "timeout"; the
        // same exception with no message returns the unknown-error text.
        if (errorMessage == null) {
            if (apiError != null && apiError.getException() != null && apiError.getException().getMessage() != null) {
                errorMessage = apiError.getException().getMessage();
            }

            if (errorMessage == null) {
                errorMessage = PSCHelper.RESOURCE().getString(R.string.error_message_unknown);
            }
        }

        return errorMessage;
    }
}
