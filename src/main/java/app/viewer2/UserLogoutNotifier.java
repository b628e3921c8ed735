/*
 * A Runnable that calls onUserLogout with the stored user on every registered user delegate, but
 * only when ResultCodeMapper maps the stored result code to ordinal 0.
 */
package app.viewer2;

import com.dratazo.sdk.external.PSCUser;
import com.dratazo.sdk.external.PSCViewer;

import util.ResultCodeMapper;

public final class UserLogoutNotifier implements Runnable {
    public final int resultCode;
    public final PSCUser user;
    public final ViewerEventDispatcher dispatcher;

    public final void run() {
        if (ResultCodeMapper.toOrdinal(resultCode) == 0) {
            for (PSCViewer.PSCUserDelegate delegate : dispatcher.userDelegates) {
                delegate.onUserLogout(user);
            }

        }
    }

    public UserLogoutNotifier(ViewerEventDispatcher dispatcher, PSCUser user) {
        this.dispatcher = dispatcher;
        // Fixed at 1 for every instance, so whether delegates are called rests on what
        // ResultCodeMapper.toOrdinal returns for 1.
        resultCode = 1;
        this.user = user;
    }
}
