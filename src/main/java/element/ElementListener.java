/*
 * Callback that receives an event as a SingleMapList payload.
 */
package element;

import app.crop.SingleMapList;

public interface ElementListener {
    void onEvent(SingleMapList singleMapList);
}
