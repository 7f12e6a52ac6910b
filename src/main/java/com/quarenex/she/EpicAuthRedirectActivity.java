package com.quarenex.she;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.quarenex.she.epic.R;

/** Forwards a matching Epic auth redirect to the EOS SDK's auth handler activity. */
public final class EpicAuthRedirectActivity extends Activity {
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      Intent input = getIntent();
      Uri data = input == null ? null : input.getData();
      // Anything but an exact VIEW of the configured scheme with authority "epic" and path "/auth"
      // is dropped. The scheme comparison is case-sensitive.
      if (!getResources().getBoolean(R.bool.epic_auth_redirect_enabled)
          || input == null
          || !Intent.ACTION_VIEW.equals(input.getAction())
          || data == null
          || !data.isHierarchical()
          || !getString(R.string.epic_auth_original_scheme).equals(data.getScheme())
          || !"epic".equals(data.getEncodedAuthority())
          || !"/auth".equals(data.getEncodedPath())) {
        return;
      }
      // normalizeScheme lowercases the scheme. The explicit class name keeps the forward inside
      // this package.
      Intent output = new Intent(Intent.ACTION_VIEW, data.normalizeScheme());
      output.setClassName(getPackageName(), "com.evrivel.mobile.eossdk.EOSAuthHandlerActivity");
      startActivity(output);
    } catch (ActivityNotFoundException | SecurityException ignored) {
      // Nothing could be opened; the activity still finishes below.
    } finally {
      // Runs on every path, including the early return, so this activity never stays open.
      finish();
    }
  }
}
