/*
 * Runnable that turns a billing response code into a fixed English message and shows it as a long
 * toast on the given activity; PurchaseView runs it through runOnUiThread.
 */
package app.crop;

import android.app.Activity;
import android.widget.Toast;

public final class BillingResponseToast implements Runnable {
   public final Activity activity;
   public final int code;

   public BillingResponseToast(Activity activity, int code) {
      this.activity = activity;
      this.code = code;
   }

   @Override
   public final void run() {
      Activity activity = this.activity;
      String message;
      // Codes -3 to -1 describe service or device conditions, 0 is success, and 1 to 8 describe
      // the outcome of the request.
      switch(this.code) {
      case -3:
         message = "The request has reached the maximum timeout before Google Play responds";
         break;
      case -2:
         message = "Requested feature is not supported by Play Store on the current device";
         break;
      case -1:
         message = "Play Store service is not connected now - potentially transient state";
         break;
      case 0:
         message = "Success";
         break;
      case 1:
         message = "User pressed back or canceled a dialog";
         break;
      case 2:
         message = "Network connection is down";
         break;
      case 3:
         message = "Billing API version is not supported for the type requested";
         break;
      case 4:
         message = "Requested product is not available for purchase";
         break;
      case 5:
         message = "Invalid arguments provided to the API";
         break;
      case 6:
         message = "Fatal error during the API action";
         break;
      case 7:
         message = "Failure to purchase since item is already owned";
         break;
      case 8:
         message = "Failure to consume since item is not owned";
         break;
      // Any code outside -3 to 8 gets this fallback text.
      default:
         message = "Unknown error code";
      }

      Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
   }
}
