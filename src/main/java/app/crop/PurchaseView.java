/*
 * Ties a widget to the billing state of one product and reports that state to page script. onShow
 * registers the view as a ResultCallback under productId in BillingManager.listeners, and onHide
 * removes it, dropping the list once it is empty. buy starts a purchase or reports an existing
 * one. Billing results arrive in onCode, which shows a toast for failures, consumes on success
 * when consumeOnPurchase is set, and calls refreshProduct. refreshProduct reads the stored
 * purchase and fires events through window.core.triggerEvent with this view's proxyId; automatic
 * refreshes happen only while autoRender is false.
 */
package app.crop;

import app.analytics.AnalyticsManager;

import app.analytics2.AnalyticsTracker;

import app.core.EventStringBuilder;

import app.device.ActivityHelper;

import billing.BillingManager;
import billing.ResultCallback;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import com.dratazo.sdk.core.ui.manager.RenderManager;
import com.dratazo.sdk.core.ui.manager.UnitManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class PurchaseView extends BaseWidget implements ResultCallback {
   public String productId;
   public String productType;
   /**
    * When true, a completed purchase is consumed instead of being reported as complete.
    */
   public Boolean consumeOnPurchase = false;

   public PurchaseView(Context context) {
      super(context);
   }

   /**
    * Opens the subscription page through a VIEW intent; does nothing without a project activity.
    */
   public static void manageSubscriptions() {
      Activity activity = ActivityHelper.getProjectActivity();
      if (activity != null) {
         Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/account/subscriptions"));
         activity.startActivity(intent);
      }

   }

   @Override
   public final void onHide() {
      super.onHide();
      BillingManager billing = BillingManager.getInstance();
      String id = this.productId;
      if (id != null) {
         List<ResultCallback> callbacks = billing.listeners.get(id);
         if (callbacks != null) {
            callbacks.remove(this);
            // An emptied list is removed, so the map keeps only products that have listeners.
            if (callbacks.size() == 0) {
               billing.listeners.remove(id);
            }
         }
      }

   }

   @Override
   public final void updateProperties(Map values) {
      super.updateProperties(values);
      // Property changes refresh the product only after rendering and only with autoRender off.
      if (this.rendered && !this.autoRender) {
         this.refreshProduct(false);
      }

   }

   @Override
   public final void setAutoRender(Boolean autoRender) {
      boolean previous = this.autoRender;
      this.autoRender = autoRender;
      // Refreshes only on a change from autoRender true to false while rendered and attached.
      if (this.rendered && this.attached && previous && !autoRender) {
         this.refreshProduct(false);
      }

   }

   public final void buy() {
      Purchase purchase = BillingManager.getInstance().findPurchase(this.productId);
      // Any productType other than subs or inapp, including null, is launched as subs.
      String defaultType = "subs";
      // Purchased (1) either consumes or fires OBJECT_PURCHASE_COMPLETE, and pending (2) fires
      // OBJECT_PURCHASE_PENDING. Any other state, or no stored purchase, starts a new purchase.
      if (purchase != null) {
         int state = purchase.getPurchaseState();
         if (state == 1) {
            if (this.consumeOnPurchase) {
               BillingManager.getInstance().consume(this.productId);
            } else {
               RenderManager manager = this.manager;
               String script = EventStringBuilder.join(new StringBuilder("window.core.triggerEvent('"), this.proxyId, "', 'OBJECT_PURCHASE_COMPLETE')");
               ((UnitManager)manager).evaluateScript(script, null);
            }
         } else if (state == 2) {
            RenderManager manager = this.manager;
            String script = EventStringBuilder.join(new StringBuilder("window.core.triggerEvent('"), this.proxyId, "', 'OBJECT_PURCHASE_PENDING')");
            ((UnitManager)manager).evaluateScript(script, null);
         } else {
            BillingManager billing = BillingManager.getInstance();
            String type = this.productType;
            String id = this.productId;
            billing.launchPurchase("subs".equals(type) || "inapp".equals(type) ? type : defaultType, id, Boolean.TRUE);
         }
      } else {
         BillingManager billing = BillingManager.getInstance();
         String type = this.productType;
         String id = this.productId;
         billing.launchPurchase("subs".equals(type) || "inapp".equals(type) ? type : defaultType, id, Boolean.TRUE);
      }

   }

   public final void refreshProduct(Boolean fromPurchase) {
      Purchase purchase = BillingManager.getInstance().findPurchase(this.productId);
      if (purchase != null) {
         // purchase state 1 is purchased, 2 is pending
         int state = purchase.getPurchaseState();
         if (state == 1) {
            // Only a call that follows a purchase result tracks the purchase and fires
            // OBJECT_PURCHASE_COMPLETE; every call then fires OBJECT_PURCHASED.
            if (fromPurchase) {
               AnalyticsManager analytics = AnalyticsManager.getInstance();
               BillingManager billing = BillingManager.getInstance();
               ArrayList skus = purchase.getSkus();
               Iterator iterator = skus.iterator();
               SkuDetails details;
               // Finds the first SKU that has cached details; if none has any, the trackers
               // receive null.
               do {
                  if (!iterator.hasNext()) {
                     details = null;
                     break;
                  }

                  String sku = (String)iterator.next();
                  details = billing.skuDetails.get(sku);
               } while(details == null);

               HashMap<String, AnalyticsTracker> channels = analytics.channels;
               // Every non-null analytics channel is told about the purchase.
               if (channels != null && channels.size() > 0) {
                  for (String key : analytics.channels.keySet()) {
                     AnalyticsTracker tracker = analytics.channels.get(key);
                     if (tracker != null) {
                        tracker.trackPurchase(details);
                     }
                  }
               }

               RenderManager manager = this.manager;
               String script = EventStringBuilder.join(new StringBuilder("window.core.triggerEvent('"), this.proxyId, "', 'OBJECT_PURCHASE_COMPLETE')");
               ((UnitManager)manager).evaluateScript(script, null);
            }

            RenderManager manager = this.manager;
            String script = EventStringBuilder.join(new StringBuilder("window.core.triggerEvent('"), this.proxyId, "', 'OBJECT_PURCHASED')");
            ((UnitManager)manager).evaluateScript(script, null);
         } else if (state == 2) {
            if (fromPurchase) {
               RenderManager manager = this.manager;
               String script = EventStringBuilder.join(new StringBuilder("window.core.triggerEvent('"), this.proxyId, "', 'OBJECT_PURCHASE_PENDING')");
               ((UnitManager)manager).evaluateScript(script, null);
            }

            RenderManager manager = this.manager;
            String script = EventStringBuilder.join(new StringBuilder("window.core.triggerEvent('"), this.proxyId, "', 'OBJECT_PURCHASED_PENDING')");
            ((UnitManager)manager).evaluateScript(script, null);
         } else {
            // Any other state is reported as OBJECT_PURCHASE_ERROR after a purchase attempt, and
            // as OBJECT_NOT_PURCHASED in all cases.
            if (fromPurchase) {
               RenderManager manager = this.manager;
               String script = EventStringBuilder.join(new StringBuilder("window.core.triggerEvent('"), this.proxyId, "', 'OBJECT_PURCHASE_ERROR')");
               ((UnitManager)manager).evaluateScript(script, null);
            }

            RenderManager manager = this.manager;
            String script = EventStringBuilder.join(new StringBuilder("window.core.triggerEvent('"), this.proxyId, "', 'OBJECT_NOT_PURCHASED')");
            ((UnitManager)manager).evaluateScript(script, null);
         }
      } else {
         // With no stored purchase, the events are the same as for an unknown state.
         if (fromPurchase) {
            RenderManager manager = this.manager;
            String script = EventStringBuilder.join(new StringBuilder("window.core.triggerEvent('"), this.proxyId, "', 'OBJECT_PURCHASE_ERROR')");
            ((UnitManager)manager).evaluateScript(script, null);
         }

         RenderManager manager = this.manager;
         String script = EventStringBuilder.join(new StringBuilder("window.core.triggerEvent('"), this.proxyId, "', 'OBJECT_NOT_PURCHASED')");
         ((UnitManager)manager).evaluateScript(script, null);
      }

   }

   @Override
   public final void onCode(int code) {
      // Codes 0 and 7 show no toast (7 is the already-owned code in the message table), and only 0
      // triggers consumption.
      if (code != 0 && code != 7) {
         Activity activity = ActivityHelper.getCurrentActivity();
         if (activity != null) {
            activity.runOnUiThread(new BillingResponseToast(activity, code));
         }
      } else if (this.consumeOnPurchase && code == 0) {
         BillingManager.getInstance().consume(this.productId);
      }

      // Every result refreshes as a purchase outcome, so a cancel (1) with no stored purchase
      // shows a toast and then fires OBJECT_PURCHASE_ERROR and OBJECT_NOT_PURCHASED.
      this.refreshProduct(true);
   }

   @Override
   public final void onShow() {
      super.onShow();
      BillingManager billing = BillingManager.getInstance();
      String id = this.productId;
      if (id != null) {
         List<ResultCallback> callbacks = billing.listeners.get(id);
         if (callbacks == null) {
            callbacks = new ArrayList<>();
            billing.listeners.put(id, callbacks);
         }

         // The contains check keeps repeated onShow calls from adding this view twice.
         if (!callbacks.contains(this)) {
            callbacks.add(this);
         }
      }

      // Reports the current state right away when attached and autoRender is off.
      if (this.attached && !this.autoRender) {
         this.refreshProduct(false);
      }

   }

   public final void restore() {
      // Reports the stored state as a purchase outcome, so a missing purchase fires
      // OBJECT_PURCHASE_ERROR.
      this.refreshProduct(true);
   }
}
