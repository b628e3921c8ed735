/*
 * Runs after a publication deletion and reopens the publications screen with a reload, unless the
 * given user is non-null, not logged in and has a null or empty publication list.
 */
package com.dratazo.viewer.activity.settings;

import com.dratazo.sdk.external.PSCUser;
import com.dratazo.viewer.activity.publications.PublicationsActivity;

import java.util.ArrayList;

public final class DeleteFollowUpRunnable
  implements Runnable
{
  public final PSCUser currentUser;
  public final ArrayList publications;

  public final void run()
  {
    if (currentUser == null || currentUser.isLogged() || publications != null && publications.size() != 0)
    {
      PublicationsActivity.launchWithReload();
    }
  }

  public DeleteFollowUpRunnable(PSCUser currentUser, ArrayList publications)
  {
    this.currentUser = currentUser;
    this.publications = publications;
  }
}
