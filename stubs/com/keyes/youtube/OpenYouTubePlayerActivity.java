// Stand-in for the YouTube player library's OpenYouTubePlayerActivity (served in no version).
package com.keyes.youtube;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Takes the ytv://&lt;id&gt; data and, with YouTube out of reach here, finishes at once with result
 * -2 and the extra "vid" holding the id, so that the caller opens the watch page instead.
 */
public class OpenYouTubePlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        Intent result = new Intent();
        result.putExtra("vid", data.getHost());
        setResult(-2, result);
        finish();
    }
}
